// Stand-in server: friendships and friend requests (data file), the friend service and its HTTP calls.
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;

import unnamed.Dispatcher;
import unnamed.IncomingPacket;
import unnamed.IoUtil;
import unnamed.Packet;
import unnamed.StringUtil;

/**
 * Data lines: "friend a b" (both ways), "request from to", "block user other", "phone user number",
 * "mood user text". A user's id is the place of its account line (1-based). Service 0x40 bodies
 * are Dispatcher.Body (see unnamed.Dispatcher): 64 events and 65 statuses are relayed to the other
 * user (held while that user is offline, sent when it asks for its list), 66 notices likewise;
 * 67 changes the list (1 block, 2 unblock, 3 delete); 68 and 69 answer with details and the list;
 * 70 tells friends when a user comes or goes.
 */
public final class FriendService implements Service {
	static final int ID = 0x40;

	final StandInServer server;
	ChatServices chat;
	private final Map<String, List<byte[]>> held = new HashMap<String, List<byte[]>>();
	private final Map<String, Integer> lastSeen = new HashMap<String, Integer>();
	private final Set<String> online = new HashSet<String>();
	private final List<String[]> history = new ArrayList<String[]>();

	FriendService(StandInServer s) {
		this.server = s;
	}

	public static void register(final StandInServer s) {
		final FriendService f = new FriendService(s);
		s.addService(ID, f);
		s.addPage("/momatrix/JASONAPI/GetFriends", x -> f.reply(x, f.getFriends(f.who(x))));
		s.addPage("/req/getReqs", x -> f.reply(x, f.getReqs(f.who(x), query(x, "hash"))));
		s.addPage("/matrix/addfriendby", x -> f.reply(x, f.addFriendBy(f.who(x), query(x, "username"))));
		s.addPage("/mochat/", x -> f.reply(x, f.page(x.getRequestURI().getPath(), f.who(x), x)));
		s.addPage("/moim/ShowHistory", x -> f.reply(x, f.history("moapp:moim:ShowHistory", query(x, "myAccountId"),
				query(x, "friendAccountId"))));
		Thread t = new Thread(() -> {
			while (true) {
				f.presence();
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
		f.chat = ChatServices.register(s, f);
	}

	// ---- users ----

	List<String> users() {
		List<String> u = new ArrayList<String>();
		for (String[] r : server.data.rows("account"))
			u.add(r[1].toLowerCase());
		return u;
	}

	int id(String user) {
		return users().indexOf(user) + 1;
	}

	String user(int id) {
		List<String> u = users();
		return id > 0 && id <= u.size() ? u.get(id - 1) : null;
	}

	boolean has(String kind, String a, String b) {
		for (String[] r : server.data.rows(kind))
			if (r.length > 2 && r[1].equals(a) && r[2].equals(b))
				return true;
		return false;
	}

	boolean friends(String a, String b) {
		return has("friend", a, b) || has("friend", b, a);
	}

	List<String> friendsOf(String u) {
		return friendsOf(server.data, u);
	}

	/** The friends of u in the data file (a friend line holds both ways). */
	static List<String> friendsOf(Data data, String u) {
		List<String> l = new ArrayList<String>();
		for (String[] r : data.rows("friend"))
			if (r[1].equals(u))
				l.add(r[2]);
			else if (r[2].equals(u))
				l.add(r[1]);
		return l;
	}

	void remove(String kind, String a, String b) {
		for (String[] r : server.data.rows(kind))
			if (r.length > 2 && (r[1].equals(a) && r[2].equals(b) || kind.equals("friend") && r[1].equals(b) && r[2].equals(a)))
				server.data.remove(r);
	}

	String field(String kind, String u) {
		for (String[] r : server.data.rows(kind, 3))
			if (r.length > 2 && r[1].equals(u))
				return r[2];
		return "";
	}

	// ---- the service ----

	static byte[] body(int type, Object... values) throws IOException {
		Vector<Object> v = new Vector<Object>();
		for (Object o : values)
			v.addElement(o);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new Dispatcher.Body().build((byte) type, v).writeTo(out);
		return out.toByteArray();
	}

	/** Sends to a user, or holds it until the user is back when hold is set. */
	void send(String user, boolean hold, byte[] body) throws IOException {
		Client c = server.client(user);
		if (c != null) {
			c.sendData(null, ID, body);
		} else if (hold) {
			synchronized (held) {
				List<byte[]> l = held.get(user);
				if (l == null)
					held.put(user, l = new ArrayList<byte[]>());
				l.add(body);
			}
		}
	}

	public void handle(Client from, IncomingPacket p) throws IOException {
		Packet b = new Dispatcher.Body().readFrom(new ByteArrayInputStream(Client.body(p)));
		Vector<?> v = b.values;
		String me = from.user;
		int myId = id(me);
		String other = v.size() > 0 && v.elementAt(0) instanceof Integer ? user((Integer) v.elementAt(0)) : null;
		switch (b.type) {
		case 64:
			if (other == null || has("block", other, me))
				return;
			if (((Byte) v.elementAt(2)) == 0)
				record(me, other, StringUtil.fromBytes((byte[]) ((Packet) v.elementAt(3)).fields[0]));
			send(other, ((Byte) v.elementAt(2)) != 4,
					body(64, myId, v.elementAt(1), v.elementAt(2), v.elementAt(3), me));
			break;
		case 65:
		case 66:
			if (other != null)
				send(other, true, body(b.type, myId, v.elementAt(1), v.elementAt(2)));
			break;
		case 67: {
			byte op = (Byte) v.elementAt(1);
			if (other == null)
				return;
			if (op == 1 && !has("block", me, other))
				server.data.add("block", me, other);
			else if (op == 2)
				remove("block", me, other);
			else if (op == 3) {
				remove("friend", me, other);
				sendList(other);
			}
			server.log(me + " list change " + op + " " + other);
			break;
		}
		case 68:
			if (other != null)
				from.sendData(null, ID, body(68, id(other), other, field("mood", other), status(other), seen(other)));
			break;
		case 69:
			sendList(me);
			synchronized (online) {
				if (online.add(me))
					announce(me, 1);
			}
			List<byte[]> l;
			synchronized (held) {
				l = held.remove(me);
			}
			if (l != null)
				for (byte[] h : l)
					from.sendData(null, ID, h);
			chat.login(from);
			break;
		default:
			server.log(me + " friend service " + b.type);
		}
	}

	int status(String u) {
		return server.client(u) != null ? 1 : 0;
	}

	int seen(String u) {
		Integer t = lastSeen.get(u);
		return t == null ? 0 : t;
	}

	/** 69 [n, n x (id, name, mood, status, last seen, blocked), own id]. */
	void sendList(String u) throws IOException {
		Client c = server.client(u);
		if (c == null)
			return;
		List<String> f = friendsOf(u);
		List<Object> v = new ArrayList<Object>();
		v.add(f.size());
		for (String o : f) {
			v.add(id(o));
			v.add(o);
			v.add(field("mood", o));
			v.add((byte) status(o));
			v.add(seen(o));
			v.add((byte) (has("block", u, o) ? 1 : 0));
		}
		v.add(id(u));
		c.sendData(null, ID, body(69, v.toArray()));
	}

	/** 70 [id, status, last seen] to the user's friends. */
	void announce(String u, int status) throws IOException {
		for (String o : friendsOf(u))
			send(o, false, body(70, id(u), (byte) status, seen(u)));
	}

	void presence() {
		try {
			List<String> gone = new ArrayList<String>();
			synchronized (online) {
				for (String u : online)
					if (server.client(u) == null)
						gone.add(u);
				online.removeAll(gone);
			}
			for (String u : gone) {
				lastSeen.put(u, (int) (System.currentTimeMillis() / 1000));
				announce(u, 0);
			}
		} catch (IOException e) {
			server.log("presence: " + e);
		}
	}

	/** sysinfo 18 [mask]: 1 fetch requests, 2 fetch friends. */
	void push(String user, int mask) throws IOException {
		Client c = server.client(user);
		if (c == null) {
			server.log(user + " is not logged in");
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(18);
		IoUtil.writeInt(out, mask);
		c.sendData(null, 18, out.toByteArray());
	}

	// ---- HTTP ----

	/**
	 * The user asking: the one whose login sent the same UniqueId as the userAgent parameter, or
	 * a logged-in user that UniqueId was kept for (agent rows) (the phone sends its first requests
	 * while its user agent is still queued: waits up to 3 s), else monetid.
	 */
	String who(HttpExchange x) {
		String id = uniqueId(query(x, "userAgent"));
		for (int i = 0; id != null && i < 30; i++) {
			for (Client c : server.clients())
				if (id.equals(uniqueId(c.userAgent)))
					return c.user;
			for (String[] r : server.data.rows("agent"))
				if (id.equals(r[1]) && server.client(r[2]) != null)
					return r[2];
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		String monetid = query(x, "monetid");
		return monetid == null ? null : user(Integer.parseInt(monetid));
	}

	static String uniqueId(String userAgent) {
		if (userAgent == null)
			return null;
		for (String t : userAgent.split(" "))
			if (t.startsWith("UniqueId/"))
				return t;
		return null;
	}

	static String query(HttpExchange x, String key) {
		String q = x.getRequestURI().getRawQuery();
		if (q == null)
			return null;
		for (String kv : q.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0 && kv.substring(0, i).equals(key))
				try {
					return URLDecoder.decode(kv.substring(i + 1), "UTF-8");
				} catch (IOException e) {
					return null;
				}
		}
		return null;
	}

	void reply(HttpExchange x, byte[] r) throws IOException {
		x.sendResponseHeaders(r == null ? 404 : 200, r == null ? -1 : r.length);
		if (r != null) {
			OutputStream out = x.getResponseBody();
			out.write(r);
			out.close();
		}
		x.close();
	}

	static byte[] json(String s) {
		return s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}

	static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	byte[] getFriends(String u) {
		if (u == null)
			return json("{\"ret\":1,\"retry\":0,\"retry_interval\":60}");
		StringBuilder f = new StringBuilder();
		for (String o : friendsOf(u)) {
			if (f.length() > 0)
				f.append(',');
			f.append("{\"id\":").append(id(o)).append(",\"name\":").append(quote(o)).append(",\"phone\":")
					.append(quote(field("phone", o))).append('}');
		}
		return json("{\"ret\":0,\"hash\":" + quote(Integer.toHexString(f.toString().hashCode()))
				+ ",\"template\":\"%NAME%\",\"no_name_template\":\"%PHONE%\",\"friends\":[" + f + "]}");
	}

	List<String> requestsTo(String u) {
		List<String> l = new ArrayList<String>();
		for (String[] r : server.data.rows("request"))
			if (r[2].equals(u))
				l.add(r[1]);
		return l;
	}

	byte[] getReqs(String u, String hash) {
		if (u == null)
			return json("{\"ret\":1}");
		List<String> l = requestsTo(u);
		String h = Integer.toHexString(l.hashCode());
		if (h.equals(hash))
			return json("{\"ret\":0,\"omitted\":1}");
		StringBuilder r = new StringBuilder();
		for (String o : l)
			r.append(r.length() > 0 ? "," : "").append("{\"id\":").append(id(o)).append(",\"name\":").append(quote(o)).append('}');
		return json("{\"ret\":0,\"key\":\"FRIEND_REQS\",\"count\":" + l.size() + ",\"hash\":" + quote(h)
				+ ",\"interval\":120,\"requests\":[" + r + "]}");
	}

	/** added: 0 nobody, 1 request sent, 2 already a friend, 3 oneself. */
	byte[] addFriendBy(String u, String who) throws IOException {
		if (u == null || who == null)
			return json("{\"ret\":1}");
		String o = who.toLowerCase();
		if (id(o) == 0) {
			o = null;
			for (String[] r : server.data.rows("phone"))
				if (r.length > 2 && r[2].equals(who))
					o = r[1];
		}
		int added = o == null ? 0 : o.equals(u) ? 3 : friends(u, o) ? 2 : 1;
		if (added == 1)
			request(u, o);
		return json("{\"ret\":0,\"added\":" + added + "}");
	}

	void request(String u, String o) throws IOException {
		if (has("request", o, u)) {
			accept(u, o);
		} else if (!has("request", u, o)) {
			server.data.add("request", u, o);
			if (server.client(o) != null)
				push(o, 1);
		}
	}

	void accept(String u, String from) throws IOException {
		remove("request", from, u);
		if (!friends(u, from))
			server.data.add("friend", from, u);
		sendList(u);
		sendList(from);
		if (server.client(u) != null)
			push(u, 1);
	}

	/** The messages between two users (or two gateway ids; with a unknown, all of b's), oldest first. */
	byte[] history(String url, String a, String b) {
		PageWriter p = new PageWriter(url, "History", false);
		synchronized (history) {
			for (String[] m : history)
				if ((a == null || m[0].equals(a) || m[1].equals(a)) && (m[0].equals(b) || m[1].equals(b)))
					p.text(m[0] + ": " + m[2]);
		}
		return p.bytes();
	}

	void record(String from, String to, String text) {
		synchronized (history) {
			history.add(new String[] { from, to, text });
		}
	}

	/** Pages under /mochat/: FriendRequests, AcceptFriend, RefuseFriend, AddFriend, ViewFriendHomepage, ShowGroup, ShowHistory. */
	byte[] page(String path, String u, HttpExchange x) throws IOException {
		String name = path.substring("/mochat/".length());
		PageWriter.base.set(server.httpBase() + path);
		String other = query(x, "userId") != null ? user(Integer.parseInt(query(x, "userId"))) : query(x, "from");
		if (name.equals("ShowGroup") && query(x, "groupId") != null) {
			String[] g = chat.groupRow(Long.parseLong(query(x, "groupId")));
			if (g == null)
				return null;
			PageWriter p = new PageWriter("moapp:mochat:ShowGroup?groupId=" + g[1], g[2], false).text("Participants:");
			for (String m : ChatServices.members(g))
				p.link(m, "moapp:mochat:ViewFriendHomepage?userId=" + id(m));
			return p.bytes();
		}
		if (name.equals("ViewFriendHomepage")) {
			if (other == null)
				return null;
			return new PageWriter("moapp:mochat:ViewFriendHomepage?userId=" + id(other), other, false)
					.text(other).text(field("mood", other))
					.text(status(other) == 1 ? "Online" : "Offline")
					.link("Chat", "mochat:StartChat?userId=" + id(other) + "&name=" + other).bytes();
		}
		if (name.equals("ShowHistory"))
			return history("moapp:mochat:ShowHistory?friendId=" + query(x, "friendId"), u, user(Integer.parseInt(query(x, "friendId"))));
		if (u == null)
			return null;
		if (name.equals("AddFriend") && other != null) {
			boolean already = friends(u, other), self = other.equals(u);
			if (!already && !self)
				request(u, other);
			return new PageWriter("moapp:mochat:AddFriend", "Add Friend", false).text(already
					? "This friend is already in your list." : self ? "It's yourself!" : "Request sent.").bytes();
		}
		if (name.equals("AcceptFriend") && other != null && has("request", other, u))
			accept(u, other);
		if (name.equals("RefuseFriend") && other != null) {
			remove("request", other, u);
			push(u, 1);
		}
		if (!name.endsWith("Friend") && !name.equals("FriendRequests"))
			return null;
		String ua = "&userAgent=" + java.net.URLEncoder.encode(query(x, "userAgent"), "UTF-8");
		PageWriter p = new PageWriter("moapp:mochat:FriendRequests", "Friend Requests", false);
		List<String> l = requestsTo(u);
		if (l.isEmpty())
			p.text("No friend requests.");
		for (String o : l)
			p.text(o).link("Accept", "moapp:mochat:AcceptFriend?from=" + o + ua).link("Refuse",
					"moapp:mochat:RefuseFriend?from=" + o + ua);
		return p.bytes();
	}
}
