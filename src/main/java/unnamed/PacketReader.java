package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import ru.calravo.mobile.MainCanvas;
import ru.calravo.mobile.Yapp;

/**
 * Reads the server's packets, [short type][int length][body], on its own thread and hands each
 * body to its handler; also runs the local actions of items and menus. Replies to a messenger
 * request reuse the request's type and start with the account byte.
 */
public final class PacketReader implements Runnable {
    /** Messenger replies, read by MessengerAccount and ContactList. */
    public static final short AUTH = 101, CONTACT_LIST = 103, MESSAGES = 104, ADD_CONTACT = 105,
            DELETE_CONTACT = 106, STATUS = 107, MOVE_CONTACT = 108, RENAME_CONTACT = 109,
            ADD_GROUP = 110, DELETE_GROUP = 111, RENAME_GROUP = 112, HISTORY = 116;

    /** Packets the server pushes. */
    public static final short PAGE = 1, DIALOG = 2, REPLACE_ITEM = 3, STATUS_UPDATE = 4,
            CONTACT_TYPE = 5, SOUND = 6;

    /** Local action codes opening the screens that nothing else opens. */
    public static final short OPEN_LOG = 54, OPEN_PIM = 500, OPEN_FILES = 5501;

    public static DataInputStream input;

    public static boolean running = true;

    public PacketReader() {
        running = true;
        new Thread(this).start();
        new SmsListener(this);
    }

    public static void closeInput() {
        try {
            if (input != null) input.close();
        } catch (IOException e) {
        }
        input = null;
    }

    public final void run() {
        while (running) {
            DataInputStream in = input;
            if (in == null) {
                try { Thread.sleep(200); } catch (InterruptedException e) { }
                continue;
            }
            byte[] body;
            short type;
            try {
                type = in.readShort();
                body = new byte[in.readInt()];
                in.readFully(body);
            } catch (IOException e) {
                // a lost connection: ConnectionState opens a new one and a new input
                if (input == in) {
                    input = null;
                    ConnectionState.needsReconnect = true;
                }
                continue;
            }
            try {
                handle(type, new DataInputStream(new ByteArrayInputStream(body)));
            } catch (Exception e) {
                DebugLog.log("packet " + type + ": " + e);
            }
            MainCanvas.defaultScreen.needsRepaint = true;
        }
    }

    static void handle(short type, DataInputStream in) throws IOException {
        DebugLog.log("packet " + type);
        switch (type) {
        case PAGE:
            MainCanvas.defaultScreen.reset();
            MainCanvas.defaultScreen.showPage(readPage(in));
            return;
        case DIALOG: {
            String title = in.readUTF();
            String text = in.readUTF();
            byte key = in.readByte();
            byte icon = in.readByte();
            byte[] data = readBytes(in);
            MainCanvas.dialogs.addElement(new Dialog(title, text, key, data.length > 0 ? data : null, null, icon));
            return;
        }
        case REPLACE_ITEM: {
            byte index = in.readByte();
            short error = in.readShort();
            byte flags = in.readByte();
            MainCanvas.defaultScreen.currentPage().replaceChild(index, error, flags, readElement(in));
            return;
        }
        case SOUND:
            VoiceRecorder.playData(readBytes(in), in.readShort());
            return;
        }
        MessengerAccount account = MessengerAccount.getInstance(in.readByte());
        ContactList list = account.getContactList();
        switch (type) {
        case AUTH: {
            in.mark(0);
            boolean accepted = in.readUTF().length() == 0;
            in.reset();
            account.readAuthResponse(in);
            if (account.getAccountId() == 0) {
                Yapp.loggedIn = accepted;
                account.refreshLoginState();
            }
            return;
        }
        case CONTACT_LIST: account.readContactList(in); return;
        case STATUS: account.readStatus(in); return;
        case STATUS_UPDATE: account.readStatusUpdate(in); return;
        }
        if (list == null) {
            DebugLog.log("no contact list for packet " + type);
            return;
        }
        switch (type) {
        case MESSAGES:
        case HISTORY: list.readMessages(in, in.readBoolean()); break;
        case ADD_CONTACT: list.readAddContact(in); break;
        case DELETE_CONTACT: list.readDeleteContact(in); break;
        case MOVE_CONTACT: list.readMoveContact(in); break;
        case RENAME_CONTACT: list.readRenameContact(in); break;
        case ADD_GROUP: list.readAddGroup(in); break;
        case DELETE_GROUP: list.readDeleteGroup(in); break;
        case RENAME_GROUP: list.readRenameGroup(in); break;
        case CONTACT_TYPE: list.readContactType(in); break;
        default: DebugLog.log("unknown packet " + type);
        }
    }

    /**
     * [UTF title][byte kind][byte account][byte columns][byte selected][byte flags: 1 new stack,
     * 2 replace last, 4 keep alive, 8 remember position][int timeout][bytes timed payload]
     * [byte menu entries, then UTF menu title and per entry UTF title, bytes payload]
     * [short items, each an element].
     */
    static Page readPage(DataInputStream in) throws IOException {
        Page page = new Page(in.readUTF(), in.readByte(), in.readByte());
        page.columns = in.readByte();
        page.selectedItem = in.readByte();
        byte flags = in.readByte();
        page.newStack = (flags & 1) != 0;
        page.replaceLast = (flags & 2) != 0;
        page.keepAlive = (flags & 4) != 0;
        page.rememberPosition = (flags & 8) != 0;
        page.timeoutMs = in.readInt();
        page.data = readBytes(in);
        if (page.data.length == 0) page.data = null;
        int entries = in.readByte();
        if (entries > 0) {
            page.pageMenu = new MenuNode((byte) 5, in.readUTF());
            for (int i = 0; i < entries; i++) {
                page.pageMenu.addChild(new MenuNode(in.readUTF(), readBytes(in)));
            }
        }
        for (int i = in.readShort(); i > 0; i--) {
            Item item = readElement(in);
            if (item != null) page.addChild(item);
        }
        return page;
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readShort()];
        in.readFully(bytes);
        return bytes;
    }

    private static Image readImage(DataInputStream in) throws IOException {
        byte[] png = new byte[in.readInt()];
        in.readFully(png);
        return png.length == 0 ? null : Image.createImage(png, 0, png.length);
    }

    /**
     * A kind byte, then the arguments of that item's constructor in order: byte[] as [short
     * length][bytes], String[] as [byte count][UTF...], an image as [int length][PNG].
     */
    public static Item readElement(DataInputStream in) throws IOException {
        switch (in.readByte()) {
        case 1: return new TextItem(in.readByte(), in.readUTF(), in.readByte(), in.readByte(), in.readInt());
        case 2: return new TextBlock(in.readByte(), in.readUTF(), in.readByte(), in.readByte(), in.readInt(), in.readInt(), readBytes(in));
        case 3: return new TextField(in.readByte(), in.readUTF(), in.readUTF(), in.readInt(), in.readShort(), in.readInt());
        case 4: {
            byte flags = in.readByte();
            String label = in.readUTF();
            String value = in.readUTF();
            int inactive = in.readInt();
            String[] options = new String[in.readByte()];
            for (int i = 0; i < options.length; i++) options[i] = in.readUTF();
            return new ChoiceItem(flags, label, value, inactive, options);
        }
        case 5: return new ButtonItem(in.readByte(), in.readUTF(), in.readByte(), readBytes(in));
        case 6: return new ListItem(in.readByte(), in.readUTF(), in.readUTF(), in.readByte(), readBytes(in));
        case 7: return new PictureElement(in.readByte(), in.readByte(), readBytes(in), readImage(in));
        case 8: return new CheckBox(in.readByte(), in.readBoolean(), in.readUTF(), in.readInt(), in.readByte());
        case 9: return new NumberPicker(in.readShort(), in.readShort(), in.readShort(), in.readShort(), in.readUTF());
        case 10: return new IconItem(in.readInt(), readBytes(in), readImage(in));
        case 11: return new ColorStrip(in.readInt(), in.readInt(), in.readInt());
        }
        return null;
    }

    /**
     * A payload starting with 0 is a server request [0][short type][int length][body], sent with
     * the values of the shown page's form items after its body; one starting with 1 is a local
     * action {1, code}, run here when it has a target and sent as a request of that type otherwise.
     */
    public static void receiveData(byte[] data) {
        short code = (short) (((data[1] & 0xFF) << 8) | (data[2] & 0xFF));
        if (data[0] == 0) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(data, 7, data.length - 7);
            Page page = MainCanvas.defaultScreen.currentPage();
            try {
                for (int i = 0; page != null && i < page.children.size(); i++) {
                    ((Item) page.children.elementAt(i)).writeTo(new DataOutputStream(body));
                }
            } catch (IOException e) {
            }
            Message message = new Message(code);
            message.writeRaw(body.toByteArray());
            ConnectionState.enqueue(message);
            return;
        }
        BrowserScreen screen = MainCanvas.defaultScreen;
        VoiceRecorder recorder = Yapp.voiceRecorder;
        switch (code) {
        case 101: submitLogin(); return;
        case 14: recorder.startRecording(0); break;
        case 15: recorder.stopRecording(); break;
        case 16: recorder.play(); break;
        case 17: recorder.stopPlayback(); break;
        case 18:
        case 19: break;
        case 20: {
            // the recording goes to the server as a request of this type
            Message message = new Message(code);
            message.writeBytes(recorder.getRecordedData());
            ConnectionState.enqueue(message);
            return;
        }
        case 53: MainCanvas.exitPending = true; return;
        case OPEN_LOG: screen.showPage(DebugLog.takeLog(false)); return;
        case 199: MainCanvas.switchScreen(2); return;
        case OPEN_PIM: MainCanvas.setCurrentScreen(new PimScreen()); return;
        case OPEN_FILES: MainCanvas.setCurrentScreen(new FileManagerCanvas((byte) 1)); return;
        default:
            if (code > OPEN_PIM && code <= 505 && MainCanvas.getCurrentScreen() instanceof PimScreen) {
                ((PimScreen) MainCanvas.getCurrentScreen()).onCommand(code);
            } else {
                ConnectionState.enqueue(new Message(code));
            }
            return;
        }
        // 14-19: show the recorder page again, in place of the one shown
        screen.showPage(recorder.buildMenu(false));
    }

    /** Local action 101: logs the account of the shown login form in with what was typed. */
    private static void submitLogin() {
        Page form = MainCanvas.defaultScreen.currentPage();
        MessengerAccount account = MessengerAccount.getInstance(form.account);
        String uin = ((Item) form.children.elementAt(1)).getText();
        String password = ((Item) form.children.elementAt(3)).getText();
        boolean remember = ((CheckBox) form.children.elementAt(4)).checked;
        if (account.getAccountId() == 0) {
            try {
                AppConfig.uin = Integer.parseInt(uin);
            } catch (NumberFormatException e) {
                MainCanvas.addDialog("Ошибка", "UIN: " + uin, (byte) 1);
                return;
            }
            AppConfig.password = password;
        }
        if (remember) {
            MainCanvas.writeRecord(account.recordKey("UIN"), uin.getBytes());
            MainCanvas.writeRecord(account.recordKey("PWD"), password.getBytes());
        }
        account.login(uin, password);
    }

    public static void showLoginForm() {
        MainCanvas.defaultScreen.showPage(MessengerAccount.getCurrent().buildLoginForm());
    }

    /** Shows an incoming text, such as an SMS, in a dialog. */
    public static void showMessage(String from, String text) {
        MainCanvas.addDialog("SMS: " + from, text, (byte) 0);
        MainCanvas.vibrate();
        MainCanvas.playSound(1);
    }
}
