package server;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import Main.MORANGE;
import unnamed.BaseScreen;
import unnamed.BrowserPage;
import unnamed.HttpRequest;
import unnamed.QueueEntry;
import unnamed.ScriptRunner;

/** Script tests: a headless phone, the MIDlet, and pages loaded as the browser loads them. */
final class ScriptFixture {

	static synchronized void init() throws Exception {
		if (MORANGE.midlet != null)
			return;
		org.microemu.app.Headless h = new org.microemu.app.Headless();
		java.lang.reflect.Field f = h.getClass().getDeclaredField("emulator");
		f.setAccessible(true);
		ArrayList<String> args = new ArrayList<String>();
		args.add("--rms");
		args.add("memory");
		((org.microemu.app.Common) f.get(h)).initParams(args, new org.microemu.app.util.DeviceEntry("Default device",
				null, "org/microemu/device/default/device.xml", true, false), org.microemu.device.j2se.J2SEDevice.class);
		new MORANGE();
	}

	/** A page of text items with these ids (and the id as text) followed by the script. */
	static byte[] page(byte[] script, String... ids) {
		PageWriter w = new PageWriter("http://127.0.0.1/t", "t", false);
		for (String id : ids)
			w.item(PageWriter.PROMPT, 21, id, 22, id);
		return script == null ? w.bytes() : w.script(script).bytes();
	}

	static BrowserPage load(byte[] page) throws Exception {
		BrowserPage p = new BrowserPage(new HttpRequest());
		p.loadBytes(page, true);
		return p;
	}

	/** Runs the script to its end on this thread against a page holding item "out". */
	static String run(String asm) throws Exception {
		BrowserPage p = load(page(null, "out"));
		new ScriptRunner(p, new ByteArrayInputStream(ScriptAssembler.assemble(asm))).run();
		return text(p, "out");
	}

	static String text(BaseScreen p, String id) {
		QueueEntry e = p.findItem(id);
		return e == null ? null : e.getString("text");
	}

	/** Waits up to ms for item id to show text. */
	static String await(BaseScreen p, String id, String text, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!text.equals(text(p, id)) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		return text(p, id);
	}
}
