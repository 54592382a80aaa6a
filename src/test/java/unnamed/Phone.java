package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.assertTrue;

/**
 * Runs the game in MicroEmulator's headless phone, in this JVM, and works its keys and screen.
 */
final class Phone {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int KEY_STAR_CODE = Canvas.KEY_STAR;

    private Phone() {
    }

    /** Starts the MIDlet with the jar's own settings and waits for the main menu. */
    static void start() {
        Headless.main(new String[]{"--usesystemclassloader", "--propertiesjad", "src/main/manifest.mf", "main.GameMIDlet"});
        await("main menu shown", () -> GameCanvas.current != null && GameCanvas.current.isShown() && GameCanvas.shown == 1);
    }

    /** Presses and releases a phone key, as the emulator's keypad does. */
    static void press(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        settle();
    }

    /** Waits until the phone has handled every event queued so far. */
    static void settle() {
        CountDownLatch done = new CountDownLatch(1);
        MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(done::countDown);
        try {
            assertTrue("phone busy", done.await(20L, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void digit(int digit) {
        press(Canvas.KEY_NUM0 + digit);
    }

    /** The screen as the phone shows it. */
    static BufferedImage screen() {
        GameCanvas.current.serviceRepaints();
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        return (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
    }

    static int pixel(int x, int y) {
        return screen().getRGB(x, y) & 0xFFFFFF;
    }

    static void await(String what, BooleanSupplier condition) {
        await(what, 20000L, condition);
    }

    static void await(String what, long millis, BooleanSupplier condition) {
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
