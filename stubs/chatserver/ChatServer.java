/*
 * Stand-in for the chat server the client connects to (URL and PORT in Yapp.jad, localhost:6666),
 * to test the client against by hand or from a script. It has no built-in answers. It cannot read
 * what the client sends (RSA-encrypted for the real server's private key, which is not here), so
 * it only reports each frame, and it sends the client the packets typed on stdin, one a line:
 *   TYPE FIELDS   [short TYPE][int length][body], FIELDS as ConnectionState.encodeFields reads
 *                 them ([u text][i 1][s 2][b 3][l 4]), plus [f PATH]: int length, file bytes
 *   sleep MS      pause (for scripts); empty lines and lines starting with # are ignored
 * Usage: java -cp target/classes chatserver.ChatServer [port] [--exit-on-eof]
 */
package chatserver;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

import unnamed.ConnectionState;

/** Serves one client at a time: a new connection replaces the previous one. */
public final class ChatServer {
    private static final int MAX_FRAME = 1 << 20;   // a longer one means the stream is out of step

    private static final Object lock = new Object();
    private static volatile Socket client;
    private static DataOutputStream output;

    /** Listens on the port given (6666 by default) and sends the packets read from stdin. */
    public static void main(String[] args) throws IOException {
        List<String> options = new ArrayList<>(List.of(args));
        boolean exitOnEof = options.remove("--exit-on-eof");
        int port = options.isEmpty() ? 6666 : Integer.parseInt(options.get(0));
        ServerSocket server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        say("listening on 127.0.0.1:" + port);
        new Thread(() -> accept(server)).start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                handle(line.strip());
            } catch (Exception ex) {
                say("error: " + ex + " in: " + line);
            }
        }
        if (exitOnEof) {
            System.exit(0);   // every packet was flushed when it was sent
        }
        say("end of input; still serving");
    }

    /** Accepts connections for ever, each read on its own thread. */
    private static void accept(ServerSocket server) {
        while (true) {
            try {
                Socket socket = server.accept();
                say("client connected from " + socket.getRemoteSocketAddress());
                synchronized (lock) {
                    Socket previous = client;
                    client = socket;
                    output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                    if (previous != null) {
                        say("closing the previous connection");
                        previous.close();
                    }
                }
                new Thread(() -> read(socket)).start();
            } catch (IOException ex) {
                say("accept failed: " + ex.getMessage());
            }
        }
    }

    /** Reports the client's frames, [int total][total bytes], until it disconnects. */
    private static void read(Socket socket) {
        int frames = 0;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
            while (true) {
                int total = in.readInt();
                if (total < 0 || total > MAX_FRAME) {
                    say("bad frame length " + total + "; closing the connection");
                    break;
                }
                in.readFully(new byte[total]);
                say("frame " + ++frames + ": " + total + " bytes, " + total / 128 + " blocks"
                        + (total % 128 == 0 ? "" : " and " + total % 128 + " extra bytes"));
            }
        } catch (EOFException ex) {
        } catch (IOException ex) {
            if (client == socket) {   // else it was closed for a newer connection
                say("read failed: " + ex.getMessage());
            }
        }
        synchronized (lock) {
            if (client == socket) {
                client = null;
                output = null;
            }
        }
        say("client disconnected");
    }

    /** Handles one operator line. */
    private static void handle(String line) throws Exception {
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        String[] words = line.split("\\s+", 2);
        String fields = words.length > 1 ? words[1] : "";
        if (words[0].equals("sleep")) {
            Thread.sleep(Long.parseLong(fields));
            return;
        }
        short type = Short.parseShort(words[0]);
        byte[] body = encode(fields);
        synchronized (lock) {
            if (output == null) {
                say("no client");
                return;
            }
            output.writeShort(type);   // a failure here means the reading thread sees the end too
            output.writeInt(body.length);
            output.write(body);
            output.flush();
            say("sent " + type + ": " + body.length + " bytes");
        }
    }

    /** Builds a packet body: [f PATH] groups here, each run of other groups by encodeFields. */
    private static byte[] encode(String fields) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        StringBuilder run = new StringBuilder();
        int pos = 0;
        while (pos < fields.length()) {
            int end = fields.indexOf(']', pos);
            if (fields.charAt(pos) != '[' || end < 0) {
                throw new IOException("expected [field] at \"" + fields.substring(pos) + "\"");
            }
            String group = fields.substring(pos, end + 1);
            if (group.length() > 3 && group.charAt(1) == 'f') {
                body.write(ConnectionState.encodeFields(run.toString()));
                run.setLength(0);
                byte[] data = Files.readAllBytes(Paths.get(group.substring(3, end - pos)));
                new DataOutputStream(body).writeInt(data.length);
                body.write(data);
            } else if (ConnectionState.encodeFields(group).length == 0) {
                throw new IOException("bad field " + group);   // encodeFields would skip it silently
            } else {
                run.append(group);
            }
            pos = end + 1;
        }
        body.write(ConnectionState.encodeFields(run.toString()));
        return body.toByteArray();
    }

    private static void say(String text) {
        System.out.println(text);
        System.out.flush();
    }
}
