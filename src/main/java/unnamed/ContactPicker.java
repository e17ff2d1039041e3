package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import morange.smartui.smartview.VM.MoArray;

/**
 * Lets the user pick one or several address-book contacts for a page script. The script's
 * callback gets the contact (one) or the list of contacts (many); empty when cancelled.
 */
public final class ContactPicker implements CommandListener {

	private final List list;
	private final Vector contacts;
	private final Displayable back;
	private final ScriptRunner runner;
	private final int callback;
	private final boolean byArray;
	private final Command ok = new Command(Strings.translate("OK"), Command.OK, 1);
	private final Command cancel = new Command(Strings.translate("Cancel"), Command.BACK, 2);

	private ContactPicker(int attrId, int callback, ScriptRunner runner, boolean many, boolean byArray) {
		this.callback = callback;
		this.runner = runner;
		this.byArray = byArray;
		contacts = ContactStore.readAll();
		list = new List(Strings.translate("Contacts"), many ? List.MULTIPLE : List.IMPLICIT);
		for (int i = 0; i < contacts.size(); i++) {
			MessageBuilder c = (MessageBuilder) contacts.elementAt(i);
			list.append(c.name + " " + StringUtil.nonNull(c.getNumber(attrId)), null);
		}
		if (many) list.addCommand(ok);
		list.addCommand(cancel);
		list.setCommandListener(this);
		back = MORANGE.midlet.display.getCurrent();
		MORANGE.midlet.display.setCurrent(list);
	}

	public static void selectOne(int attrId, int callback, ScriptRunner runner, boolean byArray) {
		new ContactPicker(attrId, callback, runner, false, byArray);
	}

	public static void selectMany(int callback, ScriptRunner runner, boolean byArray) {
		new ContactPicker(0, callback, runner, true, byArray);
	}

	public static MoArray toMoArray(MessageBuilder c) {
		MoArray a = new MoArray();
		a.put("name", c.name);
		a.put("email", c.email);
		a.put("mobile", c.mobile);
		a.put("home", c.home);
		a.put("office", c.office);
		return a;
	}

	public void commandAction(Command c, Displayable d) {
		MoArray result = new MoArray();
		if (c == List.SELECT_COMMAND && list.getSelectedIndex() >= 0) {
			result = toMoArray((MessageBuilder) contacts.elementAt(list.getSelectedIndex()));
		} else if (c == ok) {
			for (int i = 0; i < contacts.size(); i++) {
				if (list.isSelected(i)) result.add(toMoArray((MessageBuilder) contacts.elementAt(i)));
			}
		}
		MORANGE.midlet.display.setCurrent(back);
		FileDialog.reply(runner, callback, result, byArray);
	}
}
