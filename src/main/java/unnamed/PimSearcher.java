/*
 * Reads and edits the phone's contact list through the JSR 75 PIM API on background threads and
 * hands the results to a PimScreen. Each start method sets the mode, plus the record and uid for
 * edits, then starts a thread on this object whose run holds the class lock. runMode opens the
 * shared static ContactList once. It then builds a template of supported fields, creates a
 * contact, or walks all contacts, computing each one's uid to list, update or delete it.
 * readContact turns a Contact into a ContactRecord of PimField entries, and writeContact copies
 * such a record back and commits it. The operation's inputs are instance fields, so starting
 * another operation on the same object before the thread reads them changes what it runs.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.Event;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;
import javax.microedition.pim.ToDo;

import ru.calravo.mobile.MainCanvas;

/**
 * Runs PIM contact operations on a fresh thread, choosing the operation by mode: 0 list all, 1
 * match by field TEL, 3 add, 4 update, 5 list supported fields, 6 delete.
 */
public final class PimSearcher implements Runnable
{
	/**
	 * Set by runMode or writeContact, shown and cleared by run.
	 */
	private String errorMessage = null;

	private String label = null;

	/**
	 * The uid that update and delete compare with each contact's UID value.
	 */
	private String searchValue = null;

	/**
	 * Only written into the error text; startSearch sets it to 1023.
	 */
	private int searchType = -1;

	private int mode = 0;

	private PimScreen listener = null;

	/**
	 * Record written by add and update; add clears it afterwards.
	 */
	private ContactRecord pendingFields = null;

	/**
	 * The contact last matched in mode 1.
	 */
	private static Contact lastContact = null;

	/**
	 * Opened once and shared by every instance, which is why run locks on the class.
	 */
	private static ContactList contactList;

	private static PIM pim = PIM.getInstance ();

	public PimSearcher (final PimScreen listener)
	{
		if (listener == null)
		{
			throw new IllegalArgumentException ("PimLister is empty!");
		}
		this.listener = listener;
	}

	/**
	 * Lists every contact into the screen as uid and record pairs.
	 */
	public final void startSearch (final int n)
	{
		this.searchType = 1023;
		this.mode = 0;
		new Thread (this).start ();
	}

	public final void listSupportedFields ()
	{
		this.mode = 5;
		new Thread (this).start ();
	}

	/**
	 * One operation runs at a time; after an add, update or delete, the screen's list is emptied
	 * and the phone book listed into it again. An error met on the way is shown in a dialog.
	 */
	public final void run ()
	{
		synchronized (PimSearcher.class)
		{
			this.runMode ();
			// After an edit the screen is refilled. mode is switched to 0 so the second runMode
			// lists, and it stays 0 afterwards.
			if (this.mode == 3 || this.mode == 4 || this.mode == 6)
			{
				this.listener.clearRecords ();
				this.mode = 0;
				this.runMode ();
			}
			if (this.errorMessage != null)
			{
				MainCanvas.addDialog ("Ошибка", this.errorMessage, (byte) 1);
				this.errorMessage = null;
			}
		}
	}

	/**
	 * If opening fails, the stack trace is printed and nothing is shown to the user, since
	 * errorMessage stays null.
	 */
	private void runMode ()
	{
		try
		{
			if (pim == null)
			{
				pim = PIM.getInstance ();
			}
			if (contactList == null)
			{
				// The contact list is opened for reading and writing, which add, update and delete
				// need.
				contactList = (ContactList) pim.openPIMList (PIM.CONTACT_LIST, PIM.READ_WRITE);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace ();
			return;
		}
		if (this.mode == 5)
		{
			final ContactRecord fields = new ContactRecord ();
			final int[] supportedFields = contactList.getSupportedFields ();
			for (int j = 0; j < supportedFields.length; ++j)
			{
				final int field = supportedFields[j];
				// Fields CLASS, BIRTHDAY, ADDR and UID are left out of the supported-field template.
				if (field != Contact.CLASS && field != Contact.BIRTHDAY && field != Contact.ADDR && field != Contact.UID)
				{
					final int[] supportedAttributes;
					// A field with several attributes gets one template entry per attribute;
					// otherwise it gets one entry with attribute 0. The whole template is put with
					// a null uid.
					if ((supportedAttributes = contactList.getSupportedAttributes (field)).length > 1)
					{
						for (int k = 0; k < supportedAttributes.length; ++k)
						{
							fields.addItem (new PimField (field, supportedAttributes[k],
									contactList.getFieldDataType (field), (String) null));
						}
					}
					else
					{
						fields.addItem (new PimField (field, 0, contactList.getFieldDataType (field),
								(String) null));
					}
				}
			}
			this.listener.putRecord (null, fields);
			return;
		}
		if (this.mode == 3)
		{
			try
			{
				// This catch covers createContact; a failure inside writeContact sets its own
				// message.
				this.writeContact (contactList.createContact (), contactList, this.pendingFields);
			}
			catch (Exception ex)
			{
				ex.printStackTrace ();
				this.errorMessage = new StringBuffer ().append ("error adding contact").append ("\n\n")
						.append (ex.toString ()).toString ();
			}
			this.pendingFields = null;
			return;
		}
		try
		{
			final Enumeration items = contactList.items ();
			while (items.hasMoreElements ())
			{
				final Contact contact = (Contact) items.nextElement ();
				// Field UID serves as the contact key matched against searchValue for update and
				// delete; its type decides between an int and a string read.
				String uid = "";
				// The uid stays "" when UID is neither INT nor STRING.
				switch (contactList.getFieldDataType (Contact.UID))
				{
				case PIMItem.INT:
					uid = new StringBuffer ().append (uid).append (contact.getInt (Contact.UID, 0))
							.toString ();
					break;
				case PIMItem.STRING:
					uid = contact.getString (Contact.UID, 0);
					break;
				}
				if (this.mode == 0)
				{
					this.listener.putRecord (uid, readContact (contact, true));
				}
				else if (this.mode == 1)
				{
					for (int countValues = contact.countValues (Contact.TEL), i = 0; i < countValues; ++i)
					{
						final String number;
						if ((number = contact.getString (Contact.TEL, i)) != null
								&& number.indexOf ((String) null) >= 0)
						{
							lastContact = contact;
							System.out.println (new StringBuffer ().append ("cc = ")
									.append (PimSearcher.lastContact).toString ());
							this.listener.putRecord (uid, readContact (contact, true));
						}
					}
				}
				else if (this.mode == 4)
				{
					// A found contact is written and the method returns at once, so the re-add
					// below is skipped.
					if (this.searchValue != null && this.searchValue.equals (uid))
					{
						this.writeContact (contact, contactList, this.pendingFields);
						return;
					}
				}
				else
				{
					if (this.mode != 6 || this.searchValue == null
							|| !this.searchValue.equals (uid))
					{
						continue;
					}
					// Only the first contact with a matching uid is removed.
					contactList.removeContact (contact);
					break;
				}
			}
			// An update whose contact is gone, as a record read back from the server that was
			// deleted since, adds it again.
			if (this.mode == 4)
			{
				this.writeContact (contactList.createContact (), contactList, this.pendingFields);
			}
		}
		catch (Exception ex)
		{
			this.errorMessage = new StringBuffer ().append ("Search for type ")
					.append (this.searchType).append (" in PIM:\n\r").append (ex.toString ())
					.toString ();
		}
	}

	/**
	 * Writes each supported field of the record into the contact and commits once at the end; any
	 * failure sets errorMessage, which run shows.
	 */
	private void writeContact (final Contact contact, final ContactList list,
			final ContactRecord contactRecord)
	{
		try
		{
			for (int i = 0; i < contactRecord.items.size (); ++i)
			{
				final PimField item = contactRecord.getItem (i);
				if (!list.isSupportedField (item.key))
				{
					DebugLog.log (new StringBuffer ().append ("Not supported: ")
							.append (item.key).toString ());
				}
				else if (item.key != Contact.UID && item.key != 114)
				{
					// Unsupported fields are only logged. UID and key 114 are never written.
					final int countValues = contact.countValues (item.key);
					if (item.type == PIMItem.STRING)
					{
						String stringValue;
						if (item.text != null)
						{
							stringValue = item.text;
						}
						else
						{
							stringValue = "";
						}
						if (countValues != 0)
						{
							// The first existing value whose attributes equal the item's exactly
							// is overwritten, and only if it differs. With no such value, a
							// non-empty text is added as a new value. Example: a stored TEL with
							// attribute 4 and an item with attribute 8 yields a second number.
							int index = -1;
							for (int j = 0; j < countValues; ++j)
							{
								if (contact.getAttributes (item.key, j) == item.attributes)
								{
									index = j;
									break;
								}
							}
							if (index >= 0)
							{
								String stored;
								if ((stored = contact.getString (item.key, index)) != null
										&& !stored.equals (stringValue))
								{
									contact.setString (item.key, index, item.attributes,
											stringValue);
								}
							}
							else if (!stringValue.equals (""))
							{
								contact.addString (item.key, item.attributes, stringValue);
							}
						}
						else if (!stringValue.equals (""))
						{
							contact.addString (item.key, item.attributes, stringValue);
						}
					}
					else if (item.type == PIMItem.BOOLEAN)
					{
						// With exactly one stored value it is overwritten at index 0; with none or
						// several, a new value is appended.
						if (countValues == 1)
						{
							contact.setBoolean (item.key, 0, item.attributes, item.boolValue);
						}
						else
						{
							contact.addBoolean (item.key, item.attributes, item.boolValue);
						}
					}
					else if (item.type == PIMItem.DATE && item.longValue > 0L)
					{
						if (countValues == 1)
						{
							contact.setDate (item.key, 0, item.attributes, item.longValue);
						}
						else
						{
							contact.addDate (item.key, item.attributes, item.longValue);
						}
					}
					else if (item.type == PIMItem.INT)
					{
						if (countValues == 1)
						{
							contact.setInt (item.key, 0, item.attributes, item.intValue);
						}
						else
						{
							contact.addInt (item.key, item.attributes, item.intValue);
						}
					}
					else if (item.type == PIMItem.STRING_ARRAY && item.arrayValue != null)
					{
						// A single stored array is replaced only if matchesAll finds a difference.
						// Otherwise the array is added when at least one element has text.
						if (countValues == 1)
						{
							if (!matchesAll (item.arrayValue,
									contact.getStringArray (item.key, 0)))
							{
								contact.setStringArray (item.key, 0, item.attributes,
										item.arrayValue);
							}
						}
						else
						{
							boolean hasText = false;
							for (int k = 0; k < item.arrayValue.length; ++k)
							{
								if (item.arrayValue[k] != null
										&& !item.arrayValue[k].equals (""))
								{
									hasText = true;
								}
							}
							if (hasText)
							{
								contact.addStringArray (item.key, item.attributes,
										item.arrayValue);
							}
						}
					}
					DebugLog.log (new StringBuffer ().append ("added ").append (item.key)
							.append (" with type ").append (item.type).toString ());
				}
			}
			// One commit for all fields, so nothing is saved if an earlier call throws.
			contact.commit ();
		}
		catch (Exception ex)
		{
			this.errorMessage = "error setting contact";
			ex.printStackTrace ();
		}
	}

	/**
	 * Null entries in values are ignored. Example: {"A", null} against {"A", "B"} gives true;
	 * either array being null gives false.
	 */
	private static boolean matchesAll (final String[] values, final String[] stored)
	{
		if (values != null && stored != null)
		{
			for (int i = 0; i < values.length; ++i)
			{
				if (values[i] != null && !values[i].equals (stored[i]))
				{
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Updates the contact whose UID equals searchValue, or adds the record as a new contact if
	 * none matches.
	 */
	public final void startUpdate (final ContactRecord contactRecord, final String searchValue)
	{
		this.pendingFields = contactRecord;
		this.searchValue = searchValue;
		this.mode = 4;
		new Thread (this).start ();
	}

	public final void startAdd (final ContactRecord contactRecord, final String searchValue)
	{
		this.pendingFields = contactRecord;
		this.searchValue = searchValue;
		this.mode = 3;
		new Thread (this).start ();
	}

	/**
	 * Removes the contact whose UID equals searchValue, then relists.
	 */
	public final void startDelete (final String searchValue)
	{
		this.searchValue = searchValue;
		this.mode = 6;
		new Thread (this).start ();
	}

	/**
	 * Builds one PimField per supported field except CLASS. Multi-valued fields other than TEL
	 * contribute only their value at index 0.
	 */
	private static ContactRecord readContact (final Contact contact, final boolean b)
	{
		final ContactRecord contactRecord = new ContactRecord ();
		final PIMList list = contact.getPIMList ();
		final int[] supportedFields = list.getSupportedFields ();
		for (int i = 0; i < supportedFields.length; ++i)
		{
			final int field = supportedFields[i];
			if (!(contact instanceof Contact) || field != Contact.CLASS)
			{
				if (!(contact instanceof Event) || field != 101)
				{
					if (!(contact instanceof ToDo) || field != 100)
					{
						final int countValues;
						// Empty fields other than TEL and ADDR still get a blank entry, so editors
						// see every supported field.
						if ((countValues = contact.countValues (field)) == 0 && field != Contact.TEL && field != Contact.ADDR)
						{
							contactRecord.addItem (new PimField (field, 0, list.getFieldDataType (field), ""));
						}
						else
						{
							final int fieldDataType = list.getFieldDataType (field);
							// TEL values are expanded per attribute bit rather than kept as one
							// entry per stored number.
							if (contact instanceof Contact && field == Contact.TEL)
							{
								int usedAttributes = 0;
								for (int j = 0; j < countValues; ++j)
								{
									final int attributes = contact.getAttributes (Contact.TEL, j);
									final String number = contact.getString (Contact.TEL, j);
									// TEL values are split per attribute bit across the low
									// 10 bits; 1 << k isolates each bit, e.g. attributes 5 give
									// entries for bits 1 and 4.
									for (int k = 0; k < 10; ++k)
									{
										final int attribute;
										if ((attribute = (attributes & 1 << k)) > 0)
										{
											contactRecord.addItem (
													new PimField (field, attribute, fieldDataType, number));
										}
									}
									// Collects every attribute bit used by some stored number, for
									// the blank-entry pass below.
									usedAttributes |= attributes;
								}
								// Every one of the 10 attribute bits that no stored value uses
								// gets a blank TEL entry.
								for (int l = 0; l < 10; ++l)
								{
									if ((usedAttributes >> l & 0x1) == 0x0)
									{
										contactRecord.addItem (new PimField (field, 1 << l,
												fieldDataType, ""));
									}
								}
							}
							else
							{
								switch (fieldDataType)
								{
								case PIMItem.BOOLEAN:
									contactRecord.addItem (new PimField (field, 0, fieldDataType,
											contact.getBoolean (field, 0)));
									break;
								case PIMItem.DATE:
								{
									final long date = contact.getDate (field, 0);
									contactRecord.addItem (
											new PimField (field, 0, fieldDataType, date));
									break;
								}
								case PIMItem.INT:
									contactRecord.addItem (new PimField (field, 0, fieldDataType,
											contact.getInt (field, 0)));
									break;
								case PIMItem.STRING:
								{
									String text;
									if ((text = contact.getString (field, 0)) == null)
									{
										text = "";
									}
									contactRecord.addItem (new PimField (field, 0, fieldDataType,
											text));
									break;
								}
								case PIMItem.STRING_ARRAY:
								{
									String[] stringArray;
									// An empty ADDR reaches here because it bypasses the
									// blank-entry rule, and gets seven empty elements.
									if (countValues > 0)
									{
										stringArray = contact.getStringArray (field, 0);
									}
									else
									{
										stringArray = new String[]
										{ "", "", "", "", "", "", "" };
									}
									System.out.println (
											new StringBuffer ().append ("a = ").append (stringArray).toString ());
									if (stringArray != null)
									{
										contactRecord.addItem (new PimField (field, 0, fieldDataType,
												stringArray));
									}
									break;
								}
								}
							}
						}
					}
				}
			}
		}
		return contactRecord;
	}
}
