package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A text part of a post (post fields 3 and 16). Record: u8 5, then tag 1 kind (1 byte), 2 index
 * (int), 3 colour (int, -1 = the index's default), 4 label, 5 link tag (strings UTF-8).
 */
public final class Entry implements Record {
	public byte flags;
	public int index;
	public int value = -1;
	public String label;
	public String tag;

	public Entry(InputStream in) throws IOException {
		IoUtil.readRecord(in, this);
	}

	public void readField(byte t, byte[] data) throws IOException {
		switch (t) {
		case 1: flags = data.length > 0 ? data[0] : 0; break;
		case 2: index = IoUtil.decodeInt(data); break;
		case 3: value = IoUtil.decodeInt(data); break;
		case 4: label = StringUtil.fromBytes(data); break;
		case 5: tag = StringUtil.fromBytes(data); break;
		}
	}

	public void writeTo(OutputStream out) throws IOException {
		out.write(5);
		out.write(1);
		IoUtil.writeBytes(out, new byte[] { flags });
		out.write(2);
		IoUtil.writeBytes(out, IoUtil.encodeInt(index));
		out.write(3);
		IoUtil.writeBytes(out, IoUtil.encodeInt(value));
		out.write(4);
		IoUtil.writeBytes(out, StringUtil.toBytes(label));
		out.write(5);
		IoUtil.writeBytes(out, StringUtil.toBytes(tag));
	}
}
