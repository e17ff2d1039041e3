/*
 * Shows a list of FriendItems and reports the choice to a SelectionListener. In single mode, a
 * click ends the picker at once with just that item. In multi mode, clicks toggle check marks and
 * the Done command collects every checked item. Either way, finish returns to the previous screen
 * before calling onSelected. Cancel only goes back, so the listener hears nothing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/** Picks one or several friends from FriendItems; Done hands the chosen ones to the listener. */
public final class FriendPicker extends BaseScreen {
	private static final Command doneCommand = new MenuCommand("Done", Command.SCREEN, 1);
	private final SelectionListener listener;
	private final boolean multi;
	private boolean opening;

	public FriendPicker(SelectionListener listener, String title, Vector items, boolean ownHeader, boolean multi,
			int focus, boolean b1, boolean b2) {
		super(title, null, ownHeader);
		this.listener = listener;
		this.multi = multi;
		for (int i = 0; i < items.size(); i++)
			addItem((QueueEntry) items.elementAt(i));
		if (focus >= 0)
			setFocus(focus);
	}

	public FriendPicker(SelectionListener listener, String title, Vector items, boolean ownHeader, boolean multi,
			int focus, boolean b1, boolean b2, int characterId) {
		this(listener, title, items, ownHeader, multi, focus, b1, b2);
	}

	/** Shows the picker; BaseScreen calls beforeShow() again as its hook before showing. */
	public void beforeShow() {
		// beforeShow is re-entered from show(). The opening flag routes that inner call to the
		// BaseScreen hook instead of calling show() again, which avoids endless recursion.
		if (opening) {
			super.beforeShow();
			return;
		}
		opening = true;
		show();
		opening = false;
	}

	public void addCommands(Vector v) {
		// Done appears only in multi mode, since single mode finishes on a click.
		if (multi)
			addSortedCommand(v, doneCommand);
		addSortedCommand(v, cancelCommand);
	}

	public void onItemClicked(Asset item) {
		if (!(item instanceof FriendItem))
			return;
		FriendItem fi = (FriendItem) item;
		if (multi) {
			fi.setChecked(!fi.checked);
			redraw();
		} else {
			Vector v = new Vector();
			v.addElement(fi);
			finish(v);
		}
	}

	public boolean handleCommand(Command c, Displayable d) {
		if (c == doneCommand) {
			Vector v = new Vector();
			for (int i = 0; i < items.size(); i++) {
				Object o = items.elementAt(i);
				if (o instanceof FriendItem && ((FriendItem) o).checked)
					v.addElement(o);
			}
			finish(v);
			return true;
		}
		if (c == cancelCommand) {
			goBack();
			return true;
		}
		return super.handleCommand(c, d);
	}

	private void finish(Vector chosen) {
		goBack();
		listener.onSelected(chosen);
	}
}
