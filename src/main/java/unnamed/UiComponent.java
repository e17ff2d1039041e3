/*
 * Keeps a percentage clamped to 0..100 and repaints the owning page on each change. Paint fills
 * that share of the inner bar, so value 50 on a 102-pixel bar fills 50 pixels. The bar spans the
 * set width when it is positive, and otherwise the width it is given.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** A progress bar with its text ("NN%") under it; "wrapWidth" sets its width. */
public class UiComponent extends QueueEntry {
	private int value;

	public UiComponent(PageView owner) {
		super(owner, DEFAULT_FLAGS);
	}

	public void setValue(int v) {
		value = Math.max(0, Math.min(100, v));
		if (page != null)
			page.redraw();
	}

	public void setProperty(String key, int v) {
		if ("wrapWidth".equals(key))
			width = v;
		else
			super.setProperty(key, v);
	}

	public int getHeight() {
		return layout(0);
	}

	public int layout(int w) {
		return Resources.lineHeight + 8;
	}

	public void paint(Graphics g, int x, int y, int w, boolean focused) {
		int bw = width > 0 ? width : w;
		g.setColor(Colors.divider);
		g.drawRect(x, y, bw - 1, 6);
		g.setColor(Colors.focusStart);
		g.fillRect(x + 1, y + 1, (bw - 2) * value / 100, 5);
		String t = StringUtil.nonNull(text);
		g.setFont(Resources.font);
		g.setColor(Colors.text);
		g.drawString(t, x + (bw - Resources.font.stringWidth(t)) / 2, y + 8, Graphics.TOP | Graphics.LEFT);
	}
}
