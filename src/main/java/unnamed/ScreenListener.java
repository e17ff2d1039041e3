package unnamed;

import java.util.Vector;

/** Receives the items chosen in a picker (smileys, phrases). */
public interface ScreenListener {
	void onResultItems(Vector items);
}
