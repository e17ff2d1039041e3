/*
 * Models one feed post and its on-screen row. A post is either read from a record stream or
 * created locally. When read, readField stores each field in a FieldStore slot, and refreshView
 * turns those slots into prompt items and sprites. When created, createTextPost or createMediaPost
 * shows a placeholder row with the shared progress alert, sends request 11 or 12, and schedules
 * markRetry after a timeout. writeTo serializes the slots and entry lists back in a count-prefixed
 * field layout that readField accepts. setBusy, markFailed and markRetry switch the row between
 * its time label and the progress alert.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import morange.smartui.SmartCanvas;

public final class PostComposer
  implements ByteFieldSource, Record, ItemState
{
  /**
   * Each value type has its own getter and setter, and the same numbers are reused across types.
   * Long 0 holds field 1 and long 1 the time in ms (field 9 or 127). Byte 0 holds the flag bits
   * (field 12) and byte 1 the kind (field 17). Ints 0, 1 and 2 hold fields 7, 11 and 14. Strings
   * 0, 1 and 2 hold fields 2, 5 and 15. Objects 0 to 4 hold fields 3, 4, 13, 10 and 16.
   */
  public FieldStore state;
  /**
   * Value of field 6, read and written back unchanged; nothing else here uses it.
   */
  public int count;
  public QueueEntry screen;
  /**
   * Shared "Posting..." alert. The create methods show it at once, refreshView appends it last to
   * every row it builds, and markFailed and markRetry change its text.
   */
  private PromptItem progressAlert;
  /**
   * Time-ago label made by refreshView. It stays null while refreshView has not run or flag 8 is
   * set, and updateStatus then does nothing.
   */
  private PromptItem statusItem;
  /**
   * Set by markFailed and markRetry; nothing here clears it.
   */
  public boolean failed;
  /**
   * Text of a local text post; only createTextPost sets it.
   */
  public String target;
  public String fileName;
  public Image thumbnail;
  public byte[] data;
  /**
   * Kind used by readAttachments when an entry's own flags byte is 0, indexed by entry.index. For
   * example, index 2 gives kind 10: its 0x8 bit wraps the label in quotes, while toFlags adds
   * nothing to the defaults.
   */
  private static final byte[] flagDefaults = new byte[] { 0, 1, 10, 1, 10, 10, 1, 1, 1, 1, 
    1, 1, 1 };
  /**
   * Fallback colors for entries whose value is -1. A new int array holds zeros, so such entries
   * get color 0.
   */
  private static final int[] intDefaults = new int[13];

  /**
   * Entries parsed from field 3, kept so writeTo can emit them again. readAttachments clears and
   * refills this list under its lock.
   */
  private Vector attachments = new Vector();
  /**
   * Same role as attachments, for field 16.
   */
  private Vector tagEntries = new Vector();

  /**
   * ServerEntry list from field 4, rebuilt by readTexts and written back as field 4.
   */
  private Vector textEntries = new Vector();

  /**
   * Starts the long at slot 0 as -1, the kind byte at 32 and the field 13 list empty. The shared
   * progress alert is built hidden.
   */
  private PostComposer()
  {
    this.state = new FieldStore(this);


    this.failed = false;
    this.target = null;
    this.fileName = null;
    this.thumbnail = null;
    this.data = null;

    this.state.set((byte)0, -1L);
    this.state.set((byte)1, (byte)32);
    this.state.set((byte)2, new Vector());
    this.progressAlert = new PromptItem(FeedScreen.getInstance(), new StringBuffer().append(Strings.translate("Posting")).append("...").toString(), 0);
    this.progressAlert.setVisible(false);
    this.progressAlert.color = 47872;
  }

  /**
   * Makes the row an ActionItem, the only kind refreshView fills. The port id is cast to byte
   * before short, so only its low 8 bits survive, sign-extended: 200 becomes -56.
   */
  private void initPostScreen() {
    this.screen = new ActionItem(FeedScreen.getInstance());
    this.screen.setProperty("xMargin", 0);
    ((ActionItem)this.screen).setMaxHeight(512);
    ((ActionItem)this.screen).setRequestId((short)(byte)PacketEnvelope.getPortId());

    ((ActionItem)this.screen).gap = 8;
    this.screen.setUrl("sleep?ms=0");
    this.screen.setPayload(this);
  }

  /**
   * Text-only row: a non-focusable sprite as wide as the screen, labelled with s. Since it is not
   * an ActionItem, refreshView leaves it alone.
   */
  private void showText(String s) {
    this.screen = new ImageSprite(FeedScreen.getInstance(), (Image)null);
    ((ImageSprite)this.screen).setFocusable(false);
    ((ImageSprite)this.screen).setLabel(s);
    ((ImageSprite)this.screen).setBounds(0, 0, SmartCanvas.screenWidth, 0);
    ((ImageSprite)this.screen).centered = false;
    this.screen.setUrl("sleep?ms=0");
    this.screen.setPayload(this);
  }

  public PostComposer(InputStream in) throws IOException {
    this();
    IoUtil.readRecord(in, this);

    // A non-blank field 15 turns the post into a plain text row; otherwise the full row is built.
    if (StringUtil.isBlank(this.state.getString((byte)2)))
      initPostScreen();
    else {
      showText(this.state.getString((byte)2));
    }
    // Negated key: kind byte in the top bits, timestamp in seconds below
    this.screen.setTimestamp(-((long)this.state.getByte((byte)1) << 56 | this.state.getLong((byte)1) / 1000L));
    // Only field 13 fills this list, so it is empty when that field was absent.
    Vector t = (Vector)this.state.getObject((byte)2);

    if (t != null) {
      for (int i = 0; i < t.size(); i++) {
        ((ContactRecord)t.elementAt(i)).updateLabel();
      }
    }
    // Builds the row items; this is a no-op for the text row.
    refreshView();
  }

  /**
   * Six fixed bytes reported through ByteFieldSource; none of them depends on the post's state.
   */
  public final byte getFirstByte() {
    return 3;
  }
  public final byte getSecondByte() {
    return 3;
  }
  public final byte getThirdByte() {
    return 2;
  }
  public final byte getFourthByte() {
    return 2;
  }
  public final byte getFifthByte() {
    return 0;
  }
  public final byte getSixthByte() {
    return 5;
  }

  /**
   * FeedScreen interaction is off while visibility and layout change. busy true hides the time
   * label and shows the alert, and false does the reverse. screen must already be set, which every
   * public constructor path does.
   */
  public final void setBusy(boolean busy) {
    FeedScreen.getInstance().setInteractive(false);
    if (this.statusItem != null)
      this.statusItem.setVisible(!busy);
    if (this.progressAlert != null)
      this.progressAlert.setVisible(busy);
    this.screen.refreshLayout();
    FeedScreen.getInstance().setInteractive(true);
  }

  /**
   * markFailed and markRetry differ only in the alert text; both leave the alert visible.
   */
  public final void markFailed() {
    this.failed = true;
    this.progressAlert.setText(Strings.translate("Posting failed"));
    setBusy(true);
  }
  /**
   * Run by the timeout tasks of the create methods.
   */
  public final void markRetry() {
    this.failed = true;
    this.progressAlert.setText(Strings.translate("Please try again"));
    setBusy(true);
  }

  /**
   * True only for a non-blank target, so media posts and read posts return false.
   */
  public final boolean hasTarget() { return !StringUtil.isBlank(this.target); }

  public final boolean hasData()
  {
    return this.data != null;
  }
  /**
   * Shows a local row with "Me" and the quoted text at once, and sends request 11 with the text as
   * the only argument. It then schedules markRetry after 30 seconds on the midlet's shared timer.
   */
  public static PostComposer createTextPost(String text) {
    final PostComposer post = new PostComposer();
    post.target = text;
    post.initPostScreen();
    // Long.MIN_VALUE here differs from the -1 a read post starts with before field 1 arrives.
    post.state.set((byte)0, -9223372036854775808L);
    post.state.set((byte)1, (byte)64);
    // With kind 64 and a clock of 1,000 seconds, the key is -(2^62 | 1000) = -4611686018427388904.
    // Read posts default to kind 32, which puts 2^61 in the top bits instead.
    post.screen.setTimestamp(-((long)post.state.getByte((byte)1) << 56 | System.currentTimeMillis() / 1000L));
    ((ActionItem)post.screen).setBackground(AppHost.getInstance().canvas.getBackground());
    Vector text2 = new Vector();
    // intDefaults[1] is 0, so the name uses color 0.
    text2.addElement(new PromptItem(FeedScreen.getInstance(), Strings.translate("Me"), 16, intDefaults[1], -1));
    text2.addElement(new PromptItem(FeedScreen.getInstance(), new StringBuffer().append(" \"").append(text).append("\"").toString(), 0, 0, -1));
    text2.addElement(post.progressAlert);
    post.progressAlert.setTop(3);
    post.progressAlert.setVisible(true);
    ((ActionItem)post.screen).setItems(text2);
    FeedScreen.getInstance().insertItem(post.screen, false);
    Vector args = new Vector();
    args.addElement(text);
    // post is passed along with request code 11 and the argument list.
    FeedScreen.getInstance(); FeedScreen.sendRequest((byte)11, args, post);
    TimerTask failTask = new TimerTask()
    {
      public final void run() {
        post.markRetry();
      }
    };
    MORANGE.midlet.THE_TIMER.schedule(failTask, 30000L);
    return post;
  }

  /**
   * Same flow as createTextPost, with a thumbnail sprite in place of the quoted text. It sends
   * request 12 with the filename, an empty string and the bytes, and uses a 60-second timeout.
   */
  public static PostComposer createMediaPost(byte[] bytes, Image thumb, String filename) {
    final PostComposer post = new PostComposer();
    post.thumbnail = thumb;
    post.data = bytes;

    post.fileName = filename;
    post.initPostScreen();
    post.state.set((byte)0, -9223372036854775808L);
    post.state.set((byte)1, (byte)64);
    post.screen.setTimestamp(-((long)post.state.getByte((byte)1) << 56 | System.currentTimeMillis() / 1000L));
    ((ActionItem)post.screen).setBackground(AppHost.getInstance().canvas.getBackground());
    Vector text = new Vector();
    text.addElement(new PromptItem(FeedScreen.getInstance(), Strings.translate("Me"), 16, intDefaults[1], -1));
    // The side length is 20 scaled to the screen, used both for the sprite constructor and for its
    // square bounds.
    short iSize = SmartCanvas.scaleToScreen(20);
    ImageSprite sprite = new ImageSprite(FeedScreen.getInstance(), thumb, 0, "sleep(0)", iSize);
    sprite.setTop(3);
    sprite.setFocusable(false);
    sprite.setBounds(0, 0, iSize, iSize);
    sprite.selectable = true;
    text.addElement(sprite);
    text.addElement(post.progressAlert);
    post.progressAlert.setTop(3);
    post.progressAlert.setVisible(true);
    ((ActionItem)post.screen).setItems(text);
    FeedScreen.getInstance().insertItem(post.screen, false);
    Vector args = new Vector();
    args.addElement(filename);
    args.addElement("");
    args.addElement(bytes);
    FeedScreen.getInstance(); FeedScreen.sendRequest((byte)12, args, post);
    TimerTask failTask = new TimerTask()
    {
      public final void run() {
        post.markRetry();
      }
    };
    MORANGE.midlet.THE_TIMER.schedule(failTask, 60000L);
    return post;
  }

  /**
   * Refreshes only the time-ago text from long slot 1. When flag 8 is set, refreshView never made
   * the label, so this returns early.
   */
  public final void updateStatus()
  {
    if (hasFlag((byte)8))
      return;
    if (this.statusItem != null) {
      this.statusItem.setText(TimeFormat.formatTimeAgo(this.state.getLong((byte)1)));
      this.screen.refreshLayout();
      FeedScreen.getInstance().repaint();
    }
  }

  /**
   * Rebuilds the ActionItem row from the slots with interaction off. The title comes from field 2,
   * and the items from fields 3, 4 and 16 in that order. An optional avatar, time label, replies
   * group and count group follow, with the progress alert last. The page is then pushed.
   */
  public final void refreshView() {
    if (!(this.screen instanceof ActionItem))
      return;
    ActionItem view = (ActionItem)this.screen;
    Image photoThumb = Resources.getResource(Resources.PHOTO_ICON);
    Image cloudThumb = Resources.getResource(Resources.CLOUD_ICON);

    FeedScreen page = FeedScreen.getInstance();
    page.setInteractive(false);
    view.setTitle(this.state.getString((byte)0));
    Vector parts = new Vector();
    IoUtil.appendAll(parts, (Vector)this.state.getObject((byte)0));
    IoUtil.appendAll(parts, (Vector)this.state.getObject((byte)1));
    IoUtil.appendAll(parts, (Vector)this.state.getObject((byte)4));

    int margin = 0;
    // Without flag bit 4, an avatar labelled with field 5 is added, square with the photo icon's
    // width as its side.
    if (!hasFlag((byte)4)) {
      ImageSprite av = new ImageSprite(page, (Image)null, 1);
      av.style = (byte)Resources.STYLE_DEFAULT;
      av.setLabel(this.state.getString((byte)1));
      av.flags = 1 | QueueEntry.DEFAULT_FLAGS;
      av.setFocusable(false);
      av.bordered = true;
      int d = photoThumb.getWidth();
      av.setBounds(0, 0, d, d);
      parts.addElement(av);
      parts.addElement(new PromptItem(page, " ", 0));
    }

    // Flag bit 8 leaves out the time label and leaves statusItem unchanged.
    if (!hasFlag((byte)8)) {
      PromptItem time = new PromptItem(page, TimeFormat.formatTimeAgo(this.state.getLong((byte)1)), 0);
      time.color = 8421504;
      parts.addElement(time);
      this.statusItem = time;
    }
    parts.addElement(new PromptItem(page, " ", 8));
    // Count from field 11.
    int repliesCount = this.state.getInt((byte)1);
    StringBuffer timeText;

    // This group appears only with flag bit 1 and either a positive count or bit 2. Count 3 with
    // bit 2 gives "3+" followed by the translated "me". Count 0 with bit 2 gives just "me". Count
    // 3 without bit 2 gives "3".
    if ((hasFlag((byte)1)) && ((repliesCount > 0) || (hasFlag((byte)2))))
    {
      timeText = new StringBuffer();
      if (repliesCount > 0) {
        timeText.append(repliesCount);
        if (hasFlag((byte)2)) {
          timeText.append('+');
        }
      }
      if (hasFlag((byte)2)) {
        timeText.append(Strings.translate("me"));
      }
      PromptItem replies = new PromptItem(page, timeText.toString(), 8);
      replies.color = 3889560;
      parts.addElement(replies);

      parts.addElement(new PromptItem(page, " ", 8));

      ImageSprite av = new ImageSprite(page, photoThumb, 8).setFocusable(false);
      av.style = (byte)Resources.STYLE_DEFAULT;
      av.bordered = true;
      parts.addElement(av);

      parts.addElement(new PromptItem(page, "  ", 8));
    }
    // margin is reused to hold the field 7 count; the group appears only when the count is above
    // 0.
    if ((margin = this.state.getInt((byte)0)) > 0) {
      PromptItem likes = new PromptItem(page, String.valueOf(margin), 8);
      likes.color = 3889560;
      parts.addElement(likes);
      parts.addElement(new PromptItem(page, " ", 8));

      ImageSprite av = new ImageSprite(page, cloudThumb, 8).setFocusable(false);
      av.style = (byte)Resources.STYLE_DEFAULT;
      av.bordered = true;
      parts.addElement(av);
    }

    parts.addElement(this.progressAlert);
    view.setItems(parts);

    // rowCount is assigned only when field 14 was read.
    if (this.state.isSet((byte)2)) {
      view.rowCount = this.state.getInt((byte)2);
    }
    page.setInteractive(true);
    page.controller.pushPage(page);
  }
  /**
   * Tests the flag byte from field 12 against a mask, so hasFlag(3) is true if either bit 1 or bit
   * 2 is set.
   */
  public final boolean hasFlag(byte flag) {
    int v = this.state.getByte((byte)0);
    return (v & flag) != 0;
  }
  /**
   * Same as hasFlag.
   */
  public final boolean isSet(byte flag) { return hasFlag(flag); }
  /**
   * Emits a count byte, then each field as its index byte followed by its bytes through
   * writeBytes. The 15 fixed fields go out in this order: 1 to 7, 11, 13, 127, 10, 12, 15, 16 and
   * 17. Field 9 is never written; the time goes out as field 127 instead.
   */
  public final void writeTo(OutputStream to) throws IOException {
    boolean hasValue = this.state.isSet((byte)2);
    // Field count: one more when the optional field 14 is present
    to.write(15 + (hasValue ? 1 : 0));

    to.write(1);
    IoUtil.writeBytes(to, IoUtil.encodeLong(this.state.getLong((byte)0)));

    to.write(2);
    IoUtil.writeBytes(to, StringUtil.toBytes(this.state.getString((byte)0)));

    to.write(3);
    // These locks match the ones readAttachments and readTexts hold while clearing and refilling
    // the same lists.
    synchronized (this.attachments) {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      IoUtil.writeInt(bout, this.attachments.size());
      for (int i = 0; i < this.attachments.size(); i++) {
        ((Entry)this.attachments.elementAt(i)).writeTo(bout);
      }
      IoUtil.writeBytes(to, IoUtil.toBytes(bout));
    }
    to.write(4);
    synchronized (this.textEntries) {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      IoUtil.writeInt(bout, this.textEntries.size());
      for (int i = 0; i < this.textEntries.size(); i++) {
        ((ServerEntry)this.textEntries.elementAt(i)).writeTo(bout);
      }
      IoUtil.writeBytes(to, IoUtil.toBytes(bout));
    }
    to.write(5);
    IoUtil.writeBytes(to, StringUtil.toBytes(this.state.getString((byte)1)));

    to.write(6);
    IoUtil.writeBytes(to, IoUtil.encodeInt(this.count));

    to.write(7);
    IoUtil.writeBytes(to, IoUtil.encodeInt(this.state.getInt((byte)0)));

    to.write(11);
    IoUtil.writeBytes(to, IoUtil.encodeInt(this.state.getInt((byte)1)));

    to.write(13);
    // The contact count is a single byte, matching readField's bin.read() for field 13; the
    // constructor starts this list empty.
    Vector attachments = (Vector)this.state.getObject((byte)2);
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    bout.write(attachments.size());
    for (int i = 0; i < attachments.size(); i++) {
      ((ContactRecord)attachments.elementAt(i)).writeTo(bout);
    }
    IoUtil.writeBytes(to, IoUtil.toBytes(bout));

    to.write(127);
    // Milliseconds back to seconds: 5,000,000 ms is written as 5000, and readField's case 127
    // multiplies it back.
    IoUtil.writeBytes(to, IoUtil.encodeInt((int)(this.state.getLong((byte)1) / 1000L)));

    to.write(10);
    IoUtil.writeBytes(to, (byte[])this.state.getObject((byte)3));

    to.write(12);
    byte streamKind = this.state.getByte((byte)0);
    IoUtil.writeBytes(to, new byte[] { streamKind });

    if (hasValue) {
      to.write(14);
      IoUtil.writeBytes(to, IoUtil.encodeInt(this.state.getInt((byte)2)));
    }
    to.write(15);
    IoUtil.writeBytes(to, StringUtil.toBytes(this.state.getString((byte)2)));

    to.write(16);
    synchronized (this.tagEntries) {
      ByteArrayOutputStream tagOut = new ByteArrayOutputStream();
      IoUtil.writeInt(tagOut, this.tagEntries.size());
      for (int i = 0; i < this.tagEntries.size(); i++) {
        ((Entry)this.tagEntries.elementAt(i)).writeTo(tagOut);
      }
      IoUtil.writeBytes(to, IoUtil.toBytes(tagOut));
    }

    to.write(17);
    byte extra = this.state.getByte((byte)1);
    IoUtil.writeBytes(to, new byte[] { extra });
  }

  /**
   * Stores each field in its slot; unknown indices are ignored. Fields 127 and 9 both set the time
   * in ms. Field 127 holds absolute seconds, while field 9 holds an age in seconds, so an age of
   * 60 gives now minus 60000.
   */
  public final void readField(byte index, byte[] bytes) throws IOException {
    switch (index) {
    case 2:
      this.state.set((byte)0, StringUtil.fromBytes(bytes)); return;
    case 1:
      this.state.set((byte)0, IoUtil.decodeLong(bytes)); return;
    case 9:
      this.state.set((byte)1, System.currentTimeMillis() - 1000L * IoUtil.decodeLong(bytes)); return;
    case 12:
      this.state.set((byte)0, bytes[0]); return;
    case 7:
      this.state.set((byte)0, IoUtil.decodeInt(bytes)); return;
    case 10:
      this.state.set((byte)3, bytes); return;
    case 5:
      this.state.set((byte)1, StringUtil.fromBytes(bytes)); return;
    case 11:
      this.state.set((byte)1, IoUtil.decodeInt(bytes)); return;
    case 127:
      this.state.set((byte)1, 1000L * IoUtil.decodeLong(bytes)); return;
    case 6:
      this.count = IoUtil.decodeInt(bytes); return;
    // The first byte is the count. On an empty field, read() returns -1, the loop does not run,
    // and the list stays empty.
    case 13: {
      ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
      int count = bin.read();
      Vector attachments = new Vector();
      this.state.set((byte)2, attachments);
      for (int i = 0; i < count; i++) {
        attachments.addElement(new ContactRecord(this, bin));
      }
      bin.close(); return;
    }
    // Field 3 refills attachments and stores the built items, as field 16 does for tagEntries.
    case 3: {
      ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
      Vector attachments = readAttachments(bin, this.attachments);
      this.state.set((byte)0, attachments);
      bin.close(); return;
    }
    case 16: {
      ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
      this.state.set((byte)4, readAttachments(bin, this.tagEntries));
      bin.close(); return;
    }
    case 14:
      this.state.set((byte)2, IoUtil.decodeInt(bytes)); return;
    case 15:
      this.state.set((byte)2, StringUtil.fromBytes(bytes)); return;
    case 17:
      this.state.set((byte)1, bytes[0]); return;
    case 4: {
      ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
      this.state.set((byte)1, readTexts(bin));
      bin.close(); return;
    }
    }
  }
  /**
   * Maps a kind byte onto item flags on top of DEFAULT_FLAGS. Bit 0x1 adds 16 and bit 0x4 adds 1
   * and 2, so kind 5 gives DEFAULT_FLAGS | 19.
   */
  private static int toFlags(byte kind) {
    int r = QueueEntry.DEFAULT_FLAGS;
    if ((kind & 0x1) != 0)
      r |= 16;
    if ((kind & 0x4) != 0) {
      r |= 1;
      r |= 2;
    }
    return r;
  }
  /**
   * Reads a count, then that many Entry records. previousItems is replaced with these records so
   * writeTo can emit them again, and matching PromptItems are returned for display.
   */
  private static Vector readAttachments(InputStream in, Vector previousItems) throws IOException {
    Vector screenItems = new Vector();
    int count = IoUtil.readInt(in);

    synchronized (previousItems) {
      previousItems.removeAllElements();
      for (int i = 0; i < count; i++) {
        Entry entry = new Entry(in);

        previousItems.addElement(entry);
        byte kind = entry.flags;
        // A zero kind falls back to flagDefaults and a color of -1 falls back to intDefaults, but
        // only for indices 0 to 12.
        if ((kind == 0) && (entry.index >= 0) && (entry.index < flagDefaults.length))
          kind = flagDefaults[entry.index];
        int flags = toFlags(kind);
        int color = entry.value;
        if ((color == -1) && (entry.index >= 0) && (entry.index < intDefaults.length)) {
          color = intDefaults[entry.index];
        }
        String label = entry.label;
        // Bit 0x10 takes precedence over 0x8, so a kind with both only gets the leading space.
        if ((kind & 0x10) != 0) {
          label = new StringBuffer().append(" ").append(label).toString();
        } else if ((kind & 0x8) != 0) {
          label = new StringBuffer().append(" \"").append(label).append("\"").toString();
        }
        // A blank tag is passed unchanged; any other tag gets the moapp: prefix.
        screenItems.addElement(new PromptItem(FeedScreen.getInstance(), label, flags, color, -1, StringUtil.isBlank(entry.tag) ? entry.tag : new StringBuffer().append("moapp:").append(entry.tag).toString()));
      }
    }

    // The last item gets top 2; a count of zero returns an empty list.
    if (!screenItems.isEmpty()) {
      ((QueueEntry)screenItems.lastElement()).setTop(2);
    }
    return screenItems;
  }

  /**
   * Reads a count, then that many ServerEntry records into textEntries. For each one it returns a
   * non-focusable, selectable link sprite labelled with the entry name and pointing to its host.
   */
  private Vector readTexts(InputStream in) throws IOException {
    Vector textItems = new Vector();
    short thumbSize = SmartCanvas.scaleToScreen(20);
    int count = IoUtil.readInt(in);
    synchronized (this.textEntries) {
      this.textEntries.removeAllElements();
      int width = ActionItem.computeWidth(SmartCanvas.screenWidth, SmartCanvas.scaleToScreen(10), Resources.getResource(Resources.LINK_ICON));

      ImageSprite link = null;
      ServerEntry entry = null;
      for (int i = 0; i < count; i++) {
        entry = new ServerEntry(in);
        this.textEntries.addElement(entry);
        // A null host stays null, and a host that already starts with moapp: is not prefixed
        // twice.
        if ((entry.host != null) && (!StringUtil.startsWith(entry.host, "moapp:"))) {
          entry.host = new StringBuffer().append("moapp:").append(entry.host).toString();
        }
        QueueEntry labelled = new ImageSprite(FeedScreen.getInstance(), (Image)null).setLabel(entry.name);
        link = (ImageSprite)labelled.setUrl(entry.host);
        // Only the first link gets flag 1 on top of the defaults.
        link.flags = (i == 0 ? 1 | QueueEntry.DEFAULT_FLAGS : QueueEntry.DEFAULT_FLAGS);
        link.setFocusable(false);
        // Port 0 gives a zero-width sprite at thumbnail height. Otherwise, with a row width of 200
        // and port 5000, the width is 200*5000/10000-6 = 94.
        if (entry.port == 0)
          link.setBounds(0, 0, 0, thumbSize);
        else {
          // Width given in hundredths of a percent of the available row width
          link.setBounds(0, 0, width * entry.port / 10000 - 6, 0);
        }
        link.selectable = true;
        textItems.addElement(link);
      }
      // A single entry with nonzero flags gets top 4, before the last-item top 2 below is applied.
      if ((this.textEntries.size() == 1) && (entry != null) && (link != null) && (entry.flags != 0))
      {
        link.setTop(4);
      }
    }if (!textItems.isEmpty()) {
      ((QueueEntry)textItems.lastElement()).setTop(2);
    }
    return textItems;
  }
}
