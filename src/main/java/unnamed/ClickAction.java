package unnamed;

/** Payload of a chat row that runs an action when the row is clicked. */
public interface ClickAction {
	void onClick();
}
