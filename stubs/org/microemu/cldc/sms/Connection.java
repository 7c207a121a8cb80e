/*
 * Stand-in sms:// protocol for MicroEmulator, which has no JSR-120 support: Connector.open
 * ("sms://:PORT") makes MicroEmulator load this class. It gives a receiving MessageConnection fed
 * over local TCP, so a person on this machine can deliver a text, e.g.
 *   printf '+79001234567\nПривет' > /dev/tcp/127.0.0.1/10000   (bash)
 */
package org.microemu.cldc.sms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Server connection "sms://:PORT". It listens on TCP 127.0.0.1 at the same port, or at the port
 * in system property sms.port. Each TCP connection delivers one text message: the first line is
 * the sender number, the rest until EOF the UTF-8 text (one trailing line break is dropped).
 */
public class Connection implements ClosedConnection, MessageConnection {
    /** A received text message. */
    private static final class Text implements TextMessage {
        private final String address;
        private final String text;
        private final Date timestamp;

        Text(String address, String text, Date timestamp) {
            this.address = address;
            this.text = text;
            this.timestamp = timestamp;
        }

        public String getAddress() {
            return address;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public String getPayloadText() {
            return text;
        }
    }

    private final Vector queue = new Vector();
    private ServerSocket server;
    private MessageListener listener;
    private boolean closed;

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!name.startsWith("sms://:")) {
            throw new IOException("only receiving connections sms://:PORT are supported, not " + name);
        }
        String port = name.substring(7);
        if (port.indexOf(';') >= 0) {
            port = port.substring(0, port.indexOf(';'));
        }
        String tcpPort = System.getProperty("sms.port", port);
        try {
            server = new ServerSocket(Integer.parseInt(tcpPort.trim()), 10,
                    InetAddress.getByName("127.0.0.1"));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad port in " + name + " or sms.port: " + tcpPort);
        }
        System.out.println("SMS: sms://:" + port + " listening on TCP 127.0.0.1:"
                + server.getLocalPort() + " (send sender line, then text)");
        Thread accept = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "sms-accept-" + port);
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    private void acceptLoop() {
        while (!isClosed()) {
            try {
                Socket socket = server.accept();
                Text message;
                try {
                    message = read(socket);
                } finally {
                    socket.close();
                }
                deliver(message);
            } catch (IOException e) {
                if (!isClosed()) {
                    System.out.println("SMS: failed to receive a text: " + e);
                }
            }
        }
    }

    /** Reads one message: sender line, then text until EOF. */
    private static Text read(Socket socket) throws IOException {
        socket.setSoTimeout(10000);
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        String data = new String(bytes.toByteArray(), "UTF-8");
        int eol = data.indexOf('\n');
        String sender = (eol < 0 ? data : data.substring(0, eol)).trim();
        String text = eol < 0 ? "" : data.substring(eol + 1);
        if (text.endsWith("\n")) {
            text = text.substring(0, text.length() - (text.endsWith("\r\n") ? 2 : 1));
        }
        return new Text("sms://" + sender, text, new Date());
    }

    /** Queues the message and tells the listener, on the calling thread. */
    private void deliver(Text message) {
        MessageListener l;
        synchronized (queue) {
            queue.addElement(message);
            queue.notifyAll();
            l = listener;
        }
        System.out.println("SMS: text from " + message.getAddress().substring(6) + " ("
                + message.getPayloadText().length() + " chars)");
        notify(l);
    }

    private void notify(MessageListener l) {
        if (l != null) {
            try {
                l.notifyIncomingMessage(this);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isClosed() {
        synchronized (queue) {
            return closed;
        }
    }

    /** Also tells a new listener, on a new thread, about each message already queued. */
    public void setMessageListener(final MessageListener listener) throws IOException {
        final int pending;
        synchronized (queue) {
            if (closed) {
                throw new IOException("connection closed");
            }
            this.listener = listener;
            pending = queue.size();
        }
        if (listener != null && pending > 0) {
            new Thread(new Runnable() {
                public void run() {
                    for (int i = 0; i < pending; i++) {
                        Connection.this.notify(listener);
                    }
                }
            }).start();
        }
    }

    public Message receive() throws IOException {
        synchronized (queue) {
            while (queue.isEmpty()) {
                if (closed) {
                    throw new InterruptedIOException("connection closed");
                }
                try {
                    queue.wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException("interrupted");
                }
            }
            Message message = (Message) queue.elementAt(0);
            queue.removeElementAt(0);
            return message;
        }
    }

    public void close() throws IOException {
        synchronized (queue) {
            if (closed) {
                return;
            }
            closed = true;
            listener = null;
            queue.notifyAll();
        }
        if (server != null) {
            server.close();
        }
    }
}
