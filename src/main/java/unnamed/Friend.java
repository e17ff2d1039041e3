package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import morange.smartui.smartview.VM.MoArray;

/**
 * A friend. Its properties live in its contact-list row item (see ListItem). Saved record (FLS_):
 * int id, UTF name, UTF mood, byte status, int last seen, boolean blocked.
 */
public class Friend {
	public ListItem item;
	public byte[] imageData;
	private boolean infoLoaded;

	public Friend(int uid, String name) {
		item = new ListItem(this);
		item.setInt((byte) 0, uid);
		item.setString((byte) 1, name);
	}

	/** From a URL query: userId=&lt;id&gt;&amp;name=&lt;name&gt;[&amp;status=&lt;0..3&gt;]. */
	public Friend(String query) {
		this(parseInt(param(query, "userId")), param(query, "name"));
		item.setInt((byte) 1, parseInt(param(query, "status")));
	}

	public Friend(ByteArrayInputStream in) throws IOException {
		this(0, null);
		DataInputStream d = new DataInputStream(in);
		item.setInt((byte) 0, d.readInt());
		item.setString((byte) 1, d.readUTF());
		item.setString((byte) 2, d.readUTF());
		item.setInt((byte) 1, d.readByte());
		item.setInt((byte) 2, d.readInt());
		item.setFlagBit((byte) 1, d.readBoolean());
	}

	public void write(ByteArrayOutputStream out) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(getUid());
		d.writeUTF(StringUtil.nonNull(item.getString((byte) 1)));
		d.writeUTF(StringUtil.nonNull(item.getString((byte) 2)));
		d.writeByte(item.getInt((byte) 1));
		d.writeInt(item.getInt((byte) 2));
		d.writeBoolean(item.hasFlag((byte) 1));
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

	public int getUid() {
		return item.getInt((byte) 0);
	}

	/** Temporary (flag 3): not counted, not saved, not offered in pickers. */
	public boolean isTemporary() {
		return item.hasFlag((byte) 3);
	}

	public String getName() {
		return item.getString((byte) 1);
	}

	public String getDisplayName() {
		String s = getName();
		return StringUtil.isEmpty(s) ? String.valueOf(getUid()) : s;
	}

	/** Whether the friend's status is one of the filter's bits (1 online, 2 offline, 4 away, 8 busy). */
	public boolean matchesStatus(int filter) {
		int st = item.getInt((byte) 1);
		int bit = st == 0 ? 2 : st == 1 ? 1 : st == 2 ? 4 : 8;
		return (filter & bit) != 0;
	}

	public boolean isOnline() {
		return item.getInt((byte) 1) != 0;
	}

	public MoArray toMoArray() {
		MoArray m = new MoArray();
		m.put("id", new Integer(getUid()));
		m.put("name", getDisplayName());
		m.put("mood", StringUtil.nonNull(item.getString((byte) 2)));
		m.put("status", new Integer(item.getInt((byte) 1)));
		m.put("blocked", new Integer(item.hasFlag((byte) 1) ? 1 : 0));
		return m;
	}

	public byte[] getImageData() {
		return imageData;
	}

	public Avatar getAvatar() {
		return item.avatar;
	}

	/** After loading from the store: shown offline until the server says otherwise. */
	public void markOffline() {
		item.setInt((byte) 1, 0);
	}

	/** A chat with this friend was closed: the screen slot is cleared, a temporary friend leaves the list. */
	public void onChatClosed() {
		item.setObject((byte) 1, null);
		if (isTemporary())
			AppState.getInstance().removeRow(this);
	}

	/** Read receipt for an incoming message. */
	public void sendReadReceipt(String messageId) {
		FriendManager.sendStatus(this, messageId, TransferEvents.READ[0]);
	}

	/** Opens a private chat (e.g. with a group member), adding the friend for this chat if needed. */
	public void openChat() {
		FriendManager fm = FriendManager.getInstance();
		if (fm.getFriend(getUid()) == null) {
			item.setFlagBit((byte) 3, true);
			fm.addFriend(this);
		}
		fm.openFriendChat(getUid(), true, false);
	}

	/** Files to a friend go through the file picker (no direct route). */
	public boolean hasDirectFileRoute() {
		return false;
	}

	public boolean isInfoLoaded() {
		return infoLoaded || !StringUtil.isEmpty(getName());
	}

	/** Asks the friend service for the friend's details; the answer updates the row. */
	public static void requestInfo(Avatar avatar, int uid) {
		java.util.Vector v = new java.util.Vector();
		v.addElement(new Integer(uid));
		Dispatcher.getInstance().request((byte) 68, v, null, 0, null);
	}

	void setInfo(String name, String mood, int status, int lastSeen) {
		infoLoaded = true;
		if (!StringUtil.isEmpty(name))
			item.setString((byte) 1, name);
		item.setString((byte) 2, mood);
		item.setInt((byte) 1, status);
		if (lastSeen != 0)
			item.setInt((byte) 2, lastSeen);
	}

	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ((Friend) o).getUid() == getUid();
	}

	public int hashCode() {
		return getUid();
	}
}
