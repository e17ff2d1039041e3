/*
 * Holds a row's on/off state in selected, and a kind that picks between a toggle row and a divider
 * band; tags 40 and 41 from the page stream fill these two fields. Only an enabled, non-static
 * toggle takes focus. Activating it flips selected, tells a BaseScreen owner, runs the base
 * activation and repaints. Layout gives a toggle a full line plus 4 pixels and a band half a line,
 * and paint draws a check mark, or else the hint, at the right edge.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A row with a label that can be switched on and off (kind 0), or a plain band that opens (1) or
 * closes (2) a group of rows. Field tags: 40 kind, 41 selected.
 */
public class ToggleItem extends QueueEntry {
	public byte kind;
	public int selected;
	public int value;
	public int dividerColor = -1;
	public boolean enabled;
	public boolean isStatic;

	public ToggleItem(PageView page, String label, int value, boolean enabled, byte kind) {
		super(page, DEFAULT_FLAGS);
		this.label = label;
		this.value = value;
		this.enabled = enabled;
		this.kind = kind;
	}

	public void readField(byte tag, byte[] data) throws java.io.IOException {
		if (tag == 40)
			kind = (byte) IoUtil.decodeInt(data);
		else if (tag == 41)
			selected = IoUtil.decodeInt(data);
		else
			super.readField(tag, data);
	}

	public ToggleItem setEnabled(boolean on) {
		enabled = on;
		return this;
	}

	public ToggleItem setStatic(boolean on) {
		isStatic = on;
		return this;
	}

	public boolean isFocusable() {
		return kind == 0 && enabled && !isStatic;
	}

	public void activate() {
		if (!isFocusable())
			return;
		// Any non-zero value counts as on, so a 5 read from tag 41 becomes 0 here, not 6.
		selected = selected == 0 ? 1 : 0;
		if (page instanceof BaseScreen)
			((BaseScreen) page).itemChanged(this);
		super.activate();
		if (page != null)
			page.redraw();
	}

	public int layout(int w) {
		height = kind == 0 ? Resources.lineHeight + 4 : Resources.lineHeight / 2;
		return height;
	}

	public void paint(Graphics g, int x, int y, int w, boolean focused) {
		if (backgroundColor >= 0) {
			g.setColor(backgroundColor);
			g.fillRect(x, y, w, height);
		}
		if (kind != 0) {
			g.setColor(dividerColor >= 0 ? dividerColor : Colors.divider);
			g.drawLine(x, kind == 1 ? y + height - 1 : y, x + w, kind == 1 ? y + height - 1 : y);
			return;
		}
		if (focused)
			GraphicsUtil.fillGradient(g, x, y, w, height, Colors.focusStart, Colors.focusEnd, false);
		g.setFont(Resources.font);
		g.setColor(focused ? Colors.focusedText : Colors.text);
		g.drawString(StringUtil.nonNull(label), x + 4, y + 2, Graphics.TOP | Graphics.LEFT);
		String mark = selected != 0 ? "\u2713" : StringUtil.nonNull(hint);
		g.drawString(mark, x + w - 4 - Resources.font.stringWidth(mark), y + 2, Graphics.TOP | Graphics.LEFT);
	}
}
