package unnamed;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.assertTrue;

/**
 * Runs the game in MicroEmulator's headless phone, in this JVM (one per test class), and works
 * its keys and screen.
 */
final class Phone {
    /**
     * Key codes the emulated phone sends for the soft keys.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    /**
     * Colours sampled inside a window to tell a goon from a hostage.
     */
    static final int GOON = 0xA02020;
    static final int HOSTAGE = 0x40A0FF;
    /**
     * Top-left corners of the six windows, three across and two down. Window i (0-based) is at
     * WINDOW_X[i % 3], WINDOW_Y[i / 3], so window 5 is at 55, 57.
     */
    private static final int[] WINDOW_X = {16, 55, 94};
    private static final int[] WINDOW_Y = {9, 57};

    private Phone() {
    }

    /** Starts the MIDlet with the jar's own settings and waits for the main menu. */
    static void start() {
        Headless.main(new String[]{"--usesystemclassloader", "--propertiesjad", "src/main/manifest.mf", "main.GameMIDlet"});
        // The MIDlet runs on the emulator's threads, so start returns only once scene 1, the main
        // menu, is showing.
        await("main menu", () -> GameCanvas.current != null && GameCanvas.current.isShown() && GameCanvas.shown == 1);
    }

    /** Presses and releases a phone key, as the emulator's keypad does, and waits until handled. */
    static void press(int keyCode) {
        // settle after both events lets a test read the game's state right after press returns.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        settle();
    }

    static void digit(int digit) {
        // KEY_NUM0..KEY_NUM9 are consecutive character codes, so 5 gives KEY_NUM5.
        press(Canvas.KEY_NUM0 + digit);
    }

    /** Waits until the phone has handled every event queued so far. */
    static void settle() {
        onPhone(() -> { });
    }

    /** Runs the action on the phone's event thread, between frames, and waits for it. */
    static void onPhone(Runnable action) {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs the action after the events and repaints already queued, so waiting
        // for it flushes everything sent before.
        MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(() -> {
            action.run();
            done.countDown();
        });
        try {
            // 30 s bounds a hung event thread, so a hang fails the test instead of blocking it.
            assertTrue("phone busy", done.await(30L, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen as the phone shows it, after the frames queued so far. */
    static BufferedImage screen() {
        settle();
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        return (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
    }

    static int pixel(int x, int y) {
        // Alpha is dropped so pixels compare with 0xRRGGBB colours.
        return screen().getRGB(x, y) & 0xFFFFFF;
    }

    /** Waits for the screen to show that colour at x, y. */
    static void shows(String what, int x, int y, int color) {
        await(what + " on screen", () -> pixel(x, y) == color);
    }

    /** The first window (1..6) showing a unit of that colour, or 0. */
    static int window(int color) {
        BufferedImage screen = screen();
        for (int i = 0; i < 6; i++) {
            // Samples one point 15 right of and 25 below each window's corner. For example, window
            // 2 is read at 70, 34.
            if ((screen.getRGB(WINDOW_X[i % 3] + 15, WINDOW_Y[i / 3] + 25) & 0xFFFFFF) == color) {
                return i + 1;
            }
        }
        return 0;
    }

    /** Waits for a unit of that colour with a few ticks left to live, and shoots it. */
    static void shoot(int color) {
        shoot(color, () -> { });
    }

    /**
     * Waits for a unit of that colour with a few ticks left to live, keeping the lives and the
     * stage as hold does, then runs atShot and shoots it on the phone's event thread, with no
     * frame between the two.
     */
    static void shoot(int color, Runnable atShot) {
        int[] found = new int[1];
        hold("a unit to shoot", () -> {
            found[0] = window(color);
            // Windows count from 1 and units from 0.
            Soldier unit = found[0] == 0 ? null : ((Soldier[]) field("units"))[found[0] - 1];
            // More than 3 ticks to live, so the unit is still there when the shot lands.
            return unit != null && unit.alive && unit.age + 3 < unit.lifetime;
        });
        shootWindow(found[0], atShot);
    }

    static void shootWindow(int window, Runnable atShot) {
        onPhone(() -> {
            atShot.run();
            ((MainDisplay) GameCanvas.current).keyPressed(Canvas.KEY_NUM0 + window);
        });
    }

    /** The unit the next bonus is put on. */
    static Soldier carrier() {
        return ((Soldier[]) field("units"))[number("spawnLane")];
    }

    /** Makes the next unit carry the pending bonus, checks its mark (0: none) and shoots it. */
    static void shootCarrier(String pending, Predicate<Soldier> carries, int markY, int mark, Runnable atShot) {
        set(pending, true);
        hold(pending + " carried", () -> carries.test(carrier()));
        Soldier carrier = carrier();
        if (mark != 0) {
            // A mark of 0 skips this check, for bonuses that show none.
            shows("the bonus mark", carrier.posX + 17, carrier.posY + markY, mark);
        }
        // spawnLane indexes units from 0, and windows count from 1.
        shootWindow(number("spawnLane") + 1, atShot);
    }

    /** NEW GAME from the main menu, through the loading bar and the title, to play past the intro. */
    static void newGame() {
        press(LEFT_SOFT);
        // LEFT_SOFT on NEW GAME starts the loading bar, and RIGHT_SOFT then skips the title.
        await("loading", () -> !MainDisplay.transition);
        press(RIGHT_SOFT);
        // The intro lasts until the timer passes 15, and shots are only tested after it.
        await("intro over", () -> number("timer") > 15);
    }

    /** A private field of the game scene. */
    static Object field(String name) {
        try {
            Field field = GameScene.class.getDeclaredField(name);
            field.setAccessible(true);
            // The game scene must be scenes[0].
            return field.get(GameCanvas.scenes[0]);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int number(String name) {
        // Reads a byte, short or int field alike.
        return ((Number) field(name)).intValue();
    }

    /** Sets a private field of the game scene between frames. */
    static void set(String name, Object value) {
        onPhone(() -> write(name, value));
    }

    /** Sets the timer back before the stage stops spawning, so the stage lasts; on the phone's event thread. */
    static void holdStage() {
        // The timer goes back to 30, which is still past the intro's 15, so play goes on without
        // the stage ending.
        if (number("timer") > 150) {
            write("timer", (short) 30);
        }
    }

    /** Keeps the stage spawning, and the goons' shots off the lives, until the condition holds. */
    static void hold(String what, BooleanSupplier condition) {
        // 90 s, since a wanted unit may take many spawns to turn up.
        await(what, 90000L, () -> {
            onPhone(() -> {
                // Reset on every poll, so goons' shots never wear the armor through to the lives
                // between polls.
                write("armor", (byte) 4);
                holdStage();
            });
            return condition.getAsBoolean();
        });
    }

    /** Sets a private field of the game scene, on the phone's event thread. */
    static void write(String name, Object value) {
        try {
            Field field = GameScene.class.getDeclaredField(name);
            field.setAccessible(true);
            // Callers run this on the event thread, so the change lands between frames.
            field.set(GameCanvas.scenes[0], value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void await(String what, BooleanSupplier condition) {
        await(what, 30000L, condition);
    }

    static void await(String what, long millis, BooleanSupplier condition) {
        // A condition that is already true returns without sleeping. One still false at the
        // deadline fails the test.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for: " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
