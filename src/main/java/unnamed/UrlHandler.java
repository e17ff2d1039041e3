package unnamed;

/** Opens the URLs of one scheme; registered with BaseScreen.registerUrlHandler. */
public interface UrlHandler {
	boolean openUrl(String url);
}
