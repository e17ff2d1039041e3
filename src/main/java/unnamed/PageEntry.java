package unnamed;

/** A registered page: its url, the page and its resolved base url. */
public final class PageEntry {
	public final String url;
	public final BrowserPage page;
	public final String baseUrl;

	public PageEntry(String url, BrowserPage page, String baseUrl) {
		this.url = url;
		this.page = page;
		this.baseUrl = baseUrl;
	}
}
