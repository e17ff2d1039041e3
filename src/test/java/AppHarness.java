import java.util.Vector;

import javax.microedition.lcdui.Command;

import Main.MORANGE;
import morange.smartui.SmartCanvas;
import org.microemu.MIDletBridge;
import unnamed.BaseScreen;
import unnamed.DialogMenu;
import unnamed.QueueEntry;

/** Starts MORANGE with the shipped JAD in a headless MicroEmulator and works its screens. */
final class AppHarness {

	static MORANGE start() throws Exception {
		if (MORANGE.midlet == null) {
			Thread t = new Thread() {
				public void run() {
					org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad",
							"src/main/resources/MORANGE.jad", "Main.MORANGE" });
				}
			};
			t.setDaemon(true);
			t.start();
		}
		for (int i = 0; i < 400 && (MORANGE.midlet == null || SmartCanvas.manager.current == null); i++) Thread.sleep(25);
		return MORANGE.midlet;
	}

	/** The open panel of the current screen once it lists at least n commands, or null. */
	static DialogMenu panel(int n) throws Exception {
		for (int i = 0; i < 200; i++) {
			SmartCanvas c = SmartCanvas.manager.current;
			DialogMenu d = c == null ? null : c.softKeys;
			if (d != null && d.text != null && d.commands.size() >= n && (n > 0 || d.listener == null || d.text.length() > 0)) return d;
			Thread.sleep(25);
		}
		return null;
	}

	/** Chooses the i-th command of a panel with the phone's fire key, and waits until it closes. */
	static void choose(DialogMenu d, int i) throws Exception {
		d.selectedIndex = i;
		key(-5);
		for (int k = 0; k < 200 && SmartCanvas.manager.current.softKeys == d && d.text != null; k++) Thread.sleep(25);
	}

	static String label(DialogMenu d, int i) {
		return ((Command) d.commands.elementAt(i)).getLabel();
	}

	static boolean waitFor(SmartCanvas c) throws Exception {
		for (int i = 0; i < 200 && SmartCanvas.manager.current != c; i++) Thread.sleep(25);
		return SmartCanvas.manager.current == c;
	}

	/** The row of a screen whose url or label is s. */
	static QueueEntry row(BaseScreen screen, String s) {
		Vector v = screen.entries;
		for (int i = 0; i < v.size(); i++) {
			QueueEntry q = (QueueEntry) v.elementAt(i);
			if (s.equals(q.url) || s.equals(q.label)) return q;
		}
		return null;
	}

	static void key(int keyCode) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
	}
}
