package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One chat message. Direction a_3: 0 system, 1 incoming, 2 own. Status b_3: own 0 sent to a
 * friend, 3 sent elsewhere, 1 delivered, 2 read, 4 failed; incoming 101 unread, 100 read.
 */
public class Callback {
	public String a;
	public String b;
	public String c;
	public String d;
	public String e;
	public ListItem a_2;
	public byte a_3;
	public long a_4;
	public int a_6;
	public byte b_3;
	public boolean c_3;
	public Avatar owner;

	public Callback(Avatar owner, ListItem source, String text, String messageId, byte direction, long sentDate,
			int uid, String sender, String appId) {
		this.owner = owner;
		a_2 = source;
		b = text;
		c = messageId;
		a_3 = direction;
		a_4 = sentDate > 0 ? sentDate : System.currentTimeMillis();
		a_6 = uid;
		d = sender;
		e = appId;
	}

	/** Drops the body and the stored picture. */
	public void a() {
		if (a != null)
			RecordStore2.a(a, null);
		b = null;
	}

	public boolean a_2() {
		return !StringUtil.a(e);
	}

	public boolean c() {
		return a_3 == 2;
	}

	public boolean d() {
		return c_3;
	}

	public void markPing() {
		c_3 = true;
	}

	/** The tick shown beside the message. */
	public Image a_3() {
		if (a_3 != 2)
			return null;
		switch (b_3) {
		case 1:
			return Theme.image("msg_delivered");
		case 2:
			return Theme.image("msg_read");
		case 4:
			return Theme.image("msg_failed");
		default:
			return Theme.image("msg_sent");
		}
	}

	public Image getImage() {
		return a_3();
	}
}
