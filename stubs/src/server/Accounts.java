// Stand-in server: the accounts of the data file (lines "account <user> <md5> <level> <flags> <money> <expiry> <must-pay>").
package server;

import java.util.ArrayList;
import java.util.List;

import unnamed.PasswordHasher;

public final class Accounts {

	static volatile Data data;

	private Accounts() {
	}

	public static List<String> names() {
		List<String> out = new ArrayList<>();
		for (String[] row : data.rows("account"))
			out.add(row[1]);
		return out;
	}

	/** The account's record, or null. */
	public static String[] find(String user) {
		for (String[] row : data.rows("account"))
			if (row[1].equalsIgnoreCase(user))
				return row;
		return null;
	}

	/** Adds a free account with the typed password; false when the name is taken. */
	public static synchronized boolean register(String user, String password) {
		if (find(user) != null)
			return false;
		data.add("account", user.toLowerCase(), new PasswordHasher().hash(password), "1", "0", "0", "2000000000", "0");
		return true;
	}
}
