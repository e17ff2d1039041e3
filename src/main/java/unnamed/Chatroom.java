package unnamed;

import java.util.Vector;

/** A chatroom: its id, name, members (RecordFields) and the page session its links reuse. */
public class Chatroom {
	public int id;
	public String name;
	public Vector members = new Vector();
	public Object session;
	public ListItem item;
	public Vector commands = new Vector();

	public Chatroom(int id, String name) {
		this.id = id;
		this.name = name;
		item = new ListItem(this);
		item.setString((byte) 1, name);
	}

	public RecordField getMember(int uid) {
		synchronized (members) {
			for (int i = 0; i < members.size(); i++) {
				RecordField f = (RecordField) members.elementAt(i);
				if (f.uid == uid)
					return f;
			}
		}
		return null;
	}

	public boolean equals(Object o) {
		return o instanceof Chatroom && ((Chatroom) o).id == id;
	}

	public int hashCode() {
		return id;
	}
}
