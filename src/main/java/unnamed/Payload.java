package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/** Anything that can be the body of a packet. */
public interface Payload {

	void writeTo(OutputStream out) throws IOException;
}
