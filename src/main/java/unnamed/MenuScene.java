/*
 * Draws the menu rows and moves the selection with up and down keys, wrapping at both ends. A
 * select key then acts on the chosen row's string id: 98 starts a new game or asks first, 99 ends
 * the MIDlet, and 21 returns to GameScene with a transition.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Scene 1, the main menu: CONTINUE while a game was left, NEW GAME and EXIT. The selected row is
 * MainDisplay.subState.
 */
final class MenuScene
extends GameCanvas {

    private int[] items() {
        return MainDisplay.paused ? new int[]{21, 98, 99} : new int[]{98, 99};
    }

    public final void paint(Graphics graphics) {
        int[] items = this.items();
        graphics.setColor(0);
        graphics.fillRect(0, 0, MainDisplay.width, MainDisplay.height);
        Resources.font.setStyle(Resources.defaultStyle);
        for (int row = 0; row < items.length; row++) {
            // Rows start at y=48 and are lineHeight+8 apart; the highlight is a 72x12 white
            // rounded box with a 70x10 black one inside, leaving a one-pixel white ring.
            int y = 48 + row * (MainDisplay.lineHeight + 8);
            if (row == MainDisplay.subState) {
                graphics.setColor(255, 255, 255);
                graphics.fillRoundRect((MainDisplay.width >> 1) - 36, y, 72, 12, 20, 20);
                graphics.setColor(0, 0, 0);
                graphics.fillRoundRect((MainDisplay.width >> 1) - 35, y + 1, 70, 10, 20, 20);
            }
            Resources.font.drawString(graphics, Resources.strings.get(items[row]).toUpperCase(), MainDisplay.width >> 1, y, 17);
        }
        MainDisplay.drawSoftKeys(0, -1, graphics);
    }

    public final void keyPressed(int key) {
        int[] items = this.items();
        switch (key) {
            // 1 is the UP game action and 18 is the '2' key, since KEY_NUM2 maps to 16+2.
            case 1: 
            case 18: {
                // Adding items.length - 1 instead of subtracting 1 keeps the remainder
                // non-negative: with 3 rows, row 0 goes to (0+2)%3 = 2, the last row.
                MainDisplay.subState = (MainDisplay.subState + items.length - 1) % items.length;
                return;
            }
            // 6 is the DOWN game action and 24 is the '8' key.
            case 6: 
            case 24: {
                MainDisplay.subState = (MainDisplay.subState + 1) % items.length;
                return;
            }
            // FIRE (8), the '5' key (21) and the menu soft key (27) select the row; every other
            // key is ignored.
            case 8: 
            case 21: 
            case 27: {
                break;
            }
            default: {
                return;
            }
        }
        switch (items[MainDisplay.subState]) {
            case 98: {
                // A new game over a game that was left asks first (state 15).
                if (MainDisplay.paused) {
                    MainDisplay.state = 15;
                } else {
                    GameScene.resetCounters();
                    MainDisplay.transition = true;
                }
                // Passing true runs System.gc after the menu is hidden and before the game scene
                // is shown.
                GameCanvas.showScene(0, true);
                return;
            }
            case 99: {
                ((MainDisplay)GameCanvas.current).midlet.notifyDestroyed();
                return;
            }
            default: {
                MainDisplay.transition = true;
                GameCanvas.showScene(0, true);
                return;
            }
        }
    }

    public final void onShown(boolean resumed) {
    }

    public final void onHidden(boolean hidden) {
    }

    public final void onKeyReleased() {
    }
}
