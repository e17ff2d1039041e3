package unnamed;

import java.util.Hashtable;

/** The open browser pages by url (url -> PageEntry); BrowserPage.setName keeps it. */
public final class PageRegistry {
	private static final PageRegistry instance = new PageRegistry();

	public final Hashtable pages = new Hashtable();

	public static PageRegistry getInstance() {
		return instance;
	}
}
