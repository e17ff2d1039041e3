package unnamed;

/** Opens conversations that FriendManager asks for. */
public final class ScreenHelper {

	private static final ScreenHelper instance=new ScreenHelper();

	public static ScreenHelper getInstance() {
		return instance;
	}

	/** A new conversation with the friend, for the friend's row in the main list. */
	public static Object createConversation(Friend friend) {
		ListItem item=AppState.getInstance().getRow(friend);
		if(item==null) {
			return null;
		}
		return new Avatar(item);
	}

	public static void openChat(Object screen) {
		if(screen instanceof Avatar) {
			openChat((Avatar)screen);
		}
	}

	public static void openChat(Avatar avatar) {
		avatar.openChat();
	}

	/** Forgets the conversation kept in the contact's chat slot. */
	public final void remove(Object contact) {
		if(contact instanceof Friend) {
			((Friend)contact).item.setObject((byte)1, null);
		}
	}
}
