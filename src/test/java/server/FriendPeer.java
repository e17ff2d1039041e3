package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Vector;

import unnamed.Dispatcher;
import unnamed.IncomingPacket;
import unnamed.IoUtil;
import unnamed.Packet;
import unnamed.PacketInputStream;
import unnamed.RawPayload;

/** A user logged in to an in-process stand-in server over a raw socket, as a second phone. */
public final class FriendPeer {
	public final Socket socket;
	final OutputStream out;
	final PacketInputStream in;

	/** A server on free ports with a copy of the shipped data file. */
	public static StandInServer server() throws Exception {
		Path data = Files.createTempFile("friends", ".txt");
		Files.copy(Paths.get("stubs/data.txt"), data, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		StandInServer s = new StandInServer(new Data(data), 0, 0);
		s.start();
		return s;
	}

	public FriendPeer(StandInServer s, String user) throws Exception {
		socket = new Socket("127.0.0.1", s.socketPort());
		socket.setSoTimeout(3000);
		out = socket.getOutputStream();
		in = new PacketInputStream(socket.getInputStream(), null);
		byte[] body = new byte[128];
		byte[] md5 = MessageDigest.getInstance("MD5").digest((user + "123").getBytes(StandardCharsets.UTF_8));
		System.arraycopy(md5, 0, body, 0, 16);
		body[19] = 1;
		byte[] name = user.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(name, 0, body, 24, name.length);
		IoUtil.writePacket(out, new IncomingPacket(3, new RawPayload(body)).encode());
		IncomingPacket reply = next();
		if (reply.getType() != 3 || IoUtil.readInt(reply.stream) != 0)
			throw new IOException("login " + user);
		ByteArrayOutputStream ua = new ByteArrayOutputStream();
		IoUtil.writeBytes(ua, userAgent(user).getBytes(StandardCharsets.UTF_8));
		IoUtil.writePacket(out, new IncomingPacket(29, new RawPayload(ua.toByteArray())).encode());
	}

	/** The user agent a peer reports at login; its UniqueId tells the server who asks over HTTP. */
	public static String userAgent(String user) {
		return "Peer/1 UniqueId/" + user;
	}

	IncomingPacket next() throws IOException {
		in.readHeader();
		IncomingPacket p = new IncomingPacket(in);
		in.skip(in.packetLength);
		return p;
	}

	/** The next data packet of a service, skipping others. */
	public IncomingPacket next(int service) throws IOException {
		while (true) {
			IncomingPacket p = next();
			if (p.getType() == 0 && p.readInt((byte) 0) == service)
				return p;
		}
	}

	/** The next friend-service (or group) body of a type. */
	public Packet body(int service, int type) throws IOException {
		while (true) {
			IncomingPacket p = next(service);
			Packet b = new Dispatcher.Body().readFrom(new ByteArrayInputStream(Client.body(p)));
			if (b.type == type)
				return b;
		}
	}

	public void send(int service, byte[] body) throws IOException {
		IncomingPacket p = new IncomingPacket();
		p.putInt((byte) 0, service);
		p.body = new RawPayload(body);
		IoUtil.writePacket(out, p.encode());
	}

	public void send(int service, int type, Object... values) throws IOException {
		Vector<Object> v = new Vector<Object>();
		for (Object o : values)
			v.addElement(o);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		new Dispatcher.Body().build((byte) type, v).writeTo(b);
		send(service, b.toByteArray());
	}

	/** A friend-service event: text (0) or typing (4) packet fields. */
	public static Packet event(String text) {
		return new Packet(new byte[] { 0, 1, 3 }, new Object[] { text.getBytes(StandardCharsets.UTF_8),
				IoUtil.encodeInt(1000), new byte[] { 0 } });
	}
}
