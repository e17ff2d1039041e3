/*
 * Receiver of named events and commands with arguments, and numbered actions.
 */
package unnamed;

public interface Event {

	void onEvent(String name, Object[] args);

	void onCommand(String name, Object[] args);

	void onAction(int action, Object target);
}
