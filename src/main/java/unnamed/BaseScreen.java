/*
 * Forms the list/page screen most screens build on, over PageView's items, focus and scrolling. It
 * reads page-header fields into its state and resolves links against its base url. It also derives
 * both soft keys' labels and actions from overridable methods and its command lists. Events go to
 * page-script hooks first (the hooks array, by kind) and fall to defaults only when no hook
 * consumes them. A key, for example, passes onKey, then processKey (hook 1), then onKeyAction,
 * then activate (hook 2), then openItem, which opens the item's url or calls item.activate.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import morange.smartui.SmartCanvas;

/*
 * The list/page screen most screens extend: items, a menu of commands on a soft key, links
 * dispatched by scheme, page scripts' hooks.
 *
 * Page header (a record read by IoUtil.readInto; strings UTF-8, ints big-endian):
 *   1 name (url)  2 base url  3 title  4 options  5 default target  6 fallback target
 *   7 request tag  8 streaming (1)  9 cacheable (1)  10 default image key  11 background colour
 */
public class BaseScreen extends PageView implements Record, CommandListener {
	public static final MenuCommand okCommand = new MenuCommand(1, "OK", Command.SCREEN, 0, null);
	public static final MenuCommand cancelCommand = new MenuCommand(4, "Cancel", Command.SCREEN, 1000, null);
	/** The last entry of every menu: Back. */
	public static final Command anchorCommand = new MenuCommand("Back", Command.SCREEN, 9000);
	/**
	 * The same object as anchorCommand, so identity checks against either match Back.
	 */
	public static final Command lastCommand = anchorCommand;
	public static final TaskHandler screen = manager;

	/**
	 * Copied once at construction and not updated in this class.
	 */
	public int width = screenWidth;
	public int height = screenHeight;
	public int headerHeight;
	/**
	 * The same Vector as items, so changes show through both names.
	 */
	public Vector entries = items;
	public Object backScreen;
	public boolean chatScreen;
	public boolean unusedFlag;
	public int carriedState;
	public boolean attached;

	public boolean pinned;
	public int flags;
	public String url;
	public String baseUrl;
	public String defaultTitle;
	public String requestTag;
	public String defaultImageKey;
	public int options;
	public boolean loading;
	public boolean streaming;
	public boolean cacheable;
	public int defaultTarget = -1;
	public int fallbackTarget = -1;
	/**
	 * -1 means unset; backgroundColor() then falls back to Colors.defaultBackground.
	 */
	public int backgroundColor = -1;
	public Vector frames = new Vector();
	public Vector commands;
	public Vector menuItems;
	public ScriptRunner scriptRunner;
	public Object ownerFlags;
	public Object pendingObject;
	public Overlay overlay;
	/**
	 * Takes precedence over getCommandListener in commandAction.
	 */
	private CommandListener listener;
	/**
	 * Indexed by kind. This class uses 1 keys, 2 item activated, 3 focused, 4 unfocused, 5 state
	 * changed, 6 paint, 7 show menu, 8 leave, 9 images loaded, 10 input finished, 11 push and 13
	 * touch.
	 */
	private final ScriptRunner[] hooks = new ScriptRunner[14];
	/**
	 * The typed getters give "" or 0 when a key is absent or holds the other type.
	 */
	private final java.util.Hashtable pageValues = new java.util.Hashtable();
	/**
	 * Set through setInteractive(false); while true, onKey swallows keys and activate ignores
	 * items.
	 */
	private boolean locked;

	public BaseScreen() {
		this(null, null, false);
	}

	/** A layer over the page that takes the left soft key while open. */
	public interface Overlay {
		String getLeftLabel();

		void close();
	}

	/** With ownHeader the screen paints a three-line header of its own instead of the title. */
	public BaseScreen(String title, Image icon, boolean ownHeader) {
		setTitleAndIcon(title, icon);
		// isVisible reports false for a screen with its own header.
		headerHeight = ownHeader ? 3 * Resources.lineHeight : 0;
	}

	public boolean isVisible() {
		return headerHeight == 0;
	}

	/**
	 * The title bar plus the screen's own header, if it has one.
	 */
	public int getTopInset() {
		return topBarHeight() + headerHeight;
	}

	// ---- URL handlers ----

	public static String getUrlRoot(String url) {
		url = StringUtil.nonNull(url);
		int i = url.indexOf("://");
		int j = url.indexOf('/', i < 0 ? 0 : i + 3);
		return j < 0 ? url : url.substring(0, j);
	}

	public static String getUrlPath(String url) {
		url = StringUtil.nonNull(url);
		int q = indexOfAny(url, "?#");
		String u = q < 0 ? url : url.substring(0, q);
		int j = u.lastIndexOf('/');
		return j < 0 ? "" : u.substring(0, j + 1);
	}

	public static String getUrlHash(String url) {
		url = StringUtil.nonNull(url);
		int i = url.indexOf('#');
		return i < 0 ? "" : url.substring(i + 1);
	}

	private static int indexOfAny(String s, String chars) {
		for (int i = 0; i < s.length(); i++)
			if (chars.indexOf(s.charAt(i)) >= 0)
				return i;
		return -1;
	}

	/**
	 * A null part counts as "", so null and "" give the same key.
	 */
	public static String buildCacheKey(String base, String url) {
		return StringUtil.nonNull(base) + "|" + StringUtil.nonNull(url);
	}

	/** Resolves a link against the page's base url. */
	public String resolveUrl(String link) {
		if (link == null || link.indexOf(':') > 0)
			return link;
		String base = getBaseUrl();
		if (link.startsWith("/"))
			return getUrlRoot(base) + link;
		if (link.startsWith("#"))
			return StringUtil.nonNull(getPageUrl()) + link;
		return getUrlPath(base) + link;
	}

	// ---- sizes ----

	public static int lineHeight() {
		return Resources.lineHeight;
	}

	public static int contentHeight() {
		// The full screen height minus the footer bar.
		return screenHeight - manager.getFooterHeight();
	}

	public static void refreshScreen() {
		refreshManager();
	}

	/** Splits text into words and links (http://, www.), links as their own tokens. */
	public static Vector splitLinks(String text) {
		Vector v = new Vector();
		text = StringUtil.nonNull(text);
		int start = 0;
		while (start < text.length()) {
			int i = findLink(text, start);
			if (i < 0) {
				v.addElement(text.substring(start));
				break;
			}
			if (i > start)
				v.addElement(text.substring(start, i));
			int end = text.indexOf(' ', i);
			if (end < 0)
				end = text.length();
			v.addElement(text.substring(i, end));
			start = end;
		}
		return v;
	}

	/**
	 * The earliest of the three markers, or -1.
	 */
	private static int findLink(String t, int from) {
		int a = t.indexOf("http://", from), b = t.indexOf("https://", from), w = t.indexOf("www.", from);
		int best = -1;
		if (a >= 0) best = a;
		if (b >= 0 && (best < 0 || b < best)) best = b;
		if (w >= 0 && (best < 0 || w < best)) best = w;
		return best;
	}

	// ---- page header and values ----

	public void readField(byte tag, byte[] data) throws IOException {
		// Unknown tags are ignored. Tag 3 also puts the title on screen at once.
		switch (tag) {
		case 1: url = StringUtil.fromBytes(data); break;
		case 2: baseUrl = StringUtil.fromBytes(data); break;
		case 3: defaultTitle = StringUtil.fromBytes(data); setTitle(defaultTitle); break;
		case 4: options = IoUtil.decodeInt(data); break;
		case 5: defaultTarget = IoUtil.decodeInt(data); break;
		case 6: fallbackTarget = IoUtil.decodeInt(data); break;
		case 7: requestTag = StringUtil.fromBytes(data); break;
		case 8: streaming = IoUtil.decodeInt(data) != 0; break;
		case 9: cacheable = IoUtil.decodeInt(data) != 0; break;
		case 10: defaultImageKey = StringUtil.fromBytes(data); break;
		case 11: backgroundColor = IoUtil.decodeInt(data); break;
		}
	}

	public void setName(String name) {
		url = name;
	}

	public void setNameUrl(String u) {
		url = u;
	}

	public String getPageUrl() {
		return StringUtil.nonNull(url);
	}

	public String getBaseUrl() {
		// Falls back to the page url and never returns null.
		return StringUtil.nonNull(baseUrl != null ? baseUrl : url);
	}

	public void setBaseUrl(String u) {
		baseUrl = u;
	}

	public String getScreenTitle() {
		return getTitle();
	}

	public String getMimeType() {
		return null;
	}

	public boolean isCached() {
		return false;
	}

	public boolean isCacheable() {
		return cacheable;
	}

	public boolean isStreaming() {
		return streaming;
	}

	public void setPageString(String key, String value) {
		// A null value is stored as "".
		pageValues.put(key, StringUtil.nonNull(value));
	}

	public String getPageString(String key) {
		Object o = pageValues.get(key);
		return o instanceof String ? (String) o : "";
	}

	public void setPageInt(String key, int value) {
		pageValues.put(key, new Integer(value));
	}

	public int getPageInt(String key) {
		Object o = pageValues.get(key);
		return o instanceof Integer ? ((Integer) o).intValue() : 0;
	}

	// ---- items ----

	public void addLine(String text) {
		addItem(new PromptItem(this, text));
	}

	public void addSeparator() {
		addItem(new Separator(this, 1));
	}

	public void prepareEntries() {
	}

	public void clear() {
		removeAll();
	}

	public void clearContents() {
		removeAll();
	}

	public void clearPage() {
		// The script is stopped and every hook cleared, so events after the page changes do not
		// reach the old script.
		if (scriptRunner != null)
			scriptRunner.stop();
		scriptRunner = null;
		for (int i = 0; i < hooks.length; i++)
			hooks[i] = null;
		frames.removeAllElements();
		removeAll();
	}

	public void resetPage() {
		clearPage();
	}

	/** Drops the focus; the items stay. */
	public void clearFocus() {
		// Sets the index directly rather than through setFocus, so no focus or unfocus hook fires.
		focusIndex = -1;
	}

	public Asset appendItem(Asset item) {
		return addItem((QueueEntry) item);
	}

	public void insertAt(Asset item, int index) {
		insertAt((QueueEntry) item, index);
	}

	/**
	 * Puts the item in timestamp order: after the last item, counted from the end, whose timestamp
	 * is not greater (the rows above a Long.MIN_VALUE row are never passed).
	 */
	public void insertItem(QueueEntry item, boolean focus) {
		int i;
		synchronized (items) {
			// Example: timestamps [1, 3, 5] and a new 4 stop at 3, giving index 2. An equal
			// timestamp goes after the existing ones. The lock covers only the search, not the
			// insert.
			for (i = items.size(); i > 0; i--)
				if (((QueueEntry) items.elementAt(i - 1)).timestamp <= item.timestamp)
					break;
		}
		if (item.page == null)
			item.page = this;
		insertAt(item, i);
		if (focus)
			setFocus(items.indexOf(item));
	}

	public void removeItem(Asset item) {
		removeItem((QueueEntry) item);
	}

	/** Removes the items from index from to index to, both included. */
	public void removeRange(int from, int to) {
		synchronized (items) {
			// An end past the last item is clamped, and the loop stops at index 0. The focus then
			// moves onto the last remaining item, or -1 when none remain.
			for (int i = Math.min(to, items.size() - 1); i >= from && i >= 0; i--)
				items.removeElementAt(i);
			if (focusIndex >= items.size())
				focusIndex = items.size() - 1;
		}
		relayout();
	}

	public void touchItem(QueueEntry item) {
		item.refreshLayout();
	}

	/** Focuses the item. */
	public void focusItem(Asset item) {
		setFocus(items.indexOf(item));
	}

	public void selectIndex(int index) {
		setFocus(index);
	}

	/** True when the item is at least partly in view. */
	public boolean isInView(Asset a) {
		if (!(a instanceof QueueEntry) || !((QueueEntry) a).visible)
			return false;
		QueueEntry item = (QueueEntry) a;
		// The item overlaps the band from scrollY to scrollY plus the view height. Example: top
		// 90, height 20, scrollY 100 is in view.
		return item.top + item.getHeight() > scrollY && item.top < scrollY + getViewHeight();
	}

	public void addMenuItem(MenuItem2 item, int priority) {
		if (commands == null)
			commands = new Vector();
		// The command carries the item as its target, which removeMenuItem matches by id; the
		// label uses item.label when set.
		MenuCommand cmd = new MenuCommand(2, item.getText(), Command.SCREEN, priority, item);
		cmd.withText(StringUtil.nonNull(item.label != null ? item.label : item.getText()));
		addSortedCommand(commands, cmd);
	}

	public void removeMenuItem(String id) {
		if (commands == null)
			return;
		for (int i = commands.size() - 1; i >= 0; i--) {
			// Each entry of commands is cast to DialogCommand.
			Object t = ((DialogCommand) commands.elementAt(i)).target;
			if (t instanceof QueueEntry && id != null && id.equals(((QueueEntry) t).id))
				commands.removeElementAt(i);
		}
	}

	/** Writes the current "$:" setting values beside their rows. */
	public void refreshSettings() {
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				QueueEntry q = (QueueEntry) items.elementAt(i);
				// A row whose url starts "$:" is a setting; its hint shows the current value
				// stored for that url.
				if (StringUtil.startsWith(q.url, "$:"))
					q.hint = MORANGE.midlet.getSettingString(q.url);
			}
		}
		redraw();
	}

	// ---- repaint ----

	public void setRepaintEnabled(boolean on) {
		setUpdating(on);
	}

	public void setUpdatesEnabled(boolean on) {
		setUpdating(on);
	}

	public void setAutoRepaint(boolean on) {
		setUpdating(on);
	}

	public void setInteractive(boolean on) {
		// Locks or unlocks keys and item activation, then redraws.
		locked = !on;
		redraw();
	}

	public void requestRepaint() {
		redraw();
	}

	public void repaint() {
		redraw();
	}

	public void repaintPage() {
		relayout();
	}

	public void updateLayout() {
		relayout();
	}

	public void prepare() {
		relayout();
	}

	public void setLoaded(boolean loaded, boolean repaint) {
		loading = !loaded;
		if (repaint)
			relayout();
	}

	public void setTitleText(String t) {
		setTitle(t);
	}

	public boolean isActive() {
		return isCurrent();
	}

	public boolean isOnTop() {
		return isCurrent();
	}

	public boolean isForeground() {
		// Only when this screen is current and the MIDlet is in the foreground.
		return isCurrent() && MORANGE.midlet.isForeground();
	}

	/** Scrolls to the bottom. */
	public void scrollToBottom() {
		scrollTo(contentHeight, true);
	}

	/** True when scrolled to the bottom. */
	public boolean isAtBottom() {
		// contentHeight is the page's full height; this compares it with the bottom of the view.
		return scrollY >= contentHeight - getViewHeight();
	}

	public void attach() {
		attached = true;
	}

	public void detach() {
		attached = false;
	}

	// ---- show, hide, back ----

	/** Runs before the screen is shown. */
	public void beforeShow() {
	}

	/** Runs once the screen is shown. */
	public void afterShow() {
	}

	public void show() {
		// beforeShow and afterShow wrap super.show, so subclasses can act before and after the
		// switch.
		beforeShow();
		super.show();
		afterShow();
	}

	public void showScreen() {
		show();
	}

	public void showScreen(QueueEntry item, boolean focus) {
		if (focus)
			focusItem(item);
		show();
	}

	public void onShow() {
		super.onShow();
		onShowing();
	}

	public void onShowing() {
	}

	public void onHide() {
		super.onHide();
		// The page script's leave hook runs before onPause.
		fireHook(8);
		onPause();
	}

	public void onAttach() {
	}

	public void onPause() {
	}

	public boolean keepsState() {
		return false;
	}

	public boolean supportsRefresh() {
		return false;
	}

	/** Disposes of the screen. */
	public void dispose() {
		clearPage();
	}

	public void goBack() {
		if (!handleBack())
			navigateBack();
	}

	/** The Back action: to backScreen when one is set, else to where this screen came from. */
	public void navigateBack() {
		// backScreen is used only when it is a SmartCanvas other than this screen.
		if (backScreen instanceof SmartCanvas && backScreen != this) {
			((SmartCanvas) backScreen).show();
			return;
		}
		returnFrom((byte) 2);
	}

	public boolean handleBack() {
		return false;
	}

	public String getLeftSoftLabel() {
		return null;
	}

	public String exitLabel() {
		return null;
	}

	public boolean exitApp() {
		return false;
	}

	public String retryLabel() {
		return null;
	}

	public boolean onRetry() {
		return false;
	}

	public void refreshPrompt() {
	}

	// ---- soft keys: left label/action getFooter/isBusy, right getSecondaryText/canScroll ----

	private String leftAction() {
		// The screen's own left label wins over its exit label.
		String s = getLeftSoftLabel();
		return s != null ? s : exitLabel();
	}

	private boolean hasMenu() {
		// Builds the command list only to test for emptiness; the server's menuItems are not
		// counted here.
		Vector v = new Vector();
		addCommands(v);
		return !v.isEmpty();
	}

	/**
	 * The left soft key's label: an own left label, else an exit label, else "Options" when there
	 * is a menu.
	 */
	public String getFooter() {
		String s = leftAction();
		if (s != null)
			return s;
		return hasMenu() ? Strings.translate("Options") : null;
	}

	public boolean isBusy() {
		// Runs the action whose label getFooter chose, in the same order. Returns false when the
		// left key has nothing to do.
		if (getLeftSoftLabel() != null)
			return handleBack();
		if (exitLabel() != null)
			return exitApp();
		return showMenu();
	}

	/**
	 * When the left key is taken by an action, "Options" moves here. Otherwise a retry label wins,
	 * and Back shows only below the top screen.
	 */
	public String getSecondaryText() {
		if (leftAction() != null && hasMenu())
			return Strings.translate("Options");
		if (retryLabel() != null)
			return retryLabel();
		return this != manager.getTopCanvas() ? Strings.translate("Back") : null;
	}

	public boolean canScroll() {
		// Acts out the label getSecondaryText chose, in the same order.
		if (leftAction() != null && hasMenu())
			return showMenu();
		if (retryLabel() != null)
			return onRetry();
		if (this == manager.getTopCanvas())
			return false;
		goBack();
		return true;
	}

	// ---- menu and commands ----

	public void addCommands(Vector v) {
		if (commands != null)
			for (int i = 0; i < commands.size(); i++)
				addSortedCommand(v, (Command) commands.elementAt(i));
		// Back is added only to screens below the top one.
		if (this != manager.getTopCanvas())
			addSortedCommand(v, anchorCommand);
	}

	public void addCommand(Vector v, Command cmd) {
		addSortedCommand(v, cmd);
	}

	/**
	 * Opens the menu of this screen's commands and of the server's entries (menuItems),
	 * separators ("-") left out; false when it has none.
	 */
	public boolean showMenu() {
		// The menu hook fires even when the menu then turns out empty.
		fireHook(7);
		Vector v = new Vector();
		addCommands(v);
		for (int i = 0; menuItems != null && i < menuItems.size(); i++)
			addSortedCommand(v, (Command) menuItems.elementAt(i));
		// Walks backwards so a removal does not skip the next entry.
		for (int i = v.size() - 1; i >= 0; i--)
			if ("-".equals(((Command) v.elementAt(i)).getLabel()))
				v.removeElementAt(i);
		if (v.isEmpty())
			return false;
		showCommandsWithListener("", this, v, 0);
		return true;
	}

	public void showMenu(String title, CommandListener l, Vector cmds, int flags) {
		showCommandsWithListener(title, l, cmds, flags);
	}

	public void showMessageBox(String title, CommandListener l, Vector cmds, int flags) {
		showCommandsWithListener(title, l, cmds, flags);
	}

	public void showProgress(String text) {
		Vector v = new Vector();
		v.addElement(new MenuCommand(4, "Cancel", Command.SCREEN, 1000, null));
		showCommandsWithListener(text, null, v, 1);
	}

	public void hideMessageBox() {
		dismissCommands();
	}

	public void clearPopups() {
		dismissCommands();
	}

	/** Panels and the menu: handleCommand first, then the listener set on the screen. */
	public void commandAction(Command cmd, Displayable d) {
		// handleCommand gets the first chance. The l != this check stops this method from calling
		// itself forever.
		if (handleCommand(cmd, d))
			return;
		CommandListener l = listener != null ? listener : getCommandListener();
		if (l != null && l != this)
			l.commandAction(cmd, d);
	}

	public boolean handleCommand(Command cmd, Displayable d) {
		if (cmd == anchorCommand) {
			navigateBack();
			return true;
		}
		return false;
	}

	public void setup(Vector cmds, CommandListener l, boolean pin) {
		// A null cmds or listener keeps the old value.
		pinned = pin;
		if (cmds != null)
			commands = cmds;
		if (l != null)
			setListener(l);
	}

	public void setListener(CommandListener l) {
		listener = l;
	}

	// ---- items' actions ----

	public void activate(QueueEntry item) {
		if (locked || item == null)
			return;
		// A hook returning true consumes the activation.
		if (fireItemHook(2, item))
			return;
		onItemClicked(item);
	}

	public void onItemClicked(Asset item) {
		handleItemAction((QueueEntry) item);
	}

	public boolean handleItemAction(QueueEntry item) {
		return openItem(item);
	}

	public boolean openItem(QueueEntry item) {
		if (handleItem(item))
			return true;
		return openItemDefault(item);
	}

	/** Gives the page script's item hook the first chance. */
	public boolean handleItem(QueueEntry item) {
		return false;
	}

	public boolean openItemDefault(QueueEntry item) {
		String u = item.getUrl();
		if (u != null && u.length() > 0) {
			// When openLink does not take the resolved url, it is wrapped in a request for
			// handleLink. Setting rows are refreshed afterwards so their hints show new values.
			if (!openLink(resolveUrl(u))) {
				OpenUrlRequest r = new OpenUrlRequest();
				r.url = resolveUrl(u);
				handleLink(r);
			}
			refreshSettings();
			return true;
		}
		item.activate();
		return true;
	}

	public boolean handleLink(OpenUrlRequest request) {
		return false;
	}

	public void navigate(OpenUrlRequest request) {
		handleLink(request);
	}

	public void openPage(String u) {
		url = u;
	}

	public void cancelLoad() {
		loading = false;
	}

	public void stopLoading() {
		cancelLoad();
	}

	// ---- script hooks ----

	public void setHook(byte kind, ScriptRunner runner) {
		setHook(kind, runner, null);
	}

	public void setHook(byte kind, ScriptRunner runner, String itemId) {
		// A kind outside the 14 slots is ignored.
		if (kind < 0 || kind >= hooks.length)
			return;
		hooks[kind] = runner;
	}

	private void fireHook(int kind) {
		ScriptRunner r = hooks[kind];
		if (r == null)
			return;
		// Only kinds 7, 8 and 9 do anything here; other kinds are ignored.
		if (kind == 7)
			r.fireShowMenu();
		else if (kind == 8)
			r.fireLeave();
		else if (kind == 9)
			r.fireImagesLoaded();
	}

	private boolean fireItemHook(int kind, QueueEntry item) {
		ScriptRunner r = hooks[kind];
		if (r == null)
			return false;
		switch (kind) {
		case 2: return r.fireOnItem(item);
		case 3: return r.fireItemFocused(item);
		case 4: return r.fireItemUnfocused(item);
		case 5: return r.fireItemStateChanged(item);
		// Any kind other than 2 to 5 goes to input-finished, which inputFinished reaches with kind
		// 10.
		default: return r.fireItemInputFinished(item);
		}
	}

	/** An input row of this screen was filled in. */
	public void submitComposer(QueueEntry item) {
	}

	public void imagesLoaded() {
		fireHook(9);
	}

	public void push(String u) {
		if (hooks[11] != null)
			hooks[11].firePush(u);
	}

	public void itemChanged(QueueEntry item) {
		fireItemHook(5, item);
	}

	public void inputFinished(QueueEntry item) {
		fireItemHook(10, item);
	}

	public void setFocus(int index) {
		QueueEntry old = getFocusedItem();
		super.setFocus(index);
		QueueEntry now = getFocusedItem();
		// Hooks fire only when the focused item changes: unfocus on the old item first, then focus
		// on the new one.
		if (old != now) {
			if (old != null)
				fireItemHook(4, old);
			if (now != null)
				fireItemHook(3, now);
		}
	}

	// ---- keys and pointer ----

	public int keyAction(int keyCode) {
		return lookupValue(keyCode);
	}

	public final boolean onKey(int keyCode) {
		// While locked, every key is reported as handled, so nothing else reacts to it.
		if (locked)
			return true;
		return processKey(keyCode);
	}

	public boolean processKey(int keyCode) {
		if (hooks[1] != null) {
			String name;
			try {
				// Key name lookup failure leaves an empty name.
				name = ((Canvas) manager.canvas).getKeyName(keyCode);
			} catch (Exception e) {
				name = "";
			}
			// A non-positive key code is passed as 0 beside its game action. A consumed key counts
			// in keyEvents.
			if (hooks[1].fireKeyEvent(keyCode > 0 ? keyCode : 0, keyAction(keyCode), name)) {
				keyEvents++;
				return true;
			}
		}
		return onKeyAction(keyCode);
	}

	public boolean onKeyAction(int keyCode) {
		QueueEntry old = getFocusedItem();
		int before = keyEvents;
		int action = keyAction(keyCode);
		if (action == Canvas.FIRE && old != null) {
			keyEvents++;
			// In an ActionItem row, FIRE activates the focused link part rather than the whole
			// row.
			activate(old instanceof ActionItem ? ((ActionItem) old).focusedPart() : old);
			return true;
		}
		// A change in keyEvents during moveFocus also counts as handled.
		return moveFocus(action) || keyEvents != before;
	}

	public void onTap(int x, int y) {
		if (!touch(0, x, y))
			handlePointerPress(x, y);
	}

	public void onPointerMove(int x, int y) {
		if (!touch(1, x, y))
			handlePointerDrag(x, y);
	}

	public void onPointerUp(int x, int y) {
		if (!touch(2, x, y))
			handlePointerRelease(x, y);
	}

	private boolean touch(int phase, int x, int y) {
		// Phase 0 is press, 1 move, 2 release. True means the script took the event and default
		// pointer handling is skipped.
		return hooks[13] != null && hooks[13].fireTouchEvent(phase, x, y, 0, 0);
	}

	private QueueEntry pressed;
	private int lastY;

	/** Pointer pressed: focuses the item under it. */
	public void handlePointerPress(int x, int y) {
		lastY = y;
		pressed = itemAt(x, y);
		if (pressed != null && pressed.isFocusable())
			setFocus(items.indexOf(pressed));
	}

	/** Pointer dragged: scrolls the page with the pointer. */
	public void handlePointerDrag(int x, int y) {
		// Moves under 4 px are ignored, so a slightly shaky tap still activates. A larger drag
		// clears pressed, so the release does not activate.
		if (Math.abs(y - lastY) < 4)
			return;
		pressed = null;
		// Scrolls by the finger's movement: moving up 10 px scrolls the page down 10.
		scrollTo(scrollY + lastY - y, true);
		lastY = y;
	}

	/** Pointer released: activates the item pressed, if still under it. */
	public void handlePointerRelease(int x, int y) {
		QueueEntry q = itemAt(x, y);
		// Only the same focusable item that was pressed is activated.
		if (q != null && q == pressed && q.isFocusable())
			activate(q);
		pressed = null;
	}

	// ---- painting ----

	public int backgroundColor() {
		return backgroundColor >= 0 ? backgroundColor : Colors.defaultBackground;
	}

	public int getBackgroundColor() {
		return backgroundColor();
	}

	public int topBarHeight() {
		return getTitleHeight();
	}

	public void paintContent(Graphics g) {
		paint(g);
	}

	public void paint(Graphics g) {
		paintPage(g);
	}

	public void paintPage(Graphics g) {
		// Page content first, then the script's paint hook over it, then the card on top.
		super.paintContent(g);
		if (hooks[6] != null)
			hooks[6].paint(g);
		if (hasCard())
			paintCard(g);
	}

	public boolean hasCard() {
		return false;
	}

	public int getCardHeight() {
		return 0;
	}

	public void paintCard(Graphics g) {
	}

	public int getViewHeight() {
		// The card's height is taken off the view, which isInView and isAtBottom then use.
		return super.getViewHeight() - getCardHeight();
	}
}
