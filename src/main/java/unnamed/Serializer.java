/*
 * Static wrappers that hand record, number, id and picture work straight to IoUtil; scaleToWidth
 * is the only one with logic of its own, a nearest-neighbour shrink.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

/** Record fields, numbers as bytes, ids and pictures; the encodings are IoUtil's. */
public final class Serializer {

	private Serializer() {
	}

	public static void readFields(InputStream in, Record record) throws IOException {
		IoUtil.readRecord(in, record);
	}

	public static void writeField(OutputStream out, byte[] value) throws IOException {
		IoUtil.writeBytes(out, value);
	}

	public static byte[] intBytes(int v) {
		return IoUtil.encodeInt(v);
	}

	public static byte[] shortBytes(short v) {
		return IoUtil.toBytes(v);
	}

	public static int readInt(byte[] b) {
		return IoUtil.readInt(b);
	}

	public static int readShort(byte[] b) {
		return IoUtil.readShort(b);
	}

	public static void writeInt(ByteArrayOutputStream out, int v) throws IOException {
		IoUtil.writeInt(out, v);
	}

	public static byte[] toByteArray(ByteArrayOutputStream out) {
		return out.toByteArray();
	}

	public static int readInt(InputStream in) throws IOException {
		return IoUtil.readInt(in);
	}

	public static String nextId() {
		return IoUtil.newSession();
	}

	public static void shrinkPicture(FileEntry file, int maxBytes, int maxSide) {
		IoUtil.parseBody(file, maxBytes, maxSide);
	}

	/** Scales an image down to maxWidth, keeping its proportions. */
	public static Image scaleToWidth(Image image, int maxWidth) {
		int w = image.getWidth();
		int h = image.getHeight();
		// Returns the same image, unscaled, when maxWidth is not positive or the image already
		// fits, so images are never enlarged.
		if (maxWidth <= 0 || w <= maxWidth)
			return image;
		// The height keeps the aspect ratio and is at least 1: 200x100 to width 50 gives
		// 50*100/200 = 25.
		int nh = Math.max(1, h * maxWidth / w);
		int[] src = new int[w * h];
		image.getRGB(src, 0, w, 0, 0, w, h);
		int[] dst = new int[maxWidth * nh];
		// Nearest-neighbour sampling: target (x, y) takes source row y*h/nh and column
		// x*w/maxWidth, so for 200x100 to 50x25, target (1,1) reads source (4,4).
		for (int y = 0; y < nh; y++)
			for (int x = 0; x < maxWidth; x++)
				dst[y * maxWidth + x] = src[(y * h / nh) * w + x * w / maxWidth];
		// Alpha processing is on, so transparency in the source pixels carries over.
		return Image.createRGBImage(dst, maxWidth, nh, true);
	}

	/** Saves a picture as a new file on the phone. */
	public static void savePicture(byte[] data, Object screen) {
		IoUtil.dispatch(data, screen);
	}
}
