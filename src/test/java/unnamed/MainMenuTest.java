/*
 * Drives one emulated session through the quit confirmation and the main menu: refusing to quit,
 * continuing the same game, starting over, and exiting the MIDlet. Each step starts from the
 * screen the previous one left, so the steps must stay in this order. Phone.press returns only
 * once the event thread has handled the key, which is why the assertions can follow keys directly.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MainMenuTest {

    /**
     * Opens the pause menu, moves up from its first item (which wraps to the last) and picks it,
     * so a confirmation must come up.
     */
    private static void quitToMainMenu() {
        Phone.press(Phone.LEFT_SOFT);
        Phone.digit(2);
        Phone.digit(5);
        assertEquals("asks first", 3, Phone.number("menuIndex"));
    }

    @Test
    public void quitContinueStartOverAndExit() {
        Phone.start();
        Phone.newGame();
        Phone.shoot(Phone.GOON);
        quitToMainMenu();
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("NO: back to the pause menu", 0, Phone.number("menuIndex"));
        assertEquals(2, MainDisplay.state);
        Phone.digit(5);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("YES: the main menu", 1, GameCanvas.shown);
        assertTrue(MainDisplay.paused);

        // Score and timer are read at the main menu so CONTINUE can be shown to resume this game:
        // the score is unchanged and the timer has not gone back.
        int score = GameScene.score;
        int timer = Phone.number("timer");
        Phone.digit(5);
        Phone.await("CONTINUE loads", () -> !MainDisplay.transition);
        assertEquals("straight back into play", 4, MainDisplay.state);
        assertEquals(score, GameScene.score);
        assertTrue(Phone.number("timer") >= timer);

        quitToMainMenu();
        Phone.press(Phone.LEFT_SOFT);
        Phone.digit(8);
        Phone.digit(5);
        assertEquals("NEW GAME asks to start over", 15, MainDisplay.state);
        assertEquals(0, GameCanvas.shown);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("NO", 1, GameCanvas.shown);
        Phone.digit(5);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await("YES loads", () -> !MainDisplay.transition);
        assertEquals("the title", 5, MainDisplay.state);
        assertEquals(0, GameScene.score);
        assertFalse(MainDisplay.paused);

        Phone.press(Phone.RIGHT_SOFT);
        quitToMainMenu();
        Phone.press(Phone.LEFT_SOFT);
        Phone.digit(2);
        // Sent straight to the display instead of through Phone.press, so nothing waits on the
        // event thread; the exit is found by polling until the MIDlet's context is gone.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Canvas.KEY_NUM5);
        Phone.await("EXIT ends the MIDlet", () -> MIDletBridge.getMIDletContext(((MainDisplay) GameCanvas.current).midlet) == null);
    }
}
