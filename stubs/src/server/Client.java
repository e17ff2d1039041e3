// Stand-in server: one client connection, read frame by frame with the project's own packet classes.
package server;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import unnamed.IncomingPacket;
import unnamed.IoUtil;
import unnamed.PacketInputStream;
import unnamed.RawPayload;

public final class Client implements Runnable {

	private final StandInServer server;
	private final Socket socket;
	private final OutputStream out;

	/** Set once the login is accepted. */
	public volatile String user;
	public volatile String[] account;
	/** The user agent the phone sent after login (29): its UniqueId names the user of HTTP calls. */
	public volatile String userAgent;

	Client(StandInServer server, Socket socket) throws IOException {
		this.server = server;
		this.socket = socket;
		this.out = new BufferedOutputStream(socket.getOutputStream());
	}

	public void run() {
		try {
			PacketInputStream in = new PacketInputStream(socket.getInputStream(), null);
			while (true) {
				in.readHeader();
				if (in.packetLength < 13 || in.packetLength > 1000000)
					throw new IOException("bad frame length " + in.packetLength);
				IncomingPacket p = new IncomingPacket(in);
				in.skip(in.packetLength);
				server.dispatch(this, p);
			}
		} catch (IOException e) {
			if (!socket.isClosed())
				server.log((user == null ? "?" : user) + ": " + e.getMessage());
		} finally {
			close();
			server.gone(this);
		}
	}

	public void sendControl(int type, byte[] body) throws IOException {
		send(new IncomingPacket(type, body == null ? null : new RawPayload(body)));
	}

	public void sendData(String key, int serviceId, byte[] body) throws IOException {
		IncomingPacket p = new IncomingPacket();
		p.putString((byte) 0, key);
		p.putInt((byte) 0, serviceId);
		p.body = new RawPayload(body);
		send(p);
	}

	private synchronized void send(IncomingPacket p) throws IOException {
		IoUtil.writePacket(out, p.encode());
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	/** The body of a received packet as bytes. */
	static byte[] body(IncomingPacket p) throws IOException {
		ByteArrayInputStream in = (ByteArrayInputStream) p.stream;
		byte[] b = new byte[in.available()];
		IoUtil.readFully(in, b);
		return b;
	}
}
