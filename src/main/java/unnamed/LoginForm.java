/*
 * Each row opens its own editor, and the result comes back through onSubmitText. The row object
 * passed as context tells onSubmitText which field to set. update then refreshes the hints, with
 * the password shown as one asterisk per character. The Login row and the Login menu command both
 * go through submit.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import Main.MORANGE;

/**
 * Username and password rows, each edited in a TextEntryBox, and a Login row. Login hands the
 * username and the password (hashed unless HashedPassword is 0) to MORANGE.login; an empty field
 * shows a notice instead.
 */
public final class LoginForm extends BaseScreen implements ResultListener {

	private final ActionItem userItem;
	private final ActionItem passItem;
	private final ActionItem loginItem;
	private final Command loginCommand = new MenuCommand("Login", Command.SCREEN, 1);
	public String username;
	public String password;

	public LoginForm(String u, String p) {
		super(Strings.translate("Login"), null, false);
		// A blank argument falls back to the last saved username. The password is made non-null so
		// update can take its length.
		username = StringUtil.isEmpty(u) ? StringUtil.nonNull(Preferences.get("LAST_USER")) : u;
		password = StringUtil.nonNull(p);
		userItem = row("Username");
		passItem = row("Password");
		loginItem = row("Login");
		commands = new Vector();
		commands.addElement(loginCommand);
		update();
	}

	private ActionItem row(String label) {
		ActionItem item = new ActionItem(this);
		item.setLabel(Strings.translate(label));
		addItem(item);
		return item;
	}

	private void update() {
		userItem.setHint(username);
		passItem.setHint(StringUtil.repeat('*', password.length()));
		redraw();
	}

	public boolean handleItemAction(QueueEntry item) {
		if (item == userItem) {
			// The username editor accepts only digits when NUMERIC_USERNAME is set.
			new TextEntryBox(Strings.translate("Username"), username, 64, MORANGE.midlet.NUMERIC_USERNAME ? TextField.NUMERIC : TextField.ANY, userItem).setResultReceiver(this);
		} else if (item == passItem) {
			new TextEntryBox(Strings.translate("Password"), password, 64, TextField.PASSWORD, passItem).setResultReceiver(this);
		} else if (item == loginItem) {
			submit();
		} else {
			return super.handleItemAction(item);
		}
		return true;
	}

	public boolean handleCommand(Command c, Displayable d) {
		if (c == loginCommand) {
			submit();
			return true;
		}
		return super.handleCommand(c, d);
	}

	public void onSubmitText(String text, Object context) {
		// Only the username is trimmed, and spaces in a password are kept.
		if (context == userItem) username = StringUtil.nonNull(text).trim();
		else if (context == passItem) password = StringUtil.nonNull(text);
		update();
	}

	public void submit() {
		if (StringUtil.isEmpty(username) || StringUtil.isEmpty(password)) {
			openPanel(Strings.translate("Please enter your username and password."), 1);
			return;
		}
		final MORANGE m = MORANGE.midlet;
		// The values are copied into final locals because the anonymous thread can only read final
		// locals. This also fixes them against later edits of the fields.
		final String user = username;
		final String pass = m.USE_HASHED_PASSWORD ? new PasswordHasher().hash(password) : password;
		Preferences.set("LAST_USER", username);
		// With auto login off, an empty default user is saved; otherwise the lowercased username
		// is saved.
		m.defaultUser = m.NO_AUTO_LOGIN ? "" : user.toLowerCase();
		Preferences.set("DEFAULT_USER", m.defaultUser);
		HomeScreen.open();
		// The home screen opens first, and login then runs on a new thread, so submit returns
		// without waiting for it.
		new Thread() {
			public void run() {
				m.login(user, pass, true);
			}
		}.start();
	}
}
