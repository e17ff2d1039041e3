package unnamed;

/**
 * Incoming SMS callbacks, split by payload type.
 */
public interface SmsListener {
	
	/**
	 * Notifies of an incoming text SMS.
	 */
	public void onTextSmsReceived(String address, String content);
	/**
	 * Notifies of an incoming binary SMS.
	 */
	public void onBinarySmsReceived(String address, byte[] content);
	
}
