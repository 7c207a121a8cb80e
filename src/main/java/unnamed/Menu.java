/*
 * Marks menu types as PointHandlers without adding members.
 */
package unnamed;

public interface Menu extends PointHandler {
}
