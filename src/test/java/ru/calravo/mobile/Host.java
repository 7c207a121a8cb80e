package ru.calravo.mobile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Starts the MIDlet once per test run in MicroEmulator's headless host, against a server socket
 * of the test's own, and presses its keys.
 */
public final class Host {
    private static ServerSocket server;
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
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad",
                testJad.getPath(), "--impl", "org.microemu.cldc.file.FileSystem", Yapp.class.getName() });
    }

    /** The client's connection, waiting for the client to open it. */
    public static synchronized Socket client() throws IOException {
        if (client == null || client.isClosed()) {
            server.setSoTimeout(10000);
            client = server.accept();
            client.setSoTimeout(10000);
        }
        return client;
    }

    /** Reads one client frame and returns its length: [int total][total bytes]. */
    public static int readFrame() throws IOException {
        DataInputStream in = new DataInputStream(client().getInputStream());
        byte[] blocks = new byte[in.readInt()];
        in.readFully(blocks);
        return blocks.length;
    }

    /** Sends a server packet [short type][int length][body]. */
    public static void send(int type, byte[] body) throws IOException {
        DataOutputStream out = new DataOutputStream(client().getOutputStream());
        out.writeShort(type);
        out.writeInt(body.length);
        out.write(body);
        out.flush();
    }

    /** Presses and releases a key the way the phone does, and lets the render thread take it. */
    public static void press(int keyCode) throws InterruptedException {
        MainCanvas.instance.keyPressed(keyCode);
        MainCanvas.instance.keyReleased(keyCode);
        Thread.sleep(150);
    }
}
