/*
 * Keeps an account's contacts in one sorted vector without group rows, plus a sorted vector of
 * groups used when copying or regrouping. A selection index into the contact vector drives
 * navigation with wrap-around, painting, scrolling and the menu returned after painting. When
 * fullList is set, the list works as an unread view: addContact keeps only contacts with unread
 * messages here while copying every contact once into fullList, toggleUnreadList and findParent
 * hand back fullList, and view changes go to fullList. Adding assumes groups and contactItems
 * already exist, and the copying paths create them with reserveGroups and reserveContacts first.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.MainCanvas;

public final class FlatContactList extends ContactList {

    /**
     * Non-null marks this list as the unread view of the list it points to; toggleUnreadList,
     * findParent, toGroupedView and toFlatView all branch on it.
     */
    protected ContactList fullList;

    /**
     * Groups kept in sort mode 1; nothing here paints them, but toggleUnreadList copies them and
     * group lookups by id use them.
     */
    SortedItemVector groups;

    /**
     * The rows that are painted, counted for content height and navigated; selectedIndex indexes
     * into this vector.
     */
    SortedItemVector contactItems;

    /**
     * Position of the highlighted row in contactItems; getScrollOffset multiplies it by the row
     * height, and atTop and atBottom compare it with the two ends.
     */
    private int selectedIndex;

    /**
     * The superclass constructor reads the stream and has to leave contactItems created, because
     * the first contact is taken as the top item here; an empty vector gives a null top item.
     */
    public FlatContactList(MessengerAccount account, DataInputStream input) throws IOException {
        super(account, input);
        topItem = (contactItems.size() <= 0) ? null : (Contact) contactItems.elementAt(0);
    }

    public FlatContactList(MessengerAccount account) {
        super(account);
    }

    /**
     * In an unread list the full list itself is returned. Otherwise a new list is rebuilt with the
     * same groups and non-null contacts, and the top item is matched by key into the copy.
     */
    public final ContactList toggleUnreadList() {
        if (fullList != null) {
            return fullList;
        }

        // createUnreadList supplies the new list; groups are copied before contacts, each through
        // the copy's own add methods, so the copy's rules for which contacts it keeps apply.
        FlatContactList copy = createUnreadList();

        copy.reserveGroups(groups.size());

        for (int i = 0; i < groups.size(); i++) {
            ContactGroup group = (ContactGroup) groups.elementAt(i);
            copy.addGroup(group.groupId, group.groupName, group.getPosition());
        }

        copy.reserveContacts(contactItems.size());

        Enumeration enumeration = contactItems.elements();

        while (enumeration.hasMoreElements()) {
            Object contactObj = enumeration.nextElement();

            if (contactObj != null) {
                copy.addContact((Contact) contactObj);
            }
        }

        // The old top item may not be in the copy, in which case findContact returns null and the
        // copy has no top item.
        copy.topItem = (topItem == null) ? null : copy.findContact(((Contact) topItem).getUserId());

        return copy;
    }

    /**
     * Builds a flat list from a grouped one in two passes over the same groups: the first copies
     * each group and sums the item counts so the contact vector is sized once, the second inserts
     * every contact in sorted order.
     */
    public FlatContactList(GroupedContactList source) {
        super(source);

        if (source != null) {
            Contact current = source.getSelectedContact();
            int contactCount = 0;
            reserveGroups(source.groups.size());

            for (int i = 0; i < source.groups.size(); i++) {
                ItemGroup sourceGroup = (ItemGroup) source.groups.elementAt(i);
                ContactGroup group = new ContactGroup(account, sourceGroup.groupId, sourceGroup.groupName, sourceGroup.getPosition());
                groups.addSorted(group);
                contactCount += sourceGroup.getItemCount();
            }

            reserveContacts(contactCount);

            for (int i = 0; i < source.groups.size(); i++) {
                ItemGroup sourceGroup = (ItemGroup) source.groups.elementAt(i);
                Enumeration enumeration = sourceGroup.getItems().elements();

                while (enumeration.hasMoreElements()) {
                    Contact contact = (Contact) enumeration.nextElement();
                    contactItems.addSorted(contact);

                    // A contact that accepts the grouped list's selection replaces it, so the
                    // index lookup below finds the element stored here.
                    if (contact.accepts(current)) {
                        current = contact;
                    }
                }
            }

            // taken once all are in: a later contact sorted before it would shift the index
            selectedIndex = Math.max(0, contactItems.indexOf(current));

            ItemMenu sourceTop = source.topItem;

            // A group at the top has no row in a flat list, so its first item becomes the top item
            // instead.
            if (sourceTop == null || !sourceTop.isGroup()) {
                topItem = sourceTop;
                return;
            }

            topItem = ((ItemGroup) sourceTop).getItem(0);
        }
    }

    /**
     * Replaces any previous groups vector, so it has to be called before addGroup fills it.
     */
    protected final void reserveGroups(int capacity) {
        groups = new SortedItemVector(capacity, (byte) 1);
    }

    protected final void reserveContacts(int capacity) {
        // The sort mode depends on whether fullList is set, so it must be assigned before this
        // call.
        contactItems = new SortedItemVector(capacity, (fullList != null) ? (byte) -127 : (byte) 1);
    }

    /**
     * Inserts in sorted order and returns the new group so the caller can keep using it.
     */
    protected final ContactGroup addGroup(int groupId, String groupName, int sortOrder) {
        ContactGroup group = new ContactGroup(account, groupId, groupName, sortOrder);
        groups.addSorted(group);
        return group;
    }

    /**
     * With a full list, only contacts with unread messages are shown here, and each uin is
     * copied into the full list at most once. Without one, every contact is added, including null.
     */
    public final void addContact(Contact contact) {
        if (fullList != null) {
            if (contact != null) {
                if (contact.getUnreadCount() > 0) {
                    contactItems.addSorted(contact);
                }

                if (!fullList.containsContact(contact.userId)) {
                    fullList.addContact(contact);
                }
            }
        } else {
            contactItems.addSorted(contact);
        }
    }

    public final boolean isGrouped() {
        return false;

    }

    /**
     * Linear scan in vector order; returns the first contact whose user id equals uin, or null
     * when none does.
     */
    public final Contact findContact(String uin) {
        Enumeration enumeration = contactItems.elements();

        while (enumeration.hasMoreElements()) {
            Contact contact = (Contact) enumeration.nextElement();

            if (contact.getUserId().equals(uin)) {
                return contact;
            }
        }

        return null;
    }

    /**
     * Same scan over groups by numeric id; deleteGroup and moveGroupContacts depend on its null
     * result for an unknown id.
     */
    protected final ContactGroup findGroup(int groupId) {
        Enumeration enumeration = groups.elements();

        while (enumeration.hasMoreElements()) {
            ContactGroup group = (ContactGroup) enumeration.nextElement();

            if (group.groupId == groupId) {
                return group;
            }
        }

        return null;
    }

    /**
     * Returns null only for an empty list; otherwise selectedIndex has to be below size().
     */
    public final ItemMenu getSelectedItem() {
        if (contactItems.size() == 0) {
            return null;
        }

        return contactItems.itemAt(selectedIndex);
    }

    public final Enumeration items(boolean includeAll) {
        return contactItems.elements();
    }

    protected final ItemMenu getFirstItem() {
        return contactItems.itemAt(0);
    }

    /**
     * Moves the selection back with wrap-around to the nearest enabled contact. It returns false
     * when a full loop finds no other enabled one, or when the list is empty.
     */
    protected final boolean movePrevious() {
        // The start index is saved so the loop stops after one full cycle. Example with three
        // rows, selection 0, row 2 disabled and row 1 enabled: 0 wraps to 2, which is skipped,
        // then row 1 is enabled, so the selection becomes 1 and true is returned.
        int originalIndex = selectedIndex;

        if (contactItems.size() == 0) {
            return false;
        }

        do {
            if (selectedIndex <= 0) {
                selectedIndex = contactItems.size() - 1;
            } else {
                selectedIndex--;
            }

            if (getSelectedItem().isEnabled()) {
                break;
            }

        } while (originalIndex != selectedIndex);

        // Landing back on the start returns false even when that row is enabled, so a single-row
        // list never reports a move.
        if (originalIndex != selectedIndex) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Forward counterpart of movePrevious with the same wrap and empty-list behaviour.
     */
    protected final boolean moveNext() {
        // Example with three rows and selection 2: the index steps to 3, wraps to 0, and stops
        // there if row 0 is enabled.
        int originalIndex = selectedIndex;

        if (contactItems.size() == 0) {
            return false;
        }

        do {
            selectedIndex++;

            if (selectedIndex >= contactItems.size()) {
                selectedIndex = 0;
            }

            if (getSelectedItem().isEnabled()) {
                break;
            }
        } while (originalIndex != selectedIndex);

        if (originalIndex != selectedIndex) {
            return true;
        } else {
            return false;
        }
    }

    protected final boolean atTop() {
        if (selectedIndex <= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * On an empty list size() - 1 is -1, so any index counts as the bottom.
     */
    protected final boolean atBottom() {
        if (selectedIndex >= contactItems.size() - 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rows start at the header height minus the current offset; the last argument tells paintItems
     * whether a top item exists. Returns the selected contact's menu, or null on an empty list.
     */
    protected final MenuNode paintRows(Graphics g) {
        paintItems(g, contactItems, 5, MainCanvas.defaultScreen.getHeaderHeight() - offset, selectedIndex, topItem != null);
        MainCanvas.getActiveScreen().paintScrollbar(g);

        if (contactItems.size() == 0) {
            return null;
        }

        return ((Contact) contactItems.elementAt(selectedIndex)).getMenu();
    }

    /**
     * One row per contact: 12 contacts at a row height of 20 give 240.
     */
    public final int getContentHeight() {
        return contactItems.size() * getItemHeight();
    }

    /**
     * Top edge of the selected row, e.g. index 3 at row height 20 gives 60.
     */
    public final int getScrollOffset() {
        return selectedIndex * getItemHeight();
    }

    /**
     * Matches by identity; the loop does not stop at a hit, so the last match wins, and a handler
     * not in the list leaves the selection unchanged, though scrolling is adjusted either way.
     */
    public final void select(PointHandler handler) {
        for (int i = 0; i < contactItems.size(); i++) {
            if (contactItems.itemAt(i) == handler) {
                selectedIndex = i;
            }
        }

        adjustScroll();
    }

    public final boolean hasUnread() {
        for (int i = 0; i < contactItems.size(); i++) {
            if (((Contact) contactItems.elementAt(i)).getUnreadCount() > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Looks backward from the selection and then forward for an enabled contact.
     */
    protected final void selectEnabledItem() {
        // The backward scan includes the current row, so an enabled selection stays put. If it
        // runs out, index is -1 and the forward scan starts again at selectedIndex; if that also
        // finds nothing the selection is left unchanged. Example: selection 2 with rows 0 to 2
        // disabled and row 3 enabled moves to 3.
        int index;
        for (index = selectedIndex; index >= 0; index--) {
            if (contactItems.itemAt(index) != null && contactItems.itemAt(index).isEnabled()) {
                break;
            }
        }

        if (index < 0) {
            for (index = selectedIndex; index < contactItems.size(); index++) {
                if (contactItems.itemAt(index) != null && contactItems.itemAt(index).isEnabled()) {
                    break;
                }
            }

            if (index >= contactItems.size()) {
                return;
            }
        }

        selectedIndex = index;
    }

    public final ContactGroup getGroup(int index) {
        return (ContactGroup) groups.elementAt(index);
    }

    /**
     * An unread view stays in place and regroups its full list; a plain flat list is wrapped in a
     * new GroupedContactList. The key is built from the account id, so the stored value is kept
     * per account.
     */
    public final ContactList toGroupedView() {
        ContactList result;
        String storeKey;

        if (fullList != null) {
            fullList = fullList.toGroupedView();
            result = this;
            // Each branch stores whether the full list is now flat.
            storeKey = "S:MESSENGER" + account.getAccountId() + "-NOGROUPS";
            MainCanvas.writeShortRecord(storeKey, (short) (fullList instanceof GroupedContactList ? 0 : 1));

        } else {
            result = new GroupedContactList(this);
            storeKey = "S:MESSENGER" + account.getAccountId() + "-NOGROUPS";
            MainCanvas.writeShortRecord(storeKey, (short) 0);
        }

        return result;
    }

    protected final boolean containsContact(String uin) {
        for (int i = 0; i < contactItems.size(); i++) {
            Contact contact = (Contact) contactItems.elementAt(i);

            if (contact.getUserId().equals(uin)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true when uin is new and a contact is created through getOrCreateContact; for a
     * known uin the existing contact's nickname, position and status are overwritten in place and
     * false is returned.
     */
    protected final boolean addContactRecord(String uin, String displayName, int groupId, byte status) {
        Contact contact = findContact(uin);
        boolean added;

        if (contact == null) {
            getOrCreateContact(uin, displayName, groupId, status);
            added = true;
        } else {
            contact.nickname = displayName;
            contact.position = groupId;
            contact.status = status;
            added = false;
        }

        return added;
    }

    /**
     * Removes every contact with this uin and returns how many were removed. The loop runs
     * backwards, so a removal skips no element.
     */
    protected final int removeContact(String uin) {
        int removedCount = 0;

        for (int i = contactItems.size() - 1; i >= 0; i--) {
            Contact contact = (Contact) contactItems.elementAt(i);

            if (contact.getUserId().equals(uin)) {
                contactItems.removeElementAt(i);
                removedCount++;
            }
        }

        return removedCount;
    }

    /**
     * Only the contact's position changes; the contact keeps its place in contactItems, and the
     * new group id is returned.
     */
    protected final int moveToGroup(Contact contact, ContactGroup group) {
        contact.position = group.groupId;
        return group.groupId;
    }

    /**
     * Removes contacts whose group id matches, walking backwards so removals skip nothing, then
     * the group itself; the result says whether the group was found in the vector.
     */
    protected final boolean deleteGroup(int groupId) {
        ContactGroup targetGroup = findGroup(groupId);

        for (int i = contactItems.size() - 1; i >= 0; i--) {
            Contact contact = (Contact) contactItems.elementAt(i);

            if (contact.getGroupId() == groupId) {
                contactItems.removeElement(contact);
            }
        }

        return groups.removeElement(targetGroup);
    }

    protected final SortedItemVector getGroups() {
        return groups;
    }

    /**
     * Returns 0 when the old group is unknown. A negative new id removes the old group's contacts;
     * otherwise they are moved only if the new group exists. Example: three contacts in group 4
     * with newGroupId -1 are removed and 3 is returned; with newGroupId 7 and no group 7, nothing
     * changes and 0 is returned.
     */
    protected final int moveGroupContacts(int oldGroupId, int newGroupId) {
        int affectedCount = 0;
        ContactGroup oldGroup = findGroup(oldGroupId);

        if (oldGroup != null) {
            ContactGroup newGroup = (newGroupId < 0) ? null : findGroup(newGroupId);

            for (int i = contactItems.size() - 1; i >= 0; i--) {
                Contact contact = (Contact) contactItems.elementAt(i);

                if (contact.position == oldGroupId) {
                    if (newGroupId < 0) {
                        contactItems.removeElementAt(i);
                        affectedCount++;
                    } else if (newGroup != null) {
                        contact.position = newGroupId;
                        affectedCount++;
                    }
                }
            }
        }

        return affectedCount;
    }

    /**
     * Null for a plain list, the full list for an unread view.
     */
    protected final ContactList findParent() {
        return fullList;
    }

    public final ContactList toggleGrouping() {
        return this.toGroupedView();
    }

    /**
     * Already flat, so this list is always returned; an unread view also flattens its full list.
     */
    public final ContactList toFlatView() {
        if (fullList != null) {
            fullList = fullList.toFlatView();
            return this;
        } else {
            return this;
        }
    }
}
