package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import morange.smartui.SmartCanvas;

/**
 * A scrolling screen of items (QueueEntry), stacked top to bottom unless placed with
 * addComponent. Holds the URL handlers by scheme.
 */
public class PageView extends SmartCanvas implements Scrollable {
	private static final Hashtable handlers = new Hashtable();

	public Vector items = new Vector();
	/** The scroll position in pixels; scrollOffset is the first row in view that takes the focus. */
	public int scrollY, scrollOffset = -1;
	public int focusIndex = -1;
	public int contentHeight;
	public int keyEvents;
	public byte state;
	public boolean shown;
	private boolean running;
	private boolean updating = true;
	private Vector fixed = new Vector();

	public PageView() {
	}

	// ---- URL handlers ----

	public static void registerUrlHandler(String scheme, UrlHandler handler) {
		handlers.put(scheme, handler);
	}

	public static UrlHandler findUrlHandler(String url) {
		int i = url == null ? -1 : url.indexOf(':');
		return i < 0 ? null : (UrlHandler) handlers.get(url.substring(0, i));
	}

	/** Hands the URL to the handler of its scheme; false when none takes it. */
	public static boolean openLink(String url) {
		UrlHandler h = findUrlHandler(url);
		return h != null && h.openUrl(url);
	}

	// ---- geometry ----

	public static int contentWidth() {
		return screenWidth;
	}

	public int getTopInset() {
		return getTitleHeight();
	}

	public int getViewHeight() {
		return screenHeight - getTopInset() - manager.getFooterHeight();
	}

	public int getBgColor() {
		return getBackgroundColor();
	}

	// ---- items ----

	public void addComponent(QueueEntry c) {
		fixed.addElement(c);
		addItem(c);
	}

	public QueueEntry addItem(QueueEntry item) {
		synchronized (items) {
			if (item.page == null)
				item.page = this;
			items.addElement(item);
		}
		changed();
		return item;
	}

	public void insertAt(QueueEntry item, int index) {
		synchronized (items) {
			if (index < 0 || index > items.size())
				index = items.size();
			items.insertElementAt(item, index);
			if (focusIndex >= index)
				focusIndex++;
		}
		changed();
	}

	public void removeItem(QueueEntry item) {
		synchronized (items) {
			int i = items.indexOf(item);
			if (i < 0)
				return;
			items.removeElementAt(i);
			fixed.removeElement(item);
			if (focusIndex > i || focusIndex >= items.size())
				focusIndex--;
		}
		changed();
	}

	public void removeAll() {
		synchronized (items) {
			items.removeAllElements();
			fixed.removeAllElements();
			focusIndex = -1;
			scrollY = 0;
			scrollOffset = -1;
		}
		changed();
	}

	public QueueEntry findItem(String id) {
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				QueueEntry q = (QueueEntry) items.elementAt(i);
				if (id != null && (id.equals(q.id) || id.equals(q.url)))
					return q;
			}
		}
		return null;
	}

	public QueueEntry findItemAt(int index) {
		synchronized (items) {
			return index >= 0 && index < items.size() ? (QueueEntry) items.elementAt(index) : null;
		}
	}

	public QueueEntry getFocusedItem() {
		return findItemAt(focusIndex);
	}

	public void setFocus(int index) {
		QueueEntry next = findItemAt(index);
		// the focus enters a row on the row, not on the link part it last had
		if (index != focusIndex && next instanceof ActionItem)
			((ActionItem) next).focusPart = -1;
		focusIndex = index;
		scrollToFocus();
		redraw();
	}

	// ---- updates ----

	public void setUpdating(boolean on) {
		updating = on;
		if (on)
			relayout();
	}

	public boolean isUpdating() {
		return updating;
	}

	private void changed() {
		if (updating)
			relayout();
	}

	/** Lays the items out; repaints only while updates are on. */
	public void relayout() {
		synchronized (items) {
			layoutItems();
		}
		redraw();
	}

	/** The layout pass: the page's items in lines (see flow), but for those placed by hand. */
	public void layoutItems() {
		contentHeight = flow(items, fixed, contentWidth(), 0, false);
		clampScroll();
	}

	/**
	 * The line flow of a page and of a row's parts (ActionItem): lays the visible items out in
	 * lines of width w, gap apart, and returns the height of the lines. An inline item (in a row,
	 * every part) continues the line; one that does not fit the rest of it goes to the next line
	 * (a text that wraps takes whole lines). A LayoutCell before an item gives it its width and
	 * takes no room itself.
	 */
	static int flow(Vector items, Vector fixed, int w, int gap, boolean row) {
		int y = 0, x = 0, lineH = 0;
		for (int i = 0; i < items.size(); i++) {
			QueueEntry q = (QueueEntry) items.elementAt(i);
			if (fixed != null && fixed.contains(q))
				continue;
			if (!q.visible) {
				q.top = (short) y;
				continue;
			}
			q.layout(q.width > 0 && q.width < w ? q.width : w);
			if (q.left == -0x8000)
				continue;
			int qw = q.width >= 0 ? q.width : q.getWidthIn(w);
			if ((q instanceof LayoutCell || q instanceof Spacer && (q.layout & 1024) != 0) && i + 1 < items.size() && items.elementAt(i + 1).getClass() != q.getClass())
				qw = 0;
			// blank text (spaces) at the end of a line hangs past it
			if (!(row || q.inline) || x > 0 && x + qw > w && (q.getText() == null || !StringUtil.isBlank(q.getText()))) {
				y += lineH;
				x = lineH = 0;
			}
			q.left = (short) x;
			q.top = (short) y;
			x += qw + gap;
			lineH = Math.max(lineH, q.getHeight());
		}
		return y + lineH;
	}

	public void redraw() {
		if (updating && isCurrent())
			refreshManager();
	}

	public void setState(byte s) {
		state = s;
		if (s == 0)
			running = false;
		redraw();
	}

	/** True from show until setState(0) or hide. */
	public boolean isRunning() {
		return running && shown;
	}

	public void onShow() {
		shown = running = true;
	}

	/** SmartCanvas's layout hook: on show (after onShow) and on a new screen size. */
	public void onLayout() {
		relayout();
	}

	public void onHide() {
		shown = false;
	}

	// ---- painting ----

	public void paintContent(Graphics g) {
		int top = getTopInset();
		int h = getViewHeight();
		g.setColor(getBgColor());
		g.fillRect(0, top, screenWidth, h);
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(0, top, screenWidth, h);
		Vector v = items;
		synchronized (v) {
			for (int i = 0; i < v.size(); i++) {
				QueueEntry q = (QueueEntry) v.elementAt(i);
				if (!q.visible || q.left == -0x8000)
					continue;
				boolean fix = fixed.contains(q);
				int y = fix ? q.top : top + q.top - scrollY;
				int ih = q.getHeight();
				if (y + ih < top || y > top + h)
					continue;
				int w = q.width > 0 ? q.width : screenWidth - q.left;
				q.paint(g, q.left, y, w, i == focusIndex);
				if (q.active) {
					g.setColor(Colors.HIGHLIGHT);
					g.fillArc(q.left + w - 10, y + (ih - 6) / 2, 6, 6, 0, 360);
				}
			}
		}
		g.setClip(cx, cy, cw, ch);
	}

	// ---- keys, focus and scrolling ----

	public boolean onKey(int keyCode) {
		return moveFocus(lookupValue(keyCode));
	}

	/** Up/down move the focus (or scroll), fire activates the focused item. */
	protected boolean moveFocus(int action) {
		if (action == Canvas.FIRE) {
			QueueEntry q = getFocusedItem();
			if (q == null)
				return false;
			activate(q);
			return true;
		}
		if (action != Canvas.UP && action != Canvas.DOWN)
			return false;
		int step = action == Canvas.UP ? -1 : 1;
		if (getFocusedItem() instanceof ActionItem && ((ActionItem) getFocusedItem()).moveFocus(step)) {
			keyEvents++;
			redraw();
			return true;
		}
		synchronized (items) {
			for (int i = focusIndex + step; i >= 0 && i < items.size(); i += step) {
				QueueEntry q = (QueueEntry) items.elementAt(i);
				if (q.visible && q.isFocusable() && isOnScreenOrNext(q, step)) {
					keyEvents++;
					setFocus(i);
					return true;
				}
			}
		}
		int old = scrollY;
		if (step < 0)
			scrollPrev();
		else
			scrollNext();
		if (old != scrollY)
			keyEvents++;
		return old != scrollY;
	}

	private boolean isOnScreenOrNext(QueueEntry q, int step) {
		int h = getViewHeight();
		return step > 0 ? q.top < scrollY + h + h / 2 : q.top + q.getHeight() > scrollY - h / 2;
	}

	private void scrollToFocus() {
		QueueEntry q = getFocusedItem();
		if (q == null)
			return;
		int h = getViewHeight();
		if (q.top < scrollY)
			scrollY = q.top;
		else if (q.top + q.getHeight() > scrollY + h)
			scrollY = Math.min(q.top, q.top + q.getHeight() - h);
		clampScroll();
	}

	private void clampScroll() {
		int max = Math.max(0, contentHeight - getViewHeight());
		if (scrollY > max)
			scrollY = max;
		if (scrollY < 0)
			scrollY = 0;
		synchronized (items) {
			scrollOffset = -1;
			for (int i = items.size() - 1; i >= 0; i--) {
				QueueEntry q = (QueueEntry) items.elementAt(i);
				if (q.visible && q.isFocusable() && !fixed.contains(q) && q.top + q.getHeight() > scrollY)
					scrollOffset = i;
			}
		}
	}

	public void scrollTo(int offset, boolean repaint) {
		scrollY = offset;
		clampScroll();
		if (repaint)
			redraw();
	}

	/** The item under a point of the screen, or null. */
	public QueueEntry itemAt(int x, int y) {
		int top = getTopInset();
		synchronized (items) {
			for (int i = items.size() - 1; i >= 0; i--) {
				QueueEntry q = (QueueEntry) items.elementAt(i);
				if (!q.visible)
					continue;
				int qy = fixed.contains(q) ? q.top : top + q.top - scrollY;
				int w = q.width > 0 ? q.width : screenWidth;
				if (Utils.contains(x, y, q.left, qy, w, q.getHeight()))
					return q;
			}
		}
		return null;
	}

	/** Runs the item's action; BaseScreen routes it to its hooks. */
	public void activate(QueueEntry item) {
		item.activate();
	}

	public boolean isScrollable() {
		return contentHeight > getViewHeight();
	}

	public void dragScrollbar(int y, int grabOffset) {
		int track = getScrollTrackHeight();
		if (track <= 0)
			return;
		scrollTo((y - grabOffset - getScrollTop()) * contentHeight / track, true);
	}

	public int getScrollRange() {
		return contentHeight;
	}

	public int getVisibleCount() {
		return getViewHeight();
	}

	public int getScrollOffset() {
		return scrollY;
	}

	public void scrollPrev() {
		scrollTo(scrollY - getViewHeight() / 2, true);
	}

	public void scrollNext() {
		scrollTo(scrollY + getViewHeight() / 2, true);
	}
}
