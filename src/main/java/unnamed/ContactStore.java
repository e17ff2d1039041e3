package unnamed;

import Main.MORANGE;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

/** The phone's address book (JSR 75 PIM). */
public final class ContactStore {

	private static ContactStore instance;
	private ContactList list;

	public static synchronized ContactStore getInstance() {
		if (instance == null) instance = new ContactStore();
		return instance;
	}

	private synchronized ContactList list() throws Exception {
		if (list == null) list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
		return list;
	}

	public static void addContact(String name, String email, String mobile, String home, String office) {
		try {
			Contact c = getInstance().list().createContact();
			add(c, Contact.FORMATTED_NAME, 0, name);
			add(c, Contact.EMAIL, 0, email);
			add(c, Contact.TEL, Contact.ATTR_MOBILE, mobile);
			add(c, Contact.TEL, Contact.ATTR_HOME, home);
			add(c, Contact.TEL, Contact.ATTR_WORK, office);
			c.commit();
		} catch (Throwable e) {
			MORANGE.log("CS.A: " + e);
		}
	}

	private static void add(Contact c, int field, int attr, String value) {
		if (!StringUtil.isEmpty(value)) c.addString(field, attr, value);
	}

	/** @return every contact as a MessageBuilder; empty when the book can not be read */
	public static Vector readAll() {
		Vector v = new Vector();
		try {
			for (Enumeration e = getInstance().list().items(); e.hasMoreElements();) {
				Contact c = (Contact) e.nextElement();
				MessageBuilder m = new MessageBuilder();
				m.name = first(c, Contact.FORMATTED_NAME, -1);
				m.email = first(c, Contact.EMAIL, -1);
				m.mobile = first(c, Contact.TEL, Contact.ATTR_MOBILE);
				m.home = first(c, Contact.TEL, Contact.ATTR_HOME);
				m.office = first(c, Contact.TEL, Contact.ATTR_WORK);
				v.addElement(m);
			}
		} catch (Throwable e) {
			MORANGE.log("CS.R: " + e);
		}
		return v;
	}

	/** The first value of a field, with the attribute when attr is not -1. */
	private static String first(Contact c, int field, int attr) {
		for (int i = 0; i < c.countValues(field); i++) {
			if (attr == -1 || (c.getAttributes(field, i) & attr) != 0) return c.getString(field, i);
		}
		return "";
	}
}
