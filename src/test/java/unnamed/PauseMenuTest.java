/*
 * Checks the pause menu in one game started for the whole class. It is opened with the left soft
 * key, its wrap-around moves are tested, then sound, help and CONTINUE, and it is opened again by
 * hiding the canvas. The hiding test asserts play at its start, so it depends on the game being in
 * play when it begins.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PauseMenuTest {

    @BeforeClass
    public static void start() {
        Phone.start();
        Phone.newGame();
    }

    /**
     * The highlighted item is read from GameScene.nextState, so moves are checked by polling with
     * await instead of at once.
     */
    private static int selected() {
        return GameScene.nextState;
    }

    @Test
    public void menuKeyOpensThePauseMenuWhereSoundAndHelpWork() {
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(2, MainDisplay.state);
        Phone.shows("CONTINUE selected", 88, 48, 0xFFFFFF);
        Phone.digit(2);
        Phone.await("up wraps to MAIN MENU", () -> selected() == 3);
        Phone.digit(8);
        Phone.digit(8);
        Phone.await("down wraps to SOUND", () -> selected() == 1);

        // With SOUND highlighted, 5 turns sound off and switches the item to its OFF text; the
        // left soft key turns it back on.
        Phone.digit(5);
        assertFalse(Resources.soundOn);
        assertEquals("SOUND OFF", 11, MainDisplay.soundItem);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Resources.soundOn);
        assertEquals(10, MainDisplay.soundItem);

        Phone.digit(8);
        Phone.digit(5);
        assertEquals("HELP", 2, Phone.number("menuIndex"));
        TextWrapper help = Resources.instance.scroller;
        assertTrue("the help text runs past the screen", help.lineCount() > 8);
        Phone.digit(8);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("back on HELP", () -> selected() == 2);

        Phone.digit(2);
        Phone.digit(2);
        Phone.digit(5);
        assertEquals("CONTINUE", 4, MainDisplay.state);
    }

    @Test
    public void hidingTheCanvasInPlayBringsUpThePauseMenu() {
        Display display = Display.getDisplay(((MainDisplay) GameCanvas.current).midlet);
        assertEquals(4, MainDisplay.state);
        // Showing another Displayable hides the canvas. Showing the canvas again must land on the
        // pause menu, not back in play.
        display.setCurrent(new Form("call"));
        Phone.await("hidden", () -> !GameCanvas.current.isShown());
        display.setCurrent(GameCanvas.current);
        Phone.await("pause menu", () -> MainDisplay.state == 2);
        Phone.shows("the pause menu", 88, 48, 0xFFFFFF);
        Phone.digit(5);
        assertEquals(4, MainDisplay.state);
    }
}
