package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

import morange.smartui.SmartCanvas;

/**
 * The one lcdui Canvas behind every SmartCanvas (SmartCanvas.manager). It shows the current
 * SmartCanvas with its title, its soft keys (left: getFooter() shown, isBusy() run when pressed;
 * right: getSecondaryText() and canScroll()), its DialogMenu and the MessageOverlay band, and
 * passes keys and pointer events on. font is the time of the last input.
 */
public final class TaskHandler extends Canvas implements Screen {
	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;

	public SmartCanvas current;
	public SmartCanvas shownCanvas;
	public final Object home = this;
	public final Object canvas = this;
	public final Object displayable = this;
	public boolean pointerSupported;
	public long lastInputTime = System.currentTimeMillis();
	public int statusCode = Integer.MIN_VALUE;
	public String statusMessage;
	public String statusDetail;
	public int coordX = -1;
	public int coordY = -1;
	public CommandListener lcduiListener;
	private SmartCanvas top;
	private boolean suspended;
	private boolean painted;
	private final WorkerThread keys = new WorkerThread(this);
	private volatile boolean keyPending;

	public TaskHandler() {
		setFullScreenMode(true);
		pointerSupported = hasPointerEvents();
	}

	/** Copies the size of the screen into SmartCanvas when it changed. */
	public void updateSize() {
		if (getWidth() != SmartCanvas.screenWidth || getHeight() != SmartCanvas.screenHeight)
			sizeChanged(getWidth(), getHeight());
	}

	protected void sizeChanged(int w, int h) {
		SmartCanvas.screenWidth = w;
		SmartCanvas.screenHeight = h;
		if (current != null)
			current.refreshLayout();
	}

	// ---- canvases ----

	/** Makes c the canvas shown; mode is the transition (0 none, 1 forward, 2 back, 3/4 reversed). */
	public void switchTo(SmartCanvas c, int mode) {
		SmartCanvas old;
		synchronized (this) {
			old = current;
			current = shownCanvas = c;
			if (top == null && c instanceof PageView)
				top = c;
		}
		if (old != c) {
			if (old instanceof PageView)
				((PageView) old).onHide();
			c.onShow();
			c.refreshLayout();
		}
		refresh();
	}

	/** The root canvas: the first page shown, unless set. */
	public SmartCanvas getTopCanvas() {
		return top != null ? top : current;
	}

	public void setTopCanvas(SmartCanvas c) {
		top = c;
	}

	/** Closes the panels and goes back to the root canvas. */
	public void closeAll() {
		SmartCanvas c = current;
		if (c != null)
			c.dismissCommands();
		SmartCanvas t = getTopCanvas();
		if (t != null && t != c) {
			t.returnTarget = null;
			switchTo(t, 2);
		}
	}

	public void setCommandListener(CommandListener l) {
		lcduiListener = l;
	}

	public void refresh() {
		repaint();
	}

	public boolean isReady() {
		return painted;
	}

	public boolean isSuspended() {
		return suspended;
	}

	public void resume() {
		suspended = false;
		repaint();
	}

	protected void hideNotify() {
		suspended = true;
	}

	protected void showNotify() {
		suspended = false;
	}

	/** Whether tabs can be switched with left/right. */
	public boolean canSwitchTabs() {
		return pointerSupported;
	}

	// ---- painting ----

	public int getFooterHeight() {
		return Resources.font.getHeight() + 4;
	}

	protected void paint(Graphics g) {
		int w = getWidth(), h = getHeight();
		updateSize();
		SmartCanvas c = current;
		g.setClip(0, 0, w, h);
		if (c == null) {
			g.setColor(Colors.defaultBackground);
			g.fillRect(0, 0, w, h);
			return;
		}
		try {
			c.paintAll(g);
			g.setClip(0, 0, w, h);
			if (c.getTitleHeight() > 0)
				c.paintTitle(g);
			c.paintOverlay(g);
			g.setClip(0, 0, w, h);
			paintFooter(g, c, w, h);
			DialogMenu d = c.softKeys;
			if (d != null)
				d.paint(g);
			MessageOverlay.drawMessage(g);
		} catch (RuntimeException e) {
			statusCode = -1;
			statusMessage = "paint";
			statusDetail = e.toString();
		}
		painted = true;
	}

	private void paintFooter(Graphics g, SmartCanvas c, int w, int h) {
		String left, right;
		DialogMenu d = c.softKeys;
		if (d != null) {
			left = d.commands.isEmpty() ? null : Strings.translate("Select");
			right = d.modal ? null : Strings.translate(d.commands.isEmpty() ? "Close" : "Cancel");
		} else {
			left = c.getFooter();
			right = c.getSecondaryText();
		}
		int fh = getFooterHeight();
		g.setColor(Colors.defaultBarColor);
		g.fillRect(0, h - fh, w, fh);
		g.setColor(Colors.defaultTextColor);
		g.setFont(Resources.font);
		if (left != null)
			g.drawString(left, 3, h - 2, Graphics.BOTTOM | Graphics.LEFT);
		if (right != null)
			g.drawString(right, w - 3, h - 2, Graphics.BOTTOM | Graphics.RIGHT);
	}

	// ---- keys ----

	/** The game action of a key; the left soft key selects. */
	public int lookup(int keyCode) {
		if (keyCode == LEFT_SOFT)
			return FIRE;
		try {
			return getGameAction(keyCode);
		} catch (Exception e) {
			return 0;
		}
	}

	/** 1 for the left soft key, 2 for the right one, else 0. */
	public int getSoftKey(int keyCode) {
		return keyCode == LEFT_SOFT ? 1 : keyCode == RIGHT_SOFT ? 2 : 0;
	}

	/**
	 * Keys run on the WorkerThread, which repeats a held direction key. A press or release waits
	 * until the worker has taken the last press (actionState), so quick keys are neither lost nor
	 * repeated.
	 */
	protected void keyPressed(int keyCode) {
		awaitKey();
		keyPending = true;
		keys.requestAction(keyCode);
	}

	protected void keyReleased(int keyCode) {
		awaitKey();
		int a = lookup(keyCode);
		if (a == UP || a == DOWN || a == LEFT || a == RIGHT)
			keys.stopRequests();
	}

	private void awaitKey() {
		for (int i = 0; keyPending && i < 100; i++)
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
	}

	public int actionState(int keyCode) {
		keyPending = false;
		return lookup(keyCode);
	}

	public void performAction(int keyCode) {
		lastInputTime = System.currentTimeMillis();
		SmartCanvas c = current;
		if (c == null || c.inputLocked || keyCode == 0)
			return;
		if (c.softKeys == null && getSoftKey(keyCode) == 1) {
			if (c.getFooter() != null)
				c.isBusy();
		} else if (c.softKeys == null && getSoftKey(keyCode) == 2) {
			if (c.getSecondaryText() != null)
				c.canScroll();
		} else {
			c.onKeyPressed(keyCode);
		}
	}

	public void afterAction() {
		repaint();
	}

	public boolean isActive() {
		return isShown();
	}

	public boolean isBusy() {
		return current == null || current.inputLocked;
	}

	public boolean isAnimating() {
		return false;
	}

	// ---- pointer ----

	protected void pointerPressed(int x, int y) {
		input(x, y);
		SmartCanvas c = current;
		if (c == null || c.inputLocked)
			return;
		int h = getHeight();
		if (c.softKeys == null && y >= h - getFooterHeight()) {
			performAction(x < getWidth() / 2 ? LEFT_SOFT : RIGHT_SOFT);
			repaint();
			return;
		}
		c.onPointerPressed(x, y);
		repaint();
	}

	protected void pointerReleased(int x, int y) {
		input(x, y);
		SmartCanvas c = current;
		if (c == null || c.inputLocked)
			return;
		c.onPointerReleased(x, y);
		repaint();
	}

	protected void pointerDragged(int x, int y) {
		input(x, y);
		SmartCanvas c = current;
		if (c == null || c.inputLocked)
			return;
		c.onPointerDragged(x, y);
		repaint();
	}

	private void input(int x, int y) {
		lastInputTime = System.currentTimeMillis();
		coordX = x;
		coordY = y;
	}
}
