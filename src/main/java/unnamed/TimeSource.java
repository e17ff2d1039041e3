/*
 * Declares a time value, held as a long, that can be read and set.
 */
package unnamed;

public interface TimeSource {

	long getTime();

	void setTime(long time);
}
