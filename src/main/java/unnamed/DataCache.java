package unnamed;

import java.util.Hashtable;

/** Images in memory by resolved url; raw bytes are decoded (BinaryCodec) when loaded. */
public final class DataCache {
	private static final Hashtable entries = new Hashtable();

	private DataCache() {
	}

	public static void store(String url, Object object) {
		if (url != null && object != null)
			entries.put(url, object);
	}

	public static void store(String url, byte[] data, int offset, int length) {
		byte[] copy = new byte[length];
		System.arraycopy(data, offset, copy, 0, length);
		store(url, copy);
	}

	public static boolean contains(String url) {
		return url != null && entries.containsKey(url);
	}

	public static void remove(String url) {
		if (url != null)
			entries.remove(url);
	}

	public static Object load(String url) {
		Object object = url == null ? null : entries.get(url);
		if (object instanceof byte[]) {
			byte[] data = (byte[]) object;
			try {
				object = BinaryCodec.decode(data, 0, data.length);
			} catch (Throwable e) {
				object = null;
			}
		}
		return object;
	}
}
