package unnamed;

import javax.microedition.lcdui.Image;

/** Decodes picture bytes; null when the bytes are missing or not a picture. */
public final class ImageCodec {
	public static Image decode(byte[] data) {
		if(data==null) {
			return null;
		}
		return decode(data, 0, data.length);
	}

	public static Image decode(byte[] data, int offset, int length) {
		try {
			return Image.createImage(data, offset, length);
		} catch(Exception e) {
			return null;
		}
	}
}
