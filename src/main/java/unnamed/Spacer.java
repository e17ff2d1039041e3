package unnamed;

import javax.microedition.lcdui.Graphics;

/** Empty space of a given height. Field tag 40: spacing. */
public class Spacer extends QueueEntry {
	public int spacing;
	public boolean enabled;

	public Spacer(PageView page) {
		this(page, 4);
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
		height = spacing;
		return height;
	}

	public int getHeight() {
		return spacing;
	}

	public void paint(Graphics g, int x, int y, int w, boolean focused) {
	}
}
