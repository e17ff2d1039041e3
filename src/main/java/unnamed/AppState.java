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
 * (conversations, in tab order).
 */
public final class AppState extends BaseScreen implements Component {
	private static AppState instance;
	private static final Command addFriendCommand = new MenuCommand("Add Friend", Command.SCREEN, 1);
	private static final Command requestsCommand = new MenuCommand("Friend Requests", Command.SCREEN, 2);
	private static final Command refreshCommand = new MenuCommand("Refresh", Command.SCREEN, 3);

	/** Open conversations (Avatars) in tab order. */
	public static Vector conversations = new Vector();

	public TabBar tabBar;
	/** The contact-list tab; its badge counts friend requests. */
	public Tab contactsTab;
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

	private AppState() {
		super("", null, false);
		controller = new HttpRequest();
		BaseScreen.registerUrlHandler("moapp", controller);
		tabBar = new TabBar();
		contactsTab = tabBar.add("Contacts", this, null);
		tabBar.add("Feed", this, "moeventfeed:ShowMain");
		String portal = MORANGE.midlet.WAP_PORTAL_URL;
		tabBar.add("Pages", this, StringUtil.isEmpty(portal) ? "moapp:portal" : portal).browser = controller;
		setTitle(Localizer.get("Contacts"));
	}

	/** The list is not a cache: clearing resources keeps it. */
	public void clearContents() {
	}

	public TabBar getTabBar() {
		return tabBar;
	}

	// ---- Component ----

	/** Once per user: the feed drops the last user's posts and shows the new user's saved ones. */
	public void setText(String user) {
		FeedScreen.getInstance().resetPage();
	}

	public void buildOfflineContents() {
	}

	public void activate() {
	}

	public void deactivate() {
		relayout();
	}

	public void onLogin() {
		FriendManager.getInstance();
	}

	/** Forced re-login: the conversations and the list are dropped; the server sends them again. */
	public static void reset() {
		conversations.removeAllElements();
		getInstance().active.removeAllElements();
		getInstance().removeAll();
	}

	public static void clearFlags() {
		Vector v = getInstance().items;
		synchronized (v) {
			for (int i = 0; i < v.size(); i++)
				if (v.elementAt(i) instanceof ListItem)
					((ListItem) v.elementAt(i)).setMark((byte) 1, (byte) 0);
		}
	}

	/** Language change: the list is rebuilt with the new texts. */
	public static void resetAll() {
		getInstance().setTitle(Localizer.get("Contacts"));
		getInstance().tabBar.relabel();
	}

	public static void reloadAll() {
		getInstance().relayout();
	}

	// ---- rows ----

	public void setFriendCount(int count) {
		friendCount = count;
		setTitle(Localizer.get("Contacts") + " (" + count + ")");
	}

	public void addRow(Friend f) {
		if (!items.contains(f.item))
			addItem(f.item);
	}

	public void removeRow(Friend f) {
		removeItem(f.item);
	}

	public ListItem getRow(Friend f) {
		return f == null ? null : f.item;
	}

	public void addRow(ListItem item) {
		if (!items.contains(item))
			addItem(item);
	}

	public void setUpdatesEnabled(boolean on) {
		setUpdating(on);
		super.setUpdatesEnabled(on);
		if (on)
			relayout();
	}

	/** Address-book friends from GetFriends. */
	public void setAddressFriends(Vector records) {
		addressFriends = records;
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

	public boolean isBroadcastEnabled() {
		return broadcast;
	}

	/** The conversation's input stays enabled while this returns non-null (its account). */
	public Object getOnlineAccount(ListItem item) {
		PacketEnvelope e = item.getEnvelope() != null ? item.getEnvelope() : (PacketEnvelope) Session.main;
		return e != null && e.isOnline() ? e : null;
	}

	// ---- conversations ----

	public void addAvatar(Avatar a) {
		if (!conversations.contains(a))
			conversations.addElement(a);
	}

	public void removeAvatar(Avatar a) {
		conversations.removeElement(a);
	}

	public void forgetAvatar(Avatar a) {
		active.removeElement(a);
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
	public void onNewMessage(Avatar a) {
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
	public static void openProfile(ListItem item) {
		FriendManager.openProfile(item.getContact());
	}

	/** Switches to conversation index (wrapping), sliding in from the right (1) or left (2). */
	public static void switchConversation(int index, ChatCanvas from, int dir) {
		int n = conversations.size();
		if (n == 0) {
			getInstance().show();
			return;
		}
		Avatar a = (Avatar) conversations.elementAt((index % n + n) % n);
		if (a.chat != from)
			from.switchTo(a.chat, dir);
	}

	/** 1 block, 2 unblock. */
	public static void changeBlocking(ListItem item, byte op) {
		Object c = item.getContact();
		if (c instanceof Friend) {
			((Friend) c).item.setFlagBit((byte) 1, op == 1);
			FriendRemover.change((Friend) c, op);
		} else {
			item.setFlagBit((byte) 1, op == 1);
		}
		getInstance().relayout();
	}

	public void addCommands(Vector v) {
		addSortedCommand(v, addFriendCommand);
		addSortedCommand(v, requestsCommand);
		addSortedCommand(v, refreshCommand);
	}

	public boolean handleCommand(Command c, Displayable d) {
		if (c == addFriendCommand)
			FriendManager.getInstance().openUrl("mochat:ShowAddFriend");
		else if (c == requestsCommand)
			openLink("moapp:mochat:FriendRequests?userAgent=" + StringUtil.urlEncode(MORANGE.midlet.USER_AGENT));
		else if (c == refreshCommand)
			FriendManager.getInstance().refresh();
		else
			return super.handleCommand(c, d);
		return true;
	}

	public boolean processKey(int keyCode) {
		int action = keyAction(keyCode);
		if (action == Canvas.LEFT || action == Canvas.RIGHT) {
			tabBar.select(tabBar.index(this) + (action == Canvas.LEFT ? -1 : 1));
			return true;
		}
		return super.processKey(keyCode);
	}
}
