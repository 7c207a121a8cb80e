/*
 * Contact group that keeps its members in a SortedItemVector and answers lookups, counts and
 * removal over it. Contacts added here are inserted in sort order and stamped with this group's id
 * as their position. The wrapping constructor copies a plain group's controller, id, name and
 * position and stores the given vector reference as its member list.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Alert;

public final class ItemGroup extends ContactGroup {
    private SortedItemVector items;

    /**
     * Copies only the base fields; items stays null until the public wrapping constructor sets it.
     */
    private ItemGroup(ContactGroup contactGroup) {
        super(contactGroup.controller, contactGroup.groupId, contactGroup.groupName, contactGroup.getPosition());
    }

    public ItemGroup(ContactGroup contactGroup, SortedItemVector sortedItemVector) {
        this(contactGroup);
        this.items = sortedItemVector;
    }

    public ItemGroup(MessengerAccount controller, int groupId, String groupName, int sort) {
        super(controller, groupId, groupName, sort);
        this.items = new SortedItemVector(8, (byte) 1);
    }

    /**
     * Returns null instead of throwing for an out-of-range index such as -1 or size().
     */
    public final Contact getItem(int i) {
        if (i < 0 || i >= this.items.size()) {
            return null;
        }
        return (Contact) this.items.elementAt(i);
    }

    /**
     * Linear scan in vector order; the first contact whose user id equals the argument is
     * returned.
     */
    public final Contact findItem(String userId) {
        for (int i = 0; i < this.items.size(); i++) {
            Contact item = getItem(i);
            if (item.getUserId().equals(userId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the index of the first contact the menu accepts, or -1 if none does.
     */
    public final int indexOf(ItemMenu itemMenu) {
        for (int i = 0; i < this.items.size(); i++) {
            if (itemMenu.accepts(getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    public final boolean removeItem(String userId) {
        return this.items.removeElement(findItem(userId));
    }

    public final int getItemCount() {
        if (this.items == null) {
            return 0;
        }
        return this.items.size();
    }

    public final SortedItemVector getItems() {
        return this.items;
    }

    public final void addContact(Contact contact) {
        this.items.addSorted(contact);
        contact.position = this.groupId;
    }

    /**
     * A status of 0 counts as offline; every other status value counts as online.
     */
    public final int countOnline() {
        int count = 0;
        Enumeration elements = this.items.elements();
        while (elements.hasMoreElements()) {
            if (((Contact) elements.nextElement()).getStatus() != 0) {
                count++;
            }
        }
        return count;
    }

    public final int getSize() {
        if (this.items == null) {
            return 0;
        }
        return this.items.size();
    }

    @Override
    public final String toString() {
        return new StringBuffer().append(this.groupName).append(" (").append(this.items.size()).append(")").toString();
    }

    @Override
    protected final void decorate(Alert alert) {
        alert.setString(new StringBuffer().append("Количество пользователей: ").append(getItemCount()).toString());
    }
}
