// Stand-in server: a small working replacement for the program's own server (login, ping, user
// agent, sysinfo, kicks and operator pushes), listening on 127.0.0.1; other areas register here.
package server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import unnamed.IncomingPacket;
import unnamed.IoUtil;
import unnamed.StringUtil;

public final class StandInServer {

	public static final int SOCKET_PORT = 47100;
	public static final int HTTP_PORT = 47180;

	public final Data data;
	private final ServerSocket socket;
	private final HttpServer http;
	private final Map<Integer, Service> services = new HashMap<>();
	private final Map<String, Command> commands = new TreeMap<>();
	private final Map<String, Client> online = new HashMap<>();
	private final List<byte[]> files = new ArrayList<>();
	private volatile boolean maintenance;
	/** Where log lines go. */
	public volatile java.io.PrintStream out = System.out;

	public StandInServer(Data data, int socketPort, int httpPort) throws IOException {
		this.data = data;
		Accounts.data = data;
		InetAddress local = InetAddress.getByName("127.0.0.1");
		socket = new ServerSocket(socketPort, 50, local);
		http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
		addService(18, this::sysInfo);
		addPage("/files/", this::file);
		addCommand("maintenance", a -> maintenance(a.length < 2 || !a[1].equals("off")));
		addCommand("relogin", a -> push(a, 14, new byte[] { (byte) (a.length > 2 ? Integer.parseInt(a[2]) : 0) }));
		addCommand("fetch", a -> push(a, 18, IoUtil.encodeInt(Integer.parseInt(a[2]))));
		addCommand("foreground", a -> {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.write(Integer.parseInt(a[2]));
			IoUtil.writeInt(b, Integer.parseInt(a[3]));
			push(a, 13, b.toByteArray());
		});
		addCommand("users", a -> clients().forEach(c -> log(c.user + " online")));
		registerAreas();
	}

	/** Each area registers its services, pages and commands here, one line each. */
	private void registerAreas() {
		for (String p : WebPages.PATHS) addPage(p, new WebPages());
		FriendService.register(this);
		addPage(PhonePage.PATH, new PhonePage(this));
		FeedService.register(this);
		addCommand("sms", a -> org.microemu.cldc.sms.Connection.deliver("sms://operator", new org.microemu.cldc.sms.TextSms("sms://:" + a[1], null, String.join(" ", java.util.Arrays.copyOfRange(a, 2, a.length)))));
	}

	public static void main(String[] args) throws Exception {
		StandInServer s = new StandInServer(new Data(Paths.get(args.length > 0 ? args[0] : "stubs/data.txt")),
				SOCKET_PORT, HTTP_PORT);
		s.start();
		s.log("listening on socket://127.0.0.1:" + s.socketPort() + " and " + s.httpBase());
		s.log("commands: " + s.commands.keySet() + " (maintenance [off], relogin <user|*> [1],"
				+ " fetch <user|*> <mask 1 requests, 2 friends, 16 exit>, foreground <user|*> <flags> <seconds>)");
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = console.readLine()) != null;)
			s.command(line);
	}

	public void start() {
		http.start();
		Thread t = new Thread(() -> {
			while (!socket.isClosed()) {
				try {
					Socket c = socket.accept();
					new Thread(new Client(this, c)).start();
				} catch (IOException e) {
					if (!socket.isClosed())
						log("accept: " + e);
				}
			}
		});
		t.start();
	}

	public void stop() throws IOException {
		socket.close();
		http.stop(0);
		for (Client c : clients())
			c.close();
	}

	public int socketPort() {
		return socket.getLocalPort();
	}

	public String httpBase() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void addService(int serviceId, Service h) {
		services.put(serviceId, h);
	}

	public void addPage(String pathPrefix, HttpHandler h) {
		http.createContext(pathPrefix, h);
	}

	public void addCommand(String word, Command c) {
		commands.put(word, c);
	}

	public synchronized Client client(String user) {
		return online.get(user);
	}

	public synchronized List<Client> clients() {
		return new ArrayList<>(online.values());
	}

	public void log(String s) {
		out.println(new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date()) + " " + s);
	}

	public void command(String line) {
		String[] a = line.trim().split("\\s+");
		Command c = commands.get(a[0]);
		if (c == null) {
			if (!a[0].isEmpty())
				log("commands: " + commands.keySet());
			return;
		}
		try {
			c.run(a);
		} catch (Exception e) {
			log(a[0] + ": " + e);
		}
	}

	synchronized void gone(Client c) {
		if (c.user != null && online.get(c.user) == c) {
			online.remove(c.user);
			log(c.user + " offline");
		}
	}

	void dispatch(Client c, IncomingPacket p) throws IOException {
		if (c.user == null) {
			if (p.getType() == 3)
				login(c, Client.body(p));
			return;
		}
		switch (p.getType()) {
		case 0:
			Service h = services.get(p.readInt((byte) 0));
			if (h == null)
				log(c.user + ": no service " + p.readInt((byte) 0));
			else
				h.handle(c, p);
			break;
		case 1:
			c.sendControl(1, null);
			break;
		case 5:
			log(c.user + " logs out");
			c.close();
			break;
		case 29:
			c.userAgent = StringUtil.fromBytes(IoUtil.readBytes(p.stream));
			log(c.user + " user agent: " + c.userAgent);
			// Kept with the data (agent <UniqueId/...> <user>): after a restart the phone does not send it again.
			for (String[] r : data.rows("agent"))
				if (r[1].equals(FriendService.uniqueId(c.userAgent)))
					data.remove(r);
			data.add("agent", FriendService.uniqueId(c.userAgent), c.user);
			ByteArrayOutputStream list = new ByteArrayOutputStream();
			IoUtil.writeBytes(list, StringUtil.toBytes("socket://127.0.0.1:" + socketPort() + ";;"));
			c.sendControl(29, list.toByteArray());
			break;
		default:
			log(c.user + ": control " + p.getType() + " ignored");
		}
	}

	/** Body: 16-byte MD5 of the password, i32 1, i32 0, user name up to the first 0 (128 bytes). */
	private void login(Client c, byte[] b) throws IOException {
		int end = 24;
		while (end < b.length && b[end] != 0)
			end++;
		String user = end > 24 ? new String(b, 24, end - 24, StandardCharsets.UTF_8).toLowerCase() : "";
		StringBuilder digest = new StringBuilder();
		for (int i = 0; i < 16 && i < b.length; i++)
			digest.append(String.format("%02x", b[i] & 0xff));
		String[] acc = Accounts.find(user);
		int status;
		if (maintenance)
			status = 2;
		else if (acc == null || !acc[2].equalsIgnoreCase(digest.toString()))
			status = 1;
		else
			status = (Integer.parseInt(acc[4]) & 2) != 0 ? 4 : 0;
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		IoUtil.writeInt(r, status);
		for (int i = 3; i <= 7; i++)
			IoUtil.writeInt(r, status == 1 || status == 2 ? 0 : (int) Long.parseLong(acc[i]));
		log("login " + user + ": status " + status);
		Client old;
		synchronized (this) {
			if (status == 0) {
				c.account = acc;
				c.user = user;
			}
			old = status == 0 ? online.put(user, c) : null;
		}
		c.sendControl(3, r.toByteArray());
		if (old != null && old != c)
			old.sendControl(5, new byte[] { 1 });
	}

	private void maintenance(boolean on) throws IOException {
		maintenance = on;
		log("maintenance " + (on ? "on" : "off"));
		if (on)
			for (Client c : clients())
				c.sendControl(5, new byte[] { 2 });
	}

	/** Sends a sysinfo push (service 18) to one user or to all ("*"). */
	private void push(String[] a, int sub, byte[] fields) throws IOException {
		byte[] body = new byte[fields.length + 1];
		body[0] = (byte) sub;
		System.arraycopy(fields, 0, body, 1, fields.length);
		List<Client> to = new ArrayList<>();
		if (a[1].equals("*"))
			to.addAll(clients());
		else if (client(a[1].toLowerCase()) != null)
			to.add(client(a[1].toLowerCase()));
		for (Client c : to)
			c.sendData(null, 18, body);
		log(a[0] + " sent to " + to.size() + " client(s)");
	}

	/** Service 18: the client's reports; a file (7) is kept and its address sent back. */
	private void sysInfo(Client c, IncomingPacket p) throws IOException {
		InputStream in = p.stream;
		int sub = in.read();
		switch (sub) {
		case 7: {
			String type = StringUtil.fromBytes(IoUtil.readBytes(in));
			byte[] file = IoUtil.readBytes(in);
			int n;
			synchronized (files) {
				files.add(file);
				n = files.size() - 1;
			}
			String url = httpBase() + "/files/" + n;
			log(c.user + " sends a file (" + type + ", " + file.length + " bytes): " + url);
			ByteArrayOutputStream r = new ByteArrayOutputStream();
			r.write(7);
			IoUtil.writeBytes(r, StringUtil.toBytes(url));
			c.sendData(p.readString((byte) 0), 18, r.toByteArray());
			break;
		}
		case 11:
			log(c.user + " reports user agent: " + StringUtil.fromBytes(IoUtil.readBytes(in)));
			break;
		case 12:
			log(c.user + " reports signal level " + IoUtil.readInt(in));
			break;
		case 13:
			log(c.user + " reports foreground: reason " + in.read() + ", foreground " + in.read());
			break;
		case 17:
			log(c.user + " reports status \"" + StringUtil.fromBytes(IoUtil.readBytes(in)) + "\"");
			break;
		case 19:
			String ua = StringUtil.fromBytes(IoUtil.readBytes(in));
			String v = StringUtil.fromBytes(IoUtil.readBytes(in));
			in.read();
			in.read();
			log(c.user + " reports a crash: " + StringUtil.fromBytes(IoUtil.readBytes(in)) + " (" + ua + ", " + v + ")");
			break;
		default:
			log(c.user + " reports sysinfo " + sub);
		}
	}

	private void file(HttpExchange x) throws IOException {
		byte[] b = null;
		try {
			int n = Integer.parseInt(x.getRequestURI().getPath().substring("/files/".length()));
			synchronized (files) {
				b = files.get(n);
			}
		} catch (RuntimeException e) {
		}
		x.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
		if (b != null)
			try (OutputStream o = x.getResponseBody()) {
				o.write(b);
			}
		x.close();
	}
}
