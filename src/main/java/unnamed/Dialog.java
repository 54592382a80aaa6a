package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

import main.GameMIDlet;

/**
 * Sends the score to the score server: a GET of scoreServer with the name and the score, in a
 * thread of its own. A request whose pending was dropped (cancelled) changes nothing when it
 * ends.
 */
final class Dialog {
    static int nextState;
    boolean visible;
    StringBuffer pending;

    Dialog(MainDisplay display) {
        display.submitter = this;
    }

    void start() {
        this.open();
        // The score goes into the request only when a name is set.
        if (Config.playerId != null && Config.playerId.length() > 0) {
            this.put(SoundManager.scoreKey, new StringBuffer().append(MainDisplay.sound.score).toString());
        }
        this.send();
    }

    void open() {
        this.pending = new StringBuffer().append(GameMIDlet.scoreServer).append("?name=").append(Config.playerId);
        this.visible = true;
    }

    void put(String key, String value) {
        this.pending.append('&').append(key).append('=').append(value);
    }

    /**
     * When the answer comes, moves the display from state nextState to 9, the result.
     */
    void send() {
        // Keeps the request this thread was started for. A later open() replaces pending, and the
        // check below then drops this answer.
        final StringBuffer request = this.pending;
        MainDisplay.submitStep = 1;
        MainDisplay.submitDone = false;
        new Thread() {
            public void run() {
                // Stays 0 when the connection throws, so a failed request counts as not sent.
                int status = 0;
                try {
                    HttpConnection connection = (HttpConnection)Connector.open(request.toString());
                    status = connection.getResponseCode();
                    connection.close();
                }
                catch (Exception e) {
                    System.out.println(e);
                }
                // A newer request has replaced this one, and that request's own thread reports the
                // result.
                if (Dialog.this.pending != request) {
                    return;
                }
                MainDisplay.submitStep = 2;
                if (status == 200) {
                    Config.submitted = "YES";
                }
                MainDisplay.submitDone = true;
                Dialog.this.visible = false;
                // Moves to the result only if the display is still in the state that started
                // sending.
                if (MainDisplay.state == nextState) {
                    MainDisplay.state = 9;
                }
            }
        }.start();
    }

    void paint(Graphics graphics) {
        Resources.font.setStyle(Resources.defaultStyle);
        Resources.font.drawString(graphics, Resources.strings.get(103), MainDisplay.width >> 1, (MainDisplay.height >> 1) - 10, 17);
        MainDisplay.drawSoftKeys(-1, 106, graphics);
    }
}
