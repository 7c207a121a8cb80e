/* Stand-in for the JSR-75 PIM API, which MicroEmulator does not provide: the contact list interface. */
package javax.microedition.pim;

/** A list of contacts. */
public interface ContactList extends PIMList {
    /** A new empty contact that joins the list when committed. */
    Contact createContact();

    /** Removes a committed contact; PIMException when it is not in the list. */
    void removeContact(Contact contact) throws PIMException;
}
