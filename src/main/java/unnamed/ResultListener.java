package unnamed;

/** Receives the text of a TextEntryBox when OK is chosen. */
public interface ResultListener {
	void onSubmitText(String text, Object context);
}
