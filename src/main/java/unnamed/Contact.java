package unnamed;

import java.util.Vector;

/** A group: a Friend with a long id, its members and the key of its service (MessageQueue type 46). */
public class Contact extends Friend {
	public long groupId;
	/** The group service's route key. */
	public String routeKey;
	/** 0 until the group is joined; Avatar then asks to log in. */
	public int authState = 1;
	public String login = "Please join the group first.";
	public boolean inviteAllowed = true;
	/** Members (Friends, also those not in the friend list). */
	public Vector members = new Vector();

	public Contact(long id, String name, String route) {
		super(0, name);
		groupId = id;
		routeKey = route;
		item.setInt((byte) 1, 1);
	}

	/** Opens the group's page. */
	public void openProfile() {
		PageView.openLink("moapp:mochat:ShowGroup?groupId=" + groupId);
	}

	public boolean isInviteAllowed() {
		return inviteAllowed;
	}

	public Friend getMember(int uid) {
		Friend f = FriendManager.findFriend(members, uid);
		if (f == null)
			f = FriendManager.getInstance().getFriend(uid);
		return f;
	}

	public String getDisplayName() {
		return getName();
	}

	public boolean equals(Object o) {
		return o instanceof Contact && ((Contact) o).groupId == groupId;
	}

	public int hashCode() {
		return (int) groupId;
	}
}
