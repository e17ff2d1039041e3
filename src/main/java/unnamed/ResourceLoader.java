package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/** Loads a page's images from the record store (where HttpClient keeps the fetched ones). */
public final class ResourceLoader {
	private ResourceLoader() {
	}

	public static void load(String pageUrl, Vector urls, Hashtable alreadyCached, Hashtable fetchedOut) {
		for (int i = 0; i < urls.size(); i++) {
			String url = (String) urls.elementAt(i);
			if (alreadyCached.containsKey(url) || !RecordCache.contains(url))
				continue;
			Object object = BrowserPage.loadObjectData(url, RecordCache.load(url), true);
			if (object != null && object != Resources.placeholder)
				fetchedOut.put(url, object);
		}
	}
}
