package unnamed;

import java.util.Vector;

/** An image a page still needs; width/height 0 take any size, quality -1 the default. */
public final class ImageRequest {
	public final String url;
	public final int width;
	public final int height;
	public final byte quality;

	public ImageRequest(String url, int width, int height, byte quality) {
		this.url = url;
		this.width = width;
		this.height = height;
		this.quality = quality;
	}

	public static boolean contains(Vector requests, String url) {
		for (int i = 0; i < requests.size(); i++)
			if (((ImageRequest) requests.elementAt(i)).url.equals(url))
				return true;
		return false;
	}
}
