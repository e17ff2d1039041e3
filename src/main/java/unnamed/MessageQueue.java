package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Groups (socket service id SERVICE, Dispatcher.Body bodies: 46 event [group id, message id,
 * event, Packet(text, time)], 47 leave [group id], 48 invite [group id, user id]; received 46
 * [group id, message id, event, Packet, sender id, sender name] and 49 group [group id, name,
 * n, n x (id, name)]), and the file picker of the chat screen (JSR 75).
 */
public final class MessageQueue extends BaseScreen implements PacketHandler {
	public static final int SERVICE = 0x43;
	private static MessageQueue instance;

	private FileTransferListener target;
	private String dir;

	public static boolean a() {
		return System.getProperty("microedition.io.file.FileConnection.version") != null;
	}

	public static synchronized MessageQueue a_2() {
		if (instance == null)
			instance = new MessageQueue();
		return instance;
	}

	private MessageQueue() {
		super(Localizer.get("Send a File"), null, false);
	}

	// ---- groups ----

	public void a(byte type, String route, Vector v, String key, int flags, Object cb) {
		MORANGE.midlet.communicator.sendRequest(key, SERVICE, flags, new Dispatcher.Body().build(type, v), cb);
	}

	/** The group's chat was released. */
	public void a(Contact c) {
		c.a.a((byte) 1, null);
	}

	public void a(Long id, String route) {
		Vector v = new Vector();
		v.addElement(id);
		a((byte) 47, route, v, null, 0, null);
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
				AppState.a_32().addRow(c.a);
			} else if (p.type == 46) {
				Contact c = group(id, null);
				Packet e = (Packet) v.elementAt(3);
				Avatar a = Dispatcher.avatarOf(c);
				int uid = Dispatcher.intAt(v, 4);
				String name = (String) v.elementAt(5);
				byte[] body = (byte[]) e.fields[0];
				if (Dispatcher.byteAt(v, 2) == 2)
					a.addPicture(name, Localizer.get("Picture"), "", javax.microedition.lcdui.Image.createImage(body, 0, body.length), null, (String) v.elementAt(1), 0, AppState.a_32().a(c.a_6(uid)), (byte) 0, 0L, body, null, false);
				else
					a.addMessage(name, StringUtil.fromBytes(body), null, AppState.a_32().a(c.a_6(uid)), 0L, (String) v.elementAt(1), (byte) 0, -1, uid);
			}
		} catch (Exception e) {
			MORANGE.log("MQ.H: " + e);
		}
	}

	private final Vector groups = new Vector();

	Contact group(long id, String name) {
		for (int i = 0; i < groups.size(); i++) {
			Contact c = (Contact) groups.elementAt(i);
			if (c.a_10 == id) {
				if (name != null)
					c.a.setString((byte) 1, name);
				return c;
			}
		}
		Contact c = new Contact(id, name, String.valueOf(id));
		groups.addElement(c);
		return c;
	}

	// ---- file picker ----

	public void a(FileTransferListener l, Object unused, int mode) {
		target = l;
		list(null);
		show();
	}

	private void list(String path) {
		dir = path;
		removeAll();
		try {
			Enumeration e;
			FileConnection fc = null;
			if (path == null) {
				e = FileSystemRegistry.listRoots();
			} else {
				fc = (FileConnection) Connector.open("file:///" + path, Connector.READ);
				e = fc.list();
				addItem(new PromptItem(this, "..").setUrl(""));
			}
			while (e.hasMoreElements()) {
				String name = (String) e.nextElement();
				addItem(new PromptItem(this, name).setUrl(name));
			}
			if (fc != null)
				fc.close();
		} catch (Exception ex) {
			MORANGE.log("MQ.L: " + ex);
		}
	}

	public void onItemClicked(QueueEntry item) {
		String name = item.getUrl();
		if (name == null)
			return;
		if (name.length() == 0) {
			int i = dir.lastIndexOf('/', dir.length() - 2);
			list(i < 0 ? null : dir.substring(0, i + 1));
		} else if (name.endsWith("/")) {
			list(dir == null ? name : dir + name);
		} else {
			try {
				FileConnection fc = (FileConnection) Connector.open("file:///" + dir + name, Connector.READ);
				InputStream in = fc.openInputStream();
				byte[] data = new byte[(int) fc.fileSize()];
				IoUtil.readFully(in, data);
				in.close();
				fc.close();
				goBack();
				target.onFileReceived(new FileEntry(name, data));
			} catch (Exception ex) {
				a(Localizer.get("Failed."), 1);
			}
		}
	}
}
