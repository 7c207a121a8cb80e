/* Stand-in for the JSR-120 Wireless Messaging API, which MicroEmulator does not provide: a text message. */
package javax.wireless.messaging;

/** A message whose payload is text. */
public interface TextMessage extends Message {
    String getPayloadText();
}
