package unnamed;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public final class SmsListener implements MessageListener
{
  private PacketReader packetReader;

  private boolean processing = false;

  private Vector received = new Vector(10);

  private MessageConnection connection = null;

  public SmsListener(PacketReader reader)
  {
    packetReader = reader;

    try
    {
      connection = (MessageConnection)Connector.open("sms://:10000", Connector.READ);

      connection.setMessageListener(this);
    }
    catch (Exception e)
    {
      try
      {
        connection.close();
      }
      catch (Exception err)
      {
      }
    }
  }

  public final void notifyIncomingMessage(MessageConnection connection)
  {
    Message msg;
    try
    {
      if ((msg = connection.receive()) instanceof TextMessage)
      {
        received.addElement(msg);

        processNext();
      }
    }
    catch (Exception e) {
    }
  }

  /**
   * Each message ends with the flag cleared and a recursive call, so the queue drains one message
   * per call level until it is empty.
   */
  private synchronized void processNext() {
    try
    {
      if (processing) {
        processing = false;
        return;
      }

      processing = true;

      if ((received == null) || (received.size() <= 0))
      {
        processing = false; return;
      }

      TextMessage message = (TextMessage)received.elementAt(0);
      received.removeElementAt(0);

      String address = message.getAddress();
      if (address != null)
      {
        if (address.startsWith("sms://"))
        {
          address = address.substring(6);
        }

        int portPos = address.indexOf(":");
        if (portPos > 0)
          address = address.substring(0, portPos);
      }

      String smsText = message.getPayloadText();
      Date timeStamp = message.getTimestamp();

      String stamp = timeStamp.toString();

      PacketReader.showMessage(address, smsText);
    }
    catch (Throwable err) {
      // The failed message has already been removed, so processing continues with the next one.
      processing = false;

      processNext();
      return;
    }
    processing = false;

    processNext();
  }

  public final void close() {
    try {
      connection.close();
    } catch (IOException e) {
    }
  }
}
