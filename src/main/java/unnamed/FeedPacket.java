package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;

/*
 * The news feed's packets (service FEED_PACKET), both ways:
 *   body = u8 type, u16 element count, then per element u8 kind + value:
 *     0 null   1 Integer: i32   2 Byte: u8   3 String: u16 length + UTF-8   4 byte[]: i32 length + bytes
 *     5 post: one post record (PostComposer)
 *     6 menu entry: string label, i32 priority, string url (a MenuCommand that opens the url)
 *   requests  5 [count, key...]  3 []  11 [text]  12 [name, "", bytes]
 *   replies   5 [n, dropped key x n, post...]  11/12 [status, post]  3 [menu entry...]  pushes 21 [], 22 []
 */
public final class FeedPacket extends Packet {
	public static final int FEED_PACKET = 0x50;

	public Packet readFrom(InputStream in) throws IOException {
		int t = in.read();
		if (t < 0)
			throw new IOException("eof");
		type = (byte) t;
		payload = new Vector();
		int n = IoUtil.readCount(in);
		for (int i = 0; i < n; i++) {
			switch (in.read()) {
			case 0: payload.addElement(null); break;
			case 1: payload.addElement(new Integer(IoUtil.readInt(in))); break;
			case 2: payload.addElement(new Byte((byte) in.read())); break;
			case 3: payload.addElement(StringUtil.fromBytes(IoUtil.readBytes(in))); break;
			case 4: payload.addElement(IoUtil.readData(in)); break;
			case 5: payload.addElement(new PostComposer(in)); break;
			case 6: {
				String label = StringUtil.fromBytes(IoUtil.readBytes(in));
				int priority = IoUtil.readInt(in);
				MenuItem2 item = new MenuItem2(FeedScreen.getInstance());
				item.setUrl(StringUtil.fromBytes(IoUtil.readBytes(in)));
				payload.addElement(new MenuCommand(2, label, Command.SCREEN, priority, item));
				break;
			}
			default:
				throw new IOException("feed kind");
			}
		}
		return this;
	}

	public void writeTo(OutputStream out) throws IOException {
		out.write(type);
		int n = payload == null ? 0 : payload.size();
		IoUtil.writeCount(out, n);
		for (int i = 0; i < n; i++) {
			Object o = payload.elementAt(i);
			if (o instanceof Integer) {
				out.write(1);
				IoUtil.writeInt(out, ((Integer) o).intValue());
			} else if (o instanceof String) {
				out.write(3);
				IoUtil.writeBytes(out, StringUtil.toBytes((String) o));
			} else if (o instanceof byte[]) {
				out.write(4);
				IoUtil.writeData(out, (byte[]) o);
			} else {
				out.write(0);
			}
		}
	}
}
