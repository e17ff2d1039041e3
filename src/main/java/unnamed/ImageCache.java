package unnamed;

import java.util.Hashtable;

/** Pictures decoded from the image cache, by the record store that holds their bytes. */
public final class ImageCache {

	private static final ImageCache instance = new ImageCache();

	private final Hashtable images = new Hashtable();

	public static ImageCache getInstance() {
		return instance;
	}

	public final void remove(String storeName) {
		images.remove(storeName);
	}
}
