package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A typed message: subclasses read a subtype byte and fields into values and write type and
 * payload. The plain form is a record of tagged fields (IoUtil record: u8 count, u8 tag + block).
 */
public class Packet implements Payload {

	public static final Packet IO_ERROR = new Packet();
	public static final Packet FATAL_ERROR = new Packet();

	public byte type;

	/** Received values (readValues is the same role in PacketMessage). */
	public Vector values;
	public Vector readValues;

	/** Values to send (sendValues, writeValues: the same role in the subclasses). */
	public Vector payload;
	public Vector sendValues;
	public Vector writeValues;

	public byte[] tags;
	public Object[] fields;

	public Packet() {
	}

	public Packet(byte[] tags, Object[] fields) {
		this.tags = tags;
		this.fields = fields;
	}

	public Packet build(byte type, Vector values) {
		this.type = type;
		payload = sendValues = writeValues = values;
		return this;
	}

	public Packet readFrom(InputStream in) throws IOException {
		values = new Vector();
		int count = in.read();
		tags = new byte[Math.max(count, 0)];
		fields = new Object[tags.length];
		for (int i = 0; i < tags.length; i++) {
			tags[i] = (byte) in.read();
			fields[i] = IoUtil.readBytes(in);
			values.addElement(fields[i]);
		}
		return this;
	}

	public void writeTo(OutputStream out) throws IOException {
		int n = tags == null ? 0 : tags.length;
		out.write(n);
		for (int i = 0; i < n; i++) {
			out.write(tags[i]);
			IoUtil.writeBytes(out, (byte[]) fields[i]);
		}
	}
}
