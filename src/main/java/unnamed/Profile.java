package unnamed;

import Main.MORANGE;

import javax.microedition.lcdui.Image;

import morange.smartui.smartview.VM.MoArray;

/** The signed-in account: its name, monet id, PIN and picture. */
public final class Profile {
	public String name;
	public int id;
	public String pin = "";
	public Image userpic;

	public Profile(String name) {
		this.name = name;
	}

	/** The account name sent with an upload. */
	public static String current() {
		return MORANGE.midlet.username == null ? "" : MORANGE.midlet.username;
	}

	public String getPin() {
		return pin;
	}

	public int getId() {
		return id;
	}

	public Image getUserpic() {
		return userpic;
	}

	public MoArray toMoArray() {
		MoArray m = new MoArray();
		m.put("id", new Integer(id));
		m.put("name", name == null ? "" : name);
		return m;
	}
}
