package unnamed;

import java.util.Vector;

/** Loads the image-cache index that StateStore keeps and registers the stores still present. */
public final class ResourceCache {

	private static String[] index;

	private ResourceCache() {
	}

	public static void init() {
		index = StringUtil.split(StringUtil.fromBytes(RecordStore2.read(StateStore.INDEX)), "\n");
	}

	/** Registers each indexed store found among storeNames (all of them when it is null). */
	public static void initStores(String[] storeNames) {
		Vector present = new Vector();
		for (int i = 0; storeNames != null && i < storeNames.length; i++) present.addElement(storeNames[i]);
		for (int i = 0; index != null && i < index.length; i++) {
			int tab = index[i].indexOf('\t');
			if (tab <= 0) continue;
			String store = index[i].substring(tab + 1);
			if (storeNames == null || present.contains(store)) RecordCache.register(index[i].substring(0, tab), store);
		}
	}
}
