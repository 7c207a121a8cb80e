/* Stand-in for the JSR-75 PIM API, which MicroEmulator does not provide: the entry point to an in-memory contact list. */
package javax.microedition.pim;

/** Entry point of the PIM API; this stand-in offers only one shared in-memory contact list. */
public abstract class PIM {
    /** List type of contact lists. */
    public static final int CONTACT_LIST = 1;

    /** Open mode allowing reads and writes. */
    public static final int READ_WRITE = 3;

    private static PIM instance;

    protected PIM() {
    }

    /** Returns the one shared instance. */
    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new PIM() {
                public PIMList openPIMList(int type, int mode) throws PIMException {
                    if (type != CONTACT_LIST) {
                        throw new PIMException("only CONTACT_LIST is available, not list type " + type);
                    }
                    return MemoryContactList.SHARED;
                }
            };
        }
        return instance;
    }

    /**
     * Opens a list of the given type. Only CONTACT_LIST exists here; every call returns the same
     * in-memory list and the mode is not enforced.
     */
    public abstract PIMList openPIMList(int type, int mode) throws PIMException;
}
