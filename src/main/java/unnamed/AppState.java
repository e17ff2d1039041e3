package unnamed;

import java.util.Vector;

import Main.MORANGE;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import morange.component.Component;

/**
 * The main screen: a tab bar (contact list, feed, pages) over the contact list, whose rows are
 * ListItems (friends, groups, chatrooms, gateway contacts). It also keeps the open conversations
 * (f_8, in tab order).
 */
public final class AppState extends BaseScreen implements Component {
	private static AppState instance;
	private static final Command addFriendCommand = new MenuCommand("Add Friend", Command.SCREEN, 1);
	private static final Command requestsCommand = new MenuCommand("Friend Requests", Command.SCREEN, 2);
	private static final Command refreshCommand = new MenuCommand("Refresh", Command.SCREEN, 3);

	/** Open conversations (Avatars) in tab order. */
	public static Vector f_8 = new Vector();

	public TabBar a_24;
	/** The contact-list tab; its badge counts friend requests. */
	public Tab a_37;
	/** The pages tab's browser. */
	public HttpRequest controller;
	public int friendCount;
	private Vector active = new Vector();
	private Vector addressFriends = new Vector();
	private boolean broadcast = true;

	public static synchronized AppState getInstance() {
		if (instance == null)
			instance = new AppState();
		return instance;
	}

	public static AppState a_32() {
		return getInstance();
	}

	private AppState() {
		super("", null, false);
		controller = new HttpRequest();
		BaseScreen.registerUrlHandler("moapp", controller);
		a_24 = new TabBar();
		a_37 = a_24.add("Contacts", this, null);
		a_24.add("Feed", this, "moeventfeed:ShowMain");
		String portal = MORANGE.midlet.WAP_PORTAL_URL;
		a_24.add("Pages", this, StringUtil.isEmpty(portal) ? "moapp:portal" : portal).browser = controller;
		setTitle(Localizer.get("Contacts"));
	}

	/** The list is not a cache: clearing resources keeps it. */
	public void clearContents() {
	}

	public TabBar getTabBar() {
		return a_24;
	}

	// ---- Component ----

	/** Once per user: the feed drops the last user's posts and shows the new user's saved ones. */
	public void setText(String user) {
		FeedScreen.getInstance().resetPage();
	}

	public void repaint2() {
	}

	public void activate() {
	}

	public void deactivate() {
		c_8();
	}

	public void onLogin() {
		FriendManager.getInstance();
	}

	/** Forced re-login: the conversations and the list are dropped; the server sends them again. */
	public static void reset() {
		f_8.removeAllElements();
		getInstance().active.removeAllElements();
		getInstance().removeAll();
	}

	public static void clearFlags() {
		Vector v = getInstance().a_13;
		synchronized (v) {
			for (int i = 0; i < v.size(); i++)
				if (v.elementAt(i) instanceof ListItem)
					((ListItem) v.elementAt(i)).setFlag((byte) 1, (byte) 0);
		}
	}

	/** Language change: the list is rebuilt with the new texts. */
	public static void resetAll() {
		getInstance().setTitle(Localizer.get("Contacts"));
		getInstance().a_24.relabel();
	}

	public static void reloadAll() {
		getInstance().c_8();
	}

	// ---- rows ----

	public void g(int count) {
		friendCount = count;
		setTitle(Localizer.get("Contacts") + " (" + count + ")");
	}

	public void b(Friend f) {
		if (!a_13.contains(f.a))
			addItem(f.a);
	}

	public void a_34(Friend f) {
		removeItem(f.a);
	}

	public ListItem a(Friend f) {
		return f == null ? null : f.a;
	}

	public void addRow(ListItem item) {
		if (!a_13.contains(item))
			addItem(item);
	}

	public void b(boolean on) {
		setUpdating(on);
		super.b(on);
		if (on)
			relayout();
	}

	/** Address-book friends from GetFriends. */
	public void c(Vector records) {
		addressFriends = records;
	}

	public void c_8() {
		relayout();
	}

	public void updateItem(ListItem item) {
		if (item != null)
			relayout();
	}

	public void refreshList() {
		redraw();
	}

	public void refreshHeader() {
		redraw();
	}

	public boolean a_33() {
		return broadcast;
	}

	/** The conversation's input stays enabled while this returns non-null (its account). */
	public Object a_30(ListItem item) {
		PacketEnvelope e = item.getEnvelope() != null ? item.getEnvelope() : (PacketEnvelope) Session.main;
		return e != null && e.h_4() ? e : null;
	}

	// ---- conversations ----

	public void addAvatar(Avatar a) {
		if (!f_8.contains(a))
			f_8.addElement(a);
	}

	public void removeAvatar(Avatar a) {
		f_8.removeElement(a);
	}

	public void forgetAvatar(Avatar a) {
		active.removeElement(a);
	}

	/** Released by its chat screen. */
	public void c(Avatar a) {
		removeAvatar(a);
	}

	public void markActive(Avatar a) {
		if (!active.contains(a))
			active.addElement(a);
		redraw();
	}

	public void unmarkActive(Avatar a) {
		active.removeElement(a);
		redraw();
	}

	/** A new message arrived in this conversation. */
	public void a(Avatar a) {
		if (!a.isConversation() || a.chat.isCurrent())
			return;
		markActive(a);
	}

	/** Gateway contacts, chatrooms and friends not yet in the list. */
	public void openChat(ListItem item) {
		Avatar a = item.avatar != null ? item.avatar : new Avatar(item);
		a.openChat();
	}

	// ---- statics ChatCanvas calls ----

	/** Participants of a group or chatroom, else the friend's profile. */
	public static void a(ListItem item) {
		FriendManager.openProfile(item.getContact());
	}

	/** Switches to conversation index (wrapping), sliding in from the right (1) or left (2). */
	public static void a(int index, ChatCanvas from, int dir) {
		int n = f_8.size();
		if (n == 0) {
			getInstance().show();
			return;
		}
		Avatar a = (Avatar) f_8.elementAt((index % n + n) % n);
		if (a.chat != from)
			from.switchTo(a.chat, dir);
	}

	/** 1 block, 2 unblock. */
	public static void a(ListItem item, byte op) {
		Object c = item.getContact();
		if (c instanceof Friend) {
			((Friend) c).a.a((byte) 1, op == 1);
			FriendRemover.change((Friend) c, op);
		} else {
			item.a((byte) 1, op == 1);
		}
		getInstance().c_8();
	}

	public void addCommands(Vector v) {
		a(v, addFriendCommand);
		a(v, requestsCommand);
		a(v, refreshCommand);
	}

	public boolean handleCommand(Command c, Displayable d) {
		if (c == addFriendCommand)
			FriendManager.getInstance().openUrl("mochat:ShowAddFriend");
		else if (c == requestsCommand)
			openLink("moapp:mochat:FriendRequests?userAgent=" + StringUtil.c(MORANGE.midlet.USER_AGENT));
		else if (c == refreshCommand)
			FriendManager.getInstance().refresh();
		else
			return super.handleCommand(c, d);
		return true;
	}

	public boolean a_5(int keyCode) {
		int action = a(keyCode);
		if (action == Canvas.LEFT || action == Canvas.RIGHT) {
			a_24.select(a_24.index(this) + (action == Canvas.LEFT ? -1 : 1));
			return true;
		}
		return super.a_5(keyCode);
	}
}
