package unnamed;

/**
 * Handles a point.
 */
public interface PointHandler {
  /**
   * @param x X coordinate
   * @param y Y coordinate
   */
  public abstract void handlePoint(int x, int y);
}
