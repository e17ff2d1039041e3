/*
 * Models a row in a page that is either a single button or a container whose children flow as
 * inline parts beside an optional image. The row can give focus to one focusable child: moveFocus
 * steps focusPart through the children, focusedPart reports what a FIRE key should activate, and
 * paint highlights either the whole row or just that part. layout and paint both take the parts'
 * width from partsWidth, so the two methods agree on where children sit.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A button, or a row holding other items (children). Field tags: 40 container (1), 41 overlay
 * url, 42 back (background) url, 43 hint.
 */
public class ActionItem extends QueueEntry {
	public Vector children;
	public String overlayUrl;
	public String backUrl;
	public Image overlayImage;
	public Image backImage;
	public Image image;
	public boolean noImages;
	public boolean container;
	public int imageWidth, imageHeight, backWidth, backHeight;
	public int columns;
	/**
	 * padding surrounds the content on every side, and gap separates the image, the parts and the
	 * hint; layout, partsWidth and paint all use both.
	 */
	public int padding = 2;
	public int gap = 2;
	public int rowCount;
	public int mode;
	/**
	 * 0 or below means no cap on the height.
	 */
	public int maxHeight;
	public long timeout;
	public short requestId;
	public String style;
	public String title;
	public Object background;
	public byte sideOffset;
	public boolean framed;
	public int fillColor = -1;
	/** The part (a link among the children) that has the focus, or -1: the whole row has it. */
	public int focusPart = -1;

	public ActionItem(PageView page) {
		super(page, DEFAULT_FLAGS);
		focusable = true;
	}

	public void readField(byte tag, byte[] data) throws java.io.IOException {
		switch (tag) {
		// Any non-zero integer makes the row a container.
		case 40: container = IoUtil.decodeInt(data) != 0; break;
		case 41: overlayUrl = StringUtil.fromBytes(data); break;
		case 42: backUrl = StringUtil.fromBytes(data); break;
		case 43: hint = StringUtil.fromBytes(data); break;
		default: super.readField(tag, data);
		}
	}

	/** The width left for content in a column of the given width beside an icon. */
	public static int contentWidth(int width, int iconWidth, Image img) {
		// Example: width 100, icon 16, image 20 wide gives 64.
		return width - iconWidth - (img == null ? 0 : img.getWidth());
	}

	public static int computeWidth(int width, short margin, Image icon) {
		// Example: width 100, margin 4, icon 16 gives 76.
		return width - 2 * margin - (icon == null ? 0 : icon.getWidth());
	}

	public boolean isContainer() {
		return container;
	}

	public boolean isInline() {
		return inline;
	}

	/**
	 * The focused part is reset because its index may not exist in the new children.
	 */
	public void setItems(Vector v) {
		children = v;
		container = true;
		focusPart = -1;
		refreshLayout();
	}

	public void setImage(Image img) {
		image = img;
	}

	public String getSrc() {
		// An empty src gives null.
		return getString("src").length() == 0 ? null : getString("src");
	}

	public Image getImage() {
		return image;
	}

	public Image getOverlayImage() {
		return overlayImage;
	}

	public String getBackUrl() {
		return backUrl;
	}

	public Image getBackImage() {
		return backImage;
	}

	public void setBackImage(Image img) {
		backImage = img;
	}

	public void resetLayout() {
		height = -1;
	}

	public void setStyle(String s) {
		style = s;
	}

	public void setMode(int m) {
		mode = m;
	}

	public void setMaxHeight(int h) {
		maxHeight = h;
	}

	public void setRequestId(short id) {
		requestId = id;
	}

	public void setBackground(Object bg) {
		background = bg;
	}

	public void setTitle(String t) {
		title = t;
	}

	public void setHint(String h) {
		hint = h;
	}

	public String getTag() {
		return tag;
	}

	public String getDisplayText() {
		// Falls back to label when there is no text.
		String t = getText();
		return t != null ? t : label;
	}

	/**
	 * Moves the focus of the focused row to its next (step 1) or previous (-1) link part, or from
	 * the first link back to the whole row; false when it leaves the row.
	 */
	public boolean moveFocus(int step) {
		// When the whole row has the focus, stepping back leaves the row at once.
		if (focusPart < 0 && step < 0)
			return false;
		// Skips hidden and non-focusable children. Example: children [text, link, link], focusPart
		// -1, step 1 skips index 0 and focuses index 1.
		for (int i = focusPart + step; children != null && i >= 0 && i < children.size(); i += step) {
			QueueEntry q = (QueueEntry) children.elementAt(i);
			if (q.visible && q.isFocusable()) {
				focusPart = i;
				return true;
			}
		}
		// No focusable child in that direction: going back returns the focus to the whole row and
		// keeps it (true), while going forward leaves the row (false).
		boolean back = step < 0;
		focusPart = -1;
		return back;
	}

	/** The focused link part, or the row. */
	public QueueEntry focusedPart() {
		// focusPart is only non-negative after moveFocus found it in children, so children is
		// non-null here.
		return focusPart < 0 ? this : (QueueEntry) children.elementAt(focusPart);
	}

	public int layout(int w) {
		// At least one text line plus padding, grown to the flowed children or the image, then cut
		// to maxHeight.
		int h = Resources.lineHeight + 2 * padding;
		if (children != null)
			h = Math.max(h, PageView.flow(children, null, partsWidth(w), gap, true) + 2 * padding);
		if (image != null)
			h = Math.max(h, image.getHeight() + 2 * padding);
		if (maxHeight > 0 && h > maxHeight)
			h = maxHeight;
		height = h;
		return h;
	}

	/** The width the parts flow in: the row's, but for the padding and the image. */
	private int partsWidth(int w) {
		// Example: w 200, padding 2, margin 0, image 16 wide, gap 2 gives 200 - 4 - 0 - 18 = 178.
		return w - 2 * padding - margin - (image == null ? 0 : image.getWidth() + gap);
	}

	public void paint(Graphics g, int x, int y, int w, boolean focused) {
		int bg = fillColor >= 0 ? fillColor : backgroundColor;
		// When a link part has the focus, only that part is highlighted and the row is painted
		// unfocused.
		boolean part = focused && focusPart >= 0;
		focused &= !part;
		if (focused) {
			GraphicsUtil.fillGradient(g, x, y, w, height, Colors.focusStart, Colors.focusEnd, false);
		} else if (bg >= 0) {
			g.setColor(bg);
			g.fillRect(x, y, w, height);
		}
		int cx = x + padding + margin;
		if (image != null) {
			g.drawImage(image, cx, y + padding, Graphics.TOP | Graphics.LEFT);
			cx += image.getWidth() + gap;
		}
		int ty = y + padding;
		if (children != null) {
			int pw = partsWidth(w), left = cx;
			for (int i = 0; i < children.size(); i++) {
				QueueEntry q = (QueueEntry) children.elementAt(i);
				if (!q.visible)
					continue;
				int qw = q.width > 0 ? q.width : q.getWidthIn(pw);
				// A child is drawn focused when the whole row is focused and the child cannot take
				// focus itself, or when it is the focused part.
				q.paint(g, left + q.left, y + padding + q.top, qw, focused && !q.isFocusable() || part && i == focusPart);
				// cx and ty end at the last visible child, so the row's text is drawn after it and
				// on its line.
				cx = left + q.left + qw + gap;
				ty = y + padding + q.top;
			}
		}
		String t = getDisplayText();
		g.setFont(Resources.font);
		g.setColor(focused ? Colors.focusedText : color >= 0 ? color : Colors.text);
		// The hint is right-aligned against the right padding. With no hint, hx is the right
		// content edge and limits the text clip.
		int hx = x + w - padding - (hint == null ? 0 : Resources.font.stringWidth(hint));
		if (hint != null)
			g.drawString(hint, hx, y + padding, Graphics.TOP | Graphics.LEFT);
		if (t != null) {
			int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
			// Clips the text to end one gap before the hint, with max guarding against a negative
			// width. The old clip is restored so later drawing is not cut.
			g.clipRect(cx, y, Math.max(0, hx - gap - cx), height);
			g.drawString(t, cx, ty, Graphics.TOP | Graphics.LEFT);
			g.setClip(clipX, clipY, clipW, clipH);
		}
	}
}
