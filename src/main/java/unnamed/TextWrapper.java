package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Breaks a text into lines that fit a width. As the help scroller it shows a window of those
 * lines, moved a line at a time.
 */
final class TextWrapper {
    private final Vector lines = new Vector();
    private int widest;
    private int first;
    private int window;

    /**
     * Breaks on spaces and on '\n'; a word wider than width stands on a line of its own.
     */
    void wrap(Painter font, String text, int width) {
        this.lines.removeAllElements();
        this.widest = 0;
        String line = "";
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            // A '\n' is assumed past the end, so the last line is flushed like any other.
            char c = i < text.length() ? text.charAt(i) : '\n';
            if (c != ' ' && c != '\n') {
                continue;
            }
            // Two spaces in a row give an empty word.
            String word = text.substring(start, i);
            start = i + 1;
            String joined = line.length() == 0 ? word : new StringBuffer().append(line).append(' ').append(word).toString();
            // A line that would overflow is emitted and the word starts the next one. An empty
            // line always takes the word, so a word wider than width stands alone.
            if (line.length() > 0 && font.stringWidth(joined) > width) {
                this.addLine(font, line);
                joined = word;
            }
            line = joined;
            if (c == '\n') {
                this.addLine(font, line);
                line = "";
            }
        }
    }

    private void addLine(Painter font, String line) {
        this.lines.addElement(line);
        int width = font.stringWidth(line);
        if (width > this.widest) {
            this.widest = width;
        }
    }

    int lineCount() {
        return this.lines.size();
    }

    int width() {
        return this.widest;
    }

    /**
     * x, y is the block's top left; the anchor aligns each line within the widest line.
     */
    void draw(Graphics graphics, int x, int y, int anchor) {
        int height = Resources.font.lineHeight("A");
        for (int i = 0; i < this.lines.size(); i++) {
            String line = (String)this.lines.elementAt(i);
            int lineX = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                // Subtraction binds before the shift. With widest 100 and a 60-wide line, the line
                // starts 20 right of x.
                lineX += this.widest - Resources.font.stringWidth(line) >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                lineX += this.widest - Resources.font.stringWidth(line);
            }
            Resources.font.drawString(graphics, line, lineX, y + i * height, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Wraps the text to the screen and shows lines of it at a time, from the first unless keep
     * is set.
     */
    void setText(String text, int lines, boolean keep) {
        // Wraps to the screen width less 16: a 176-wide screen gives 160.
        this.wrap(Resources.font, text, MainDisplay.width - (MenuState.padding << 2));
        this.window = lines;
        if (!keep) {
            // With keep, first stays put even if the new text has fewer lines.
            this.first = 0;
        }
    }

    void scroll(boolean up) {
        if (up && this.first > 0) {
            this.first--;
        } else if (!up && this.first + this.window < this.lines.size()) {
            this.first++;
        }
    }

    void paint(Graphics graphics, int top, boolean centered) {
        // Lines are 1.25 line heights apart, so lineHeight 12 gives 15.
        int step = MainDisplay.lineHeight + (MainDisplay.lineHeight >> 2);
        // A left margin of 8.
        int x = centered ? MainDisplay.width >> 1 : MenuState.padding << 1;
        for (int i = this.first; i < this.first + this.window && i < this.lines.size(); i++) {
            Resources.font.drawString(graphics, (String)this.lines.elementAt(i), x, top + (i - this.first) * step, centered ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT);
        }
    }
}
