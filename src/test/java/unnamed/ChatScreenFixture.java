/*
 * Boots MicroEmulator's headless device and builds a MORANGE whose constructor has not run, so
 * chat screens can be built without starting the application. boot runs its setup once per JVM. It
 * sets up the device with in-memory RMS, fills in the few MIDlet fields the chat code reads, and
 * then loads the fonts and images at a 240×320 screen size.
 */
package unnamed;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import Main.MORANGE;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * MicroEmulator's headless device (fonts, images, RMS in memory) and a MORANGE whose constructor
 * has not run, so a chat screen can be built without starting the application.
 */
final class ChatScreenFixture {

	private static boolean booted;

	static synchronized void boot() throws Exception {
		if(booted) {
			return;
		}
		// Set before the setup steps, so only the first call ever runs them, even if that call
		// throws partway.
		booted=true;
		System.setProperty("java.awt.headless", "true");
		EmulatorContext context=new EmulatorContext() {
			private final DisplayComponent component=new NoUiDisplayComponent();
			private final InputMethod input=new J2SEInputMethod();
			// The device display takes the context being built, so it reads this object's own
			// component, input method and fonts.
			private final DeviceDisplay display=new J2SEDeviceDisplay(this);
			private final FontManager fonts=new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return component;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return display;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				// Resource names are resolved against this class, so the images and fonts come
				// from the test class path.
				return ChatScreenFixture.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		// "--rms memory" keeps record stores in memory, so tests leave nothing on disk.
		ArrayList params=new ArrayList();
		params.add("--rms");
		params.add("memory");
		new Common(context).initParams(params,
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		Field unsafeField=Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		Object unsafe=unsafeField.get(null);
		// allocateInstance returns a MORANGE with every field at its default and no constructor
		// run; each field the chat code needs is then set by hand below.
		MORANGE midlet=(MORANGE)unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, MORANGE.class);
		// A daemon timer, so tasks scheduled by the chat never keep the test JVM alive.
		midlet.THE_TIMER=new java.util.Timer(true);
		// the display of a MIDlet that did run its constructor, since MORANGE's did not
		midlet.display=Display.getDisplay(new MIDlet() {
			protected void startApp() {
			}

			protected void pauseApp() {
			}

			protected void destroyApp(boolean unconditional) {
			}
		});
		// Static code that reaches the application through MORANGE.midlet finds this instance.
		MORANGE.midlet=midlet;
		// The screen size is set before Resources.init and SmartCanvas.initResources run.
		SmartCanvasSize.set(240, 320);
		Resources.init();
		morange.smartui.SmartCanvas.initResources();
		Dispatcher.getInstance().setText("me"); // the signed-in user's session, as at login
	}

	private static final class SmartCanvasSize {
		static void set(int w, int h) {
			morange.smartui.SmartCanvas.screenWidth=w;
			morange.smartui.SmartCanvas.screenHeight=h;
		}
	}
}
