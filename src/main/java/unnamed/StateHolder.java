/*
 * Exposes a byte state, plus reset and clear operations.
 */
package unnamed;

public interface StateHolder {

	byte getState();

	void reset();

	void clear();
}
