/* Stand-in for the JSR-75 PIM API, which MicroEmulator does not provide: a contact of the in-memory list. */
package javax.microedition.pim;

import java.util.Vector;

/**
 * A contact holding, per supported field, a Vector of Entry values. Attribute bits are kept as
 * given, also ones outside getSupportedAttributes.
 */
final class MemoryContact implements Contact {
    /** One value with its attributes; immutable, so field Vectors can be copied shallowly. */
    private static final class Entry {
        final int attributes;
        final Object object;
        final long number;

        Entry(int attributes, Object object, long number) {
            this.attributes = attributes;
            this.object = object;
            this.number = number;
        }
    }

    private final MemoryContactList list;

    /** Values per field slot of the list; null for a field never written. */
    private Vector[] values = new Vector[MemoryContactList.fieldCount()];

    /** The committed record this item reads from and commits to; null while the item is new. */
    MemoryContact record;

    MemoryContact(MemoryContactList list) {
        this.list = list;
    }

    synchronized Vector[] copyValues() {
        Vector[] copy = new Vector[values.length];
        for (int i = 0; i < values.length; i++) {
            copy[i] = values[i] == null ? null : (Vector) values[i].clone();
        }
        return copy;
    }

    synchronized void setValues(Vector[] values) {
        this.values = values;
    }

    /** The field's values, after checking that the field holds the given type. */
    private Vector values(int field, int type) {
        int slot = MemoryContactList.slot(field);
        if (list.getFieldDataType(field) != type) {
            throw new IllegalArgumentException("field " + field + " does not hold data type " + type);
        }
        if (values[slot] == null) {
            values[slot] = new Vector();
        }
        return values[slot];
    }

    private synchronized Entry get(int field, int type, int index) {
        Vector v = values(field, type);
        if (index < 0 || index >= v.size()) {
            throw new IndexOutOfBoundsException("field " + field + " has no value " + index);
        }
        return (Entry) v.elementAt(index);
    }

    private synchronized void add(int field, int type, Entry entry) {
        values(field, type).addElement(entry);
    }

    private synchronized void set(int field, int type, int index, Entry entry) {
        get(field, type, index);
        values(field, type).setElementAt(entry, index);
    }

    private static Object notNull(Object value) {
        if (value == null) {
            throw new NullPointerException("null value");
        }
        return value;
    }

    private static String[] copyArray(String[] value) {
        if (value.length != MemoryContactList.ADDR_SIZE) {
            throw new IllegalArgumentException("string array needs " + MemoryContactList.ADDR_SIZE
                    + " elements, not " + value.length);
        }
        String[] copy = new String[value.length];
        System.arraycopy(value, 0, copy, 0, value.length);
        return copy;
    }

    public PIMList getPIMList() {
        return list;
    }

    public synchronized int countValues(int field) {
        Vector v = values[MemoryContactList.slot(field)];
        return v == null ? 0 : v.size();
    }

    public int getAttributes(int field, int index) {
        return get(field, list.getFieldDataType(field), index).attributes;
    }

    public String getString(int field, int index) {
        return (String) get(field, STRING, index).object;
    }

    public void addString(int field, int attributes, String value) {
        add(field, STRING, new Entry(attributes, notNull(value), 0));
    }

    public void setString(int field, int index, int attributes, String value) {
        set(field, STRING, index, new Entry(attributes, notNull(value), 0));
    }

    public int getInt(int field, int index) {
        return (int) get(field, INT, index).number;
    }

    public void addInt(int field, int attributes, int value) {
        add(field, INT, new Entry(attributes, null, value));
    }

    public void setInt(int field, int index, int attributes, int value) {
        set(field, INT, index, new Entry(attributes, null, value));
    }

    public boolean getBoolean(int field, int index) {
        return get(field, BOOLEAN, index).number != 0;
    }

    public void addBoolean(int field, int attributes, boolean value) {
        add(field, BOOLEAN, new Entry(attributes, null, value ? 1 : 0));
    }

    public void setBoolean(int field, int index, int attributes, boolean value) {
        set(field, BOOLEAN, index, new Entry(attributes, null, value ? 1 : 0));
    }

    public long getDate(int field, int index) {
        return get(field, DATE, index).number;
    }

    public void addDate(int field, int attributes, long value) {
        add(field, DATE, new Entry(attributes, null, value));
    }

    public void setDate(int field, int index, int attributes, long value) {
        set(field, DATE, index, new Entry(attributes, null, value));
    }

    public String[] getStringArray(int field, int index) {
        String[] value = (String[]) get(field, STRING_ARRAY, index).object;
        String[] copy = new String[value.length];
        System.arraycopy(value, 0, copy, 0, value.length);
        return copy;
    }

    public void addStringArray(int field, int attributes, String[] value) {
        add(field, STRING_ARRAY, new Entry(attributes, copyArray((String[]) notNull(value)), 0));
    }

    public void setStringArray(int field, int index, int attributes, String[] value) {
        set(field, STRING_ARRAY, index, new Entry(attributes, copyArray((String[]) notNull(value)), 0));
    }

    public void commit() throws PIMException {
        list.commit(this);
    }
}
