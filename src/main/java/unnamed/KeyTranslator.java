/*
 * Maps key codes to game actions and key names, and takes a KeyHandler.
 */
package unnamed;

public interface KeyTranslator {

	int getGameAction(int keyCode);

	String getKeyName(int keyCode);

	void setHandler(KeyHandler handler);
}
