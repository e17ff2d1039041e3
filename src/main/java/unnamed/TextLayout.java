package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/** Wraps text into lines at spaces (or anywhere in a long word) and at line breaks. */
public final class TextLayout {
	private static final TextLayout instance = new TextLayout();

	public static TextLayout getInstance() {
		return instance;
	}

	/**
	 * Adds to out a TextLine for each line of text from start that fits in width; an empty line
	 * (a line break) is TextLine.EMPTY. maxLines below 1 means no limit; the other two are unused
	 * here (-1).
	 */
	public void wrap(String text, Vector out, Font f, int start, int width, int maxLines, int lineHeight, int unused) {
		if (text == null)
			return;
		int n = text.length();
		int i = start;
		while (i < n && (maxLines < 1 || out.size() < maxLines)) {
			int nl = text.indexOf('\n', i);
			int end = nl < 0 ? n : nl;
			if (end == i) {
				out.addElement(TextLine.EMPTY);
				i++;
				continue;
			}
			int j = i, lastSpace = -1, w = 0;
			while (j < end) {
				char ch = text.charAt(j);
				int cw = f.charWidth(ch);
				if (w + cw > width && j > i)
					break;
				if (ch == ' ')
					lastSpace = j;
				w += cw;
				j++;
			}
			if (j < end && lastSpace > i)
				j = lastSpace + 1;
			int len = j - i;
			while (len > 0 && text.charAt(i + len - 1) == ' ' && j < end)
				len--;
			out.addElement(new TextLine(i, len));
			i = j;
			if (i == end && nl >= 0)
				i++;
		}
	}
}
