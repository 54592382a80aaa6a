/*
 * Checks the start of the game with one phone shared by the class. It covers the loading bar and
 * title leading into stage 1, how raw key codes reach the scene, and how the text wrapper breaks
 * and centres lines. Screen checks sample single pixels at fixed places and wait until each takes
 * its expected colour.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameMIDlet;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void newGameShowsLoadingBarThenTitleThenStageOne() {
        Phone.shows("main menu, NEW GAME selected", 88, 48, 0xFFFFFF);
        long pressed = System.currentTimeMillis();
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(MainDisplay.transition);
        Phone.await("half loaded", () -> MainDisplay.loadProgress >= 10);
        Phone.shows("loading bar", 136, 189, 0xFFFFFF);
        Phone.await("loaded", () -> !MainDisplay.transition);
        assertTrue("20 frames of about 50 ms", System.currentTimeMillis() - pressed >= 900L);
        assertEquals(5, MainDisplay.state);
        Phone.shows("title image", 88, 40, 0x204060);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(4, MainDisplay.state);
        Phone.shows("backdrop", 4, 150, 0x303850);
        Phone.shows("score box", 57, 1, 0xFF0000);
        Phone.shows("lives bar", 21, 3, 0xFF0000);
        Phone.shows("armor bar", 21, 10, 0x00FF00);
        Phone.shows("intro text panel", 4, MainDisplay.height / 2, 0);
        Phone.shows("menu icon", 4, MainDisplay.height - 5, 0xC0C0C0);
    }

    @Test
    public void keysReachTheSceneAsGameCodes() {
        List<Integer> keys = new ArrayList<>();
        GameCanvas shown = GameCanvas.scenes[GameCanvas.shown];
        // A stub scene replaces the shown scene and records each key code it gets; the finally
        // block restores the real one for the other tests.
        GameCanvas.scenes[GameCanvas.shown] = new GameCanvas() {
            public void paint(Graphics graphics) {
            }

            public void keyPressed(int key) {
                keys.add(key);
            }

            public void onShown(boolean resumed) {
            }

            public void onHidden(boolean hidden) {
            }

            public void onKeyReleased() {
            }
        };
        try {
            // In order these must reach the scene as listed below. Digits 0 and 9 become 16 and
            // 25, * becomes 10 and # becomes 3. The soft keys become 27 and 29, and -1 to -5
            // become 1, 6, 2, 5 and 8.
            for (int key : new int[]{Canvas.KEY_NUM0, Canvas.KEY_NUM9, Canvas.KEY_STAR, Canvas.KEY_POUND, Phone.LEFT_SOFT, Phone.RIGHT_SOFT, -1, -2, -3, -4, -5}) {
                Phone.press(key);
            }
            // With rightSoftKeys set, the same two soft keys come out swapped, 29 then 27.
            GameMIDlet.rightSoftKeys = true;
            Phone.press(Phone.LEFT_SOFT);
            Phone.press(Phone.RIGHT_SOFT);
        } finally {
            GameMIDlet.rightSoftKeys = false;
            GameCanvas.scenes[GameCanvas.shown] = shown;
        }
        assertEquals(Arrays.asList(16, 25, 10, 3, 27, 29, 1, 6, 2, 5, 8, 29, 27), keys);
    }

    @Test
    public void wrapperBreaksOnSpacesAndNewlinesWithinTheWidth() {
        Painter font = Resources.font;
        TextWrapper wrapper = new TextWrapper();
        wrapper.wrap(font, "AAA BBB CCC", font.stringWidth("AAA BBB"));
        assertEquals(2, wrapper.lineCount());
        assertEquals(font.stringWidth("AAA BBB"), wrapper.width());
        // The empty line between the newlines counts, giving four lines: A, an empty line,
        // LONGWORD and B. The widest of them is LONGWORD.
        wrapper.wrap(font, "A\n\nLONGWORD B", font.stringWidth("A B"));
        assertEquals("a word wider than the width stands alone", 4, wrapper.lineCount());
        assertEquals(font.stringWidth("LONGWORD"), wrapper.width());

        wrapper.wrap(font, "WWWWWW\nI", 176);
        Image image = Image.createImage(176, 40);
        // The image is filled with the default colour, black, so the scan below finds the first
        // white pixel of the text.
        image.getGraphics().fillRect(0, 0, 176, 40);
        wrapper.draw(image.getGraphics(), 10, 0, Graphics.TOP | Graphics.HCENTER);
        int[] row = new int[176];
        int lineHeight = font.lineHeight("A");
        int left = -1;
        // Only the rows of the second line are scanned, from lineHeight up to twice it, so the
        // pixel found belongs to I.
        for (int y = lineHeight; y < 2 * lineHeight && left < 0; y++) {
            image.getRGB(row, 0, 176, 0, y, 176, 1);
            for (int x = 0; x < 176 && left < 0; x++) {
                left = (row[x] & 0xFFFFFF) == 0xFFFFFF ? x : -1;
            }
        }
        int centre = 10 + wrapper.width() / 2;
        assertTrue("second line centred in the block, left edge at " + left, Math.abs(left + font.stringWidth("I") / 2 - centre) <= 2);
    }
}
