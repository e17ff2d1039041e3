package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * A tagged item of the CP packets, and the base of the list rows that stand for accounts. Wire
 * form: u8 code, u8 options, then the value as an IoUtil block (u16 length + bytes). writeRaw
 * writes the value block alone.
 */
public class Tlv extends QueueEntry {

	public byte code;
	public int options;
	public byte[] value;

	public Tlv() {
		super(null);
	}

	public Tlv(InputStream in) throws IOException {
		this();
		code = (byte) in.read();
		options = in.read() & 0xff;
		value = IoUtil.readBytes(in);
	}

	public final void setFlag(byte bit, boolean on) {
		if (on)
			options |= 1 << bit;
		else
			options &= ~(1 << bit);
	}

	public void writeTo(OutputStream out, int extraOptions) throws IOException {
		out.write(code);
		out.write(options | extraOptions);
		writeRaw(out);
	}

	public void writeRaw(OutputStream out) throws IOException {
		IoUtil.writeBytes(out, value);
	}
}
