package unnamed;

/** Told when an HttpRequest starts and when it ends; a null page means the request failed. */
public interface ResponseListener {
	void onStart();

	void onResponse(Object request, BrowserPage page, byte[] data);
}
