package unnamed;

import javax.microedition.lcdui.Graphics;

/** Something the canvas manager paints over the current screen. */
public interface Renderable {
	void paint(Graphics g);
}
