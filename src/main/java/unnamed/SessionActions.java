package unnamed;

/**
 * Opens the server's app pages that chats link to (a friend's homepage, a chatroom's commands)
 * and sends the server's app requests (add a friend). A session is what a caller keeps to reuse
 * for its next page; pages here open as new pages, so it is handed back unchanged.
 */
public final class SessionActions implements Bindable {

	private static final SessionActions instance=new SessionActions();

	public static SessionActions getInstance() {
		return instance;
	}

	/** Opens the app page for url, or only requests it when show is false. */
	public final Object openAppPage(Object session, String url, boolean show) {
		if(show) {
			BaseScreen.openLink("moapp:"+url);
		} else {
			new HttpClient().enqueue(new HttpRequest("", url, null, (ResponseListener)null));
		}
		return session;
	}

	/** Ends a session kept by a chat that is closing. */
	public final void endSession(Object session) {
	}

	/** Sends the app request url with its query args and the user agent; the answer is not shown. */
	public final void sendAppRequest(String url, String args) {
		openAppPage(null, url+"?"+args+"&userAgent="+StringUtil.urlEncode(Main.MORANGE.midlet.USER_AGENT), false);
	}

	public final boolean openUrl(String url) {
		return false;
	}
}
