package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One chat message. Direction: 0 system, 1 incoming, 2 own. Status: own 0 sent to a
 * friend, 3 sent elsewhere, 1 delivered, 2 read, 4 failed; incoming 101 unread, 100 read.
 */
public class Callback {
	public String imageKey;
	public String text;
	public String messageId;
	public String sender;
	public String appId;
	public ListItem source;
	public byte direction;
	public long sentDate;
	public int uid;
	public byte status;
	public boolean ping;
	public Avatar owner;

	public Callback(Avatar owner, ListItem source, String text, String messageId, byte direction, long sentDate,
			int uid, String sender, String appId) {
		this.owner = owner;
		this.source = source;
		this.text = text;
		this.messageId = messageId;
		this.direction = direction;
		this.sentDate = sentDate > 0 ? sentDate : System.currentTimeMillis();
		this.uid = uid;
		this.sender = sender;
		this.appId = appId;
	}

	/** Drops the body and the stored picture. */
	public void release() {
		if (imageKey != null)
			RecordStore2.write(imageKey, null);
		text = null;
	}

	public boolean hasAppId() {
		return !StringUtil.isEmpty(appId);
	}

	public boolean isOutgoing() {
		return direction == 2;
	}

	public boolean isPing() {
		return ping;
	}

	public void markPing() {
		ping = true;
	}

	/** The tick shown beside the message. */
	public Image getStatusIcon() {
		if (direction != 2)
			return null;
		switch (status) {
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
}
