/*
 * Embeds a separately fetched page inside the current one. setShown toggles visibility. reload
 * resolves the url against the hosting screen, then downloads and parses it on a background
 * thread. It keeps the parsed items and then runs the script callback registered by
 * setLoadCallback. layout and paint stack the stored items vertically, and draw nothing until a
 * load has succeeded.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import Main.MORANGE;

/** A sub-page (url) shown inside the page; loaded by view.reloadFrame, hidden until then. */
public class FrameItem extends QueueEntry {
	private Vector content;
	private ScriptRunner runner;
	private int callbackId = -1;

	public FrameItem(PageView page) {
		super(page);
	}

	public void setShown(boolean shown) {
		visible = shown;
	}

	public void setLoadCallback(ScriptRunner runner, int callbackId) {
		this.runner = runner;
		this.callbackId = callbackId;
	}

	/** Fetches the sub-page on a new thread, shows its items, then runs the load callback. */
	public void reload(final boolean withImages) {
		// The url is resolved before the thread starts, and page must be a BaseScreen for this
		// cast to succeed.
		final String address = ((BaseScreen) page).resolveUrl(url);
		new Thread() {
			public void run() {
				HttpClient client = new HttpClient();
				try {
					client.page.setBaseUrl(address);
					client.page.loadBytes(client.fetch(address, null), true);
					if (withImages)
						client.loadImages(client.page);
					content = client.page.items;
					height = -1;
					setVisible(true);
				} catch (Throwable e) {
					MORANGE.log("FI.R: " + address + " " + e);
				}
				// The callback runs whether the fetch succeeded or failed; callbackId -1, the
				// default, means no callback.
				ScriptRunner r = runner;
				if (r != null && callbackId >= 0) {
					r.endScript();
					r.frame.count = callbackId;
					r.run();
				}
			}
		}.start();
	}

	public int layout(int w) {
		int h = 0;
		// Reads content once into a local, since reload replaces it from another thread.
		Vector items = content;
		if (items != null)
			for (int i = 0; i < items.size(); i++)
				h += ((QueueEntry) items.elementAt(i)).layout(w);
		height = h;
		return h;
	}

	public void paint(Graphics g, int x, int y, int w, boolean focused) {
		Vector items = content;
		if (items == null)
			return;
		for (int i = 0; i < items.size(); i++) {
			QueueEntry item = (QueueEntry) items.elementAt(i);
			item.paint(g, x, y, w, false);
			y += item.getHeight();
		}
	}
}
