package unnamed;

/** What the keep-alive timer pings through. */
public interface HeartbeatTarget {

	void sendPing();
}
