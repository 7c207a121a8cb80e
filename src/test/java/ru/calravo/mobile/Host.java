package ru.calravo.mobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Random;

import unnamed.BigNumber;
import unnamed.ConnectionState;
import unnamed.RsaCipher;

/**
 * Starts the MIDlet once per test run in MicroEmulator's headless host, against a server socket
 * of the test's own and an RSA key pair made here, and presses its keys.
 */
public final class Host {
    private static ServerSocket server;
    private static BigInteger n, d;
    /** What the MIDlet printed while it started. */
    public static String startLog;
    private static Socket client;

    public static synchronized void start() throws Exception {
        if (server != null) return;
        server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        String jad = new String(Files.readAllBytes(new File("Yapp.jad").toPath()), "UTF-8")
                .replaceAll("PORT: \\d+", "PORT: " + server.getLocalPort());
        File testJad = File.createTempFile("test", ".jad");
        testJad.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(testJad)) {
            out.write(jad.getBytes("UTF-8"));
        }
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true, "UTF-8"));
        System.setErr(System.out);
        try {
            org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad",
                    testJad.getPath(), "--impl", "org.microemu.cldc.file.FileSystem", Yapp.class.getName() });
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        startLog = log.toString("UTF-8");
        // the client encrypts for a key pair made here, so the tests can read its frames
        Random rnd = new Random(7);
        BigInteger e = BigInteger.valueOf(0x11), phi;
        do {
            BigInteger p = BigInteger.probablePrime(512, rnd), q = BigInteger.probablePrime(512, rnd);
            n = p.multiply(q);
            phi = p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE));
        } while (n.bitLength() != 1024 || !e.gcd(phi).equals(BigInteger.ONE));
        d = e.modInverse(phi);
        Field cipher = ConnectionState.class.getDeclaredField("cipher");
        cipher.setAccessible(true);
        ((RsaCipher) cipher.get(null)).init(new BigNumber(n.toString(16), 16), new BigNumber("11", 16));
    }

    /** The client's connection, waiting for the client to open it (it connects when asked to). */
    public static synchronized Socket client() throws IOException {
        if (client == null || client.isClosed()) {
            if (!ConnectionState.connected) ConnectionState.needsReconnect = true;
            server.setSoTimeout(10000);
            client = server.accept();
            client.setSoTimeout(10000);
        }
        return client;
    }

    /** Reads one client frame, [int total][total bytes], and returns its length. */
    public static int readFrame() throws IOException {
        return frame().length;
    }

    /** Reads one client frame and returns its bytes: 128-byte RSA blocks. */
    public static byte[] frame() throws IOException {
        DataInputStream in = new DataInputStream(client().getInputStream());
        byte[] blocks = new byte[in.readInt()];
        in.readFully(blocks);
        return blocks;
    }

    /**
     * Reads a client frame and decrypts its blocks, returning [int uin][UTF pwd][short type]
     * [int length][body] and the zero padding.
     */
    public static DataInputStream plain() throws IOException {
        byte[] frame = frame();
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        for (int i = 0; i < frame.length; i += 128) {
            byte[] block = new byte[128];
            System.arraycopy(frame, i, block, 0, 128);
            byte[] m = new BigInteger(1, block).modPow(d, n).toByteArray();
            plain.write(new byte[100 - Math.min(m.length, 100)]);
            plain.write(m, Math.max(0, m.length - 100), Math.min(m.length, 100));
        }
        return new DataInputStream(new ByteArrayInputStream(plain.toByteArray()));
    }

    /** Reads a client frame and returns its message type, leaving the stream at the length. */
    public static DataInputStream message(int type) throws IOException {
        DataInputStream in = plain();
        in.readInt();
        in.readUTF();
        org.junit.Assert.assertEquals(type, in.readShort());
        return in;
    }

    /** Sends a server packet [short type][int length][body]. */
    public static void send(int type, byte[] body) throws IOException {
        DataOutputStream out = new DataOutputStream(client().getOutputStream());
        out.writeShort(type);
        out.writeInt(body.length);
        out.write(body);
        out.flush();
    }

    /** Takes away the dialogs shown and waits for a repaint, after which keys reach the screen again. */
    public static void clearDialogs() throws InterruptedException {
        MainCanvas.dialogs.removeAllElements();
        MainCanvas.defaultScreen.needsRepaint = true;
        Thread.sleep(200);
    }

    /** Waits up to five seconds for the condition, then asserts it. */
    public static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 50 && !condition.call(); i++) Thread.sleep(100);
        org.junit.Assert.assertTrue(condition.call());
    }

    /** Presses and releases a key the way the phone does, and lets the render thread take it. */
    public static void press(int keyCode) throws InterruptedException {
        MainCanvas.instance.keyPressed(keyCode);
        MainCanvas.instance.keyReleased(keyCode);
        Thread.sleep(150);
    }
}
