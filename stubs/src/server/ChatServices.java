// Stand-in server: groups, chatrooms and the IM gateway (data file lines, relaying between clients).
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import unnamed.Dispatcher;
import unnamed.IncomingPacket;
import unnamed.IoUtil;
import unnamed.Packet;
import unnamed.StringUtil;

/**
 * Data lines: "group <id> <name> <user,user,...>", "room <id> <name>", "roomcmd <room id> <action>
 * <label>", "imaccount <user> <network> <im id>", "imcontact <user> <network> <im id>".
 * Groups (service 0x43, Dispatcher.Body): 46 relayed to the members online, 47 leave, 48 invite,
 * 49 the group sent to its members. Chatrooms (0x42, PacketMessage: type, 0, fields): 9 enter,
 * 10 leave, 12 message relayed as 17; 0x0B the room list, 0x12 a member, 0x13 a notice, 0x2F the
 * room's commands. IM gateway (0x41, CpPacket): 1 message, 21 typing, 28 ping relayed to the user
 * whose account the contact is; 2 the account and its contacts.
 */
final class ChatServices {
	static final int GATEWAY = 0x41, ROOMS = 0x42, GROUPS = 0x43;

	private final StandInServer server;
	private final FriendService friendService;
	private final Map<Integer, Set<String>> inRoom = new HashMap<Integer, Set<String>>();

	ChatServices(StandInServer s, FriendService f) {
		this.server = s;
		this.friendService = f;
	}

	static ChatServices register(StandInServer s, FriendService f) {
		final ChatServices c = new ChatServices(s, f);
		s.addService(GROUPS, c::group);
		s.addService(ROOMS, c::room);
		s.addService(GATEWAY, c::gateway);
		return c;
	}

	/** After login: the user's groups, the room list and the gateway contacts. */
	void login(Client c) throws IOException {
		for (String[] g : server.data.rows("group"))
			if (members(g).contains(c.user))
				c.sendData(null, GROUPS, groupBody(g));
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		List<String[]> rooms = server.data.rows("room", 3);
		b.write(0);
		IoUtil.writeShort(b, rooms.size());
		for (String[] r : rooms) {
			IoUtil.writeBytes(b, StringUtil.toBytes(r[2]));
			IoUtil.writeBytes(b, StringUtil.toBytes(r[1]));
		}
		IoUtil.writeShort(b, 0);
		c.sendData(null, ROOMS, message(0x0B, b.toByteArray()));
		String[] acc = imAccount(c.user);
		if (acc != null) {
			ByteArrayOutputStream r = new ByteArrayOutputStream();
			r.write(2);
			tlv(r, acc[2], acc[3], true);
			for (String[] ct : server.data.rows("imcontact"))
				if (ct[1].equals(c.user))
					tlv(r, ct[2], ct[3], owner(ct[2], ct[3]) != null && server.client(owner(ct[2], ct[3])) != null);
			c.sendData(null, GATEWAY, r.toByteArray());
		}
	}

	// ---- groups ----

	static List<String> members(String[] g) {
		return new ArrayList<String>(Arrays.asList(g[3].split(",")));
	}

	String[] groupRow(long id) {
		for (String[] g : server.data.rows("group"))
			if (g[1].equals(String.valueOf(id)))
				return g;
		return null;
	}

	byte[] groupBody(String[] g) throws IOException {
		List<Object> v = new ArrayList<Object>();
		v.add(Long.parseLong(g[1]));
		v.add(g[2]);
		List<String> m = members(g);
		v.add(m.size());
		for (String u : m) {
			v.add(friendService.id(u));
			v.add(u);
		}
		return FriendService.body(49, v.toArray());
	}

	void group(Client from, IncomingPacket p) throws IOException {
		Packet b = new Dispatcher.Body().readFrom(new ByteArrayInputStream(Client.body(p)));
		Vector<?> v = b.values;
		String[] g = groupRow((Long) v.elementAt(0));
		if (g == null || !members(g).contains(from.user))
			return;
		List<String> m = members(g);
		if (b.type == 46) {
			byte[] body = FriendService.body(46, v.elementAt(0), v.elementAt(1), v.elementAt(2), v.elementAt(3),
					friendService.id(from.user), from.user);
			for (String u : m)
				if (!u.equals(from.user) && server.client(u) != null)
					server.client(u).sendData(null, GROUPS, body);
		} else if (b.type == 47 || b.type == 48) {
			if (b.type == 47)
				m.remove(from.user);
			else if (friendService.user((Integer) v.elementAt(1)) != null && !m.contains(friendService.user((Integer) v.elementAt(1))))
				m.add(friendService.user((Integer) v.elementAt(1)));
			server.data.remove(g);
			String[] n = { "group", g[1], g[2], String.join(",", m) };
			server.data.add(n);
			for (String u : m)
				if (server.client(u) != null)
					server.client(u).sendData(null, GROUPS, groupBody(n));
			server.log(from.user + (b.type == 47 ? " leaves group " : " invites into group ") + g[2]);
		}
	}

	// ---- chatrooms ----

	/** A PacketMessage: type, body flag 0, fields. */
	static byte[] message(int type, byte[] fields) {
		byte[] b = new byte[fields.length + 2];
		b[0] = (byte) type;
		System.arraycopy(fields, 0, b, 2, fields.length);
		return b;
	}

	void toRoom(int room, String except, byte[] body) throws IOException {
		Set<String> in = inRoom.get(room);
		if (in != null)
			for (String u : in.toArray(new String[0]))
				if (!u.equals(except) && server.client(u) != null)
					server.client(u).sendData(null, ROOMS, body);
	}

	byte[] notice(int room, String text) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		IoUtil.writeInt(b, room);
		IoUtil.writeBytes(b, StringUtil.toBytes(text));
		return message(0x13, b.toByteArray());
	}

	byte[] member(int room, String u) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		IoUtil.writeInt(b, room);
		IoUtil.writeBytes(b, StringUtil.toBytes(u));
		IoUtil.writeBytes(b, StringUtil.toBytes(String.valueOf(friendService.id(u))));
		return message(0x12, b.toByteArray());
	}

	void room(Client from, IncomingPacket p) throws IOException {
		InputStream in = new ByteArrayInputStream(Client.body(p));
		int type = in.read();
		in.read();
		if (type != 9 && type != 10 && type != 12)
			return;
		int room = IoUtil.readInt(in);
		Set<String> members;
		synchronized (inRoom) {
			members = inRoom.get(room);
			if (members == null)
				inRoom.put(room, members = new LinkedHashSet<String>());
		}
		if (type == 9) {
			for (String u : members)
				from.sendData(null, ROOMS, member(room, u));
			toRoom(room, from.user, member(room, from.user));
			members.add(from.user);
			from.sendData(null, ROOMS, member(room, from.user));
			toRoom(room, null, notice(room, from.user + " has entered."));
			ByteArrayOutputStream c = new ByteArrayOutputStream();
			IoUtil.writeInt(c, room);
			List<String[]> cmds = new ArrayList<String[]>();
			for (String[] r : server.data.rows("roomcmd", 4))
				if (r[1].equals(String.valueOf(room)))
					cmds.add(r);
			c.write(cmds.size());
			for (String[] r : cmds) {
				IoUtil.writeBytes(c, StringUtil.toBytes(r[3]));
				IoUtil.writeData(c, StringUtil.toBytes(r[2]));
			}
			from.sendData(null, ROOMS, message(0x2F, c.toByteArray()));
		} else if (type == 10) {
			members.remove(from.user);
			toRoom(room, null, notice(room, from.user + " has left."));
		} else {
			IoUtil.readBytes(in);
			int kind = in.read();
			in.read();
			byte[] data = IoUtil.readData(in);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			IoUtil.writeInt(b, room);
			IoUtil.writeBytes(b, StringUtil.toBytes(String.valueOf(friendService.id(from.user))));
			IoUtil.writeBytes(b, StringUtil.toBytes(from.user));
			b.write(kind);
			b.write(0);
			IoUtil.writeData(b, data);
			toRoom(room, from.user, message(17, b.toByteArray()));
		}
	}

	// ---- IM gateway ----

	String[] imAccount(String user) {
		for (String[] r : server.data.rows("imaccount"))
			if (r[1].equals(user))
				return r;
		return null;
	}

	/** The user whose gateway account this is. */
	String owner(String network, String imId) {
		for (String[] r : server.data.rows("imaccount"))
			if (r[2].equals(network) && r[3].equals(imId))
				return r[1];
		return null;
	}

	static void tlv(ByteArrayOutputStream out, String network, String id, boolean online) throws IOException {
		out.write(Integer.parseInt(network));
		out.write(online ? 1 : 0);
		IoUtil.writeBytes(out, StringUtil.toBytes(id));
	}

	static String[] readTlv(InputStream in) throws IOException {
		int network = in.read();
		in.read();
		return new String[] { String.valueOf(network), StringUtil.fromBytes(IoUtil.readBytes(in)) };
	}

	void gateway(Client from, IncomingPacket p) throws IOException {
		InputStream in = new ByteArrayInputStream(Client.body(p));
		int type = in.read();
		String[] mine = imAccount(from.user);
		if (mine == null || (type != 1 && type != 21 && type != 28))
			return;
		readTlv(in);
		if (type == 1) {
			String[] peer = readTlv(in);
			relay(mine, 1, 0, peer, StringUtil.fromBytes(IoUtil.readBytes(in)));
			return;
		}
		int sub = type == 21 ? in.read() : 0;
		for (int n = IoUtil.readCount(in); n > 0; n--)
			relay(mine, type, sub, readTlv(in), null);
	}

	/** Relays to the peer's owner: its account Tlv, (sub, count), the sender's Tlv, (text). */
	private void relay(String[] mine, int type, int sub, String[] peer, String text) throws IOException {
		String to = owner(peer[0], peer[1]);
		Client c = to == null ? null : server.client(to);
		if (c == null)
			return;
		String[] theirs = imAccount(to);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(type);
		tlv(b, theirs[2], theirs[3], true);
		if (type == 21)
			b.write(sub);
		if (type != 1)
			IoUtil.writeCount(b, 1);
		tlv(b, mine[2], mine[3], true);
		if (type == 1) {
			IoUtil.writeBytes(b, StringUtil.toBytes(text));
			friendService.record(mine[3], peer[1], text);
		}
		c.sendData(null, GATEWAY, b.toByteArray());
	}
}
