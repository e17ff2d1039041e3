package unnamed;

/** Payload of a chat row showing a picture: a() opens it, d() reloads it after reconnecting. */
public interface PhotoViewerItem {
	void a();

	void d();
}
