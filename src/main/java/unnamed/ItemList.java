/*
 * Declares a list holding items, a selected index, and first and last indexes.
 */
package unnamed;

import java.util.Vector;

public interface ItemList {

	void setItems(Vector items);

	int getCount();

	int getSelectedIndex();

	int getFirstIndex();

	int getLastIndex();

	void setSelected(boolean selected);
}
