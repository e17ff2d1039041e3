package unnamed;

import javax.microedition.lcdui.Image;

/** Turns image bytes (PNG, JPEG, GIF: whatever Image.createImage reads) into an Image. */
public final class BinaryCodec {
	private BinaryCodec() {
	}

	/** The image, or Resources.placeholder when the bytes are no image. */
	public static Object decode(byte[] data, int offset, int length) {
		if (length <= 0)
			return Resources.placeholder;
		try {
			return Image.createImage(data, offset, length);
		} catch (IllegalArgumentException e) {
			return Resources.placeholder;
		}
	}

	/** Blocks travel unpacked. */
	public static byte[] decodeBytes(byte[] data) {
		return data;
	}
}
