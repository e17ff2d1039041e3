/*
 * Declares a viewer given image bytes, an image and a name.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public interface ImageViewer {

	void showImage(byte[] data, Image image, String name);

	Image getImage();

	Image getThumbnail();
}
