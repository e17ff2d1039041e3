package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Empty space of a given height. Field tag 40: spacing. With layout 1024 and a spacing or width
 * set, it is a cell of a line (the first one starts the line): spacing percent of the width (else
 * its width) given to the next item, or blank space before another cell.
 */
public class Spacer extends QueueEntry {
	public int spacing;
	public boolean enabled;

	public Spacer(PageView page) {
		this(page, 0);
	}

	public Spacer(PageView page, int spacing) {
		super(page, DEFAULT_FLAGS);
		this.spacing = spacing;
	}

	public void readField(byte tag, byte[] data) throws java.io.IOException {
		if (tag == 40)
			spacing = IoUtil.decodeInt(data);
		else
			super.readField(tag, data);
	}

	public void setSpacing(int s) {
		spacing = s;
	}

	public void setWidth(int w) {
		width = w;
	}

	public void setEnabled(boolean on) {
		enabled = on;
	}

	public int layout(int w) {
		int i = page == null || (layout & 1024) == 0 ? -1 : page.items.indexOf(this);
		QueueEntry prev = i < 0 ? null : page.findItemAt(i - 1), next = i < 0 ? null : page.findItemAt(i + 1);
		boolean cell = next != null && (spacing > 0 || width > 0);
		if (cell && spacing > 0)
			width = PageView.contentWidth() * spacing / 100;
		if (cell && !(next instanceof Spacer)) {
			next.width = width;
			next.inline = true;
		}
		if (cell)
			inline = prev != null && prev.inline;
		height = cell ? 0 : spacing;
		return height;
	}

	public int getHeight() {
		return height >= 0 ? height : spacing;
	}

	public void paint(Graphics g, int x, int y, int w, boolean focused) {
	}
}
