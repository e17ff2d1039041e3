/*
 * Invites chosen friends into a group. inviteFriends stores the group and opens the friend picker,
 * which reports back through onSelected. onSelected sends one type-48 request per chosen friend,
 * built from the stored group's id and route key.
 */
package unnamed;

import java.util.Vector;

/** Invites friends into a group (group service type 48 [group id, user id]). */
public final class InviteManager implements SelectionListener {
	private static final InviteManager instance = new InviteManager();
	private Contact group;

	public static InviteManager getInstance() {
		return instance;
	}

	public void inviteFriends(Contact c) {
		// onSelected reads this field, so it must be set before the picker can report a selection.
		group = c;
		FriendManager.getInstance().selectFriends(this, true, 0, null, -1, c.members, 0);
	}

	public void onSelected(Vector selected) {
		for (int i = 0; i < selected.size(); i++) {
			Friend f = (Friend) ((FriendItem) selected.elementAt(i)).getPayload();
			Vector v = new Vector();
			v.addElement(new Long(group.groupId));
			v.addElement(new Integer(f.getUid()));
			MessageQueue.getInstance().request((byte) 48, group.routeKey, v, null, 2, null);
		}
	}
}
