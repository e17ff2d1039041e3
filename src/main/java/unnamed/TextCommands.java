/*
 * Keeps one shared instance that carries the text between two calls: broadcast stores it and opens
 * the friend picker with this object as listener, then onSelected sends that stored text to each
 * picked friend, each under a fresh id.
 */
package unnamed;

import java.util.Vector;

/** Broadcast: sends one text to each friend picked from the list. */
public final class TextCommands implements SelectionListener {

	private static TextCommands instance;

	private String text;

	public static synchronized TextCommands getInstance() {
		if(instance==null) {
			instance=new TextCommands();
		}
		return instance;
	}

	public final void broadcast(String text) {
		this.text=text;
		FriendManager.getInstance().selectFriends(this, true, 0, null, -1, null, 0);
	}

	public final void onSelected(Vector selected) {
		for(int i=0; i<selected.size(); i++) {
			Friend friend=(Friend)((FriendItem)selected.elementAt(i)).getPayload();
			FriendManager.getInstance().sendMessage(friend, text, Serializer.nextId(), null, false);
		}
	}
}
