package unnamed;

/** One tab of the main screen: its screen, or a link that opens it, and a badge count. */
public final class Tab {
	public final Tab panel = this;
	public BaseScreen screen;
	public String label;
	public String key;
	public String url;
	public int badge;
	/** The browser that shows a pages tab. */
	public HttpRequest browser;

	public Tab(String key, BaseScreen screen, String url) {
		this.key = key;
		this.screen = screen;
		this.url = url;
		relabel();
	}

	void relabel() {
		label = Localizer.get(key);
	}

	/** Sets the badge; true when it changed. */
	public boolean setBadge(int count) {
		boolean changed = badge != count;
		badge = count;
		label = badge > 0 ? Localizer.get(key) + " (" + badge + ")" : Localizer.get(key);
		return changed;
	}

	public void open() {
		if (browser != null)
			browser.send(null, url, 0, null);
		else if (url != null)
			PageView.openLink(url);
		else
			screen.show();
	}
}
