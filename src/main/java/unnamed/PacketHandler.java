package unnamed;

import java.io.IOException;
import java.io.InputStream;

/** Handler of one service id: parse the body, then handle the result. */
public interface PacketHandler {

	Packet parse(int type, InputStream body) throws IOException;

	void handle(String key, Packet packet, int type);
}
