package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A named field of a chatroom packet: a member (name, user id as text) and its value.
 * Wire form (InputStream ctor): name and type as IoUtil bytes; value: IoUtil data.
 */
public class RecordField {
	public String name;
	public String type;
	public byte[] value;
	public int uid;

	public RecordField(String name, String type) {
		this.name = name;
		this.type = type;
		try {
			uid = Integer.parseInt(type);
		} catch (Exception e) {
			uid = 0;
		}
	}

	public RecordField(InputStream in) throws IOException {
		this(StringUtil.fromBytes(IoUtil.readBytes(in)), StringUtil.fromBytes(IoUtil.readBytes(in)));
	}

	public void readValue(InputStream in) throws IOException {
		value = IoUtil.readData(in);
	}

	/** Private chat with this member. */
	public void openChat() {
		if (uid > 0)
			new Friend(uid, name).openChat();
	}
}
