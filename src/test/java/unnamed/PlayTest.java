/*
 * Exercises play in one game started for the whole class: goons, a hostage, running a weapon dry
 * and reloading, two-hit goons and the three bonus carriers. While they wait, Phone.shoot and
 * Phone.hold reset armor to 4 and rewind the stage timer. This keeps the game from ending or
 * moving on while a test looks for a target. All scene fields are read and written by reflection.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PlayTest {

    @BeforeClass
    public static void start() {
        Phone.start();
        Phone.newGame();
    }

    /**
     * Rounds left in weapon slot 0, the only slot stage 1 offers.
     */
    private static short rounds() {
        return ((short[]) Phone.field("slotAmmo"))[0];
    }

    @Test
    public void shotsScoreCostLivesAndUseRounds() {
        int score = GameScene.score;
        // At most eight goons are tried, stopping at the first that changes the score, which may
        // be 1000 or 500. Each pass first presses 8 to reload, so the slot never runs dry here.
        for (int goons = 0; goons < 8 && GameScene.score == score; goons++) {
            Phone.digit(8);
            int rounds = rounds();
            Phone.shoot(Phone.GOON);
            assertEquals("every shot uses a round", rounds - 1, rounds());
            int shot = Phone.number("timer");
            Phone.await("two ticks", () -> Phone.number("timer") > shot + 2);
        }
        assertTrue("1000 before it fires, else 500", GameScene.score - score == 1000 || GameScene.score - score == 500);

        int[] before = new int[2];
        // The callback runs on the event thread in the same step as the shot. The armor, lives and
        // score it sets or reads are therefore exactly what the hostage shot starts from.
        Phone.shoot(Phone.HOSTAGE, () -> {
            Phone.write("armor", (byte) 4);
            before[0] = Phone.number("lives");
            before[1] = GameScene.score;
        });
        assertEquals("a hostage shot costs a life", before[0] - 1, Phone.number("lives"));
        assertEquals("and 500", before[1] - 500, GameScene.score);

        Phone.digit(7);
        assertEquals("stage 1 has one weapon", 0, Phone.number("selectedSlot"));
        while (rounds() > 0) {
            Phone.digit(1);
        }
        Phone.await("the empty-weapon message", () -> (Boolean) Phone.field("flashing"));
        Phone.digit(8);
        assertEquals("8 reloads", 6, rounds());
        assertFalse((Boolean) Phone.field("flashing"));
    }

    @Test
    public void aTwoHitGoonTakesTwoShotsAndScoresAtTheSecond() {
        Soldier[] units = (Soldier[]) Phone.field("units");
        int[] window = new int[1];
        Phone.digit(8);
        Phone.hold("a goon of health 2", () -> {
            for (window[0] = 1; window[0] <= 6; window[0]++) {
                Soldier unit = units[window[0] - 1];
                // The unit needs health 2 and at least six ticks of life left, so both shots land
                // before it leaves.
                if (unit.kind == 1 && unit.alive && unit.health == 2 && unit.age + 6 < unit.lifetime) {
                    return true;
                }
            }
            return false;
        });
        Soldier goon = units[window[0] - 1];
        int[] before = new int[3];
        Phone.shootWindow(window[0], () -> {
            before[0] = GameScene.score;
            before[1] = Phone.number("goonsShot");
        });
        assertTrue("one slot-0 shot leaves it on screen", goon.alive && goon.health == 1);
        // This callback reads the score just before the second shot. It must equal the score
        // before the first shot, which shows the first hit scored nothing.
        Phone.shootWindow(window[0], () -> before[2] = GameScene.score);
        assertEquals("and unscored", before[0], before[2]);
        Phone.await("the second shot counted", () -> Phone.number("goonsShot") == before[1] + 1);
        assertTrue("and scored", GameScene.score - before[0] == 1000 || GameScene.score - before[0] == 500);
    }

    @Test
    public void bonusCarriersAreMarkedAndPayWhenShot() {
        // Armor is set to 1 in the same step as the shot, so a bonus of 2 reads as 3; lives are
        // set to 2 below so one extra life reads as 3.
        Phone.shootCarrier("pendingUpgradeA", unit -> unit.armorBonus, 12, 0x00E000, () -> Phone.write("armor", (byte) 1));
        assertEquals("armor +2", 3, Phone.number("armor"));

        Phone.shootCarrier("pendingUpgradeB", unit -> unit.healthBonus, 6, 0xFF60A0, () -> Phone.write("lives", (byte) 2));
        assertEquals("a life", 3, Phone.number("lives"));

        int stage = Phone.number("stage");
        Phone.press(Canvas.KEY_STAR);
        Phone.await("the next stage", 60000L, () -> Phone.number("stage") == stage + 1 && Phone.number("timer") > 15);
        // The first ammo carrier is let go unshot, and the test waits for its flag to clear. Only
        // the next pending carrier is then shot.
        Phone.set("pendingUpgradeC", true);
        Phone.hold("an ammo bonus", () -> Phone.carrier().ammoBonus);
        Soldier missed = Phone.carrier();
        Phone.hold("its carrier gone unshot", () -> !missed.ammoBonus);
        short[] rounds = new short[1];
        Phone.shootCarrier("pendingUpgradeC", unit -> unit.ammoBonus, 0, 0, () -> rounds[0] = rounds());
        assertEquals("slot 0 refilled by 6, less the shot", rounds[0] + 5, rounds());
    }
}
