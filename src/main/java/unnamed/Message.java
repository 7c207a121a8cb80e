package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A client->server message: a type and a body written with the write methods. ConnectionState
 * frames it as [short type][int length][body]. A message built from an action payload
 * [0][short type][int length][body] has type 0 and sends that payload unchanged.
 */
public final class Message {
    private final short type;

    /** When set, ConnectionState appends the local address to the body before sending. */
    public boolean appendLocalAddress = false;

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    private final DataOutputStream out = new DataOutputStream(buffer);

    public Message(short type) {
        this.type = type;
    }

    public Message(byte[] payload) {
        this.type = 0;
        buffer.write(payload, 1, payload.length - 1);
    }

    public final short getType() {
        return type;
    }

    public final byte[] encode() {
        return buffer.toByteArray();
    }

    public final void writeByte(int value) {
        try { out.writeByte(value); } catch (IOException e) { }
    }

    public final void writeShort(int value) {
        try { out.writeShort(value); } catch (IOException e) { }
    }

    public final void writeInt(int value) {
        try { out.writeInt(value); } catch (IOException e) { }
    }

    public final void writeUTF(String value) {
        try { out.writeUTF(value); } catch (IOException e) { }
    }

    /** Writes the length as an int, then the bytes. */
    public final void writeBytes(byte[] value) {
        writeInt(value.length);
        writeRaw(value);
    }

    /** Appends the bytes as they are. */
    public final void writeRaw(byte[] value) {
        buffer.write(value, 0, value.length);
    }

    public final void write(byte value) {
        writeByte(value);
    }

    public final void write(short value) {
        writeShort(value);
    }

    public final void write(int value) {
        writeInt(value);
    }

    public final void write(String value) {
        writeUTF(value);
    }

    /** A local action {1, type}: PacketReader.receiveData runs it, or sends it as a request. */
    public static byte[] request(short type) {
        return new byte[] { 1, (byte) (type >> 8), (byte) type };
    }

    /** A server request [0][short type][int length][body]. */
    public static byte[] create(short type, byte[] body) {
        Message message = new Message((short) 0);
        message.writeByte(0);
        message.writeShort(type);
        message.writeBytes(body);
        return message.encode();
    }
}
