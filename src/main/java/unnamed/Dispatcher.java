package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import morange.component.Component;

/**
 * The friend service (socket service id SERVICE). Its bodies are Body packets: u8 type, u8 value
 * count, then per value a kind byte and the value: 'i' i32, 'l' i64, 'b' u8, 's' string, 'd' data,
 * 'p' a Packet record. Types: 64 event [from/to id, message id, event, Packet], 65 message status
 * [id, message id, state], 66 notice [id, text, type], 67 list change [id, op 1 block 2 unblock
 * 3 delete], 68 info [id(, name, mood, status, last seen)], 69 friend list [n, n x (id, name, mood,
 * status, last seen, blocked), own id], 70 presence [id, status, last seen], 117 temporary chat closed [id].
 * An event from someone not in the list carries the sender's name as a fifth value.
 */
public final class Dispatcher implements Component, PacketHandler {
	public static final int SERVICE = 0x40;

	private static Dispatcher instance;

	/** The friend list was asked for since login. */
	public boolean friendListRequested;
	public Profile account;

	public static synchronized Dispatcher getInstance() {
		if (instance == null)
			instance = new Dispatcher();
		return instance;
	}

	private Dispatcher() {
		account = new Profile("");
	}

	public void request(byte type, Vector values, String key, int flags, Object cb) {
		MORANGE.midlet.communicator.sendRequest(key, SERVICE, flags, new Body().build(type, values), cb);
	}

	/** Asks for the friend list. */
	public void requestFriendList() {
		friendListRequested = true;
		request((byte) 69, new Vector(), null, 0, null);
	}

	// ---- Component ----

	/** A new user: its profile, its own row as the session's envelope, and an empty list. */
	public void setText(String user) {
		AppState.reset();
		new FriendManager();
		account = new Profile(user);
		ListItem me = new ListItem();
		me.setString((byte) 1, user);
		Session.main = Session.current = new PacketEnvelope(me);
	}

	public void buildOfflineContents() {
		FriendManager.getInstance().reload();
	}

	public void activate() {
		PacketReceiver r = MORANGE.midlet.communicator.heartbeat;
		r.addPacketHandler(SERVICE, this);
		r.addPacketHandler(Core.SERVICE, Core.getInstance());
		r.addPacketHandler(ChatManager.SERVICE, ChatManager.getInstance());
		PageView.registerUrlHandler("mochatroom", ChatManager.getInstance());
		r.addPacketHandler(MessageQueue.SERVICE, MessageQueue.getInstance());
		requestFriendList();
		FriendManager.getInstance().refresh();
	}

	public void deactivate() {
		friendListRequested = false;
		setAllOffline();
	}

	private static void setAllOffline() {
		Vector v = AppState.getInstance().items;
		synchronized (v) {
			for (int i = 0; i < v.size(); i++) {
				Object c = v.elementAt(i) instanceof ListItem ? ((ListItem) v.elementAt(i)).getContact() : null;
				if (c instanceof Friend && !(c instanceof Contact))
					((Friend) c).item.setInt((byte) 1, 0);
			}
		}
		AppState.getInstance().relayout();
	}

	// ---- PacketHandler ----

	public Packet parse(int type, InputStream body) throws IOException {
		return new Body().readFrom(body);
	}

	public void handle(String key, Packet p, int type) {
		if (p.values == null)
			return;
		try {
			receive(p.type, p.values);
		} catch (Exception e) {
			MORANGE.log("D.H: " + e);
		}
	}

	static int intAt(Vector v, int i) {
		return ((Integer) v.elementAt(i)).intValue();
	}

	static byte byteAt(Vector v, int i) {
		return ((Byte) v.elementAt(i)).byteValue();
	}

	/** The friend's conversation, created when there is none. */
	static Avatar avatarOf(Friend f) {
		Avatar a = f.getAvatar();
		return a != null ? a : new Avatar(f.item);
	}

	private void receive(byte type, Vector v) {
		FriendManager fm = FriendManager.getInstance();
		switch (type) {
		case 64: {
			int from = intAt(v, 0);
			Friend f = fm.getFriend(from);
			if (f == null) {
				f = new Friend(from, v.size() > 4 ? (String) v.elementAt(4) : null);
				f.item.setFlagBit((byte) 3, true);
				fm.addFriend(f);
			}
			event(f, (String) v.elementAt(1), byteAt(v, 2), (Packet) v.elementAt(3));
			break;
		}
		case 65: {
			Friend f = fm.getFriend(intAt(v, 0));
			Notifier.delivered((String) v.elementAt(1));
			if (f != null && f.getAvatar() != null)
				f.getAvatar().setMessageStatus((String) v.elementAt(1), byteAt(v, 2));
			break;
		}
		case 66: {
			Friend f = fm.getFriend(intAt(v, 0));
			if (f != null)
				avatarOf(f).addStatus((String) v.elementAt(1), -1);
			break;
		}
		case 68:
		case 70: {
			Friend f = fm.getFriend(intAt(v, 0));
			if (f == null)
				break;
			if (type == 68)
				f.setInfo((String) v.elementAt(1), (String) v.elementAt(2), byteAt(v, 3), intAt(v, 4));
			else
				f.setInfo(null, f.item.getString((byte) 2), byteAt(v, 1), intAt(v, 2));
			AppState.getInstance().updateItem(f.item);
			if (f.getAvatar() != null)
				f.getAvatar().updateChat();
			break;
		}
		case 69: {
			int n = intAt(v, 0);
			Vector seen = new Vector();
			AppState.getInstance().setUpdatesEnabled(false);
			for (int i = 0, j = 1; i < n; i++, j += 6) {
				int id = intAt(v, j);
				Friend f = fm.getFriend(id);
				if (f == null) {
					f = new Friend(id, null);
					fm.addFriend(f);
				} else if (f.isTemporary()) {
					fm.removeFriendSilently(f);
					f.item.setFlagBit((byte) 3, false);
					fm.addFriend(f);
				}
				f.setInfo((String) v.elementAt(j + 1), (String) v.elementAt(j + 2), byteAt(v, j + 3), intAt(v, j + 4));
				f.item.setFlagBit((byte) 1, byteAt(v, j + 5) != 0);
				seen.addElement(f);
			}
			account.id = intAt(v, 1 + 6 * n);
			fm.removeMissing(seen);
			AppState.getInstance().setUpdatesEnabled(true);
			fm.save();
			break;
		}
		}
	}

	private static void event(Friend f, String id, byte event, Packet p) {
		Avatar a = avatarOf(f);
		long time = p.fields.length > 1 ? IoUtil.decodeInt((byte[]) p.fields[1]) * 1000L : 0L;
		byte[] body = (byte[]) p.fields[0];
		switch (event) {
		case 0:
			a.addIncoming(StringUtil.fromBytes(body), -1, time, id, (byte) 0);
			FriendManager.sendStatus(f, id, TransferEvents.DELIVERED[0]);
			break;
		case 2: {
			Image icon = null;
			try {
				icon = Image.createImage(body, 0, body.length);
			} catch (Exception e) {
			}
			a.addIncomingPicture(icon, body, id, null, 0, null, (byte) 0);
			FriendManager.sendStatus(f, id, TransferEvents.DELIVERED[0]);
			break;
		}
		case 4:
			a.setComposing(body[0]);
			break;
		case 5:
			a.addAlertPing(id, (byte) 0, time);
			break;
		}
	}

	/** The friend and group service body (see the class comment). */
	public static final class Body extends Packet {
		public void writeTo(OutputStream out) throws IOException {
			out.write(type);
			Vector v = sendValues == null ? new Vector() : sendValues;
			out.write(v.size());
			for (int i = 0; i < v.size(); i++) {
				Object o = v.elementAt(i);
				if (o instanceof Integer) {
					out.write('i');
					IoUtil.writeInt(out, ((Integer) o).intValue());
				} else if (o instanceof Long) {
					out.write('l');
					out.write(IoUtil.encodeLong(((Long) o).longValue()));
				} else if (o instanceof Byte) {
					out.write('b');
					out.write(((Byte) o).byteValue());
				} else if (o instanceof byte[]) {
					out.write('d');
					IoUtil.writeData(out, (byte[]) o);
				} else if (o instanceof Packet) {
					out.write('p');
					((Packet) o).writeTo(out);
				} else {
					out.write('s');
					IoUtil.writeBytes(out, StringUtil.toBytes(o == null ? "" : o.toString()));
				}
			}
		}

		public Packet readFrom(InputStream in) throws IOException {
			type = (byte) in.read();
			int n = in.read();
			values = new Vector();
			for (int i = 0; i < n; i++) {
				int kind = in.read();
				Object o;
				if (kind == 'i')
					o = new Integer(IoUtil.readInt(in));
				else if (kind == 'l') {
					byte[] b = new byte[8];
					IoUtil.readFully(in, b);
					o = new Long(IoUtil.decodeLong(b));
				} else if (kind == 'b')
					o = new Byte((byte) in.read());
				else if (kind == 'd')
					o = IoUtil.readData(in);
				else if (kind == 'p')
					o = new Packet().readFrom(in);
				else
					o = StringUtil.fromBytes(IoUtil.readBytes(in));
				values.addElement(o);
			}
			return this;
		}
	}
}
