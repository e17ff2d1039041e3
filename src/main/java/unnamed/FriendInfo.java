/*
 * Contract for something that takes a timestamp and reports whether it is a service.
 */
package unnamed;

public interface FriendInfo {

	void setTimestamp(long time);

	boolean isService();
}
