package unnamed;

/** Receives a file picked or fetched for a screen, and the outcome of its transfer. */
public interface FileTransferListener {
	void onFileReceived(FileEntry fileEntry);

	void onFileMeta(FileEntry fileEntry);

	void onNotice(String id, String path, byte noticeType);

	byte onRequestResult(String id, String path, String arguments, int statusCode, int cmd, byte[] data, Object prior);

	byte[] fetchBytes(int id, int offset, Object protocol, int[] sumPtr);

	boolean supportsRefresh();

	boolean hasCard();
}
