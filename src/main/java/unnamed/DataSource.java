package unnamed;

public interface DataSource {

	byte[] render(int width, int height, Object source, int[] pixels);

	void onFileAdded(FileEntry entry);

	void onFileRemoved(FileEntry entry);

	byte upload(String name, String type, String path, int offset, int length, byte[] data, Object context);
}
