package unnamed;

/** A menu entry: a DialogCommand that may carry a target object and a state. */
public class MenuCommand extends DialogCommand {
	/** The closing entry of a pop-up menu: Cancel. */
	public static final MenuCommand SEPARATOR = new MenuCommand(4, "Cancel", SCREEN, 1000, null);
	public static final MenuCommand a = SEPARATOR;

	/** 2 once a confirmation was given. */
	public int a_4;
	public String description;

	public MenuCommand(String label, int commandType, int priority) {
		super(0, label, commandType, priority, null);
	}

	public MenuCommand(int kind, String label, int commandType, int priority, Object data) {
		super(kind, label, commandType, priority, data);
	}

	/** Shows the text verbatim, untranslated. */
	public MenuCommand withText(String text) {
		a_2 = text;
		fixedText = true;
		return this;
	}

	public MenuCommand setText(String text) {
		return withText(text);
	}

	public MenuCommand a(String text) {
		return withText(text);
	}

	public MenuCommand a(Object payload) {
		target = data = a_3 = payload;
		return this;
	}

	public MenuCommand setDescription(String text) {
		description = text;
		return this;
	}
}
