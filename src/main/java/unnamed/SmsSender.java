package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import morange.smartui.SmartCanvas;
import morange.smartui.smartview.VM.MoArray;

/**
 * A page script's SMS: to one number or several separated by ",", after a Yes/No question when
 * asked. The callback gets {"to", "status" 0 sent / 1 failed / 2 refused}.
 */
public final class SmsSender implements CommandListener, Runnable {

	private ScriptRunner runner;
	private String to;
	private String text;
	private int callback;
	private boolean byArray;
	private boolean removePrefix;
	private MenuCommand yes;

	/**
	 * @param removePrefix drop a scheme such as "sms:" in front of each number
	 * @param sender when given, the text is signed "sender: body"
	 */
	public void send(ScriptRunner runner, String to, String body, boolean removePrefix, String sender, int callback, boolean byArray, boolean confirm) {
		this.runner = runner;
		this.to = StringUtil.nonNull(to);
		this.text = StringUtil.isEmpty(sender) ? StringUtil.nonNull(body) : sender + ": " + StringUtil.nonNull(body);
		this.callback = callback;
		this.byArray = byArray;
		this.removePrefix = removePrefix;
		if (!confirm) {
			new Thread(this).start();
			return;
		}
		yes = new MenuCommand(0, "Yes", 1, 0, null);
		Vector items = new Vector();
		items.addElement(yes);
		items.addElement(new MenuCommand(0, "No", 1, 1, null));
		SmartCanvas.manager.shownCanvas.dismissCommands();
		SmartCanvas.manager.shownCanvas.showCommandsWithListener(Strings.translate("Send SMS to") + " " + this.to + "?", this, items, 0);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == yes) new Thread(this).start();
		else done(2);
	}

	public void run() {
		int status = 0;
		String[] numbers = StringUtil.split(to, ",");
		for (int i = 0; i < numbers.length; i++) {
			String number = numbers[i].trim();
			if (removePrefix) number = number.substring(number.indexOf(':') + 1);
			try {
				SmsService.send(number, text);
			} catch (Throwable e) {
				Main.MORANGE.log("SMS.S: " + number + " " + e);
				status = 1;
			}
		}
		done(status);
	}

	private void done(int status) {
		MoArray res = new MoArray();
		res.put("to", to);
		res.put("status", new Integer(status));
		FileDialog.reply(runner, callback, res, byArray);
	}
}
