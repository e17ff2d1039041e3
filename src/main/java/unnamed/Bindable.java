package unnamed;

/** A URL handler registered for one scheme (PageView.a). */
public interface Bindable extends UrlHandler {
}
