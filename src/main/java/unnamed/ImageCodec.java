package unnamed;

import javax.microedition.lcdui.Image;

/** Decodes picture bytes; null when the bytes are missing or not a picture. */
public final class ImageCodec {
	public static Image a_2(byte[] data) {
		if(data==null) {
			return null;
		}
		return b(data, 0, data.length);
	}

	public static Image b(byte[] data, int offset, int length) {
		try {
			return Image.createImage(data, offset, length);
		} catch(Exception e) {
			return null;
		}
	}
}
