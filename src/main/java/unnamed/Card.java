package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import morange.smartui.SmartCanvas;

/**
 * The bar of slots at the bottom of a page (tag 40: one CardSlot record each). LEFT/RIGHT move
 * the highlight and give the card the keys, FIRE then opens the slot's link in the same page; a
 * touch opens the slot under it. Not painted in the item list: the page paints it (paintCard).
 */
public class Card extends QueueEntry {
	public final Vector slots = new Vector();
	public int focus;
	/** 0 the page has the keys, 1 the card has them, 2 a slot is pressed. */
	public byte mode;

	public Card(PageView page) {
		super(page);
		visible = false;
	}

	public void readField(byte tag, byte[] data) throws IOException {
		if (tag == 40)
			slots.addElement(new CardSlot(data));
		else
			super.readField(tag, data);
	}

	public void setMode(byte mode) {
		this.mode = mode;
	}

	public int getHeight() {
		int h = slots.isEmpty() ? 0 : Resources.lineHeight;
		for (int i = 0; i < slots.size(); i++) {
			Image image = ((CardSlot) slots.elementAt(i)).images[0];
			if (image != null && image.getHeight() > h)
				h = image.getHeight();
		}
		return h == 0 ? 0 : h + 4;
	}

	private int top() {
		return SmartCanvas.screenHeight - StatusBarMetrics.getHeight() - SoftKeyMetrics.getHeight() - getHeight();
	}

	public boolean handleTouch(int x, int y, boolean press) {
		int t = top();
		if (slots.isEmpty() || y < t || y >= t + getHeight())
			return false;
		focus = Math.min(slots.size() - 1, Math.max(0, x * slots.size() / SmartCanvas.screenWidth));
		mode = 2;
		if (press)
			openSlot();
		return true;
	}

	public boolean handleKey(int action) {
		if (slots.isEmpty())
			return false;
		if (action == Canvas.LEFT || action == Canvas.RIGHT) {
			focus = (focus + (action == Canvas.LEFT ? slots.size() - 1 : 1)) % slots.size();
			mode = 1;
		} else if (action == Canvas.FIRE && mode != 0) {
			mode = 2;
			openSlot();
		} else {
			mode = 0;
			return false;
		}
		if (page != null)
			page.redraw();
		return true;
	}

	private void openSlot() {
		CardSlot slot = (CardSlot) slots.elementAt(focus);
		if (!StringUtil.isEmpty(slot.url) && page instanceof BrowserPage) {
			OpenUrlRequest request = new OpenUrlRequest();
			request.url = slot.url;
			request.mode = 1;
			((BrowserPage) page).controller.handleLink((BrowserPage) page, request, true);
		}
	}

	public void paint(Graphics g) {
		int h = getHeight(), t = top(), n = slots.size();
		if (n == 0)
			return;
		g.setColor(0x202020);
		g.fillRect(0, t, SmartCanvas.screenWidth, h);
		for (int i = 0; i < n; i++) {
			CardSlot slot = (CardSlot) slots.elementAt(i);
			int x = i * SmartCanvas.screenWidth / n, w = (i + 1) * SmartCanvas.screenWidth / n - x;
			int state = i != focus || mode == 0 ? 0 : mode;
			Image image = slot.images[state] != null ? slot.images[state] : slot.images[0];
			if (state != 0) {
				g.setColor(0x3060c0);
				g.fillRect(x, t, w, h);
			}
			if (image != null) {
				g.drawImage(image, x + w / 2, t + h / 2, Graphics.HCENTER | Graphics.VCENTER);
			} else if (slot.label != null) {
				g.setColor(0xffffff);
				g.setFont(Resources.font);
				g.drawString(slot.label, x + w / 2, t + 2, Graphics.HCENTER | Graphics.TOP);
			}
		}
	}
}
