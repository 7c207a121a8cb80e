/*
 * Vector of ItemMenu objects that keeps itself ordered on insertion according to a sort mode fixed
 * at construction, growing by 8 slots at a time. addElement is routed through addSorted, so
 * callers using the plain Vector API still get ordered placement, while insertAt places an item at
 * a given index without sorting. setElementAt and insertElementAt cast to ItemMenu, so other types
 * fail with ClassCastException.
 */
package unnamed;

import java.util.Vector;

public final class SortedItemVector extends Vector {
    /**
     * 0 appends in arrival order; -127 orders by compareTo; any other value orders by compareWith.
     */
    private final byte sortMode;

    public SortedItemVector(final int initialCapacity, final byte sortMode) {
        super(initialCapacity, 8);
        this.sortMode = sortMode;
    }

    public final int indexOfItem(final ItemMenu itemMenu) {
        for (int i = 0; i < this.elementData.length; ++i) {
            if (itemMenu.equals(this.elementData[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Out-of-range indexes return null instead of throwing.
     */
    public final ItemMenu itemAt(final int index) {
        if (index >= 0 && index < this.elementCount) {
            if (this.elementData[index] == null) {
                return null;
            }
            return (ItemMenu)this.elementData[index];
        }
        else {
            return null;
        }
    }

    public final void setElementAt(final Object o, final int index) {
        super.setElementAt((ItemMenu)o, index);
    }

    public final void insertElementAt(final Object o, final int index) {
        super.insertElementAt((ItemMenu)o, index);
    }

    public final void insertAt(final ItemMenu itemMenu, final int index) {
        super.insertElementAt(itemMenu, index);
    }

    /**
     * Returns the index of the first element the item accepts, or -1 if none does.
     */
    public final int indexOfSorted(final ItemMenu itemMenu) {
        for (int i = 0; i < this.elementCount; ++i) {
            if (itemMenu.accepts((ItemMenu)this.elementData[i])) {
                return i;
            }
        }
        return -1;
    }

    public final void addElement(final Object o) {
        this.addSorted((ItemMenu)o);
    }

    /**
     * New item goes before the first element it compares greater than; ties and smaller results go
     * later, so equal items keep their arrival order. For comparison results [-1, 0, 2] it is
     * inserted at index 2.
     */
    public final void addSorted(final ItemMenu itemMenu) {
        if (this.sortMode != 0) {
            int i = 0;
            // Insert before the first element the new item compares greater than
            while (i < this.elementCount) {
                final ItemMenu existing = (ItemMenu)this.elementData[i];
                int order;
                switch (this.sortMode) {
                    case -127: {
                        order = itemMenu.compareTo(existing);
                        break;
                    }
                    default: {
                        order = itemMenu.compareWith(existing);
                        break;
                    }
                }
                if (order > 0) {
                    break;
                }
                ++i;
            }
            super.insertElementAt(itemMenu, i);
        }
        else {
            super.addElement(itemMenu);
        }
    }

    /**
     * Shows the first element's class name and the backing array length, which is the capacity
     * rather than the element count.
     */
    public final String toString() {
        if (this.elementData == null) {
            return null;
        }
        if (this.elementCount == 0) {
            return "Empty vector";
        }
        return new StringBuffer().append(this.elementData[0].getClass().getName()).append("[").append(this.elementData.length).append("]").toString();
    }
}
