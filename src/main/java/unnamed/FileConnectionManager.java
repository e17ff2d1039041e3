package unnamed;

/**
 * Files on the phone. A path is a "file:///" URL, or a name under the program's own folder.
 */
public interface FileConnectionManager {

	public boolean exists(String path);

	/** @return the whole file, or null when it can not be read */
	public byte[] read(String path);

	/** @return false when the file could not be written */
	public boolean write(String path, byte[] data);

	public void delete(String path);

	/** @return the names in a folder (folders end with "/"); the roots for null or "" */
	public String[] list(String dir);
}
