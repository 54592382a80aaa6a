/*
 * Constructing it fills the static Resources fields: instance and font both point to this object,
 * strings loads /strings.txt, and two TextWrappers are made. It also selects the small
 * proportional font in the default style. drawString, stringWidth and lineHeight all use the last
 * style set, so callers set the style before drawing.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Makes the shared resources and draws with them; it is also the font.
 */
final class Painter
extends Resources {
    private Font style;

    Painter() {
        instance = this;
        font = this;
        strings = new StringTable("/strings.txt");
        wrapper = new TextWrapper();
        this.scroller = new TextWrapper();
        this.setStyle(defaultStyle);
    }

    static void drawImage(Graphics graphics, Image image, int x, int y, int anchor) {
        if (image != null) {
            graphics.drawImage(image, x, y, anchor);
        }
    }

    static void drawBar(Graphics graphics, int x, int y, int w, int h, int arcWidth, int arcHeight) {
        graphics.fillRoundRect(x, y, w, h, arcWidth, arcHeight);
    }

    void setStyle(int fontStyle) {
        this.style = Font.getFont(Font.FACE_PROPORTIONAL, fontStyle, Font.SIZE_SMALL);
    }

    /**
     * Both lineHeight overloads ignore their argument and return the style's full font height.
     */
    int lineHeight(String text) {
        return this.style.getHeight();
    }

    int lineHeight(char c) {
        return this.style.getHeight();
    }

    int stringWidth(String text) {
        return this.style.stringWidth(text);
    }

    /**
     * Draws the text in white and leaves the colour as it found it.
     */
    void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        int color = graphics.getColor();
        graphics.setFont(this.style);
        // The colour is forced to white, and the saved colour is put back so later fills and
        // outlines keep the caller's colour.
        graphics.setColor(0xFFFFFF);
        graphics.drawString(text, x, y, anchor);
        graphics.setColor(color);
    }

    String text(int id) {
        return strings.get(id);
    }
}
