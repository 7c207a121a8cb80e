/* Stand-in for the JSR-75 PIM API, which MicroEmulator does not provide: the in-memory contact list behind PIM.openPIMList. */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The shared in-memory phone book. It keeps committed records apart from the items handed out:
 * items() returns fresh copies, and only commit() writes a copy back, so threads never share a
 * mutable item.
 */
final class MemoryContactList implements ContactList {
    static final MemoryContactList SHARED = new MemoryContactList();

    /** Supported fields, in the order getSupportedFields returns them. */
    private static final int[] FIELDS = { Contact.FORMATTED_NAME, Contact.TEL, Contact.EMAIL,
            Contact.ADDR, Contact.NOTE, Contact.UID };

    private static final int[] TEL_ATTRIBUTES = { Contact.ATTR_HOME, Contact.ATTR_MOBILE,
            Contact.ATTR_WORK };

    /** Number of elements of an ADDR value. */
    static final int ADDR_SIZE = 7;

    /** Committed records, MemoryContact objects never handed out. */
    private final Vector records = new Vector();

    private int lastUid = 0;

    private MemoryContactList() {
    }

    public int[] getSupportedFields() {
        int[] copy = new int[FIELDS.length];
        System.arraycopy(FIELDS, 0, copy, 0, FIELDS.length);
        return copy;
    }

    public int[] getSupportedAttributes(int field) {
        slot(field);
        if (field != Contact.TEL) {
            return new int[0];
        }
        int[] copy = new int[TEL_ATTRIBUTES.length];
        System.arraycopy(TEL_ATTRIBUTES, 0, copy, 0, TEL_ATTRIBUTES.length);
        return copy;
    }

    public int getFieldDataType(int field) {
        slot(field);
        return field == Contact.ADDR ? PIMItem.STRING_ARRAY : PIMItem.STRING;
    }

    public boolean isSupportedField(int field) {
        for (int i = 0; i < FIELDS.length; i++) {
            if (FIELDS[i] == field) {
                return true;
            }
        }
        return false;
    }

    /** Position of the field in FIELDS; IllegalArgumentException when unsupported. */
    static int slot(int field) {
        for (int i = 0; i < FIELDS.length; i++) {
            if (FIELDS[i] == field) {
                return i;
            }
        }
        throw new IllegalArgumentException("field " + field + " is not supported");
    }

    static int fieldCount() {
        return FIELDS.length;
    }

    public synchronized Enumeration items() {
        Vector copies = new Vector(records.size());
        for (int i = 0; i < records.size(); i++) {
            MemoryContact record = (MemoryContact) records.elementAt(i);
            MemoryContact copy = new MemoryContact(this);
            copy.setValues(record.copyValues());
            copy.record = record;
            copies.addElement(copy);
        }
        return copies.elements();
    }

    public Contact createContact() {
        return new MemoryContact(this);
    }

    public synchronized void removeContact(Contact contact) throws PIMException {
        if (contact == null) {
            throw new NullPointerException();
        }
        MemoryContact item = contact instanceof MemoryContact ? (MemoryContact) contact : null;
        if (item == null || item.record == null || !records.removeElement(item.record)) {
            throw new PIMException("contact is not in the list");
        }
    }

    /** Writes the item's values to its record, adding a record with a fresh UID for a new item. */
    synchronized void commit(MemoryContact item) throws PIMException {
        if (item.record == null) {
            if (item.countValues(Contact.UID) == 0) {
                item.addString(Contact.UID, 0, String.valueOf(++lastUid));
            }
            item.record = new MemoryContact(this);
            records.addElement(item.record);
        } else if (!records.contains(item.record)) {
            throw new PIMException("contact was removed from the list");
        }
        item.record.setValues(item.copyValues());
    }
}
