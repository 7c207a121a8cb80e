package unnamed;

/**
 * Device capabilities read once at start-up.
 */
public final class Settings {
    /** True when the phone reports video capture, which the camera menu needs. */
    public static boolean supportsVideoCapture() {
        return "true".equals(System.getProperty("supports.video.capture"));
    }
}
