/*
 * Holds one server's name, host, port and flags as a tagged record. Fields are filled tag by tag
 * through readField, and writeTo emits a field count of 4 followed by each tag with its
 * length-prefixed bytes.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerEntry implements Record {

	public String name;
	public String host;
	public short port;
	public short flags;

	public ServerEntry(InputStream in) throws IOException {
		IoUtil.readRecord(in, this);
	}

	public final void readField(byte tag, byte[] data) {
		switch (tag) {
			case 1:
				name = StringUtil.fromBytes(data);
				break;
			case 2:
				host = StringUtil.fromBytes(data);
				break;
			case 3:
				// Cast to short, so a port above 32767 is stored as a negative number.
				port = (short) IoUtil.readShort(data);
				break;
			case 4:
				flags = (short) IoUtil.readShort(data);
				break;
		}
	}

	public final void writeTo(OutputStream out) throws IOException {
		//noinspection PointlessArithmeticExpression
		out.write(2 * 2);
		out.write(1);
		IoUtil.writeBytes(out, StringUtil.toBytes(name));
		out.write(2);
		IoUtil.writeBytes(out, StringUtil.toBytes(host));
		out.write(3);
		IoUtil.writeBytes(out, IoUtil.toBytes(port));
		out.write(4);
		IoUtil.writeBytes(out, IoUtil.toBytes(flags));
	}
}
