/*
 * Runs chatrooms over one socket service. A single shared instance keeps the rooms in a table
 * keyed by id, and room() creates each room on first use. Outgoing requests are value lists that
 * begin with the room id; send wraps them in a PacketMessage for the communicator. Incoming bodies
 * are parsed as PacketMessage, and handle dispatches on the packet type: the room list adds a row
 * per room, and every other type finds its room and updates that room's chat avatar. openUrl turns
 * an Enter link into a room and enters it.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Chatrooms (socket service id SERVICE), bodies PacketMessage; links mochatroom:Enter?roomId=&amp;name=.
 * Sent: 9 enter [room, room name],
 * 10 leave [room], 11 members [room], 12 message [room, sender, type 0 text 2 picture, 0, data].
 * Received: 17 message [room, sender id, sender name, type, flags, data], 0x12 member
 * [room, RecordField(name, id)], 0x13 notice [room, text], 0x2F the room's commands [room, ...],
 * 0x0B the rooms [RecordField(name, id)...].
 */
public final class ChatManager implements PacketHandler, UrlHandler {
	public static final int SERVICE = 0x42;
	private static ChatManager instance;
	private final Hashtable rooms = new Hashtable();

	public static synchronized ChatManager getInstance() {
		if (instance == null)
			instance = new ChatManager();
		return instance;
	}

	/**
	 * The name is used only when the room is first created. Later calls, including handle's calls
	 * with null, keep the first name.
	 */
	public Chatroom room(int id, String name) {
		Integer k = new Integer(id);
		Chatroom r = (Chatroom) rooms.get(k);
		if (r == null) {
			r = new Chatroom(id, name);
			rooms.put(k, r);
		}
		return r;
	}

	private static void send(int type, Vector v) {
		PacketMessage p = new PacketMessage();
		p.build((byte) type, v);
		MORANGE.midlet.communicator.sendRequest(null, SERVICE, 2, p, null);
	}

	/**
	 * Every request starts with the room id as an Integer; callers append the rest.
	 */
	private static Vector values(Chatroom r) {
		Vector v = new Vector();
		v.addElement(new Integer(r.id));
		return v;
	}

	public void enter(Chatroom r) {
		Vector v = values(r);
		v.addElement(r.name);
		send(9, v);
		// The chat opens right after the enter request is sent, without waiting for a reply.
		Core.avatar(r.item).openChat();
	}

	/** Leaves the room (its chat was released). */
	public void leave(Chatroom r) {
		send(10, values(r));
		// The member list is cleared only locally; 0x12 packets fill it again after a later enter.
		r.members.removeAllElements();
	}

	public void sendMessage(Object room, byte type, byte[] data) {
		Chatroom r = (Chatroom) room;
		Vector v = values(r);
		// Values follow the room id in this order: own username, type (0 text, 2 picture), a zero
		// byte, then the data.
		v.addElement(MORANGE.midlet.username);
		v.addElement(new Byte(type));
		v.addElement(new Byte((byte) 0));
		v.addElement(data);
		send(12, v);
	}

	/** Lists the room's members. */
	public void showMembers(Chatroom r) {
		Avatar a = Core.avatar(r.item);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < r.members.size(); i++)
			sb.append(i == 0 ? "" : ", ").append(((RecordField) r.members.elementAt(i)).name);
		a.addStatus(Localizer.get("Participants") + ": " + sb.toString(), -1);
		a.openChat();
	}

	/** mochatroom:Enter?roomId=&lt;id&gt;&amp;name=&lt;name&gt; */
	public boolean openUrl(String url) {
		if (!StringUtil.startsWith(url, "mochatroom:Enter?"))
			return false;
		// The query is everything after the first '?', e.g. "roomId=5&name=Lobby" gives room 5
		// named Lobby.
		String q = url.substring(url.indexOf('?') + 1);
		enter(room(Friend.parseInt(Friend.param(q, "roomId")), Friend.param(q, "name")));
		return true;
	}

	public Packet parse(int type, InputStream body) throws IOException {
		return new PacketMessage().readFrom(body);
	}

	public void handle(String key, Packet p, int type) {
		Vector v = p.readValues;
		// The room list is handled before the size check below. Each RecordField's uid and name
		// create or reuse a room, and that room's item is added as a row.
		if (p.type == 0x0B) {
			for (int i = 0; i < v.size(); i++) {
				RecordField f = (RecordField) v.elementAt(i);
				AppState.getInstance().addRow(room(f.uid, f.name).item);
			}
			return;
		}
		// Every other type needs at least the room id and one value.
		if (v == null || v.size() < 2)
			return;
		try {
			Chatroom r = room(((Integer) v.elementAt(0)).intValue(), null);
			Avatar a = Core.avatar(r.item);
			switch (p.type) {
			case 17: {
				// The sender id arrives as a string at index 1, the name at 2, the type at 3 and
				// the data at 5; index 4 is not read.
				int uid = Friend.parseInt((String) v.elementAt(1));
				String name = (String) v.elementAt(2);
				byte[] data = (byte[]) v.elementAt(5);
				// Type 2 data is decoded as an image and added as a picture; any other type is
				// converted to text.
				if (((Byte) v.elementAt(3)).byteValue() == 2)
					a.addPicture(name, Localizer.get("Picture"), "", javax.microedition.lcdui.Image.createImage(data, 0, data.length), null, null, 0, r.item, (byte) 0, 0L, data, null, false);
				else
					a.addMessage(name, StringUtil.fromBytes(data), null, r.item, 0L, null, (byte) 0, -1, uid);
				break;
			}
			case 0x12: {
				RecordField f = (RecordField) v.elementAt(1);
				// A member whose uid is already listed is not added again.
				if (r.getMember(f.uid) == null)
					r.members.addElement(f);
				break;
			}
			case 0x13:
				a.addStatus((String) v.elementAt(1), -1);
				break;
			case 0x2F: {
				Vector cmds = new Vector();
				// The room's commands are all values after the room id; they are stored on the
				// room and handed to its chat.
				for (int i = 1; i < v.size(); i++)
					cmds.addElement(v.elementAt(i));
				r.commands = cmds;
				a.chat.setExtraCommands(cmds);
				break;
			}
			}
		} catch (Exception e) {
			// A cast, index or image error from a short or malformed packet is logged here and the
			// packet is dropped.
			MORANGE.log("CM.H: " + e);
		}
	}
}
