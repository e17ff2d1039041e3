/*
 * Keeps the app's friend list in a shared Vector of Friend objects and handles "mochat:" links.
 * Each addition or removal keeps a count of non-temporary friends and the AppState rows in step.
 * The send methods wrap text, bytes or flags in tagged Packets stamped with the time in seconds,
 * then route them to MessageQueue for Contacts and to Dispatcher for other friends. The
 * script-facing pickers build FriendItem rows from AppState's list and write the chosen friends
 * into a ScriptRunner frame before resuming it. save and load persist non-temporary friends per
 * username, while fetchFriends and fetchRequests poll HTTP endpoints, cache replies and schedule
 * follow-up polls on the shared timer.
 */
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
	/**
	 * Assigned by the constructor, so any new FriendManager replaces the one that getInstance
	 * returns.
	 */
	public static FriendManager instance;
	/**
	 * Holds temporary and non-temporary friends alike; the methods that walk or change it lock on
	 * the Vector itself.
	 */
	private Vector friends;
	/**
	 * One-byte payloads for sendFlag and sendSignal; flagTrue and flagOne hold the same value 1
	 * but are separate arrays.
	 */
	private static final byte[] flagTrue, flagTwo, flagOne;
	/**
	 * Pieces of the request URLs built by addFriendBy and fetchFriends.
	 */
	private static final String ADDFRIENDBY = "addfriendby", BYPHONE = "graphname=phone", ACTION = "action=",
			URL_GET_FRIENDS = "momatrix:JASONAPI/GetFriends?lang=",
			MATRIXADDFRIENDBY = "matrix:addfriendby?";
	/**
	 * Counts only non-temporary entries of friends and is pushed to AppState.setFriendCount after
	 * each change, so it can differ from friends.size().
	 */
	private int friendCount = 0;
	public String template, noNameTemplate;
	/**
	 * Last GetFriends reply with ret 0; its "hash" is sent with the next fetch and compared with
	 * the following reply.
	 */
	public MoArray friendsData;
	/**
	 * Suffix of the "CF_" and "CFD_" record names written by fetchFriends.
	 */
	public String cacheKey = null;
	private TimerTask retryTask;
	/**
	 * Runs left for retryTask; while it is above zero, fetchFriends sends isretry=1.
	 */
	private int retryCount;
	/**
	 * Holds the "count" value of the last requests reply, or 0, and is the value setFilter passes
	 * to the contacts tab badge.
	 */
	public int filter = 0;
	/**
	 * Hash from the last requests reply, sent back by fetchRequests; null when that reply had
	 * none.
	 */
	private String hash;
	/**
	 * One-shot task that calls fetchRequests again; each requests reply that reaches the interval
	 * step cancels it and may replace it.
	 */
	private TimerTask intervalTask;
	static {
		flagTrue = new byte[1];
		flagTrue[0] = 1;

		flagTwo = new byte[1];
		flagTwo[0] = 2;

		flagOne = new byte[1];
		flagOne[0] = 1;
	}

	/**
	 * Registering under "mochat" routes those links to openUrl.
	 */
	public FriendManager() {
		friends = new Vector();
		instance = this;
		PageView.registerUrlHandler("mochat", this);
	}

	/**
	 * The constructor stores itself in instance, so the new object's reference need not be kept
	 * here.
	 */
	public synchronized static FriendManager getInstance() {
		if (instance == null)
			new FriendManager();
		return instance;
	}

	/**
	 * Drops each non-temporary friend whose uid is absent from vExist, and temporary friends
	 * always stay. removeFriend shifts later elements down, so i is stepped back to revisit the
	 * same slot. Example: uids 1, 2, 3 with vExist holding 1 and 3; at i = 1 uid 2 is removed, i
	 * drops to 0 and then returns to 1, where uid 3 now sits and is kept.
	 */
	public void removeMissing(Vector vExist) {
		Friend f;
		synchronized (friends) {
			for (int i = 0; i < friends.size(); i++) {
				f = (Friend) friends.elementAt(i);
				if (!f.isTemporary() && findFriend(vExist, f.getUid()) == null) {
					removeFriend(f);
					i--;
				}
			}
		}
	}

	/**
	 * Linear scan by uid that returns the first match or null, holding v's lock for the whole
	 * scan.
	 */
	public static Friend findFriend(Vector v, int i) {
		Friend f;
		synchronized (v) {
			for (int i2 = 0; i2 < v.size(); i2++) {
				f = (Friend) v.elementAt(i2);
				if (f.getUid() == i)
					return f;
			}
			return null;
		}
	}

	/**
	 * Temporary friends count here, unlike in friendCount.
	 */
	public boolean hasFriends() {
		if (!friends.isEmpty())
			return true;
		else
			return false;
	}

	public Friend getFriend(int i) {
		return findFriend(friends, i);
	}

	/**
	 * Matches only non-temporary friends by name through StringUtil.areEqual; when
	 * StringUtil.isEmpty(s) holds, it returns null without scanning.
	 */
	public Friend getFriendByName(String s) {
		if (StringUtil.isEmpty(s))
			return null;
		Friend f;
		synchronized (friends) {
			for (int i = 0; i < friends.size(); i++) {
				f = (Friend) friends.elementAt(i);
				if (!f.isTemporary() && StringUtil.areEqual(f.getName(), s))
					return f;
			}

			return null;
		}
	}

	/**
	 * Tears down what is attached to a chat target. For a Friend it clears item slot 1, where
	 * openFriendChat keeps the conversation, and ends and clears the session in slot 2 that
	 * openProfile stores. A Contact also has its group removed and left in MessageQueue. Chatrooms
	 * are left through ChatManager, and any other object is ignored.
	 */
	public static void clear(Object target) {
		if (target instanceof Friend) {
			Friend f = (Friend) target;
			f.item.setObject((byte) 1, null);
			if (f.item.getObject((byte) 2) != null) {
				SessionActions.getInstance().endSession(f.item.getObject((byte) 2));
				f.item.setObject((byte) 2, null);
			}
			if (target instanceof Contact) {
				Contact c = (Contact) target;
				MessageQueue.getInstance().removeGroup(c);
				MessageQueue.getInstance().leaveGroup(new Long(c.groupId), c.routeKey);
			}
		} else if (target instanceof Chatroom) {
			ChatManager.getInstance().leave((Chatroom) target);
		}
	}

	/**
	 * Sends a raw buffer to the friend's uid through Dispatcher request 1 with promptText; unlike
	 * sendEvent it has no Contact route and no Notifier call.
	 */
	public static void app(Friend f, byte eventType, byte[] buffer, String promptText) {
		Vector v = new Vector();
		v.addElement(new Integer(f.getUid()));
		v.addElement(new Byte(eventType));
		v.addElement(buffer);
		Dispatcher.getInstance().request((byte) 1, v, promptText, 2, null);
	}

	private static void sendEvent(Friend f, byte eventType, Packet receivedPacket, String promptText, Callback callback) {
		Vector v = new Vector();
		// Contacts are addressed by their long groupId through MessageQueue, and other friends by
		// their int id through Dispatcher. The two vectors differ only in that first element.
		if (f instanceof Contact) {
			Contact c = (Contact) f;
			v.addElement(new Long(c.groupId));
			v.addElement(promptText);
			v.addElement(new Byte(eventType));
			v.addElement(receivedPacket);
			MessageQueue.getInstance().request((byte) 46, c.routeKey, v, null, 2, null);
		} else {
			v.addElement(new Integer(f.getUid()));
			v.addElement(promptText);
			v.addElement(new Byte(eventType));
			v.addElement(receivedPacket);
			Dispatcher.getInstance().request((byte) 64, v, null, 2, null);
		}
		// Only event types 0 (sendMessage), 2 (sendBytes) and 5 (sendSignal) reach Notifier, so
		// type 4 from sendFlag does not. The code passed is 64 on both routes.
		if (eventType == 0 || eventType == 5 || eventType == 2)
			Notifier.onSent((byte) 64, v, promptText, callback);
	}

	/**
	 * Request 66 carries the user id, text and type, and nothing is reported to Notifier.
	 */
	public static void sendNotice(Integer userId, String text, byte type) {
		Vector v = new Vector();
		v.addElement(userId);
		v.addElement(text);
		v.addElement(new Byte(type));
		Dispatcher.getInstance().request((byte) 66, v, null, 2, null);
	}

	/**
	 * Request 65; unlike sendNotice, every status is also passed to Notifier.onSent with lan as
	 * the prompt.
	 */
	public static void sendStatus(Friend f, String lan, byte status) {
		Vector v = new Vector();
		v.addElement(new Integer(f.getUid()));
		v.addElement(lan);
		v.addElement(new Byte(status));
		Dispatcher.getInstance().request((byte) 65, v, null, 2, null);
		Notifier.onSent((byte) 65, v, lan, null);
	}

	/**
	 * For a Friend the packet holds tag 0 the text as StringUtil.toBytes gives it, tag 1 the
	 * current time in whole seconds, and tag 3 one byte that is 1 when offLine. For example,
	 * 12,345 ms becomes 12. Chatrooms get only the text bytes through ChatManager, and other
	 * targets are ignored.
	 */
	public void sendMessage(Object at, String text, String promptText, Callback callback, boolean offLine) {
		if (at instanceof Friend) {
			byte[] tags = new byte[] { 0, 1, 3 };
			Object[] objects = new Object[] { StringUtil.toBytes(text), Serializer.intBytes((int) (System.currentTimeMillis() / 1000)),
					new byte[] { offLine ? (byte) 1 : (byte) 0 } };
			Packet p = new Packet(tags, objects);
			sendEvent((Friend) at, (byte) 0, p, promptText, callback);
		} else if (at instanceof Chatroom) {
			ChatManager.getInstance().sendMessage(at, (byte) 0, StringUtil.toBytes(text));
		}

	}

	/**
	 * Same as sendMessage without the offline tag, sent as event type 2 so promptText and callback
	 * reach Notifier; Chatrooms take the buffer directly.
	 */
	public void sendBytes(Object target, byte[] buffer, String promptText, Callback callback) {
		if (target instanceof Friend) {
			byte[] tags = new byte[] { 0, 1 };
			Object[] objects = new Object[] { buffer, Serializer.intBytes((int) (System.currentTimeMillis() / 1000)) };
			Packet p = new Packet(tags, objects);
			sendEvent((Friend) target, (byte) 2, p, promptText, callback);
		} else if (target instanceof Chatroom) {
			ChatManager.getInstance().sendMessage(target, (byte) 2, buffer);
		}
	}

	/**
	 * Contacts are skipped before the Friend check. A flag of 1 sends payload 1 and any other
	 * value sends 2 (flag 0 sends 2), as event type 4 with no prompt.
	 */
	public void sendFlag(Object target, byte flag) {
		if (target instanceof Contact)
			return;
		if (target instanceof Friend) {
			byte[] tags = new byte[] { 0, 1 };
			Object[] objects = new Object[] { flag == 1 ? flagTrue : flagTwo, Serializer.intBytes((int) (System.currentTimeMillis() / 1000)) };
			Packet p = new Packet(tags, objects);
			sendEvent((Friend) target, (byte) 4, p, null, null);
		}
	}

	/**
	 * Event type 5 with the fixed payload 1 and the current seconds; non-Friend targets are
	 * ignored.
	 */
	public void sendSignal(Object target, String promptText, Callback callback) {
		if (target instanceof Friend) {
			byte[] tags = new byte[] { 0, 1 };
			Object[] objects = new Object[] { flagOne, Serializer.intBytes((int) (System.currentTimeMillis() / 1000)) };
			Packet p = new Packet(tags, objects);
			sendEvent((Friend) target, (byte) 5, p, promptText, callback);
		}
	}

	public static void removeTarget(Object target) {
		if (target instanceof Friend) {
			FriendRemover.getInstance();
			FriendRemover.deleteFriend((Friend) target);
		}
	}

	/**
	 * Contacts open their own profile and Chatrooms show their member list. For any other Friend
	 * the homepage opens through SessionActions, with the current slot-2 session passed in and the
	 * returned one stored back so clear can end it later.
	 */
	public static void openProfile(Object target) {
		if (target instanceof Contact) {
			((Contact) target).openProfile();
		} else if (target instanceof Friend) {
			Friend f = (Friend) target;
			String url = new StringBuffer().append("mochat:ViewFriendHomepage?userId=").append(f.getUid()).toString();
			f.item.setObject((byte) 2, SessionActions.getInstance().openAppPage(f.item.getObject((byte) 2), url, true));
		} else if (target instanceof Chatroom)
			ChatManager.getInstance().showMembers((Chatroom) target);
	}

	public static void routeUrl(Object target, String url) {
		if (target instanceof Chatroom) {
			UrlHandler b = PageView.findUrlHandler(url);
			// Chatroom URLs that SessionActions handles reuse the chatroom's session field, and
			// other URLs open through PageView. Non-chatroom targets are ignored.
			if (b == SessionActions.getInstance()) {
				Chatroom f = (Chatroom) target;
				f.session = SessionActions.getInstance().openAppPage(f.session, url, true);
			} else {
				PageView.openLink(url);
			}
		}
	}

	/**
	 * Vector.contains means a friend already present, by equals, is not added, counted or given a
	 * second row. The count is pushed under the lock, and AppState.addRow runs after the lock is
	 * released.
	 */
	public void addFriend(Friend friend) {
		synchronized (friends) {
			if (friends.contains(friend)) return;
				friends.addElement(friend);
			if (!friend.isTemporary())
				friendCount++;
			AppState.getInstance().setFriendCount(friendCount);
		}
		AppState.getInstance().addRow(friend);
	}

	public void removeFriend(Friend friend) {
		synchronized (friends) {
			// The count drops only when the friend was really in the list and is not temporary, so
			// removing an absent friend leaves it unchanged; removeRow is still called.
			if (friends.removeElement(friend) && !friend.isTemporary()) AppState.getInstance().setFriendCount(--friendCount);
		}
		AppState.getInstance().removeRow(friend);
	}

	/**
	 * Null does nothing. Otherwise the list entry and count go without removeRow, and then the
	 * friend's chat is closed.
	 */
	public void dropFriend(Friend friend) {
		if (friend == null)
			return;
		removeFriendSilently(friend);
		friend.onChatClosed();
	}

	// removes friend from the list without the AppState removal callback and
	// without calling friend.onChatClosed()
	public void removeFriendSilently(Friend f) {
		synchronized (friends) {
			friends.removeElement(f);
			if (!f.isTemporary())
				friendCount--;
			AppState.getInstance().setFriendCount(friendCount);
		}
	}

	/**
	 * Request 117 carries only the uid.
	 */
	public static void notifyDeleted(Friend f) {
		Vector v = new Vector();
		v.addElement(new Integer(f.getUid()));
		Dispatcher.getInstance().request((byte) 117, v, null, 0, null);
	}

	/**
	 * Unknown uids do nothing. Without an avatar, a conversation is created and kept in item slot
	 * 1 on every call, and it is opened only when bringToFront is set. With an avatar, that avatar
	 * is opened, again only when bringToFront is set.
	 */
	public void openFriendChat(int targetId, boolean bringToFront, boolean inChat) {
		Friend f = getFriend(targetId);
		if (f == null) {
			return;
		}
		Avatar a = f.getAvatar();
		if (a == null) {
			ScreenHelper.getInstance();
			Object o = ScreenHelper.createConversation(f);
			f.item.setObject((byte) 1, o);
			if (bringToFront) {
				ScreenHelper.getInstance();
				ScreenHelper.openChat(o);
			}
			ScreenHelper.getInstance();
		} else {
			if (bringToFront) {
				ScreenHelper.getInstance();
				ScreenHelper.openChat(a);
			}
		}
	}

	/**
	 * Returns false only when the link lacks the "mochat:" prefix or nothing follows it; any other
	 * link, even an unknown command, counts as handled and returns true.
	 */
	public boolean openUrl(String url) {
		String s = url;
		if (!StringUtil.startsWith(s, "mochat:"))
			return false;
		s = s.substring("mochat:".length());
		if (StringUtil.isEmpty(s))
			return false;

		if (StringUtil.startsWith(s, "StartChat")) {
			// The query must be non-empty, so "StartChat" or "StartChat?" alone does nothing. For
			// "mochat:StartChat?q" the Friend is built from "q". It is added, with item flag bit 3
			// set and the tab bar refreshed, only when its uid is not yet known. The chat is then
			// opened by uid, which finds either the existing friend or the new one.
			if (s.length() > "StartChat?".length()) {
				Friend f = new Friend(s.substring("StartChat?".length()));
				Friend friend = getFriend(f.getUid());
				if (friend == null) {
					f.item.setFlagBit((byte) 3, true);
					addFriend(f);
					AppState.getInstance().tabBar.refreshTab(AppState.getInstance());
				}
				// Searched across the whole remainder, so "inScreen=1" anywhere in the query sets
				// it.
				boolean inChat = StringUtil.indexOf(s, "inScreen=1", 0) >= 0;
				openFriendChat(f.getUid(), true, inChat);
			}
		} else if (StringUtil.startsWith(s, "ShowAddFriend")) {
			FriendSearch.getInstance().showAddFriend();
		} else if (StringUtil.startsWith(s, "AddAsFriend")) {
		}
		return true;
	}

	// status 0..3 maps to filter bits 2, 1, 4, 8; bits 16 and 32 test f.item.hasFlag((byte) 1)
	private static boolean matchesFilter(Friend f, int filter) {
		// Example: status 2 maps to 4, so filter 5 (bits 1 and 4) matches. A status outside 0..3
		// maps to 0 and can match only through bits 16 or 32.
		if (filter == 0)
			return true;
		int match = 0;
		switch (f.item.getInt((byte) 1)) {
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
		if ((filter & 16) != 0 && f.item.hasFlag((byte) 1))
			return true;
		if ((filter & 32) != 0 && !f.item.hasFlag((byte) 1))
			return true;
		return false;
	}

	private static boolean containsFriend(Friend f, MoArray array) {
		// A null array means nothing was selected, so no row is pre-checked.
		if (array == null)
			return false;
		synchronized (array) {
			for (int i = 0; i < array.size(); i++) {
				// Element [1] of each entry must be an Integer. It is compared with
				// f.item.getInt((byte) 0).
				if (f.item.getInt((byte) 0) == ((Integer) array.get(i)[1]).intValue())
					return true;
			}
			return false;
		}
	}

	/**
	 * Rows come from AppState's list items, not the friends field, so only friends with a row can
	 * be picked. A friend is kept when its uid is positive, it is not temporary and not in
	 * toFilterFrom, matchesFilter(f, exclusions) holds (exclusions 0 keeps all), and matchesStatus
	 * holds for a non-zero filter. Entries found in selected start checked. The picker is built
	 * after the lock is released.
	 */
	public void selectFriends(SelectionListener listener, boolean multi, int exclusions, MoArray selected,
			int characterId, Vector toFilterFrom, int filter) {
		Vector matches = new Vector();
		PageView pv = (PageView) AppState.getInstance();
		Object b;
		Friend f;
		ListItem li;
		FriendItem fi;
		// Shadows the friends field; this is the page's row Vector, locked for the scan.
		Vector friends = pv.items;
		synchronized(friends)
		{
			for (int i = 0; i < friends.size(); i++) {
				li = (ListItem) friends.elementAt(i);
				b = li.getContact();
				if (b == null || !(b instanceof Friend))
					continue;
				f = (Friend) b;
				if (f.getUid() > 0 && !f.isTemporary()) {
					if ((toFilterFrom != null && toFilterFrom.contains(f))
							|| !matchesFilter(f, exclusions)) {
						continue;
					}
					if (filter != 0 && !f.matchesStatus(filter)) {
						continue;
					}
					fi = new FriendItem((PageView) null, f.getDisplayName(), "", "", 1, li.getPresenceIcon(), null);
					fi.rightImage = li.getPhoto();
					fi.setPayload((Object) f);
					if (containsFriend(f, selected))
						fi.setChecked(true);
					matches.addElement(fi);
				}
			}
		}
		FriendPicker self = new FriendPicker(listener,
				Localizer.get(multi ? "Select Friends" : "Select a Friend"), matches, false, multi, -1,
				false, false, characterId);
		self.beforeShow();
	}

	/**
	 * On selection, each picked friend's toMoArray goes into one MoArray. endScript runs first.
	 * The frame's count is then set to value, and the result goes into arraySlots[0], or its
	 * string form into stringSlots[0] when asArray is false. Only after that does run resume the
	 * script.
	 */
	public void chooseFriends(boolean multi, int exclusions, MoArray selected, final ScriptRunner task,
			final int value, final boolean asArray) {
		selectFriends(new SelectionListener() {
			public void onSelected(Vector selected) {
				FriendItem li;
				MoArray array = new MoArray();
				Friend f;
				for (int i = 0; i < selected.size(); i++) {
					li = (FriendItem) selected.elementAt(i);
					f = (Friend) li.getPayload();
					array.add(f.toMoArray());
				}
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


	/**
	 * Each entry's element [1] must be a MoArray carrying an "id". Returns the first entry whose
	 * id equals the uid, or null. Synchronizing on a null array throws NullPointerException, so
	 * callers must pass one.
	 */
	private static MoArray findArrayById(MoArray array, int id)
	{
		MoArray moarray;
		synchronized(array)
		{
		    for(int i = 0; i < array.size(); i++)
		    {
		        moarray = (MoArray)array.get(i)[1];
		        if(id == MoArray.intOf(moarray.getByKey("id")))
		            return moarray;
		    }

		    return null;
		}
	}

	
	/**
	 * Only friends whose uid has an entry in whitelist are offered. That entry supplies the row's
	 * second-line and right-side text, an optional "flags" value whose bit (flags & 1) pre-checks
	 * the row, and a "rightSideImage" name looked up in the caller's pv. Anything but an
	 * ImageSprite there falls back to the row photo. The selection is handed back as uid Integers
	 * in arraySlots[0] with count set to valueIndex.
	 */
	public void pickFriends(final PageView pv, boolean multi, MoArray whitelist, final ScriptRunner task, final int valueIndex) {
		Vector matches = new Vector();
		// pv_ is AppState's list and supplies the rows; pv is used only to look up images.
		PageView pv_ = (PageView) AppState.getInstance();
		ListItem li;
		Friend f;
		FriendItem fi;
		Object b;
		MoArray array;
		Vector friends = pv_.items;
		synchronized(friends)
		{
			for (int i = 0; i < friends.size(); i++) {
				li = (ListItem) friends.elementAt(i);
				b = li.getContact();
				if (b == null || !(b instanceof Friend))
					continue;
				f = (Friend) b;
				if (f.getUid() > 0 && !f.isTemporary() && (array = findArrayById(whitelist, f.getUid())) != null) {
					Asset asset;
					int flags = 0;
					if (array.containsKey("flags"))
						flags = MoArray.intOf(array.getByKey("flags"));
					fi = new FriendItem((PageView) null, f.getDisplayName(), MoArray.textOf(array.getByKey("secondLineText")),
							MoArray.textOf(array.getByKey("rightSideText")), 2, li.getPresenceIcon(),
							null);
					asset = pv.findItem(MoArray.textOf(array.getByKey("rightSideImage")));
					if (asset instanceof ImageSprite)
						fi.rightImage = ((ImageSprite) asset).image;
					else
						fi.rightImage = li.getPhoto();
					fi.setPayload((Object) f);
					if ((flags & 1) != 0)
						fi.setChecked(true);
					matches.addElement(fi);
				}
			}
		}
		SelectionListener selectionListener = new SelectionListener() {
			public void onSelected(Vector selected) {
				FriendItem li;
				Friend f;
				MoArray array = new MoArray();
				for (int i = 0; i < selected.size(); i++) {
					li = (FriendItem) selected.elementAt(i);
					f = (Friend) li.getPayload();
					array.add(new Integer(f.getUid()));
				}
				task.endScript();
				task.frame.count = valueIndex;
				task.frame.arraySlots[0] = array;
				task.run();

			}
		};
		FriendPicker selection = new FriendPicker(selectionListener, Localizer.get(multi
				? "Select Friends"
				: "Select a Friend"), matches, false, multi, -1, false, false);
		selection.beforeShow();
	}

	/**
	 * Compares MoArray.intOf of each element with id; array must be non-null for the lock.
	 */
	private static boolean containsId(MoArray array, int id) {
		synchronized (array) {
			for (int i = 0; i < array.size(); i++) {
				if (MoArray.intOf(array.get(i)) == id)
					return true;
			}
			return false;
		}
	}

	/**
	 * Works like pickFriends with the test inverted: any friend whose uid is in blacklist is left
	 * out, and the single array supplies the same texts and image for every row. No row starts
	 * checked. The callback's local array shadows this parameter.
	 */
	public void pickFriendsWithExtra(final PageView pv, boolean multi, MoArray blacklist, MoArray array,
			final ScriptRunner task, final int valueIndex) {
		Vector matches = new Vector();
		PageView pv_ = (PageView) AppState.getInstance();
		ListItem li;
		Friend f;
		FriendItem fi;
		Object b;
		Vector friends = pv_.items;
		synchronized (friends) {

			for (int i = 0; i < friends.size(); i++) {
				li = (ListItem) friends.elementAt(i);
				b = li.getContact();
				if (b == null || !(b instanceof Friend))
					continue;
				f = (Friend) b;
				if (f.getUid() > 0 && !f.isTemporary() && !containsId(blacklist, f.getUid())) {
					Asset asset;
					fi = new FriendItem((PageView) null, f.getDisplayName(), MoArray.textOf(array.getByKey("secondLineText")),
							MoArray.textOf(array.getByKey("rightSideText")), 2, li.getPresenceIcon(),
							null);
					asset = pv.findItem(MoArray.textOf(array.getByKey("rightSideImage")));
					if (asset instanceof ImageSprite)
						fi.rightImage = ((ImageSprite) asset).image;
					else
						fi.rightImage = li.getPhoto();
					fi.setPayload((Object) f);
					matches.addElement(fi);
				}
			}
		}
		SelectionListener selectionListener = new SelectionListener() {
			public void onSelected(Vector selected) {
				FriendItem li;
				Friend f;
				MoArray array = new MoArray();
				for (int i = 0; i < selected.size(); i++) {
					li = (FriendItem) selected.elementAt(i);
					f = (Friend) li.getPayload();
					array.add(new Integer(f.getUid()));
				}
				task.endScript();
				task.frame.count = valueIndex;
				task.frame.arraySlots[0] = array;
				task.run();

			}
		};
		FriendPicker selection = new FriendPicker(selectionListener, Localizer.get(multi
				? "Select Friends"
				: "Select a Friend"), matches, false, multi, -1, false, false);
		selection.beforeShow();
	}

	

	/**
	 * Non-temporary friends in list order, each as its toMoArray, collected into a new MoArray
	 * under the lock.
	 */
	public MoArray getVisibleFriends() {
		Friend f;
		MoArray array = new MoArray();
		synchronized (friends) {
			for (int i = 0; i < friends.size(); i++) {
				f = (Friend) friends.elementAt(i);
				if (!f.isTemporary())
					array.add(f.toMoArray());
			}
		}
		return array;
	}

	/**
	 * Same selection as getVisibleFriends, giving uid Integers only.
	 */
	public MoArray getVisibleIds() {
		Friend f;
		MoArray array = new MoArray();
		synchronized (friends) {
			for (int i = 0; i < friends.size(); i++) {
				f = (Friend) friends.elementAt(i);
				if (!f.isTemporary())
					array.add(new Integer(f.getUid()));
			}
		}
		return array;
	}

	/**
	 * The record is named "FLS_" plus the username and holds an int count followed by that many
	 * Friend records, which is the layout load reads back. Any exception is only logged, and one
	 * raised before RecordStore2.write leaves the stored record as it was.
	 */
	public void save() {
		byte[] b;
		try {
			Friend friend;
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			synchronized (friends) {
				// Visible friends are counted first because the count is written ahead of the
				// records, and load reads exactly that many. Hidden friends (isTemporary) are not
				// persisted.
				int c = 0;
				for (int i = 0; i < friends.size(); i++) {
					friend = (Friend) friends.elementAt(i);
					if (!friend.isTemporary())
						c++;
				}
				Serializer.writeInt(byteArrayOutputStream, c);
				for (int i = 0; i < friends.size(); i++) {
					friend = (Friend) friends.elementAt(i);
					if (!friend.isTemporary())
						friend.write(byteArrayOutputStream);
				}
			}
			b = Serializer.toByteArray(byteArrayOutputStream);
			RecordStore2.write("FLS_" + MORANGE.midlet.username, b);
		} catch (Exception ex) {
			MORANGE.log("CI.OE: " + ex);
		}
	}

	private static void load() {
		// setUpdatesEnabled(false) and (true) bracket the load. The second sits outside the try, so
		// it runs even after a failed read.
		AppState.getInstance().setUpdatesEnabled(false);
		ByteArrayInputStream byteArrayInputStream;
		try {

			byteArrayInputStream = new ByteArrayInputStream(RecordStore2.read("FLS_"
					+ MORANGE.midlet.username));
			int friendsSize = Serializer.readInt(byteArrayInputStream);
			// Friends already in memory by uid keep their current object; only new ones are added
			// and then marked offline. If a read fails midway, the friends added so far stay.
			for (int i = 0; i < friendsSize; i++) {
				Friend f = new Friend(byteArrayInputStream);
				Friend mf = getInstance().getFriend(f.getUid());
				if (mf == null) {
					getInstance().addFriend(f);
					f.markOffline();
				}
			}
		} catch (Exception ex) {
			MORANGE.log("CI.BFS: " + ex);
		}
		AppState.getInstance().setUpdatesEnabled(true);
	}

	/**
	 * Public entry to the static load; it adds to the current list without clearing it first.
	 */
	public void reload() {
		load();
	}

	/**
	 * Both requests are enqueued at once, and their replies are handled independently.
	 */
	public void refresh() {
		fetchFriends();
		fetchRequests();
	}

	/**
	 * Only keys present in the reply overwrite a template; missing keys keep the earlier value,
	 * and null input is ignored.
	 */
	private void applySettings(MoArray array) {
		if (array == null)
			return;
		if (array.containsKey("no_name_template"))
			noNameTemplate = MoArray.textOf(array.getByKey("no_name_template"));
		if (array.containsKey("template"))
			template = MoArray.textOf(array.getByKey("template"));
	}

	/**
	 * A reply without "friends" yields an empty Vector; otherwise each element becomes one
	 * FriendRecord, in order.
	 */
	private static Vector parseFriends(MoArray array) {
		Vector vFriends = new Vector();
		if (!array.containsKey("friends"))
			return vFriends;
		MoArray friendsArray = MoArray.arrayOf(array.getByKey("friends"));
		for (int i = 0; i < friendsArray.size(); i++)
			vFriends.addElement(new FriendRecord(MoArray.arrayOf(friendsArray.get(i))));
		return vFriends;
	}

	public void fetchFriends() {
		HttpClient client = new HttpClient();
		client.setTimeout(HttpClient.DEFAULT_TIMEOUT);

		ResponseListener listener = new ResponseListener() {
			// A null body is treated as empty text. A reply without "ret" changes nothing,
			// including settings and retries.
			public void onStart() {} public void onResponse(Object request, BrowserPage page, byte[] data) { String responseBody = data == null ? "" : StringUtil.fromBytes(data);
				MoArray array = new MoArray(responseBody);
				if (!array.containsKey("ret"))
					return;

				// Templates are taken from every reply that carries "ret", whether or not it
				// succeeded.
				applySettings(array);
				if (MoArray.intOf(array.getByKey("ret")) == 0) {
					// The list is re-parsed only when the new reply has a "hash" that differs from
					// the stored one. For example, stored "h1" and new "h1" skip parsing, but
					// friendsData is still replaced. A reply without "hash" never updates the
					// friend list.
					String oldHash = "";
					if (friendsData != null) {
						if (friendsData.containsKey("hash"))
							oldHash = StringUtil.nonNull(MoArray.textOf(friendsData.getByKey("hash")));
					}
					friendsData = array;
					if (array.containsKey("hash") && !oldHash.equals(MoArray.textOf(array.getByKey("hash")))) {
						if (array.containsKey("friends")) {
							Vector friends = parseFriends(array);
							// friendsData is the same object as array, so removing "friends" here
							// also drops it from the stored reply and from the "CF_" text written
							// below.
							array.removeKey("friends");
							try {
								ByteArrayOutputStream serializer = new ByteArrayOutputStream();
								// Same layout as save: an int count, then each FriendRecord.
								Serializer.writeInt(serializer, friends.size());
								for (int i = 0; i < friends.size(); i++) {
									((FriendRecord) friends.elementAt(i)).write(serializer);
								}
								byte[] bb = Serializer.toByteArray(serializer);
								RecordStore2.write("CFD_" + cacheKey, bb);
							} catch (Exception ex) {
								MORANGE.log("CI.LCFS: " + ex);
							}
							AppState.getInstance().setAddressFriends(friends);
						}
					}
					// Written on every ret 0 reply, whether or not it was parsed.
					RecordStore2.write("CF_" + cacheKey, StringUtil.toBytes(array.toString()));
				} else {
					// A failed reply drives retries only when it has both "retry" and
					// "retry_interval". A retry below 0 leaves things as they are, and 0 cancels
					// any running retryTask. A positive count with a positive interval replaces
					// the task with one that repeats every interval seconds. Example: retry 3 and
					// interval 30 fire at 30, 60 and 90 s, and the third run cancels the task.
					if (array.containsKey("retry_interval") && array.containsKey("retry")) {
						int retryTimes = MoArray.intOf(array.getByKey("retry"));
						if (retryTimes < 0)
							return;
						if (retryTimes == 0) {
							if (retryTask != null)
								retryTask.cancel();
							return;
						}
						if (retryTimes > 0) {
							int interval = MoArray.intOf(array.getByKey("retry_interval"));
							if (interval <= 0)
							{
								return;
							}
							retryCount = retryTimes;
							if (retryTask != null) retryTask.cancel(); retryTask = new TimerTask() {
								public void run() {
									if (!MORANGE.midlet.isIdle)
										fetchFriends();
									// Counted down after the fetch, so every retried request still
									// sees retryCount above 0 and sends isretry=1. Runs made while
									// the midlet is idle skip the fetch but still count.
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
			if (friendsData.containsKey("hash"))
				fHash = MoArray.textOf(friendsData.getByKey("hash"));
		}
		// isretry=1 is sent while retry runs remain. The stored hash is appended only when
		// StringUtil.isEmpty(fHash) is false.
		String url = new StringBuffer().append(URL_GET_FRIENDS).append(StringUtil.urlEncode(StringUtil.language))
				.append("&caps=")
				.append(StringUtil.urlEncode(String.valueOf(MORANGE.caps)))
				.append("&domain=")
				.append(StringUtil.urlEncode(MORANGE.midlet.PARTNER_DOMAIN))
				.append("&isretry=")
				.append(retryCount > 0 ? "1" : "0")
				.append("&userAgent=")
				.append(StringUtil.urlEncode(MORANGE.midlet.USER_AGENT))
				.append(
						StringUtil.isEmpty(fHash) ? "" : new StringBuffer().append("&hash=").append(
								StringUtil.urlEncode(fHash)).toString()).toString();
		HttpRequest request = new HttpRequest("", url, null, listener);
		client.enqueue(request);
	}

	/**
	 * hash becomes the reply's value or null, and filter becomes its "count" or 0. When a "key" is
	 * present, "<key>_alert" is saved as "1" if setFilter returned true and "0" otherwise. A
	 * failure of that save is only logged, while any other exception resets filter to 0 and hash
	 * to null.
	 */
	private void saveHashAndCount(MoArray array) {
		if (array == null)
			return;
		try {
			hash = array.containsKey("hash") ? MoArray.textOf(array.getByKey("hash")) : null;
			boolean filterChanged = setFilter(array.containsKey("count") ? MoArray.intOf(array.getByKey("count")) : 0);
			if(!array.containsKey("key"))
				return;
			try
			{

				DbStore.save(MoArray.textOf(array.getByKey("key")) + "_alert",
						filterChanged ? "1" : "0");
				return;
			}catch(Exception e) { MORANGE.log("CI.URCAH: " + e); }
		} catch (Exception e) {
			setFilter(0);
			hash = null;
		}
		return;
	}

	/**
	 * Stores the whole reply text under its "key" and, when "count" is present, the count under
	 * "<key>_count". The two saves have separate try blocks, so the second is attempted even if
	 * the first fails. Without "key" nothing is stored.
	 */
	private static void saveFriendsRecord(MoArray array) {
		if (array.containsKey("key")) {
			try {
				DbStore.save(MoArray.textOf(array.getByKey("key")), array.toString());
			} catch (Exception ex) {
				MORANGE.log("CI.PMDFR1: " + ex);
			}
			if (array.containsKey("count")) {
				try {
					DbStore.save(MoArray.textOf(array.getByKey("key")) + "_count", String.valueOf(MoArray.intOf(array.getByKey("count"))));
				} catch (Exception ex) {
					MORANGE.log("CI.PMDFR2: " + ex);
				}
			}
		}
	}

	/**
	 * Returns whatever contactsTab.setBadge returns for the new value.
	 */
	public boolean setFilter(int i) {
		filter = i;
		return AppState.getInstance().contactsTab.setBadge(filter);
	}

	public void fetchRequests() {
		HttpClient client = new HttpClient();
		client.setTimeout(HttpClient.DEFAULT_TIMEOUT);

		ResponseListener listener = new ResponseListener() {
			// A reply without "ret" changes no state and schedules no new poll.
			public void onStart() {} public void onResponse(Object request, BrowserPage page, byte[] data) { String responseBody = data == null ? "" : StringUtil.fromBytes(data);
				MoArray array = new MoArray(responseBody);
				if (!array.containsKey("ret"))
					return;
				if (MoArray.intOf(array.getByKey("ret")) == 0) {
					// An omitted reply returns before the interval step, so the current
					// intervalTask is neither cancelled nor replaced.
					if (array.containsKey("omitted") && MoArray.intOf(array.getByKey("omitted")) == 1)
						return;
					// The record is stored first, then the hash and badge, and the layout is
					// redone last.
					saveFriendsRecord(array);
					saveHashAndCount(array);
					AppState.getInstance().relayout();
				}
				// Reached for any ret value except an omitted success. The old task is cancelled,
				// and a new one-shot poll is set only for an interval above 60 seconds. For
				// example, 120 polls again after 120,000 ms, while 60 or a missing interval leaves
				// no poll scheduled.
				if (intervalTask != null)
					intervalTask.cancel();
				if (array.containsKey("interval")) {
					int interval = MoArray.intOf(array.getByKey("interval"));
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

		// The hash kept by saveHashAndCount is sent back. It is left out when StringUtil.isEmpty(fHash)
		// holds.
		String fHash = hash;
		String url = new StringBuffer().append("req:getReqs").append("?domain=").append(
				StringUtil.urlEncode(MORANGE.midlet.PARTNER_DOMAIN)).append("&lan=").append(
				StringUtil.urlEncode(StringUtil.language)).append("&userAgent=").append(
				StringUtil.urlEncode(MORANGE.midlet.USER_AGENT)).append(
				StringUtil.isEmpty(fHash) ? "" : new StringBuffer().append("&hash=").append(
						StringUtil.urlEncode(fHash)).toString()).toString();
		HttpRequest request = new HttpRequest("", url, null, listener);
		client.enqueue(request);
	}

	/**
	 * Looks up a user by phone number. mobileNumber is sent as the username, and userName is used
	 * only for the SMS invite offered when nobody is found.
	 */
	public void addFriendBy(final String mobileNumber, final String userName) {
		HttpClient client = new HttpClient();
		client.setTimeout(HttpClient.DEFAULT_TIMEOUT);

		ResponseListener listener = new ResponseListener() {
			public void onStart() {} public void onResponse(Object request, BrowserPage page, byte[] data) { String responseBody = data == null ? "" : StringUtil.fromBytes(data);
				// The Processing panel opened before the request is dismissed first, so every
				// reply clears it, even one without "ret".
				SmartCanvas.manager.shownCanvas.dismissAll();
				MoArray array = new MoArray(responseBody);
				if (!array.containsKey("ret"))
					return;
				if (MoArray.intOf(array.getByKey("ret")) != 0) {
					SmartCanvas.manager.shownCanvas.openPanel(new StringBuffer().append(
							Localizer.get("Failed.")).append(" ").append(
							Localizer.get("Please try again later.")).toString(),
							1);
					return;
				}
				if (!array.containsKey("added"))
					return;
				// added 0 offers an SMS invite with Yes and No items, 1 confirms that the request
				// was sent, 2 reports that the friend is already listed, and 3 that the number is
				// the user's own. Any other value shows nothing.
				switch (MoArray.intOf(array.getByKey("added"))) {
				case 0: {

					final MenuItem yesItem = new MenuItem(0, "Yes",
							1, 0, null);
					final MenuItem noItem = new MenuItem(0, "No", 1, 1,
							null);
					Vector items = new Vector();
					items.addElement(yesItem);
					items.addElement(noItem);
					// Only the Yes item triggers the invite; any other command does nothing here.
					CommandListener listener = new CommandListener() {
						public void commandAction(Command c, Displayable d) {
							if (c == yesItem)
								FriendSearch.inviteBySms(mobileNumber, userName);
						}
					};
					SmartCanvas.manager.shownCanvas.showCommandsWithListener(
							new StringBuffer().append(Localizer.get("No friend found.")).append(" ").append(
									Localizer.get("Invite by SMS")).append("?").toString(), listener, items, 0);
					break;
				}
				case 1:
					SmartCanvas.manager.shownCanvas.openPanel(new StringBuffer().append(
							Localizer.get("Request has been sent to")).append(" ").append(
							mobileNumber).toString(), 1);
					break;
				case 2:
					SmartCanvas.manager.shownCanvas.openPanel(Localizer
							.get("This friend is already in your list."), 1);
					break;
				case 3:
					SmartCanvas.manager.shownCanvas.openPanel(new StringBuffer().append(
							Localizer.get("It's yourself")).append("!").toString(), 1);
					break;
				}
			}
		};
		SmartCanvas.manager.shownCanvas.openDefaultPanel(new StringBuffer().append(
				Localizer.get("Processing")).append("...").toString());
		// The query, behind the "matrix:" scheme, carries in order the action, domain, graph name,
		// username, user agent, and the account id as monetid.
		String url = new StringBuffer().append(MATRIXADDFRIENDBY).append(ACTION).append(ADDFRIENDBY).append(
				"&domain=").append(StringUtil.urlEncode(MORANGE.midlet.PARTNER_DOMAIN)).append("&").append(
				BYPHONE).append("&username=").append(StringUtil.urlEncode(mobileNumber)).append("&").append(
				"userAgent=").append(StringUtil.urlEncode(MORANGE.midlet.USER_AGENT)).append("&").append(
				"monetid=").append(StringUtil.urlEncode(String.valueOf(Dispatcher.getInstance().account.getId())))
				.toString();
		HttpRequest httpRequest = new HttpRequest("", url, null, listener);
		client.enqueue(httpRequest);

	}

}
