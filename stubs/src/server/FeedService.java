// Stand-in server: the news feed (service unnamed.FeedPacket.FEED_PACKET): posts, likes and comments.
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;

import unnamed.FeedPacket;
import unnamed.IncomingPacket;
import unnamed.IoUtil;
import unnamed.StringUtil;

/**
 * Data lines: "post id user unix-seconds photo(0/1) text", "like id user", "comment id user text",
 * "feedmenu priority url label" (the feed's menu). Photo bytes are kept in memory. A post's key
 * (record field 10) is "id.likes.comments.liked-by-the-reader", so a changed post gets a new key:
 * the reply to request 5 drops the held keys that are no longer current and sends the posts whose
 * key the client lacks. Likes and comments come over HTTP: /feed/like?post=&user=,
 * /feed/comment?post=&user=&text=; a photo post links to /feed/photo?post= (a page).
 */
public final class FeedService implements Service {
	static final int ID = FeedPacket.FEED_PACKET;

	final StandInServer server;
	private final Map<Integer, byte[]> photos = new HashMap<Integer, byte[]>();

	FeedService(StandInServer s) {
		this.server = s;
	}

	public static void register(StandInServer s) {
		final FeedService f = new FeedService(s);
		s.addService(ID, f);
		s.addPage("/feed/like", x -> f.http(x, true));
		s.addPage("/feed/comment", x -> f.http(x, false));
		s.addPage("/feed/photo", f::photoPage);
		s.addPage("/feed/image", f::image);
	}

	public void handle(Client c, IncomingPacket p) throws IOException {
		FeedPacket req = (FeedPacket) new FeedPacket().readFrom(p.stream);
		Vector a = req.payload;
		String key = p.readString((byte) 0);
		switch (req.type) {
		case 5: {
			int count = ((Integer) a.elementAt(0)).intValue();
			Set<String> held = new HashSet<String>();
			for (int i = 1; i < a.size(); i++)
				if (a.elementAt(i) != null)
					held.add(StringUtil.fromBytes((byte[]) a.elementAt(i)));
			List<String[]> feed = feedOf(c.user, count);
			Set<String> current = new HashSet<String>();
			List<byte[]> posts = new ArrayList<byte[]>();
			for (String[] post : feed) {
				String k = keyOf(post, c.user);
				current.add(k);
				if (!held.contains(k))
					posts.add(record(post, c.user));
			}
			List<String> drop = new ArrayList<String>();
			for (String h : held)
				if (!h.isEmpty() && !current.contains(h))
					drop.add(h);
			ByteArrayOutputStream all = begin(5, 1 + drop.size() + posts.size());
			all.write(1);
			IoUtil.writeInt(all, drop.size());
			for (String d : drop) {
				all.write(4);
				IoUtil.writeData(all, StringUtil.toBytes(d));
			}
			for (byte[] r : posts) {
				all.write(5);
				all.write(r);
			}
			c.sendData(null, ID, all.toByteArray());
			break;
		}
		case 3: {
			List<String[]> menu = server.data.rows("feedmenu", 4);
			ByteArrayOutputStream b = begin(3, menu.size());
			for (String[] m : menu) {
				b.write(6);
				IoUtil.writeBytes(b, StringUtil.toBytes(m[3]));
				IoUtil.writeInt(b, Integer.parseInt(m[1]));
				IoUtil.writeBytes(b, StringUtil.toBytes(m[2]));
			}
			c.sendData(null, ID, b.toByteArray());
			break;
		}
		case 11:
		case 12: {
			boolean photo = req.type == 12;
			String text = (String) a.elementAt(0);
			String[] post = null;
			if (!photo || a.size() > 2)
				post = add(c.user, photo, text, photo ? (byte[]) a.elementAt(2) : null);
			ByteArrayOutputStream b = begin(req.type, post == null ? 1 : 2);
			b.write(2);
			b.write(post == null ? 1 : 0);
			if (post != null) {
				b.write(5);
				b.write(record(post, c.user));
			}
			c.sendData(key, ID, b.toByteArray());
			if (post != null)
				push(friendsOf(c.user), 21);
			break;
		}
		default:
			server.log(c.user + ": feed request " + req.type + " ignored");
		}
	}

	/** Adds a post and returns its row. */
	synchronized String[] add(String user, boolean photo, String text, byte[] data) {
		int id = 1;
		for (String[] r : server.data.rows("post"))
			id = Math.max(id, Integer.parseInt(r[1]) + 1);
		String t = text == null ? "" : text.replace('\n', ' ').trim();
		server.data.add("post", "" + id, user, "" + System.currentTimeMillis() / 1000, photo ? "1" : "0", t);
		if (photo)
			photos.put(id, data);
		server.log(user + " posts " + (photo ? "a photo " : "") + "\"" + t + "\" (post " + id + ")");
		return post(id);
	}

	String[] post(int id) {
		for (String[] r : server.data.rows("post", 6))
			if (Integer.parseInt(r[1]) == id)
				return r;
		return null;
	}

	/** The newest posts of the user and the user's friends, at most count. */
	List<String[]> feedOf(String user, int count) {
		Set<String> who = new HashSet<String>(friendsOf(user));
		who.add(user);
		List<String[]> out = new ArrayList<String[]>();
		List<String[]> all = server.data.rows("post", 6);
		for (int i = all.size() - 1; i >= 0 && out.size() < count; i--)
			if (who.contains(all.get(i)[2]))
				out.add(all.get(i));
		return out;
	}

	List<String> friendsOf(String u) {
		return FriendService.friendsOf(server.data, u);
	}

	private int count(String kind, String id, String user) {
		int n = 0;
		for (String[] r : server.data.rows(kind, 4))
			if (r[1].equals(id) && (user == null || r[2].equals(user)))
				n++;
		return n;
	}

	String keyOf(String[] post, String reader) {
		return post[1] + "." + count("like", post[1], null) + "." + count("comment", post[1], null) + "."
				+ count("like", post[1], reader);
	}

	/** The post record as PostComposer reads it (fields in PostComposer.writeTo's order). */
	byte[] record(String[] post, String reader) throws IOException {
		String id = post[1];
		String text = post.length > 5 ? post[5] : "";
		boolean liked = count("like", id, reader) > 0;
		String base = server.httpBase() + "/feed/";
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		r.write(15);
		field(r, 1, IoUtil.encodeLong(Long.parseLong(id)));
		field(r, 2, new byte[0]);
		ByteArrayOutputStream parts = new ByteArrayOutputStream();
		List<String[]> entries = new ArrayList<String[]>();
		entries.add(new String[] { "1", post[2], "" });
		StringBuilder words = new StringBuilder();
		for (String w : text.split(" ")) {
			if (w.startsWith("http://") || w.startsWith("https://")) {
				if (words.length() > 0)
					entries.add(new String[] { "2", words.toString().trim(), "" });
				words.setLength(0);
				entries.add(new String[] { "0", " " + w, w });
			} else
				words.append(w).append(' ');
		}
		if (words.length() > 0 || entries.size() == 1)
			entries.add(new String[] { "2", words.toString().trim(), "" });
		IoUtil.writeInt(parts, entries.size());
		for (String[] e : entries) {
			parts.write(5);
			field(parts, 1, new byte[] { 0 });
			field(parts, 2, IoUtil.encodeInt(Integer.parseInt(e[0])));
			field(parts, 3, IoUtil.encodeInt(-1));
			field(parts, 4, StringUtil.toBytes(e[1]));
			field(parts, 5, StringUtil.toBytes(e[2]));
		}
		field(r, 3, parts.toByteArray());
		ByteArrayOutputStream links = new ByteArrayOutputStream();
		IoUtil.writeInt(links, post[4].equals("1") ? 1 : 0);
		if (post[4].equals("1")) {
			links.write(4);
			field(links, 1, StringUtil.toBytes("Photo"));
			field(links, 2, StringUtil.toBytes(base + "photo?post=" + id));
			field(links, 3, IoUtil.toBytes((short) 0));
			field(links, 4, IoUtil.toBytes((short) 0));
		}
		field(r, 4, links.toByteArray());
		field(r, 5, StringUtil.toBytes(post[2]));
		field(r, 6, IoUtil.encodeInt(0));
		field(r, 7, IoUtil.encodeInt(count("comment", id, null)));
		field(r, 11, IoUtil.encodeInt(count("like", id, null)));
		ByteArrayOutputStream actions = new ByteArrayOutputStream();
		actions.write(2);
		action(actions, "Like", base + "like?post=" + id + "&user=" + reader, 8, null, null);
		action(actions, "Comment", base + "comment?post=" + id + "&user=" + reader + "&text=", 4, "Comment", "");
		field(r, 13, actions.toByteArray());
		field(r, 127, IoUtil.encodeInt(Integer.parseInt(post[3])));
		field(r, 10, StringUtil.toBytes(keyOf(post, reader)));
		field(r, 12, new byte[] { (byte) (1 | (liked ? 2 : 0)) });
		field(r, 15, new byte[0]);
		field(r, 16, new byte[] { 0, 0, 0, 0 });
		field(r, 17, new byte[] { 32 });
		return r.toByteArray();
	}

	/** One post action (ContactRecord): label, url, flags, prompt title, prompt text, timeout, version. */
	private static void action(OutputStream o, String label, String url, int flags, String title, String text)
			throws IOException {
		o.write(7);
		field(o, 1, StringUtil.toBytes(label));
		field(o, 2, StringUtil.toBytes(url));
		field(o, 3, IoUtil.encodeInt(flags));
		field(o, 4, StringUtil.toBytes(title));
		field(o, 5, StringUtil.toBytes(text));
		field(o, 6, IoUtil.toBytes((short) 0));
		field(o, 7, IoUtil.encodeInt(0));
	}

	private static void field(OutputStream o, int tag, byte[] v) throws IOException {
		o.write(tag);
		IoUtil.writeBytes(o, v);
	}

	private static ByteArrayOutputStream begin(int type, int n) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(type);
		IoUtil.writeCount(b, n);
		return b;
	}

	/** Sends an empty push (21 new activity, 22 reload) to those users that are online. */
	void push(List<String> users, int type) throws IOException {
		for (String u : users) {
			Client c = server.client(u);
			if (c != null)
				c.sendData(null, ID, begin(type, 0).toByteArray());
		}
	}

	/** /feed/like toggles the user's like; /feed/comment adds a comment. Readers of the post get 22. */
	void http(HttpExchange x, boolean like) throws IOException {
		String id = FriendService.query(x, "post");
		String user = FriendService.query(x, "user");
		String[] post = id == null ? null : post(Integer.parseInt(id));
		if (post == null || user == null) {
			reply(x, 404, null);
			return;
		}
		if (like) {
			String[] mine = null;
			for (String[] r : server.data.rows("like"))
				if (r[1].equals(id) && r[2].equals(user))
					mine = r;
			if (mine != null)
				server.data.remove(mine);
			else
				server.data.add("like", id, user);
			server.log(user + (mine != null ? " unlikes" : " likes") + " post " + id);
		} else {
			String text = FriendService.query(x, "text");
			server.data.add("comment", id, user, text == null ? "" : text.replace('\n', ' '));
			server.log(user + " comments on post " + id + ": " + text);
		}
		List<String> readers = friendsOf(post[2]);
		readers.add(post[2]);
		readers.remove(user);
		push(readers, 22);
		reply(x, 200, StringUtil.toBytes("OK"));
	}

	/** A page showing a photo post: the picture and the text. */
	void photoPage(HttpExchange x) throws IOException {
		String id = FriendService.query(x, "post");
		String[] post = id == null ? null : post(Integer.parseInt(id));
		if (post == null) {
			reply(x, 404, null);
			return;
		}
		reply(x, 200, new PageWriter("moapp:" + server.httpBase() + "/feed/photo?post=" + id, "Photo", false)
				.item(PageWriter.IMAGE, 28, server.httpBase() + "/feed/image?post=" + id)
				.text(post[2] + ": " + (post.length > 5 ? post[5] : "")).bytes());
	}

	/** The picture of a photo post as an image reply: 4 zero bytes, then the bytes. */
	void image(HttpExchange x) throws IOException {
		String id = FriendService.query(x, "post");
		byte[] b = id == null ? null : photos.get(Integer.parseInt(id));
		if (b == null) {
			reply(x, 404, null);
			return;
		}
		byte[] r = new byte[b.length + 4];
		System.arraycopy(b, 0, r, 4, b.length);
		reply(x, 200, r);
	}

	private static void reply(HttpExchange x, int status, byte[] r) throws IOException {
		x.sendResponseHeaders(status, r == null ? -1 : r.length);
		if (r != null)
			try (OutputStream o = x.getResponseBody()) {
				o.write(r);
			}
		x.close();
	}
}
