package unnamed;

/**
 * A read of the phone's address book. query names where the records go and what to notify;
 * when hasPending is true the caller waits on the monitor after start.
 */
public interface ContactRequest {

	public void query(ContactResult result, Object monitor);

	public boolean hasPending();

	public void start();
}
