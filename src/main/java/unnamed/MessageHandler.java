/*
 * Callback that takes bytes tagged with a source and reports whether it is active.
 */
package unnamed;

public interface MessageHandler {

	void handle(String source, byte[] data);

	boolean isActive();
}
