package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import morange.smartui.smartview.VM.MoArray;

/**
 * The phone's files for page scripts: a folder browser to pick a file (or a picture), and a
 * file's upload and download. A script's callback gets {"path", "status" 0/1}, as for file.run.
 */
public final class FileDialog implements CommandListener {

	private final List list = new List("", List.IMPLICIT);
	private final Command back = new Command(Strings.translate("Back"), Command.BACK, 1);
	private final Displayable previous;
	private final FileConnectionManager files;
	private final String[] extensions;
	private final ScriptRunner runner;
	private final int callback;
	/** Gets the picture picked; null when a script picks. */
	private final CaptureListener listener;
	private String dir = "";

	private FileDialog(FileConnectionManager files, String[] extensions, ScriptRunner runner, int callback, CaptureListener listener) {
		this.files = files;
		this.extensions = extensions;
		this.runner = runner;
		this.callback = callback;
		this.listener = listener;
		list.addCommand(back);
		list.setCommandListener(this);
		previous = MORANGE.midlet.display.getCurrent();
		show("");
		MORANGE.midlet.display.setCurrent(list);
	}

	/** Lets a page script pick a file with one of the extensions (none: any file). */
	public static void select(HttpRequest controller, ScriptRunner runner, int callback, String[] extensions, int uploadOnly) {
		FileConnectionManager files = FileConnectionFactory.createFileConnection(true);
		if (files != null) new FileDialog(files, extensions, runner, callback, null);
	}

	/** Lets the user pick a picture file; it arrives through addPhotoPost. */
	public static void pickImage(CaptureListener listener) {
		pick(listener, new String[] { "jpg", "jpeg", "png", "gif" });
	}

	/** Lets the user pick any file; it arrives through addPhotoPost (icon null unless a picture). */
	public static void pickFile(CaptureListener listener) {
		pick(listener, null);
	}

	private static void pick(CaptureListener listener, String[] extensions) {
		FileConnectionManager files = FileConnectionFactory.createFileConnection(true);
		if (files != null) new FileDialog(files, extensions, null, -1, listener);
	}

	private void show(String dir) {
		this.dir = dir;
		list.deleteAll();
		list.setTitle(dir.length() == 0 ? Strings.translate("Select a file") : dir);
		String[] names = files.list(dir);
		for (int i = 0; i < names.length; i++) {
			if (names[i].endsWith("/") || accepts(names[i])) list.append(names[i], null);
		}
	}

	private boolean accepts(String name) {
		if (extensions == null || extensions.length == 0) return true;
		String lower = name.toLowerCase();
		for (int i = 0; i < extensions.length; i++) {
			String ext = extensions[i].trim().toLowerCase();
			if (ext.length() == 0 || ext.equals("*") || lower.endsWith("." + ext)) return true;
		}
		return false;
	}

	public void commandAction(Command c, Displayable d) {
		if (c == back) {
			if (dir.length() == 0) {
				MORANGE.midlet.display.setCurrent(previous);
			} else {
				String up = dir.substring(0, dir.length() - 1);
				up = up.substring(0, up.lastIndexOf('/') + 1);
				show(up.equals("file:///") ? "" : up);
			}
			return;
		}
		int i = list.getSelectedIndex();
		if (i < 0) return;
		String name = list.getString(i);
		String path = (dir.length() == 0 ? "file:///" : dir) + name;
		if (name.endsWith("/")) {
			show(path);
			return;
		}
		MORANGE.midlet.display.setCurrent(previous);
		if (listener != null) {
			byte[] data = files.read(path);
			if (data == null) return;
			Image icon = null;
			try {
				icon = Image.createImage(data, 0, data.length);
			} catch (Exception e) {
			}
			listener.addPhotoPost(data, icon, name);
		} else {
			reply(runner, callback, result(path, 0), false);
		}
	}

	/** Posts the file's bytes to url (relative to the script's page). */
	public static void upload(final HttpRequest controller, final String url, final String fileName, final ScriptRunner runner, final int callback) {
		new Thread() {
			public void run() {
				int status = 1;
				controller.setLoading(true);
				try {
					FileConnectionManager files = FileConnectionFactory.getConnection();
					byte[] data = files == null ? null : files.read(fileName);
					if (data != null && http(runner.view.resolveUrl(url), data) != null) status = 0;
				} finally {
					controller.setLoading(false);
				}
				reply(runner, callback, result(fileName, status), false);
			}
		}.start();
	}

	/** Saves what url answers as the file; ex then opens it with another application. */
	public static void download(final HttpRequest controller, final String url, final String fileName, final ScriptRunner runner, final int callback, final boolean ex) {
		new Thread() {
			public void run() {
				int status = 1;
				controller.setLoading(true);
				try {
					FileConnectionManager files = FileConnectionFactory.getConnection();
					byte[] data = files == null ? null : http(runner.view.resolveUrl(url), null);
					if (data != null && files.write(fileName, data)) status = 0;
				} finally {
					controller.setLoading(false);
				}
				if (status == 0 && ex) new ContentOpener().openFile(fileName);
				reply(runner, callback, result(fileName, status), false);
			}
		}.start();
	}

	/** GET, or POST when body is not null; null unless the answer is 200. */
	static byte[] http(String url, byte[] body) {
		HttpConnection c = null;
		try {
			c = (HttpConnection) Connector.open(url);
			if (body != null) {
				c.setRequestMethod(HttpConnection.POST);
				c.setRequestProperty("Content-Type", "application/octet-stream");
				c.setRequestProperty("Content-Length", String.valueOf(body.length));
				OutputStream out = c.openOutputStream();
				out.write(body);
				out.close();
			}
			if (c.getResponseCode() != HttpConnection.HTTP_OK) return null;
			InputStream in = c.openInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) bytes.write(buf, 0, n);
			in.close();
			return bytes.toByteArray();
		} catch (Exception e) {
			MORANGE.log("FD.H: " + url + " " + e);
			return null;
		} finally {
			try {
				if (c != null) c.close();
			} catch (Exception e) {
			}
		}
	}

	static MoArray result(String path, int status) {
		MoArray res = new MoArray();
		res.put("path", path);
		res.put("status", new Integer(status));
		return res;
	}

	/** Runs a script's callback with the result in S0, or in A0 for the ByArray forms. */
	static void reply(ScriptRunner runner, int callback, MoArray result, boolean byArray) {
		if (runner == null || callback < 0) return;
		runner.endScript();
		runner.frame.count = callback;
		if (byArray) runner.frame.arraySlots[0] = result;
		else runner.frame.stringSlots[0] = result.toString();
		runner.run();
	}
}
