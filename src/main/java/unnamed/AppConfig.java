/*
 * Holds global settings as public static fields that any code can read or overwrite: feature
 * flags, connect-failure count, login credentials, soft-key codes, sound and notification
 * switches, server socket address and phone brand, each starting from the default shown.
 */
package unnamed;

public final class AppConfig
{
	public static boolean videoCaptureSupported = false;
	
	public static boolean pimSupported = false;

	public static int connectFailures = 0;

	public static String version = "Yapp! beta 2.31";

	public static int uin = 0;

	public static String password = "";

	public static int leftSoftKey = 0;
	
	public static boolean soundOn = true; 

	public static boolean notifyEnabled = true;

	public static int rightSoftKey = 0;
	
	public static String serverAddress = "socket://localhost:6666";
	
	public static boolean registerSmsPush = true;
	
	public static short phoneBrand = 0;
}
