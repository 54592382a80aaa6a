package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class GameOverTest {

    /**
     * Shoots hostages until the last life is lost and the game-over text shows, in one stage: the
     * timer is set back while it waits.
     */
    private static void loseAllLives() {
        Phone.await("the last life lost", 120000L, () -> {
            // holdStage keeps the stage running, so every life is lost within it.
            Phone.onPhone(Phone::holdStage);
            int window = Phone.window(Phone.HOSTAGE);
            // Window 0 means no hostage is showing, and the loop just tries again.
            if (window != 0) {
                Phone.digit(window);
            }
            return (Boolean) Phone.field("gameOverShown");
        });
        Phone.shows("the game-over text", 4, MainDisplay.height / 2, 0);
    }

    @Test
    public void withoutScoreFiveGoesToTheMainMenuWithScoreToScoreEntry() {
        Phone.start();
        Phone.newGame();
        // The last life goes on the tick the stage's time runs out: the game over stands.
        Phone.onPhone(() -> {
            Phone.write("timer", (short) 200);
            Phone.write("lives", (byte) 0);
        });
        Phone.await("the last life lost", () -> (Boolean) Phone.field("gameOverShown"));
        // Waits past timer 204, or a stage change, to show the stage does not advance after the
        // game over.
        Phone.await("ticks past the stage end", () -> Phone.number("timer") > 204 || Phone.number("stage") > 1);
        assertEquals("no next stage", 1, Phone.number("stage"));
        assertEquals(0, GameScene.score);
        // Digit 5 leaves the game-over screen: with score 0 it goes to the main menu, and with a
        // score to score entry (state 7).
        Phone.digit(5);
        assertEquals("main menu", 1, GameCanvas.shown);
        assertEquals("no game left to continue", false, MainDisplay.paused);

        Phone.newGame();
        // Builds a non-zero score before the lives are lost.
        while (GameScene.score < 3000) {
            Phone.shoot(Phone.GOON);
        }
        loseAllLives();
        int score = GameScene.score;
        Phone.digit(5);
        assertEquals("score entry", 7, MainDisplay.state);
        assertEquals(score, MainDisplay.sound.score);
    }
}
