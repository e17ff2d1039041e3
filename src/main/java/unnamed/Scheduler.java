package unnamed;

import morange.component.Component;

/** A component that keeps whether the account is online; it schedules no work of its own. */
public final class Scheduler implements Component {

	private static Scheduler instance;
	public boolean online;

	public static synchronized Scheduler getInstance() {
		if (instance == null) instance = new Scheduler();
		return instance;
	}

	public void setText(String s) {
	}

	public void activate() {
		online = true;
	}

	public void buildOfflineContents() {
	}

	public void deactivate() {
		online = false;
	}
}
