package unnamed;

/**
 * Delivery states a peer reports for a sent message. Only the first byte of each array is the
 * state that ChatCanvas.updateTransferState compares; the server sends the same bytes.
 */
public final class TransferEvents {
	/** Delivered to the peer's phone. */
	public static final byte[] DELIVERED={1};
	/** Read by the peer; final. */
	public static final byte[] READ={2};
}
