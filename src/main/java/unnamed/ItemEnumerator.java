package unnamed;

import java.util.Enumeration;

/** Enumerates the groups of a grouped list and the items within each group */

final class ItemEnumerator implements Enumeration {
    private int groupIndex;
    private int itemIndex;
    private final GroupedContactList source;
    private final boolean skipCollapsed;

    /** Constructor */
    ItemEnumerator(GroupedContactList source, boolean skipCollapsed) {
        this.source = source;
        this.skipCollapsed = skipCollapsed;
        groupIndex = 0;
        itemIndex = -1;
    }

    /** Returns true if the enumeration has more elements */
    public final boolean hasMoreElements() {
        if (peekElement() != null)
            return true;
        return false;
    }

    /**
     * itemIndex -1 means the group header itself is returned; 0 and up index items within the
     * group. Past the last group the result is null, ending the enumeration.
     */
    private ItemMenu peekElement() {
        ItemMenu elem = null;

        ItemGroup group = source.getGroup(groupIndex);

        if ((group != null) && (itemIndex >= 0)) {
            elem = group.getItem(itemIndex);
        } else {
            elem = group;
        }

        return elem;
    }

    /** Returns the next element in the enumeration */
    public final Object nextElement() {
        ItemMenu ret = peekElement();
        ItemGroup group = source.getGroup(groupIndex);
        itemIndex++;

        // Moves to the next group after the last item, or right after the header when skipping
        // collapsed groups.
        if (group == null || skipCollapsed && !group.isExpanded() || itemIndex >= group.getSize()) {
            groupIndex++;
            itemIndex = -1;
        }

        return ret;
    }
}
