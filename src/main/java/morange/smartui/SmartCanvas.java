/*
 * Base class for full-screen views that are shown through one shared static TaskHandler, manager.
 * Each view keeps a title and icon bar, an optional DialogMenu command panel, and a returnTarget
 * recording where to go back to. show and navigate switch the manager to this view, putting the
 * manager's home displayable back on screen when another Displayable is showing. goBack and
 * returnFrom restore returnTarget. Pointer and key events go first to the command panel, then to
 * the scrollbar logic for Scrollable subclasses, then to overridable hooks; scrollbar geometry
 * comes from the screen size, the title height and the manager's footer height.
 */
package morange.smartui;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Colors;
import unnamed.DialogMenu;
import unnamed.PanelCallback;
import unnamed.Resources;
import unnamed.Scrollable;
import unnamed.StringUtil;
import unnamed.TaskHandler;

public abstract class SmartCanvas
{

	public SmartCanvas()
	{
		// A null returnTarget makes returnFrom fall back to the manager's top canvas.
		returnTarget = null;
	}

	public static boolean isEnabled()
	{
		return true;
	}

	public final synchronized DialogMenu getCommandPanel()
	{
		// The panel is created lazily; synchronized so concurrent callers get the same DialogMenu.
		if(softKeys == null)
			softKeys = new DialogMenu(this);
		return softKeys;
	}

	/**
	 * Every panel opener funnels through here, and nothing happens (null is returned) unless this
	 * view is the manager's current one. The callback is recorded so dismissCommands can notify it
	 * later, then it receives the shown panel.
	 */
	private DialogMenu showCommands(String s, int i, int j, Object obj,
			CommandListener commandlistener, Vector vector, PanelCallback panelcallback)
	{
		if(manager.current != this)
			return null;
		callback = panelcallback;
		DialogMenu dialogmenu = getCommandPanel();
		dialogmenu.show(s, i, j, obj, commandlistener, vector);
		if(panelcallback != null)
			panelcallback.invoke(dialogmenu);
		return dialogmenu;
	}

	public final DialogMenu showCommandsWithListener(String s, CommandListener commandlistener,
			Vector vector, int i)
	{
		return showCommands(s, i, 0, null, commandlistener, vector, null);
	}

	public final DialogMenu openPanel(String s, int i)
	{
		return showCommands(s, 0, i, null, null, null, null);
	}

	public final DialogMenu openPanelWithListener(String s, int i, Object obj,
			CommandListener commandlistener)
	{
		return showCommands(s, 0, i, obj, commandlistener, null, null);
	}

	public final DialogMenu openPanelWithData(String s, int i, Object obj)
	{
		return showCommands(s, 0, i, obj, null, null, null);
	}

	public final DialogMenu openPanelWithCallback(String s, int i, PanelCallback panelcallback,
			Object obj)
	{
		// openTextPanel reaches this with i = 0 and openPanelCallbackData with i = 2; both pass 1
		// as DialogMenu.show's second argument.
		return showCommands(s, 1, i, obj, null, null, panelcallback);
	}

	public final boolean hasCommandPanel()
	{
		return softKeys != null;
	}

	public final void clearCommandPanel()
	{
		softKeys = null;
	}

	public final void dismissCommands()
	{
		// The pending callback is told of dismissal with null and cleared so it fires only once.
		if(callback != null)
		{
			callback.invoke(null);
			callback = null;
		}
		if(softKeys != null)
			softKeys.onTimeout();
	}

	public final void setCommandPanel(DialogMenu dialogmenu)
	{
		softKeys = dialogmenu;
		refreshManager();
	}

	public static int lookupValue(int i)
	{
		return manager.lookup(i);
	}

	public final Vector getPanelItems()
	{
		// Items are offered only when no command panel exists; with a panel present this returns
		// null.
		if(hasCommandPanel())
			return null;
		else
			return getItems();
	}

	/**
	 * Keeps the vector ordered by ascending priority, skipping null and already present commands.
	 * Example: priorities [1,3,5] plus a new 3: the last element, 5, is >= 3, so the scan inserts
	 * before the first priority > 3, giving [1,3,3new,5]. Adding 6 appends directly, and equal
	 * priorities keep insertion order.
	 */
	public static void addSortedCommand(Vector vector, Command command)
	{
		if(command == null || vector.contains(command))
			return;
		if(!vector.isEmpty() && ((Command)vector.elementAt(vector.size() - 1)).getPriority() >= command.getPriority())
		{
			for(int i = 0; i < vector.size(); i++)
			{
				Command command1 = (Command)vector.elementAt(i);
				if(command1.getPriority() > command.getPriority())
				{
					vector.insertElementAt(command, i);
					return;
				}
			}

		}
		vector.addElement(command);
	}

	public final CommandListener getCommandListener()
	{
		// An explicitly set listener wins; otherwise a subclass implementing CommandListener acts
		// as its own listener.
		if(commandListener != null)
			return commandListener;
		if(this instanceof CommandListener)
			return (CommandListener)this;
		else
			return null;
	}

	public final void setCommandListener(CommandListener commandlistener)
	{
		commandListener = commandlistener;
		// The listener reaches the manager only while this view is on screen.
		if(isCurrent())
			manager.setCommandListener(commandlistener);
	}

	public String getTitle()
	{
		return StringUtil.nonNull(title);
	}

	public final void setTitle(String s)
	{
		setTitleAndIcon(s, icon);
	}

	public final void setTitleAndIcon(String s, Image image)
	{
		title = StringUtil.nonNull(s);
		icon = image;
	}

	public final void setIcon(Image image)
	{
		setTitleAndIcon(title, image);
	}

	public final boolean isCurrent()
	{
		return manager.current == this;
	}

	public static void refreshManager()
	{
		manager.refresh();
	}

	public final DialogMenu openTextPanel(String s)
	{
		cancelled = false;
		return openPanelWithCallback(s, 0, null, null);
	}

	public final DialogMenu openDefaultPanel(String s)
	{
		return openPanelCallbackData(s, null, null);
	}

	public final DialogMenu openPanelCallback(String s, PanelCallback panelcallback)
	{
		return openPanelCallbackData(s, panelcallback, null);
	}

	public final DialogMenu openPanelCallbackData(String s, PanelCallback panelcallback, Object obj)
	{
		cancelled = false;
		return openPanelWithCallback(s, 2, panelcallback, obj);
	}

	public final void dismissAll()
	{
		dismissCommands();
	}

	public final void updateCommandText(String s)
	{
		if(softKeys != null)
			softKeys.setText(s);
	}

	public final void refreshLayout()
	{
		onLayout();
	}

	public void onShow()
	{
	}

	/**
	 * Hit-tests a strip at the right edge, 6/180 of the screen width wide, between the scroll top
	 * and the bottom of the track; when flag is set, the touch also pages via scrollTo. Example:
	 * width 240 gives an 8-pixel strip starting at x = 232.
	 */
	public final boolean handleScrollbarTouch(int i, int j, boolean flag)
	{
		if(!(this instanceof Scrollable) || !((Scrollable)this).isScrollable())
			return false;
		int k = getScrollTop();
		int l = screenWidth * 6 / 180;
		int i1 = screenWidth - l;
		if(i < i1 || j < k || j > k + getScrollTrackHeight())
			return false;
		if(flag)
			scrollTo(j);
		return true;
	}

	public void onTitleSet(String s)
	{
	}

	public void onPointerPressed(int i, int j)
	{
		// Drag state is reset first, and the command panel gets the event before anything else.
		// Dragging starts only when a scrollbar touch lands on the thumb, with dragOffset holding
		// the distance from the thumb top; touches off the scrollbar go to onTap.
		dragging = false;
		dragOffset = -1;
		if(softKeys != null && softKeys.pointerPressed(i, j))
			return;
		boolean flag = handleScrollbarTouch(i, j, true);
		int k = getThumbTop();
		int l = getThumbHeight();
		dragging = flag && j >= k && j <= k + l;
		dragOffset = j - k;
		if(!flag)
			onTap(i, j);
	}

	public void onPointerReleased(int i, int j)
	{
		// A release always ends any drag before it is dispatched.
		dragging = false;
		dragOffset = -1;
		if(softKeys != null && softKeys.pointerReleased(i, j))
			return;
		if(!handleScrollbarTouch(i, j, false))
			onPointerUp(i, j);
	}

	public void onPointerDragged(int i, int j)
	{
		// dragging only becomes true after handleScrollbarTouch confirmed a Scrollable, so the
		// cast below holds.
		if(dragging)
		{
			((Scrollable)this).dragScrollbar(j, dragOffset);
			return;
		}
		onPointerMove(i, j);
	}

	public final void onKeyPressed(int i)
	{
		if(softKeys != null && softKeys.keyPressed(i))
			return;
		if(onKey(i))
		{
			return;
		} else
		{
			// Key -11 leads to goBack only when neither the panel nor onKey consumed it.
			if(i == -11) goBack();
			return;
		}
	}

	public static int getDefaultOffset()
	{
		return 0;
	}

	public static int getLineHeight()
	{
		return Resources.lineHeight;
	}

	public final int getTitleHeight()
	{
		// The title takes one line when the view is visible and has text or an icon, and zero
		// otherwise; scroll top and track height depend on it.
		if(!isVisible())
			return 0;
		if(!StringUtil.isEmpty(getTitle()) || icon != null)
			return Resources.lineHeight;
		else
			return 0;
	}

	public final void paintTitle(Graphics g)
	{
		Font font = Resources.defaultFont;
		int i = textColor;
		int j = barColor;
		int k = g.getClipWidth();
		String s = getTitle();
		int l = 0;
		int i1 = 0;
		// j1 sums the text and icon widths. Example: clip width 240, text 100, icon 16 gives a
		// start x of (240-116)/2 = 62, with the text drawn at 78.
		int j1 = 0;
		if(!StringUtil.isEmpty(s))
			j1 += font.stringWidth(s);
		if(icon != null)
		{
			i1 = icon.getWidth();
			j1 += i1;
		}
		// centre the icon and text horizontally
		int k1 = 0 + Math.max(0, (k - j1) / 2);
		// barColor and textColor of -1, their initial value, fall back to the Colors defaults
		// below.
		if(j1 > 0)
		{
			g.setColor(j < 0 ? Colors.defaultBarColor : j);
			g.fillRect(0, 0, k, font.getHeight());
		}
		if(icon != null)
			g.drawImage(icon, k1, 0, 0);
		if(!StringUtil.isEmpty(s))
		{
			g.setFont(font);
			g.setColor(i < 0 ? Colors.defaultTextColor : i);
			g.drawString(s, k1 + i1, 0 + baseline, 0);
		}
	}

	public final void paintAll(Graphics g)
	{
		g.setColor(getBackgroundColor());
		g.fillRect(0, 0, screenWidth, screenHeight);
		paintContent(g);
		// Only scrollable views get a thumb, and none is drawn when the thumb would fill or exceed
		// the track.
		if(!(this instanceof Scrollable) || !((Scrollable)this).isScrollable())
			return;
		int i = getScrollTrackHeight();
		int j = getThumbHeight();
		int k = getThumbTop();
		if(j <= 0 || j >= i)
			return;
		int l = 0 + k;
		int i1 = l + j;
		int j1 = screenWidth - Resources.scrollTrack.getWidth();
		// The thumb is drawn by stamping the scrollTrack image once per pixel row from thumb top
		// to thumb bottom.
		for(int k1 = l; k1 < i1; k1++)
			g.drawImage(Resources.scrollTrack, j1, k1, 0);

	}

	public final void switchTo(SmartCanvas smartcanvas, int i)
	{
		// The new view receives this view's return target before the manager switches to it and
		// show() runs.
		smartcanvas.returnTarget = returnTarget;
		manager.switchTo(smartcanvas, i);
		smartcanvas.show();
	}

	public void showWithMode(byte byte0)
	{
		navigate(byte0);
	}

	public void show()
	{
		navigate((byte)1);
	}

	private void navigate(byte byte0)
	{
		Displayable displayable1;
		// With home already on screen, the previous current view becomes the return target and the
		// mode goes to the manager, unless this view is already current. Otherwise the displayed
		// Displayable is remembered, mode 0 is used and home is put back on the display.
		if((displayable1 = MORANGE.midlet.display.getCurrent()) == manager.home)
		{
			if(isCurrent())
				return;
			returnTarget = manager.current;
			// modes 1 and 2 become 3 and 4 when the transition is reversed
			if(byte0 == 1 && reverseTransition)
				byte0 = 3;
			else if(byte0 == 2 && reverseTransition)
				byte0 = 4;
			manager.switchTo(this, byte0);
		} else
		{
			returnTarget = displayable1;
			manager.switchTo(this, (byte)0);
			MORANGE.midlet.display.setCurrent((Displayable)manager.home);
			refreshManager();
		}
	}

	public final void showWith(Object obj)
	{
		show();
		// Set after show(), so it overrides whatever navigate recorded.
		returnTarget = obj;
	}

	public void goBack()
	{
		returnFrom((byte)2);
	}

	public final void returnFrom(byte byte0)
	{
		// On the manager's top canvas this only clears returnTarget. Other views go to the top
		// canvas for a null target, put a Displayable target on the display directly, and switch
		// to a SmartCanvas target with the same mode remapping as navigate.
		if(this != manager.getTopCanvas())
		{
			dismissCommands();
			if(returnTarget == null)
			{
				manager.getTopCanvas().showWith(null);
			} else
			{
				if(returnTarget instanceof Displayable)
				{
					Displayable displayable = (Displayable)returnTarget;
					MORANGE.midlet.display.setCurrent(displayable);
				} else
				if(returnTarget instanceof SmartCanvas)
				{
					if(byte0 == 1 && reverseTransition)
						byte0 = 3;
					else
					if(byte0 == 2 && reverseTransition)
						byte0 = 4;
					manager.switchTo((SmartCanvas)returnTarget, byte0);
				}
			}
		}
		returnTarget = null;
	}

	public static boolean isOnline()
	{
		if (!MORANGE.isOnline()) return false;
		return true;
	}

	public void refresh()
	{
		refreshManager();
	}

	public final int getScrollTop()
	{
		if(!(this instanceof Scrollable) || !((Scrollable)this).isScrollable())
			return -1;
		else
			return 0 + getTitleHeight();
	}

	public final int getScrollTrackHeight()
	{
		if(!(this instanceof Scrollable) || !((Scrollable)this).isScrollable())
			return -1;
		else
			return 0 + (screenHeight - getTitleHeight() - manager.getFooterHeight());
	}

	public final int getThumbHeight()
	{
		if(!(this instanceof Scrollable) || !((Scrollable)this).isScrollable())
			return -1;
		int i = ((Scrollable)this).getScrollRange();
		if(i <= 0)
			return -1;
		int j = getScrollTrackHeight();
		int k = ((Scrollable)this).getVisibleCount();
		// Thumb length is track * visible / range, but never shorter than 20/208 of the screen
		// height. Example: a 200-pixel track showing 5 of 50 gives 20, but on a 320-high screen
		// the minimum of 30 wins.
		return 0 + Math.max(20 * screenHeight / 208, j * k / i);
	}

	public final int getThumbTop()
	{
		if(!(this instanceof Scrollable) || !((Scrollable)this).isScrollable())
			return -1;
		int i = ((Scrollable)this).getScrollRange();
		if(i <= 0)
			return -1;
		int j = ((Scrollable)this).getScrollOffset();
		int k = getThumbHeight();
		int l = getScrollTrackHeight();
		int i1 = 0 + getScrollTop();
		// Example: top 20, track 200, range 50, offset 45 gives 20 + 180 = 200; with a 30-pixel
		// thumb that overflows, so it is clamped to 20 + 200 - 30 = 190.
		int j1 = i1 + j * l / i;
		// keep the thumb inside the track
		if(j1 + k > i1 + l)
			j1 = i1 + l - k;
		return j1;
	}

	public final void scrollTo(int i)
	{
		if(!(this instanceof Scrollable) || !((Scrollable)this).isScrollable())
			return;
		int j = getThumbHeight();
		int k = getThumbTop();
		if(j < 0)
			return;
		// A touch above the thumb scrolls back one step and a touch below it scrolls forward one
		// step; a touch on the thumb itself does nothing here.
		if(i < k)
		{
			((Scrollable)this).scrollPrev();
			return;
		}
		if(i > k + j)
			((Scrollable)this).scrollNext();
	}

	public void onTap(int i, int j)
	{
	}

	public void onPointerUp(int i, int j)
	{
	}

	public void onPointerMove(int i, int j)
	{
	}

	public void onLayout()
	{
	}

	public boolean canScrollUp()
	{
		return false;
	}

	public boolean isModal()
	{
		return false;
	}

	public String getSubtitle()
	{
		return null;
	}

	public boolean isTouchScrollable()
	{
		return false;
	}

	public Vector getItems()
	{
		return null;
	}

	public abstract boolean onKey(int i);

	public abstract void paintContent(Graphics g);

	public int getBackgroundColor()
	{
		return Colors.defaultBackground;
	}

	public String getFooter()
	{
		return null;
	}

	public boolean isBusy()
	{
		return false;
	}

	public String getSecondaryText()
	{
		return null;
	}

	public boolean canScroll()
	{
		return false;
	}

	public void paintOverlay(Graphics g)
	{
	}

	public int getPaddingTop()
	{
		return 0;
	}

	public static short scaleToScreen(int i)
	{
		// Percentage of the smaller screen side, e.g. 10 on a 240x320 screen gives 24.
		return (short)(Math.min(screenWidth, screenHeight) * i / 100);
	}

	public boolean isVisible()
	{
		return true;
	}

	private String title;
	public Image icon;
	/**
	 * -1 means paintTitle uses the Colors defaults.
	 */
	public int barColor = -1;
	public int textColor = -1;
	private PanelCallback callback;
	private CommandListener commandListener;
	/**
	 * -1 when no press is active; otherwise the distance from thumb top to press point, passed to
	 * dragScrollbar.
	 */
	private int dragOffset = -1;
	private boolean dragging = false;
	/**
	 * Holds a Displayable, a SmartCanvas or null, and returnFrom handles each kind.
	 */
	public Object returnTarget;
	public boolean cancelled;
	public DialogMenu softKeys;
	public boolean reverseTransition = false;
	public boolean inputLocked = false;
	/**
	 * Shared by all views; current-view checks, switching and refreshing all go through this one
	 * instance.
	 */
	public final static TaskHandler manager = new TaskHandler();
	public static int screenWidth = 1;
	public static int screenHeight = 1;
	public static Font font;
	public static int itemHeight;
	public static int baseline;

	static 
	{
		// Resource metrics are copied before manager.updateSize runs.
		initResources();
		manager.updateSize();
	}

	/**
	 * Copies the default font, line height and baseline offset from Resources into the shared
	 * statics; paintTitle draws text at baseline.
	 */
	public static void initResources() {
		font = Resources.defaultFont;
		itemHeight = Resources.lineHeight;
		baseline = Resources.baselineOffset;
	}
	
}
