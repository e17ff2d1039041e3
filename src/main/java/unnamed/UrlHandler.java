package unnamed;

/** Opens the URLs of one scheme; registered with PageView.registerUrlHandler. */
public interface UrlHandler {
	boolean openUrl(String url);
}
