package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The IM gateway (socket service id SERVICE), its bodies CpPacket. Received: 2 the account's
 * contacts [Tlv account, Tlv contact...], 1 message [Tlv account, Tlv from, text], 21 typing
 * [Tlv account, sub, Tlv from], 28 ping [Tlv account, Tlv from]. A contact Tlv's tag is its
 * network, its value the contact's id, flag 0 online.
 */
public final class Core implements PacketHandler {
	public static final int SERVICE = 0x41;
	/** Vibration length in ms, and the alert sound. */
	public static int alertPattern = 500;
	public static String alertSound = "/misc/beep.amr";

	private static Core instance;
	private final Vector contacts = new Vector();

	public static synchronized Core getInstance() {
		if (instance == null)
			instance = new Core();
		return instance;
	}

	public void request(byte type, Vector data, String key, int flags, Object cb) {
		MORANGE.midlet.communicator.sendRequest(key, SERVICE, flags, new CpPacket().build(type, data), cb);
	}

	public Packet parse(int type, InputStream body) throws IOException {
		return new CpPacket().readFrom(body);
	}

	public void handle(String key, Packet p, int type) {
		Vector v = p.values;
		if (v == null || v.size() < 2)
			return;
		try {
			ListItem account = contact((Tlv) v.elementAt(0), null);
			switch (p.type) {
			case 2:
				for (int i = 1; i < v.size(); i++)
					AppState.getInstance().addRow(contact((Tlv) v.elementAt(i), account));
				AppState.getInstance().relayout();
				break;
			case 1:
				avatar(contact((Tlv) v.elementAt(1), account)).addIncoming((String) v.elementAt(2), -1, 0L, null, (byte) 0);
				break;
			case 21:
				if (v.size() > 2)
					avatar(contact((Tlv) v.elementAt(2), account)).setComposing(((Byte) v.elementAt(1)).byteValue());
				break;
			case 28:
				avatar(contact((Tlv) v.elementAt(1), account)).addAlertPing(null, (byte) 0, 0L);
				break;
			}
		} catch (Exception e) {
			MORANGE.log("CO.H: " + e);
		}
	}

	static Avatar avatar(ListItem li) {
		return li.avatar != null ? li.avatar : new Avatar(li);
	}

	/** The list row of a gateway contact (or account), made once per network and id. */
	ListItem contact(Tlv t, ListItem account) {
		String id = StringUtil.fromBytes(t.value);
		synchronized (contacts) {
			for (int i = 0; i < contacts.size(); i++) {
				ListItem li = (ListItem) contacts.elementAt(i);
				if (li.code == t.code && id.equals(li.getString((byte) 0))) {
					li.setInt((byte) 1, (t.options & 1));
					return li;
				}
			}
			ListItem li = new ListItem();
			li.code = t.code;
			li.value = t.value;
			li.setString((byte) 0, id);
			li.setString((byte) 1, id);
			li.setInt((byte) 0, t.code);
			li.setInt((byte) 1, (t.options & 1));
			li.caps = 4 | 256 | 4096;
			if (account != null)
				li.setEnvelope(new PacketEnvelope(account));
			contacts.addElement(li);
			return li;
		}
	}
}
