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
		id = m.a("id") ? MoArray.a_8(m.a_2("id")) : 0;
		name = m.a("name") ? MoArray.a_7(m.a_2("name")) : "";
		phone = m.a("phone") ? MoArray.a_7(m.a_2("phone")) : "";
	}

	public void a(ByteArrayOutputStream out) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(id);
		d.writeUTF(name);
		d.writeUTF(phone);
		d.flush();
	}
}
