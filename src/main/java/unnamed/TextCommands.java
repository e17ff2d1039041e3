package unnamed;

import java.util.Vector;

/** Broadcast: sends one text to each friend picked from the list. */
public final class TextCommands implements SelectionListener {

	private static TextCommands instance;

	private String text;

	public static synchronized TextCommands a_24() {
		if(instance==null) {
			instance=new TextCommands();
		}
		return instance;
	}

	public final void a_28(String text) {
		this.text=text;
		FriendManager.getInstance().selectFriends(this, true, 0, null, -1, null, 0);
	}

	public final void a_(Vector selected) {
		for(int i=0; i<selected.size(); i++) {
			Friend friend=(Friend)((FriendItem)selected.elementAt(i)).a();
			FriendManager.getInstance().sendMessage(friend, text, Serializer.a(), null, false);
		}
	}
}
