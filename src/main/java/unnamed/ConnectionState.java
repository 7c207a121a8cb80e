package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import ru.calravo.mobile.MainCanvas;
import ru.calravo.mobile.Yapp;

/*******************************************************************************
  Background thread that sends queued messages to the server, encrypting
  them and re-establishing the connection on errors.
 ******************************************************************************/
public final class ConnectionState implements Runnable {
	
	/**
	 * Block cipher shared by every send; run() initialises it with the public key below before the
	 * loop starts.
	 */
	private final static RsaCipher cipher = new RsaCipher();
	
	/**
	 * Public key modulus, given as a hex string and parsed with radix 16.
	 */
	private final static BigNumber modulus = new BigNumber(
		"82733d301400f6021d0e9bfcab33e85da74ba4d498d05dd20c7"+
		"70178b759b63f1bcadeab2af6a67352cabe8b42ac53df8b8d3"+
		"0eb2a4bae42d49cbcfe931371dee550ffd47c69fe62d536eb4"+
		"b4ce53e4842028cdf0d4ec451adecf35ced83b59b74c0f1af3"+
		"b573dad5eb2b738748a7787d8ea1100dc42ba05561b9451257"+
		"1dd37", 16);
	
	private final static BigNumber exponent = new BigNumber("11", 16);

	/* outgoing message queue */

	private final static Vector pendingQueue = new Vector();

	/* the thread keeps running while this flag is set */
	public static boolean running = true;
	
	/* output stream to server,   used by ConnectionState thread */
	private static DataOutputStream output;
	
	/* set when the connection has to be re-established */
	public static boolean needsReconnect = false;
	
	private static long lastActivityTime = 0;
	public static final Object connectionLock = new Object();
	
	private static String localAddress = "";
	public static boolean connected = false;
	private SocketConnection socket;
	
	
	/****************************************************************************
	  Encode fields of message.

	  @param fields Set of fields to encode, each written as [t value], where
	  t is the type letter (u, i, l, s or b) followed by one separator character.
	  @return byte[]
	 ***************************************************************************/
	public static byte[] encodeFields(String fields) {
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(buffer);

		try {
			// Stops at the first exception, such as a value that won't parse, and returns the
			// bytes written up to that point.
			while (fields.length() > 0) {
				int endPos;
				String field;

				// A field needs at least '[', a type letter and a separator before ']'. For
				// example, "[i 42][u hi]" writes int 42 and then UTF "hi". Unknown letters are
				// skipped.
				if ((endPos = fields.indexOf("]")) > 2) {
					field = fields.substring(1, endPos);
					
					final String spec = field.substring(0, 1);
					final String value = field.substring(2);
					
					if (spec.equals("u")) {
						out.writeUTF(value);
						
					} else if (spec.equals("i")) {
						out.writeInt(Integer.parseInt(value));
						
					} else if (spec.equals("l")) {
						out.writeLong(Long.parseLong(value));

					} else if (spec.equals("s")) {
						out.writeShort(Short.parseShort(value));

					} else if (spec.equals("b")) {
						out.writeByte(Byte.parseByte(value));
					}
				} /* end if */
				// When no ']' is left, the rest of the string is dropped and the loop ends.
				fields = (endPos < 0) ? "" : fields.substring(endPos + 1);
			}
		} catch (final Exception ex) {
		}
		return buffer.toByteArray();
	}


	/***************************************************************************
	  Constructor of class.    Starts ConnectionState's thread.
	 ***************************************************************************/
	public ConnectionState() {
		new PacketReader();
		final Thread thread = new Thread(this);
		
		thread.start();
	}


	/***************************************************************************
	  Adds a message to the outgoing queue.    A message of type 7 is refused
	  with a warning while <code>Yapp.loggedIn</code> is not set.

	  @param message message to send
	 ***************************************************************************/
	public static void enqueue(final Message message) {
		// Only type 7 is refused, so the keep-alive message of type 100 always gets through.
		if (!Yapp.loggedIn && (message.getType() == 7)) {
			MainCanvas.defaultScreen.awaitingReply = false;
			
			MainCanvas.addDialog("Внимание",
			 "Сначала необходимо подключиться в Yapp!, чтобы получить " +
			 "доступ ко всем возможностям.", (byte) 1);
			
			return;
		}
		pendingQueue.addElement(message);
	}


	/**
	 * Zero-pads to whole 100-byte blocks and prefixes the 4-byte ciphertext length. For example,
	 * 250 bytes become three 100-byte blocks. Returns null on IOException.
	 */
	private static byte[] encryptAndFrame(byte[] outgoing) {
		int outgoingLength = outgoing.length;

		// pad to a multiple of the 100 byte cipher input block
		if (outgoingLength % 100 > 0) {
			byte[] padded = new byte[(outgoingLength / 100
			 + 1)* 100];
			
			System.arraycopy(outgoing, 0, padded, 0, outgoing.length);
			outgoing = padded;
		}
		int paddedLength = outgoing.length;

		int toCopy = 100;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			int totalLength = 0;
			
			for (int i = 0; i < paddedLength; i += toCopy) {
				// The padded length is a multiple of 100, so every block is exactly 100 bytes.
				toCopy = ((paddedLength - i < toCopy)?(paddedLength - i):toCopy);
				
				final byte[] encrypted = cipher.processBlock(outgoing, i, toCopy);
				baos.write(encrypted, 0, encrypted.length);
				totalLength += encrypted.length;
			}
			
			baos.flush();
			
			final ByteArrayOutputStream frame = new ByteArrayOutputStream();
			final DataOutputStream frameOut = new DataOutputStream(frame);
			
			frameOut.writeInt(totalLength);
			frameOut.write(baos.toByteArray());
			frameOut.flush();
			frame.flush();
			
			return frame.toByteArray();
		} catch (final IOException ex) {
			return null;
		}
	}


	/***************************************************************************
	  Close socket.
	 ***************************************************************************/
	private void closeSocket(){
		if (socket != null) {
			try {
				socket.close();
				connected = false;
				socket = null;

			} catch (final IOException ex) {
			}
		}
	}


	/** The user refused the network: says so and stops waiting for a reply. */
	private static void networkDenied() {
		MainCanvas.addDialog("Ошибка!",
		 "Вы не разрешили для Yapp! доступ к сети. Для работы" +
		 " приложения необходимо соединение с сервером Yapp!",
		 (byte) 1);
		MainCanvas.defaultScreen.awaitingReply = false;
	}

	/***************************************************************************
	  Close output stream to server.
	 ***************************************************************************/
	private static void closeOutput() {
		if (output != null) {
			try {
				output.close();
				output = null;

			} catch (final IOException ex) {
			}
		}
	}


	/***************************************************************************
	  Send messages to server.
	  Checks time elapsed from last message.    Queues a keep-alive message
	  every 50 seconds while connected.    Sends all messages from
	  queue to server, rebuild  connection if error occurs.
	 ***************************************************************************/
	public final void run() {
		byte[] encoded;

		cipher.init(modulus, exponent);

		while (running) {
			long currentTime = System.currentTimeMillis();
			
			// While disconnected the idle timer keeps restarting, so the first keep-alive comes 50
			// s after connecting.
			if (!connected) {
				lastActivityTime = currentTime;
			}
			// The timer is reset only here, so other traffic does not postpone the keep-alive.
			if ((currentTime - lastActivityTime) >= 50000L) {
				final Message message = new Message((short) 100);
				
				try {
					message.writeUTF(socket.getAddress() + " _ " +
					 socket.getLocalAddress() + " _ " + socket.getPort());
					
					String strLoc = CellIdProbe.describe();
					DebugLog.log("loc = " + strLoc);
					
					// A missing location is sent as an empty string so the field is always
					// present.
					if (strLoc == null) {
						strLoc = "";
					}
					message.writeUTF(strLoc);
				} catch (final IOException ex) {
				}
				enqueue(message);
				lastActivityTime = currentTime;
			}
			if (pendingQueue.size() > 0) {
				if ((output != null) && (PacketReader.input != null)) {
					byte[] frame = null;

					// The queue holds either Message objects, which are encrypted here, or ready
					// frames as byte[], which are sent unchanged.
					if (pendingQueue.elementAt(0) instanceof Message) {
						Message outgoingMessage = (Message) pendingQueue.elementAt(0);
						final ByteArrayOutputStream baos = new ByteArrayOutputStream();
						final DataOutputStream plain = new DataOutputStream(baos);

						try {
							// Plain layout is uin, password, then for non-zero types a short type
							// and an int body length, then the body.
							plain.writeInt(AppConfig.uin);
							plain.writeUTF(AppConfig.password);
							if (outgoingMessage.appendLocalAddress) {
								// The flag is cleared so a retried message does not get the
								// address twice.
								outgoingMessage.writeUTF(localAddress);
								outgoingMessage.appendLocalAddress = false;
							}

							encoded = outgoingMessage.encode();
							if (outgoingMessage.getType() != 0) {
								plain.writeShort(outgoingMessage.getType());
								plain.writeInt(encoded.length);
							}
							plain.write(encoded);
							plain.flush();
							baos.flush();
							frame = encryptAndFrame(baos.toByteArray());
						} catch (final IOException ex) {
						}

					} else {
						frame = (byte[])pendingQueue.elementAt(0);
					}
					try {
						if (frame != null) {
							int length = frame.length;
							int pos = 0;
							
							// The frame is written in chunks of at most 1024 bytes.
							while (pos < length) {
								int writeLength = 1024;
								
								if ((length - pos) < writeLength) {
									writeLength = length - pos;
								}
								output.write(frame, pos, writeLength);
								pos += writeLength;
							}
							output.flush();
						}
						// A frame that failed to encode (null) is dropped here rather than
						// retried.
						pendingQueue.removeElementAt(0); // if error, then message is saved
						
					} catch (final IOException ex) {
						needsReconnect = true;
						connected = false;
					} catch (final SecurityException secExc) {
						networkDenied();
					}
				} else {
					needsReconnect = true;
				}
			}
			int sleepTime = 200;
			
			if (needsReconnect) {
				// reconnect while holding the shared connection lock
				synchronized (connectionLock) {
					// Both streams and the socket are closed before reopening, so the reader never
					// keeps a stale input.
					PacketReader.closeInput();
					closeOutput();
					closeSocket();
					
					try {

						socket = (SocketConnection) Connector.open(AppConfig.serverAddress, Connector.READ_WRITE);
						// Kept for messages that ask to append the local address.
						localAddress = socket.getLocalAddress();
						
						output = socket.openDataOutputStream();
						PacketReader.input = socket.openDataInputStream();
						needsReconnect = false;
						connected = true;

					} catch (final IOException ex) {
						closeSocket();
						needsReconnect = true;
						connected = false;
						AppConfig.connectFailures++;
						
						// Before login, a single failure stops the retries and releases the
						// waiting screen. After login, retries continue every 3 s.
						if (!Yapp.loggedIn && (AppConfig.connectFailures >= 1)) {
							AppConfig.connectFailures = 0;
							needsReconnect = false;
							MainCanvas.defaultScreen.awaitingReply = false;
						}
					} catch (final SecurityException secExc) {
						networkDenied();
					}
					// After a reconnect attempt the loop waits 3 s instead of the usual 200 ms
					// poll.
					sleepTime = 3000;
				}

			}
			try {
				Thread.sleep(sleepTime);

			} catch (final InterruptedException ex) {
			}
		}
		// Releases the connection once running is cleared.
		closeOutput();
		closeSocket();
	}
}
