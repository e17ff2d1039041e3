/*
 * Contract for objects that decide whether another Filterable is accepted.
 */
package unnamed;

public interface Filterable {

	boolean accept(Filterable other);
}
