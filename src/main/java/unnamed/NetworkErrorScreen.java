/*
 * Holds the one screen shown when the server can't be reached, and retries the connection in the
 * background. ensureShown creates the screen only when both a primary address and a primary WAP
 * URL are configured, and retry relies on that screen already existing. Each retry runs run on a
 * new thread, which sends a non-interactive request to the primary host. If that fails, it tries
 * the secondary host when one is configured. When no host answers, the screen is put in state 0
 * and shown again.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import morange.smartui.SmartCanvas;

/**
 * Represents the screen shown when the application can't talk to the server.
 */
public final class NetworkErrorScreen extends BaseScreen implements Runnable {
	
	/**
	 * These four values are read once from the application properties when the class loads. The
	 * primary pair decides whether the screen can exist at all; the secondary pair decides whether
	 * a fallback request is made.
	 */
	public static String primaryAddress = MORANGE.midlet.getAppProperty("RMA1");
	public static String secondaryAddress = MORANGE.midlet.getAppProperty("RMA2");
	public static String primaryWapUrl = MORANGE.midlet.getAppProperty("RMW1");
	public static String secondaryWapUrl = MORANGE.midlet.getAppProperty("RMW2");
	
	private static NetworkErrorScreen instance;
	
	private PromptItem promptItem;
	private ActionItem retryItem;
	
	/**
	 * Returns true when the singleton already exists or has just been created, and false when the
	 * primary settings are missing. The method is synchronized so that concurrent callers can't
	 * create two instances.
	 */
	public static synchronized boolean ensureShown() {
		if(instance != null) {
			// already created
			return true;
		}
		if(!StringUtil.isEmpty(NetworkErrorScreen.primaryAddress) && !StringUtil.isEmpty(NetworkErrorScreen.primaryWapUrl)) {
			instance = new NetworkErrorScreen();
			return true;
		}
		// no primary address or wap url configured
		return false;
	}
	
	private NetworkErrorScreen() {
		setTitleText(Lang.get("Network Error"));
		// Empty static toggle items are placed before and after the prompt, and the retry action
		// follows them.
		addItem(new ToggleItem(this, "", -1, true, (byte) 1).setStatic(true));
		promptItem = new PromptItem(this, Lang.get("NetworkErrorPrompt"));
		addItem(promptItem);
		addItem(new ToggleItem(this, "", -1, true, (byte) 2).setStatic(true));
		retryItem = new ActionItem(this);
		retryItem.setLayout(2);
		retryItem.setLabel(Lang.get("Retry"));
		retryItem.setHint("-");
		addItem(retryItem);
	}

	public String exitLabel() {
		return Lang.get("Exit");
	}

	public boolean exitApp() {
		MORANGE.midlet.destroyApp(true);
		return true;
	}
	
	public String retryLabel() {
		return Lang.get("Retry");
	}

	public boolean onRetry() {
		retry(true);
		return true;
	}

	/**
	 * Selecting the retry item counts as a user action, so it retries even while a page is
	 * loading.
	 */
	public boolean handleItemAction(QueueEntry i) {
		if(i == retryItem) {
			retry(true);
			return true;
		}
		else {
			return super.handleItemAction(i);
		}
	}
	
	/**
	 * Returns false only when the shown canvas is a BrowserPage whose controller is still loading.
	 * For any other canvas it returns true.
	 */
	private static boolean canRetry() {
		SmartCanvas sc;
		if((sc = SmartCanvas.manager.shownCanvas) instanceof BrowserPage) {
			BrowserPage page = (BrowserPage) sc;
			if(page.controller.isLoading()) {
				return false;
			}
		}
		return true;
	}
	
	public void refreshPrompt() {
		setRepaintEnabled(false);
		promptItem.setText(Lang.get("NetworkErrorPrompt"));
		setRepaintEnabled(true);
	}
	
	public static void retry(boolean userAction) {
		// unless requested by the user, skip while the current browser page is still loading
		if(!userAction && !canRetry()) {
			return;
		}
		// Every accepted call starts its own thread on the singleton, so repeated retries can
		// overlap.
		new Thread(instance).start();
	}

	/**
	 * Both requests share the same command vector, holding refresh and exit. A null page in a
	 * listener callback means that attempt failed.
	 */
	public void run() {
		final Vector retryCommands = new Vector();
		retryCommands.addElement(BrowserPage.refreshCommand);
		retryCommands.addElement(BrowserPage.exitCommand);
		HttpRequest retryReq = new HttpRequest();
		ResponseListener retryPrimary = new ResponseListener() {
			public void onStart() {
			}
			public void onResponse(Object nodes, BrowserPage dummy, byte[] receivedRsiData) {
				if(dummy != null) {
					// request succeeded
					return;
				}
				// The fallback needs both secondary values to be non-empty. If either is missing,
				// the failed primary attempt ends the retry.
				if(StringUtil.isEmpty(NetworkErrorScreen.secondaryAddress) || StringUtil.isEmpty(NetworkErrorScreen.secondaryWapUrl)) {
					// no secondary defined => fail
					NetworkErrorScreen.this.setState((byte) 0);
					NetworkErrorScreen.this.show();
					return;
				}
				HttpRequest retrySecHost = new HttpRequest();
				ResponseListener retrySecondary = new ResponseListener() {
					public void onStart() {
					}
					public void onResponse(Object nodes, BrowserPage dummy, byte[] receivedRsiData) {
						if(dummy != null) {
							// request succeeded
							return;
						}
						NetworkErrorScreen.this.setState((byte) 0);
						NetworkErrorScreen.this.show();
					}
				};
				retrySecHost.interactive = false;
				retrySecHost.host = NetworkErrorScreen.secondaryAddress;
				retrySecHost.setListener(retrySecondary);
				retrySecHost.setCommands(retryCommands, null, true);
				retrySecHost.setMode((byte) 0);
				retrySecHost.send(null, NetworkErrorScreen.secondaryWapUrl, 0, null);
			}
		};
		retryReq.background = true;
		retryReq.interactive = false;
		retryReq.host = NetworkErrorScreen.primaryAddress;
		retryReq.setListener(retryPrimary);
		retryReq.setCommands(retryCommands, null, true);
		retryReq.setMode((byte) 0);
		// The response arrives in retryPrimary, which may chain the secondary request.
		retryReq.send(null, NetworkErrorScreen.primaryWapUrl, 0, null);
	}
	
} // end of class NetworkErrorScreen
