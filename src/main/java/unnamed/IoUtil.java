package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import morange.smartui.SmartCanvas;

/*
 * Wire encodings, big-endian throughout:
 *   frame          i32 length of the packet that follows, then the packet (see IncomingPacket)
 *   int/short      i32 / i16;  encodeInt/encodeLong 4/8 bytes (decode takes any width up to 8)
 *   bytes          u16 length + bytes (strings UTF-8)
 *   data           i32 length + bytes;  short bytes (writeShortBytes): u8 length + bytes
 *   count          u16;  kind  u8 (-1 when the body is empty)
 *   record         u8 field count, then per field: u8 tag + bytes
 *   varint         unsigned LEB128 of the 32-bit value (7 bits a byte, low first, high bit = more)
 *   body flag      one byte before a message body; bodies and pages travel unpacked
 */
public final class IoUtil {

	public static final Runtime runtime = Runtime.getRuntime();

	private static final Random rnd = new Random();
	private static int sessionCounter;

	private IoUtil() {
	}

	// ---- text and misc helpers ----

	public static Vector readLines(String resourcePath) {
		Vector lines = new Vector();
		InputStream in = null;
		try {
			in = IoUtil.class.getResourceAsStream(resourcePath);
			if (in == null)
				return lines;
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buf = new byte[512];
			int n;
			while ((n = in.read(buf)) > 0)
				bout.write(buf, 0, n);
			String text = new String(bout.toByteArray(), "UTF-8");
			int start = 0;
			while (start < text.length()) {
				int end = text.indexOf('\n', start);
				if (end < 0)
					end = text.length();
				String line = text.substring(start, end);
				if (line.endsWith("\r"))
					line = line.substring(0, line.length() - 1);
				lines.addElement(line);
				start = end + 1;
			}
		} catch (IOException e) {
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
		return lines;
	}

	public static String generateId() {
		return Long.toString(System.currentTimeMillis(), 36) + Integer.toString(rnd.nextInt() & 0x7fffffff, 36);
	}

	public static synchronized String newSession() {
		return Long.toString(System.currentTimeMillis(), 36) + "." + (++sessionCounter);
	}

	public static int random(int bound) {
		return bound <= 0 ? 0 : (rnd.nextInt() & 0x7fffffff) % bound;
	}

	public static boolean arraysEqual(byte[] a, byte[] b) {
		if (a == b)
			return true;
		if (a == null || b == null || a.length != b.length)
			return false;
		for (int i = 0; i < a.length; i++)
			if (a[i] != b[i])
				return false;
		return true;
	}

	public static void appendAll(Vector dst, Vector src) {
		if (src == null)
			return;
		for (int i = 0; i < src.size(); i++)
			dst.addElement(src.elementAt(i));
	}

	public static void showMessage(SmartCanvas on, String text, boolean withOk) {
		if (on != null)
			on.openPanel(text, withOk ? 1 : 0);
	}

	public static BaseScreen toScreen(Object o) {
		return (o instanceof BaseScreen) ? (BaseScreen) o : null;
	}

	/** True unless the packet is missing or one of the error sentinels. */
	public static boolean checkPacket(Packet p, PacketHandler handler) {
		return p != null && p != Packet.IO_ERROR && p != Packet.FATAL_ERROR;
	}

	/** MIDP has no image encoder: the bytes stay as they are, and callers check the size. */
	public static void parseBody(FileEntry file, int maxBytes, int maxDim) {
	}

	public static void drawLoading(Graphics g, BaseScreen page, String text) {
		g.setColor(0);
		g.drawString(text, g.getClipX() + 2, g.getClipY() + 2, Graphics.TOP | Graphics.LEFT);
	}

	/** Saves downloaded picture bytes as a new file on the phone. */
	public static void dispatch(byte[] data, Object view) {
		FileConnectionManager files = FileConnectionFactory.createFileConnection(true);
		if (files != null && data != null && !files.write(newSession() + ".jpg", data))
			SmartCanvas.manager.shownCanvas.openPanel(Strings.translate("Failed."), 1);
	}

	// ---- byte arrays ----

	public static byte[] toByteArray(ByteArrayOutputStream out) {
		return out.toByteArray();
	}

	public static byte[] toBytes(ByteArrayOutputStream out) {
		return out.toByteArray();
	}

	public static byte[] toBytes(short v) {
		return new byte[] { (byte) (v >> 8), (byte) v };
	}

	public static byte[] encodeInt(int v) {
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}

	public static byte[] encodeLong(long v) {
		byte[] b = new byte[8];
		for (int i = 7; i >= 0; i--, v >>= 8)
			b[i] = (byte) v;
		return b;
	}

	public static long decodeLong(byte[] b) {
		long v = 0;
		for (int i = 0; i < b.length && i < 8; i++)
			v = (v << 8) | (b[i] & 0xff);
		if (b.length > 0 && b.length < 8 && b[0] < 0)
			v |= -1L << (8 * b.length);
		return v;
	}

	public static int decodeInt(byte[] b) {
		return (int) decodeLong(b);
	}

	public static String decodeString(byte[] b) {
		return StringUtil.fromBytes(b);
	}

	public static int readShort(byte[] b) {
		return (short) (((b[0] & 0xff) << 8) | (b[1] & 0xff));
	}

	public static int readInt(byte[] b) {
		return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}

	public static int readVarInt(byte[] buf, int[] pos) {
		int v = 0;
		int shift = 0;
		int b;
		do {
			b = buf[pos[0]++];
			v |= (b & 0x7f) << shift;
			shift += 7;
		} while ((b & 0x80) != 0);
		return v;
	}

	// ---- stream readers ----

	static int readByte(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0)
			throw new EOFException();
		return b;
	}

	public static void readFully(InputStream in, byte[] b) throws IOException {
		int off = 0;
		while (off < b.length) {
			int n = in.read(b, off, b.length - off);
			if (n < 0)
				throw new EOFException();
			off += n;
		}
	}

	public static int readInt(InputStream in) throws IOException {
		return (readByte(in) << 24) | (readByte(in) << 16) | (readByte(in) << 8) | readByte(in);
	}

	public static int readShort(InputStream in) throws IOException {
		return (readByte(in) << 8) | readByte(in);
	}

	public static int readCount(InputStream in) throws IOException {
		return readShort(in);
	}

	public static int readKind(InputStream in) throws IOException {
		return in.read();
	}

	private static byte[] readN(InputStream in, int n) throws IOException {
		if (n < 0)
			throw new IOException("length " + n);
		byte[] b = new byte[n];
		readFully(in, b);
		return b;
	}

	public static byte[] readBytes(InputStream in) throws IOException {
		return readN(in, readShort(in));
	}

	public static byte[] readData(InputStream in) throws IOException {
		return readN(in, readInt(in));
	}

	/** Reads one record: u8 count, then count x (u8 tag, bytes), each handed to readField. */
	public static void readRecord(InputStream in, Record record) throws IOException {
		int count = readByte(in);
		for (int i = 0; i < count; i++) {
			byte tag = (byte) readByte(in);
			record.readField(tag, readBytes(in));
		}
	}

	public static void readInto(InputStream in, Object page) throws IOException {
		readRecord(in, (Record) page);
	}

	/** Consumes the body flag byte; the body follows as it is. */
	public static InputStream openBody(InputStream in) throws IOException {
		readByte(in);
		return in;
	}

	public static InputStream unpack(InputStream in) {
		return in;
	}

	// ---- stream writers ----

	public static void writePacket(OutputStream out, byte[] packet) throws IOException {
		writeInt(out, packet.length);
		out.write(packet);
		out.flush();
	}

	public static void writeInt(OutputStream out, int v) throws IOException {
		out.write(encodeInt(v));
	}

	public static void writeShort(OutputStream out, int v) throws IOException {
		out.write(v >> 8);
		out.write(v);
	}

	public static void writeCount(OutputStream out, int n) throws IOException {
		writeShort(out, n);
	}

	public static void writeBytes(OutputStream out, byte[] b) throws IOException {
		if (b == null)
			b = new byte[0];
		if (b.length > 0xffff)
			throw new IOException("too long " + b.length);
		writeShort(out, b.length);
		out.write(b);
	}

	public static void writeShortBytes(OutputStream out, byte[] b) throws IOException {
		if (b == null)
			b = new byte[0];
		out.write(b.length);
		out.write(b, 0, b.length & 0xff);
	}

	public static void writeData(OutputStream out, byte[] b) throws IOException {
		if (b == null)
			b = new byte[0];
		writeInt(out, b.length);
		out.write(b);
	}
}
