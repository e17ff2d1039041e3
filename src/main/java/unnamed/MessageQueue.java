package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Groups (socket service id SERVICE, Dispatcher.Body bodies: 46 event [group id, message id,
 * event, Packet(text, time)], 47 leave [group id], 48 invite [group id, user id]; received 46
 * [group id, message id, event, Packet, sender id, sender name] and 49 group [group id, name,
 * n, n x (id, name)]), and the file picker of the chat screen (JSR 75).
 */
public final class MessageQueue implements PacketHandler {
	public static final int SERVICE = 0x43;
	private static MessageQueue instance;

	public static boolean isFilePickerAvailable() {
		return System.getProperty("microedition.io.file.FileConnection.version") != null;
	}

	public static synchronized MessageQueue getInstance() {
		if (instance == null)
			instance = new MessageQueue();
		return instance;
	}

	// ---- groups ----

	public void request(byte type, String route, Vector v, String key, int flags, Object cb) {
		MORANGE.midlet.communicator.sendRequest(key, SERVICE, flags, new Dispatcher.Body().build(type, v), cb);
	}

	/** The group's chat was released: the user leaves the group, so its row goes. */
	public void removeGroup(Contact c) {
		c.item.setObject((byte) 1, null);
		AppState.getInstance().removeRow(c);
	}

	public void leaveGroup(Long id, String route) {
		Vector v = new Vector();
		v.addElement(id);
		request((byte) 47, route, v, null, 0, null);
	}

	public Packet parse(int type, InputStream body) throws IOException {
		return new Dispatcher.Body().readFrom(body);
	}

	public void handle(String key, Packet p, int type) {
		Vector v = p.values;
		try {
			long id = ((Long) v.elementAt(0)).longValue();
			if (p.type == 49) {
				Contact c = group(id, (String) v.elementAt(1));
				c.members.removeAllElements();
				int n = Dispatcher.intAt(v, 2);
				for (int i = 0, j = 3; i < n; i++, j += 2)
					c.members.addElement(new Friend(Dispatcher.intAt(v, j), (String) v.elementAt(j + 1)));
				AppState.getInstance().addRow(c.item);
			} else if (p.type == 46) {
				Contact c = group(id, null);
				Packet e = (Packet) v.elementAt(3);
				Avatar a = Dispatcher.avatarOf(c);
				int uid = Dispatcher.intAt(v, 4);
				String name = (String) v.elementAt(5);
				byte[] body = (byte[]) e.fields[0];
				if (Dispatcher.byteAt(v, 2) == 2)
					a.addPicture(name, Localizer.get("Picture"), "", javax.microedition.lcdui.Image.createImage(body, 0, body.length), null, (String) v.elementAt(1), 0, AppState.getInstance().getRow(c.getMember(uid)), (byte) 0, 0L, body, null, false);
				else
					a.addMessage(name, StringUtil.fromBytes(body), null, AppState.getInstance().getRow(c.getMember(uid)), 0L, (String) v.elementAt(1), (byte) 0, -1, uid);
			}
		} catch (Exception e) {
			MORANGE.log("MQ.H: " + e);
		}
	}

	private final Vector groups = new Vector();

	Contact group(long id, String name) {
		for (int i = 0; i < groups.size(); i++) {
			Contact c = (Contact) groups.elementAt(i);
			if (c.groupId == id) {
				if (name != null)
					c.item.setString((byte) 1, name);
				return c;
			}
		}
		Contact c = new Contact(id, name, String.valueOf(id));
		groups.addElement(c);
		return c;
	}

	// ---- file picker ----

	/** Lets the user pick a file for the chat (FileDialog); it arrives through onFileReceived. */
	public void pickFile(final FileTransferListener l, Object unused, int mode) {
		FileDialog.pickFile(new CaptureListener() {
			public void addPhotoPost(byte[] data, Image icon, String name) {
				FileEntry e = new FileEntry(name, data);
				e.icon = icon;
				l.onFileReceived(e);
			}
		});
	}
}
