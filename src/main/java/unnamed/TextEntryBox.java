package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.Ticker;

import morange.smartui.SmartCanvas;

/**
 * TextBox used for text entry.
 * Handles common functions (command management, copy/paste, clear, smileys and phrases) in a centralized place
 * and passes the entered text to the result receiver when OK is chosen.
 */
public final class TextEntryBox extends TextBox implements CommandListener, ScreenListener {
	// TextEntryBox static members
	public static String clipboard = null;
	
	// TextEntryBox members
	public Command okCommand, backCommand, copyCommand, pasteCommand, clearCommand, smileysCommand, phrasesCommand;
	private int pendingCaret = -1; // used when inserting smileys or phrases at caret position (-1 means unset)
	public Object returnScreen; // a SmartCanvas or an lcdui Displayable
	public ResultListener resultReceiver;
	public Object context; // to be forwarded to resultReceiver when text entry is done
	public boolean extrasOn;
	private String title, label;
	private int flags, constraints;
	private Ticker ticker = null;
	
	
	/**
	 * @param s the textbox title
	 * @param label the initial content of the textbox
	 * @param constraints the maximum size of the content
	 */
	public TextEntryBox(String s, String label, int constraints) {
		// Defaults to no input constraint flags and no context.
		this(s, label, constraints, 0);
	}
	
	public TextEntryBox(String s, String label, int constraints, int flags) {
		this(s, label, constraints, flags, null);
	}
	
	public TextEntryBox(String s, String label, int constraints, int flags, Object context) {
		// The second argument is the TextBox maximum size and the fourth its input constraints.
		// The initial text is cut to the maximum size first, because the TextBox constructor
		// rejects text longer than that.
		super(s, StringUtil.truncate(label, constraints), constraints, flags);
		this.title = s;
		this.label = label;
		this.constraints = constraints;
		this.flags = flags;
		this.context = context;
		
		// Priorities 0 to 6 fix the menu order. Smileys and phrases are created here but only
		// added by setExtrasVisible.
		okCommand = new MenuCommand("OK", Command.OK, 0);
		smileysCommand = new MenuCommand("Smileys", Command.SCREEN, 1);
		phrasesCommand = new MenuCommand("Common Phrases", Command.SCREEN, 2);
		copyCommand = new MenuCommand("Copy", Command.SCREEN, 3);
		pasteCommand = new MenuCommand("Paste", Command.SCREEN, 4);
		clearCommand = new MenuCommand("Clear", Command.SCREEN, 5);
		backCommand = new MenuCommand("Back", Command.BACK, 6);
		addCommand(okCommand);
		addCommand(backCommand);
		// no copying out of password fields
		if((flags & 0x10000) == 0) {
			addCommand(copyCommand);
		}
		// Paste is offered only when the shared clipboard already holds text; Copy adds it later.
		if(!StringUtil.isEmpty(clipboard)) {
			addCommand(pasteCommand);
		}
		addCommand(clearCommand);
		setCommandListener(this);
	}
	
	/**
	 * Returns this for chaining. Phrases are offered only while PhrasePicker reports it is
	 * available. Removing a command that was never added is ignored by lcdui.
	 */
	public TextEntryBox setExtrasVisible(boolean on) {
		extrasOn = on;
		if(extrasOn) {
			addCommand(smileysCommand);
			if(PhrasePicker.isAvailable()) {
				addCommand(phrasesCommand);
			}
		}
		else {
			removeCommand(smileysCommand);
			removeCommand(phrasesCommand);
		}
		return this;
	}
	
	public void commandAction(Command c, Displayable d) {
		// Repainting of the return screen is paused while it is restored and the receiver runs, so
		// intermediate states are not drawn. The screen is restored before onResult, so the
		// receiver sees the return screen as current.
		if(c == okCommand) {
			BaseScreen restoredUi;
			if((restoredUi = IoUtil.toScreen(returnScreen)) != null) {
				restoredUi.setRepaintEnabled(false);
			}
			restoreScreen();
			resultReceiver.onSubmitText(getString(), context);
			if(resultReceiver instanceof DeferredResultReceiver) {
				DeferredResultReceiver drr = (DeferredResultReceiver) resultReceiver;
				drr.onResultHandled();
			}
			// The receiver is dropped after one result; set it again before this box is reused.
			resultReceiver = null;
			if(restoredUi != null) {
				restoredUi.setRepaintEnabled(true);
			}
		}
		else if(c == backCommand) {
			restoreScreen();
		}
		else if(c == copyCommand) {
			if(!StringUtil.isEmpty(getString())) {
				// The clipboard is static, so text copied here can be pasted into any later box.
				clipboard = StringUtil.nonNull(getString());
				if(!StringUtil.isEmpty(clipboard)) {
					addCommand(pasteCommand);
				}
			}
		}
		else if(c == pasteCommand) {
			int caretPos = getCaretPosition();
			String toInsert = StringUtil.nonNull(clipboard);
			// insertAt moves an out-of-range caret to the end.
			insertAt(toInsert, caretPos);
		}
		else if(c == clearCommand) {
			setString(null);
		}
		else if(c == smileysCommand) {
			// The caret is remembered because the picker replaces this screen; onResultItems
			// uses it afterwards.
			pendingCaret = getCaretPosition();
			SmileyPicker.show(this);
		}
		else if(c == phrasesCommand) {
			pendingCaret = getCaretPosition();
			PhrasePicker.show(this);
		}
	}
	
	/**
	 * A position below 0 or at or past the end appends. With "abc", position 1 and "X" the result
	 * is "aXbc"; position -1 or 3 gives "abcX".
	 */
	private void insertAt(String s, int pos) {
		String oldStr = StringUtil.nonNull(getString());
		if(pos < 0 || pos >= oldStr.length()) {
			pos = oldStr.length();
		}
		String newStr;
		if(pos == oldStr.length()) {
			newStr = oldStr + s;
		}
		else {
			newStr = oldStr.substring(0, pos) + s + oldStr.substring(pos);
		}
		setString(newStr);
	}
	
	/**
	 * Inserts the first selected item at the remembered caret position.
	 * @param smItems selected item(s)
	 */
	public void onResultItems(Vector smItems) {
		// An empty selection inserts nothing and keeps the remembered caret.
		if(smItems.isEmpty()) {
			return;
		}
		// Only the first item is used. The cast is outside the try, so a non-SmileyPicker element
		// propagates ClassCastException.
		SmileyPicker smItem = (SmileyPicker) smItems.elementAt(0);
		try {
			insertAt(smItem.code, pendingCaret);
			// The caret is reset only after a successful insert.
			pendingCaret = -1;
		}
		catch(Exception e) {
			MORANGE.log("TTB1: " + e);
			// If inserting at the caret fails, the code tries appending instead; a second failure
			// is only logged.
			try {
				// try to append at the end instead
				insert(smItem.code, size());
			}
			catch(Exception e2) {
				MORANGE.log("TTB2: " + e2);
			}
		}
	}
	
	public synchronized void setTickerText(String s) {
		// Null or empty text removes the ticker. Otherwise the existing Ticker is reused.
		if(StringUtil.isEmpty(s)) {
			ticker = null;
			super.setTicker(null);
		}
		else {
			if(ticker == null) {
				ticker = new Ticker(s);
				super.setTicker(ticker);
			}
			else {
				ticker.setString(s);
			}
		}
	}

	/**
	 * @param resultReceiver the resultReceiver to set
	 */
	public void setResultReceiver(ResultListener resultReceiver) {
		this.resultReceiver = resultReceiver;
		// When bbMgr is null, setting the receiver also records the return screen and shows this
		// box.
		if(MORANGE.bbMgr == null) {
			captureReturnScreen();
		}
	}
	
	private void captureReturnScreen() {
		Displayable getCurr;
		// If this box is already current, the previously recorded return screen is kept.
		if((getCurr = MORANGE.midlet.display.getCurrent()) == this) {
			return;
		}
		returnScreen = getCurr;
		// For the SmartCanvas manager's displayable, the active canvas is stored instead, so
		// restoreScreen can switch back to that canvas.
		if(returnScreen == SmartCanvas.manager.displayable) {
			returnScreen = SmartCanvas.manager.shownCanvas;
		}
		MORANGE.midlet.display.setCurrent(this);
	}

	private void restoreScreen() {
		// The ticker is cleared so the next showing starts without one.
		super.setTicker(null);
		ticker = null;
		if(returnScreen instanceof SmartCanvas) {
			SmartCanvas.manager.switchTo((SmartCanvas) returnScreen, 0);
			MORANGE.midlet.display.setCurrent((Displayable) SmartCanvas.manager.displayable);
		}
		else {
			Display display = MORANGE.midlet.display;
			// Falls back to BaseScreen's manager displayable when nothing usable was recorded.
			display.setCurrent(returnScreen instanceof Displayable ? (Displayable) returnScreen : (Displayable) BaseScreen.manager.displayable);
		}
		// Cleared so the next capture records afresh.
		returnScreen = null;
	}
	
} // end of class TextEntryBox
