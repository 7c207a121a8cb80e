package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The radio buttons that share one group id: checking one clears the others.
 */
public final class CheckGroup {
    private static final Hashtable groups = new Hashtable();

    private final Vector boxes = new Vector();

    public static CheckGroup getGroup(byte id) {
        Byte key = new Byte(id);
        CheckGroup group = (CheckGroup) groups.get(key);
        if (group == null) {
            group = new CheckGroup();
            groups.put(key, group);
        }
        return group;
    }

    public final void add(CheckBox box) {
        boxes.addElement(box);
    }

    public final void deselectAll() {
        for (int i = 0; i < boxes.size(); i++) {
            ((CheckBox) boxes.elementAt(i)).checked = false;
        }
    }
}
