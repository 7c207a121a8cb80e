/*
 * Echoes each debug line to standard output and keeps it in a shared buffer. takeLog hands the
 * buffer over as a page of text items and empties it.
 */
package unnamed;

import java.util.Vector;

public final class DebugLog {
    private static Vector lines;

    private DebugLog() {
        lines = new Vector();
    }

    public static void log(String text) {
        System.out.println(text);

        if(lines == null) lines = new Vector();

        lines.addElement(text);
    }

    /**
     * Returns null until log has been called once; after that, an empty buffer gives an empty
     * page.
     */
    public static Page takeLog(boolean skipblanks) {
        if(lines == null) return null;

        Page result = new Page("Debug log");

        for(int i = 0, max = lines.size(); i < max; i++) {
            String s = (String)lines.elementAt(i);
            result.addChild(new TextItem(s));
        }

        if(lines != null) lines.setSize(0);

        return result;
    }
}
