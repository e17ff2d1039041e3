package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import morange.smartui.SmartCanvas;
import morange.smartui.smartview.VM.MoArray;

public final class FriendManager implements Bindable {
	public static FriendManager instance;
	private Vector friends;
	private static final byte[] flagTrue, flagTwo, flagOne;
	private static final String ADDFRIENDBY = "addfriendby", BYPHONE = "graphname=phone", ACTION = "action=",
			URL_GET_FRIENDS = "momatrix:JASONAPI/GetFriends?lang=",
			MATRIXADDFRIENDBY = "matrix:addfriendby?";
	private int friendCount = 0;
	public String template, noNameTemplate;
	public MoArray friendsData;
	public String cacheKey = null;
	private TimerTask retryTask;
	private int retryCount;
	public int filter = 0;
	private String hash;
	private TimerTask intervalTask;
	static {
		flagTrue = new byte[1];
		flagTrue[0] = 1;

		flagTwo = new byte[1];
		flagTwo[0] = 2;

		flagOne = new byte[1];
		flagOne[0] = 1;
	}

	public FriendManager() {
		friends = new Vector();
		// The constructor sets instance itself, so each new FriendManager replaces the shared one.
		// It also registers as the handler for "mochat".
		instance = this;
		PageView.a("mochat", this);
	}

	public synchronized static FriendManager getInstance() {
		if (instance == null)
			new FriendManager();
		return instance;
	}

	public void removeMissing(Vector vExist) {
		Friend f;
		synchronized (friends) {
			for (int i = 0; i < friends.size(); i++) {
				f = (Friend) friends.elementAt(i);
				if (!f.c_4() && findFriend(vExist, f.a_2()) == null) {
					removeFriend(f);
					// removeFriend shifts later elements down one slot, so the index steps back to
					// recheck the element that moved into position i. The nested lock on friends
					// is reentrant.
					i--;
				}
			}
		}
	}

	public static Friend findFriend(Vector v, int i) {
		Friend f;
		synchronized (v) {
			for (int i2 = 0; i2 < v.size(); i2++) {
				f = (Friend) v.elementAt(i2);
				if (f.a_2() == i)
					return f;
			}
			return null;
		}
	}

	public boolean hasFriends() {
		// Hidden friends count too.
		if (!friends.isEmpty())
			return true;
		else
			return false;
	}

	public Friend getFriend(int i) {
		return findFriend(friends, i);
	}

	public Friend getFriendByName(String s) {
		if (StringUtil.a(s))
			return null;
		Friend f;
		synchronized (friends) {
			for (int i = 0; i < friends.size(); i++) {
				f = (Friend) friends.elementAt(i);
				// Hidden friends are never matched by name.
				if (!f.c_4() && StringUtil.b(f.d_3(), s))
					return f;
			}

			return null;
		}
	}

	public static void clear(Object target) {
		if (target instanceof Friend) {
			Friend f = (Friend) target;
			// Slot 1 holds the chat screen set by openFriendChat. Slot 2 holds a session, which is
			// released before the slot is cleared.
			f.a.a((byte) 1, null);
			if (f.a.a_6((byte) 2) != null) {
				SessionActions.a().a(f.a.a_6((byte) 2));
				f.a.a((byte) 2, null);
			}
			if (target instanceof Contact) {
				Contact c = (Contact) target;
				MessageQueue.a_2().a(c);
				MessageQueue.a_2().a(new Long(c.a_10), c.a_2);
			}
		} else if (target instanceof Chatroom) {
			ChatManager.a_24().a((Chatroom) target);
		}
	}

	public static void app(Friend f, byte g8, byte[] buffer, String promptText) {
		Vector v = new Vector();
		v.addElement(new Integer(f.a_2()));
		v.addElement(new Byte(g8));
		v.addElement(buffer);
		Dispatcher.a().a((byte) 1, v, promptText, 2, null);
	}

	private static void sendEvent(Friend f, byte g8, Packet receivedPacket, String promptText, Callback callback) {
		Vector v = new Vector();
		// Contacts are addressed by their long a_10 through MessageQueue, and other friends by
		// their int id through Dispatcher. The two vectors differ only in that first element.
		if (f instanceof Contact) {
			Contact c = (Contact) f;
			v.addElement(new Long(c.a_10));
			v.addElement(promptText);
			v.addElement(new Byte(g8));
			v.addElement(receivedPacket);
			MessageQueue.a_2().a((byte) 46, c.a_2, v, null, 2, null);
		} else {
			v.addElement(new Integer(f.a_2()));
			v.addElement(promptText);
			v.addElement(new Byte(g8));
			v.addElement(receivedPacket);
			Dispatcher.a().a((byte) 64, v, null, 2, null);
		}
		// Only message (0), signal (5) and bytes (2) events raise a notification. Flag events (4)
		// go out silently.
		if (g8 == 0 || g8 == 5 || g8 == 2)
			Notifier.a((byte) 64, v, promptText, callback);
	}

	public static void sendNotice(Integer userId, String text, byte type) {
		Vector v = new Vector();
		v.addElement(userId);
		v.addElement(text);
		v.addElement(new Byte(type));
		Dispatcher.a().a((byte) 66, v, null, 2, null);
	}

	public static void sendStatus(Friend f, String lan, byte status) {
		Vector v = new Vector();
		v.addElement(new Integer(f.a_2()));
		v.addElement(lan);
		v.addElement(new Byte(status));
		Dispatcher.a().a((byte) 65, v, null, 2, null);
		Notifier.a((byte) 65, v, lan, null);
	}

	public void sendMessage(Object at, String text, String promptText, Callback callback, boolean offLine) {
		if (at instanceof Friend) {
			byte[] tags = new byte[] { 0, 1, 3 };
			// The timestamp is in whole seconds. The third tag carries 1 for an offline message
			// and 0 otherwise.
			Object[] objects = new Object[] { StringUtil.a_3(text), Serializer.a_5((int) (System.currentTimeMillis() / 1000)),
					new byte[] { offLine ? (byte) 1 : (byte) 0 } };
			Packet p = new Packet(tags, objects);
			sendEvent((Friend) at, (byte) 0, p, promptText, callback);
		} else if (at instanceof Chatroom) {
			ChatManager.a_24().a(at, (byte) 0, StringUtil.a_3(text));
		}

	}

	public void sendBytes(Object target, byte[] buffer, String promptText, Callback callback) {
		if (target instanceof Friend) {
			byte[] tags = new byte[] { 0, 1 };
			Object[] objects = new Object[] { buffer, Serializer.a_5((int) (System.currentTimeMillis() / 1000)) };
			Packet p = new Packet(tags, objects);
			sendEvent((Friend) target, (byte) 2, p, promptText, callback);
		} else if (target instanceof Chatroom) {
			ChatManager.a_24().a(target, (byte) 2, buffer);
		}
	}

	public void sendFlag(Object target, byte flag) {
		// Contact is checked before Friend because a Contact is also a Friend here, so flags are
		// never sent to contacts.
		if (target instanceof Contact)
			return;
		if (target instanceof Friend) {
			byte[] tags = new byte[] { 0, 1 };
			// Any flag other than 1 is sent as the array holding 2, so 0 and 2 both go out as 2.
			Object[] objects = new Object[] { flag == 1 ? flagTrue : flagTwo, Serializer.a_5((int) (System.currentTimeMillis() / 1000)) };
			Packet p = new Packet(tags, objects);
			sendEvent((Friend) target, (byte) 4, p, null, null);
		}
	}

	public void sendSignal(Object target, String promptText, Callback callback) {
		if (target instanceof Friend) {
			byte[] tags = new byte[] { 0, 1 };
			Object[] objects = new Object[] { flagOne, Serializer.a_5((int) (System.currentTimeMillis() / 1000)) };
			Packet p = new Packet(tags, objects);
			sendEvent((Friend) target, (byte) 5, p, promptText, callback);
		}
	}

	public static void removeTarget(Object target) {
		if (target instanceof Friend) {
			FriendRemover.a();
			FriendRemover.a((Friend) target);
		}
	}

	public static void openProfile(Object target) {
		if (target instanceof Contact) {
			((Contact) target).d();
		} else if (target instanceof Friend) {
			Friend f = (Friend) target;
			String url = new StringBuffer().append("mochat:ViewFriendHomepage?userId=").append(f.a_2()).toString();
			// The session in slot 2 is replaced by the one returned for the homepage URL.
			f.a.a((byte) 2, SessionActions.a().a(f.a.a_6((byte) 2), url, true));
		} else if (target instanceof Chatroom)
			ChatManager.a_24().b((Chatroom) target);
	}

	public static void routeUrl(Object target, String url) {
		if (target instanceof Chatroom) {
			UrlHandler b = PageView.a_22(url);
			// Chatroom URLs that SessionActions handles reuse the chatroom's session in b_3, and
			// other URLs open through PageView. Non-chatroom targets are ignored.
			if (b == SessionActions.a()) {
				Chatroom f = (Chatroom) target;
				f.b_3 = SessionActions.a().a(f.b_3, url, true);
			} else {
				PageView.a_23(url);
			}
		}
	}

	public void addFriend(Friend friend) {
		synchronized (friends) {
			if (friends.contains(friend)) return;
				friends.addElement(friend);
			if (!friend.c_4())
				friendCount++;
			AppState.a_32().g(friendCount);
		}
		AppState.a_32().b(friend);
	}

	public void removeFriend(Friend friend) {
		synchronized (friends) {
			if (friends.removeElement(friend) && !friend.c_4()) AppState.a_32().g(--friendCount);
		}
		AppState.a_32().a_34(friend);
	}

	public void dropFriend(Friend friend) {
		// A null friend is ignored.
		if (friend == null)
			return;
		removeFriendSilently(friend);
		friend.f_3();
	}

	// removes friend from the list without the AppState removal callback and
	// without calling friend.f_3()
	public void removeFriendSilently(Friend f) {
		synchronized (friends) {
			friends.removeElement(f);
			if (!f.c_4())
				friendCount--;
			AppState.a_32().g(friendCount);
		}
	}

	public static void notifyDeleted(Friend f) {
		Vector v = new Vector();
		v.addElement(new Integer(f.a_2()));
		Dispatcher.a().a((byte) 117, v, null, 0, null);
	}

	public void openFriendChat(int targetId, boolean bringToFront, boolean inChat) {
		Friend f = getFriend(targetId);
		if (f == null) {
			return;
		}
		Avatar a = f.a_3();
		if (a == null) {
			ScreenHelper.a();
			// Without an avatar a new screen is created and kept in slot 1, where clear later
			// finds it.
			Object o = ScreenHelper.a(f);
			f.a.a((byte) 1, o);
			if (bringToFront) {
				ScreenHelper.a();
				ScreenHelper.b(o);
			}
			ScreenHelper.a();
		} else {
			if (bringToFront) {
				ScreenHelper.a();
				ScreenHelper.b((Avatar) a);
			}
		}
	}

	public boolean openUrl(String url) {
		String s = url;
		// Returns false for URLs outside the mochat: scheme or with nothing after it. Any other
		// mochat: URL counts as handled, including unknown commands.
		if (!StringUtil.d(s, "mochat:"))
			return false;
		s = s.substring("mochat:".length());
		if (StringUtil.a(s))
			return false;

		if (StringUtil.d(s, "StartChat")) {
			if (s.length() > "StartChat?".length()) {
				// The friend is parsed from the query after "StartChat?". If the id is already
				// known, the existing friend is opened and this one is discarded.
				Friend f = new Friend(s.substring("StartChat?".length()));
				Friend friend = getFriend(f.a_2());
				if (friend == null) {
					f.a.a((byte) 3, true);
					addFriend(f);
					AppState.a_32().a_24.b(AppState.a_32());
				}
				boolean inChat = StringUtil.a(s, "inScreen=1", 0) >= 0;
				openFriendChat(f.a_2(), true, inChat);
			}
		} else if (StringUtil.d(s, "ShowAddFriend")) {
			FriendSearch.a_24().a_3();
		} else if (StringUtil.d(s, "AddAsFriend")) {
		}
		return true;
	}

	// status 0..3 maps to filter bits 2, 1, 4, 8; bits 16 and 32 test f.a.b((byte) 1)
	private static boolean matchesFilter(Friend f, int filter) {
		// A status outside 0..3 leaves match at 0, so only bits 16 and 32 can select it. For
		// example, filter 3 keeps status 0 and 1, and filter 48 keeps everyone.
		if (filter == 0)
			return true;
		int match = 0;
		switch (f.a.a_2((byte) 1)) {
		case 0:
			match = 2;
			break;
		case 1:
			match = 1;
			break;
		case 2:
			match = 4;
			break;
		case 3:
			match = 8;
			break;
		}
		if ((filter & match) != 0)
			return true;
		if ((filter & 16) != 0 && f.a.b((byte) 1))
			return true;
		if ((filter & 32) != 0 && !f.a.b((byte) 1))
			return true;
		return false;
	}

	private static boolean containsFriend(Friend f, MoArray array) {
		if (array == null)
			return false;
		synchronized (array) {
			for (int i = 0; i < array.a(); i++) {
				// Element [1] of each entry must be an Integer. It is compared with f.a.a_2((byte)
				// 0).
				if (f.a.a_2((byte) 0) == ((Integer) array.a(i)[1]).intValue())
					return true;
			}
			return false;
		}
	}

	public void selectFriends(SelectionListener listener, boolean multi, int exclusions, MoArray selected,
			int characterId, Vector toFilterFrom, int filter) {
		Vector matches = new Vector();
		PageView pv = (PageView) AppState.a_32();
		Object b;
		Friend f;
		ListItem li;
		FriendItem fi;
		// This local list of the page's ListItems shadows the friends field, so the picker follows
		// the displayed list order and takes its images from it.
		Vector friends = pv.a_13;
		synchronized(friends)
		{
			for (int i = 0; i < friends.size(); i++) {
				li = (ListItem) friends.elementAt(i);
				b = li.b_9();
				if (b == null || !(b instanceof Friend))
					continue;
				f = (Friend) b;
				// Only ids above 0 that are not hidden are shown. Friends failing
				// matchesFilter(exclusions) are skipped, so exclusions acts as a keep mask, and 0
				// keeps all.
				if (f.a_2() > 0 && !f.c_4()) {
					if ((toFilterFrom != null && toFilterFrom.contains(f))
							|| !matchesFilter(f, exclusions)) {
						continue;
					}
					if (filter != 0 && !f.a(filter)) {
						continue;
					}
					fi = new FriendItem((PageView) null, f.a(), "", "", 1, li.a_22(), null);
					fi.a_9 = li.c_7();
					fi.a((Object) f);
					if (containsFriend(f, selected))
						fi.a_17(true);
					matches.addElement(fi);
				}
			}
		}
		FriendPicker self = new FriendPicker(listener,
				Localizer.a_2(multi ? "Select Friends" : "Select a Friend"), matches, false, multi, -1,
				false, false, characterId);
		self.a_3();
	}

	public void chooseFriends(boolean multi, int exclusions, MoArray selected, final ScriptRunner task,
			final int value, final boolean asArray) {
		selectFriends(new SelectionListener() {
			public void a_(Vector selected) {
				FriendItem li;
				MoArray array = new MoArray();
				Friend f;
				for (int i = 0; i < selected.size(); i++) {
					li = (FriendItem) selected.elementAt(i);
					f = (Friend) li.a();
					array.a(f.a_5());
				}
				// endScript runs before the result is put in the frame and the task resumed.
				// asArray chooses between the MoArray itself and its string form.
				task.endScript();
				task.frame.count = value;
				if (asArray)
					task.frame.arraySlots[0] = array;
				else
					task.frame.stringSlots[0] = array.toString();
				task.run();
			}
		}, multi, exclusions, selected, -1, null, 0);
	}


	private static MoArray findArrayById(MoArray array, int id)
	{
		MoArray moarray;
		// Element [1] of each entry must be a MoArray with an id field. A null array throws
		// NullPointerException at the synchronized block.
		synchronized(array)
		{
		    for(int i = 0; i < array.a(); i++)
		    {
		        moarray = (MoArray)array.a(i)[1];
		        if(id == MoArray.a_8(moarray.a_2("id")))
		            return moarray;
		    }

		    return null;
		}
	}

	
	public void pickFriends(final PageView pv, boolean multi, MoArray whitelist, final ScriptRunner task, final int valueIndex) {
		Vector matches = new Vector();
		PageView pv_ = (PageView) AppState.a_32();
		ListItem li;
		Friend f;
		FriendItem fi;
		Object b;
		MoArray array;
		Vector friends = pv_.a_13;
		synchronized(friends)
		{
			for (int i = 0; i < friends.size(); i++) {
				li = (ListItem) friends.elementAt(i);
				b = li.b_9();
				if (b == null || !(b instanceof Friend))
					continue;
				f = (Friend) b;
				// Only friends present in the whitelist appear. Bit 1 of their flags preselects
				// them.
				if (f.a_2() > 0 && !f.c_4() && (array = findArrayById(whitelist, f.a_2())) != null) {
					Asset asset;
					int flags = 0;
					if (array.a("flags"))
						flags = MoArray.a_8(array.a_2("flags"));
					fi = new FriendItem((PageView) null, f.a(), MoArray.a_7(array.a_2("secondLineText")),
							MoArray.a_7(array.a_2("rightSideText")), 2, li.a_22(),
							null);
					// A rightSideImage that does not resolve to an ImageAsset falls back to the
					// list item's own image.
					asset = pv.a_18(MoArray.a_7(array.a_2("rightSideImage")));
					if (asset instanceof ImageSprite)
						fi.a_9 = ((ImageSprite) asset).image;
					else
						fi.a_9 = li.c_7();
					fi.a((Object) f);
					if ((flags & 1) != 0)
						fi.a_17(true);
					matches.addElement(fi);
				}
			}
		}
		SelectionListener selectionListener = new SelectionListener() {
			public void a_(Vector selected) {
				FriendItem li;
				Friend f;
				MoArray array = new MoArray();
				for (int i = 0; i < selected.size(); i++) {
					li = (FriendItem) selected.elementAt(i);
					f = (Friend) li.a();
					array.a(new Integer(f.a_2()));
				}
				task.endScript();
				task.frame.count = valueIndex;
				task.frame.arraySlots[0] = array;
				task.run();

			}
		};
		FriendPicker selection = new FriendPicker(selectionListener, Localizer.a_2(multi
				? "Select Friends"
				: "Select a Friend"), matches, false, multi, -1, false, false);
		selection.a_3();
	}

	private static boolean containsId(MoArray array, int id) {
		// The blacklist must not be null for the same reason.
		synchronized (array) {
			for (int i = 0; i < array.a(); i++) {
				if (MoArray.a_8(array.a(i)) == id)
					return true;
			}
			return false;
		}
	}

	public void pickFriendsWithExtra(final PageView pv, boolean multi, MoArray blacklist, MoArray array,
			final ScriptRunner task, final int valueIndex) {
		Vector matches = new Vector();
		PageView pv_ = (PageView) AppState.a_32();
		ListItem li;
		Friend f;
		FriendItem fi;
		Object b;
		Vector friends = pv_.a_13;
		synchronized (friends) {

			for (int i = 0; i < friends.size(); i++) {
				li = (ListItem) friends.elementAt(i);
				b = li.b_9();
				if (b == null || !(b instanceof Friend))
					continue;
				f = (Friend) b;
				if (f.a_2() > 0 && !f.c_4() && !containsId(blacklist, f.a_2())) {
					Asset asset;
					// One set of texts and one image from array is applied to every listed friend.
					fi = new FriendItem((PageView) null, f.a(), MoArray.a_7(array.a_2("secondLineText")),
							MoArray.a_7(array.a_2("rightSideText")), 2, li.a_22(),
							null);
					asset = pv.a_18(MoArray.a_7(array.a_2("rightSideImage")));
					if (asset instanceof ImageSprite)
						fi.a_9 = ((ImageSprite) asset).image;
					else
						fi.a_9 = li.c_7();
					fi.a((Object) f);
					matches.addElement(fi);
				}
			}
		}
		SelectionListener selectionListener = new SelectionListener() {
			public void a_(Vector selected) {
				FriendItem li;
				Friend f;
				MoArray array = new MoArray();
				for (int i = 0; i < selected.size(); i++) {
					li = (FriendItem) selected.elementAt(i);
					f = (Friend) li.a();
					array.a(new Integer(f.a_2()));
				}
				task.endScript();
				task.frame.count = valueIndex;
				task.frame.arraySlots[0] = array;
				task.run();

			}
		};
		FriendPicker selection = new FriendPicker(selectionListener, Localizer.a_2(multi
				? "Select Friends"
				: "Select a Friend"), matches, false, multi, -1, false, false);
		selection.a_3();
	}

	

	public MoArray getVisibleFriends() {
		Friend f;
		MoArray array = new MoArray();
		synchronized (friends) {
			for (int i = 0; i < friends.size(); i++) {
				f = (Friend) friends.elementAt(i);
				if (!f.c_4())
					array.a(f.a_5());
			}
		}
		return array;
	}

	public MoArray getVisibleIds() {
		Friend f;
		MoArray array = new MoArray();
		synchronized (friends) {
			for (int i = 0; i < friends.size(); i++) {
				f = (Friend) friends.elementAt(i);
				if (!f.c_4())
					array.a(new Integer(f.a_2()));
			}
		}
		return array;
	}

	public void save() {
		byte[] b;
		try {
			Friend friend;
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			synchronized (friends) {
				// Visible friends are counted first because the count is written ahead of the
				// records, and load reads exactly that many. Hidden friends (c_4) are not
				// persisted.
				int c = 0;
				for (int i = 0; i < friends.size(); i++) {
					friend = (Friend) friends.elementAt(i);
					if (!friend.c_4())
						c++;
				}
				Serializer.a(byteArrayOutputStream, c);
				for (int i = 0; i < friends.size(); i++) {
					friend = (Friend) friends.elementAt(i);
					if (!friend.c_4())
						friend.a(byteArrayOutputStream);
				}
			}
			b = Serializer.a(byteArrayOutputStream);
			RecordStore2.a("FLS_" + MORANGE.midlet.username, b);
		} catch (Exception ex) {
			MORANGE.log("CI.OE: " + ex);
		}
	}

	private static void load() {
		// b(false) and b(true) bracket the load. b(true) sits outside the try, so it runs even
		// after a failed read.
		AppState.a_32().b(false);
		ByteArrayInputStream byteArrayInputStream;
		try {

			byteArrayInputStream = new ByteArrayInputStream(RecordStore2.a_3("FLS_"
					+ MORANGE.midlet.username));
			// Friends whose id is already present are skipped. A read error is logged and stops
			// the loop.
			int friendsSize = Serializer.a_6(byteArrayInputStream);
			for (int i = 0; i < friendsSize; i++) {
				Friend f = new Friend(byteArrayInputStream);
				Friend mf = getInstance().getFriend(f.a_2());
				if (mf == null) {
					getInstance().addFriend(f);
					f.c_7();
				}
			}
		} catch (Exception ex) {
			MORANGE.log("CI.BFS: " + ex);
		}
		AppState.a_32().b(true);
	}

	public void reload() {
		load();
	}

	public void refresh() {
		fetchFriends();
		fetchRequests();
	}

	private void applySettings(MoArray array) {
		if (array == null)
			return;
		if (array.a("no_name_template"))
			noNameTemplate = MoArray.a_7(array.a_2("no_name_template"));
		if (array.a("template"))
			template = MoArray.a_7(array.a_2("template"));
	}

	private static Vector parseFriends(MoArray array) {
		Vector vFriends = new Vector();
		if (!array.a("friends"))
			return vFriends;
		MoArray friendsArray = MoArray.a_9(array.a_2("friends"));
		for (int i = 0; i < friendsArray.a(); i++)
			vFriends.addElement(new FriendRecord(MoArray.a_9(friendsArray.a(i))));
		return vFriends;
	}

	public void fetchFriends() {
		HttpClient client = new HttpClient();
		client.a(client.a_7);

		ResponseListener listener = new ResponseListener() {
			public void onStart() {} public void onResponse(Object request, BrowserPage page, byte[] data) { String responseBody = data == null ? "" : StringUtil.fromBytes(data);
				MoArray array = new MoArray(responseBody);
				if (!array.a("ret"))
					return;

				applySettings(array);
				if (MoArray.a_8(array.a_2("ret")) == 0) {
					// The previous hash is read before friendsData is replaced, so the friend list
					// is reparsed and cached only when the server sends a hash that differs from
					// the last one.
					String oldHash = "";
					if (friendsData != null) {
						if (friendsData.a("hash"))
							oldHash = StringUtil.a_2(MoArray.a_7(friendsData.a_2("hash")));
					}
					friendsData = array;
					if (array.a("hash") && !oldHash.equals(MoArray.a_7(array.a_2("hash")))) {
						if (array.a("friends")) {
							Vector friends = parseFriends(array);
							array.a_4("friends");
							try {
								ByteArrayOutputStream serializer = new ByteArrayOutputStream();
								// The cache layout is a count followed by that many FriendRecord
								// entries.
								Serializer.a(serializer, friends.size());
								for (int i = 0; i < friends.size(); i++) {
									((FriendRecord) friends.elementAt(i)).a(serializer);
								}
								byte[] bb = Serializer.a(serializer);
								RecordStore2.a("CFD_" + cacheKey, bb);
							} catch (Exception ex) {
								MORANGE.log("CI.LCFS: " + ex);
							}
							AppState.a_32().c(friends);
						}
					}
					// The whole response is cached under CF_ on every successful reply, even when
					// the hash was unchanged.
					RecordStore2.a("CF_" + cacheKey, StringUtil.a_3(array.toString()));
				} else {
					// Retry needs both fields. A retry below 0 leaves any running retry alone, and
					// 0 cancels it. A positive count with a positive interval in seconds starts a
					// fixed-rate task, e.g. retry=3, retry_interval=30 fetches up to three times
					// 30 s apart, the first after 30 s.
					if (array.a("retry_interval") && array.a("retry")) {
						int retryTimes = MoArray.a_8(array.a_2("retry"));
						if (retryTimes < 0)
							return;
						if (retryTimes == 0) {
							if (retryTask != null)
								retryTask.cancel();
							return;
						}
						if (retryTimes > 0) {
							int interval = MoArray.a_8(array.a_2("retry_interval"));
							if (interval <= 0)
							{
								return;
							}
							retryCount = retryTimes;
							if (retryTask != null) retryTask.cancel(); retryTask = new TimerTask() {
								public void run() {
									if (!MORANGE.midlet.isIdle)
										fetchFriends();
									// A run skipped while the midlet is idle still uses up one
									// retry.
									retryCount--;
									if (retryCount <= 0) {
										retryCount = 0;
										cancel();
									}
								}
							};
							MORANGE.midlet.THE_TIMER.schedule(retryTask, interval * 1000, interval
									* 1000);
						}
					}
				}
			}
		};
		String fHash = "";
		if (friendsData != null) {
			if (friendsData.a("hash"))
				fHash = MoArray.a_7(friendsData.a_2("hash"));
		}
		// isretry=1 is sent while retry runs remain. The stored hash is appended only when
		// StringUtil.a(fHash) is false.
		String url = new StringBuffer().append(URL_GET_FRIENDS).append(StringUtil.c(StringUtil.a))
				.append("&caps=")
				.append(StringUtil.c(String.valueOf(MORANGE.caps)))
				.append("&domain=")
				.append(StringUtil.c(MORANGE.midlet.PARTNER_DOMAIN))
				.append("&isretry=")
				.append(retryCount > 0 ? "1" : "0")
				.append("&userAgent=")
				.append(StringUtil.c(MORANGE.midlet.USER_AGENT))
				.append(
						StringUtil.a(fHash) ? "" : new StringBuffer().append("&hash=").append(
								StringUtil.c(fHash)).toString()).toString();
		HttpRequest request = new HttpRequest("", url, null, listener);
		client.a(request);
	}

	private void saveHashAndCount(MoArray array) {
		if (array == null)
			return;
		try {
			hash = array.a("hash") ? MoArray.a_7(array.a_2("hash")) : null;
			// The count field becomes the filter, or 0 when absent. Whether setFilter reports a
			// change is stored under key + "_alert" as "1" or "0".
			boolean filterChanged = setFilter(array.a("count") ? MoArray.a_8(array.a_2("count")) : 0);
			if(!array.a("key"))
				return;
			try
			{

				DbStore.b(MoArray.a_7(array.a_2("key")) + "_alert",
						filterChanged ? "1" : "0");
				return;
			}catch(Exception e) { MORANGE.log("CI.URCAH: " + e); }
		} catch (Exception e) {
			setFilter(0);
			hash = null;
		}
		return;
	}

	private static void saveFriendsRecord(MoArray array) {
		// Nothing is stored without a key. The count goes under key + "_count" as a decimal
		// string.
		if (array.a("key")) {
			try {
				DbStore.b(MoArray.a_7(array.a_2("key")), array.toString());
			} catch (Exception ex) {
				MORANGE.log("CI.PMDFR1: " + ex);
			}
			if (array.a("count")) {
				try {
					DbStore.b(MoArray.a_7(array.a_2("key")) + "_count", String.valueOf(MoArray.a_8(array.a_2("count"))));
				} catch (Exception ex) {
					MORANGE.log("CI.PMDFR2: " + ex);
				}
			}
		}
	}

	public boolean setFilter(int i) {
		filter = i;
		return AppState.a_32().a_37.a_30(filter);
	}

	public void fetchRequests() {
		HttpClient client = new HttpClient();
		client.a(client.a_7);

		ResponseListener listener = new ResponseListener() {
			public void onStart() {} public void onResponse(Object request, BrowserPage page, byte[] data) { String responseBody = data == null ? "" : StringUtil.fromBytes(data);
				MoArray array = new MoArray(responseBody);
				if (!array.a("ret"))
					return;
				if (MoArray.a_8(array.a_2("ret")) == 0) {
					// An omitted response returns before the interval block, so it neither cancels
					// the pending poll nor schedules a new one.
					if (array.a("omitted") && MoArray.a_8(array.a_2("omitted")) == 1)
						return;
					saveFriendsRecord(array);
					saveHashAndCount(array);
					AppState.a_32().c_8();
				}
				// Every other response with a ret field, including a non-zero ret, cancels the
				// pending poll and schedules one new one-shot fetch, so each reply drives the
				// next. An interval of 60 seconds or less ends polling.
				if (intervalTask != null)
					intervalTask.cancel();
				if (array.a("interval")) {
					int interval = MoArray.a_8(array.a_2("interval"));
					if (interval > 60) {
						intervalTask = new TimerTask() {
							public void run() {
								if (!MORANGE.midlet.isIdle)
									fetchRequests();
							}
						};
						MORANGE.midlet.THE_TIMER.schedule(intervalTask, interval * 1000);
					}
				}
			}
		};

		// The hash kept by saveHashAndCount is sent back. It is left out when StringUtil.a(fHash)
		// holds.
		String fHash = hash;
		String url = new StringBuffer().append("req:getReqs").append("?domain=").append(
				StringUtil.c(MORANGE.midlet.PARTNER_DOMAIN)).append("&lan=").append(
				StringUtil.c(StringUtil.a)).append("&userAgent=").append(
				StringUtil.c(MORANGE.midlet.USER_AGENT)).append(
				StringUtil.a(fHash) ? "" : new StringBuffer().append("&hash=").append(
						StringUtil.c(fHash)).toString()).toString();
		HttpRequest request = new HttpRequest("", url, null, listener);
		client.a(request);
	}

	public void addFriendBy(final String mobileNumber, final String userName) {
		HttpClient client = new HttpClient();
		client.a(client.a_7);

		ResponseListener listener = new ResponseListener() {
			public void onStart() {} public void onResponse(Object request, BrowserPage page, byte[] data) { String responseBody = data == null ? "" : StringUtil.fromBytes(data);
				// Closes the Processing panel opened before the request, on every response.
				SmartCanvas.manager.commandListener.dismissAll();
				MoArray array = new MoArray(responseBody);
				if (!array.a("ret"))
					return;
				if (MoArray.a_8(array.a_2("ret")) != 0) {
					SmartCanvas.manager.commandListener.openPanel(new StringBuffer().append(
							Localizer.a_2("Failed.")).append(" ").append(
							Localizer.a_2("Please try again later.")).toString(),
							1);
					return;
				}
				if (!array.a("added"))
					return;
				// 0 means no friend found, so an SMS invite is offered. 1 means the request was
				// sent, 2 means already in the list, and 3 means the user's own number. Other
				// values show nothing.
				switch (MoArray.a_8(array.a_2("added"))) {
				case 0: {

					final MenuItem yesItem = new MenuItem(0, "Yes",
							1, 0, null);
					final MenuItem noItem = new MenuItem(0, "No", 1, 1,
							null);
					Vector items = new Vector();
					items.addElement(yesItem);
					items.addElement(noItem);
					CommandListener listener = new CommandListener() {
						public void commandAction(Command c, Displayable d) {
							if (c == yesItem)
								FriendSearch.b(mobileNumber, userName);
						}
					};
					SmartCanvas.manager.commandListener.showCommandsWithListener(
							new StringBuffer().append(Localizer.a_2("No friend found.")).append(" ").append(
									Localizer.a_2("Invite by SMS")).append("?").toString(), listener, items, 0);
					break;
				}
				case 1:
					SmartCanvas.manager.commandListener.openPanel(new StringBuffer().append(
							Localizer.a_2("Request has been sent to")).append(" ").append(
							mobileNumber).toString(), 1);
					break;
				case 2:
					SmartCanvas.manager.commandListener.openPanel(Localizer
							.a_2("This friend is already in your list."), 1);
					break;
				case 3:
					SmartCanvas.manager.commandListener.openPanel(new StringBuffer().append(
							Localizer.a_2("It's yourself")).append("!").toString(), 1);
					break;
				}
			}
		};
		SmartCanvas.manager.commandListener.openDefaultPanel(new StringBuffer().append(
				Localizer.a_2("Processing")).append("...").toString());
		// The phone number is sent as username. userName is used only for the SMS invite.
		String url = new StringBuffer().append(MATRIXADDFRIENDBY).append(ACTION).append(ADDFRIENDBY).append(
				"&domain=").append(StringUtil.c(MORANGE.midlet.PARTNER_DOMAIN)).append("&").append(
				BYPHONE).append("&username=").append(StringUtil.c(mobileNumber)).append("&").append(
				"userAgent=").append(StringUtil.c(MORANGE.midlet.USER_AGENT)).append("&").append(
				"monetid=").append(StringUtil.c(String.valueOf(Dispatcher.a().a_5.a_2())))
				.toString();
		HttpRequest httpRequest = new HttpRequest("", url, null, listener);
		client.a(httpRequest);

	}

}
