package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A row of the contact list: a friend, group, chatroom or gateway contact (contact), or a
 * conversation (Avatar). It also keeps the entry's properties by index: ints (0 id or account
 * type, 1 status 0 offline 1 online 2 away 3 busy, 2 last seen in seconds), strings (0 account id,
 * 1 name, 2 mood), flags (1 blocked, 3 temporary) and objects (1 chat screen, 2 session).
 */
public class ListItem extends Tlv {
	public static final int ALL_CAPS = 0xFFFF;

	public Image image;
	public Image photo;
	public Object contact;
	public Avatar avatar;
	public PacketEnvelope envelope;
	public boolean service;
	/** Capability bits: 4 picture, 8 file, 256 ping, 512 block, 1024 delete, 4096 history. */
	public int caps = ALL_CAPS;
	/** Highest message time seen. */
	public long lastMessageTime;
	public Object attachment;

	private int[] ints = new int[4];
	private String[] strings = new String[4];
	private Object[] objects = new Object[4];
	private int bits;
	private byte[] marks = new byte[4];

	public ListItem() {
		focusable = true;
	}

	public ListItem(Object contact) {
		this();
		this.contact = contact;
	}

	// ---- properties ----

	public void setObject(byte i, Object o) {
		objects[i] = o;
	}

	public Object getObject(byte i) {
		return objects[i];
	}

	public void setFlagBit(byte bit, boolean on) {
		bits = on ? bits | (1 << bit) : bits & ~(1 << bit);
	}

	public boolean hasFlag(byte bit) {
		return (bits & (1 << bit)) != 0;
	}

	public void setInt(byte i, int v) {
		ints[i] = v;
	}

	public int getInt(byte i) {
		return ints[i];
	}

	public void setString(byte i, String s) {
		strings[i] = s;
	}

	public String getString(byte i) {
		return strings[i];
	}

	public void setMark(byte i, byte v) {
		marks[i] = v;
	}

	// ---- the row ----

	public void setEnvelope(PacketEnvelope e) {
		envelope = e;
	}

	public void setAvatar(Avatar a) {
		avatar = a;
	}

	public boolean isService() {
		return service;
	}

	public Object getContact() {
		return contact;
	}

	public boolean isContact() {
		return getContact() instanceof Contact;
	}

	public boolean isChatroom() {
		return getContact() instanceof Chatroom;
	}

	/** A temporary friend, added for one chat (flag 3). */
	public boolean isTemporary() {
		Object c = getContact();
		return c instanceof Friend && ((Friend) c).item.hasFlag((byte) 3);
	}

	public boolean isOnline() {
		Object c = getContact();
		if (c instanceof Friend && !(c instanceof Contact))
			return ((Friend) c).isOnline();
		if (c != null)
			return true;
		return getInt((byte) 1) != 0;
	}

	public boolean hasCapability(int capBit) {
		return (caps & capBit) != 0;
	}

	public PacketEnvelope getEnvelope() {
		return envelope;
	}

	public String getName() {
		String s = getString((byte) 1);
		return s == null ? "" : s;
	}

	public String getDisplayName() {
		Object c = getContact();
		if (c instanceof Friend)
			return ((Friend) c).getDisplayName();
		if (c instanceof Chatroom)
			return ((Chatroom) c).name;
		return getName();
	}

	public Image getPhoto() {
		return photo;
	}

	public Image getAvatar() {
		return getPhoto();
	}

	/** Status icon: online, or dimmed when offline or blocked. */
	public Image getPresenceIcon() {
		return isOnline() && !hasFlag((byte) 1) ? Theme.image(Theme.CHAT_ICON) : Theme.dimmedImage(Theme.CHAT_ICON);
	}

	/** 0 the name, 1 the second line (last message of its chat, else the mood), 2 the status text. */
	public String getText(int i) {
		if (i == 0)
			return getDisplayName();
		if (i == 1) {
			String s = avatar != null && avatar != this ? avatar.getLastMessageText() : getString((byte) 2);
			return s == null ? "" : s;
		}
		return Localizer.get(isOnline() ? "Online" : "Offline");
	}

	public Object getAttachment() {
		return attachment;
	}

	public boolean hasAttachment() {
		return getAttachment() != null;
	}

	public Image getBadgeIcon() {
		return null;
	}

	public Image getLastMessageImage() {
		return null;
	}

	public boolean matches(Object o) {
		return equals(o);
	}

	public boolean isConversation() {
		return false;
	}

	public byte getType() {
		return 1;
	}

	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof ListItem) || o instanceof Avatar)
			return false;
		ListItem li = (ListItem) o;
		return contact != null && contact.equals(li.contact);
	}

	public int hashCode() {
		return contact != null ? contact.hashCode() : System.identityHashCode(this);
	}

	public String getText() {
		return getText(0);
	}

	public int layout(int w) {
		height = 2 * Resources.lineHeight + 4;
		return height;
	}

	public void paint(Graphics g, int x, int y, int w, boolean focused) {
		int h = getHeight();
		if (focused) {
			g.setColor(Colors.selectedFill);
			g.fillRect(x, y, w, h);
		}
		Image icon = avatar != null ? avatar.getIcon(false) : getPresenceIcon();
		int tx = x + 2;
		if (icon != null) {
			g.drawImage(icon, tx, y + h / 2, Graphics.LEFT | Graphics.VCENTER);
			tx += icon.getWidth() + 4;
		}
		g.setFont(getFont());
		g.setColor(Colors.text);
		g.drawString(getText(0), tx, y + 2, Graphics.TOP | Graphics.LEFT);
		g.setColor(Colors.peerName);
		g.drawString(getText(1), tx, y + 2 + Resources.lineHeight, Graphics.TOP | Graphics.LEFT);
		Image badge = getBadgeIcon();
		if (badge != null)
			g.drawImage(badge, x + w - 2, y + h / 2, Graphics.RIGHT | Graphics.VCENTER);
	}

	/** Opening a row starts (or shows) its chat. */
	public void activate() {
		Object c = getContact();
		if (this instanceof Avatar) {
			((Avatar) this).openChat();
		} else if (c instanceof Friend && ((Friend) c).getUid() > 0) {
			FriendManager.getInstance().openFriendChat(((Friend) c).getUid(), true, false);
		} else if (c instanceof Chatroom) {
			ChatManager.getInstance().enter((Chatroom) c);
		} else {
			AppState.getInstance().openChat(this);
		}
	}
}
