/*
 * A callback that takes a result's id, text and one-byte code.
 */
package unnamed;

public interface ReplyListener {

	void onResult(String id, String text, byte code);
}
