package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/*
 * One packet, built for sending or read from the socket (IoUtil writes the i32 frame length).
 * Layout, big-endian, 13-byte fixed header:
 *   u8  type      control type; 0 = data (service) packet
 *   i32 id        int slot 0: the service id of a data packet, 0 for control packets
 *   i32 keyLen    length of the UTF-8 key (string slot 0; 0 = no key)
 *   i32 bodyLen   length of the body
 *   key bytes, then body bytes (Payload.writeTo)
 * Only slot 0 exists. Bytes after the body, up to the frame length, are skipped by the reader.
 */
public final class IncomingPacket {

	private int type;
	private int id;
	private String key;

	public Payload body;

	/** The body of a received packet. */
	public InputStream stream;

	public IncomingPacket() {
	}

	public IncomingPacket(int type, Payload body) {
		this.type = type;
		this.body = body;
	}

	public IncomingPacket(PacketInputStream in) throws IOException {
		DataInputStream din = new DataInputStream(in);
		type = din.readUnsignedByte();
		id = din.readInt();
		int keyLen = din.readInt();
		int bodyLen = din.readInt();
		if (keyLen < 0 || bodyLen < 0)
			throw new IOException("IP.L");
		byte[] k = new byte[keyLen];
		din.readFully(k);
		key = keyLen == 0 ? null : StringUtil.fromBytes(k);
		byte[] b = new byte[bodyLen];
		din.readFully(b);
		stream = new ByteArrayInputStream(b);
	}

	public final void putString(byte slot, String s) {
		key = s;
	}

	public final void putInt(byte slot, int v) {
		id = v;
	}

	public final String readString(byte slot) {
		return key;
	}

	public final int readInt(byte slot) {
		return id;
	}

	public final int getType() {
		return type;
	}

	public final boolean isControl() {
		return type != 0;
	}

	public final byte[] encode() {
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			if (body != null)
				body.writeTo(b);
			byte[] k = key == null ? new byte[0] : StringUtil.toBytes(key);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(type);
			IoUtil.writeInt(out, id);
			IoUtil.writeInt(out, k.length);
			IoUtil.writeInt(out, b.size());
			out.write(k);
			out.write(b.toByteArray());
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}
}
