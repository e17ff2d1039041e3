package unnamed;

import Main.MORANGE;

/** "Add friend": asks for a user name or phone number and sends the request; SMS invites. */
public final class FriendSearch implements ResultListener {
	private static FriendSearch instance;

	public static FriendSearch getInstance() {
		if (instance == null)
			instance = new FriendSearch();
		return instance;
	}

	public void showAddFriend() {
		TextEntryBox box = new TextEntryBox(Localizer.get("Add Friend"), "", 64);
		box.setResultReceiver(this);
	}

	public void onSubmitText(String text, Object context) {
		if (!StringUtil.isEmpty(text))
			FriendManager.getInstance().addFriendBy(text.trim(), text.trim());
	}

	/** Invites by SMS, after the phone's Yes/No question. */
	public static void inviteBySms(String mobile, String userName) {
		new SmsSender().send(null, mobile, Localizer.get("Join me on") + " " + MORANGE.midlet.getAppProperty("MIDlet-Name"),
				false, MORANGE.midlet.username, -1, false, true);
	}
}
