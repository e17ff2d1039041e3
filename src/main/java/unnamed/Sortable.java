/*
 * Orders items by comparing one with another through compareWith.
 */
package unnamed;

public interface Sortable {

	int compareWith(Sortable other);
}
