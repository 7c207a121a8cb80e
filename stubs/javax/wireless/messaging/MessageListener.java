/* Stand-in for the JSR-120 Wireless Messaging API, which MicroEmulator does not provide: the arrival callback. */
package javax.wireless.messaging;

/** Told when a message has arrived on a connection; it then calls receive() to fetch it. */
public interface MessageListener {
    void notifyIncomingMessage(MessageConnection connection);
}
