package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's shared resources: its font, strings, text wrapper, help scroller and sounds.
 */
class Resources {
    static Resources instance;
    static Painter font;
    static int defaultStyle = Font.STYLE_BOLD;
    static StringTable strings;
    static TextWrapper wrapper;
    /**
     * Sound starts on.
     */
    static boolean soundOn = true;
    TextWrapper scroller;
    private Player player;

    /**
     * Plays the WAV named by the id when sound is on, stopping the last one. A phone without
     * audio only logs.
     */
    void playSound(byte id) {
        if (!soundOn) {
            return;
        }
        // One player at a time: the last sound is closed before the next starts.
        this.stopSound();
        try {
            // Id 3 plays "/3.wav", and a negative byte gives a name such as "/-3.wav".
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream(new StringBuffer().append('/').append(id).append(".wav").toString()), "audio/x-wav");
            this.player.start();
        }
        catch (Exception e) {
            System.out.println(e);
        }
    }

    void stopSound() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
    }
}
