/*
 * A single contact in an account's contact list, holding a user id, a nickname, a status byte and
 * its group id, which is kept in the inherited position field. It builds the contact's context
 * menu and its rename, move, delete and add forms. It creates its chat screen lazily and reads the
 * unread count from that screen, which gives zero until the screen exists. Server actions build a
 * packet, through controller.newPacket or Message, and hand it to ConnectionState.enqueue.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import ru.calravo.mobile.MainCanvas;
import ru.calravo.mobile.Yapp;

public final class Contact extends ItemMenu
{
	/**
	 * The static block fills this with the first 13 entries of STATUS_NAMES, which drops "Not in
	 * list" and "Awaiting authorization".
	 */
	public static final String[] VISIBLE_STATUS_NAMES = new String[13];
	public static final String[] STATUS_NAMES = { 
		"Offline", "Online", "Away", "Invisible", 
		"DND", "N/A", "Occupied", "Free For Chat", 
		"Lunch", "Evil", "Depression", "Home", "Work", "Not in list", 
		"Awaiting authorization" };

	public Contact(MessengerAccount controller, String userId, String nickname, int groupId, byte status)
	{
		super(controller);
		this.userId = userId;
		this.nickname = nickname;
		this.status = status;
		
		this.position = groupId;
	}
	
	/**
	 * Compares the other item's title against this nickname, so the operands are reversed relative
	 * to this.nickname.compareTo.
	 */
	public final int compareWith(ItemMenu other)
	{
		String nick1 = other.getTitle();
		String nick2 = this.nickname;
		return nick1.compareTo(nick2);
	}
	
	/**
	 * Against a non-group item the order is by difference in unread count. The cast assumes any
	 * non-group item is a Contact.
	 */
	public final int compareTo(ItemMenu other)
	{
		if(!other.isGroup()) {
			int rank1 = this.getUnreadCount();
			int rank2 = ((Contact)other).getUnreadCount();
			return rank1 - rank2;
		}
		return super.compareTo(other);
	}
	
	/**
	 * Items match only by equal user id. Null and group items never match.
	 */
	public final boolean accepts(ItemMenu other)
	{
		if((other != null) && !other.isGroup()) {
			Contact contact = (Contact)other;
			return userId.equals(contact.userId);
		} 
		return false;
	}
	
    /**
     * Built afresh on each call, so the attach/detach choice and the group-dependent entries
     * reflect the current state.
     */
    public final MenuNode getMenu()
    {
    	boolean grouped = false;
    	ContactList contactStore = this.getStore();
		// Group actions are offered only in a grouped list.
		if ( (contactStore != null) && (contactStore.isGrouped()) ) {
			grouped = true;
		}
		
    	MenuNode menu = new MenuNode("Pazhosch menu");
    	menu.addChild(MainCanvas.defaultScreen.mainMenu);
    	menu.addChild(openChatAction);

		MenuNode userMenu = new MenuNode("Пользователь");
		// Offers detach or attach depending on whether the controller's attachedContacts already hold this
		// contact.
		if (this.controller.attachedContacts.contains(this))
			userMenu.addChild(detachAction);
		else {
			userMenu.addChild(attachAction);
		}
		userMenu.addChild(messageHistoryAction);
		userMenu.addChild(infoAction);
		
		userMenu.addChild(renameAction);
        // Status 13 is the index of "Not in list" in STATUS_NAMES, so only such contacts get the
        // add action instead of the move action.
        if (this.status == 13) // not in list
			userMenu.addChild(addToListAction);
		else
		{
			if (grouped)
				userMenu.addChild(moveToGroupAction);
		}
		userMenu.addChild(deleteAction);
		menu.addChild(userMenu);
		
		MenuNode addMenu = new MenuNode("Добавить");
		if (grouped)
			addMenu.addChild(groupAction);
		addMenu.addChild(userAction);
		menu.addChild(addMenu);
    	menu.addChild(myStatusAction);
        menu.addChild(new MenuNode("Настройки", Message.request((short) 52)));
        menu.addChild(new MenuNode("Помощь", Message.request((short) 96)));
        menu.addChild(new MenuNode("Выход", Message.request((short) 53)));
    	
    	return menu;
    }
	
    private MessageListScreen	chatScreen;
    
    /**
     * Creates the screen on first use and reuses it afterwards; getUnreadCount reads the field
     * directly, so it does not trigger creation.
     */
    public final MessageListScreen getChat()
    {
    if(chatScreen == null)
		chatScreen = new MessageListScreen(this);
	return chatScreen;
	}

	public final void write()
	{
		chatScreen = this.getChat();
		if(chatScreen != null) {
			chatScreen.onFire();
		}
	}
    
    /**
     * A contact is hidden only when hide-offline is on, its status is 0 (Offline) and it has no
     * unread messages.
     */
    public final boolean isEnabled()
    {		
    	if(MessengerAccount.isHideOffline() && (status == 0) && (getUnreadCount() == 0))
    			return false;

    	return true; 
    }
    
    byte 		status;
	
	public final void setTitle(String nickname)
	{
		this.nickname = nickname;
	}

    public final byte getStatus()
    {
    	return status;
    }
    
    public final int getUnreadCount()
    {
    	return (chatScreen == null) ? 0 : chatScreen.getUnreadCount();
    }

    public final void addMessage(ChatMessage message)
    {

        getChat().addMessage(message);

    }
    
	/**
	 * For account id 0, statuses collapse to icon indices 0 to 2. For example, 3 (invisible) gives
	 * 0, 7 gives 1, and 13 falls to default and gives 2. For other accounts the status byte is
	 * used directly as the icon index.
	 */
	public final Image getIcon()
	{
		byte statusIdx = 2;

		if( this.controller.getAccountId() == 0)
		{
			switch (status)
			{
				case 0:
				case 1:
				case 2:
                  		statusIdx = status;
                  		break;

				case 3: // invisible
					statusIdx = 0;
					break;
                  	
				case 7://ffc
				case 11://home
				case 12://work
                  	statusIdx = 1;
                  	break;

                // The default label shares the branch of 4, 5 and 6, so any unlisted status uses
                // icon 2.
                default:
				case 4: // dnd
				case 5: // n/a
				case 6: // occ
					statusIdx = 2;
			}
		}
		else
			statusIdx = status;
		
		return controller.getStatusIcon(statusIdx);
	}
	
	public final String getTitle()
	{
		return nickname;
	}
	
	public final void refresh()
	{
		MessageListScreen chat = this.getChat();
		if(chat != null)
		{
			MessengerAccount.openChat(chat);
		}
	}
	
	public final boolean isGroup()
	{
		return false;
	}

	public final String toString()
	{
		return nickname + " (" + userId + ")";
	}
	
	final String userId;
	String nickname;

	static {
		// Runs at class load, so VISIBLE_STATUS_NAMES is filled before any instance exists.
		System.arraycopy(STATUS_NAMES, 0, VISIBLE_STATUS_NAMES, 0, VISIBLE_STATUS_NAMES.length);

	}

	public final String getUserId() {
		return userId;
	}

	/**
	 * Prefills the box with the current nickname and limits input to 25 characters of any kind.
	 */
	public final Displayable createRenameForm()
	{
		// At most 25 characters of any text.
		TextBox textBox = new TextBox("Переименовать пользователя ", this.nickname, 25, javax.microedition.lcdui.TextField.ANY); 
		textBox.addCommand(cancelCmd);
		textBox.addCommand(renameCmd);
		return textBox;
	}
	
	/**
	 * When no other group is available, a warning alert is returned in place of the list.
	 */
	public final Displayable createMoveForm()
	{
		String[] groups = loadGroupNames();

		if (groups.length != 0)
		{
			List list = new List("Выберите группу", List.IMPLICIT, groups, null);
			list.addCommand(cancelCmd);
			list.addCommand(moveCmd);
			return list;
		}
		return new Alert("Ошибка", "Другие группы не существуют", null, AlertType.WARNING);
	}
	
	public final Displayable createDeleteForm()
	{
		Alert alert = new Alert("Удалить пользователя " + nickname + "?");
		alert.addCommand(cancelCmd);
		alert.addCommand(deleteCmd);
		return alert;
	}
	
	public final int getGroupId()
	{
		return this.position;
	}
	
	/**
	 * Enqueues an info request and puts the main canvas back on screen; the caller gets null, not
	 * a form.
	 */
	public final Displayable createInfoForm()
	{		
		ContactList store = getStore();
		Message packet=new Message((short)1120); packet.write(0); packet.write((byte) 2); packet.write(store.account.getAccountId()); packet.write(userId);
		ConnectionState.enqueue(packet);
		Yapp.display.setCurrent(MainCanvas.instance);
		return null;
	}
	
    protected final Displayable createAddToListForm()
    {
		String[] groups = loadGroupNames();
		List list = new List("Выберите группу для пользователя", List.IMPLICIT, groups, null);
		list.addCommand(sendRequestCmd);
		list.addCommand(cancelCmd);
		return list;		    	
    }
    
    /**
     * Keeps the store's group order but leaves out group id 999999999 and the contact's own group.
     * For example, groups 1, 2 and 999999999 for a contact in group 2 give only the name of group
     * 1.
     */
    private String[] loadGroupNames()
	{
		SortedItemVector groups = this.getStore().getGroups();
		DebugLog.log("groups.size() = " + groups.size());

		Vector names = new Vector(groups.size());
		for(int i=0; i<groups.size(); i++)
		{
			ContactGroup group = (ContactGroup)groups.elementAt(i);
			if(group.groupId != 999999999)
				if(group.groupId != position)
				{
					names.addElement(group.groupName);
				}
		}

		String[] list = new String[names.size()];
		for(int i=0; i<names.size(); i++)
			list[i] = (String)names.elementAt(i);
		return list;
	}

    /**
     * The packet carries the user id twice, then the account id, then the string "10".
     */
    public final Displayable createHistoryForm()
	{
		ContactList store = getStore();
		Message packet = new Message(PacketReader.HISTORY);
		packet.write(userId);
		packet.write(userId);
		packet.write(store.account.getAccountId());
		packet.write("10");
		ConnectionState.enqueue(packet);
		
		Yapp.display.setCurrent(MainCanvas.instance);
		return null;
	}
    
	/**
	 * Writes the user id and then the given string into a packet built by the controller.
	 */
	public final void sendMessage(String nickname)
    {
    	Message packet = controller.newPacket(PacketReader.MESSAGES);
    	packet.write(userId);
    	packet.write(nickname);
    	ConnectionState.enqueue(packet);
	}
    
	public final void renameItem(String nickname)
    {
    	Message packet = controller.newPacket(PacketReader.RENAME_CONTACT);
		packet.write(userId);
    	packet.write(nickname);
    	ConnectionState.enqueue(packet);    	
    }

    public final void addToList(int groupId)
    {
    	getStore().requestAddContact(userId, groupId);
    }

    /**
     * For position 999999999 the contact is only removed from the local store, and no packet is
     * sent.
     */
    public final void delete(int fromId, byte flag)
    {
		if(getPosition() == 999999999)
		{			
			getStore().removeContact(userId);
		}
		else
		{
			Message packet = controller.newPacket(PacketReader.DELETE_CONTACT);
			packet.write(userId);
			ConnectionState.enqueue(packet);
		}
    }
        
    public final void moveItem(int toId)
    {
		Message packet = controller.newPacket(PacketReader.MOVE_CONTACT);
		packet.write(userId);
    	packet.write(toId);
    	ConnectionState.enqueue(packet);    

    }
}
