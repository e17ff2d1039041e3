package unnamed;

/** Asks for data that is not loaded yet. */
public interface Refreshable {
	void refreshFriend();
}
