package unnamed;

/** Called with the panel when it opens, and with null when it is dismissed. */
public interface PanelCallback {
	void invoke(DialogMenu panel);
}
