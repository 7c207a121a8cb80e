/* Stand-in for the JSR-75 PIM API, which MicroEmulator does not provide: the common list interface. */
package javax.microedition.pim;

import java.util.Enumeration;

/** A list of PIM items and the fields it can store. */
public interface PIMList {
    /** Ids of the fields this list stores. */
    int[] getSupportedFields();

    /** Attribute bits this list keeps apart for the field; empty when it has none. */
    int[] getSupportedAttributes(int field);

    /** One of PIMItem's data-type constants; IllegalArgumentException for an unsupported field. */
    int getFieldDataType(int field);

    boolean isSupportedField(int field);

    /** The committed items, as an Enumeration of PIMItem. */
    Enumeration items() throws PIMException;
}
