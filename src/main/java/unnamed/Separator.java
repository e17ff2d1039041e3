package unnamed;

import javax.microedition.lcdui.Graphics;

/** A horizontal rule of the given thickness. Field tag 40: thickness. */
public class Separator extends QueueEntry {
	public int thickness;
	/** The time it separates, a sort key. */
	public long period;

	public Separator(PageView page, int thickness) {
		super(page, DEFAULT_FLAGS);
		this.thickness = thickness;
	}

	public void readField(byte tag, byte[] data) throws java.io.IOException {
		if (tag == 40)
			thickness = IoUtil.decodeInt(data);
		else
			super.readField(tag, data);
	}

	public int layout(int w) {
		height = thickness + 4;
		return height;
	}

	public void paint(Graphics g, int x, int y, int w, boolean focused) {
		g.setColor(color >= 0 ? color : Colors.divider);
		g.fillRect(x + 2, y + 2, w - 4, thickness);
	}
}
