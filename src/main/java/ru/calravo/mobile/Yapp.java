/*
 * Reads the JAD properties into AppConfig and builds the server address, then runs one-time
 * startup. That startup loads colours, device, fonts, records, the canvas, the SMS push entry,
 * graphics, smiles, sounds, the menu, the connection state and the voice recorder, in that order,
 * and finally shows the login form. pauseApp only sets a static flag, so a later startApp redoes
 * the property reading and display lookup but skips the startup block. shutdown stops the shared
 * static workers before the MIDlet reports itself destroyed.
 */
package ru.calravo.mobile;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppConfig;
import unnamed.Colors;
import unnamed.ConnectionState;
import unnamed.DebugLog;
import unnamed.DeviceUtil;
import unnamed.LightControl;
import unnamed.PacketReader;
import unnamed.Settings;
import unnamed.Smiles;
import unnamed.VoiceRecorder;

public class Yapp extends MIDlet {
    /**
     * Never reset to false, so once pauseApp has run, every later startApp only refreshes the
     * properties and the display.
     */
    private static boolean paused = false;
    public static VoiceRecorder voiceRecorder;
    public static Yapp instance;
    public static Display display;
    public static String easterEgg = null;
    public static boolean loggedIn = false;
    protected void startApp() {
        easterEgg = getAppProperty("Easter-Egg");
        if(easterEgg == null) easterEgg = "6666";

        AppConfig.version = getAppProperty("MIDlet-Name");
        String buildNum = getAppProperty("Build");
        if(buildNum != null)
            AppConfig.version += "#"+buildNum;
            
        String url = getAppProperty("URL");
        String port = getAppProperty("PORT");
        if(url!=null&&url.length()>0){
            AppConfig.serverAddress = "socket://"+url;
        }else
            AppConfig.serverAddress = "socket://chat.example";
        if(port!=null&&port.length()>0)
            AppConfig.serverAddress += (":" + port);
        else
            AppConfig.serverAddress += ":6666";
        System.out.println("Host: "+AppConfig.serverAddress);
        
        // Set before the startup block, because openNativeMenu and shutdown reach the MIDlet and
        // the display only through these statics.
        Yapp.instance = this;
        Yapp.display = Display.getDisplay(this);
        
        if(!paused) {
            long startTime = System.currentTimeMillis();
            
            Colors.loadSchemes();

            AppConfig.phoneBrand = DeviceUtil.detectDevice();
            DebugLog.log("PhoneBrand: " + AppConfig.phoneBrand);

            new LightControl();
            
            MainCanvas.loadFonts();
            
            MainCanvas.loadRecords();
            
            Yapp.display.setCurrent(new MainCanvas());
			// Polls every 100 ms until the shown MainCanvas has set screenWidth; if it never does,
			// startApp does not return.
			while(MainCanvas.screenWidth == 0) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {}
			}            
            
            // If the SMS push entry on port 10000 is already registered, registerSmsPush is turned
            // off, and that also skips registering it again below.
            String [] connections = PushRegistry.listConnections(false);
            if (connections.length > 0) {
                for (int i = 0; i < connections.length; i++) {
                	if(connections[i].startsWith("sms://:10000"))
                		AppConfig.registerSmsPush = false;
                }
            }
            // Any failure to register is swallowed, and startup continues without the push entry.
            if(AppConfig.registerSmsPush)
            	try{
                PushRegistry.registerConnection("sms://:10000", "ru.calravo.mobile.Yapp", "*");            	
            	}catch (Exception e) {}
            try {
                MainCanvas.reloadGraphics();
            } catch (Exception e) { }
        	AppConfig.videoCaptureSupported = Settings.supportsVideoCapture();
        	String pimVersion = System.getProperty("microedition.pim.version");
        	if(pimVersion != null && pimVersion.length() > 0)
        		AppConfig.pimSupported = true;
        	Smiles.loadSmiles();
        	MainCanvas.loadSounds();
        	MainCanvas.defaultScreen.initMenu();
			new ConnectionState();         
			voiceRecorder = new VoiceRecorder();
			PacketReader.showLoginForm();
			// Holds startApp until at least 3 seconds have passed since startTime and the screen
			// width is known.
			while(startTime+3*1000 > System.currentTimeMillis() || MainCanvas.screenWidth == 0) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}
        }
    }

    protected void pauseApp() {
        paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        shutdown();
    }
    
	/**
	 * Closes the records first, then clears the running flags of the connection and reader loops,
	 * stops the light and the canvas, and only then releases the display and notifies the
	 * platform.
	 */
	public final void shutdown()
	{
		MainCanvas.closeRecords();
		ConnectionState.running=false;
		PacketReader.running=false;
		LightControl.stop();
		MainCanvas.stopRunning();

		display.setCurrent(null);		
		notifyDestroyed();
	}
	
    /**
     * Clears the display first; phoneBrand 4 selects a different native menu URL, and any request
     * failure is ignored.
     */
    public static void openNativeMenu() {
        display.setCurrent(null);
        try {
            instance.platformRequest(AppConfig.phoneBrand==4?"native://NAT_MAIN_MENU":"native://ELSE_STR_MYMENU");
        } catch (Exception e) {
        }
    }
}
