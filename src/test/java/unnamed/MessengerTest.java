package unnamed;

import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.Field;

import javax.microedition.lcdui.*;

import org.junit.*;

import ru.calravo.mobile.*;

public class MessengerTest {
    /** Groups 1 and 2: Bob (offline) and Ann in 1, R10..R29 in 2. */
    static String list = "[b 0][u ][s 2][u Friends][i 1][u Work][i 2][s 22][u 222][u Bob][b 0][i 1][u 111][u Ann][b 1][i 1]";
    static MessengerAccount account;

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
        for (int i = 10; i < 30; i++) list += "[u " + i + "][u R" + i + "][b 1][i 2]";
        list += "[b 0]";
        account = MessengerAccount.getInstance((byte) 0);
    }

    /** Leaves account 0 without a contact list, as it starts. */
    @AfterClass
    public static void forget() throws Exception {
        Field list = MessengerAccount.class.getDeclaredField("contactList");
        list.setAccessible(true);
        list.set(account, null);
        MessengerAccount.setCurrentIndex(0);
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) Host.press(key);
    }

    static void send(int type, String fields) throws Exception {
        Host.send(type, ConnectionState.encodeFields(fields));
    }

    /** Account 0 logged in, online, showing a new contact list. */
    static ContactList show(boolean flat) throws Exception {
        Yapp.loggedIn = true;
        MessengerAccount.setCurrentIndex(0);
        MainCanvas.writeShortRecord("S:MESSENGER0-NOGROUPS", (short) (flat ? 1 : 0));
        var old = account.getContactList();
        send(107, "[b 0][b 1]");
        send(103, list);
        Host.waitFor(() -> account.getContactList() != old);
        MainCanvas.switchScreen(2);
        Host.clearDialogs();
        MainCanvas.defaultScreen.needsRepaint = true;
        Thread.sleep(300);
        return account.getContactList();
    }

    static void assertSent(int type, String fields) throws Exception {
        DataInputStream in = Host.message(type);
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        assertArrayEquals(ConnectionState.encodeFields(fields), body);
    }

    /** Picks a menu action of the item, then a command of its dialog. */
    static void act(ItemMenu item, int action, String command, Object input) throws Exception {
        Host.waitFor(() -> Yapp.display.getCurrent() == MainCanvas.instance);
        item.handleAction(action);
        Host.waitFor(() -> Yapp.display.getCurrent() != MainCanvas.instance);
        Displayable dialog = Yapp.display.getCurrent();
        if (input instanceof String) ((TextBox) dialog).setString((String) input);
        if (input instanceof Integer) ((List) dialog).setSelectedIndex((Integer) input, true);
        Field field = ItemMenu.class.getDeclaredField(command);
        field.setAccessible(true);
        item.commandAction((Command) field.get(null), dialog);
    }

    @Test
    public void accounts() throws Exception {
        show(false);
        press(-4);
        Page form = MainCanvas.defaultScreen.currentPage();
        assertEquals("Аська", form.title);
        ((Item) form.children.elementAt(1)).setText("9000");
        ((Item) form.children.elementAt(3)).setText("pw");
        form.selectedItem = 4;
        press(-2, -5);
        assertSent(101, "[b 1][u 9000][u pw]");
        send(101, "[b 1][u Err]");
        send(101, "[b 1][u ]");
        assertSent(103, "[b 1]");
        assertEquals(1, MainCanvas.dialogs.size());
    }

    @Test
    public void listKeys() throws Exception {
        var list = show(false);
        var top = list.topItem;
        press(-1, -1);
        assertEquals("R29", list.getSelectedItem().getTitle());
        assertNotSame(top, list.topItem);
        press(-2);
        assertSame(top, list.topItem);
        press(-5);
        assertFalse(((ContactGroup) top).isExpanded());
        press(-5, '1');
        assertEquals(1, MainCanvas.readShortRecord("S:MESSENGER0-NOGROUPS"));
        // a contact of no known group, added in the flat view, moves once the groups are back
        send(105, "[b 0][u 6][u Zed][i 7][b 1][u ]");
        Host.waitFor(() -> account.getContactList().findContact("6") != null);
        press('1');
        assertEquals(0, MainCanvas.readShortRecord("S:MESSENGER0-NOGROUPS"));
        var grouped = (GroupedContactList) account.getContactList();
        send(108, "[b 0][u 6][i 2][u ]");
        Host.waitFor(() -> ((ItemGroup) grouped.findGroup(2)).findItem("6") != null);
        press('7');
        assertFalse(grouped.findContact("222").isEnabled());
        press('7');
        send(104, "[b 0][b 0][s 1][u 20][u Au][l 0]");
        Host.waitFor(() -> grouped.findContact("20").getUnreadCount() == 1);
        press('9');
        assertEquals("R20", grouped.getSelectedItem().getTitle());
        account.attachedContacts.removeAllElements();
        grouped.findContact("222").handleAction(119);
        press('8');
        assertEquals("Bob", grouped.getSelectedItem().getTitle());
    }

    @Test
    public void chats() throws Exception {
        var list = show(false);
        press(-5);
        var chat = (MessageListScreen) MainCanvas.getCurrentScreen();
        press(-5);
        Host.waitFor(() -> Yapp.display.getCurrent() instanceof ItemOpener);
        var composer = (ItemOpener) Yapp.display.getCurrent();
        composer.setString("Hi");
        chat.commandAction(composer.okCommand, composer);
        assertSent(104, "[b 0][u 111][u Hi]");
        send(104, "[b 0][b 0][s 3][u 111][u Hey][l 0][u 20][u Au][l 0][u 9][u Me][l 0]");
        Host.waitFor(() -> list.findContact("9") != null);
        assertEquals(0, chat.getScrollPosition());
        assertEquals(1, list.findContact("20").getUnreadCount());
        assertEquals("Не в списке", list.findGroup(list.findContact("9").getGroupId()).groupName);
        list.findContact("9").handleAction(118);
        assertSent(116, "[u 9][u 9][b 0][u 10]");
        list.findContact("9").handleAction(103);
        assertSent(1120, "[i 0][b 2][b 0][u 9]");
        // added to "Не в списке", where it is already alone
        send(105, "[b 0][u 9][u Nine][i 999999999][b 1][u ]");
        Host.waitFor(() -> list.findContact("9").nickname.equals("Nine"));
    }

    @Test
    public void chatOrderAndKeys() throws Exception {
        show(false);
        press(-2, -5, '5'); // Bob's chat has no message to quote
        press(AppConfig.rightSoftKey);
        assertTrue(MainCanvas.getCurrentScreen() instanceof ContactListScreen);
        // stored messages 34 days apart, the later one first
        var old = account.getContactList();
        send(103, list.substring(0, list.length() - 5)
                + "[b 1][i 0][b 0][s 2][u 111][u Late][l 1703000000000][u 111][u Early][l 1700000000000]");
        Host.waitFor(() -> account.getContactList() != old);
        var chat = account.getContactList().findContact("111").getChat();
        assertTrue(((ChatMessage) chat.getItemAt(0, account.getIconHeight())).buildQuote().startsWith("> Early"));
        // A and B each taller than the page: back to B, back to A, forward shows B again
        String words = " word".repeat(150);
        send(104, "[b 0][b 0][s 3][u 111][u A" + words + "][l 0][u 111][u B" + words + "][l 0][u 111][u C][l 0]");
        Host.waitFor(() -> chat.getUnreadCount() == 5);
        press(-5, -3);
        int top = chat.getScrollPosition();
        press(-3, -4);
        assertEquals(top, chat.getScrollPosition());
        // the list empties while the chat is open: 3 finds no other contact
        MainCanvas.writeShortRecord("S:MESSENGER0-NOGROUPS", (short) 1);
        send(103, "[b 0][u ][s 0][s 0][b 0]");
        Host.waitFor(() -> account.getContactList().getSelectedItem() == null);
        press('3', AppConfig.rightSoftKey);
        assertTrue(MainCanvas.getCurrentScreen() instanceof ContactListScreen);
        press('1', '1', '1');
        assertTrue(account.getContactList() instanceof GroupedContactList);
    }

    @Test
    public void editing() throws Exception {
        var list = show(false);
        var anna = list.findContact("111");
        act(anna, 102, "renameCmd", "Anna");
        assertSent(109, "[b 0][u 111][u Anna]");
        // the group list leaves out Ann's own group: Work is its only entry
        act(anna, 105, "moveCmd", 0);
        assertSent(108, "[b 0][u 111][i 2]");
        send(108, "[b 0][u 111][i 2][u ]");
        act(anna, 104, "deleteCmd", null);
        assertSent(106, "[b 0][u 111]");
        send(106, "[b 0][u 111][u ]");
        var friends = (ItemGroup) list.findGroup(1);
        act(friends, 108, "addUserCmd", "555");
        assertSent(105, "[b 0][u 555][i 1]");
        send(105, "[b 0][u 555][u Dima][i 1][b 1][u ]");
        Host.waitFor(() -> friends.findItem("555") != null && list.findContact("111") == null);
        assertEquals(2, anna.getGroupId());
        act(friends, 109, "addGroupCmd", "Home");
        assertSent(110, "[b 0][u Home]");
        send(110, "[b 0][i 3][u Home][u ]");
        act(friends, 102, "renameCmd", "Mates");
        assertSent(112, "[b 0][i 1][u Mates]");

        act(list.findGroup(2), 106, "clearGroupCmd", null);
        assertSent(111, "[b 0][i 2][i -1][b 0]");
        send(111, "[b 0][i 2][i 3][u ]");
        Host.waitFor(() -> list.findGroup(2) == null);
        assertEquals(20, ((ItemGroup) list.findGroup(3)).getItemCount());
        act(friends, 104, "deleteCmd", null);
        assertSent(111, "[b 0][i 1][i -1][b 1]");
        send(111, "[b 0][i 1][i -1][u ]");
        Host.waitFor(() -> list.findGroup(1) == null);
        assertSame(list.getGroup(0), list.topItem);

        act(list.getGroup(0), 124, "changeStatusCmd", 2);
        assertSent(107, "[b 0][b 2]");
        send(107, "[b 0][b 2]");
        send(5, "[b 0][u 20][b 6]");
        Host.waitFor(() -> account.getStatus() == 2 && list.findContact("20").getStatus() == 6);
        send(4, "[b 0][b 0][u Restart]");
        Host.waitFor(() -> account.getStatus() == 0 && MainCanvas.dialogs.size() == 1);
    }

    @Test
    public void sortingRemovalAndGroupLookup() throws Exception {
        var flat = (FlatContactList) show(true);
        assertEquals("Ann", flat.getSelectedItem().getTitle());
        // strangers sort first: the top row goes when "Не в списке" is cleared (and kept)
        send(104, "[b 0][b 0][s 2][u 7][u a][l 0][u 8][u b][l 0]");
        Host.waitFor(() -> flat.contactItems.size() == 24);
        press(-2);
        send(111, "[b 0][i 999999999][i -1][u ]");
        Host.waitFor(() -> flat.contactItems.size() == 22 && flat.contactItems.contains(flat.topItem));
        // group 2 goes, its contacts with it (group 5 is unknown), and the selected last one
        press(-1, -1);
        send(111, "[b 0][i 2][i 5][u ]");
        Host.waitFor(() -> flat.contactItems.size() == 2 && flat.getSelectedItem() == flat.findContact("222"));

        var list = (GroupedContactList) show(false);
        send(110, "[b 0][i 2][u Desk][u ]");
        Host.waitFor(() -> list.findGroup(2).groupName.equals("Desk"));
        assertEquals(2, list.groups.size());
        // Ann stays selected in the flat view, where the stranger sorts before her
        send(104, "[b 0][b 0][s 1][u 9][u Me][l 0]");
        Host.waitFor(() -> list.findContact("9") != null);
        press('1');
        assertEquals("Ann", account.getContactList().getSelectedItem().getTitle());
    }
}
