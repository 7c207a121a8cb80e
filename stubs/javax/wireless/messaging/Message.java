/* Stand-in for the JSR-120 Wireless Messaging API, which MicroEmulator does not provide: a received message. */
package javax.wireless.messaging;

import java.util.Date;

/** A message with its address and timestamp. */
public interface Message {
    /** For a received message the sender, as "sms://" followed by the number. */
    String getAddress();

    /** When the message was sent, or null when unknown. */
    Date getTimestamp();
}
