/*
 * One selectable row in a friend picker. layout sizes it to one or two text lines plus 4 pixels,
 * depending on whether a second line exists. paint draws an optional focus fill and a 10-pixel
 * check box, filled when checked. It places the icon and name from the left, and the right-side
 * image and text from the right edge.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A row of a FriendPicker: name, second line, right-side text and image, and a check mark. */
public final class FriendItem extends QueueEntry {
	public String name;
	public String second;
	public String right;
	public Image icon;
	/** The right-side image. */
	public Image rightImage;
	public boolean checked;

	public FriendItem(PageView page, String name, String second, String right, int style, Image icon, Object payload) {
		super(page);
		this.name = name;
		this.second = second;
		this.right = right;
		this.icon = icon;
		this.payload = payload;
		focusable = true;
	}

	public void setChecked(boolean on) {
		checked = on;
	}

	public String getText() {
		return name;
	}

	public int layout(int w) {
		// For example, with lineHeight 14 the row is 18 pixels for a name only, or 32 with a
		// second line.
		height = (StringUtil.isEmpty(second) ? 1 : 2) * Resources.lineHeight + 4;
		return height;
	}

	public void paint(Graphics g, int x, int y, int w, boolean focused) {
		int h = getHeight();
		if (focused) {
			g.setColor(Colors.selectedFill);
			g.fillRect(x, y, w, h);
		}
		g.setColor(Colors.text);
		g.drawRect(x + 2, y + 4, 10, 10);
		if (checked)
			g.fillRect(x + 4, y + 6, 7, 7);
		int tx = x + 16;
		if (icon != null) {
			g.drawImage(icon, tx, y + 2, Graphics.TOP | Graphics.LEFT);
			tx += icon.getWidth() + 4;
		}
		g.setFont(getFont());
		g.drawString(name == null ? "" : name, tx, y + 2, Graphics.TOP | Graphics.LEFT);
		if (!StringUtil.isEmpty(second))
			g.drawString(second, tx, y + 2 + Resources.lineHeight, Graphics.TOP | Graphics.LEFT);
		int rx = x + w - 2;
		if (rightImage != null) {
			g.drawImage(rightImage, rx, y + 2, Graphics.TOP | Graphics.RIGHT);
			// The right text is placed to the left of the right image, with a 4-pixel gap.
			rx -= rightImage.getWidth() + 4;
		}
		if (!StringUtil.isEmpty(right))
			g.drawString(right, rx, y + 2, Graphics.TOP | Graphics.RIGHT);
	}
}
