/*
 * Three callbacks about a profile, each given the same five strings; only checkProfile returns an
 * answer.
 */
package unnamed;

public interface ProfileListener {

	void onProfile(String first, String second, String third, String fourth, String fifth);

	void onProfileLoaded(String first, String second, String third, String fourth, String fifth);

	boolean checkProfile(String first, String second, String third, String fourth, String fifth);
}
