/*
 * Represents one contact-list group as a menu item holding the group's id, name and an expanded
 * flag. It builds the group's context menu and its info, rename and delete screens. Rename and
 * delete become packets made by the owning account's newPacket and queued on ConnectionState.
 * Contact-only operations (chat, history, move, add-to-list, write) return null or do nothing, and
 * refresh() only flips the expanded flag.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import ru.calravo.mobile.MainCanvas;

public class ContactGroup extends ItemMenu
{
	/* Поля */
	final int groupId;

	String groupName;

	private boolean expanded;

	/* Конструкторы */
	public ContactGroup(MessengerAccount controller, int groupId, String groupName, int sort)
	{
		super(controller);

		this.expanded = true;
		this.position = sort;
		this.groupId = groupId;
		this.groupName = groupName;
	}

	/* Методы */
	public final int compareWith(ItemMenu other)
	{
		// Returns the other group's id minus this one's: this id 3 against other id 5 gives 2. The
		// cast throws ClassCastException if other is not a ContactGroup.
		return ((ContactGroup) other).groupId - groupId;
	}

	public final boolean accepts(ItemMenu other)
	{
		// Assumes other is a ContactGroup; any other ItemMenu throws ClassCastException.
		return (other != null) && other.isGroup() && (groupId == ((ContactGroup) other).groupId);
	}

	public final MenuNode getMenu()
	{
		MenuNode submenu;
		MenuNode accountMenu = new MenuNode("Pazhosch menu");

		accountMenu.addChild(MainCanvas.defaultScreen.mainMenu);

		submenu = new MenuNode("Группа");
		submenu.addChild(renameAction);
		
		// Clear is offered only for the group whose sort value, as passed to the constructor, is
		// 0.
		if (position == 0)
		{
			submenu.addChild(clearAction);
		}
		
		submenu.addChild(deleteAction);
		accountMenu.addChild(submenu);

		submenu = new MenuNode("Добавить");
		submenu.addChild(groupAction);
		submenu.addChild(userAction);
		accountMenu.addChild(submenu);

		accountMenu.addChild(myStatusAction);
		accountMenu.addChild(new MenuNode("Настройки", Message.request((short) 52)));
		accountMenu.addChild(new MenuNode("Помощь", Message.request((short) 96)));

		return accountMenu;
	}

	public final MessageListScreen getChat()
	{
		return null;
	}

	public void addContact(Contact contact)
	{
		// Only stamps the contact's position with this group's id; the contact is not stored in
		// the group.
		contact.position = groupId;
	}

	public final void write()
	{
	}

	public final boolean isEnabled()
	{
		return true;
	}

	public final int getGroupId()
	{
		return groupId;
	}

	void decorate(Alert infoForm) { }

	public final Displayable createInfoForm()
	{
		// For name "Work" and id 5 the alert title reads "Группа: Work (5)".
		Alert infoForm = new Alert(new StringBuffer("Группа: ").append(groupName).append(" (").append(groupId).append(")").toString());

		// decorate is an empty, non-final hook, so a subclass can add content before the accept
		// command is attached.
		decorate(infoForm);

		infoForm.addCommand(acceptCmd);

		return infoForm;
	}

	protected final Displayable createAddToListForm()
	{
		return null;
	}

	public final Displayable createHistoryForm()
	{
		return null;
	}

	public final String getTitle()
	{
		return groupName;
	}

	public final void refresh()
	{
		expanded = !expanded;
	}

	public final boolean isGroup()
	{
		return true;
	}

	public final boolean isExpanded()
	{
		return expanded;
	}

	public final void setTitle(String name)
	{
		groupName = name;
	}

	public String toString()
	{
		return new StringBuffer(groupName).append(" #").append(groupId).toString();
	}

	public final Displayable createRenameForm()
	{
		// The rename box is prefilled with the current name and limited to 25 characters of any
		// kind.
		TextBox renameForm = new TextBox("Переименовать группу ", groupName, 25, javax.microedition.lcdui.TextField.ANY);

		renameForm.addCommand(cancelCmd);
		renameForm.addCommand(renameCmd);

		return renameForm;
	}

	public final Displayable createMoveForm()
	{
		return null;
	}

	public final Displayable createDeleteForm()
	{
		Alert deleteGroupForm = new Alert(new StringBuffer("Удалить группу ").append(groupName).append("?").toString());

		deleteGroupForm.addCommand(cancelCmd);
		deleteGroupForm.addCommand(deleteCmd);

		return deleteGroupForm;
	}

	public final void renameItem(String newValue)
	{
		// The packet carries the account id byte, then the group id and the new name. groupName is
		// not changed here; only setTitle changes the shown title.
		Message packet = controller.newPacket(PacketReader.RENAME_GROUP);
		packet.writeInt(groupId);
		packet.writeUTF(newValue);

		ConnectionState.enqueue(packet);
	}

	public final void addToList(int groupId)
	{
	}

	public final void moveItem(int groupId)
	{
	}

	public final void delete(int fromId, byte flag)
	{
		final int buddyId = -1;

		// The delete packet lays out the account byte, this group's id, a buddy id fixed at -1 and
		// the flag.
		Message packet = controller.newPacket(PacketReader.DELETE_GROUP);
		packet.writeInt(this.groupId);
		packet.writeInt(buddyId);
		packet.writeByte(flag);

		ConnectionState.enqueue(packet);
	}

}
