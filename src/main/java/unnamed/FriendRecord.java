package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import morange.smartui.smartview.VM.MoArray;

/** An address-book friend from GetFriends: id, name and phone. Record: int id, UTF name, UTF phone. */
public final class FriendRecord {
	public int id;
	public String name;
	public String phone;

	public FriendRecord(MoArray m) {
		id = m.containsKey("id") ? MoArray.intOf(m.getByKey("id")) : 0;
		name = m.containsKey("name") ? MoArray.textOf(m.getByKey("name")) : "";
		phone = m.containsKey("phone") ? MoArray.textOf(m.getByKey("phone")) : "";
	}

	public void write(ByteArrayOutputStream out) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(id);
		d.writeUTF(name);
		d.writeUTF(phone);
		d.flush();
	}
}
