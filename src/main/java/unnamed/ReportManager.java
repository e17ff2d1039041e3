package unnamed;

import java.util.Vector;

import Main.MORANGE;
import morange.smartui.smartview.VM.MoArray;

/**
 * The photo upload queue of page scripts. Each file is read through the file connection and
 * posted to "photo/upload?name=<file>" under the browser service address; the script's callback
 * gets I0 = 0 on success, 1 on failure, and so does the onPhotoUploaded callback.
 */
public final class ReportManager implements Runnable {

	private static ReportManager instance;
	private final Vector paths = new Vector();
	private final Vector callbacks = new Vector();
	private ScriptCallback uploaded;
	private Thread worker;

	public static synchronized ReportManager getInstance() {
		if (instance == null) instance = new ReportManager();
		return instance;
	}

	public static void report(String path, ScriptRunner runner, int cb) {
		getInstance().add(path, new ScriptCallback(runner, cb));
	}

	private synchronized void add(String path, ScriptCallback cb) {
		paths.addElement(path);
		callbacks.addElement(cb);
		if (worker == null) {
			worker = new Thread(this);
			worker.start();
		}
	}

	/** The paths still waiting or being sent. */
	public synchronized MoArray snapshot() {
		MoArray a = new MoArray();
		for (int i = 0; i < paths.size(); i++) a.add(paths.elementAt(i));
		return a;
	}

	public synchronized void setCallback(ScriptRunner runner, int cb) {
		uploaded = new ScriptCallback(runner, cb);
	}

	public void run() {
		while (true) {
			String path;
			ScriptCallback cb;
			synchronized (this) {
				if (paths.isEmpty()) {
					worker = null;
					return;
				}
				path = (String) paths.elementAt(0);
				cb = (ScriptCallback) callbacks.elementAt(0);
			}
			int result = 1;
			try {
				byte[] data = FileConnectionFactory.getConnection().read(path);
				String name = path.substring(path.lastIndexOf('/') + 1);
				if (data != null) {
					new HttpClient().fetch(HttpClient.address(null, "photo/upload?name=" + StringUtil.urlEncode(name)), data);
					result = 0;
				}
			} catch (Exception e) {
				MORANGE.log("RM.U: " + path + " " + e);
			}
			ScriptCallback all;
			synchronized (this) {
				paths.removeElementAt(0);
				callbacks.removeElementAt(0);
				all = uploaded;
			}
			cb.call(result, true);
			if (all != null) all.call(result, true);
		}
	}
}
