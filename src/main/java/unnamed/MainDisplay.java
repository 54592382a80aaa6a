package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import main.GameMIDlet;

/**
 * The one canvas on screen, full screen. It hands painting, keys and notifications to the shown
 * scene, and holds the state the scenes share.
 */
public final class MainDisplay
extends Canvas {
    static short width;
    static short height;
    static int state;
    static int subState;
    static boolean transition;
    static int loadProgress;
    static boolean paused;
    static boolean enabled;
    static int soundItem = 10;
    static int lineHeight;
    static int titleHeight;
    static Image overlayIcon;
    static GameThread loader;
    static SoundManager sound;
    static int submitStep;
    static boolean submitDone;
    static long startTime;
    static long lastTime;
    Dialog submitter;
    final MIDlet midlet;

    public MainDisplay(MIDlet midlet) {
        this.midlet = midlet;
        GameCanvas.current = this;
        this.setFullScreenMode(true);
        // The size is read after full-screen mode is set, so it covers the whole screen.
        width = (short)this.getWidth();
        height = (short)this.getHeight();
        // Painter's constructor sets Resources.font and strings, so it must run before lineHeight
        // and the scenes use them.
        new Painter();
        lineHeight = Resources.font.lineHeight("A");
        titleHeight = lineHeight;
        overlayIcon = ImageLoader.loadImage(20481);
        GameCanvas.scenes = new GameCanvas[]{new GameScene(), new MenuScene()};
        // shown starts at 0, so GameScene gets onHidden before the menu is first shown.
        GameCanvas.showScene(1, false);
    }

    /**
     * While state is 4, adds the time since the last frame to startTime, so that it holds the
     * time played.
     */
    protected void paint(Graphics graphics) {
        if (state == 4) {
            long now = System.currentTimeMillis();
            // lastTime 0 marks the first frame of state 4, and that gap is not counted. Frames at
            // 1000 and 1050 add 50.
            if (lastTime != 0L) {
                startTime += now - lastTime;
            }
            lastTime = now;
        } else {
            lastTime = 0L;
        }
        GameCanvas.scenes[GameCanvas.shown].paint(graphics);
    }

    /**
     * Digits become 16..25, '*' 10, '#' 3, the menu soft key 27 and the other one 29; any other
     * key becomes its game action.
     */
    protected void keyPressed(int keyCode) {
        int key;
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            // KEY_NUM5 becomes 21.
            key = keyCode - Canvas.KEY_NUM0 + 16;
        } else if (keyCode == Canvas.KEY_STAR) {
            key = 10;
        } else if (keyCode == Canvas.KEY_POUND) {
            key = 3;
        } else if (keyCode == -6) {
            // rightSoftKeys swaps which of -6 and -7 yields 27.
            key = GameMIDlet.rightSoftKeys ? 29 : 27;
        } else if (keyCode == -7) {
            key = GameMIDlet.rightSoftKeys ? 27 : 29;
        } else {
            key = this.getGameAction(keyCode);
        }
        GameCanvas.scenes[GameCanvas.shown].keyPressed(key);
        // Repaints after every key, so the change shows without waiting for a frame.
        this.repaint();
    }

    protected void keyReleased(int keyCode) {
        GameCanvas.scenes[GameCanvas.shown].onKeyReleased();
    }

    protected void showNotify() {
        GameCanvas.scenes[GameCanvas.shown].onShown(true);
    }

    protected void hideNotify() {
        GameCanvas.scenes[GameCanvas.shown].onHidden(true);
    }

    /**
     * A black box outlined in the current colour.
     */
    static void drawPanel(Graphics graphics, int x, int y, int w, int h) {
        int color = graphics.getColor();
        graphics.setColor(0);
        graphics.fillRect(x, y, w, h);
        // Restores the caller's colour after the black fill, so the outline is drawn in it.
        graphics.setColor(color);
        // drawRect covers one pixel more than its width and height, hence the -1 to stay on the
        // filled box.
        graphics.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * Labels the soft keys with string ids, -1 for none. left is the label of the key that sends
     * 27, so the sides swap with rightSoftKeys.
     */
    static void drawSoftKeys(int left, int right, Graphics graphics) {
        if (GameMIDlet.rightSoftKeys) {
            int swap = left;
            left = right;
            right = swap;
        }
        if (left != -1) {
            Resources.font.drawString(graphics, Resources.font.text(left), 2, height - 2, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (right != -1) {
            Resources.font.drawString(graphics, Resources.font.text(right), width - 2, height - 2, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }
}
