/*
 * A request that can be cancelled and reports its URL and open state.
 */
package unnamed;

public interface Request {

	void cancel();

	String getUrl();

	boolean isOpen();
}
