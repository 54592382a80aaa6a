/*
 * Runs once per process: the first startApp reads three application properties into static fields
 * that the rest of the game reads. It then builds MainDisplay, which sets up the shared resources
 * and scenes and opens on the main menu.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainDisplay;

/**
 * Starts the game: reads the settings from the application properties, then makes the one
 * canvas and shows it.
 */
public final class GameMIDlet
extends MIDlet {
    public static boolean rightSoftKeys;
    public static String scoreEnabled;
    public static String scoreServer;
    private MainDisplay display;

    protected void startApp() {
        // A resume calls startApp again; keeping the existing display keeps the running game and
        // its scenes.
        if (this.display != null) {
            return;
        }
        // Only the exact value "true" swaps the soft keys; a missing or different value leaves
        // them as they are.
        rightSoftKeys = "true".equals(this.getAppProperty("Right-Soft-Keys"));
        String enabled = this.getAppProperty("Score-Enabled");
        scoreEnabled = enabled == null ? "" : enabled;
        scoreServer = this.getAppProperty("Score-Server");
        this.display = new MainDisplay(this);
        Display.getDisplay(this).setCurrent(this.display);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
