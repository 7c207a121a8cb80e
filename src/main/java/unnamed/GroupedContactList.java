/*
 * Holds contacts as a sorted vector of ItemGroup objects, each keeping its own sorted contacts.
 * The cursor is the pair groupIndex and itemIndex, where itemIndex -1 selects the group header.
 * The list is built from a stream or from a FlatContactList, carrying over the selected contact
 * and the top visible item, and it copies its contacts into a flat list in toggleUnreadList and
 * toFlatView. The navigation methods wrap between the last and the first group and skip disabled
 * contacts. paintRows draws from topItem downward and recomputes contentHeight.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.MainCanvas;

public final class GroupedContactList extends ContactList {

	private int groupIndex;
	/**
	 * Index of the selected contact within the current group, or -1 when the group header is
	 * selected; getSelectedItem and atTop rely on that value.
	 */
	private int itemIndex;
	
	/**
	 * Total height in pixels of every group header plus the rows of expanded groups, as summed by
	 * the last paintRows call.
	 */
	private int contentHeight;
	
	SortedItemVector groups;
	
	public GroupedContactList(MessengerAccount account, DataInputStream in) throws IOException {
		super(account, in);

		// getGroup returns null when no groups exist, so topItem can start as null.
		topItem = getGroup(0);

	}

	public GroupedContactList(FlatContactList source) {
		super(source);

		// сохраним текущий пункт выбора
		final ItemMenu selectedItem = source.getSelectedItem();

		final SortedItemVector sourceGroups = source.groups;
		
		final int groupCount = sourceGroups.size();
		
		final SortedItemVector[] groupContacts = new SortedItemVector[groupCount];
	
		for(int i = 0; i < groupCount; i++) {
			// Each group's capacity is twice the contact count divided evenly over the groups; for
			// example, 30 contacts in 4 groups give 15. The loop never runs when there are no
			// groups, so there is no division by zero.
			groupContacts[i] = new SortedItemVector((source.contactItems.size() << 1) / groupCount, (byte) 1);
		}
		
		for(int j = 0; j < source.contactItems.size(); j++) {
			boolean placed = false;
			final Contact item = (Contact)source.contactItems.elementAt(j);
			
			contact:
			for(int g = 0; g < groupCount; g++) {

				final ContactGroup group = (ContactGroup)sourceGroups.elementAt(g);
				if(item.getGroupId() == group.groupId) {
					
					// запомним значение, при разборке контакт-листа
					// который был выбран ранее
					if (selectedItem.accepts(item)) {
						// Records the previously selected contact's group so the selection
						// carries over to the grouped view.
						groupIndex = g;
					}
					
					groupContacts[g].addSorted(item);
					placed = true;
	
					break contact;
				}
			}

			// Contacts whose group id matches no group go to the first group, and take its id.
			if(!placed) {
				// в группе по умолчанию
				groupContacts[0].addSorted(item);
				item.position = ((ContactGroup)sourceGroups.elementAt(0)).groupId;
			}
		}

		// the selected contact's index is taken once every contact is in its sorted place
		if(groupCount > 0) itemIndex = groupContacts[groupIndex].indexOf(selectedItem);

		// Replaces groups with a new empty sorted vector sized for the source's groups before they
		// are filled.
		reserveGroups(groupCount);
		for(int i = 0; i < groupCount; i++) {
			groups.addSorted(new ItemGroup((ContactGroup)sourceGroups.elementAt(i), groupContacts[i]));
		}
		
		// запоминаем верхний видимый пункт
		this.topItem = source.topItem;
	}

	public final ContactList toggleUnreadList() {
		FlatContactList copy = createUnreadList();
		
		copy.reserveGroups(groups.size());
		// Reserves eight contacts per group as an initial size; for example, 5 groups give 40.
		copy.reserveContacts(groups.size() << 3);

		for(int i = 0; i < groups.size(); i++) {
			ItemGroup group = getGroup(i);
			if(group != null) {
				Enumeration items = group.getItems().elements();
				while(items.hasMoreElements()) {
					Object contact = items.nextElement();
					if(contact != null) copy.addContact((Contact)contact);
				}
			}
		}

		// попытка перепрыгнуть на нужный пункт
		copy.topItem = null;
		// Only a contact at the top carries over, found by its title; a group header has no
		// counterpart in the flat copy, so the copy's topItem stays null.
		if(this.topItem != null && !this.topItem.isGroup()) {
			copy.topItem = copy.findContact(this.topItem.getTitle());
		}
		
		return copy;
	}

	protected final void reserveGroups(int capacity) {
		groups = new SortedItemVector(capacity, (byte) 1);
	}

	protected final void reserveContacts(int capacity) {
		
	}

	protected final ContactGroup addGroup(int groupId, String groupName, int sortOrder) {
		final ItemGroup group = new ItemGroup(account, groupId, groupName, sortOrder);
		// A negative index means no matching group exists, so the new group is inserted in sorted
		// order; otherwise the new ItemGroup object takes the old one's slot.
		final int index = groups.indexOfSorted(group);
		if(index < 0) {
			groups.addSorted(group);
		} else {
			// заменяем существующую группу на том же месте
			groups.removeElementAt(index);
			groups.insertAt(group, index);
		}
		return group;
	}

	public final void addContact(Contact contact) {
		Enumeration e = this.groups.elements();
		
		// A positive position is treated as a group id, and the first group with that id takes the
		// contact.
		if(contact.position > 0) {
			while(e.hasMoreElements()) {
				ItemGroup group = (ItemGroup)e.nextElement();
				if(group.groupId == contact.position) {
					group.addContact(contact);
					return;
				}
			}
		}
		
		// Reached when no group matched the position; 999999999 routes the contact to the default
		// group, and any other value sends it to the first group.
		if(contact.position == 999999999) {
			this.getDefaultGroup().addContact(contact);
			return;
		}
		
		this.getGroup(0).addContact(contact);
	}

	public final boolean isGrouped() {
		return true;
	}

	public final Contact findContact(String uin) {
		for(int i = 0; i < this.groups.size(); i++) {
			Contact item = getGroup(i).findItem(uin);
			if(item != null) return item;
			
		}
		return null;
	}

	protected final ContactGroup findGroup(int id) {
		for(int i = 0; i < this.groups.size(); i++) {
			ItemGroup group = getGroup(i);
			if(group.groupId == id) return group;
		}
		return null;
	}

	public final ItemMenu getSelectedItem() {
		ItemGroup group = currentGroup();
		
		if(group == null) return null;
		
		// A header selection returns the group itself.
		if(itemIndex < 0) {
			return group;
		}
		
		return getSelectedContact();
	}
	
	public final Contact getSelectedContact() {
		ItemGroup group = currentGroup();
		if(group == null) return null;
		return group.getItem(itemIndex);
	}

	private ItemGroup currentGroup() {
		return getGroup(this.groupIndex);
	}

	public final ItemGroup getGroup(int i) {
		// Out-of-range indices, including -1, give null instead of throwing.
		if(i < 0 || i >= this.groups.size()) return null;
		return (ItemGroup)this.groups.elementAt(i);
	}

	protected final Enumeration items(boolean lock) {
		return new ItemEnumerator(this, true);
	}

	protected final ItemMenu getFirstItem() {
		ItemGroup group = this.getGroup(0);
		if(group == null) return null;
		return group;
	}

	protected final int moveToGroup(Contact contact, ContactGroup group) {
		// The contact's current group must exist, because source is used without a null check.
		ItemGroup source = (ItemGroup)findGroup(contact.getGroupId());
		ItemGroup target = (ItemGroup)group;
		
		source.removeItem(contact.getUserId());
		
		target.addContact(contact);

		// Stores the new group id as the contact's position, which addContact routes on, and
		// returns it.
		return contact.position = group.groupId;
	}

	protected final boolean deleteGroup(int grpId) {
		return this.groups.removeElement(findGroup(grpId));
	}

	protected final boolean movePrevious() {
		if(groupIndex < 0) {
			groupIndex = 0;
			itemIndex = 0;
		} else {
			if(itemIndex >= -1) {
				ItemGroup group = currentGroup();
				
				// Moves to the previous group when the header is selected or the group is
				// collapsed, wrapping from the first group to the last, and lands on the new
				// group's last contact if it is expanded, otherwise on its header. With 3 groups,
				// moving up from group 0's header reaches group 2.
				if( ((group == null || !group.isExpanded()) || itemIndex < 0) ){
					if( groupIndex <= 0 ) {
					    groupIndex = groups.size() - 1;
					} else {
					    groupIndex--;
					}
					group = currentGroup();
					itemIndex = (group != null && group.isExpanded() ? group.getSize() - 1 : -1);
				} else {
					itemIndex--;
				}
				
				// exclude dimmed items
				while(itemIndex >= 0 && getSelectedItem() != null && !getSelectedItem().isEnabled()) {
					// Stopping at -1 selects the header, so a run of disabled contacts at the top
					// of a group falls back to it.
					itemIndex--;
				}

			} else {
				itemIndex = -1;
			}
		}
		
		
		return true;
	}

	protected final boolean moveNext() {
		if(groupIndex < 0) {
			itemIndex = 0;
			groupIndex = 0;
		} else {
			ItemGroup group = null;
			
			if((group = currentGroup()) != null) {
				// From a header, with index -1, the first step lands on contact 0, and later steps
				// skip disabled contacts.
				do {
					itemIndex++;
				} while(itemIndex < group.getSize() && getSelectedItem() != null && !getSelectedItem().isEnabled());
			}
			
			// if group is expanded, and itemIndex is within range,
			// we're fine, otherwise, move onto the next group
			if ((group == null || !group.isExpanded()) || itemIndex >= group.getSize()) {
				// Wraps from the last group to the first, and every group change lands on the
				// header.
				if ( groupIndex >= groups.size() - 1 ) {
				    groupIndex = 0;
				} else {
				    groupIndex++;
				}
				itemIndex = -1;
			}
		}

		return true;
	}

	protected final boolean atTop() {
		if(groupIndex == 0 && itemIndex == -1) return true;
		return false;
	}

	protected final boolean atBottom() {
		final int i = this.groups.size() - 1;
		// An empty last group has a count of 0, so itemIndex -1 on its header already counts as
		// the bottom.
		if(groupIndex >= i && itemIndex >= ((ItemGroup)this.groups.elementAt(i)).getItemCount() - 1 ) return true;
		return false;
	}

	protected final MenuNode paintRows(Graphics g) {
		MenuNode selected = null;
		// Rows start below the screen header and are shifted up by the pixel scroll offset.
		int y = MainCanvas.defaultScreen.getHeaderHeight() - offset;

		// specifies whether or not we still need to skip
		// items because the top item hasn't been reached yet
		boolean skip = topItem != null;

		int contentHeight = 0;
		
		// rowHeight ends up as the larger of the font height and the icon height; for example, a
		// 14-pixel font and 16-pixel icons give 16.
		int rowHeight = MainCanvas.getFontHeight();
		if ( account.getIconHeight() < rowHeight ){
			rowHeight = MainCanvas.getFontHeight();
		} else {
			rowHeight = account.getIconHeight();
		}
		
		for(int i = 0; i < groups.size(); i++) {

			ItemGroup group = getGroup(i);
			int color = Colors.getColor(16);

			if(group != null) {
				// first, we check if we've reached the top item yet, if not, we skip
				if(skip && group == topItem) {
					// the top item has been reached, now render everything
					skip = false;
				}

				// Rows at or below the available height are not drawn, but the loop keeps going so
				// contentHeight still counts every group.
				if(y < MainCanvas.defaultScreen.getAvailableHeight()) {
					
					// While skip is true nothing is drawn and y does not advance, so the first
					// drawn row sits at the starting y.
					if(!skip) {
						if ( groupIndex == i ){
							if ( itemIndex < 0 ) {
								// actually draw selection
								g.setColor( Colors.getColor( 78 ) );
								g.fillRect( 0, y, MainCanvas.screenWidth - 1, rowHeight );
								selected = group.getMenu();
								color = Colors.getColor(16);
							} else {
								Contact item = group.getItem(this.itemIndex);
								
								if(item != null) {
									selected = item.getMenu();
								}
							}
						}
						int imageIndex;
						try {
							// The icon index is 1 for an expanded group; for a collapsed group it
							// is 2 if any contact has unread messages, otherwise 0.
							if (!group.isExpanded()) {
								imageIndex = 0;
								Enumeration enumer = group.getItems().elements();
								while(enumer.hasMoreElements()) {
									if(((Contact)enumer.nextElement()).getUnreadCount() > 0) {
										imageIndex = 2;
										break;
									}
								}
							} else {
								imageIndex = 1;
							}
							
							g.drawImage(account.getGroupIcon(imageIndex),5, y, 0);
						} catch(Exception ex) {
							// да, может тут и фейлится
						}
						
						int itemCount = group.getItemCount();

						MainCanvas.drawTextColored(g, 
								5 + account.getIconWidth() + 2, y,
								group.groupName + " " + "(" + group.countOnline() + "/" + itemCount + ")", color);

						y += getItemHeight();
					}
				
					// now, see if we need to draw items on this group
					if(group.isExpanded()) {
						final int dx = 5 + account.getIconWidth();
						// paintItems returns the y below the group's rows; only the cursor's group
						// receives itemIndex, and skip leaves out the rows above topItem.
						y = this.paintItems(g, group.getItems(), dx, y,
								groupIndex == i ? this.itemIndex : -1, skip);

						// found top item yet?
						int index = group.indexOf(topItem);
						if(index >= 0 && skip) {
							// the top item has been reached, now render everything
							skip = false;
						}
					}
				}
					
				// Every group counts here whether drawn or not; for example, an expanded group of
				// 4 contacts adds 5 item heights.
				contentHeight +=  getItemHeight();

				if(group.isExpanded()) {
					// добавляем столько, сколько элементов
					contentHeight += getItemHeight() * group.getItemCount();
				}
			}
		}

		this.contentHeight = contentHeight;

		MainCanvas.getActiveScreen().paintScrollbar(g);
		return selected;
	}

	/**
	 * @return the contentHeight
	 */
	public final int getContentHeight() {
		return contentHeight;
	}

	public final int getScrollOffset() {
		int position = 0;

		// Adds up item heights in enumeration order until topItem is reached, then adds the pixel
		// offset; returns 0 if topItem never appears.
		Enumeration e = items(true);
		while(e.hasMoreElements()) {
			ItemMenu item = (ItemMenu)e.nextElement();
			
			if(item == topItem) return position + offset;
			
			position += getItemHeight();
		}

		return 0;
	}

	public final boolean hasUnread() {
		for(int i = 0; i < this.groups.size(); i++) {
			ItemGroup group = getGroup(i);
			
			if(group == null) continue;
			
			for(int k = 0; k < group.getSize(); k++) {
				Contact item = group.getItem(k);
				if(item.getUnreadCount() > 0) return true;
			}
		}
		
		return false;
	}

	protected final void selectEnabledItem() {
		ItemGroup group = currentGroup();
		
		// Steps back to the nearest existing group when groupIndex is past the end, selecting that
		// group's last contact if it is expanded, otherwise its header.
		while(group == null && groupIndex > 0) {
			groupIndex--;
			group = currentGroup();
			itemIndex = (group != null && group.isExpanded() ? group.getItemCount() - 1 : -1);
		}

		while(itemIndex >= 0 && (getSelectedItem() == null || !getSelectedItem().isEnabled())) itemIndex--;
		
	}

	public final ContactGroup groupAt(int i) {
		return getGroup(i);
	}
	
	public final ContactList toGroupedView() {
		return this;
	}

	public final ContactList toFlatView() {
		FlatContactList special = new FlatContactList(this);
		// Records the choice of the flat view under a key built from the account id.
		MainCanvas.writeShortRecord("S:MESSENGER" + account.getAccountId() + "-NOGROUPS", (short)1);
		return special;
	}

	protected final boolean containsContact(String uin) {
		for(int i = 0; i < this.groups.size(); i++) {
			ItemGroup group = getGroup(i);
			if(group.findItem(uin) != null) return true;
		}
		return false;
	}

	protected final boolean addContactRecord(String uin, String nickname,
			int groupId, byte status) {
		// удаление дубликатов из всех групп
		
		ItemGroup targetGroup = null;
		Contact oldItem = null;
		
		for(int i = 0; i < this.groups.size(); i++) {
			ItemGroup group = getGroup(i);

			final Contact item = group.findItem(uin);
			
			// A copy in the target group is the one kept; otherwise it is the first copy found in
			// another group.
			if(group.groupId == groupId) {
				targetGroup = group;
				if(item != null) oldItem = item;
			}
			
			// remove from other groups
			if(item != null) {
				// Every copy is removed, including the one in the target group, so the contact can
				// be added again exactly once.
				if(oldItem == null) oldItem = item;
				group.removeItem(uin);
			}
		}

		ItemGroup group = (ItemGroup)getDefaultGroup();
		
		// An empty default group is removed from the list, unless the contact goes into it.
		if(group.getItemCount() == 0 && group != targetGroup) this.groups.removeElement(group);

		// An unknown groupId leaves the contact removed from every group and returns false; true
		// is returned only when a new Contact is created.
		if(targetGroup == null) {
			return false;
		} else if(oldItem == null) {
			targetGroup.addContact(new Contact(account, uin, nickname, groupId, status));
			return true;
		} else {
			oldItem.nickname = nickname;
			// Status 13 is kept rather than overwritten.
			if(oldItem.status != 13) oldItem.status = status;
			oldItem.position = groupId;
			// The existing object is re-added after it was removed above, keeping its identity.
			targetGroup.addContact(oldItem);
			return false;
		}
	}

	protected final int removeContact(String uin) {
		int removedCount = 0;
		for(int i = 0; i < this.groups.size(); i++) {
			ItemGroup group = getGroup(i);
			// Counts the groups that held the uin, so a result above 1 means the contact was in
			// more than one group.
			if(group.removeItem(uin)) removedCount++;
		}
		return removedCount;
	}

	protected final SortedItemVector getGroups() {
		return this.groups;
	}

	protected final int moveGroupContacts(int oldGroupId, final int newGroupId) {
		int affectedCount = 0;
		ItemGroup source = (ItemGroup)findGroup(oldGroupId);

		if(source != null) {
			// A negative newGroupId drops the contacts instead of moving them, and the count
			// covers both cases. Walking backward keeps removals from shifting indices that are
			// still to be visited.
			ItemGroup target = newGroupId < 0 ? null : (ItemGroup)findGroup(newGroupId);
			for(int i = source.getSize() - 1; i >= 0; i--) {
				Contact contact = source.getItem(i);
				if(source.getItems().removeElement(contact)) {
					if(target != null) target.addContact(contact);
					affectedCount++;
				}
			}
		}

		return affectedCount;
	}
	
	public final void select(PointHandler item) {
		for(int i = 0; i < this.groups.size(); i++) {
			ItemGroup group = getGroup(i);
			
			// A group match selects its header, and break skips the contact search and falls
			// through to adjustScroll.
			if(group == item) {
				groupIndex = i;
				itemIndex = -1;
				break;
			} else {
				for(int k = 0; k < group.getItemCount(); k++) {
					if(group.getItem(k) == item) {
						groupIndex = i;
						itemIndex = k;

						adjustScroll();
						return;
					}
				}
			}
		}

		// Reached on a header match or when nothing matched; in the second case the selection is
		// unchanged.
		adjustScroll();

	}
	
}
