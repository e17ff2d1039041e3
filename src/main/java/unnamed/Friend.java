package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import morange.smartui.smartview.VM.MoArray;

/**
 * A friend. Its properties live in its contact-list row a (see ListItem). Saved record (FLS_):
 * int id, UTF name, UTF mood, byte status, int last seen, boolean blocked.
 */
public class Friend {
	public ListItem a;
	public byte[] imageData;
	private boolean infoLoaded;

	public Friend(int uid, String name) {
		a = new ListItem(this);
		a.setInt((byte) 0, uid);
		a.setString((byte) 1, name);
	}

	/** From a URL query: userId=&lt;id&gt;&amp;name=&lt;name&gt;[&amp;status=&lt;0..3&gt;]. */
	public Friend(String query) {
		this(parseInt(param(query, "userId")), param(query, "name"));
		a.setInt((byte) 1, parseInt(param(query, "status")));
	}

	public Friend(ByteArrayInputStream in) throws IOException {
		this(0, null);
		DataInputStream d = new DataInputStream(in);
		a.setInt((byte) 0, d.readInt());
		a.setString((byte) 1, d.readUTF());
		a.setString((byte) 2, d.readUTF());
		a.setInt((byte) 1, d.readByte());
		a.setInt((byte) 2, d.readInt());
		a.a((byte) 1, d.readBoolean());
	}

	public void a(ByteArrayOutputStream out) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(a_2());
		d.writeUTF(StringUtil.a_2(a.a_17((byte) 1)));
		d.writeUTF(StringUtil.a_2(a.a_17((byte) 2)));
		d.writeByte(a.a_2((byte) 1));
		d.writeInt(a.a_2((byte) 2));
		d.writeBoolean(a.b((byte) 1));
		d.flush();
	}

	static String param(String query, String key) {
		String s = "&" + query;
		int i = s.indexOf("&" + key + "=");
		if (i < 0)
			return null;
		i += key.length() + 2;
		int j = s.indexOf('&', i);
		return s.substring(i, j < 0 ? s.length() : j);
	}

	static int parseInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return 0;
		}
	}

	public int a_2() {
		return a.a_2((byte) 0);
	}

	public int getUid() {
		return a_2();
	}

	/** Temporary (flag 3): not counted, not saved, not offered in pickers. */
	public boolean c_4() {
		return a.b((byte) 3);
	}

	public String d_3() {
		return a.a_17((byte) 1);
	}

	public String a() {
		String s = d_3();
		return StringUtil.a(s) ? String.valueOf(a_2()) : s;
	}

	/** Whether the friend's status is one of the filter's bits (1 online, 2 offline, 4 away, 8 busy). */
	public boolean a(int filter) {
		int st = a.a_2((byte) 1);
		int bit = st == 0 ? 2 : st == 1 ? 1 : st == 2 ? 4 : 8;
		return (filter & bit) != 0;
	}

	public boolean e_4() {
		return a.a_2((byte) 1) != 0;
	}

	public MoArray a_5() {
		MoArray m = new MoArray();
		m.put("id", new Integer(a_2()));
		m.put("name", a());
		m.put("mood", StringUtil.a_2(a.a_17((byte) 2)));
		m.put("status", new Integer(a.a_2((byte) 1)));
		m.put("blocked", new Integer(a.b((byte) 1) ? 1 : 0));
		return m;
	}

	public MoArray toMoArray() {
		return a_5();
	}

	public byte[] getImageData() {
		return imageData;
	}

	public Avatar a_3() {
		return a.avatar;
	}

	/** After loading from the store: shown offline until the server says otherwise. */
	public void c_7() {
		a.setInt((byte) 1, 0);
	}

	/** A chat with this friend was closed: the screen slot is cleared, a temporary friend leaves the list. */
	public void f_3() {
		a.a((byte) 1, null);
		if (c_4())
			AppState.a_32().a_34(this);
	}

	/** Read receipt for an incoming message. */
	public void a(String messageId) {
		FriendManager.sendStatus(this, messageId, TransferEvents.b_2[0]);
	}

	/** Opens a private chat (e.g. with a group member), adding the friend for this chat if needed. */
	public void e_3() {
		FriendManager fm = FriendManager.getInstance();
		if (fm.getFriend(a_2()) == null) {
			a.a((byte) 3, true);
			fm.addFriend(this);
		}
		fm.openFriendChat(a_2(), true, false);
	}

	/** Files to a friend go through the file picker (no direct route). */
	public boolean b_3() {
		return false;
	}

	public boolean isInfoLoaded() {
		return infoLoaded || !StringUtil.a(d_3());
	}

	/** Asks the friend service for the friend's details; the answer updates the row. */
	public static void requestInfo(Avatar avatar, int uid) {
		java.util.Vector v = new java.util.Vector();
		v.addElement(new Integer(uid));
		Dispatcher.a().a((byte) 68, v, null, 0, null);
	}

	void setInfo(String name, String mood, int status, int lastSeen) {
		infoLoaded = true;
		if (!StringUtil.a(name))
			a.setString((byte) 1, name);
		a.setString((byte) 2, mood);
		a.setInt((byte) 1, status);
		if (lastSeen != 0)
			a.setInt((byte) 2, lastSeen);
	}

	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ((Friend) o).a_2() == a_2();
	}

	public int hashCode() {
		return a_2();
	}
}
