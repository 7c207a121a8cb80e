package ru.calravo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

import org.junit.Before;
import org.junit.Test;

import unnamed.AppConfig;
import unnamed.DebugLog;
import unnamed.Dialog;
import unnamed.Item;
import unnamed.PacketReader;
import unnamed.Page;
import unnamed.SmsListener;
import unnamed.VoiceRecorder;

/** Incoming SMS, the voice recorder, the key lock, soft keys, full screen, exit and the debug log. */
public class PhoneTest {
    @Before
    public void showBrowser() throws Exception {
        Host.start();
        Host.clearDialogs();
        MainCanvas.setCurrentScreen(MainCanvas.defaultScreen);
        painted();
    }

    /** Lets paint run, which hands the top dialog to keyPressed. */
    private static void painted() throws InterruptedException {
        MainCanvas.defaultScreen.needsRepaint = true;
        Thread.sleep(200);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static String text(Object owner, String field) throws Exception {
        return ((Item) field(owner.getClass(), field).get(owner)).getText();
    }

    private static int indexOf(Page page, String label) {
        for (int i = 0; i < page.children.size(); i++) {
            if (label.equals(((Item) page.children.elementAt(i)).getText())) return i;
        }
        return -1;
    }

    /** Selects the button and presses Fire. */
    private static void fire(Page page, String label) throws InterruptedException {
        page.selectedItem = indexOf(page, label);
        Host.press(-5);
    }

    @Test
    public void smsTextShowsInADialogThatAnyKeyCloses() throws Exception {
        ServerSocket free = new ServerSocket(0);
        String port = "" + free.getLocalPort();
        free.close();
        System.setProperty("sms.port", port);
        SmsListener listener = new SmsListener(null);
        System.clearProperty("sms.port");
        try (Socket s = new Socket("127.0.0.1", Integer.parseInt(port))) {
            s.getOutputStream().write("+79001234567\nПривет".getBytes("UTF-8"));
        }
        Host.waitFor(() -> !MainCanvas.dialogs.isEmpty());
        listener.close();
        Dialog d = (Dialog) MainCanvas.dialogs.lastElement();
        assertEquals("SMS: +79001234567", text(d, "title"));
        assertEquals("Привет", text(d, "subtitle"));
        painted();
        Host.press('5');
        assertTrue(MainCanvas.dialogs.isEmpty());
    }

    @Test
    public void recorderPageButtonsRunTheirCodes() throws Exception {
        PacketReader.receiveData(new byte[] { 1, 0, 18 });
        Page page = MainCanvas.defaultScreen.currentPage();
        fire(page, "Начать запись");
        Page again = MainCanvas.defaultScreen.currentPage();
        assertNotSame(page, again);
        assertEquals(page.title, again.title);
        fire(again, "Мои файлы");
        Host.message(6201);
        // capture cannot run here: the state a recording would give, refreshed every 500 ms
        Field recording = field(VoiceRecorder.class, "recording");
        recording.set(Yapp.voiceRecorder, true);
        field(VoiceRecorder.class, "recordStream").set(Yapp.voiceRecorder, new ByteArrayOutputStream());
        try {
            PacketReader.receiveData(new byte[] { 1, 0, 19 });
            Page shown = MainCanvas.defaultScreen.currentPage();
            Host.waitFor(() -> MainCanvas.defaultScreen.currentPage() != shown);
            // starting again first stops the running recording and closes its player
            StringBuffer calls = new StringBuffer();
            InvocationHandler log = (proxy, method, args) -> {
                calls.append(method.getName()).append(' ');
                return null;
            };
            field(VoiceRecorder.class, "recorder").set(Yapp.voiceRecorder,
                    Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Player.class }, log));
            field(VoiceRecorder.class, "recordControl").set(Yapp.voiceRecorder,
                    Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { RecordControl.class }, log));
            PacketReader.receiveData(new byte[] { 1, 0, 14 });
            assertEquals("commit stop close ", calls.toString());
            PacketReader.receiveData(new byte[] { 1, 0, 15 });
            assertEquals(0, MainCanvas.defaultScreen.currentPage().timeoutMs);
        } finally {
            recording.set(Yapp.voiceRecorder, false);
        }
        field(VoiceRecorder.class, "recordedData").set(Yapp.voiceRecorder, new byte[] { 7, 8, 9 });
        PacketReader.receiveData(new byte[] { 1, 0, 19 });
        fire(MainCanvas.defaultScreen.currentPage(), "Отправить");
        DataInputStream sent = Host.message(20);
        sent.readInt();
        assertEquals(3, sent.readInt());
    }

    @Test
    public void dialogClosesOnItsKeyAndOtherKeysRunItsAction() throws Exception {
        Page page = MainCanvas.defaultScreen.currentPage();
        for (int key : new int[] { '3', '5' }) {
            MainCanvas.dialogs.addElement(new Dialog("t", "x", (byte) 3, new byte[] { 1, 0, 18 }, null, (byte) 0));
            painted();
            Host.press(key);
            assertTrue(MainCanvas.dialogs.isEmpty());
            // only another key runs its action: the recorder page
            assertEquals(key == '5', page != MainCanvas.defaultScreen.currentPage());
        }
        // a second key before the next redraw is not taken by the dialog already closed
        MainCanvas.dialogs.addElement(new Dialog("a", "x", (byte) 3, null, null, (byte) 0));
        MainCanvas.dialogs.addElement(new Dialog("b", "x", (byte) 3, new byte[] { 1, 0, 18 }, null, (byte) 0));
        painted();
        MainCanvas.instance.keyPressed('5');
        MainCanvas.instance.keyPressed('5');
        MainCanvas.instance.keyReleased('5');
        assertEquals(1, MainCanvas.dialogs.size());
    }

    @Test
    public void hashHashThenTwoKeysLearnsAndStoresTheSoftKeys() throws Exception {
        boolean full = MainCanvas.defaultScreen.isExpanded();
        try {
            Host.press('#'); // a lone '#' leaves the next keys alone
            Host.press('0');
            assertEquals(!full, MainCanvas.defaultScreen.isExpanded());
            Host.press('#');
            Host.press('#');
            Host.press('1');
            Host.press('3');
            assertEquals(49, AppConfig.leftSoftKey);
            assertEquals(51, AppConfig.rightSoftKey);
            assertEquals("49", new String(MainCanvas.readRecord("S:SOFT-LEFT")));
            assertEquals("51", new String(MainCanvas.readRecord("S:SOFT-RIGHT")));
            Host.press('1');
            assertTrue(MainCanvas.defaultScreen.menuOpen); // its menu opened
        } finally {
            MainCanvas.defaultScreen.menuOpen = false;
            MainCanvas.defaultScreen.setExpanded(full);
            Host.press('#');
            Host.press('#');
            Host.press(-6);
            Host.press(-7);
        }
    }

    /** Run by exitCodeEndsTheMidlet in a JVM of its own, as exit ends it. */
    public static void main(String[] args) throws Exception {
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--quit", "--propertiesjad",
                "Yapp.jad", "--impl", "org.microemu.cldc.file.FileSystem", Yapp.class.getName() });
        PacketReader.receiveData(new byte[] { 1, 0, 53 });
        Thread.sleep(20000);
        System.exit(3);
    }

    @Test
    public void exitCodeEndsTheMidlet() throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Dsms.port=0", "-cp", System.getProperty("java.class.path"), PhoneTest.class.getName())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertTrue(p.waitFor(40, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }

    /** Holds a key down past the 500 ms after which a held key repeats. */
    private static void hold(int keyCode) throws InterruptedException {
        MainCanvas.instance.keyPressed(keyCode);
        Thread.sleep(800);
        MainCanvas.instance.keyReleased(keyCode);
    }

    @Test
    public void keyLockSwallowsKeysUntilLifted() throws Exception {
        for (int i = 0; i < 40; i++) DebugLog.log("line " + i);
        PacketReader.receiveData(new byte[] { 1, 0, 54 });
        Page page = MainCanvas.defaultScreen.currentPage();
        boolean full = MainCanvas.defaultScreen.isExpanded();
        Host.press('0');
        assertEquals(!full, MainCanvas.defaultScreen.isExpanded());
        Host.press('*');
        Thread.sleep(1000); // a pair need not fall between two ticks of the clock
        Host.press('*');
        Host.press('0');
        hold('6'); // nor does a held key repeat
        assertEquals(!full, MainCanvas.defaultScreen.isExpanded());
        assertEquals(0, page.scrollY);
        Host.press('*');
        Host.press('*');
        Host.press('0');
        assertEquals(full, MainCanvas.defaultScreen.isExpanded());
        // a key held on a dialog does not repeat on the screen under it
        MainCanvas.dialogs.addElement(new Dialog("t", "x", (byte) 3, null, null, (byte) 0));
        painted();
        hold('6');
        assertEquals(0, page.scrollY);
    }

    @Test
    public void debugLogPageOpensByLocalCode() throws Exception {
        DebugLog.log("marker");
        PacketReader.receiveData(new byte[] { 1, 0, 54 });
        Page page = MainCanvas.defaultScreen.currentPage();
        assertEquals("Debug log", page.title);
        assertTrue(indexOf(page, "marker") >= 0);
    }
}
