/* Stand-in for the JSR-75 PIM API, which MicroEmulator does not provide: contact field and attribute ids. */
package javax.microedition.pim;

/** A contact item. */
public interface Contact extends PIMItem {
    /** Postal address, a string array of 7 elements. */
    int ADDR = 100;
    int BIRTHDAY = 101;
    int CLASS = 102;
    int EMAIL = 103;
    int FORMATTED_NAME = 105;
    int NOTE = 108;
    int TEL = 115;
    /** Unique id, given by the list on first commit. */
    int UID = 117;

    int ATTR_HOME = 8;
    int ATTR_MOBILE = 16;
    int ATTR_WORK = 512;
}
