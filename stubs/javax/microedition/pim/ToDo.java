/* Stand-in for the JSR-75 PIM API, which MicroEmulator does not provide: only named in instanceof tests, never created. */
package javax.microedition.pim;

/** A to-do item; no to-do list exists in this stand-in. */
public interface ToDo extends PIMItem {
}
