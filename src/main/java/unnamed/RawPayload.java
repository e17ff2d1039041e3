/*
 * A Payload over a fixed byte array; writeTo writes all its bytes to the stream.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class RawPayload implements Payload {

	private final byte[] data;

	public RawPayload(byte[] data) {
		this.data = data;
	}

	public final void writeTo(OutputStream out) throws IOException {
		out.write(data);
	}
}
