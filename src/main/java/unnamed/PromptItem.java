/*
 * Wraps its text with TextLayout and caches the lines. layout rewraps only when the text, width or
 * generation changes, getHeight rewraps on demand, and paint draws each cached line with its own
 * alignment.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A line of text, or a link when it has a url; wraps to the width. Field tag 40: style. */
public class PromptItem extends QueueEntry {
	public int style;
	public boolean bold;
	public int kind;
	public int textColor = -1;
	private java.util.Vector lines = new java.util.Vector();
	private String wrapped;
	private int wrapWidth, wrapGen;

	public PromptItem(PageView page, String text) {
		this(page, text, 0);
	}

	public PromptItem(PageView page, String text, int flags) {
		super(page, flags);
		this.text = text;
		this.style = flags;
		// The item is bold when the flags carry Font.STYLE_BOLD or bit 16.
		this.bold = (flags & Font.STYLE_BOLD) != 0 || (flags & 16) != 0;
	}

	public PromptItem(PageView page, String text, int flags, int color, int target) {
		this(page, text, flags);
		this.color = color;
		this.target = target;
	}

	public PromptItem(PageView page, String text, int flags, int color, int target, String url) {
		this(page, text, flags, color, target);
		this.url = url;
	}

	public void readField(byte tag, byte[] data) throws java.io.IOException {
		if (tag == 40)
			style = IoUtil.decodeInt(data);
		else
			super.readField(tag, data);
	}

	public PromptItem setBold(boolean on) {
		bold = on;
		return this;
	}

	public QueueEntry setAlign(int al) {
		align = al;
		return this;
	}

	public Font getFont() {
		Font f = Resources.font;
		return bold ? Font.getFont(f.getFace(), Font.STYLE_BOLD, f.getSize()) : f;
	}

	public int layout(int w) {
		Font f = getFont();
		String t = StringUtil.nonNull(text);
		// The text is compared by reference, not by equals, so a different String object with the
		// same content still rewraps. A changed generation also forces a rewrap.
		if (t != wrapped || w != wrapWidth || wrapGen != generation) {
			lines.removeAllElements();
			// The wrap width leaves a margin on both sides plus 4 pixels, and is at least 1. For
			// example, w = 100 with margin = 3 gives 90.
			TextLayout.getInstance().wrap(t, lines, f, 0, Math.max(1, w - 2 * margin - 4), -1, -1, -1);
			if (lines.isEmpty())
				lines.addElement(TextLine.EMPTY);
			wrapped = t;
			wrapWidth = w;
			wrapGen = generation;
		}
		height = Math.max(1, lines.size()) * f.getHeight();
		return height;
	}

	public int getHeight() {
		if (wrapped != text || wrapGen != generation)
			layout(wrapWidth > 0 ? wrapWidth : PageView.contentWidth());
		return height;
	}

	public void paint(Graphics g, int x, int y, int w, boolean focused) {
		Font f = getFont();
		String t = StringUtil.nonNull(text);
		if (t != wrapped)
			layout(w);
		paintFocus(g, x, y, w, focused);
		// The colour is taken from the first set value: textColor, then color, then the link
		// colour when a url is set, else normal text; a negative value counts as unset.
		int fg = textColor >= 0 ? textColor : color >= 0 ? color : url != null ? Colors.link : Colors.text;
		g.setColor(focused && !isFocusable() ? Colors.focusedText : fg);
		g.setFont(f);
		for (int i = 0; i < lines.size(); i++) {
			TextLine l = (TextLine) lines.elementAt(i);
			int lw = f.substringWidth(t, l.offset, l.length());
			// Bit 2 or right-to-left text aligns right, bits 1 or 8 centre, and anything else
			// aligns left. For example, with w = 100, margin = 3 and lw = 40, lx is x + 55 right,
			// x + 30 centred and x + 5 left.
			int lx = (align & 2) != 0 || rightToLeft ? x + w - margin - 2 - lw : (align & 9) != 0 ? x + (w - lw) / 2 : x + margin + 2;
			g.drawSubstring(t, l.offset, l.length(), lx, y + i * f.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}
}
