package unnamed;

/** A URL handler registered for one scheme (PageView.registerUrlHandler). */
public interface Bindable extends UrlHandler {
}
