// Stand-in for JSR 75 PIM (MicroEmulator lacks it): one address book, kept while the JVM runs.
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class PIM {

	public static final int CONTACT_LIST = 1;
	public static final int READ_WRITE = 3;

	private static final Vector book = new Vector();
	private static PIM instance;

	protected PIM() {
	}

	public static synchronized PIM getInstance() {
		if (instance == null) instance = new PIM() {};
		return instance;
	}

	public PIMList openPIMList(int pimListType, int mode) throws PIMException {
		if (pimListType != CONTACT_LIST) throw new PIMException("no such list");
		return new ContactList() {
			public Contact createContact() {
				return new Entry();
			}

			public Enumeration items() {
				synchronized (book) {
					return ((Vector) book.clone()).elements();
				}
			}

			// Closing does nothing here, so items keeps working afterwards, whereas a JSR 75 list
			// throws PIMException once it is closed.
			public void close() {
			}
		};
	}

	private static final class Entry implements Contact {
		private final Hashtable fields = new Hashtable();

		private Vector values(int field) {
			Vector v = (Vector) fields.get(new Integer(field));
			if (v == null) fields.put(new Integer(field), v = new Vector());
			return v;
		}

		public int countValues(int field) {
			return values(field).size();
		}

		public String getString(int field, int index) {
			return (String) ((Object[]) values(field).elementAt(index))[1];
		}

		public int getAttributes(int field, int index) {
			return ((Integer) ((Object[]) values(field).elementAt(index))[0]).intValue();
		}

		public void addString(int field, int attributes, String value) {
			values(field).addElement(new Object[] { new Integer(attributes), value });
		}

		public void commit() {
			synchronized (book) {
				if (!book.contains(this)) book.addElement(this);
			}
		}
	}
}
