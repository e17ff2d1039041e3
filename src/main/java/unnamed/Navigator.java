package unnamed;

/** Shows a page under its fixed link ("moeventfeed:ShowMain"); the page follows this navigator's controller. */
public final class Navigator {
	public HttpRequest controller;

	public static Navigator register(String url, FeedScreen page) {
		Navigator n = new Navigator();
		n.controller = page.controller;
		page.attachNavigator(n);
		return n;
	}
}
