package unnamed;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import Main.MORANGE;
import server.Data;
import server.StandInServer;

/** Test support: the MIDlet started headless, and the stand-in server in-process for its browser. */
final class VmPhone {

	static StandInServer server;

	/** The MIDlet (PhoneBoot, shared by all tests) and a server of its own for the browser (BSU). */
	static synchronized void start() throws Exception {
		PhoneBoot.start();
		if (server == null) {
			Path data = Files.createTempFile("vmpage", ".txt");
			Files.copy(Paths.get("stubs/data.txt"), data, StandardCopyOption.REPLACE_EXISTING);
			server = new StandInServer(new Data(data), 0, 0);
			server.start();
		}
		bsu = MORANGE.midlet.BROWSER_SERVICE_URL;
		MORANGE.midlet.BROWSER_SERVICE_URL = server.httpBase() + "/";
	}

	private static String bsu;

	/** Gives the other tests the JAD's BSU back. */
	static void stop() {
		MORANGE.midlet.BROWSER_SERVICE_URL = bsu;
	}

	/** Waits for one answer of a request. */
	static final class Answer implements ResponseListener {
		BrowserPage page;
		byte[] data;
		boolean done;

		public void onStart() {
		}

		public synchronized void onResponse(Object request, BrowserPage page, byte[] data) {
			this.page = page;
			this.data = data;
			done = true;
			notifyAll();
		}

		synchronized Answer await() throws InterruptedException {
			long end = System.currentTimeMillis() + 10000;
			while (!done && System.currentTimeMillis() < end)
				wait(100);
			if (!done)
				throw new AssertionError("no answer");
			done = false;
			return this;
		}
	}

	/** Paints the page scrolled to the item as the screen shows it; true when the colour is in the item's row. */
	static boolean paints(PageView page, QueueEntry item, int colour) {
		int w = PageView.screenWidth, h = item.getHeight();
		javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(w, PageView.screenHeight);
		int[] px = new int[w * h];
		synchronized (page.items) { // not laid out again meanwhile, e.g. when an image arrives
			page.scrollTo(item.top, false);
			page.paintContent(img.getGraphics());
			img.getRGB(px, 0, w, 0, page.getTopInset() + item.top - page.scrollY, w, h);
		}
		for (int i = 0; i < px.length; i++)
			if ((px[i] & 0xffffff) == colour)
				return true;
		return false;
	}

	/** The first top-level item whose id or text is key. */
	static QueueEntry item(BrowserPage page, String key) {
		for (int i = 0; i < page.items.size(); i++) {
			QueueEntry e = (QueueEntry) page.items.elementAt(i);
			if (key.equals(e.id) || key.equals(e.getText()))
				return e;
		}
		return null;
	}
}
