package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;

/**
 * Socket input read frame by frame: readHeader takes the i32 length, and every read, skip and
 * available is bounded by what is left of that packet, so a skip never crosses into the next one.
 */
public final class PacketInputStream extends InputStream {

	private final InputStream in;
	public final Connection connection;
	public int packetLength;
	private int remaining;
	public int bytesRead;
	public Renderable filter;

	public PacketInputStream(InputStream in, Connection c) {
		this.in = in;
		this.connection = c;
	}

	/** Does not block: true when no packet is open and a whole length field has arrived. */
	public final boolean hasPacket() throws IOException {
		return remaining == 0 && in.available() >= 4;
	}

	public final void readHeader() throws IOException {
		int n = 0;
		for (int i = 0; i < 4; i++) {
			int b = in.read();
			if (b < 0)
				throw new IOException("PIS.EOF");
			n = (n << 8) | b;
		}
		bytesRead += 4;
		packetLength = n;
		remaining = Math.max(0, n);
	}

	public final int read() throws IOException {
		if (remaining <= 0)
			return -1;
		int b = in.read();
		if (b >= 0) {
			remaining--;
			bytesRead++;
		}
		return b;
	}

	public final int read(byte[] b, int off, int len) throws IOException {
		if (remaining <= 0)
			return -1;
		int n = in.read(b, off, Math.min(len, remaining));
		if (n > 0) {
			remaining -= n;
			bytesRead += n;
		}
		return n;
	}

	/** Skips up to n bytes of the current packet, waiting for them when needed. */
	public final long skip(long n) throws IOException {
		long done = 0;
		byte[] buf = new byte[256];
		while (done < n && remaining > 0) {
			int r = read(buf, 0, (int) Math.min(buf.length, n - done));
			if (r < 0)
				break;
			done += r;
		}
		return done;
	}

	public final int available() throws IOException {
		return Math.min(remaining, in.available());
	}

	public final void close() throws IOException {
		in.close();
	}
}
