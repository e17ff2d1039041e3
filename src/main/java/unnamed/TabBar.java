package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The main screen's tabs (contact list, feed, pages) and the strip of open chats. */
public final class TabBar {
	public Vector tabs = new Vector();
	public int current;

	public Tab add(String label, BaseScreen screen, String url) {
		Tab t = new Tab(label, screen, url);
		tabs.addElement(t);
		return t;
	}

	public int index(BaseScreen screen) {
		for (int i = 0; i < tabs.size(); i++)
			if (((Tab) tabs.elementAt(i)).screen == screen)
				return i;
		return current;
	}

	public void select(int i) {
		int n = tabs.size();
		current = (i % n + n) % n;
		((Tab) tabs.elementAt(current)).open();
	}

	/** Shows the tab of this screen again, e.g. after its list changed. */
	public void refreshTab(AppState state) {
		state.relayout();
	}

	public void relabel() {
		for (int i = 0; i < tabs.size(); i++)
			((Tab) tabs.elementAt(i)).relabel();
	}

	/**
	 * The strip of chat tabs (Avatars) with the selected one marked. With g null, returns the index
	 * of the tab at (x, y), else draws the strip at y and returns its height.
	 */
	public static int paintChatTabs(Vector avatars, int selected, int focused, Graphics g, int x, int y) {
		int n = avatars.size();
		if (n == 0)
			return -1;
		int w = BaseScreen.screenWidth / n;
		if (g == null)
			return w > 0 ? Math.min(n - 1, x / w) : -1;
		int h = 0;
		for (int i = 0; i < n; i++) {
			Image icon = ((Avatar) avatars.elementAt(i)).getIcon(false);
			int ih = icon == null ? 16 : icon.getHeight();
			h = Math.max(h, ih + 4);
			if (i == selected || i == focused) {
				g.setColor(Colors.selectedFill);
				g.fillRect(i * w, y, w, ih + 4);
			}
			if (icon != null)
				g.drawImage(icon, i * w + w / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
		}
		return h;
	}
}
