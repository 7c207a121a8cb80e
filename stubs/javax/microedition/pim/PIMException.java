/* Stand-in for the JSR-75 PIM API, which MicroEmulator does not provide: its checked exception. */
package javax.microedition.pim;

/** Thrown when a PIM list or item operation fails. */
public class PIMException extends Exception {
    public PIMException() {
    }

    public PIMException(String message) {
        super(message);
    }
}
