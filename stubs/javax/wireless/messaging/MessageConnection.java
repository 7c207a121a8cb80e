/* Stand-in for the JSR-120 Wireless Messaging API, which MicroEmulator does not provide: the receiving side of a message connection. */
package javax.wireless.messaging;

import java.io.IOException;

/** A connection opened with Connector.open("sms://:PORT") that receives messages. */
public interface MessageConnection extends javax.microedition.io.Connection {
    /** Registers the listener told about each arriving message; null unregisters. */
    void setMessageListener(MessageListener listener) throws IOException;

    /** Takes the next message, blocking until one arrives; IOException once closed. */
    Message receive() throws IOException;
}
