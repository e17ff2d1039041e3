package unnamed;

import java.util.Enumeration;

/** Keeps the image-cache index (RecordCache.storeNames) across runs in the "RCI" record store. */
public final class StateStore {

	static final String INDEX = "RCI";

	private StateStore() {
	}

	/** Writes the index as "key\tstore" lines. */
	public static void flush() {
		StringBuffer sb = new StringBuffer();
		synchronized (RecordCache.class) {
			for (Enumeration e = RecordCache.storeNames.keys(); e.hasMoreElements();) {
				String k = (String) e.nextElement();
				sb.append(k).append('\t').append(RecordCache.storeNames.get(k)).append('\n');
			}
		}
		RecordStore2.write(INDEX, StringUtil.toBytes(sb.toString()));
	}

	/** Forgets the index; the stores left unlisted are deleted on exit. */
	public static void clear() {
		synchronized (RecordCache.class) {
			RecordCache.storeNames.clear();
			RecordCache.clearAll();
		}
		RecordStore2.delete(INDEX);
	}
}
