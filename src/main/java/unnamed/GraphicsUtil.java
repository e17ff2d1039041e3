package unnamed;

import javax.microedition.lcdui.Graphics;

/** Drawing helpers. */
public final class GraphicsUtil {
	private GraphicsUtil() {
	}

	/** Fills the rectangle with a gradient from one colour to the other, top to bottom or left to right. */
	public static void fillGradient(Graphics g, int x, int y, int w, int h, int from, int to, boolean horizontal) {
		int n = horizontal ? w : h;
		for (int i = 0; i < n; i++) {
			int c = 0;
			for (int shift = 0; shift <= 16; shift += 8) {
				int a = (from >> shift) & 0xFF, b = (to >> shift) & 0xFF;
				c |= (a + (b - a) * i / Math.max(1, n - 1)) << shift;
			}
			g.setColor(c);
			if (horizontal)
				g.drawLine(x + i, y, x + i, y + h - 1);
			else
				g.drawLine(x, y + i, x + w - 1, y + i);
		}
	}

	/** A filled panel with a darker border. */
	public static void fillPanel(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
		g.setColor(0x888888);
		g.drawRect(x, y, w - 1, h - 1);
	}
}
