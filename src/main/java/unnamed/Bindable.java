package unnamed;

/** A URL handler registered for one scheme (PageView.addUrlHandler). */
public interface Bindable extends UrlHandler {
}
