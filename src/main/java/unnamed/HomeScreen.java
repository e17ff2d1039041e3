/*
 * Keeps the top screen's rows and menu in step with the sign-in state and routes what the user
 * picks to login, settings, tabs, logout, the log screen or exit. One lazily created instance owns
 * an anonymous BaseScreen whose hooks rebuild the rows before each show and try this class's
 * handlers before the base behaviour. build runs on every show, refresh and open, so rows are
 * always recreated rather than updated. A tab row is matched to its tab by its position in
 * tabItems.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import Main.MORANGE;
import morange.smartui.SmartCanvas;

/**
 * The top screen. Signed out it offers Login and Settings; signed in it lists the main tabs
 * (AppState's tab bar) and Settings. Its menu holds Login or Logout, Settings, Exit and Debug
 * (the locked log screen).
 */
public final class HomeScreen {

	private static HomeScreen instance;
	private final Command loginCommand = new MenuCommand("Login", Command.SCREEN, 1);
	private final Command settingsCommand = new MenuCommand("Settings", Command.SCREEN, 2);
	private final Command logoutCommand = new MenuCommand("Logout", Command.SCREEN, 8);
	private final Command exitCommand = new MenuCommand("Exit", Command.SCREEN, 9);
	private final Command debugCommand = new MenuCommand("Debug", Command.SCREEN, 10);
	private ActionItem loginItem;
	private ActionItem settingsItem;
	/**
	 * Tab rows in the same order as the tab bar's tabs, so a row's index here is the tab index to
	 * select.
	 */
	private final Vector tabItems = new Vector();
	/** The screen itself; its rows and commands are handled here. */
	public final BaseScreen screen = new BaseScreen() {
		public void onShow() {
			// Rebuilding before super.onShow means a sign-in or sign-out since the last visit
			// shows up without a separate refresh.
			build();
			super.onShow();
		}

		public boolean handleItemAction(QueueEntry item) {
			// Rows this class does not own fall through to the base screen.
			return onItem(item) || super.handleItemAction(item);
		}

		public boolean handleCommand(Command c, Displayable d) {
			return onCommand(c) || super.handleCommand(c, d);
		}
	};

	/**
	 * Synchronized so that two threads cannot create two instances and register two top canvases.
	 */
	public static synchronized HomeScreen getInstance() {
		if (instance == null) {
			instance = new HomeScreen();
			BaseScreen.manager.setTopCanvas(instance.screen);
		}
		return instance;
	}

	public static SmartCanvas getScreen() {
		return getInstance().screen;
	}

	/** Rebuilds the rows; replaces the loading screen when that is still up. */
	public static void refresh() {
		HomeScreen h = getInstance();
		h.build();
		SmartCanvas cur = BaseScreen.manager.current;
		// Only a blank display or the loading screen is replaced; any other screen stays up, and
		// the rows are ready for the next show.
		if (cur == null || cur == MORANGE.midlet.loadingScreen) h.screen.show();
	}

	public static void open() {
		HomeScreen h = getInstance();
		h.build();
		h.screen.show();
	}

	private void build() {
		MORANGE m = MORANGE.midlet;
		boolean in = m.isAuthenticated;
		screen.setTitleText(in ? m.getUsernameForDisplay() : Strings.translate("Welcome"));
		// Clearing rows and the row references first keeps rows from an earlier build from
		// matching in onItem; loginItem stays null while signed in.
		screen.clear();
		tabItems.removeAllElements();
		loginItem = null;
		if (in) {
			TabBar bar = AppState.getInstance().getTabBar();
			// A missing tab bar gives no tab rows, so the screen shows only Settings.
			for (int i = 0; bar != null && i < bar.tabs.size(); i++) {
				Tab tab = (Tab) bar.tabs.elementAt(i);
				tabItems.addElement(row(tab.label));
			}
		} else {
			loginItem = row(Strings.translate("Login"));
		}
		settingsItem = row(Strings.translate("Settings"));
		Vector v = new Vector();
		// Signed out always offers Login; signed in offers Logout unless NO_LOGOUT is set.
		if (!in || !m.NO_LOGOUT) v.addElement(in ? logoutCommand : loginCommand);
		v.addElement(settingsCommand);
		if (!m.NO_EXIT) v.addElement(exitCommand);
		v.addElement(debugCommand);
		screen.commands = v;
		screen.redraw();
	}

	private ActionItem row(String label) {
		ActionItem item = new ActionItem(screen);
		item.setLabel(label);
		screen.addItem(item);
		return item;
	}

	private boolean onItem(QueueEntry item) {
		int t = tabItems.indexOf(item);
		if (t >= 0) {
			AppState.getInstance().getTabBar().select(t);
		} else if (item == loginItem) {
			MORANGE.midlet.showLoginForm();
		} else if (item == settingsItem) {
			SettingsMenu.open();
		} else {
			return false;
		}
		return true;
	}

	private boolean onCommand(Command c) {
		if (c == loginCommand) {
			MORANGE.midlet.showLoginForm();
		} else if (c == settingsCommand) {
			SettingsMenu.open();
		} else if (c == logoutCommand) {
			MORANGE.midlet.logout();
			// Reopening after logout rebuilds the screen in its signed-out form.
			open();
		} else if (c == debugCommand) {
			MORANGE.midlet.out.show();
		} else if (c == exitCommand) {
			MORANGE.midlet.destroyApp(true);
		} else {
			return false;
		}
		return true;
	}
}
