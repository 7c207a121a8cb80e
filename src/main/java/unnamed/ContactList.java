/*
 * Abstract base for a messenger account's contact list view: subclasses store the groups and
 * contacts and supply the selection movement hooks. This class loads the initial roster from a
 * DataInputStream, applies server update records (add, rename, move, delete, incoming messages)
 * and keeps the scroll position. topItem and offset mark the first visible row and the pixel
 * offset into it; adjustScroll, scrollTo and the delete handlers rewrite them after the selection
 * or the content changes. Each public selection move calls a subclass movement hook and then
 * adjustScroll, so the selection stays on screen. paint fills the background, lets the subclass
 * draw the rows, and then draws the account tab bar.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.MainCanvas;

public abstract class ContactList {
    /**
     * Account whose icons, attached contacts and packets this list uses; derived lists built by
     * createUnreadList or the copy constructor share it.
     */
    final MessengerAccount account;
    /**
     * First visible row; null until adjustScroll seeds it from getFirstItem, and reset to the
     * first item after a contact or group is deleted.
     */
    ItemMenu topItem;
    /**
     * Pixel offset into topItem, set by scrollTo to the remainder of the scroll position and
     * zeroed whenever adjustScroll moves topItem.
     */
    protected int offset;

    /**
     * The new FlatContactList keeps a link back to this list through fullList.
     */
    protected final FlatContactList createUnreadList() {
        final FlatContactList list = new FlatContactList(this.account);
        list.fullList = this;
        return list;
    }

    /**
     * Copies only the account; topItem and offset start at their defaults, so the new view is
     * scrolled to the top.
     */
    protected ContactList(final ContactList source) {
        MainCanvas.defaultScreen.initMenu();
        this.account = source.account;
    }

    protected ContactList(final MessengerAccount account) {
        MainCanvas.defaultScreen.initMenu();
        this.account = account;
    }

    /**
     * Reads the roster record: an error string (empty means success), then the groups, then the
     * contacts, then an optional block of stored messages; a non-empty error becomes the
     * IOException message.
     */
    protected ContactList(final MessengerAccount account, final DataInputStream dataInputStream) throws IOException {
        MainCanvas.defaultScreen.initMenu();
        this.account = account;
        final String error = dataInputStream.readUTF();
        if (error == null || error.length() <= 0) {
            int i = 0;
            final short groupCount = dataInputStream.readShort();
            // Capacity has 4 spare slots so a few later additions do not force an immediate
            // resize; for example, 10 groups reserve 14.
            this.reserveGroups(groupCount + 4);
            while (i < groupCount) {
                final String groupName = dataInputStream.readUTF();
                final int groupId = dataInputStream.readInt();
                this.addGroup(groupId, groupName, 0);
                ++i;
            }
            int j = 0;
            final short contactCount = dataInputStream.readShort();
            this.reserveContacts(contactCount + 4);
            while (j < contactCount) {
                final String uin = dataInputStream.readUTF();
                final String nickname = dataInputStream.readUTF();
                final byte status = dataInputStream.readByte();
                final int contactGroupId = dataInputStream.readInt();
                // Each contact record is uin, nickname, status byte and group id, in that order,
                // which differs from the order of the Contact constructor arguments.
                this.addContact(new Contact(this.account, uin, nickname, contactGroupId, status));
                ++j;
            }
            // The boolean flag gates the message block, and it is read only while bytes remain;
            // the int and byte that follow are read and discarded.
            if (dataInputStream.readBoolean() && dataInputStream.available() > 0) {
                dataInputStream.readInt();
                dataInputStream.readByte();
                int k = 0;
                final short messageCount = dataInputStream.readShort();
                while (k < messageCount) {
                    final String sender = dataInputStream.readUTF();
                    final String text = dataInputStream.readUTF();
                    final long timestamp = dataInputStream.readLong();
                    Contact contact = this.findContact(sender);
                    if (contact == null) {
                        // A sender not in the roster gets a contact named by its uin, in group
                        // 999999999 with status 13.
                        contact = this.getOrCreateContact(sender, sender, 999999999, (byte)13);
                    }
                    // Stored messages keep their timestamp from the stream and have smiley codes
                    // replaced before storing.
                    contact.addMessage(new ChatMessage(Smiles.replaceSmiles(text), false, true, false, timestamp));
                    ++k;
                }
            }
            return;
        }
        throw new IOException(error);
    }

    public abstract ContactList toggleUnreadList();

    protected abstract void reserveGroups(final int capacity);

    protected abstract void reserveContacts(final int capacity);

    protected abstract ContactGroup addGroup(final int groupId, final String groupName, final int sortOrder);

    protected abstract int moveGroupContacts(final int oldGroupId, final int newGroupId);

    protected abstract void addContact(final Contact contact);

    /**
     * Returns the contact for uin, adding it to this list and, when a parent exists, reusing or
     * adding the parent's copy so both lists hold one object.
     */
    final Contact getOrCreateContact(final String uin, final String nickname, final int groupId, final byte status) {
        final ContactList parent;
        Contact contact;
        // With a parent list, the parent's existing Contact object is reused, so a later change to
        // the contact shows up in both lists.
        if ((parent = this.findParent()) != null) {
            if (parent.containsContact(uin)) {
                contact = parent.findContact(uin);
            }
            else {
                contact = new Contact(this.account, uin, nickname, groupId, status);
                parent.addContact(contact);
            }
        }
        else {
            contact = new Contact(this.account, uin, nickname, groupId, status);
        }
        // The contact is added to this list even when it came from the parent, so this list's copy
        // is always the returned object.
        this.addContact(contact);
        return contact;
    }

    public abstract boolean isGrouped();

    public abstract Contact findContact(final String uin);

    protected abstract ContactGroup findGroup(final int groupId);

    public abstract ItemMenu getSelectedItem();

    protected abstract Enumeration items(final boolean includeAll);

    /**
     * Moves topItem only as far as needed to keep the selected item visible; offset is cleared
     * whenever topItem changes.
     */
    public final void adjustScroll() {
        if (this.topItem == null) {
            this.topItem = this.getFirstItem();
        }
        final Enumeration items = this.items(true);
        ItemMenu firstItem = null;
        ItemMenu otherItem = null;
        final ItemMenu selectedItem = this.getSelectedItem();
        int count = 0;
        int delta = 0;
        // Count enabled items between the top item and the selected item, whichever comes first
        while (items.hasMoreElements()) {
            final ItemMenu itemMenu = (ItemMenu)items.nextElement();
            // Until the first of topItem and the selection is met, items are only matched and not
            // counted; when both are the same item the second test wins and the loop later finds
            // no partner, so delta stays 0.
            if (firstItem == null) {
                if (itemMenu == this.topItem) {
                    firstItem = itemMenu;
                    otherItem = selectedItem;
                }
                if (itemMenu == selectedItem) {
                    firstItem = selectedItem;
                    otherItem = this.topItem;
                }
                continue;
            }
            if (itemMenu.isEnabled()) {
                ++count;
            }
            if (itemMenu == otherItem) {
                // delta is negative when the selection comes before topItem and positive when it
                // comes after; for example, 3 enabled items after topItem gives +3.
                delta = (otherItem == this.topItem) ? -count : count;
                break;
            }
        }
        System.out.println("Delta=" + delta + " firstItem=" + firstItem + " otherItem=" + otherItem);
        // Selection above the visible area: it becomes the top row.
        if (delta < 0) {
            this.topItem = this.getSelectedItem();
            this.offset = 0;
        }
        else {
            // Visible rows are (view height - font height) / item height; with a 200 px view, 16
            // px font and 18 px rows that is 184 / 18 = 10, so delta 12 gives excess 12 - 10 + 1 =
            // 3.
            final int excess = delta - (MainCanvas.defaultScreen.computeViewHeight() - MainCanvas.getFontHeight()) / this.getItemHeight() + 1;
            if (excess > 0) {
                final Enumeration items2 = this.items(true);
                ItemMenu item = null;
                int steps = -1;
                while (items2.hasMoreElements()) {
                    item = (ItemMenu)items2.nextElement();
                    // Walks forward from topItem by excess enabled items; if the list ends first,
                    // the last item becomes topItem.
                    if (steps < 0) {
                        if (item == this.topItem) {
                            steps = 0;
                        }
                    }
                    else if (item.isEnabled()) {
                        // Break fires on the enabled item reached when steps equals excess, which
                        // is the (excess+1)th enabled item after topItem; for example, excess 3
                        // stops on the 4th.
                        if (steps == excess) {
                            break;
                        }
                        ++steps;
                    }
                }
                if (item != null) {
                    this.topItem = item;
                    this.offset = 0;
                }
            }
        }
        System.out.println(new StringBuffer().append("Top item=").append(this.topItem).append(" offset=").append(this.offset).toString());
    }

    protected abstract ItemMenu getFirstItem();

    /**
     * Returns the subclass's movement result; the scroll adjustment runs either way.
     */
    public final boolean selectPrevious() {
        final boolean moved = this.movePrevious();
        this.adjustScroll();
        return moved;
    }

    protected abstract boolean movePrevious();

    public final boolean selectNext() {
        final boolean moved = this.moveNext();
        this.adjustScroll();
        return moved;
    }

    protected abstract boolean moveNext();

    /**
     * Moves backward (or forward) to the next contact with unread messages and returns false when a
     * full cycle comes back to the starting item.
     */
    public final boolean moveSelection(final boolean backward) {
        final ItemMenu selectedItem = this.getSelectedItem();
        ItemMenu current;
        // Skip items until one with unread messages is reached or the selection comes back
        do {
            if (backward) {
                this.movePrevious();
            }
            else {
                this.moveNext();
            }
        } while ((current = this.getSelectedItem()) != selectedItem
                && (current == null || current.isGroup() || ((Contact)current).getUnreadCount() == 0));
        this.adjustScroll();
        // true means a contact with unread messages other than the starting item was reached.
        if (current != selectedItem) {
            return true;
        }
        return false;
    }

    /**
     * A negative steps calls movePrevious and a positive steps calls moveNext, stopping at an end;
     * returns the signed count of steps taken.
     */
    public final int scrollBy(final int steps) {
        int moved = 0;
        if (steps < 0) {
            if (!this.atTop()) {
                moved = 0;
                // For steps = -3 with no top reached, three moves run and -3 is returned; a move
                // that lands on the top breaks before it is counted.
                while (moved > steps) {
                    this.movePrevious();
                    if (this.atTop()) {
                        break;
                    }
                    --moved;
                }
            }
            else {
                // Already at the top: one movePrevious still runs and counts as -1, so the
                // subclass decides what happens past the top.
                this.movePrevious();
                --moved;
            }
        }
        if (steps > 0) {
            if (!this.atBottom()) {
                moved = 0;
                while (moved < steps) {
                    this.moveNext();
                    // atTop is tested too, so if moveNext wraps from the bottom to the top, the
                    // walk stops there.
                    if (this.atBottom() || this.atTop()) {
                        break;
                    }
                    ++moved;
                }
            }
            else {
                this.moveNext();
                ++moved;
            }
        }
        this.adjustScroll();
        return moved;
    }

    protected abstract boolean atTop();

    protected abstract boolean atBottom();

    protected abstract boolean containsContact(final String uin);

    protected abstract boolean addContactRecord(final String uin, final String nickname, final int groupId, final byte status);

    protected abstract int removeContact(final String uin);

    protected abstract SortedItemVector getGroups();

    protected abstract int moveToGroup(final Contact contact, final ContactGroup group);

    protected abstract boolean deleteGroup(final int groupId);

    protected abstract MenuNode paintRows(final Graphics graphics);

    public final void paint(final Graphics graphics) {
        // The background is filled with colour 50 only when a header bar exists.
        if (MainCanvas.headerBar != null) {
            graphics.setColor(Colors.getColor(50));
            graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        }
        // paintRows needs a selection, so an enabled item is chosen first when none is selected.
        if (this.getSelectedItem() == null) {
            this.selectEnabledItem();
        }
        this.paintRows(graphics);
        // Tab bar image sits at the bottom of the available height, one pixel lower than its
        // height alone would place it.
        final int barY = MainCanvas.defaultScreen.getAvailableHeight() - MainCanvas.tabBar.getHeight() + 1;
        graphics.drawImage(MainCanvas.tabBar, 0, barY, 0);
        String firstName = null;
        // Always three tab labels; the index for each comes from MessengerAccount.wrapIndex, and
        // the middle one (i == 1) gets colour 69, the others colour 70.
        for (int i = 0; i < 3; ++i) {
            final int wrapIndex = MessengerAccount.wrapIndex(i);
            if (i == 0) {
                firstName = MessengerAccount.accountNames[wrapIndex];
            }
            int color;
            if (i == 1) {
                color = Colors.getColor(69);
            }
            else {
                color = Colors.getColor(70);
            }
            String name;
            // With fewer accounts than tab slots, the missing slots repeat the first account's
            // name.
            if (i < MessengerAccount.accountCount) {
                name = MessengerAccount.accountNames[wrapIndex];
            }
            else {
                name = firstName;
            }
            // Centres each name in a column MessengerAccount.tabWidth pixels wide.
            MainCanvas.drawTextEllipsized(graphics, MessengerAccount.tabWidth * i + MessengerAccount.tabWidth / 2 - MainCanvas.measureText(name, MainCanvas.getCurrentFont()) / 2, barY, MessengerAccount.tabWidth, name, false, color);
        }
    }

    /**
     * Row pitch is the taller of the font and the account icon plus 2 px; for example, a 16 px
     * font and 14 px icon give 18.
     */
    final int getItemHeight() {
        if (MainCanvas.getFontHeight() > this.account.getIconHeight()) {
            return MainCanvas.getFontHeight() + 2;
        }
        return this.account.getIconHeight() + 2;
    }

    /**
     * Draws contacts from y down; when skip is set, rows are skipped until topItem is reached. Row
     * selectedIndex is highlighted. Returns the y below the last row drawn.
     */
    final int paintItems(final Graphics graphics, final SortedItemVector sortedItemVector, final int x, int y, final int selectedIndex, boolean skip) {
        // Highlight height is the taller of icon and font without the 2 px gap that getItemHeight
        // adds, leaving a strip between rows.
        final int rowHeight = (this.account.getIconHeight() < MainCanvas.getFontHeight()) ? MainCanvas.getFontHeight() : this.account.getIconHeight();
        for (int i = 0; i < sortedItemVector.size(); ++i) {
            final Contact contact = (Contact)sortedItemVector.elementAt(i);
            int color = Colors.getColor(82);
            if (skip && contact == this.topItem) {
                skip = false;
            }
            // When offline contacts are hidden, a contact still shows if its status is not 0 or it
            // has unread messages; hidden and skipped contacts do not advance y.
            if (!MessengerAccount.isHideOffline() || contact.getStatus() != 0 || contact.getUnreadCount() != 0) {
                if (!skip) {
                    // Highlight is filled before the y checks, so it is drawn even for a row above
                    // the top edge or at the cut-off.
                    if (selectedIndex == i) {
                        graphics.setColor(Colors.getColor(78));
                        graphics.fillRect(0, y - 1, MainCanvas.screenWidth - 1, rowHeight);
                        color = Colors.getColor(82);
                    }
                    // Rows with negative y are not drawn but still advance y; drawing stops once y
                    // reaches the top of the tab bar.
                    if (y >= 0) {
                        if (y >= MainCanvas.defaultScreen.getAvailableHeight() - MainCanvas.tabBar.getHeight()) {
                            break;
                        }
                        graphics.drawImage(contact.getIcon(), x, y, 0);
                        String title;
                        // Contacts in the account's attachedContacts get a check mark after
                        // their title.
                        if (this.account.attachedContacts.contains(contact)) {
                            title = contact.getTitle() + " √";
                        }
                        else {
                            title = contact.getTitle();
                        }
                        MainCanvas.drawTextColored(graphics, x + this.account.getIconWidth() + 2, y, title, color);
                        final int unreadCount = contact.getUnreadCount();
                        if (unreadCount > 0) {
                            // Unread count starts 5 px after the title, which itself begins 2 px
                            // right of the icon.
                            final int countX = MainCanvas.measureText(title, MainCanvas.getCurrentFont()) + (x + this.account.getIconWidth() + 2 + 5);
                            MainCanvas.drawTextColored(graphics, countX, y, Integer.toString(unreadCount), color);
                            graphics.drawImage(MessengerAccount.getDefaultMessageIcon(), countX + MainCanvas.measureText(Integer.toString(unreadCount) + 1, MainCanvas.getCurrentFont()), y, 0);
                        }
                    }
                    // Advance uses getItemHeight, 2 px more than the highlight height.
                    y += this.getItemHeight();
                }
            }
        }
        return y;
    }

    public abstract boolean hasUnread();

    protected abstract void selectEnabledItem();

    public abstract ContactGroup getGroup(final int index);

    /**
     * Each server reply reads its full record before the error string, so the stream stays aligned
     * even when the error branch returns early.
     */
    public final void readAddContact(final DataInputStream dataInputStream) throws IOException {
        final String uin = dataInputStream.readUTF();
        final String nickname = dataInputStream.readUTF();
        final int groupId = dataInputStream.readInt();
        final byte status = dataInputStream.readByte();
        final String error = dataInputStream.readUTF();
        if (error != null && error.length() != 0) {
            MainCanvas.addDialog("Ошибка добавления пользователя", error, (byte)1);
            return;
        }
        // Success adds the contact through the subclass's addContactRecord.
        this.addContactRecord(uin, nickname, groupId, status);
    }

    public final void readAddGroup(final DataInputStream dataInputStream) throws IOException {
        final int groupId = dataInputStream.readInt();
        final String groupName = dataInputStream.readUTF();
        final String error = dataInputStream.readUTF();
        if (error != null && error.length() != 0) {
            MainCanvas.addDialog("Ошибка добавления группы", error, (byte)1);
            return;
        }
        this.addGroup(groupId, groupName, 0);
    }

    /**
     * Reads messageCount messages; structured selects element lists over plain text. Each message
     * vibrates and plays a sound.
     */
    public final void readMessages(final DataInputStream dataInputStream, final boolean structured) throws IOException {
        final short messageCount = dataInputStream.readShort();
        for (int i = 0; i < messageCount; ++i) {
            final String sender = dataInputStream.readUTF();
            ChatMessage payload;
            if (structured) {
                final short itemCount = dataInputStream.readShort();
                // Elements that PacketReader.readElement returns as null are dropped, so the
                // vector can hold fewer than itemCount entries.
                final Vector elements = new Vector<Item>(itemCount);
                for (int j = 0; j < itemCount; ++j) {
                    final Item item;
                    if ((item = PacketReader.readElement(dataInputStream)) != null) {
                        elements.addElement(item);
                    }
                }
                payload = new ChatMessage(elements, false, false, false, System.currentTimeMillis());
            }
            else {
                final String text = dataInputStream.readUTF();
                payload = new ChatMessage(Smiles.replaceSmiles(text), false, false, false, System.currentTimeMillis());
            }
            // Timestamp on the wire is read and dropped; live messages are stamped with the local
            // clock above.
            dataInputStream.readLong();
            Contact contact = this.findContact(sender);
            // Set when the contact still has to be added to this list
            int addToList = contact == null ? 1 : 0;
            if (addToList != 0) {
                final ContactList parent = this.findParent();
                if (parent != null) {
                    contact = parent.findContact(sender);
                }
                if (contact == null) {
                    // Ensures group 999999999 exists before an unknown sender is created in it;
                    // getOrCreateContact already adds the new contact, so addToList is cleared.
                    this.getDefaultGroup();
                    contact = this.getOrCreateContact(sender, sender, 999999999, (byte)13);
                    addToList = 0;
                }
            }
            if (contact != null) {
                contact.addMessage(payload);
                if (addToList != 0) {
                    this.addContact(contact);
                }
            }
            MainCanvas.vibrate();
            MainCanvas.playSound(1);
        }
    }

    public final void readContactType(final DataInputStream dataInputStream) throws IOException {
        final Contact contact = this.findContact(dataInputStream.readUTF());
        if (contact != null) {
            // Updates the status byte of an existing contact.
            contact.status = dataInputStream.readByte();
        }
    }

    public final void readRenameContact(final DataInputStream dataInputStream) throws IOException {
        final String uin = dataInputStream.readUTF();
        final String nickname = dataInputStream.readUTF();
        final String error = dataInputStream.readUTF();
        if (error != null && error.length() != 0) {
            MainCanvas.addDialog("Ошибка переименования пользователя", error, (byte)1);
            return;
        }
        final Contact contact = this.findContact(uin);
        if (contact != null) {
            // Renames only an existing contact; the record is otherwise ignored.
            contact.nickname = nickname;
        }
    }

    public final void readRenameGroup(final DataInputStream dataInputStream) throws IOException {
        final int groupId = dataInputStream.readInt();
        final String groupName = dataInputStream.readUTF();
        final String error = dataInputStream.readUTF();
        if (error != null && error.length() != 0) {
            MainCanvas.addDialog("Ошибка переименования группы", error, (byte)1);
            return;
        }
        final ContactGroup group = this.findGroup(groupId);
        if (group != null) {
            group.groupName = groupName;
        }
    }

    public final void readMoveContact(final DataInputStream dataInputStream) throws IOException {
        final String uin = dataInputStream.readUTF();
        final int groupId = dataInputStream.readInt();
        final String error = dataInputStream.readUTF();
        if (error != null && error.length() != 0) {
            MainCanvas.addDialog("Ошибка переноса пользователя", error, (byte)1);
            return;
        }
        final Contact contact = this.findContact(uin);
        if (contact != null) {
            final ContactGroup group = this.findGroup(groupId);
            if (group != null) {
                // Moves only when both the contact and the target group exist.
                this.moveToGroup(contact, group);
            }
        }
    }

    public final void readDeleteContact(final DataInputStream dataInputStream) throws IOException {
        final String uin = dataInputStream.readUTF();
        final String error = dataInputStream.readUTF();
        if (error != null && error.length() != 0) {
            MainCanvas.addDialog("Ошибка удаления пользователя", error, (byte)1);
            return;
        }
        this.removeContact(uin);
        // the top row may be gone: the list is shown from its top again
        this.topItem = this.getFirstItem();
    }

    public final void readDeleteGroup(final DataInputStream dataInputStream) throws IOException {
        final int groupId = dataInputStream.readInt();
        final int newGroupId = dataInputStream.readInt();
        final String error = dataInputStream.readUTF();
        if (error != null && error.length() != 0) {
            MainCanvas.addDialog("Ошибка удаления группы", error, (byte)1);
            return;
        }
        // Contacts are moved to newGroupId first; groups 0 and 999999999 keep existing afterwards,
        // and any other group is then deleted.
        this.moveGroupContacts(groupId, newGroupId);
        this.topItem = this.getFirstItem();
        if (groupId == 0 || groupId == 999999999) {
            return;
        }
        this.deleteGroup(groupId);
        this.topItem = this.getFirstItem();
    }

    public final void requestAddContact(final String uin, final int groupId) {
        final Message out;
        (out = this.account.newPacket(PacketReader.ADD_CONTACT)).writeUTF(uin);
        out.writeInt(groupId);
        ConnectionState.enqueue(out);
    }

    /**
     * Returns the group with id 999999999, creating it on first use.
     */
    public final ContactGroup getDefaultGroup() {
        ContactGroup group;
        if ((group = this.findGroup(999999999)) == null) {
            group = this.addGroup(999999999, "Не в списке", 0);
        }
        return group;
    }

    public abstract ContactList toGroupedView();

    /**
     * Default has no parent, so getOrCreateContact and readMessages consult only this list unless
     * a subclass overrides this.
     */
    protected ContactList findParent() {
        return null;
    }

    public abstract ContactList toFlatView();

    /**
     * Default switches to the flat view; subclasses may override.
     */
    public ContactList toggleGrouping() {
        return this.toFlatView();
    }

    public abstract int getContentHeight();

    public abstract int getScrollOffset();

    public abstract void select(final PointHandler item);

    /**
     * A zero delta leaves topItem and offset untouched.
     */
    public final void scrollRelative(final int delta) {
        if (delta != 0) {
            this.scrollTo(this.getScrollOffset() + delta);
        }
    }

    public final void scrollTo(int position) {
        final int contentHeight = this.getContentHeight();
        int maxPosition;
        // Maximum scroll is content height minus the view height left above the tab bar, or 0 when
        // the content fits.
        if (contentHeight > MainCanvas.defaultScreen.computeViewHeight() - MainCanvas.tabBar.getHeight()) {
            maxPosition = contentHeight - MainCanvas.defaultScreen.computeViewHeight() + MainCanvas.tabBar.getHeight();
        }
        else {
            maxPosition = 0;
        }
        if (maxPosition < 0 || position < 0) {
            position = 0;
        }
        else if (position > maxPosition) {
            position = maxPosition;
        }
        System.out.println(new StringBuffer().append("Scrolling from ").append(this.offset).append(" to ").append(position).toString());
        final Enumeration items = this.items(true);
        while (items.hasMoreElements()) {
            final ItemMenu item = (ItemMenu)items.nextElement();
            // Subtracts one item height per item, counting every item, not only enabled ones; with
            // 18 px rows, position 40 becomes 22, then 4, so the third item becomes topItem with
            // offset 4. If the items run out, nothing changes.
            if (position < this.getItemHeight()) {
                this.topItem = item;
                this.offset = position;
                System.out.println(new StringBuffer().append("Scrolled to item ").append(item.getTitle()).append(", ").append("offset: ").append(this.offset).toString());
                return;
            }
            position -= this.getItemHeight();
        }
    }
}
