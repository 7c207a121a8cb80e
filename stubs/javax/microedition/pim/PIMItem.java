/* Stand-in for the JSR-75 PIM API, which MicroEmulator does not provide: the item interface. */
package javax.microedition.pim;

/**
 * An item of a PIM list: per field, an indexed sequence of values, each with attribute bits.
 * Getters and setters throw IllegalArgumentException for an unsupported field or a field of
 * another data type, and IndexOutOfBoundsException for a missing index.
 */
public interface PIMItem {
    int BOOLEAN = 1;
    int DATE = 2;
    int INT = 3;
    int STRING = 4;
    int STRING_ARRAY = 5;

    PIMList getPIMList();

    /** Number of values in the field, 0 when empty. */
    int countValues(int field);

    int getAttributes(int field, int index);

    String getString(int field, int index);

    void addString(int field, int attributes, String value);

    void setString(int field, int index, int attributes, String value);

    int getInt(int field, int index);

    void addInt(int field, int attributes, int value);

    void setInt(int field, int index, int attributes, int value);

    boolean getBoolean(int field, int index);

    void addBoolean(int field, int attributes, boolean value);

    void setBoolean(int field, int index, int attributes, boolean value);

    /** Milliseconds since the epoch. */
    long getDate(int field, int index);

    void addDate(int field, int attributes, long value);

    void setDate(int field, int index, int attributes, long value);

    String[] getStringArray(int field, int index);

    void addStringArray(int field, int attributes, String[] value);

    void setStringArray(int field, int index, int attributes, String[] value);

    /** Stores the item's values in its list, adding the item to the list when it is new. */
    void commit() throws PIMException;
}
