package unnamed;

import java.util.function.Predicate;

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

    private static short rounds() {
        return ((short[]) Phone.field("slotAmmo"))[0];
    }

    private static Soldier carrier() {
        return ((Soldier[]) Phone.field("units"))[Phone.number("spawnLane")];
    }

    @Test
    public void shotsScoreCostLivesAndUseRounds() {
        int score = GameScene.score;
        for (int goons = 0; goons < 8 && GameScene.score == score; goons++) {
            Phone.digit(8);
            int rounds = rounds();
            Phone.shoot(Phone.GOON);
            assertEquals("every shot uses a round", rounds - 1, rounds());
            int shot = Phone.number("timer");
            Phone.await("two ticks", () -> Phone.number("timer") > shot + 2);
        }
        assertTrue("1000 before it fires, else 500", GameScene.score - score == 1000 || GameScene.score - score == 500);

        int lives = Phone.number("ammo");
        int scored = GameScene.score;
        Phone.shoot(Phone.HOSTAGE);
        assertEquals("a hostage shot costs a life", lives - 1, Phone.number("ammo"));
        assertEquals("and 500", scored - 500, GameScene.score);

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

    /** Makes the next unit carry the pending bonus, checks its mark (0: none) and shoots it. */
    private static void shootCarrier(String pending, Predicate<Soldier> carries, int markY, int mark) {
        Phone.set(pending, true);
        Phone.await(pending + " carried", 60000L, () -> carries.test(carrier()));
        Soldier carrier = carrier();
        if (mark != 0) {
            Phone.shows("the bonus mark", carrier.posX + 17, carrier.posY + markY, mark);
        }
        Phone.digit(Phone.number("spawnLane") + 1);
    }

    @Test
    public void bonusCarriersAreMarkedAndPayWhenShot() {
        Phone.set("maxTime", (byte) 1);
        shootCarrier("pendingUpgradeA", unit -> unit.armorBonus, 12, 0x00E000);
        assertEquals("time +2", 3, Phone.number("maxTime"));

        Phone.set("ammo", (byte) 2);
        shootCarrier("pendingUpgradeB", unit -> unit.healthBonus, 6, 0xFF60A0);
        assertEquals("a life", 3, Phone.number("ammo"));

        int stage = Phone.number("stage");
        Phone.press(Canvas.KEY_STAR);
        Phone.await("the next stage", 60000L, () -> Phone.number("stage") == stage + 1 && Phone.number("timer") > 15);
        int rounds = rounds();
        shootCarrier("pendingUpgradeC", unit -> unit.ammoBonus, 0, 0);
        assertEquals("slot 0 refilled by 6, less the shot", rounds + 5, rounds());
    }
}
