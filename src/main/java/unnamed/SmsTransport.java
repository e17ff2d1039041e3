package unnamed;

/** Delivers the SMS that arrive on a port to a listener. */
public interface SmsTransport {

	public void register(String port, SmsListener listener);
}
