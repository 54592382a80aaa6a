package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A scene of the game. The scenes share the one canvas on screen, current: 0 is GameScene and 1
 * is MenuScene, the main menu.
 */
abstract class GameCanvas {
    public static Canvas current;
    static GameCanvas[] scenes;
    static int shown;

    public abstract void paint(Graphics graphics);

    public abstract void keyPressed(int key);

    public abstract void onShown(boolean resumed);

    public abstract void onHidden(boolean hidden);

    public abstract void onKeyReleased();

    /**
     * The old scene gets onHidden before shown changes, and the new one gets onShown after it.
     * collect runs System.gc between the two.
     */
    static void showScene(int index, boolean collect) {
        scenes[shown].onHidden(false);
        if (collect) {
            System.gc();
        }
        shown = index;
        scenes[index].onShown(false);
        current.repaint();
    }
}
