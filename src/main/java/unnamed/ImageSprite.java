/*
 * Holds a page item's picture and overlay, reads its own record fields, and gives the page layout
 * its size and drawing. Without an image, size comes from imageWidth and imageHeight; the height
 * field overrides the height only in some cases. Records nested under tag 42 become child sprites,
 * kept in a list made on first use.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** An image item. Field tags: 40 overlay url, 41 quality, 42 child image (a nested item record). */
public class ImageSprite extends QueueEntry {
	public Image image;
	public Image overlayImage;
	public String overlayUrl;
	public AnimationData animation;
	public boolean noImages;
	public boolean scaled;
	public boolean centered;
	public boolean selectable;
	public boolean bordered;
	public boolean placeholder;
	public byte iconSize;
	public byte quality;
	public byte style;
	public int imageWidth, imageHeight;
	private Vector children;

	public ImageSprite(PageView page, Image img) {
		super(page, DEFAULT_FLAGS);
		image = img;
	}

	public ImageSprite(PageView page, Image img, int flags) {
		super(page, flags);
		image = img;
	}

	public ImageSprite(PageView page, Image img, int flags, String style, short size) {
		this(page, img, flags);
		setProperty("style", style);
		// Both dimensions take size, so the item keeps a square space until a picture arrives.
		imageWidth = imageHeight = size;
	}

	public ImageSprite(PageView page, int w, int h) {
		super(page, DEFAULT_FLAGS);
		imageWidth = w;
		imageHeight = h;
	}

	public void readField(byte tag, byte[] data) throws IOException {
		switch (tag) {
		case 40: overlayUrl = StringUtil.fromBytes(data); break;
		case 41: quality = (byte) IoUtil.decodeInt(data); break;
		case 42:
			// Starts as a 0 by 0 sprite on the same page; its own record then fills in its fields.
			ImageSprite child = new ImageSprite(page, 0, 0);
			IoUtil.readRecord(new java.io.ByteArrayInputStream(data), child);
			if (children == null)
				children = new Vector();
			children.addElement(child);
			break;
		default: super.readField(tag, data);
		}
	}

	public Vector getChildren() {
		// With no children a new empty Vector comes back, so adding to it stores nothing.
		return children == null ? new Vector() : children;
	}

	public String getSrc() {
		String s = getString("src");
		// An empty src counts as no source.
		return s.length() == 0 ? null : s;
	}

	/** Takes an Image, or the bytes of one (see setData). */
	public void setImage(Object img) {
		// Bytes go through setData, which calls back here with the decoded Image or null, so the
		// relayout happens once.
		if (img instanceof byte[]) {
			setData((byte[]) img);
			return;
		}
		image = (Image) img;
		if (page != null)
			page.relayout();
	}

	/** Decodes PNG, JPEG or GIF bytes (a GIF shows its first frame). */
	public void setData(byte[] data) {
		try {
			setImage(data == null ? null : Image.createImage(data, 0, data.length));
		} catch (Exception e) {
			// Bytes that do not decode clear the picture instead of leaving the previous one.
			setImage((Image) null);
		}
	}

	public void setAnimation(AnimationData a) {
		animation = a;
	}

	public void setStyle(String s) {
		setProperty("style", s);
	}

	public ImageSprite setFocusable(boolean on) {
		focusable = on;
		return this;
	}

	public int getPreferredWidth() {
		return image != null ? image.getWidth() : imageWidth;
	}

	public int getWidth() {
		// A set width wins; otherwise a 40-pixel image with margin 2 gives 44.
		return width > 0 ? width : getPreferredWidth() + 2 * margin;
	}

	public int getWidthIn(int avail) {
		return Math.min(avail, getWidth());
	}

	public int getHeight() {
		return layout(0);
	}

	public int layout(int w) {
		int h = image != null ? image.getHeight() : imageHeight;
		// The height field replaces the picture's height only when scaled or when there is no
		// picture: a 30-pixel image with height 50, not scaled, stays 30.
		if (height > 0 && (scaled || image == null))
			h = height;
		return h;
	}

	public void write(OutputStream out) throws IOException {
		IoUtil.writeBytes(out, StringUtil.toBytes(id));
		IoUtil.writeBytes(out, StringUtil.toBytes(getSrc()));
	}

	public void paint(Graphics g, int x, int y, int w, boolean focused) {
		int px = x + margin;
		// Centring ignores the margin: w 100 and a 40-pixel picture put it at x + 30.
		if (centered || (align & 9) != 0)
			px = x + (w - getPreferredWidth()) / 2;
		if (image != null)
			g.drawImage(image, px, y, Graphics.TOP | Graphics.LEFT);
		if (overlayImage != null)
			g.drawImage(overlayImage, px, y, Graphics.TOP | Graphics.LEFT);
		// A focused, focusable item gets the focus colour; an unfocused bordered one the text
		// colour. The minus one keeps drawRect inside the picture's area.
		if (bordered || (focused && isFocusable())) {
			g.setColor(focused ? Colors.focusStart : Colors.text);
			g.drawRect(px, y, getPreferredWidth() - 1, layout(w) - 1);
		}
	}
}
