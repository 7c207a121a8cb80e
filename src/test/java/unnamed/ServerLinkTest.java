package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.calravo.mobile.Host;
import ru.calravo.mobile.MainCanvas;
import ru.calravo.mobile.Yapp;

public class ServerLinkTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    private static byte[] body(String fields) {
        return ConnectionState.encodeFields(fields);
    }

    @Test
    public void loginSendsTheTypedUinAndAnswersLogInOrShowTheError() throws Exception {
        Yapp.loggedIn = false;
        MessengerAccount.setCurrentIndex(0);
        Host.clearDialogs();
        PacketReader.showLoginForm();
        // the login form's menu opens and closes on the soft keys
        Host.press(-6);
        assertTrue(MainCanvas.defaultScreen.menuOpen);
        Host.press(-7);
        assertEquals(false, MainCanvas.defaultScreen.menuOpen);
        Page form = MainCanvas.defaultScreen.currentPage();
        ((Item) form.children.elementAt(1)).setText("4242");
        ((Item) form.children.elementAt(3)).setText("secret");
        form.selectedItem = 4;
        Host.press(-2);
        Host.press(-5);

        DataInputStream in = Host.plain();
        // the frame is the RSA-encrypted [int uin][UTF pwd][short type][int length][body]
        assertEquals(4242, in.readInt());
        assertEquals("secret", in.readUTF());
        assertEquals(101, in.readShort());
        assertEquals(15, in.readInt());
        assertEquals(0, in.readByte());
        assertEquals("4242", in.readUTF());
        assertEquals("secret", in.readUTF());
        assertEquals(4242, AppConfig.uin);

        Host.send(PacketReader.AUTH, body("[b 0][u Неправильный пароль]"));
        Host.waitFor(() -> MainCanvas.dialogs.size() == 1);
        assertEquals(false, Yapp.loggedIn);
        assertArrayEquals(new byte[0], MainCanvas.readRecord("M:YAPP-PWD"));
        Host.clearDialogs();

        Host.send(PacketReader.AUTH, body("[b 0][u ]"));
        Host.waitFor(() -> Yapp.loggedIn);
        assertEquals(false, MessengerAccount.getCurrent().isLoginPending());
    }

    @Test
    public void keepAliveGoesOutAndALostLinkIsOpenedAgain() throws Exception {
        ConnectionState.enqueue(new Message((short) 96));
        Host.message(96);

        Field last = ConnectionState.class.getDeclaredField("lastActivityTime");
        last.setAccessible(true);
        last.setLong(null, System.currentTimeMillis() - 60000);
        DataInputStream in = Host.message(100);
        in.readInt();
        assertTrue(in.readUTF().contains(" _ "));

        Host.client().close();
        Host.client();
        ConnectionState.enqueue(new Message((short) 96));
        Host.message(96);

        // a packet whose handler fails does not stop the packets after it
        Host.clearDialogs();
        Host.send(PacketReader.REPLACE_ITEM, new byte[] { 0 });
        Host.send(PacketReader.DIALOG, body("[u Заголовок][u Текст][b -1][b 0][s 0]"));
        Host.waitFor(() -> MainCanvas.dialogs.size() == 1);
        Host.clearDialogs();
    }

    @Test(timeout = 5000)
    public void encodeFieldsWritesEachTypedField() throws Exception {
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(expected);
        out.writeUTF("да");
        out.writeInt(-1);
        out.writeShort(2);
        out.writeByte(3);
        out.writeLong(4);
        assertArrayEquals(expected.toByteArray(), body("[u да][i -1][s 2][b 3][l 4]"));
        // a field that does not parse ends the encoding
        assertArrayEquals(new byte[] { 1 }, body("[b 1][i x][b 2]"));
        // text with no closing bracket after the last field is left out
        assertArrayEquals(new byte[] { 1 }, body("[b 1][b 2"));
    }
}
