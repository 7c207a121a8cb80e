package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.MainCanvas;

/**
 * Contact list shown by group. groupIndex selects the group. An itemIndex of -1 means the group
 * header itself is selected, and 0 or more means a contact inside it.
 */
public final class GroupedSmileList extends ContactList3 {

	private int groupIndex;
	private int itemIndex;
	
	private int contentHeight;
	
	SortedItemVector groups;
	
	public GroupedSmileList(MessengerAccount account, DataInputStream in) throws IOException {
		super(account, in);

		topItem = getGroup(0);

	}

	public GroupedSmileList(ContactList2 source) {
		super(source);

		// сохраним текущий пункт выбора
		final ItemMenu selectedItem = source.getSelectedItem();

		final SortedItemVector list = source.groups;
		
		final int size = list.size();
		
		final SortedItemVector[] p = new SortedItemVector[size];
	
		for(int i = 0; i < size; i++) {
			// Initial bucket capacity is twice the average number of contacts per group.
			p[i] = new SortedItemVector((source.contactItems.size() << 1) / size, (byte) 1);
		}
		
		for(int j = 0; j < source.contactItems.size(); j++) {
			boolean success = false;
			final Contact2 item = (Contact2)source.contactItems.elementAt(j);
			
			contact:
			for(int p2 = 0; p2 < size; p2++) {

				final ContactGroup group = (ContactGroup)list.elementAt(p2);
				if(item.getCurrentId() == ((ContactGroup)group).groupId) {
					
					// запомним значение, при разборке контакт-листа
					// который был выбран ранее
					if (selectedItem.accepts(item)) {
						// Records the previously selected contact's group so the selection
						// carries over to the grouped view.
						groupIndex = p2;
					}
					
					p[p2].addSorted(item);
					success = true;
	
					break contact;
				}
			}

			// Contacts whose group id matches no group go to the first group, and take its id.
			if(!success) {
				// в группе по умолчанию
				p[0].addSorted(item);
				item.position = ((ContactGroup)list.elementAt(0)).groupId;
			}
		}

		// the selected contact's index is taken once every contact is in its sorted place
		if(size > 0) itemIndex = p[groupIndex].indexOf(selectedItem);

		reserveGroups(size);
		for(int i = 0; i < size; i++) {
			groups.addSorted(new ItemGroup((ContactGroup)list.elementAt(i), p[i]));
		}
		
		// запоминаем верхний видимый пункт
		this.topItem = source.topItem;
	}

	public final ContactList3 duplicate() {
		ContactList2 p = createUnreadList();
		
		p.reserveGroups(groups.size());
		p.reserveContacts(groups.size() << 3);

		for(int i = 0; i < groups.size(); i++) {
			ItemGroup group = (ItemGroup)getGroup(i);
			if(group != null) {
				Enumeration items = group.getItems().elements();
				while(items.hasMoreElements()) {
					Object n = items.nextElement();
					if(n != null) ((ContactList3)p).addContact((Contact2)n);
				}
			}
		}

		// попытка перепрыгнуть на нужный пункт
		p.topItem = null;
		// Maps the top item into the flat list by title.
		if(this.topItem != null && !this.topItem.isReady()) {
			p.topItem = p.findContact(this.topItem.getTitle());
		}
		
		return (ContactList3)p;
	}

	protected final void reserveGroups(int n) {
		groups = new SortedItemVector(n, (byte) 1);
	}

	protected final void reserveContacts(int n) {
		
	}

	protected final ContactGroup addGroup(int id, String name, int flags) {
		final ItemGroup group = new ItemGroup(contacts, id, name, flags);
		final int p = groups.indexOfSorted(group);
		// An existing equal group is replaced at the same index, so the sorted order and the
		// indexes of the other groups stay unchanged.
		if(p < 0) {
			groups.addSorted(group);
		} else {
			// заменяем существующую группу на том же месте
			groups.removeElementAt(p);
			groups.insertAt(group, p);
		}
		return group;
	}

	public final void addContact(Contact2 c) {
		Enumeration e = this.groups.elements();
		
		// Only a positive group id is looked up. The 999999999 id goes to the default group, and
		// anything else falls back to group 0.
		if(c.position > 0) {
			while(e.hasMoreElements()) {
				ItemGroup g2 = (ItemGroup)e.nextElement();
				if(g2.groupId == c.position) {
					g2.applyTo(c);
					return;
				}
			}
		}
		
		if(c.position == 999999999) {
			this.getDefaultGroup().applyTo(c);
			return;
		}
		
		this.getGroup(0).applyTo(c);
	}

	public final boolean hasContacts() {
		return true;
	}

	public final Contact2 findContact(String p) {
		for(int i = 0; i < this.groups.size(); i++) {
			Contact2 item = (Contact2)getGroup(i).findItem(p);
			if(item != null) return item;
			
		}
		return null;
	}

	protected final ContactGroup findGroup(int id) {
		for(int i = 0; i < this.groups.size(); i++) {
			ItemGroup group = (ItemGroup)getGroup(i);
			if(group.groupId == id) return group;
		}
		return null;
	}

	public final ItemMenu getSelectedItem() {
		ItemGroup p = currentGroup();
		
		if(p == null) return null;
		
		// A negative itemIndex returns the group header as the selection.
		if(itemIndex < 0) {
			return p;
		}
		
		return (ItemMenu)getSelectedContact();
	}
	
	public final Contact2 getSelectedContact() {
		ItemGroup group = currentGroup();
		if(group == null) return null;
		return (Contact2)group.getItem(itemIndex);
	}

	private ItemGroup currentGroup() {
		return (ItemGroup)getGroup(this.groupIndex);
	}

	public final ItemGroup getGroup(int i) {
		// Out-of-range indexes return null instead of throwing. Callers rely on this during
		// navigation.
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

	protected final int moveToGroup(Contact2 contact, ContactGroup group) {
		ItemGroup source = (ItemGroup)findGroup(contact.getCurrentId());
		ItemGroup target = (ItemGroup)group;
		
		// Moves the contact from its current group into the target and returns the new group id.
		source.removeItem(contact.getUserId());
		
		target.applyTo(contact);

		return contact.position = group.groupId;
	}

	protected final boolean deleteGroup(int grpId) {
		return this.groups.removeElement(findGroup(grpId));
	}

	/**
	 * Moves the selection one entry backwards. From a header or a collapsed group it goes to the
	 * previous group's last item, or to that group's header if it is collapsed. It wraps from the
	 * first group to the last.
	 */
	protected final boolean movePrevious() {
		if(groupIndex < 0) {
			groupIndex = 0;
			itemIndex = 0;
		} else {
			if(itemIndex >= -1) {
				ItemGroup group = currentGroup();
				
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
				// Moves forward past disabled contacts. Running past the end moves on to the next
				// group's header, wrapping to group 0.
				do {
					itemIndex++;
				} while(itemIndex < group.getSize() && getSelectedItem() != null && !getSelectedItem().isEnabled());
			}
			
			// if group is expanded, and itemIndex is within range,
			// we're fine, otherwise, move onto the next group
			if ((group == null || !group.isExpanded()) || itemIndex >= group.getSize()) {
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
		if(groupIndex >= i && itemIndex >= ((ItemGroup)this.groups.elementAt(i)).getItemCount() - 1 ) return true;
		return false;
	}

	protected final MenuNode paintRows(Graphics g) {
		MenuNode selected = null;
		int y = MainCanvas.defaultScreen.getBottomBarHeight() - offset;

		// specifies whether or not we still need to skip
		// items because the top item hasn't been reached yet
		boolean skip = topItem != null;

		int contentHeight = 0;
		
		int fontHeight = MainCanvas.getFontHeight();
		if ( contacts.getIconHeight() < fontHeight ){
			fontHeight = MainCanvas.getFontHeight();
		} else {
			fontHeight = ( int )contacts.getIconHeight();
		}
		
		for(int i = 0; i < groups.size(); i++) {

			ItemGroup p = getGroup(i);
			int color = Colors.getColor(16);

			if(p != null) {
				// first, we check if we've reached the top item yet, if not, we skip
				if(skip && p == topItem) {
					// the top item has been reached, now render everything
					skip = false;
				}

				if(y < MainCanvas.defaultScreen.getAvailableHeight()) {
					
					if(!skip) {
						if ( groupIndex == i ){
							if ( itemIndex < 0 ) {
								// actually draw selection
								g.setColor( Colors.getColor( 78 ) );
								g.fillRect( 0, y, MainCanvas.screenWidth - 1, fontHeight );
								selected = p.getAction();
								color = Colors.getColor(16);
							} else {
								Contact2 item = p.getItem(this.itemIndex);
								
								if(item != null) {
									selected = item.getAction();
								}
							}
						}
						int imageIndex;
						try {
							// Collapsed groups show icon 2 if any member has unread messages, and
							// icon 0 otherwise. Expanded groups use icon 1.
							if (!p.isExpanded()) {
								imageIndex = 0;
								Enumeration enumer = p.getItems().elements();
								while(enumer.hasMoreElements()) {
									if(((Contact2)enumer.nextElement()).getRank() > 0) {
										imageIndex = 2;
										break;
									}
								}
							} else {
								imageIndex = 1;
							}
							
							g.drawImage(contacts.getGroupIcon(imageIndex),5, y, 0);
						} catch(Exception ex) {
							// да, может тут и фейлится
						}
						
						int n = p.getItemCount();

						MainCanvas.drawTextColored(g, 
								5 + contacts.getIconWidth() + 2, y,
								p.groupName + " " + "(" + p.countChecked() + "/" + n + ")", color);

						y += getItemHeight();
					}
				
					// now, see if we need to draw items on this group
					if(p.isExpanded()) {
						final int dx = 5 + contacts.getIconWidth();
						y = this.paintItems(g, p.getItems(), dx, y,
								groupIndex == i ? this.itemIndex : -1, skip);

						// found top item yet?
						int index = p.indexOf(topItem);
						if(index >= 0 && skip) {
							// the top item has been reached, now render everything
							skip = false;
						}
					}
				}
					
				// The total covers every group whether or not it was visible: one row per header
				// plus one per item in expanded groups.
				contentHeight +=  getItemHeight();

				if(p.isExpanded()) {
					// добавляем столько, сколько элементов
					contentHeight += getItemHeight() * p.getItemCount();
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
		int index = 0;

		Enumeration e = items(true);
		while(e.hasMoreElements()) {
			ItemMenu item = (ItemMenu)e.nextElement();
			
			// Pixel offset of topItem, counting one item height per entry before it, plus the
			// current scroll offset.
			if(item == topItem) return index + offset;
			
			index += getItemHeight();
		}

		return 0;
	}

	public final boolean isEditable() {
		for(int i = 0; i < this.groups.size(); i++) {
			ItemGroup group = getGroup(i);
			
			if(group == null) continue;
			
			for(int k = 0; k < group.getSize(); k++) {
				Contact2 item = group.getItem(k);
				if(item.getRank() > 0) return true;
			}
		}
		
		return false;
	}

	protected final void loadContacts() {
		ItemGroup p = currentGroup();
		
		while(p == null && groupIndex > 0) {
			groupIndex--;
			p = currentGroup();
			itemIndex = (p != null && p.isExpanded() ? p.getItemCount() - 1 : -1);
		}

		while(itemIndex >= 0 && (getSelectedItem() == null || !getSelectedItem().isEnabled())) itemIndex--;
		
	}

	public final ContactGroup groupAt(int i) {
		return getGroup(i);
	}
	
	public final ContactList3 toGroupedView() {
		return this;
	}

	public final ContactList3 toFlatView() {
		ContactList2 special = new ContactList2(this);
		// Saves the preference to show the list without groups for this account.
		MainCanvas.writeShortRecord("S:MESSENGER" + contacts.getAccountId() + "-NOGROUPS", (short)1);
		return special;
	}

	protected final boolean containsContact(String contactInfo) {
		for(int i = 0; i < this.groups.size(); i++) {
			ItemGroup group = (ItemGroup)getGroup(i);
			if(group.findItem(contactInfo) != null) return true;
		}
		return false;
	}

	/**
	 * Guarantees that the uin exists in at most one group. An existing copy is kept and moved
	 * rather than recreated. Returns true only when a new contact was created, and false when the
	 * group id is unknown.
	 */
	protected final boolean addContactRecord(String uin, String nickname,
			int groupId, byte flags) {
		// удаление дубликатов из всех групп
		
		ItemGroup needle = null;
		Contact2 oldItem = null;
		
		for(int i = 0; i < this.groups.size(); i++) {
			ItemGroup group = (ItemGroup)getGroup(i);

			final Contact2 item = (Contact2)group.findItem(uin);
			
			if(group.groupId == groupId) {
				needle = group;
				if(item != null) oldItem = item;
			}
			
			// remove from other groups
			if(item != null) {
				if(oldItem == null) oldItem = item;
				group.removeItem(uin);
			}
		}

		ItemGroup group = (ItemGroup)getDefaultGroup();
		
		// An empty default group is removed from the list, unless the contact goes into it.
		if(group.getItemCount() == 0 && group != needle) this.groups.removeElement(group);

		if(needle == null) {
			return false;
		} else if(oldItem == null) {
			needle.applyTo(new Contact2(contacts, uin, nickname, groupId, flags));
			return true;
		} else {
			oldItem.nickname = nickname;
			// Flag value 13 is kept rather than overwritten.
			if(oldItem.status != 13) oldItem.status = flags;
			oldItem.position = groupId;
			needle.applyTo(oldItem);
			return false;
		}
	}

	protected final int indexOfContact(String uin) {
		int n = 0;
		for(int i = 0; i < this.groups.size(); i++) {
			ItemGroup group = (ItemGroup)getGroup(i);
			// Removes the uin from every group and returns how many copies were removed.
			if(group.removeItem(uin)) n++;
		}
		return n;
	}

	protected final SortedItemVector getVisibleItems() {
		return this.groups;
	}

	protected final int moveGroupContacts(int from, final int to) {
		int working = 0;
		ItemGroup source = (ItemGroup)findGroup(from);

		if(source != null) {
			ItemGroup result = to < 0 ? null : (ItemGroup)findGroup(to);
			for(int i = source.getSize() - 1; i >= 0; i--) {
				Object p = source.getItem(i);
				if(source.getItems().removeElement(p)) {
					if(result != null) ((ItemGroup)result).applyTo((Contact2)p);
					working++;
				}
			}
		}

		return working;
	}
	
	public final void handleEvent(PointHandler point) {
		for(int i = 0; i < this.groups.size(); i++) {
			ItemGroup group = (ItemGroup)getGroup(i);
			
			// A header match selects the header. A contact match selects that contact. The scroll
			// is adjusted in both cases.
			if(group == point) {
				groupIndex = i;
				itemIndex = -1;
				break;
			} else {
				for(int k = 0; k < group.getItemCount(); k++) {
					if(group.getItem(k) == point) {
						groupIndex = i;
						itemIndex = k;

						adjustScroll();
						return;
					}
				}
			}
		}

		adjustScroll();

	}
	
}
