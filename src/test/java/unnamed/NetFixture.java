package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import Main.MORANGE;
import monet.Communicator;
import morange.smartui.SmartCanvas;
import server.Data;
import server.StandInServer;

/** The stand-in server in-process on a free loopback port, and the MIDlet started headless against it. */
final class NetFixture {

	static StandInServer server;
	static final StringBuffer log = new StringBuffer();
	private static int port;

	static void startServer() throws Exception {
		Path data = Files.createTempFile("net", ".txt");
		Files.copy(Paths.get("stubs/data.txt"), data, StandardCopyOption.REPLACE_EXISTING);
		server = new StandInServer(new Data(data), port, 0);
		port = server.socketPort();
		server.out = new PrintStream(new OutputStream() {
			public void write(int b) {
				log.append((char) b);
			}
		}, true);
		server.start();
	}

	/** A fresh server, and the MIDlet logged out and its communicator idle, pointed at the server. */
	static MORANGE start() throws Exception {
		log.setLength(0);
		port = 0;
		startServer();
		PhoneBoot.start();
		MORANGE m = MORANGE.midlet;
		m.logout();
		m.communicator.stop();
		waitUntil(() -> m.communicator.thread == null, 15000);
		m.KEEPALIVE_MS = 600000;
		Communicator.serverUrls = new String[] { "socket://127.0.0.1:" + port };
		return m;
	}

	static void stop() throws Exception {
		MORANGE.midlet.communicator.stop();
		server.stop();
	}

	static void login(String user, String password) {
		MORANGE.midlet.login(user, hash(password), true);
	}

	static String hash(String password) {
		return new PasswordHasher().hash(password);
	}

	static boolean logged(String text) throws Exception {
		return waitUntil(() -> log.indexOf(text) >= 0, 8000);
	}

	static boolean waitUntil(Callable<Boolean> c, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!c.call()) {
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(50);
		}
		return true;
	}

	static boolean online() {
		return MORANGE.midlet.communicator.state == 1 && MORANGE.midlet.communicator.online;
	}

	/** The text of the panel open on the top canvas, or null. */
	static String panel() {
		SmartCanvas c = SmartCanvas.manager.getTopCanvas();
		return c == null || c.softKeys == null ? null : c.softKeys.text;
	}

	/** Logs in from a second device over a plain socket; returns the socket (open). */
	static Socket secondDevice(String user, String password) throws Exception {
		Socket s = new Socket("127.0.0.1", port);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(StringUtil.passwordToBytes(hash(password)));
		IoUtil.writeInt(b, 1);
		IoUtil.writeInt(b, 0);
		b.write(StringUtil.toBytes(user));
		byte[] body = new byte[128];
		System.arraycopy(b.toByteArray(), 0, body, 0, b.size());
		IoUtil.writePacket(s.getOutputStream(), new IncomingPacket(3, new RawPayload(body)).encode());
		return s;
	}
}
