package unnamed;

/** Payload of a chat row showing a picture: open() opens it, reload() reloads it after reconnecting. */
public interface PhotoViewerItem {
	void open();

	void reload();
}
