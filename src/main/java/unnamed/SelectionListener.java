package unnamed;

import java.util.Vector;

/** Receives the FriendItems chosen in a FriendPicker. */
public interface SelectionListener {
	void onSelected(Vector selected);
}
