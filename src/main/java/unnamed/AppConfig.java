package unnamed;

public final class AppConfig
{
	public static boolean verbose = false;
	
	public static boolean silent = false;

	public static int menuIndex = 0;

	public static String version = "Yapp! beta 2.31";

	public static int loginAttempts = 0;

	public static String lastMessage = "";

	public static int retryCount = 0;
	
	public static boolean soundOn = true; 

	public static boolean notifyEnabled = true;

	public static int listMode = 0;
	
	/**
	 * Default endpoint, pointing at the local host.
	 */
	public static String serverAddress = "socket://localhost:6666";
	
	public static boolean registerSmsPush = true;
	
	public static short themeIndex = 0;
}
