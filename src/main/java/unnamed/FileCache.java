package unnamed;

import java.util.Hashtable;

/** Named image caches of scripts (view.fetchImagesEx / view.isImageCachedEx): which keys each holds. */
public final class FileCache {

	private static final Hashtable caches = new Hashtable();
	private final Hashtable keys = new Hashtable();

	public static FileCache lookup(String name) {
		return (FileCache) caches.get(name);
	}

	/** Records that the cache called name holds key (the image loader calls this when it stores). */
	public static synchronized void store(String name, String key) {
		FileCache cache = lookup(name);
		if (cache == null)
			caches.put(name, cache = new FileCache());
		cache.keys.put(key, key);
	}

	public final boolean exists(String key) {
		return keys.containsKey(key);
	}
}
