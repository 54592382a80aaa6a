/*
 * Plays one whole game from stage 1 to stage 8, skipping each stage with * and fighting the goons
 * that come between stages. On the way it checks the stage-4 weapon slots and the score handed to
 * score entry. defend polls with a long timeout until its condition holds. On each pass it fires
 * at any goon window it sees, then presses 8.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StageTest {

    /** Shoots the goons on screen until the condition holds. */
    private static void defend(String what, java.util.function.BooleanSupplier done) {
        Phone.await(what, 120000L, () -> {
            int window = Phone.window(Phone.GOON);
            if (window != 0) {
                Phone.digit(window);
                Phone.digit(8);
            }
            return done.getAsBoolean();
        });
    }

    /** Stage 4: the ammo bonus can stock slot 2, 7 selects it, and its shot sets off the heavy weapon. */
    private static void heavyWeapon() {
        short[] rounds = (short[]) Phone.field("slotAmmo");
        // The array is the scene's own, so its counts change as the game plays. Up to ten ammo
        // carriers are shot until slot 2 has its one round.
        for (int bonus = 0; bonus < 10 && rounds[2] == 0; bonus++) {
            Phone.digit(8);
            Phone.shootCarrier("pendingUpgradeC", unit -> unit.ammoBonus, 0, 0, () -> { });
        }
        assertEquals("an ammo bonus stocks slot 2", 1, rounds[2]);
        Phone.digit(7);
        assertEquals("7 selects slot 2", 2, Phone.number("selectedSlot"));
        int[] window = new int[1];
        Phone.hold("a goon", () -> (window[0] = Phone.window(Phone.GOON)) != 0);
        Phone.digit(window[0]);
        assertEquals("its one round spent", 0, rounds[2]);
        Phone.await("slot 0 again", () -> Phone.number("selectedSlot") == 0);
        // Slot 1 is given 5 rounds, so the next 7 has a loaded slot to move to past the empty slot
        // 2.
        Phone.onPhone(() -> rounds[1] = 5);
        Phone.digit(7);
        assertEquals("7 skips the empty slot 2", 1, Phone.number("selectedSlot"));
        Phone.await("the heavy weapon", () -> (Boolean) Phone.field("shakeFlag"));
    }

    @Test
    public void starSkipsStageAfterStageUpToEightThenTheGameIsComplete() {
        Phone.start();
        Phone.newGame();
        for (int stage = 1; stage < 8; stage++) {
            int tick = Phone.number("tickDelay");
            Phone.press(Canvas.KEY_STAR);
            assertTrue("the stage ends", (Boolean) Phone.field("stageCleared"));
            Phone.await("the cutscene", () -> (Boolean) Phone.field("cutscene"));
            int next = stage + 1;
            defend("stage " + next, () -> Phone.number("stage") == next && Phone.number("timer") > 15);
            // The tick delay read before the skip must have dropped by exactly 15.
            assertEquals("each stage is faster", tick - 15, Phone.number("tickDelay"));
            if (next == 4) {
                heavyWeapon();
            }
        }
        Phone.shows("stage 8's backdrop", 4, 150, 0x503830);
        defend("the end of stage 8", () -> MainDisplay.state == 20);
        assertTrue("lives left", Phone.number("lives") > 0);
        int score = GameScene.score;
        assertTrue(score > 0);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("score entry", 7, MainDisplay.state);
        // The score passed on to score entry must equal the score at the end of stage 8.
        assertEquals(score, MainDisplay.sound.score);
    }
}
