package unnamed;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import Main.MORANGE;
import morange.smartui.SmartCanvas;

/** Starts the MIDlet once in a headless MicroEmulator, and presses commands the way the phone does. */
final class PhoneBoot {

	static synchronized void start() throws Exception {
		if (MORANGE.midlet == null) {
			org.microemu.app.Headless.main(new String[] { "--impl", "org.microemu.cldc.file.FileSystem",
					"--appclassloader", "system", "Main.MORANGE", "--propertiesjad", "src/main/resources/MORANGE.jad" });
		}
		for (int i = 0; i < 400 && (MORANGE.midlet == null || SmartCanvas.manager.shownCanvas == null || current() == null); i++) {
			Thread.sleep(50);
		}
		// Another test may have started the MIDlet without the phone's file system (JSR 75).
		if (System.getProperty("microedition.io.file.FileConnection.version") == null) {
			new org.microemu.cldc.file.FileSystem().registerImplementation(new java.util.HashMap());
		}
	}

	/** The command of the shown screen whose label starts with text. */
	static Command command(Displayable d, String text) throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		java.util.Vector v = (java.util.Vector) m.invoke(d);
		for (int i = 0; i < v.size(); i++) {
			Command c = (Command) v.elementAt(i);
			if (c.getLabel().startsWith(text)) return c;
		}
		return null;
	}

	static void press(Displayable d, Command c) throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommandListener");
		m.setAccessible(true);
		((CommandListener) m.invoke(d)).commandAction(c, d);
	}

	static Displayable current() {
		return MORANGE.midlet.display.getCurrent();
	}

	/** Waits until the current screen is of the class, or gives up. */
	static Displayable waitFor(Class type) throws Exception {
		for (int i = 0; i < 200 && !type.isInstance(current()); i++) Thread.sleep(25);
		return current();
	}
}
