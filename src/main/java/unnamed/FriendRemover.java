package unnamed;

import java.util.Vector;

/** Changes to the friend list that the server keeps: block, unblock and delete (friend service 67). */
public final class FriendRemover {
	private static final FriendRemover instance = new FriendRemover();

	private FriendRemover() {
	}

	public static FriendRemover getInstance() {
		return instance;
	}

	/** Deletes the friend, here and on the server. */
	public static void deleteFriend(Friend f) {
		change(f, (byte) 3);
		FriendManager.getInstance().removeFriend(f);
		FriendManager.getInstance().save();
	}

	/** op 1 block, 2 unblock, 3 delete. */
	public static void change(Friend f, byte op) {
		Vector v = new Vector();
		v.addElement(new Integer(f.getUid()));
		v.addElement(new Byte(op));
		Dispatcher.getInstance().request((byte) 67, v, null, 2, null);
	}
}
