/*
 * prepare makes the one SoundManager kept in MainDisplay.sound, and load reads the saved name from
 * record 1 of the "name" store. setScore starts a new entry from GameScene.score, the given time
 * and that name. keyPressed edits the name, update closes a multi-tap run, and paint draws the
 * entry. The 27 key copies the name to Config.playerId and writes it back to the store. The
 * two-argument paint shows the send outcome from MainDisplay.submitDone and Config.submitted.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Score entry: the player types a name by multi-tap for the score and time played of the game
 * just ended. The name is kept in a record store and offered again next time.
 */
final class SoundManager {
    static final String scoreKey = "score";
    /**
     * Letters for the keys '2' to '9', indexed by key - '2'.
     */
    private static final String[] LETTERS = {"ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};
    boolean hashPressed;
    int score;
    private long time;
    private StringBuffer name = new StringBuffer();
    /**
     * -1 means no letter is open for more taps, so the next digit appends a letter rather than
     * replacing one.
     */
    private int lastKey = -1;
    private int tap;
    private long lastTap;

    static void prepare() {
        MainDisplay.sound = new SoundManager();
    }

    void load() {
        try {
            RecordStore store = RecordStore.openRecordStore("name", true);
            if (store.getNumRecords() > 0) {
                Config.playerId = new String(store.getRecord(1));
            }
            store.closeRecordStore();
        }
        catch (Exception e) {
            System.out.println(e);
        }
    }

    void setScore(long time) {
        this.score = GameScene.score;
        this.time = time;
        // Starts from the saved name so the player can keep it; a null name becomes empty.
        this.name = new StringBuffer(Config.playerId == null ? "" : Config.playerId);
        this.lastKey = -1;
        // The new score counts as unsent until a send gets a 200 answer.
        Config.submitted = "NO";
    }

    /**
     * '2'-'9' type letters: the same key again within a second takes the next letter on it. '*'
     * deletes the last letter and 27 keeps the name.
     */
    void keyPressed(int key) {
        // Keys here are character codes, so '2' to '9' are 50 to 57.
        if (key >= '2' && key <= '9') {
            String letters = LETTERS[key - '2'];
            if (key == this.lastKey) {
                // Example: '7' ("PQRS") pressed four times gives taps 0, 1, 2 and 3, and each
                // press replaces the last letter: P, Q, R, S. A fifth press gives (3+1)%4 = 0,
                // back to P.
                this.tap = (this.tap + 1) % letters.length();
                this.name.setCharAt(this.name.length() - 1, letters.charAt(this.tap));
            } else {
                this.tap = 0;
                this.name.append(letters.charAt(0));
            }
            this.lastKey = key;
            this.lastTap = System.currentTimeMillis();
        } else if (key == '*') {
            if (this.name.length() > 0) {
                this.name.setLength(this.name.length() - 1);
            }
            // Deleting closes the open letter, so the next digit appends a new letter.
            this.lastKey = -1;
        } else if (key == 27) {
            Config.playerId = this.name.toString();
            this.store();
        }
    }

    private void store() {
        try {
            RecordStore store = RecordStore.openRecordStore("name", true);
            // getBytes here and new String in load both use the platform default encoding.
            byte[] data = Config.playerId.getBytes();
            // The name always lives in record 1: that record is replaced when it exists, otherwise
            // the name is added as the store's first record.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Fixes the letter being typed after a second, or at once after '#'.
     */
    void update() {
        // Example: a tap at t=0 and an update at t=1000 close the letter, so pressing the same key
        // again appends a new letter instead of cycling.
        if (this.hashPressed || System.currentTimeMillis() - this.lastTap >= 1000L) {
            this.lastKey = -1;
        }
        // hashPressed lasts for a single update.
        this.hashPressed = false;
    }

    void paint(Graphics graphics) {
        int line = MainDisplay.lineHeight + 6;
        int centre = MainDisplay.width >> 1;
        // Time shows as minutes:seconds, with a zero before seconds below 10: 125000 ms is 125 s,
        // shown as 2:05.
        long seconds = this.time / 1000L;
        Resources.font.setStyle(Resources.defaultStyle);
        Resources.font.drawString(graphics, Resources.strings.get(100), centre, 24, 17);
        graphics.setColor(255, 255, 255);
        // The name box is a black panel outlined in white, one line high, under the title.
        MainDisplay.drawPanel(graphics, 16, 24 + line, MainDisplay.width - 32, line);
        Resources.font.drawString(graphics, this.name.toString(), centre, 27 + line, 17);
        Resources.font.drawString(graphics, new StringBuffer().append(Resources.strings.get(101)).append(this.score).toString(), centre, 24 + 3 * line, 17);
        Resources.font.drawString(graphics, new StringBuffer().append(Resources.strings.get(102)).append(seconds / 60L).append(seconds % 60L < 10L ? ":0" : ":").append(seconds % 60L).toString(), centre, 24 + 4 * line, 17);
        MainDisplay.drawSoftKeys(39, 1, graphics);
    }

    /**
     * The result of sending: sending, sent, or not sent with OK to try again.
     */
    void paint(Graphics graphics, int state) {
        boolean sent = Config.submitted.equals("YES");
        // String 103 shows while sending, 104 when sent and 105 when the send failed.
        int text = !MainDisplay.submitDone ? 103 : sent ? 104 : 105;
        Resources.font.setStyle(Resources.defaultStyle);
        Resources.font.drawString(graphics, Resources.strings.get(text), MainDisplay.width >> 1, (MainDisplay.height >> 1) - 10, 17);
        MainDisplay.drawSoftKeys(MainDisplay.submitDone && !sent ? 39 : -1, 1, graphics);
    }
}
