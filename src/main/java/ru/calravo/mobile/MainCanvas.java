/*
 * Runs the application's single full-screen canvas and the helpers that every screen shares. The
 * constructor starts a background thread whose loop takes at least 40 ms per pass. On each pass it
 * hands key presses buffered by keyPressed to the current screen, and once a second it rebuilds
 * the clock text, counts down the key-sequence timers and advances the title scroll pause. paint
 * draws the current screen and then the newest queued dialog, but only when the default or current
 * screen has raised its needsRepaint flag. Static helpers measure and draw text with embedded
 * smiley markers, draw the common header and footer, and build the themed bar, button and arrow
 * images from the colour table. Settings live in one record store, where each record is found by a
 * leading tag byte, and six short clips are kept in memory and played one at a time.
 */
package ru.calravo.mobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.ContactListScreen;
import unnamed.LightControl;
import unnamed.Colors;
import unnamed.DebugLog;
import unnamed.DeviceUtil;
import unnamed.MessengerAccount;
import unnamed.PacketReader;
import unnamed.AppConfig;
import unnamed.BrowserScreen;
import unnamed.Dialog;
import unnamed.BaseCanvas;
import unnamed.Smiles;
import unnamed.WaitScreen;
import unnamed.SplashScreen;
import unnamed.ConnectionState;
import unnamed.CellIdProbe;

public final class MainCanvas extends Canvas implements Runnable, PlayerListener
{
  /**
   * Static fields initialise in textual order, so this runs before primaryScreen and
   * secondaryScreen are assigned. Index 0 builds a new SplashScreen and does not touch them, so
   * the first frames paint that splash until a screen switch.
   */
  private static BaseCanvas currentScreen = createScreen(0);
  /**
   * Set by the constructor. playSound registers it as the listener of every player it creates.
   */
  public static MainCanvas instance = null;

  /**
   * Updated on every key press and on each auto-repeat. run measures the time since this value to
   * decide when a held key repeats.
   */
  public static long lastInputTime = System.currentTimeMillis();
  public final Calendar calendar = Calendar.getInstance();
  /**
   * Used as a stack: addDialog pushes onto the end, paint shows only the last element, and
   * keyPressed removes entries while holding this vector's lock.
   */
  public static final Vector dialogs = new Vector();
  /**
   * Flipped by two '*' presses in a row. While it is true, paint draws nothing and keyPressed
   * stores no key for the screen.
   */
  private boolean locked = false;
  /**
   * The run loop tests this once per pass. stopRunning or the exit sequence clears it, and the
   * loop then ends after the current pass.
   */
  private static boolean running = true;
  /**
   * When set, the next pass of run clears it, plays clip 3, waits 2 s and then calls
   * Yapp.instance.shutdown, all on the loop thread.
   */
  public static boolean exitPending = false;
  /**
   * Holds "HH:MM", rebuilt once a second by run. The footer centre shows it when no other text
   * replaces it.
   */
  private static String clockText = "";
  /**
   * Values 0 to 2 count whole seconds of pause before a long title starts to move. Above 2, run
   * adds one per pass. drawScrollingText hands back 0 once a full back-and-forth is done.
   */
  private static int scrollTick = 0;
  /**
   * Left edge of the indeterminate progress block and its signed step, in pixels per drawn frame.
   * drawProgressLayout flips the sign at either end.
   */
  private static int progressBlockX = 0;
  private static int progressBlockStep = 2;
  private int lastScreenType = 0;
  /**
   * Starts at 0, so the first pass of run does the once-per-second work at once and fills
   * clockText straight away.
   */
  private long lastClockUpdate = 0L;
  /**
   * Each armed flag waits for the second press of its pair. The timers count down in whole seconds
   * in run, and when starTimer reaches 0, starPending is cleared. hashPending has no timer and is
   * cleared only by a different key.
   */
  private boolean starPending = false;
  private boolean hashPending = false;
  private int starTimer = 0;
  /**
   * 0 means idle, 1 means the next key becomes the left soft key code, and 2 means it becomes the
   * right one. When keyTimer reaches 0 in run, the stage falls back to 0, which abandons a
   * half-finished capture after about 5 s.
   */
  private int keyStage = 0;
  private int keyTimer = 0;
  /**
   * Both fields are written on the event thread and read by the run thread, hence volatile.
   * pendingKey is a fresh press not yet delivered. heldKey is the key still down, which drives
   * auto-repeat until keyReleased clears it.
   */
  private volatile int heldKey = 0;
  private volatile int pendingKey = 0;
  /**
   * The dialog drawn on top by the last painted frame. keyPressed sends every key to it while it
   * is set. It changes only when paint actually repaints.
   */
  private Dialog activeDialog = null;
  /**
   * 500 ms before a held key first repeats. run lowers it to 100 ms after each repeat, and
   * keyReleased restores 500.
   */
  private int repeatDelay = 500;
  /**
   * Cycles 0, 1, 2, 3 once a second while defaultScreen.awaitingReply is true. Otherwise it stays
   * at 0.
   */
  private static int frameCounter = 0;
  public static int screenWidth = 0;
  public static int screenHeight = 0;
  /**
   * Index into fonts. selectFont(true) reads the entry after it for bold.
   */
  private static short fontSize = 0;
  /**
   * Built by loadFonts. Every text, height and layout helper below indexes this array, so
   * loadFonts must run first.
   */
  private static Font[] fonts;
  public static int spaceWidth = 0;
  public static int colorScheme = 0;
  public static Image buttonNormal;
  public static Image buttonFocused;
  public static Image buttonTall;
  public static Image buttonTallAlt;
  public static Image panelFrame;
  public static Image panelFrameAlt;
  public static Image scrollbarTrack;
  public static Image scrollbarThumb;
  public static Image headerBar = null;
  public static Image footerBar = null;
  public static Image splashImage = null;
  public static Image yappLogo = null;
  private static Image logoLarge = null;
  private static Image logoConnectedLarge = null;
  public static Image arrowRight;
  public static Image arrowRightFocus;
  public static Image arrowDown;
  public static Image arrowDownFocus;
  public static Image tabBar;
  public static Image textButtonImage;
  public static Image textButtonSmall;
  /**
   * Opened by loadRecords and set to null by closeRecords. writeRecord writes nothing while it is
   * null, and readRecord expects it to be open.
   */
  private static RecordStore recordStore = null;
  /**
   * A key's position in this array selects its tag from recordTags at the same index, so both
   * arrays must keep the same order and length. Keys are matched only as whole strings.
   */
  private static String[] recordKeys = { "M:YAPP-UIN", "M:YAPP-PWD", "S:FONT-SIZE", "S:SOFT-LEFT", "S:SOFT-RIGHT", "S:LIGHT-CONTROL", "B:WEBPAGE", "S:SCHEME", "B:BOOK", "S:SOUND", "S:VIBRO", "M:MESSENGER1-UIN", "M:MESSENGER1-PWD", "M:MESSENGER2-UIN", "M:MESSENGER2-PWD", "B:POSITION", "S:MESSENGER-HIDEOFFLINE", "S:MESSENGER0-NOGROUPS", "S:MESSENGER1-NOGROUPS", "S:MESSENGER2-NOGROUPS", "S:PIM", "S:CAP-FORMAT", "S:MESSENGER-SHOWUINS", "B:SCR-SPEED" };
  // tag byte stored as the first byte of each record, one per key above
  private static byte[] recordTags = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24 };
  /**
   * Six in-memory clips filled by loadSounds. A slot whose resource could not be read stays null,
   * and playSound then plays nothing for it.
   */
  private static byte[][] soundClips;
  private static String soundExtension = "";
  /**
   * The single live player. playSound tears it down before starting another, and playerUpdate sets
   * it to null once the player stops, ends or closes.
   */
  private static Player soundPlayer;
  private static boolean soundsLoaded = false;

  /**
   * The two long-lived browser screens. defaultScreen points at one of them; run polls that one
   * for repaint and scroll animation, and switchScreen moves the pointer when either is selected.
   */
  public static final BrowserScreen primaryScreen = new BrowserScreen();
  public static final BrowserScreen secondaryScreen = new BrowserScreen();
  public static BrowserScreen defaultScreen = null;

  public boolean repaintPending = false;

  /**
   * Registers the instance, makes secondaryScreen the default, switches to full screen and starts
   * the loop thread. If either soft key code is still 0, for example because loadRecords found
   * none stored, DeviceUtil.initSoftKeys is asked for them.
   */
  public MainCanvas()
  {
    instance = this;
    defaultScreen = secondaryScreen;
    setFullScreenMode(true);
    // The thread starts before the soft key check below, so its first passes may run before
    // DeviceUtil.initSoftKeys has set the codes.
    new Thread(this).start();
    if ((AppConfig.leftSoftKey == 0) || (AppConfig.rightSoftKey == 0))
      DeviceUtil.initSoftKeys();
  }

  /**
   * addDialog sets no repaint flag, so a new dialog shows up at the latest on the next
   * once-per-second pass of run, which marks defaultScreen for repaint.
   */
  public static void addDialog(String title, String message, byte iconIndex)
  {
    dialogs.addElement(new Dialog(title, message, iconIndex));
  }

  /**
   * While the key lock is on, paint draws nothing. Otherwise the screen is repainted only when
   * the default or the current screen asks for it, and both flags are cleared here so repeated
   * repaint() calls stay cheap.
   */
  protected final void paint(Graphics g)
  {
    if (!this.locked)
    {
      int screenType;
      // A change of screen type resets the title scroll, so the new title starts from its left edge.
      if ((screenType = currentScreen.getScreenType()) != this.lastScreenType)
      {
        this.lastScreenType = screenType;
        scrollTick = 0;
      }
      if (defaultScreen.needsRepaint || currentScreen.needsRepaint)
      {
        defaultScreen.needsRepaint = false;
        currentScreen.needsRepaint = false;
        currentScreen.paint(g);
        if (dialogs.size() > 0)
        {
          // The newest dialog covers the screen and is remembered, so the next key press goes to
          // it instead of the screen.
          this.activeDialog = ((Dialog)dialogs.lastElement());
          this.activeDialog.paint(g);
          return;
        }
        // With no dialog left, activeDialog is cleared and keys flow back to the current screen.
        this.activeDialog = null;
      }
    }
  }

  /**
   * Draws the common header (logo plus scrolling title), the footer with both soft key labels, and
   * a centred text. An empty overrideClock shows the current time instead. overrideClock must not
   * be null, because equals is called on it. The hideCentre and showProgress parameters have no
   * effect here.
   */
  public static void drawMainLayout(Graphics g, String title, String softKeyLeft, String softKeyRight, boolean hideCentre, String overrideClock, boolean showProgress)
  {
    g.drawImage(headerBar, 0, 0, 20);
    // Gap between the logo and the right edge, scaled to the screen. On 240 x 320 it is (240 +
    // 320) / 20 = 28 px.
    int offset = (screenWidth + screenHeight) / 20;
    // The shift binds more loosely than the subtraction, so this is (header height - logo height)
    // / 2, which centres the logo vertically. The connected logo's height is used for both logos.
    int ly = headerBar.getHeight() - logoConnectedLarge.getHeight() >> 1;
    if (ConnectionState.connected)
      g.drawImage(logoConnectedLarge, headerBar.getWidth() - logoConnectedLarge.getWidth() - offset, ly, 20);
    else
      g.drawImage(logoLarge, headerBar.getWidth() - logoLarge.getWidth() - offset, ly, 20);
    // The title may use the header width minus the logo width minus 30 px. The tick returned,
    // possibly reset to 0, is stored back, so the pause-then-scroll cycle carries on from frame to
    // frame.
    scrollTick = drawScrollingText(g, 4, (headerBar.getHeight() - 1 - getFontHeight()) / 2, headerBar.getWidth() - logoConnectedLarge.getWidth() - 30, title, true, Colors.getColor(5), scrollTick, 2);
    g.drawImage(footerBar, 0, getFooterY(), 20);
    drawTextWithFont(g, 3, getTextBaselineY(), softKeyLeft, true, Colors.getColor(51));
    drawTextWithFont(g, getRightAlignX(softKeyRight), getTextBaselineY(), softKeyRight, true, Colors.getColor(51));
    String centerText = overrideClock;
    if (overrideClock.equals(""))
    {
      centerText = clockText;
      // When ContactListScreen.drawBadges reports true, the clock is left out of the centre.
      if (ContactListScreen.drawBadges(g))
        centerText = "";
    }
    if (centerText.length() > 0)
    {
      Font f = selectFont(true);
      // An end of -1 measures the whole string. For example, a 30 px wide "12:05" on a 240 px
      // screen is drawn from x = (240 - 30) / 2 = 105.
      int tw = measureTextRange(centerText, f, 0, -1);
      drawTextWithFont(g, (screenWidth - tw) / 2, getTextBaselineY(), centerText, true, Colors.getColor(51));
    }
  }

  /**
   * Like drawMainLayout, but when hideCentre is false the footer can instead show a progress bar
   * (when showProgress is set); when hideCentre is true the footer centre stays empty. progress
   * is a percentage from 0 to 100; any negative value shows an indeterminate bouncing block. For
   * example, on a 240 px screen with progress 50, the bar is (238 * 50) / 100 = 119 px wide.
   */
  public static void drawProgressLayout(Graphics g, String title, String softKeyLeft, String softKeyRight, boolean hideCentre, int progress, String overrideClock, boolean showProgress)
  {
    g.drawImage(headerBar, 0, 0, 20);
    int offset = (screenWidth + screenHeight) / 20;
    int ly = headerBar.getHeight() - logoConnectedLarge.getHeight() >> 1;
    if (ConnectionState.connected)
      g.drawImage(logoConnectedLarge, headerBar.getWidth() - logoConnectedLarge.getWidth() - offset, ly, 20);
    else
      g.drawImage(logoLarge, headerBar.getWidth() - logoLarge.getWidth() - offset, ly, 20);
    scrollTick = drawScrollingText(g, 4, (headerBar.getHeight() - 1 - getFontHeight()) / 2, headerBar.getWidth() - logoConnectedLarge.getWidth() - 30, title, true, Colors.getColor(5), scrollTick, 2);
    g.drawImage(footerBar, 0, getFooterY(), 20);
    String centerText;
    if (!hideCentre)
    {
      centerText = overrideClock;
      // A null override counts as empty. When there is no progress bar, the branch below replaces
      // it with the clock anyway.
      if (overrideClock == null) centerText = "";
      if (showProgress)
      {
        int barWidth = (screenWidth - 2) * progress / 100;
        g.setColor(Colors.getColor(22));
        if (progress >= 0)
        {
          // A determinate value parks the bouncing block at the left edge and moving right, ready
          // for the next indeterminate phase.
          progressBlockX = 1;
          progressBlockStep = 2;
          g.fillRect(1, screenHeight - footerBar.getHeight(), barWidth, footerBar.getHeight());
        }
        else
        {
          // negative progress: a block bouncing back and forth
          g.fillRect(progressBlockX, screenHeight - footerBar.getHeight(), screenWidth >> 2, footerBar.getHeight());
          // The block is a quarter of the screen wide. On a 240 px screen it is 60 px, and it
          // turns back once its right edge would pass x = 238. The next line turns it again once
          // its left edge would go below x = 1.
          if ((progressBlockStep > 0) && (progressBlockX + progressBlockStep + (screenWidth >> 2) > screenWidth - 2)) progressBlockStep = (-progressBlockStep);
          if ((progressBlockStep < 0) && (progressBlockX + progressBlockStep < 1)) progressBlockStep = (-progressBlockStep);
          progressBlockX += progressBlockStep;
        }
      }
      else
      {
        // The clock, or badges, appear only when no progress bar is shown, because the bar fills
        // the same footer strip.
        centerText = clockText;
        if (ContactListScreen.drawBadges(g)) centerText = "";
      }
      if (centerText.length() > 0)
      {
        Font f = selectFont(true);
        int tw = measureTextRange(centerText, f, 0, -1);
        drawTextWithFont(g, (screenWidth - tw) / 2, getTextBaselineY(), centerText, true, Colors.getColor(51));
      }
    }
    // The left soft key label is hidden while the bar is shown, because the bar starts at x = 1
    // where that label would sit. The right label is always drawn.
    if (!showProgress)
    {
      drawTextWithFont(g, 3, getTextBaselineY(), softKeyLeft, true, Colors.getColor(51));
    }
    drawTextWithFont(g, getRightAlignX(softKeyRight), getTextBaselineY(), softKeyRight, true, Colors.getColor(51));
  }

  /**
   * Runs on the event thread and only records keys; run later delivers them to the screen on its
   * own thread. An open dialog takes every key first. After that, '*' pairs toggle the lock and
   * '#' pairs start capturing the two soft key codes.
   */
  protected final void keyPressed(int keyCode)
  {
    // Restarts the auto-repeat clock, so a held key waits the full repeatDelay before its first
    // repeat.
    lastInputTime = System.currentTimeMillis();
    if (this.activeDialog != null)
    {
      Dialog d = this.activeDialog;
      // a dialog without a hot key closes on any key, otherwise only on its digit key
      boolean clear = !((d.keyCode != -1) && ((keyCode != Canvas.KEY_NUM0) || (d.keyCode != 0)) && ((keyCode != Canvas.KEY_NUM1) || (d.keyCode != 1)) && ((keyCode != Canvas.KEY_NUM2) || (d.keyCode != 2)) && ((keyCode != Canvas.KEY_NUM3) || (d.keyCode != 3)) && ((keyCode != Canvas.KEY_NUM4) || (d.keyCode != 4)) && ((keyCode != Canvas.KEY_NUM5) || (d.keyCode != 5)) && ((keyCode != Canvas.KEY_NUM6) || (d.keyCode != 6)) && ((keyCode != Canvas.KEY_NUM7) || (d.keyCode != 7)) && ((keyCode != Canvas.KEY_NUM8) || (d.keyCode != 8)) && ((keyCode != Canvas.KEY_NUM9) || (d.keyCode != 9)));
      if (clear)
      {
        synchronized (dialogs)
        {
          this.activeDialog = null;
          dialogs.removeElementAt(dialogs.size() - 1);
          defaultScreen.needsRepaint = true;
        }
      }
      else if (this.activeDialog.data != null)
      {
        try
        {
          // Reached only for a dialog with a hot key when some other key was pressed. If the
          // dialog carries data, that data is fed to PacketReader.receiveData first, any exception
          // is ignored, and the dialog closes either way. Without data the dialog stays open and
          // the key is dropped.
          PacketReader.receiveData(this.activeDialog.data);
        }
        catch (Exception e)
        {
        }
        synchronized (dialogs)
        {
          this.activeDialog = null;
          // Removes the dialog captured above by identity, not the last element, in case another
          // dialog was pushed in the meantime.
          dialogs.removeElement(d);
          defaultScreen.needsRepaint = true;
        }
      }return;
    }
    // '*' pressed twice toggles the key lock
    if (keyCode == Canvas.KEY_STAR)
    {
      // The first '*' arms a 5 s window. The second inside it flips the lock and renews the timer,
      // but clears the armed flag, so a third press starts a new pair.
      if (!this.starPending) { this.starPending = true; this.starTimer = 5; }
      else
      {
        this.locked = (!this.locked);
        this.starTimer = 5;
        this.starPending = false;
      }
    }
    else this.starPending = false;
    // Stage 1 takes whatever key comes next as the left soft key code and renews the 5 s window.
    // The key never reaches the screen, because of the early return.
    if (this.keyStage == 1)
    {
      AppConfig.leftSoftKey = keyCode;
      this.keyTimer = 5;
      this.keyStage += 1;
      return;
    }
    // Stage 2 takes the right soft key code, ends the capture and writes both codes to the store.
    if (this.keyStage == 2)
    {
      AppConfig.rightSoftKey = keyCode;
      this.keyStage = 0;
      // kept for the next start, which loadRecords reads
      writeShortRecord("S:SOFT-LEFT", (short) AppConfig.leftSoftKey);
      writeShortRecord("S:SOFT-RIGHT", (short) AppConfig.rightSoftKey);
      return;
    }
    // '#' pressed twice starts capturing the two soft key codes
    if (keyCode == Canvas.KEY_POUND)
    {
      // The second '#' in a row moves keyStage from 0 to 1. The stage checks above return early,
      // so this increment always starts a capture at stage 1.
      if (this.hashPending)
      {
        this.keyStage += 1;
        this.keyTimer = 5;
        this.hashPending = false;
      }
      else
      {
        this.hashPending = true;
      }

    }
    else this.hashPending = false;

    // A half-pressed '*' or '#', a '*' that toggles the lock, and any key while the lock is on,
    // is swallowed and not held, so the lock toggles themselves never reach the screen.
    if ((!this.hashPending) && (!this.starPending) && (!this.locked) && (keyCode != Canvas.KEY_STAR)) this.pendingKey = this.heldKey = keyCode;
  }

  /**
   * Stops auto-repeat and restores the 500 ms first-repeat delay for the next press.
   */
  protected final void keyReleased(int keyCode)
  {
    this.heldKey = 0;
    this.repeatDelay = 500;
  }

  /**
   * Clears the held key, so a key that was down when the canvas was hidden does not keep repeating
   * after it comes back. Full-screen mode is set again when the canvas is shown.
   */
  protected final void showNotify()
  {
    this.heldKey = 0;
    super.setFullScreenMode(true);
    super.showNotify();
  }

  public static void stopRunning()
  {
    running = false;
  }

  /**
   * getGameAction throws IllegalArgumentException for a code that is not a valid key code. Such
   * codes map to 0, so handleKey still receives the raw code.
   */
  private int getKeyAction(int keyCode) {
    int action;
    try { action = getGameAction(keyCode); } catch (Exception e) { action = 0; }
    return action;
  }

  public static BaseCanvas getCurrentScreen()
  {
    return currentScreen;
  }

  public final void run()
  {
    // End time of the previous pass. The difference to the next pass end, including the sleep, is
    // the elapsed time handed to the animation updaters.
    long lastPassEnd = System.currentTimeMillis();
    while (running)
    {
      long frameStart = System.currentTimeMillis();
      // A fresh press is delivered at once. A key still held is delivered again only after
      // repeatDelay has passed since lastInputTime. Nothing is delivered while the canvas is not
      // shown, and the keys stay buffered until it is.
      if (((this.pendingKey != 0) || ((this.heldKey != 0) && (System.currentTimeMillis() - lastInputTime > this.repeatDelay))) && 
        (isShown()))
      {
        int key = this.pendingKey != 0 ? this.pendingKey : this.heldKey;
        // A repeat, not a fresh press: later repeats need only 100 ms. The check runs once per
        // pass, so with 40 ms passes a held key repeats at 0 ms, about 520 ms, then about every
        // 120 ms.
        if (this.pendingKey == 0) { this.repeatDelay = 100; lastInputTime = System.currentTimeMillis(); }
        int gameAction = getKeyAction(key);
        currentScreen.handleKey(key, gameAction);
        // On phoneBrand 5, a release is simulated right after each delivery, so heldKey is cleared
        // and keys never auto-repeat there.
        if (AppConfig.phoneBrand == 5)
        {
          super.keyReleased(this.heldKey);
          keyReleased(this.heldKey);
        }
        this.pendingKey = 0;
      }
      long now = System.currentTimeMillis();
      // Once the pause is over, the title offset advances every pass.
      if (scrollTick > 2) scrollTick += 1;
      if (now - this.lastClockUpdate >= 1000L)
      {
        // During the pause, scrollTick climbs 0, 1, 2, 3 once per second, so a long title rests
        // for about three seconds before moving.
        if (scrollTick <= 2) scrollTick += 1;
        if (this.starTimer > 0) this.starTimer -= 1;
        if (this.starTimer == 0) this.starPending = false;
        if (this.keyTimer > 0) this.keyTimer -= 1;
        if (this.keyTimer == 0) this.keyStage = 0;
        // The prefix increment updates the field before the modulo, giving 1, 2, 3, 0 on
        // successive seconds.
        frameCounter = defaultScreen.awaitingReply ? ++frameCounter % 4 : 0;
        // Forces a repaint once a second, so the footer clock stays current even when nothing else
        // changes.
        defaultScreen.needsRepaint = true;
        this.calendar.setTime(new Date(now));
        int hours = this.calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = this.calendar.get(Calendar.MINUTE);
        // Pads single digits, so 9:05 becomes "09:05".
        String hTxt = hours < 10 ? "0" + hours : new StringBuffer().append("").append(hours).toString();
        String mTxt = minutes < 10 ? ":0" + minutes : ":" + minutes;
        clockText = hTxt + mTxt;
        this.lastClockUpdate = now;
      }
      repaint();
      long frameEnd = System.currentTimeMillis();
      int frameTime = (int)(frameEnd - frameStart);

      // Caps the loop at about 25 passes per second. A pass that already took 40 ms or longer does
      // not sleep.
      if (frameTime < 40) try { Thread.sleep(40 - frameTime); } catch (InterruptedException e) { }

      long passEnd = System.currentTimeMillis();
      // Each updater gets the real time since the previous pass, so the animations keep their
      // speed whatever the frame time.
      if (Smiles.updateAnimations(passEnd - lastPassEnd)) defaultScreen.needsRepaint = true;
      if (defaultScreen.animateScroll(passEnd - lastPassEnd)) defaultScreen.needsRepaint = true;
      if (Yapp.voiceRecorder != null) Yapp.voiceRecorder.updateElapsed(passEnd - lastPassEnd);
      CellIdProbe.update(passEnd - lastPassEnd);
      lastPassEnd = passEnd;
      // Clearing running ends this loop after the pass. The 2 s sleep gives clip 3 time to play
      // before shutdown.
      if (exitPending)
      {
        exitPending = false;
        running = false;
        playSound(3);
        try { Thread.sleep(2000L);
        }
        catch (Exception e) {
        }
        Yapp.instance.shutdown();
      }
    }
  }

  /**
   * Builds three sizes (small = 8, medium = 0, large = 16) in three styles each, in the order
   * plain, bold, underlined. fontSize is used directly as an index into this array, and
   * selectFont(true) uses fontSize + 1 for bold. That works as expected only when fontSize is 0, 3
   * or 6.
   */
  public static void loadFonts()
  {
    int size = Font.SIZE_SMALL;
    fonts = new Font[9];
    fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size);
    fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size);
    fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, size);
    size = Font.SIZE_MEDIUM;
    fonts[3] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size);
    fonts[4] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size);
    fonts[5] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, size);
    size = Font.SIZE_LARGE;
    fonts[6] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size);
    fonts[7] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size);
    fonts[8] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, size);
    // spaceWidth is computed only here, so it reflects the fontSize in force when loadFonts runs.
    spaceWidth = fonts[fontSize].charWidth(' ');
  }

  public static int measureText(String text, Font font) {
    return measureTextRange(text, font, 0, -1);
  }

  // a '\0' char marks a smiley whose index is the following char
  private static int measureTextRange(String text, Font font, int start, int end)
  {
    // A negative start counts from 0. A negative end, or one past the length, means the end of the
    // string. A marker as the last character adds no width.
    int i = start < 0 ? 0 : start;
    if ((end < 0) || (end > text.length())) end = text.length();
    int w = 0;
    while (i < end)
    {
      char ch = text.charAt(i);
      if (ch == 0)
      {
        if (i + 1 < text.length())
        {
          ch = text.charAt(i + 1);
          if ((ch < 0) || (ch > Smiles.count() - 1)) ch = '\0';
          w += Smiles.getWidthAt(ch);
          i++;
        }
      }
      else {
        w += font.charWidth(ch);
      }
      i++;
    }
    return w;
  }

  /**
   * Returns the larger of the font height and the tallest smiley referenced in the text. A marker
   * as the last character ends the scan.
   */
  public static int measureTextHeight(String text, Font font)
  {
    int fh = font.getHeight();
    int i = 0;
    while (i < text.length())
    {
      char c = text.charAt(i);
      if (c == 0)
      {
        if (i + 1 >= text.length()) break;
        c = text.charAt(i + 1);
        if ((c < 0) || (c > Smiles.count() - 1)) c = '\0';
        if (Smiles.getHeightAt(c) > fh) fh = Smiles.getHeightAt(c);
      }
      i++;
    }
    return fh;
  }

  public static int heightOf(Font f)
  {
    return f.getHeight();
  }

  public static int getFontHeight()
  {
    return fonts[fontSize].getHeight();
  }

  /**
   * In MIDP, an anchor of 0 is treated as TOP | LEFT, so (x, y) is the top-left corner of the
   * text.
   */
  public static void drawText(Graphics g, int x, int y, String text)
  {
    g.setColor(Colors.getColor(77));
    g.setFont(fonts[fontSize]);
    g.drawString(text, x, y, 0);
  }

  public static void drawTextColored(Graphics g, int x, int y, String text, int color)
  {
    g.setColor(color);
    g.setFont(fonts[fontSize]);
    g.drawString(text, x, y, 0);
  }

  public static void drawRichText(Graphics g, int x, int y, String text, Font font, int color)
  {
    g.setColor(color);
    g.setFont(font);
    int runStart = 0;
    int offset = 0;
    if (text == null) return;
    while (runStart < text.length())
    {
      int smile = -1;
      int runEnd = text.indexOf('\000', runStart);
      if (runEnd == -1)
      {
        runEnd = text.length();
      }
      else if (runEnd + 1 < text.length())
      {
        smile = text.charAt(runEnd + 1);
        // An index beyond the smiley table draws smiley 0.
        if (smile > Smiles.count() - 1) smile = 0;
      }
      // After a '\0' at the very end of the string, smile stays at -1, so nothing follows the run,
      // and the skip of 2 ends the loop.
      g.drawSubstring(text, runStart, runEnd - runStart, x + offset, y, 0);
      if (smile >= 0)
      {
        offset += measureTextRange(text, font, runStart, runEnd);
        Smiles.draw(g, smile, x + offset, y);
        offset += Smiles.getWidthAt(smile);
      }
      runStart = runEnd + 2;
    }
  }

  public static void drawRichTextClipped(Graphics g, int x, int y, String text, int start, int end, Font font, int color)
  {
    g.setColor(color);
    g.setFont(font);
    int runStart = 0;
    int offset = 0;
    if (text == null) return;
    // end bounds the loop and the final run. A smiley is taken only when its index character lies
    // before end.
    while (runStart < end)
    {
      int smile = -1;
      int runEnd = text.indexOf('\000', runStart);
      if (runEnd == -1)
      {
        runEnd = end;
      }
      else if (runEnd + 1 < end)
      {
        smile = text.charAt(runEnd + 1);
        if ((smile < 0) || (smile > Smiles.count() - 1)) smile = 0;
      }
      g.drawSubstring(text, runStart, runEnd - runStart, x + offset, y, 0);
      if (smile >= 0)
      {
        offset += measureTextRange(text, font, runStart, runEnd);
        Smiles.draw(g, smile, x + offset, y);
        offset += Smiles.getWidthAt(smile);
      }
      runStart = runEnd + 2;
    }
  }

  private static void drawTextWithFont(Graphics g, int x, int y, String text, boolean bold, int color)
  {
    g.setColor(color);
    g.setFont(selectFont(bold));
    g.drawString(text, x, y, 0);
  }

  public static Font getCurrentFont()
  {
    return fonts[fontSize];
  }

  /**
   * Bit 0x40 chooses the proportional face; otherwise bit 0x20 gives the monospace face (value 32)
   * or 0 gives the system face. The low three bits are the MIDP style bits, and the size follows
   * the current font. For example, style 0x21 gives monospace bold.
   */
  public static Font getFontByStyle(byte style)
  {
    int face = (style & 0x40) != 0 ? Font.FACE_PROPORTIONAL : style & 0x20;
    return Font.getFont(face, style & 0x7, fonts[fontSize].getSize());
  }

  public static Font selectFont(boolean bold)
  {
    return fonts[(bold ? fontSize + 1 : fontSize)];
  }

  /**
   * setClip replaces the clip rather than narrowing it, so the caller's clip is saved and restored
   * around the clipped draw. For example, with maxWidth 100 and "..." 9 px wide, the text is cut
   * at 91 px and the dots are drawn at x + 91.
   */
  public static void drawTextEllipsized(Graphics g, int x, int y, int maxWidth, String text, boolean bold, int color)
  {
    int cClipX = g.getClipX();
    int cClipY = g.getClipY();
    int cClipWidth = g.getClipWidth();
    int cClipHeight = g.getClipHeight();

    Font f = selectFont(bold);
    int w = measureTextRange(text, f, 0, -1);
    if (w > maxWidth)
    {
      String ellipsis = "...";
      int w1 = measureTextRange(ellipsis, f, 0, -1);
      g.setClip(x, y, maxWidth - w1, f.getHeight());
      drawTextWithFont(g, x, y, text, bold, color);
      g.setClip(cClipX, cClipY, cClipWidth, cClipHeight);
      drawTextWithFont(g, x + maxWidth - w1, y, ellipsis, bold, color);
    }
    else {
      drawTextWithFont(g, x, y, text, bold, color);
    }
  }
  public static int drawScrollingText(Graphics g, int x, int y, int maxWidth, String text, boolean bold, int color, int tick, int wrapDelay) {
    int cClipX = g.getClipX();
    int cClipY = g.getClipY();
    int cClipWidth = g.getClipWidth();
    int cClipHeight = g.getClipHeight();

    Font f = selectFont(bold);
    int w = measureTextRange(text, f, 0, -1);
    if (w > maxWidth)
    {
      g.setClip(x, y, maxWidth, f.getHeight());
      // The text slides left by up to wDiff pixels. For w = 130 and maxWidth = 100, wDiff is 30:
      // tick 3 gives offset |31 % 60 - 30| = 1, tick 32 gives |60 % 60 - 30| = 30, and the offset
      // then shrinks back toward 0.
      int wDiff = w - maxWidth;
      int offset = 0;
      if (tick > 2)
      {
        // Keeps the frame loop repainting for as long as the text moves.
        defaultScreen.needsRepaint = true;
        // ping-pong offset between 0 and wDiff
        offset = Math.abs((tick - 2 + wDiff) % (wDiff << 1) - wDiff);
        // After one full back-and-forth (in the example, once tick passes 60), tick is reset to 0.
        // The caller stores it, and the three-second pause starts again.
        if (tick > wDiff << 1)
          tick = 0;
      }
      drawTextWithFont(g, x - offset, y, text, bold, color);
      g.setClip(cClipX, cClipY, cClipWidth, cClipHeight);
    }
    else {
      drawTextWithFont(g, x, y, text, bold, color);
    }
    return tick;
  }

  private static void drawGradient(Graphics g, int x, int y, int width, int height, int dir, int length, int colorFrom, int colorTo)
  {
    int aFrom = colorFrom >>> 24;
    int rFrom = colorFrom >>> 16 & 0xFF;
    int gFrom = colorFrom >>> 8 & 0xFF;
    int bFrom = colorFrom & 0xFF;
    int aTo = colorTo >>> 24;
    int rTo = colorTo >>> 16 & 0xFF;
    int gTo = colorTo >>> 8 & 0xFF;
    int bTo = colorTo & 0xFF;
    // Each channel is stepped in 8.8 fixed point, one step per row. From 0x000000 to 0x0000FF over
    // 4 rows, bStep is (255 << 8) / 4 = 16320, which gives blue 0, 63, 127 and 191, so the last
    // row stops short of colorTo. length must be positive, because 0 makes these divisions throw
    // ArithmeticException.
    int aStep = (aTo - aFrom << 8) / length;
    int rStep = (rTo - rFrom << 8) / length;
    int gStep = (gTo - gFrom << 8) / length;
    int bStep = (bTo - bFrom << 8) / length;
    int a = aFrom << 8;
    int r = rFrom << 8;
    int gg = gFrom << 8;
    int b = bFrom << 8;
    for (int i = 0; i < length; i++)
    {
      // Keeps only the integer part of each fixed-point channel and packs it into its byte.
      // setColor ignores the top byte.
      int c = a << 16 & ~0xFFFFFF | r << 8 & 0xFF0000 | gg & 0xFF00 | b >>> 8;
      g.setColor(c);
      g.drawLine(0, y + i, 0 + width, y + i);
      a += aStep;
      r += rStep;
      gg += gStep;
      b += bStep;
    }
  }

  /**
   * Rebuilds every themed image from the current font height, screen size and Colors table, so it
   * needs loadFonts and the screen dimensions first. The images keep the sizes and colours in
   * force at the call. A missing image resource throws IOException.
   */
  public static void reloadGraphics() throws IOException {
    int arrowH = 0;
    int halfH = 0;
    int wide = 0;
    int btnH = 0;
    int panelH = 0;
    int footerH = 0;

    // Bar height is the font height plus a quarter, at least 10 px. A 16 px font gives 20 px.
    btnH = getFontHeight() + getFontHeight() / 4;
    if (btnH < 10) btnH = 10;
    DebugLog.log("reloadGraphics(): 0");
    textButtonImage = Image.createImage("/txt_button.png");
    textButtonSmall = Image.createImage("/txt_button_sm.png");
    tabBar = Image.createImage(screenWidth, btnH);
    DebugLog.log("reloadGraphics(): 0.1");
    Graphics g = tabBar.getGraphics();
    drawGradient(g, 0, 0, screenWidth, btnH, 1, btnH, Colors.getColor(63), Colors.getColor(64));
    g.setColor(Colors.getColor(65));
    g.drawLine(0, 0, screenWidth, 0);
    g.setColor(Colors.getColor(66));
    g.drawLine(0, btnH, screenWidth, btnH);
    // A tab is one third of the screen width, which is also the width of the middle segment of
    // the tab bar.
    MessengerAccount.tabWidth = screenWidth / 3;
    g.setColor(Colors.getColor(67));
    g.fillRect(MessengerAccount.tabWidth, 0, MessengerAccount.tabWidth, btnH);
    g.setColor(Colors.getColor(68));
    g.drawRect(MessengerAccount.tabWidth, 0, MessengerAccount.tabWidth, btnH);
    DebugLog.log("reloadGraphics(): 1");
    Image ar_r = Image.createImage("/ar_r.png");
    // Anchor 6 is VCENTER | LEFT and anchor 10 is VCENTER | RIGHT. With a 240 px screen and 80 px
    // tabs, the right arrow starts at x = 162, just past the middle segment, and the left arrow
    // ends at x = 79, just before it.
    wide = (MessengerAccount.tabWidth << 1) + 2;
    g.drawImage(ar_r, wide, (btnH >> 1) - 1, 6);
    Image ar_l = Image.createImage("/ar_l.png");
    g.drawImage(ar_l, wide - (MessengerAccount.tabWidth + 3), (btnH >> 1) - 1, 10);
    DebugLog.log("reloadGraphics(): 2");
    // Both gradient ends use colour 50, so the header is a flat fill with a colour 2 line on its
    // bottom row.
    headerBar = Image.createImage(screenWidth, btnH);
    g = headerBar.getGraphics();
    drawGradient(g, 0, 0, screenWidth, btnH, 1, btnH, Colors.getColor(50), Colors.getColor(50));
    g.setColor(Colors.getColor(2));
    g.drawLine(0, btnH - 1, screenWidth, btnH - 1);

    // Footer height is the font height plus a sixth, at least 15 px. A 16 px font gives 18 px.
    footerH = getFontHeight() + getFontHeight() / 6;
    if (footerH < 15) footerH = 15;
    footerBar = Image.createImage(screenWidth, footerH);
    g = footerBar.getGraphics();
    drawGradient(g, 0, 0, screenWidth, footerH, 1, footerH, Colors.getColor(5), Colors.getColor(6));
    DebugLog.log("reloadGraphics(): 3");
    // The wide buttons below are 7 px narrower than screenWidth - 1, leaving room for the 7 px
    // scrollbar images.
    wide = screenWidth - 1;

    // The tall button is two text lines plus a quarter line high (36 px for a 16 px font) and is
    // drawn as two gradients, one per half. The diagonal strokes and the colour 50 pixels below
    // trim its four corners.
    panelH = (getFontHeight() << 1) + getFontHeight() / 4;
    buttonTall = Image.createImage(wide - 7, panelH);
    g = buttonTall.getGraphics();
    halfH = buttonTall.getHeight() >> 1;
    drawGradient(g, 0, 0, screenWidth, halfH, 1, halfH, Colors.getColor(10), Colors.getColor(11));
    drawGradient(g, 0, halfH, screenWidth, halfH, 1, halfH, Colors.getColor(12), Colors.getColor(13));
    g.setColor(Colors.getColor(14));
    g.drawRect(0, -1, wide - 7 - 2, panelH);
    g.drawLine(0, 0 + 1, 0 + 2, 0 - 1);
    g.drawLine(wide - 7 - 1 - 3, 0 - 1, wide - 7 - 1 - 1, 0 + 1);
    g.drawLine(0, panelH - 3, 0 + 3, panelH - 1);
    g.drawLine(wide - 7 - 1 - 3, panelH - 1, wide - 7 - 1 - 1, panelH - 3);
    g.setColor(Colors.getColor(10));
    g.drawLine(0, 0, 0 + 1, 0 - 1);
    g.drawLine(wide - 7 - 1 - 2, 0 - 1, wide - 7 - 1, 0 + 1);
    g.drawLine(0, panelH - 2, 0 + 1, panelH - 1);
    g.drawLine(wide - 7 - 1 - 2, panelH - 1, wide - 7 - 1 - 1, panelH - 2);
    g.setColor(Colors.getColor(50));
    g.drawLine(0, 0, 0, 0);
    g.drawLine(wide - 7 - 2, 0, wide - 7 - 2, 0);
    g.drawLine(0, panelH - 1, 0, panelH - 1);
    g.drawLine(wide - 7 - 2, panelH - 1, wide - 7 - 2, panelH - 1);
    DebugLog.log("reloadGraphics(): 4");

    panelH = (getFontHeight() << 1) + getFontHeight() / 4;
    // One pixel taller than buttonTall and filled with a single gradient over the full height.
    buttonTallAlt = Image.createImage(wide - 7, panelH + 1);
    g = buttonTallAlt.getGraphics();
    halfH = buttonTallAlt.getHeight() >> 1;
    drawGradient(g, 0, 0, screenWidth, buttonTallAlt.getHeight(), 1, buttonTallAlt.getHeight(), Colors.getColor(17), Colors.getColor(20));
    g.setColor(Colors.getColor(21));
    g.drawRect(0, 0, wide - 7 - 1, panelH + 1);
    g.drawLine(0, 0 + 2, 0 + 2, 0);
    g.drawLine(wide - 7 - 1 - 3, 0, wide - 7 - 1 - 1, 0 + 2);
    g.drawLine(0, panelH - 2, 0 + 3, panelH);
    g.drawLine(wide - 7 - 1 - 3, panelH, wide - 7 - 1 - 1, panelH - 2);
    g.setColor(Colors.getColor(18));
    g.drawLine(0, 0 + 1, 0 + 1, 0);
    g.drawLine(wide - 7 - 1 - 2, 0, wide - 7 - 1, 0 + 2);
    g.drawLine(0, panelH - 1, 0 + 1, panelH);
    g.drawLine(wide - 7 - 1 - 2, panelH, wide - 7 - 1 - 1, panelH - 1);
    g.setColor(Colors.getColor(50));
    g.drawLine(0, 0, 0, 0);
    g.drawLine(wide - 7 - 2, 0, wide - 7 - 2, 0);
    g.drawLine(0, panelH, 0, panelH);
    g.drawLine(wide - 7 - 2, panelH, wide - 7 - 2, panelH);
    DebugLog.log("reloadGraphics(): 5");

    panelH = getFontHeight() + getFontHeight() / 4;
    // One text line plus a quarter high, built the same way as buttonTall with its own colours.
    buttonNormal = Image.createImage(wide - 7, panelH);
    g = buttonNormal.getGraphics();
    halfH = buttonNormal.getHeight() >> 1;
    drawGradient(g, 0, 0, screenWidth, halfH, 1, halfH, Colors.getColor(24), Colors.getColor(25));
    drawGradient(g, 0, halfH, screenWidth, halfH, 1, halfH, Colors.getColor(26), Colors.getColor(27));
    g.setColor(Colors.getColor(28));
    g.drawRect(0, -1, wide - 7 - 2, panelH);
    g.drawLine(0, 0 + 1, 0 + 2, 0 - 1);
    g.drawLine(wide - 7 - 1 - 3, 0 - 1, wide - 7 - 1 - 1, 0 + 1);
    g.drawLine(0, panelH - 3, 0 + 2, panelH - 1);
    g.drawLine(wide - 7 - 1 - 3, panelH - 1, wide - 7 - 1 - 1, panelH - 3);
    g.setColor(Colors.getColor(24));
    g.drawLine(0, 0, 0 + 1, 0 - 1);
    g.drawLine(wide - 7 - 1 - 2, 0 - 1, wide - 7 - 1, 0 + 1);
    g.drawLine(0, panelH - 2, 0 + 1, panelH - 1);
    g.drawLine(wide - 7 - 1 - 2, panelH - 1, wide - 7 - 1 - 1, panelH - 2);
    g.setColor(Colors.getColor(50));
    g.drawLine(0, 0, 0, 0);
    g.drawLine(wide - 7 - 2, 0, wide - 7 - 2, 0);
    g.drawLine(0, panelH - 1, 0, panelH - 2);
    g.drawLine(wide - 7 - 2, panelH - 1, wide - 7 - 2, panelH - 1);
    DebugLog.log("reloadGraphics(): 6");

    panelH = getFontHeight() + getFontHeight() / 4;
    // One pixel taller than buttonNormal, with the same corner treatment in the focus colours.
    buttonFocused = Image.createImage(wide - 7, panelH + 1);
    g = buttonFocused.getGraphics();
    halfH = buttonFocused.getHeight() >> 1;
    drawGradient(g, 0, 0, screenWidth, halfH, 1, halfH, Colors.getColor(30), Colors.getColor(31));
    drawGradient(g, 0, halfH, screenWidth, halfH, 1, halfH, Colors.getColor(32), Colors.getColor(33));
    g.setColor(Colors.getColor(34));
    g.drawRect(0, 0, wide - 7 - 2, panelH);
    g.drawLine(0, 0 + 2, 0 + 2, 0);
    g.drawLine(wide - 7 - 1 - 3, 0, wide - 7 - 1 - 1, 0 + 2);
    g.drawLine(0, panelH - 2, 0 + 2, panelH);
    g.drawLine(wide - 7 - 1 - 3, panelH, wide - 7 - 1 - 1, panelH - 2);
    g.setColor(Colors.getColor(31));
    g.drawLine(0, 0 + 1, 0 + 1, 0);
    g.drawLine(wide - 7 - 1 - 2, 0, wide - 7 - 1, 0 + 2);
    g.drawLine(0, panelH - 1, 0 + 1, panelH);
    g.drawLine(wide - 7 - 1 - 2, panelH, wide - 7 - 1 - 1, panelH - 1);
    g.setColor(Colors.getColor(50));
    g.drawLine(0, 0, 0, 0);
    g.drawLine(wide - 7 - 2, 0, wide - 7 - 2, 0);
    g.drawLine(0, panelH, 0, panelH);
    g.drawLine(wide - 7 - 2, panelH, wide - 7 - 2, panelH);
    DebugLog.log("reloadGraphics(): 7");

    panelH = getFontHeight() + getFontHeight() / 4;
    // The panel frames are one pixel narrower than the buttons: screenWidth - 9 in total.
    wide = screenWidth - 2;
    panelFrame = Image.createImage(wide - 7, panelH);
    g = panelFrame.getGraphics();
    g.setColor(Colors.getColor(36));
    g.fillRect(0, 0, wide - 7, panelH);
    g.setColor(Colors.getColor(37));
    g.drawRect(0, 0, wide - 7 - 1, panelH - 1);
    g.setColor(Colors.getColor(37));
    g.drawLine(0, 0 + 2, 0 + 2, 0);
    g.drawLine(wide - 7 - 3, 0, wide - 7, 0 + 2);
    g.drawLine(0, panelH - 3, 0 + 2, panelH);
    g.drawLine(wide - 7 - 3, panelH - 1, wide - 7, panelH - 3);
    g.setColor(Colors.getColor(50));
    g.drawLine(0, 0, 0, 0);
    g.drawLine(wide - 7 - 1, 0, wide - 7 - 1, 0);
    g.drawLine(0, panelH, 0, panelH - 1);
    g.drawLine(wide - 7 - 1, panelH - 1, wide - 7 - 1, panelH - 1);
    DebugLog.log("reloadGraphics(): 8");

    panelH = getFontHeight() + getFontHeight() / 4;
    panelFrameAlt = Image.createImage(wide - 7, panelH);
    g = panelFrameAlt.getGraphics();
    g.setColor(Colors.getColor(39));
    g.fillRect(0, 0, wide - 7, panelH);
    g.setColor(Colors.getColor(40));
    g.drawRect(0, 0, wide - 7 - 1, panelH - 1);
    g.setColor(Colors.getColor(41));
    g.drawRect(1, 1, wide - 7 - 3, panelH - 3);
    g.setColor(Colors.getColor(40));
    g.drawLine(0, 0 + 2, 0 + 2, 0);
    g.drawLine(wide - 7 - 3, 0, wide - 7, 0 + 2);
    g.drawLine(0, panelH - 3, 0 + 2, panelH);
    g.drawLine(wide - 7 - 3, panelH - 1, wide - 7, panelH - 3);
    g.setColor(Colors.getColor(50));
    g.drawLine(0, 0, 0, 0);
    g.drawLine(wide - 7 - 1, 0, wide - 7 - 1, 0);
    g.drawLine(0, panelH, 0, panelH - 1);
    g.drawLine(wide - 7 - 1, panelH - 1, wide - 7 - 1, panelH - 1);
    DebugLog.log("reloadGraphics(): 9");

    // Right arrows are squares of half the font height. The triangle points right from the left
    // edge to the centre, so it uses only the left half of the image.
    int size = getFontHeight() / 2;
    wide = size;
    arrowH = size;
    arrowRight = Image.createImage(wide, arrowH);
    g = arrowRight.getGraphics();
    g.setColor(Colors.getColor(42));
    g.fillRect(0, 0, wide, arrowH);
    g.setColor(Colors.getColor(48));
    g.fillTriangle(0, 0, 0, arrowH, wide / 2, arrowH / 2);
    size = getFontHeight() / 2;
    wide = size;
    arrowH = size;
    arrowRightFocus = Image.createImage(wide, arrowH);
    g = arrowRightFocus.getGraphics();
    g.setColor(Colors.getColor(45));
    g.fillRect(0, 0, wide, arrowH);
    g.setColor(Colors.getColor(48));
    g.fillTriangle(0, 0, 0, arrowH, wide / 2, arrowH / 2);
    size = getFontHeight() / 2;
    // Down arrows round their size down to an even number, so the apex at wide / 2 falls on a
    // whole pixel. A 15 px font gives 7 x 7 right arrows and 6 x 6 down arrows.
    wide = size - size % 2;
    arrowH = size - size % 2;
    arrowDown = Image.createImage(wide, arrowH);
    g = arrowDown.getGraphics();
    g.setColor(Colors.getColor(36));
    g.fillRect(0, 0, wide, arrowH);
    g.setColor(Colors.getColor(48));
    g.fillTriangle(0, 0, wide, 0, wide / 2, arrowH / 2);
    DebugLog.log("reloadGraphics(): 10");
    size = getFontHeight() / 2;
    wide = size - size % 2;
    arrowH = size - size % 2;
    arrowDownFocus = Image.createImage(wide, arrowH);
    g = arrowDownFocus.getGraphics();
    g.setColor(Colors.getColor(39));
    g.fillRect(0, 0, wide, arrowH);
    g.setColor(Colors.getColor(48));
    g.fillTriangle(0, 0, wide, 0, wide / 2, arrowH / 2);
    DebugLog.log("reloadGraphics(): 11");

    // Both scrollbar images are 7 px wide and the full screen height: the track is one centred
    // line, and the thumb a 3 px bar from x = 2.
    scrollbarTrack = Image.createImage(7, screenHeight);
    g = scrollbarTrack.getGraphics();
    g.setColor(Colors.getColor(54));
    g.drawLine(scrollbarTrack.getWidth() / 2, 0, scrollbarTrack.getWidth() / 2, screenHeight);
    DebugLog.log("reloadGraphics(): 12");
    scrollbarThumb = Image.createImage(7, screenHeight);
    g = scrollbarThumb.getGraphics();
    g.setColor(Colors.getColor(53));
    g.fillRect(2, 0, 7 - 4, screenHeight);
    DebugLog.log("reloadGraphics(): 13");
    // The header helpers read both logos, so drawMainLayout and drawProgressLayout can run only
    // after this method has finished once.
    logoConnectedLarge = Image.createImage("/logo_connected_large.png");
    logoLarge = Image.createImage("/logo_large.png");
    // As in setCurrentScreen, setExpanded is called only after headerBar has been rebuilt.
    primaryScreen.setExpanded(false);
    secondaryScreen.setExpanded(false);
    DebugLog.log("reloadGraphics(): 14");
  }

  /**
   * Loads the settings once, opening or creating the store if needed. The soft key codes are read
   * first. On an empty store, UIN and PWD are taken from the application properties instead. If
   * the store throws, or any stored value fails to parse, the whole store is closed, deleted and
   * opened again empty, so the next start begins with defaults.
   */
  public static void loadRecords() {
    if (recordStore == null)
      try
      {
        // The second argument creates the store on first start, which is the empty case below.
        recordStore = RecordStore.openRecordStore("Yapp!", true);
        if (recordStore.getNumRecords() > 0)
        {
          byte[] theRec;
          // The right soft key code is read only when a left one is stored.
          if ((theRec = readRecord("S:SOFT-LEFT")) != null)
          {
            AppConfig.leftSoftKey = Short.parseShort(new String(theRec));
            if ((theRec = readRecord("S:SOFT-RIGHT")) != null)
              AppConfig.rightSoftKey = Short.parseShort(new String(theRec));
          }
          // Every known key is read, but only those handled below change settings. B:SCR-SPEED
          // must be a single byte that indexes BrowserScreen.scrollSpeeds. A byte outside that
          // table throws ArrayIndexOutOfBoundsException, which the catch below handles like a
          // parse failure.
          for (int i = 0; i < recordKeys.length; i++)
            if ((theRec = readRecord(recordKeys[i])) != null)
              if (recordKeys[i].equals("M:YAPP-UIN"))
              {
                // An empty UIN record is skipped, so the default uin stays in place.
                if (new String(theRec).equals("")) continue;
                AppConfig.uin = Integer.parseInt(new String(theRec));
              }
              else if (recordKeys[i].equals("M:YAPP-PWD"))
              {
                AppConfig.password = new String(theRec);
              }
              else if (recordKeys[i].equals("S:FONT-SIZE"))
              {
                fontSize = Short.parseShort(new String(theRec));
              }
              else if (recordKeys[i].equals("S:LIGHT-CONTROL"))
              {
                // Light control is on only when the stored value is 1 and the
                // microedition.platform string lacks the excluded name checked here.
                LightControl.active = (Short.parseShort(new String(theRec)) == 1) && (System.getProperty("microedition.platform").indexOf("SAGEM") <= -1);
              }
              else if (recordKeys[i].equals("S:SCHEME"))
              {
                colorScheme = Integer.parseInt(new String(theRec));
              }
              else if (recordKeys[i].equals("S:SOUND"))
              {
                AppConfig.soundOn = Short.parseShort(new String(theRec)) == 1;
              }
              else
                if ((recordKeys[i].equals("B:SCR-SPEED")) && (theRec.length == 1))
                BrowserScreen.scrollSpeed = BrowserScreen.scrollSpeeds[theRec[0]];
        }
        else
        {
          // Only on an empty store: the UIN and PWD application properties give the first
          // credentials. PWD is read only when UIN is present.
          String UIN = Yapp.instance.getAppProperty("UIN");
          if (UIN != null)
          {
            AppConfig.uin = Integer.parseInt(UIN);
            AppConfig.password = Yapp.instance.getAppProperty("PWD");
          }
        }
      }
      catch (Exception e)
      {
        try
        {
          if (recordStore != null)
          {
            // RMS refuses to delete a store that this suite still has open, so the store is closed
            // first.
            recordStore.closeRecordStore();
          }

          RecordStore.deleteRecordStore("Yapp!");
          recordStore = RecordStore.openRecordStore("Yapp!", true);
        }
        catch (Exception ignored)
        {
        }
      }
  }

  /**
   * The field becomes null even if closing throws, so the next loadRecords opens the store again.
   */
  public static void closeRecords()
  {
    try {
      if (recordStore != null)
      {
        recordStore.closeRecordStore();
      }
    }
    catch (Exception e)
    {
    }
    recordStore = null;
  }

  /**
   * Looks the key up in recordKeys and enumerates the records that a RecordTypeFilter built from
   * its tag byte matches. It returns the first one without its tag byte. An unknown key, no
   * matching record, or a RecordStoreException all return null.
   */
  public static byte[] readRecord(String key)
  {
    int recordType;
    if ((recordType = indexOfKey(key)) == -1) return null;
    try
    {
      RecordEnumeration re;
      if ((re = recordStore.enumerateRecords(new RecordTypeFilter(recordTags[recordType]), null, false)).numRecords() > 0)
      {
        byte[] record;

        record = re.nextRecord();
        re.destroy();
        // The payload passes through a String in the default encoding, so text written with
        // getBytes() reads back as written.
        return new String(record, 1, record.length - 1).getBytes();
      }
      re.destroy();
    }
    catch (RecordStoreException e)
    {
    }
    return null;
  }

  /**
   * A linear search. The returned position also indexes recordTags.
   */
  private static int indexOfKey(String key)
  {
    for (int i = 0; i < recordKeys.length; i++)
      if (recordKeys[i].equals(key))
        return i;
    return -1;
  }

  /**
   * Returns true without writing when key or data is null, when the store is closed, or when the
   * key is unknown. Returns false only if the store throws. An existing record with the same tag
   * is overwritten in place, so each key keeps at most one record.
   */
  public static boolean writeRecord(String key, byte[] data)
  {
    boolean ok = true;
    if ((key == null) || (data == null)) return ok;
    try
    {
      int recordType;
      if ((recordStore != null) && ((recordType = indexOfKey(key)) != -1))
      {
        RecordEnumeration re = recordStore.enumerateRecords(new RecordTypeFilter(recordTags[recordType]), null, false);
        // The stored form is the tag byte followed by the data. writeShortRecord("S:SOFT-LEFT",
        // (short) -6) stores {4, '-', '6'}, since that key sits at position 3 and recordTags[3] is
        // 4.
        byte[] out = new byte[data.length + 1];
        out[0] = recordTags[recordType];
        System.arraycopy(data, 0, out, 1, data.length);
        if (re.numRecords() > 0)
        {
          // The first record with this tag is overwritten, so repeated writes never add a second
          // record for the key.
          int id = re.nextRecordId();
          recordStore.setRecord(id, out, 0, out.length);
        }
        else
        {
          recordStore.addRecord(out, 0, out.length);
        }
        re.destroy();
      }
    }
    catch (Exception e)
    {
      ok = false;
    }
    return ok;
  }

  /**
   * The value is stored as decimal text, which readShortRecord and loadRecords parse back.
   */
  public static boolean writeShortRecord(String key, short value)
  {
    return writeRecord(key, Integer.toString(value).getBytes());
  }

  /**
   * Returns 0 when nothing is stored. Text that is not a number throws NumberFormatException to
   * the caller.
   */
  public static short readShortRecord(String key)
  {
    byte[] value;
    if ((value = readRecord(key)) == null) return 0;
    return Short.parseShort(new String(value));
  }
  /**
   * Reads /s0.amr through /s5.amr into memory byte by byte. getResourceAsStream returns null for a
   * missing resource, and the resulting exception leaves that slot null. soundsLoaded is set even
   * if some or all clips failed.
   */
  public static void loadSounds() { soundExtension = ".amr";
    soundClips = new byte[6][];
    for (int i = 0; i < 6; i++)
      try
      {
        InputStream is = MainCanvas.class.getResourceAsStream(new StringBuffer().append("/s").append(i).append(soundExtension).toString());
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int b;
        while ((b = is.read()) != -1) output.write(b);
        output.flush();
        is.close();
        soundClips[i] = output.toByteArray();
      }
      catch (Exception e)
      {
      }

    soundsLoaded = true; }

  /**
   * Plays a clip only when sounds are loaded and enabled (AppConfig.soundOn), and the
   * index is below 6. Any previous player is torn down first, so only one clip plays at a time.
   */
  public static void playSound(int sound)
  {
    if ((soundClips == null) || (!AppConfig.soundOn) || (!soundsLoaded) || (sound >= soundClips.length))
      return;
    try
    {
      if (soundPlayer != null)
      {
        // The old player is stopped, deallocated and closed first, so a new clip cuts off the
        // previous one.
        soundPlayer.stop();
        soundPlayer.deallocate();
        soundPlayer.close();
      }
      if (soundClips[sound] != null)
      {
        soundPlayer = Manager.createPlayer(new ByteArrayInputStream(soundClips[sound]), "audio/amr");
        // The listener closes the player when the clip stops or ends, releasing it without a later
        // playSound call.
        soundPlayer.addPlayerListener(instance);
        soundPlayer.setLoopCount(1);
        soundPlayer.realize();
        soundPlayer.prefetch();
        VolumeControl volumeControl;
        // VolumeControl levels run from 0 to 100, so 50 is half volume. A player without the
        // control plays at its default level.
        if ((volumeControl = (VolumeControl)soundPlayer.getControl("VolumeControl")) != null)
          volumeControl.setLevel(50);
        soundPlayer.start();
      }
    }
    catch (Exception e)
    {
      DebugLog.log(new StringBuffer().append("playSound:\n").append(e.toString()).append("\n").append(e.getMessage()).toString());
    }
    catch (OutOfMemoryError e) {
    }
  }
  public static void vibrate() {
    // Vibrates for 250 ms, and only while notifyEnabled is set.
    if (AppConfig.notifyEnabled)
      Yapp.display.vibrate(250);
  }

  /**
   * Falls back to the default browser screen while currentScreen is null.
   */
  public static BaseCanvas getActiveScreen()
  {
    return currentScreen == null ? defaultScreen : currentScreen;
  }

  /**
   * A null screen is logged and ignored, so the current screen stays.
   */
  public static void setCurrentScreen(BaseCanvas screen)
  {
    DebugLog.log(new StringBuffer().append("setCurrentScreen screen = ").append(screen).toString());
    if (screen != null) {
      // the content area starts below the header, whose height is known only now
      screen.setExpanded(screen.isExpanded());
      currentScreen = screen;
    }
  }

  /**
   * When the new screen is one of the two shared browser screens, defaultScreen follows it. Other
   * screens leave defaultScreen as it was.
   */
  public static void switchScreen(int index)
  {
    BaseCanvas sc = createScreen(index);
    DebugLog.log(new StringBuffer().append("setCurrentScreen sc = ").append(sc).toString());
    setCurrentScreen(sc);
    if (sc == primaryScreen) defaultScreen = primaryScreen; else if (sc == secondaryScreen) defaultScreen = secondaryScreen;
  }

  /**
   * Returns to whichever browser screen is the default.
   */
  public static void refreshScreen() {
    setCurrentScreen(defaultScreen);
  }

  /**
   * Indexes 0, 2 and 5 build a new screen on each call, while 1 and 11 return the shared browser
   * screens. Indexes 4, 6, 7 and 8 throw inside the try, so the catch turns them into null, the
   * same as any unlisted index.
   */
  private static BaseCanvas createScreen(int index) {
    DebugLog.log(new StringBuffer().append("getInstanceOfScreen ").append(index).toString());
    try
    {
      switch (index)
      {
      case 0:
        return new SplashScreen();
      case 1:
        return secondaryScreen;
      case 2:
        return new ContactListScreen();
      case 4:
        throw new Exception("ПАЖОЩ!!! Смотри код!!!");
      case 5:
        return new WaitScreen();
      case 6:
        throw new Exception("ПАЖОЩ!!! Смотри код!!!");
      case 7:
        throw new Exception("ПАЖОЩ!!! Смотри код!!!");
      case 8:
        throw new Exception("ПАЖОЩ!!! Смотри код!!!");
      case 11:
        return primaryScreen;
      }
    }
    catch (Exception e)
    {
    }
    return null;
  }

  public static void setFontSize(short size)
  {
    fontSize = size;
  }

  public static short getFontSize()
  {
    return fontSize;
  }

  /**
   * Events are compared by reference with the PlayerListener constants. On STOPPED or END_OF_MEDIA
   * the player is closed and the field cleared, so playSound does not tear it down a second time.
   * CLOSED only clears the field.
   */
  public final void playerUpdate(Player player, String event, Object eventData) {
    DebugLog.log(new StringBuffer().append("player event: ").append(event).toString());
    if ((event == PlayerListener.STOPPED) || (event == PlayerListener.END_OF_MEDIA))
    {
      player.close();
      soundPlayer = null;
      DebugLog.log("player closed");
    }
    else if (event == PlayerListener.CLOSED) {
      soundPlayer = null;
    }
  }

  private static int getFooterY()
  {
    return screenHeight - footerBar.getHeight();
  }

  /**
   * Leaves a 5 px margin on the right for bold text. A 40 px label on a 240 px screen starts at x
   * = 195.
   */
  public static int getRightAlignX(String text) {
    Font f = selectFont(true);
    return screenWidth - measureTextRange(text, f, 0, -1) - 1 - 4;
  }

  /**
   * Centres a bold line in the footer, measured from one pixel below its top. With screen height
   * 320, an 18 px footer and a 16 px bold font, top is 17 and the text starts at y = 303.
   */
  private static int getTextBaselineY() {
    int top = footerBar.getHeight() - 1;
    return screenHeight - top + (top - selectFont(true).getHeight()) / 2;
  }

  /**
   * Pointer events go straight to the current screen, and none go to dialogs. A release is
   * delivered as handlePoint.
   */
  protected final void pointerPressed(int x, int y) {
    if (currentScreen != null)
      currentScreen.onPointerPressed(x, y);
  }

  protected final void pointerReleased(int x, int y) {
    if (currentScreen != null)
      currentScreen.handlePoint(x, y);
  }

  protected final void pointerDragged(int x, int y) {
    if (currentScreen != null)
      currentScreen.onPointerDragged(x, y);
  }

  /**
   * Runs last in class initialisation, after the SplashScreen for currentScreen has been built. On
   * IOException both images stay null.
   */
  static
  {
    try
    {
      splashImage = Image.createImage("/splash.png");
      yappLogo = Image.createImage("/yappru.png");
    }
    catch (IOException e)
    {
    }
  }
}
