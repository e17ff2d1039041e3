/*
 * Supplies an icon image, in a large or a small size.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public interface IconSource {
	Image getIcon(boolean large);
}
