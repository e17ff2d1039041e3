package unnamed;

import java.io.IOException;

/** A record read field by field: IoUtil.readRecord hands each (tag, bytes) pair to readField. */
public interface Record {
	void readField(byte tag, byte[] data) throws IOException;
}
