/*
 * Passes every write straight through to the wrapped socket stream and adds the bytes to
 * bytesWritten; shutdown flushes, then closes.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connection;

/** Socket output that counts the bytes written. */
public final class PacketOutputStream extends OutputStream {

	private final OutputStream out;
	public final Connection connection;
	public int bytesWritten;

	public PacketOutputStream(OutputStream out, Connection c) {
		this.out = out;
		this.connection = c;
	}

	public final void write(int b) throws IOException {
		out.write(b);
		bytesWritten++;
	}

	public final void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		// Counted only after out.write returns, so a write that throws adds nothing.
		bytesWritten += len;
	}

	public final void flush() throws IOException {
		out.flush();
	}

	public final void shutdown() throws IOException {
		try {
			out.flush();
		} finally {
			// The finally closes the stream even when the flush throws, and the flush's exception
			// still propagates.
			out.close();
		}
	}
}
