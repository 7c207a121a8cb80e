package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

import org.junit.Test;

import ru.calravo.mobile.Host;
import ru.calravo.mobile.MainCanvas;
import ru.calravo.mobile.Yapp;

public class PimTest {
    private static ContactList book() throws Exception {
        return (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
    }

    /** The phone book's names, and their UIDs, in its order. */
    private static List<String> names(boolean uids) throws Exception {
        List<String> names = new ArrayList<>();
        for (Enumeration e = book().items(); e.hasMoreElements();) {
            Contact c = (Contact) e.nextElement();
            names.add(c.getString(Contact.FORMATTED_NAME, 0) + (uids ? "#" + c.getString(Contact.UID, 0) : ""));
        }
        return names;
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The names the screen's list shows, in its order. */
    private static List<String> shown(PimScreen screen) throws Exception {
        List<String> names = new ArrayList<>();
        for (Object item : ((Vector) field(screen, "itemList")).toArray()) {
            if (item instanceof ListItem) names.add((String) field(item, "label"));
        }
        return names;
    }

    /** Waits until both the phone book and the screen's list hold these names. */
    private static void await(PimScreen screen, String... expected) throws Exception {
        List<String> want = Arrays.asList(expected);
        for (int i = 0; i < 50 && !(names(false).equals(want) && shown(screen).equals(want)); i++) Thread.sleep(100);
        assertEquals(want, names(false));
        assertEquals(want, shown(screen));
    }

    /** Fills the phone book with these names and opens the phone book through its local code. */
    private static PimScreen open(String... names) throws Exception {
        Host.start();
        AppConfig.pimSupported = true;
        Host.clearDialogs();
        for (Enumeration e = book().items(); e.hasMoreElements();) book().removeContact((Contact) e.nextElement());
        for (String name : names) {
            Contact c = book().createContact();
            c.addString(Contact.FORMATTED_NAME, 0, name);
            c.commit();
        }
        PacketReader.receiveData(new byte[] { 1, 1, (byte) 244 });
        PimScreen screen = (PimScreen) MainCanvas.getCurrentScreen();
        await(screen, names);
        screen.paint(Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight).getGraphics());
        return screen;
    }

    private static void command(int code) {
        PacketReader.receiveData(Message.request((short) code));
    }

    private static void editor() throws Exception {
        Host.waitFor(() -> MainCanvas.getCurrentScreen() instanceof ItemListScreen);
    }

    /** Fire on the selected field, then types the text into its text box. */
    private static String type(String text) throws Exception {
        Host.press(-5);
        ItemOpener box = (ItemOpener) Yapp.display.getCurrent();
        String before = box.getString();
        box.setString(text);
        box.commandAction(box.okCommand, box);
        Thread.sleep(200);
        return before;
    }

    @Test
    public void addsTwoContactsThroughTheEditor() throws Exception {
        PimScreen screen = open();
        Host.press(-6); // the menu
        Host.press(-6); // its first command, "Создать"
        editor();
        type("Иван");
        Host.press(-2);
        type("123");
        Host.press(-6);
        assertSame(screen, MainCanvas.getCurrentScreen());
        await(screen, "Иван");
        command(502);
        editor();
        type("Пётр");
        for (int i = 0; i < 5; i++) Host.press(-2); // down to the last field, the note
        type("Заметка");
        Host.press(-6);
        await(screen, "Иван", "Пётр");
        Enumeration contacts = book().items();
        Contact c = (Contact) contacts.nextElement();
        assertEquals("123", c.getString(Contact.TEL, 0));
        assertEquals(Contact.ATTR_HOME, c.getAttributes(Contact.TEL, 0));
        assertEquals("Заметка", ((Contact) contacts.nextElement()).getString(Contact.NOTE, 0));
        // "Синхронизировать", the menu's sixth command, has no local target: it goes to the server
        Host.press(-6);
        for (int i = 0; i < 5; i++) Host.press(-2);
        Host.press(-6);
        Host.message(506);
    }

    @Test
    public void editsTheSelectedContact() throws Exception {
        PimScreen screen = open("Иван", "Пётр");
        List<String> uids = names(true);
        Host.press(-2);
        command(501);
        editor();
        assertEquals("Пётр", type("Павел"));
        Host.press(-6);
        await(screen, "Иван", "Павел");
        assertEquals(uids.get(1).replace("Пётр", "Павел"), names(true).get(1));
        // back (right soft key) leaves the phone book as it was
        command(501);
        editor();
        type("Олег");
        Host.press(-7);
        assertSame(screen, MainCanvas.getCurrentScreen());
        Thread.sleep(300);
        await(screen, "Иван", "Павел");
    }

    @Test
    public void deletesTheSelectedContact() throws Exception {
        PimScreen screen = open("Иван", "Пётр", "Анна");
        Host.press(-2);
        command(503);
        await(screen, "Иван", "Анна");
        Host.press(-2);
        command(503);
        await(screen, "Иван");
    }

    @Test
    public void backupAndRestoreBringARemovedContactBack() throws Exception {
        PimScreen screen = open("Иван", "Пётр");
        command(504);
        assertEquals(2, DeviceUtil.splitString(new String(MainCanvas.readRecord("S:PIM")), "\r").length);
        command(503);
        await(screen, "Пётр");
        command(505);
        await(screen, "Пётр", "Иван");
    }

    @Test
    public void textInADateFieldLeavesTheDateAsItWas() throws Exception {
        PimScreen screen = open();
        ContactRecord form = new ContactRecord();
        form.addItem(new PimField(105, 0, 4, ""));
        form.addItem(new PimField(101, 0, 2, 0L)); // a birthday, on a phone that keeps one
        screen.putRecord(null, form);
        type("Иван");
        Host.press(-2);
        type("завтра");
        Host.press(-6);
        assertSame(screen, MainCanvas.getCurrentScreen());
        await(screen, "Иван");
        assertEquals(0L, form.getItem(1).longValue);
    }

    @Test
    public void restoreOfAShorterListResetsTheSelection() throws Exception {
        open("Иван");
        command(504);
        PimScreen screen = open("Пётр", "Анна");
        Host.press(-2);
        synchronized (PimSearcher.class) { // the restore's update waits, so its list stays as read
            command(505);
            Host.press(-2);
            Host.press(-1);
        }
        await(screen, "Пётр", "Анна", "Иван");
        Host.press(-6);
        assertTrue(screen.menuOpen);
        Host.press(-7);
    }

    @Test
    public void editDeleteAndKeysWithAnEmptyListDoNothing() throws Exception {
        Host.start();
        Host.clearDialogs();
        AppConfig.pimSupported = false; // a phone without the PIM API: the screen holds one text
        PacketReader.receiveData(new byte[] { 1, 1, (byte) 244 });
        Host.press(-2);
        Host.press(-1);
        PimScreen screen = open();
        command(501);
        command(503);
        Host.press(-2);
        Host.press(-1);
        Thread.sleep(200);
        assertSame(screen, MainCanvas.getCurrentScreen());
        Host.press(-6);
        assertTrue(screen.menuOpen);
        Host.press(-7);
    }

    @Test
    public void fieldTextFormRoundTrips() {
        for (String s : new String[] { "1;101;1", "1;101;0", "3;9;42", "2;5;1234", "4;115;8;123", "4;105;Иван",
                "4;108;", "5;100;a\tb" }) {
            assertEquals(s, new PimField(s).toString());
        }
        assertEquals(0L, new PimField("2;5;").longValue);
        assertEquals(8, new PimField("4;115;8;123").attributes);
        assertEquals("b", new PimField("5;100;a\tb").arrayValue[1]);
        String[] address = { "", "", "Москва", "", "", "", "" };
        assertArrayEquals(address, new PimField(new PimField(100, 0, 5, address).toString()).arrayValue);
        assertArrayEquals(new String[] { "a;b" }, new PimField(new PimField(100, 0, 5, new String[] { "a;b" }).toString()).arrayValue);
        assertEquals("Петров; Пётр", new PimField(new PimField(105, 0, 4, "Петров; Пётр").toString()).text);
        PimField phone = new PimField(new PimField(115, 8, 4, "12;34").toString());
        assertEquals(8, phone.attributes);
        assertEquals("12;34", phone.text);
    }
}
