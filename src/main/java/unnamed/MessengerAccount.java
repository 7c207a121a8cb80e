/*
 * Keeps one lazily created instance per messenger service. Index 0 is Yapp! itself; the others are
 * external services. Each instance holds login state, status, icons, the contact list and a sorted
 * set of attached contacts. Static methods track the current account and cycle through accounts,
 * opening that account's login page. Instance methods stamp outgoing packets with the account id
 * and parse auth, contact-list and status replies from a DataInputStream. Icons load from
 * /messager/<short name>/ resources and fall back to account 0's, so account 0 must be
 * constructible before other accounts can borrow its icons.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import ru.calravo.mobile.MainCanvas;
import ru.calravo.mobile.Yapp;

public final class MessengerAccount
{
	/* Константы */
	public static final String[] accountNames = {
		"Yapp! Live",
		"Аська",
	};

	/**
	 * Resource folder names indexed by account id, in the same order as accountNames.
	 */
	private static String[] shortNames = {
		"Yapp!",
		"ICQ",
	};
	
	/**
	 * Also sizes indexBytes and instances, so both name arrays must grow together.
	 */
	public static final int accountCount = accountNames.length;

	public static int tabWidth = 0;

	/**
	 * The static block fills this with 0 .. accountCount-1.
	 */
	public static final byte[] indexBytes = new byte[accountCount];

	private static byte currentIndex = 0;

	/**
	 * Read once at class load: a stored value above 0 turns the option on, and 0 or below leaves
	 * it off.
	 */
	private static boolean showUins = MainCanvas.readShortRecord("S:MESSENGER-SHOWUINS") > 0;

	private static boolean hideOffline = MainCanvas.readShortRecord("S:MESSENGER-HIDEOFFLINE") > 0;

	/**
	 * getInstance fills a slot on demand. A slot stays null if construction threw, and the next
	 * getInstance call tries again.
	 */
	private static final MessengerAccount[] instances = new MessengerAccount[accountCount];

	private ContactList contactList;

	private final byte accountId;

	private boolean needsLogin;

	private String login;

	private String password;

	private byte status;

	private static Image messageIcon;

	private final short iconHeight;

	private final short iconWidth;

	private Image[] statusIcons;

	private final Image[] groupIcons;

	private Image accountMessageIcon;

	/**
	 * Blank 16x16 image that getStatusIcon returns when no icon exists for the index.
	 */
	private static final Image emptyIcon = Image.createImage(16, 16);

	final SortedItemVector attachedContacts = new SortedItemVector(8, (byte) 0);

	/**
	 * detachContact keeps this index aligned with attachedContacts when entries are removed.
	 */
	private int selectedItem;

	static
	{
		try
    	{
			// A missing default icon is ignored, which leaves messageIcon null and makes the
			// per-account fallback null too.
			messageIcon = Image.createImage("/messager/message.png");
		}
    	catch (Exception e) { }

    	for (int i = 0; i < accountCount; i++)
    	{
    		indexBytes[i] = (byte) i;
    	}
	}

	/* Статические методы */
	public static MessengerAccount getInstance(byte index)
	{
		// The index is not range-checked, so a value outside 0 .. accountCount-1 throws
		// ArrayIndexOutOfBoundsException. Construction failures are swallowed, so callers can
		// receive null.
		if (instances[index] == null)
		{
			try
			{
				instances[index] = new MessengerAccount(index);
			}
			catch (Exception e)
			{
				// Ignore
			}
		}

		return instances[index];
	}

	public static int getCount()
	{
		return instances.length;
	}

	public static byte getCurrentIndex()
	{
		return currentIndex;
	}

	public static MessengerAccount getCurrent()
	{
		return getInstance(currentIndex);
	}

	public static ContactList getCurrentContactList()
	{
		return getInstance(currentIndex).contactList;
	}

	public static synchronized void previousAccount()
	{
		byte previous = currentIndex;

		// Wraps below 0 to the last index: with 2 accounts, 0 becomes 2 and then 1. With one
		// account the index stays put and no page opens.
		if (currentIndex <= 0)
		{
			currentIndex = (byte) instances.length;
		}

		currentIndex--;

		if (previous != currentIndex)
		{
			Page page = getInstance(currentIndex).buildLoginForm();

			MainCanvas.defaultScreen.openPage(page, previous);
		}
	}

	public static synchronized void nextAccount()
	{
		byte previous = currentIndex;

		currentIndex++;

		// Wraps past the end to 0. A login page opens only if the index actually changed, and the
		// old index is passed to openPage.
		if (currentIndex >= instances.length)
		{
			currentIndex = 0;
		}

		if (previous != currentIndex)
		{
			Page page = getInstance(currentIndex).buildLoginForm();

			MainCanvas.defaultScreen.openPage(page, previous);
		}
	}

	public static synchronized void setCurrentIndex(int index)
	{
		// Out-of-range values are ignored. Unlike previousAccount and nextAccount, no page opens.
		if ((index >= 0) && (index < instances.length))
		{
			currentIndex = (byte) index;
		}
	}

	public final void refreshLoginState()
	{
		// Account 0 needs a login until Yapp! has logged in; the check reads the current account's
		// list, not this instance's.
		needsLogin = ((currentIndex != 0) || !Yapp.loggedIn) && (getCurrentContactList() == null);
	}

	/**
	 * Swaps the live list for whatever toggleGrouping() returns; toggleUnreadList() swaps it with
	 * the list's toggleUnreadList(). Both swallow exceptions, and toggleUnreadList throws internally
	 * (and is swallowed) when contactList is null.
	 */
	public final void toggleGrouping()
	{
		try
		{
			if (contactList != null)
			{
				contactList = contactList.toggleGrouping();
			}
		}
		catch (Exception e) { }
	}

	public final void toggleUnreadList()
	{
		try
		{
			contactList = contactList.toggleUnreadList();
		}
		catch (Exception e) { }
	}

	/* Конструкторы */
	private MessengerAccount(byte accountId)
	{
		this.accountId = accountId;

		// Yapp! (0) starts with status 1 and no login needed; other accounts start at status 0 and
		// need a login.
		needsLogin = (accountId != 0);
		status = (accountId == 0) ? (byte) 1 : (byte) 0;
		// Each account has three group icons. A missing file for a nonzero account borrows account
		// 0's icon, creating account 0 first if it doesn't exist yet. For account 0 a missing file
		// leaves the slot null.
		groupIcons = new Image[3];

		for (int i = 0; i < 3; i++)
		{
			try
			{
				groupIcons[i] = Image.createImage(
						new StringBuffer("/messager/").append(
								shortNames[accountId]).append("/groups/").append(
								i).append(".png").toString());
			}
			catch (Exception e)
			{
				if (accountId != 0)
				{
					groupIcons[i] = getInstance((byte) 0).groupIcons[i];
				}
			}
		}

		{
			int iconCount = 0;
			Image[] tempIcons = new Image[15];

			try
	    	{
				// Loads 0.png, 1.png and so on until the first missing file, up to 15. With files
				// 0-4 present, iconCount is 5 and the array is trimmed to 5.
				for (int i = 0; i < tempIcons.length; i++)
		    	{
					tempIcons[i] = Image.createImage(
							new StringBuffer("/messager/").append(
									shortNames[accountId]).append("/status/")
									.append(i).append(".png").toString());

					iconCount++;
		    	}
			}
	    	catch (Exception e) { }

	    	// With no icons of its own, a nonzero account shares account 0's array. If account 0
	    	// also has none, statusIcons stays null and reading the icon size below throws, so
	    	// getInstance returns null.
	    	if (iconCount == 0)
	    	{
		    	if (accountId != 0)
		    	{
		    		statusIcons = getInstance((byte) 0).statusIcons;
		    	}
	    	}
	    	else
	    	{
	    		statusIcons = new Image[iconCount];
	    		System.arraycopy(tempIcons, 0, statusIcons, 0, iconCount);
	    	}

		}

		// A missing per-account message icon falls back to the shared default.
		try
    	{
			accountMessageIcon = Image.createImage(new StringBuffer("/messager/").append(shortNames[accountId]).append("/message.png").toString());
		}
    	catch (Exception e)
    	{
    		accountMessageIcon = messageIcon;
    	}

		// Width and height come from status icon 0 only.
		iconWidth = (short) statusIcons[0].getWidth();
		iconHeight = (short) statusIcons[0].getHeight();
	}

	/* Методы */
	final Message newPacket(short code)
	{
		// The account id byte is written before any field the caller adds.
		Message packet = new Message(code);

		packet.writeByte(accountId);

		return packet;
	}

	public final void login(String login, String password)
	{
		Message packet = newPacket(PacketReader.AUTH);

		// The credentials are kept so readStatusUpdate can log in again when the server asks for a
		// reconnect.
		this.login = login;
		this.password = password;

		packet.writeUTF(login);
		packet.writeUTF(password);

		ConnectionState.enqueue(packet);
	}

	public final void readAuthResponse(DataInputStream in) throws IOException
	{
		// An empty error string means the login succeeded.
		String errorMsg = in.readUTF();

		if (!errorMsg.equals(""))
		{
			MainCanvas.defaultScreen.awaitingReply = false;

			// Matches either spelling of "wrong" together with "password". The saved password
			// record is then overwritten with empty bytes and the in-memory password cleared,
			// which also stops automatic relogin.
			if (((errorMsg.indexOf("Неправильный ") >= 0) ||
				(errorMsg.indexOf("Не правильный") >= 0)) &&
				errorMsg.indexOf("пароль") >= 0)
			{
				MainCanvas.writeRecord(recordKey("PWD"), "".getBytes());

				password = null;
			}

			MainCanvas.addDialog("Ошибка авторизации", errorMsg, (byte) 1);
		}
		else if (accountId != 0)
		{
			// After a successful login, nonzero accounts follow up with a CONTACT_LIST request.
			ConnectionState.enqueue(newPacket(PacketReader.CONTACT_LIST));
		}
	}

	public final void readContactList(DataInputStream in)
	{
		try
 		{
			// A NOGROUPS record above 0 for this account picks the flat list, otherwise the
			// grouped one; either constructor reads the rest of the stream.
			final short noGroups = MainCanvas.readShortRecord(
					new StringBuffer("S:MESSENGER").append(accountId).append(
							"-NOGROUPS").toString());

			if (noGroups > 0)
			{
				contactList = new FlatContactList(this, in);
			}
			else
			{
				contactList = new GroupedContactList(this, in);
			}

 			needsLogin = false;
		}
		catch (Exception e)
		{
			// A parse failure keeps the previous contactList and needsLogin values and shows an
			// error naming the service.
			MainCanvas.addDialog("Ошибка",
								 new StringBuffer(
									"Не удалось получить список контактов для сервиса ").append(
									getName()).toString(),
								 (byte) 1);
		}

		// Runs on success and failure alike, so the screen stops waiting either way.
		MainCanvas.defaultScreen.awaitingReply = false;
	}

	/**
	 * The record holding this account's UIN or PWD; account 0 is Yapp! itself.
	 */
	final String recordKey(String field)
	{
		// Account 0 gives keys like "M:YAPP-UIN"; account 1 gives "M:MESSENGER1-PWD".
		return (accountId == 0 ? "M:YAPP-" : "M:MESSENGER" + accountId + "-") + field;
	}

	public final String getName()
	{
		return accountNames[accountId];
	}

	public final void readStatusUpdate(DataInputStream in) throws IOException
	{
		// Payload: a reconnect byte, then an error string only if bytes remain in the stream.
		int shouldReconnect = in.readByte();

		String errorMsg = null;

		if (in.available() > 0)
		{
			errorMsg = in.readUTF();
		}

		// Every status update resets status to 0. For a nonzero account, a positive reconnect byte
		// plus stored login and password sends a fresh AUTH; otherwise the account is marked as
		// needing login. Account 0 never logs in again from here.
		status = 0;

		if (accountId != 0)
		{
			if ((shouldReconnect > 0) && (login != null) && (password != null))
			{
				login(login, password);
			}
			else
			{
				needsLogin = true;
			}
		}

		if (errorMsg != null)
		{
			MainCanvas.addDialog("Ошибка", errorMsg, (byte) 1);
		}
	}

	public final void sendStatusChange(byte newStatus)
	{
		// This only sends the request; status changes only when readStatus or readStatusUpdate
		// parses a reply.
		Message packet = newPacket(PacketReader.STATUS);

		packet.writeByte(newStatus);

		ConnectionState.enqueue(packet);
	}

	public final void readStatus(DataInputStream in) throws IOException
	{
		status = in.readByte();
	}

	public final void toggleHideOffline()
	{
		// The flag is static and shared by every account, but only this account's list reselects.
		// Reselection happens only when the option turns on and a list exists.
		hideOffline = !hideOffline;

		MainCanvas.writeShortRecord("S:MESSENGER-HIDEOFFLINE",
									(hideOffline ? (short) 1 : (short) 0));

		if (hideOffline && (contactList != null))
		{
			contactList.selectEnabledItem();
		}
	}

	public final void toggleShowUins()
	{
		// Same pattern as toggleHideOffline: a static flag persisted as 1 or 0, with reselection
		// only when it turns on.
		showUins = !showUins;

		MainCanvas.writeShortRecord("S:MESSENGER-SHOWUINS",
								(showUins ? (short) 1 : (short) 0));

		if (showUins && (contactList != null))
		{
			contactList.selectEnabledItem();
		}
	}

	public final void attachContact(ItemMenu contact)
	{
		attachedContacts.addSorted(contact);
	}

	public final void detachContact(ItemMenu contact)
	{
		// Keeps selectedItem on the same entry: with selectedItem 3, removing index 1 makes it 2,
		// and removing index 3 makes it 2. Removing index 0 never changes it.
		int index = attachedContacts.indexOfItem(contact);

		if (index >= 0)
		{
			if ((index <= selectedItem) && (index != 0))
			{
				selectedItem--;
			}

			attachedContacts.removeElementAt(index);
		}
	}

	public final void moveSelection(boolean slideLeft)
	{
		ContactList list = contactList;

		// Steps through the attached contacts relative to the list's current selection, wrapping
		// at both ends. If the selection isn't attached, it jumps to the first entry. With 3
		// attached and the selection at 0, sliding left goes to 2.
		if ((list != null) && (attachedContacts.size() > 0))
		{
			int index = attachedContacts.indexOfItem(list.getSelectedItem());

			if (index < 0)
			{
				index = 0;
			}
			else if (slideLeft)
			{
				if (index <= 0)
				{
					index = attachedContacts.size();
				}

				index--;
			}
			else
			{
				index++;

				if (index >= attachedContacts.size())
				{
					index = 0;
				}
			}

			list.select((ItemMenu) attachedContacts.elementAt(index));
		}
	}

	public final boolean isAttached(ItemMenu contact)
	{
		return attachedContacts.contains(contact);
	}

	public final byte getAccountId()
	{
		return accountId;
	}

	public final Image getStatusIcon(int index)
	{
		// An out-of-range index or a null statusIcons array throws here and is caught, so
		// emptyIcon is returned.
		try
		{
			return statusIcons[index];
		}
		catch (Exception e) { }
		
		return emptyIcon;
	}

	public final short getIconWidth()
	{
		return iconWidth;
	}

	public final short getIconHeight()
	{
		return iconHeight;
	}

	public final Image getMessageIcon()
	{
		return accountMessageIcon;
	}

	public final Image getGroupIcon(int type)
	{
		// Not range-checked: only types 0-2 exist, and for account 0 a slot may be null.
		return groupIcons[type];
	}

	public final ContactList getContactList()
	{
		return contactList;
	}

	public static boolean isHideOffline()
	{
		return hideOffline;
	}

	public static boolean isHideUins()
	{
		// Inverted: reports whether UINs are hidden.
		return ! showUins;
	}

	public static Image getDefaultMessageIcon()
	{
		return messageIcon;
	}

	public final int getStatus()
	{
		return status;
	}

	public static void openChat(MessageListScreen chat)
	{
		// The screen active before the chat becomes its parent, then the chat becomes current.
		chat.parent = MainCanvas.getActiveScreen();
		MainCanvas.setCurrentScreen(chat);
	}

	public final boolean hasUnread()
	{
		return ((contactList != null) && contactList.hasUnread());
	}

	public final Page buildLoginForm()
	{
		// Refreshes first, so the page matches the current login state. When no login is needed,
		// the page carries only its title.
		refreshLoginState();

		Page loginForm = new Page(getName(), (byte) 2, accountId);

		if (needsLogin)
		{
			byte[] uin = MainCanvas.readRecord(recordKey("UIN"));

			byte[] pass = MainCanvas.readRecord(recordKey("PWD"));

			// Missing records give empty fields. The Remember box starts checked whenever a
			// password record exists, even an empty one.
			String strUin = (uin == null) ? "" : new String(uin);
			String strPass = (pass == null) ? "" : new String(pass);

			// Focus starts on item 1, the UIN field.
			loginForm.selectedItem = 1;

			loginForm.addChild(new TextItem("Введите ваш номер"));
			loginForm.addChild(new TextField("Введите здесь свой UIN",
									 strUin, javax.microedition.lcdui.TextField.NUMERIC));

			loginForm.addChild(new TextItem("Ваш пароль"));
			loginForm.addChild(
					new TextField("Введите здесь свой пароль",
								 strPass, javax.microedition.lcdui.TextField.PASSWORD));

			loginForm.addChild(new CheckBox("Запомнить", pass != null));

			loginForm.addChild(new ColorStrip(20, 6, -2));
			loginForm.addChild(new ColorStrip(MainCanvas.buttonTall.getWidth() - 5, 1,
									   Colors.getColor(14)));

			ButtonItem loginButton = new ButtonItem(
					"Подключиться",
					new byte[] {
					1	,
					0	,
					101	,
			});

			loginForm.addChild(loginButton);
		}

		return loginForm;
	}

	public static String getDisplayName()
	{
		try
		{
			// getInstance may return null; the resulting exception lands in the catch and yields
			// "Messenger".
			MessengerAccount account = getInstance(currentIndex);

			if ((account.login == null) || (account.login.length() == 0))
			{
				return account.getName();
			}
			else
			{
				return new StringBuffer(account.getName()).append(" - ").append(
						account.login).toString();
			}
		}
		catch (Exception e)
		{
			return "Messenger";
		}
	}

	public final boolean isLoginPending()
	{
		return needsLogin;
	}

	public static int wrapIndex(int offset)
	{
		// Applies the offset to the current index minus one. A result out of range snaps to the
		// opposite end rather than wrapping modulo. With 2 accounts and current 1: offset 0 gives
		// 0, offset 2 gives 2 and snaps to 0, offset -1 snaps to 1, and offset 5 also snaps to 0.
		int index = offset + currentIndex - 1;

		if (index > accountCount - 1)
		{
			index = 0;
		}
		else if (index < 0)
		{
			index = accountCount - 1;
		}

		return index;
	}

}
