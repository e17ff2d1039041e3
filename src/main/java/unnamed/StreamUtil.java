package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Stream helpers. */
public final class StreamUtil {
	private StreamUtil() {
	}

	/** Reads the stream to its end and closes it; bufSize is the size of the reads. */
	public static byte[] readBytes(InputStream in, int bufSize) throws IOException {
		if (in == null)
			throw new IOException("no stream");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[Math.max(256, bufSize)];
		try {
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
		} finally {
			in.close();
		}
		return out.toByteArray();
	}
}
