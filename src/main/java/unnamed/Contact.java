package unnamed;

import java.util.Vector;

/** A group: a Friend with a long id, its members and the key of its service (MessageQueue type 46). */
public class Contact extends Friend {
	public long a_10;
	/** The group service's route key. */
	public String a_2;
	/** 0 until the group is joined; Avatar then asks to log in. */
	public int authState = 1;
	public String login = "Please join the group first.";
	public boolean inviteAllowed = true;
	/** Members (Friends, also those not in the friend list). */
	public Vector members = new Vector();

	public Contact(long id, String name, String route) {
		super(0, name);
		a_10 = id;
		a_2 = route;
		a.setInt((byte) 1, 1);
	}

	/** Opens the group's page. */
	public void d() {
		PageView.a_23("moapp:mochat:ShowGroup?groupId=" + a_10);
	}

	public boolean a_8() {
		return inviteAllowed;
	}

	public Friend a_6(int uid) {
		Friend f = FriendManager.findFriend(members, uid);
		if (f == null)
			f = FriendManager.getInstance().getFriend(uid);
		return f;
	}

	public String a() {
		return d_3();
	}

	public boolean equals(Object o) {
		return o instanceof Contact && ((Contact) o).a_10 == a_10;
	}

	public int hashCode() {
		return (int) a_10;
	}
}
