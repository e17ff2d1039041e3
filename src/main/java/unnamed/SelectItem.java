package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import morange.smartui.SmartCanvas;

/**
 * A setting with a list of choices. showPicker opens them as a menu on the current screen; the
 * chosen entry (a MenuCommand whose data is this item) goes to the listener.
 */
public final class SelectItem implements CommandListener {

	public final String title;
	public final String[] options;
	public int selected;
	public String tag;
	private CommandListener listener;
	private final Vector commands = new Vector();

	public SelectItem(String title, String[] options, int selected) {
		this.title = title;
		this.options = options;
		this.selected = selected;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setListener(CommandListener l) {
		listener = l;
	}

	/** The index of a command of this picker, -1 for Cancel. */
	public int indexOf(Command c) {
		int i = commands.indexOf(c);
		return i < options.length ? i : -1;
	}

	public void showPicker() {
		commands.removeAllElements();
		for (int i = 0; i < options.length; i++) {
			String text = Strings.translate(options[i]) + (i == selected ? " \u2713" : "");
			commands.addElement(new MenuCommand(0, options[i], Command.SCREEN, i, this).withText(text));
		}
		commands.addElement(new MenuCommand(4, "Cancel", Command.SCREEN, 1000, null));
		SmartCanvas.manager.shownCanvas.showCommandsWithListener(Strings.translate(title), this, commands, 0);
	}

	public void commandAction(Command c, Displayable d) {
		int i = indexOf(c);
		if (i < 0) return;
		selected = i;
		if (listener != null) listener.commandAction(c, d);
	}
}
