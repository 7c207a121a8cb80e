package unnamed;

import java.util.Enumeration;

/** Enumerates the groups of a grouped list and the items within each group */

final class ItemEnumerator implements Enumeration {
    private int index;
    private int subIndex;
    private final GroupedSmileList source;
    private final boolean skipEmpty;

    /** Constructor */
    ItemEnumerator(GroupedSmileList source, boolean skipEmpty) {
        this.source = source;
        this.skipEmpty = skipEmpty;
        index = 0;
        subIndex = -1;
    }

    /** Returns true if the enumeration has more elements */
    public final boolean hasMoreElements() {
        if (peekElement() != null)
            return true;
        return false;
    }

    /**
     * subIndex -1 means the group header itself is returned; 0 and up index items within the
     * group. Past the last group the result is null, ending the enumeration.
     */
    private ItemMenu peekElement() {
        ItemMenu elem = null;

        ItemGroup group = source.getGroup(index);

        if ((group != null) && (subIndex >= 0)) {
            elem = group.getItem(subIndex);
        } else {
            elem = group;
        }

        return elem;
    }

    /** Returns the next element in the enumeration */
    public final Object nextElement() {
        ItemMenu ret = peekElement();
        ItemGroup group = source.getGroup(index);
        subIndex++;

        // Moves to the next group after the last item, or right after the header when skipping
        // collapsed groups.
        if (group == null || skipEmpty && !group.isExpanded() || subIndex >= group.getSize()) {
            index++;
            subIndex = -1;
        }

        return ret;
    }
}
