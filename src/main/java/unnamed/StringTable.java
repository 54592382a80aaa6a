package unnamed;

import java.io.InputStream;
import java.util.Vector;

/**
 * The game's texts, read from a resource file of one string a line: line N holds id N.
 */
final class StringTable {
    private final Vector lines = new Vector();

    StringTable(String name) {
        try {
            InputStream in = this.getClass().getResourceAsStream(name);
            StringBuffer line = new StringBuffer();
            int c;
            // Each byte read becomes one char.
            while ((c = in.read()) != -1) {
                if (c == '\n') {
                    // A last line with no trailing '\n' is not added.
                    this.lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char)c);
                }
            }
            in.close();
        }
        catch (Exception e) {
            System.out.println(e);
        }
    }

    String get(int id) {
        // Ids count lines from 0.
        return (String)this.lines.elementAt(id);
    }
}
