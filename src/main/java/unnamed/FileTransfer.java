package unnamed;

/** Payload of a chat row for a file being sent or received. */
public interface FileTransfer {
	/** True while the file is still being sent. */
	boolean isSending();

	/** Cancels the transfer. */
	void cancel();
}
