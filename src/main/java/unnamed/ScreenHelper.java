package unnamed;

/** Opens conversations that FriendManager asks for. */
public final class ScreenHelper {

	private static final ScreenHelper instance=new ScreenHelper();

	public static ScreenHelper a() {
		return instance;
	}

	/** A new conversation with the friend, for the friend's row in the main list. */
	public static Object a(Friend friend) {
		ListItem item=AppState.a_32().a(friend);
		if(item==null) {
			return null;
		}
		return new Avatar(item);
	}

	public static void b(Object screen) {
		if(screen instanceof Avatar) {
			b((Avatar)screen);
		}
	}

	public static void b(Avatar avatar) {
		avatar.openChat();
	}

	/** Forgets the conversation kept in the contact's chat slot. */
	public final void remove(Object contact) {
		if(contact instanceof Friend) {
			((Friend)contact).a.a((byte)1, null);
		}
	}
}
