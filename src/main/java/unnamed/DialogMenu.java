/*
 * Shows a message with an optional column of command buttons as the command panel of a
 * SmartCanvas, and routes key and pointer input to a CommandListener. show resets state, wraps the
 * text, builds and sorts the command list from a bit mask plus extra commands, and for a non-modal
 * dialog without commands schedules a timed close. paintButtons both draws and hit-tests, so
 * drawing and pointer handling share one layout. Selecting a command notifies the listener and,
 * with autoClose, dismisses the dialog, which clears the panel and resets the state.
 */
package unnamed;

import Main.MORANGE;

import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import morange.smartui.SmartCanvas;

public final class DialogMenu implements Renderable 
{

  /**
   * Font the text was last wrapped with; paintButtons measures and draws the text lines with it,
   * so it must stay in step with textLines.
   */
  private Font font = Theme.normalFont;
  public String text;
  
  public SmartCanvas canvas;
  public Vector commands = new Vector();
  public Vector textLines = new Vector();
  /**
   * Set to 1 by show and then kept at 1 plus the number of wrapped lines; paintButtons uses
   * lineCount - 1 as the text height in lines.
   */
  public int lineCount;

  public boolean autoClose = true;
  public boolean modal = false;
  /**
   * Index into commands of the focused button; moveSelection clamps it to 0..size-1.
   */
  public int selectedIndex = 0;

  public CommandListener listener;
  public Object owner;
  
  private TimerTask timeoutTask;

  /**
   * Last built instance of each standard command; show replaces those whose bit is set, and reset
   * leaves them in place.
   */
  public DialogCommand okItem, yesItem, noItem, cancelItem, hideItem;

  public DialogMenu(final SmartCanvas theCanvas){
    this.canvas = theCanvas;
  }
    
  /**
   * Returns early when canvas is null; dismiss leaves canvas null, so the public canvas field must
   * be set again before a dismissed dialog can be shown.
   */
  public final void show(final String text, final int flags, final int commandMask, final Object noteOwner, CommandListener theListener, Vector extraCommands){
    if(canvas == null){
      return;
    }

    // reset clears canvas, so it is saved first and restored afterwards.
    final SmartCanvas theCanvas = canvas;
    this.reset();
    this.canvas = theCanvas;

    owner = noteOwner;
    listener = theListener;

    if(theListener == null && (theCanvas instanceof CommandListener)){
      listener = (CommandListener)theCanvas;
    }

    this.lineCount = 0;
    
    // lineCount starts at 1 before setText adds the wrapped lines; a message wrapping to three
    // lines gives 4.
    this.lineCount ++;
    this.setText(text);
    
    selectedIndex = 0;

    commands.removeAllElements();
  
    // Mask bits: 1 OK, 2 Cancel, 4 Yes, 8 No, 0x20 Hide; for example 0x0C adds Yes and then No.
    if((commandMask & 1) != 0){
      okItem = new DialogCommand(1, "OK", 1, 0, owner);
      commands.addElement(okItem);
    }

    if((commandMask & 2) != 0){
      cancelItem = new DialogCommand(4, "Cancel", 1, 2, noteOwner);
      commands.addElement(cancelItem);
    }

    if((commandMask & 4) != 0){
      yesItem = new DialogCommand(2, "Yes", 1, 0, noteOwner);
      commands.addElement(yesItem);
    }
    
    if((commandMask & 8) != 0){
      noItem = new DialogCommand(3, "No", 1, 1, noteOwner);
      commands.addElement(noItem);
    }

    //Hide label
    if((commandMask & 0x20) != 0){
      hideItem = new DialogCommand(6, "Hide", 1, 1, noteOwner);
      commands.addElement(hideItem);
    }

    //Custom commands
    if(extraCommands != null){
      // Extra commands must be DialogCommand instances, because paintButtons casts every entry to
      // that type.
      for(int i=0; i<extraCommands.size(); i++){
        commands.addElement(extraCommands.elementAt(i));
      }
    }

    if(commands.size() > 0){

    //Sort commands by priority
    for(int i=0; i<commands.size() -1; i++){
      for(int n=i+1; n<commands.size(); n++){
        Command cmd1 = (Command)commands.elementAt(i), 
                cmd2 = (Command)commands.elementAt(n);
        
        if(cmd1.getPriority() > cmd2.getPriority()){
        
          commands.setElementAt(cmd2, i);
          commands.setElementAt(cmd1, n);
        }
      }
      
    }
    }

    // Bit 1 of flags makes the dialog modal: keys no longer close it and no timeout is scheduled.
    if((flags&1) != 0){
      modal = true;
    }

    //A non-modal note without commands closes itself after two seconds
    if(!modal && commands.isEmpty()){
      timeoutTask = 
        new TimerTask() {
          private final DialogMenu dialog = DialogMenu.this;
          public final void run(){
              dialog.onTimeout();
          }
      };
      // reset cancels this task, so a dialog that is shown again or dismissed earlier never gets a
      // stale timeout.
      MORANGE.midlet.THE_TIMER.schedule(timeoutTask, 2000);
    }

    theCanvas.setCommandPanel(this);
    SmartCanvas.refreshManager();

    if(isBbManaged()){
        final Object[] array = new Object[commands.size()];
        commands.copyInto(array);
    }
  }

  /**
   * With a bbMgr present the key and pointer handlers return false and paintButtons draws nothing,
   * leaving input to that manager.
   */
  private static boolean isBbManaged(){
    return MORANGE.bbMgr != null;
  }

  /**
   * autoClose, selectedIndex, lineCount and the standard command fields are kept; the next show
   * sets lineCount and selectedIndex again.
   */
  private void reset(){
    canvas = null;
    text = null;
    textLines.removeAllElements();
    commands.removeAllElements();
    listener = null;
    modal = false;
    owner = null;
    if(timeoutTask != null){
      timeoutTask.cancel();
    }
    timeoutTask = null;
  }

  /**
   * Runs on the timer thread for timed closes, and from fireSelected and keyPressed for user
   * closes.
   */
  public final void onTimeout(){
    dismiss(true);
  }
  
  private void dismiss(boolean external){
    // The panel is removed only while the canvas still shows this dialog, so a newer panel
    // installed on the same canvas stays in place.
    if(canvas != null){
      if(canvas.softKeys == this){
        canvas.clearCommandPanel();
        SmartCanvas.refreshManager();
      }
    }
    reset();
  }

  /**
   * Wraps into the given vector at the screen width minus 20 pixels and drops a leading empty
   * line; the font is stored so painting measures with the same one.
   */
  private void wrapText(String text, Vector textLines, final Font font){
    textLines.removeAllElements();
    final int lineWidth = SmartCanvas.screenWidth - 20;
    final int lineHeight = -1;
    
    TextLayout.getInstance().wrap(
      text, textLines, font, 0, lineWidth, -1, lineHeight, -1
    );
    if(!textLines.isEmpty() && textLines.firstElement() == TextLine.EMPTY){
      textLines.removeElementAt(0);
    }
    this.font = font;
  }
  
  public final void setText(String text) {
    this.text = text;
    
    // The old line count is taken off before the new one is added, keeping lineCount at 1 plus the
    // wrapped lines across repeated calls.
    this.lineCount -= textLines.size();
    
    Vector textLines = new Vector();
    wrapText(text, textLines, Theme.normalFont);
    // Text needing more than one line at the normal font is wrapped again with the small font,
    // which may still give several lines.
    if(textLines.size() > 1){
      wrapText(text, textLines, Theme.smallFont);
    }
    this.textLines = textLines;

    this.lineCount += textLines.size();
    
    if(canvas != null){
      SmartCanvas.refreshManager();
    }
  }

  /**
   * Returns false without a repaint for any action but UP and DOWN. With an empty command list the
   * clamps leave selectedIndex at -1, which getSelectedCommand turns into null.
   */
  private boolean moveSelection(final int action)
  {
      switch(action)
      {
        case Canvas.UP:
          selectedIndex--;
          break;
        case Canvas.DOWN:
          selectedIndex++;
          break;
        default:
          return false;
      }

        if(selectedIndex < 0){
                selectedIndex = 0;
        }
        if(selectedIndex >= commands.size()){
                selectedIndex = commands.size() - 1;
        }

    SmartCanvas.refreshManager();

    return true;
  }
  
  private Command getSelectedCommand(){
    return selectedIndex >= 0 && selectedIndex < commands.size() ? (Command)commands.elementAt(selectedIndex) : null;
  }
  
  /**
   * Only moves the focus to the button under the pointer; the command fires on release. Taps
   * outside any button are still consumed.
   */
  public final boolean pointerPressed(final int x, final int y) {
    if(isBbManaged()){
      return false;
    }

    final int index = paintButtons(null, x, y);
    
    if(index >= 0){
      //Indicate the button that is pressed
      selectedIndex = index;
      SmartCanvas.refreshManager();
      return true;
    }
   
    return true;
  }

  /**
   * The button under the release point fires, even if the press was on a different button.
   */
  public final boolean pointerReleased(final int x, final int y){
    if(isBbManaged()){
      return false;
    }

    final int index = paintButtons(null, x, y);

    if(index >= 0){
      selectedIndex = index;
      SmartCanvas.refreshManager();

      fireSelected();
      return true;
    }

    return true;
  }

  /**
   * The listener runs before the dialog closes, so it still sees this dialog's owner and state.
   */
  private void fireSelected(){
    if(getSelectedCommand() == null){
      return;
    }

    if(listener != null){
      listener.commandAction(getSelectedCommand(), (Displayable)SmartCanvas.manager.displayable);
    }

    if(autoClose){
      onTimeout();
    }
  }


  public final boolean keyPressed(final int keyCode) {
    if(isBbManaged()){
      return false;
    }

    final int name = SmartCanvas.lookupValue(keyCode);
    final int action = SmartCanvas.manager.getSoftKey(keyCode);
    
    // A cancel key closes a non-modal dialog, as does any key on a non-modal note without commands.
    if( (!modal && KeyUtil.isCancelKey(keyCode, action))
     || (commands.isEmpty() && !modal)){
        onTimeout();
      return true;
    }

    // FIRE fires the focused command; every other game action goes to moveSelection.
    final int gameAction = SmartCanvas.lookupValue(keyCode);
    final boolean fire = (gameAction == Canvas.FIRE);
    
    if(fire){
      fireSelected();
    }else{
      moveSelection(gameAction);
    }
    
    return true;
  }
  
  
  
  /**
   * Draws a button 10 pixels wider and taller than a (w - 20) by h area; for w = 220 the box
   * starts at offx + 5 and is 210 wide. A label wider than w - 20 switches to the small font, and
   * the icon goes right of the label unless it is null or the theme's empty image.
   */
  private static void drawButton(
    final String label,
    final Graphics g, 
    final int offx, int offy, final int w, int h, final boolean focused, Image arrow
  ){
    final int preferredWidth = w - 20;
    final int x = offx + ((w - preferredWidth) / 2) - 5;
    final int y = offy;
    final int fullWidth = preferredWidth + 10;
    final int fullHeight = h + 10;
    
    Font font = Theme.normalFont;
    int width = font.stringWidth(label);
    if(width > preferredWidth){
      font = Theme.smallFont;
      width = font.stringWidth(label);
    }

    g.setFont(font);
    
    final int fxoff = 5;
    final int fyoff = 1;
    final int textx = x + fxoff;
    final int starty = y + fyoff + 5;

    if(focused){
      GraphicsUtil.fillGradient(g, x, y, fullWidth, fullHeight
      , Colors.focusStart
      , Colors.focusEnd
      , false
      );
    }else{
      g.setColor(focused ? Colors.selectedFill : 0xFFFFFF);
      g.fillRect(x, y, 1+fullWidth, fullHeight);
    }

    g.setColor(0xCCCCCC);
    g.drawLine(x, y, x + fullWidth, y);

    // The label is centred using the width of the font actually chosen.
    final int startx = textx + ((preferredWidth - width) / 2);

    g.setColor(
      focused ? Colors.focusedText : Colors.text
    );
    
    g.drawString(label, 
      startx, 
      starty + Theme.textOffsetY, 0
    );

    if(arrow != null && arrow != Theme.emptyImage){
      g.drawImage(arrow, 
        startx + width + 5,
        starty + ((h - arrow.getHeight())/ 2), 0
      );
    }
  }

  /** Paints the dialog when a Graphics is given; returns the index of the button under the pointer or -1 */
  private int paintButtons(Graphics g, final int ptrX, final int ptrY)
  {
    if(canvas == null || isBbManaged()){
      return -1;
    }
    
    // Hit-testing uses the screen size while painting uses the clip size, so pointer hits line up
    // with the drawing when the clip spans the screen.
    final int width = g == null ? SmartCanvas.screenWidth : g.getClipWidth(), height = g == null ? SmartCanvas.screenHeight : g.getClipHeight();

    final int preferredWidth = width - 20;
    // For 2 text lines of 14 px and 2 buttons with a 16 px normal font: 28 + 52 + 12 padding + 5
    // for the buttons = 97 pixels.
    int blockHeight = 
      (font.getHeight() * (lineCount - 1))
    + ((Theme.normalFont.getHeight() + 10) * commands.size())
    + 2 
    + 10
    ;

    if(commands.size() > 0){
      blockHeight += 5;
    }
    int topOffset = (height - blockHeight) / 2;
    // The block moves up so that the selected button does not end below the area.
    final int selectedBottom = topOffset + 10 + font.getHeight() * textLines.size() + (selectedIndex + 1) * (Theme.buttonImage.getHeight() + 10);
    // For a height of 300 and a selectedBottom of 320, the block moves up by 20.
    if(selectedBottom > height){
      topOffset -= selectedBottom - height;
    }
    // Evaluates to 10, because preferredWidth equals width minus 20.
    int leftOffset = 10 + (width - 20 - preferredWidth) / 2;

    if(g != null){
        //Fully repaint both background and dialog
        for(int i=0; i<SmartCanvas.screenHeight; i++){
             g.drawImage(Theme.backgroundImage, 0, i, 0);
        }

        GraphicsUtil.fillPanel(g, leftOffset, topOffset, 1 + preferredWidth, blockHeight, Colors.dialogBackground);
        g.setColor(0x888888);
        g.drawLine(leftOffset, topOffset - 1, leftOffset + preferredWidth, topOffset - 1);
    }

    if(g != null){
      g.setFont(font);
    }

    // newy walks down the block: 5 pixels of padding, the text lines, 5 more, then one row of
    // buttonImage height plus 10 per button. The branch without Graphics advances by the same
    // amount, so hit-testing matches the drawing.
    int newy = topOffset;
    newy += 5;
    
    if(g != null)
    {
      g.setColor(Colors.dialogText);
      final int textx = leftOffset + 1;

      for (int i = 0; i < textLines.size(); i++) {
        final TextLine textLine = (TextLine)textLines.elementAt(i);
        
        final String str = text;
        final short offset = textLine.offset;
        final int len = textLine.length();

        g.drawSubstring(
          str, offset, len,
          textx + ((preferredWidth - font.substringWidth(str, offset, len)) / 2), newy,
          Graphics.TOP | Graphics.LEFT
        );
        
        newy += font.getHeight();
      }
    }
    else
    {
      newy += font.getHeight() * textLines.size();
    }

    newy += 5;

    int smallestValue = -1, buttonHeight = Theme.buttonImage.getHeight();
    final int buttonx = leftOffset + 1;

    for(int i = 0; i < commands.size(); i++)
    {
      // If the block has been pushed above the screen, the focused button is pulled to the top
      // edge and later buttons follow from there.
      if(i == selectedIndex && newy < 0){
        newy = 0;
      }

      final DialogCommand cmdWidget = (DialogCommand)commands.elementAt(i);
      String cmdLabel = cmdWidget.getLabel();

      // A command with a null label gets no row and no hit, so later buttons move up while their
      // indices stay the same.
      if(cmdLabel == null){
        continue;
      }

      if(g != null)
      {
        drawButton(cmdLabel, g, buttonx, newy, preferredWidth, buttonHeight, i == selectedIndex, cmdWidget.getIcon());
      }

      // The hit area is buttonHeight + 10 tall, the same as the step to the next row; if several
      // rows contain the point, the last one wins.
      if(Utils.contains(ptrX, ptrY, buttonx, newy, preferredWidth, buttonHeight + 10)){
            smallestValue = i;
      }
      
      newy +=  (buttonHeight + 10);

    }

    return smallestValue;
  }

    public final void paint(Graphics g) {
        // The pointer is passed as -1, -1 and the returned index is ignored, so this call only
        // draws.
        this.paintButtons(g, -1, -1);
    }
    
}
