package unnamed;

import morange.component.Component;

/** Keeps the signed-in account and shows it on the home screen once its contents are built. */
public final class CoreComponent implements Component {

	private static CoreComponent instance;
	public String user;
	public boolean online;

	public static synchronized CoreComponent getInstance() {
		if (instance == null) instance = new CoreComponent();
		return instance;
	}

	public void setText(String s) {
		user = s;
	}

	public void activate() {
		online = true;
	}

	/** The user's contents are built (signed in): the home screen lists the tabs. */
	public void buildOfflineContents() {
		HomeScreen.refresh();
	}

	public void deactivate() {
		online = false;
	}
}
