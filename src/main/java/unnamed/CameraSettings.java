/*
 * Builds the list of JPEG snapshot sizes the camera offers and keeps the user's choice as an index
 * in a preference. The constructor splits the phone's encoding list on spaces, keeps the JPEG
 * items that name a width and a height, and stores their "WxH" names and full encoding strings in
 * parallel arrays. If none qualify, it uses three fixed sizes. getResolution reads the stored
 * index and bounds it to the array. The menu lists the sizes in array order, so commandAction can
 * store a command's position directly as the new index.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import morange.smartui.SmartCanvas;

/**
 * The camera's picture size (setting CAMERA_RESOLUTION, an index into the sizes the camera
 * offers) and its menu.
 */
public final class CameraSettings implements CommandListener {

	private static final String KEY = "CAMERA_RESOLUTION";

	/** "320x240" style names, and the snapshot encodings that match them. */
	private final String[] names;
	private final String[] encodings;
	private Vector menu;

	/**
	 * @param snapshotEncodings the phone's video.snapshot.encodings, e.g.
	 *        "encoding=jpeg&width=320&height=240 encoding=jpeg&width=640&height=480"
	 */
	CameraSettings(String snapshotEncodings) {
		Vector n = new Vector();
		Vector e = new Vector();
		String[] items = StringUtil.split(StringUtil.nonNull(snapshotEncodings), " ");
		for (int i = 0; i < items.length; i++) {
			String w = param(items[i], "width");
			String h = param(items[i], "height");
			// Example: "encoding=jpeg&width=320&height=240" adds the name "320x240" and keeps the
			// whole item as its encoding. Items without jpeg, width or height are skipped.
			if (w != null && h != null && items[i].indexOf("jpeg") >= 0) {
				n.addElement(w + "x" + h);
				e.addElement(items[i]);
			}
		}
		if (n.size() == 0) {
			String[] sizes = { "160x120", "320x240", "640x480" };
			for (int i = 0; i < sizes.length; i++) {
				n.addElement(sizes[i]);
				int x = sizes[i].indexOf('x');
				// Builds the encoding from the name by splitting at 'x', so "640x480" becomes
				// "encoding=jpeg&width=640&height=480".
				e.addElement("encoding=jpeg&width=" + sizes[i].substring(0, x) + "&height=" + sizes[i].substring(x + 1));
			}
		}
		names = new String[n.size()];
		encodings = new String[n.size()];
		n.copyInto(names);
		e.copyInto(encodings);
	}

	private static String param(String item, String name) {
		String[] parts = StringUtil.split(item, "&");
		for (int i = 0; i < parts.length; i++) {
			// Matching on name plus "=" returns only the text after the equals sign, e.g. "320"
			// for width.
			if (parts[i].startsWith(name + "=")) return parts[i].substring(name.length() + 1);
		}
		return null;
	}

	/** The chosen size; the second smallest until one is chosen. */
	public int getResolution() {
		int i = StringUtil.parseInt(Preferences.get(KEY), 10, -1);
		// An unset, unreadable (-1) or out-of-range index falls back to index 1, or to 0 when
		// there is one size. With the fixed list this gives "320x240".
		if (i < 0 || i >= names.length) i = names.length > 1 ? 1 : 0;
		return i;
	}

	public String getResolutionText() {
		return names[getResolution()];
	}

	/** The getSnapshot argument for the chosen size. */
	public String getEncoding() {
		return encodings[getResolution()];
	}

	public void showResolutionMenu() {
		Vector v = new Vector();
		int current = getResolution();
		for (int i = 0; i < names.length; i++) {
			String text = i == current ? names[i] + " \u2713" : names[i];
			// The size entries are added first and in order, so a command's position in the menu
			// equals its index in names.
			v.addElement(new MenuCommand(0, text, 1, i, null).withText(text));
		}
		// Cancel lands at position names.length, which commandAction rejects, so choosing it saves
		// nothing.
		v.addElement(new MenuCommand(4, "Cancel", 1, 1000, null));
		menu = v;
		SmartCanvas.manager.shownCanvas.showCommandsWithListener(Strings.translate("Camera Resolution"), this, v, 0);
	}

	public void commandAction(Command c, Displayable d) {
		// indexOf compares the stored command objects, so menu must still hold the Vector built by
		// showResolutionMenu.
		int i = menu.indexOf(c);
		if (i < 0 || i >= names.length) return;
		Preferences.set(KEY, String.valueOf(i));
		// Only a BaseScreen is refreshed, so it shows the new size at once.
		if (SmartCanvas.manager.shownCanvas instanceof BaseScreen) {
			((BaseScreen) SmartCanvas.manager.shownCanvas).refreshSettings();
		}
	}
}
