package unnamed;

/** Reads the whole address book on a thread of its own; null where the phone has no PIM. */
public final class ContactService implements ContactRequest, Runnable {

	private ContactResult result;
	private Object monitor;

	public static ContactRequest getRequest() {
		try {
			Class.forName("javax.microedition.pim.PIM");
			return new ContactService();
		} catch (Throwable e) {
			return null;
		}
	}

	public void query(ContactResult result, Object monitor) {
		this.result = result;
		this.monitor = monitor;
	}

	public boolean hasPending() {
		return result != null;
	}

	public void start() {
		new Thread(this).start();
	}

	public void run() {
		result.records = ContactStore.readAll();
		synchronized (monitor) {
			monitor.notifyAll();
		}
	}
}
