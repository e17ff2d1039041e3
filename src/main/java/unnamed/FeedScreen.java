/*
 * Runs a single news-feed page. The constructor lays out fixed compose controls and a "View More"
 * row, and posts backed by PostComposer objects are inserted among them. sendRequest sends feed
 * packets, and handle() applies the replies: it merges page results by post key, swaps pending
 * posts for server copies, stores menu entries and reacts to server nudges. pendingRequests links
 * each action HttpRequest to its ContactRecord until onResponse applies the result. Up to pageSize
 * keyed posts are saved per user and read back on show or setup. Work that arrives while the app
 * is idle is held in two flags until onIdle.
 */
package unnamed;

import Main.ExitListener;
import Main.IdleListener;
import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import morange.smartui.SmartCanvas;

/**
 * Used as a singleton through getInstance. The post list is the inherited items vector, and every
 * method that scans it treats an entry as a post only when its payload is a PostComposer.
 */
public final class FeedScreen extends BrowserPage implements CaptureListener, PacketHandler, ResultListener, ResponseListener, FileTransferListener, ExitListener, IdleListener, UrlHandler
{
    /**
     * Assigned inside the constructor rather than by getInstance, so getInstance can call the
     * constructor and discard the result.
     */
    private static FeedScreen instance;
    /**
     * Starts at 10 and is reset in the constructor to 20 when MORANGE.bbMgr is present. It sets
     * the size of the first-page request, the post count in an idle refresh and the cap on saved
     * posts.
     */
    private static int pageSize = 10;

    /**
     * These menu commands are matched by identity in handleCommand.
     */
    private static final Command refreshCommand2 = new MenuCommand("Refresh", Command.SCREEN, -10003);
    private static final Command postStatusCommand = new MenuCommand("Post Status", Command.SCREEN, -10002);
    private static final Command postPhotoCommand = new MenuCommand("Post Photo", Command.SCREEN, -10001);
    private static final Command separatorCommand2 = new MenuCommand("-", Command.SCREEN, -10000);

    /**
     * Set only when a camera is available. In touch mode it is an ActionItem button, otherwise a
     * hidden background ImageSprite; openItem compares items against it by identity to open the
     * camera.
     */
    private QueueEntry photoItem;
    /**
     * Exists only in touch mode and is null otherwise, which is why the refresh command selects
     * statusInput instead when pointers are unsupported.
     */
    private ActionItem statusSection;
    /**
     * The inline status field, hidden in touch mode where the status button replaces it.
     */
    private DeferredResultReceiver statusInput;
    /**
     * Always hidden; the status button and the Post Status command open its text box, and
     * submitComposer turns its text into a post.
     */
    private DeferredResultReceiver composeInput;
    /**
     * Its text switches between "View More" (showLoadMore) and "Loading..." (showLoading), and
     * opening it asks for ten more posts than are currently shown.
     */
    private ActionItem loadMoreRow;
    /**
     * Changing the filter drops every post item and every pending action request.
     */
    private String filter;
    /**
     * Maps each in-flight action HttpRequest to the ContactRecord that caused it; onResponse
     * removes the entry, so a cleared table makes later responses skip their record updates.
     */
    private Hashtable pendingRequests = new Hashtable();
    /**
     * Set only by startFeed and never cleared in this class, so the initial feed and menu requests
     * go out once per instance.
     */
    private boolean started = false;
    private Navigator navigator;
    /**
     * True at construction and after resetPage; onShow then reloads saved posts once and clears
     * it.
     */
    private boolean needsReload = true;
    /**
     * Drawn centred by paintPage while the page has no items at all.
     */
    private static final String loadingText2 = Strings.translate("Loading") + "...";
    /**
     * Set when a server refresh notice arrives while the app is idle or busy; onIdle turns it into
     * one page load when activity resumes.
     */
    private boolean pendingIdleRefresh = false;
    /**
     * Set by the timer task when it fires during idle; onIdle then runs the missed status update.
     */
    private boolean pendingSync = false;

    /**
     * The call order matters: the page attaches and opens its own URL first, then listeners are
     * registered. The layout is built next, and the repeating sync task is scheduled last, so the
     * first sync sees the finished item list.
     */
    private FeedScreen()
    {
        super(new HttpRequest());

        setTitle(Strings.translate("News"));
        // Must be stored before the listener registrations below, which hand out this object.
        instance = this;
        controller.attachPage(this);
        Navigator.register("moeventfeed:ShowMain", this);
        super.openPage("moeventfeed:ShowMain");

        // Routes incoming feed packets to parse and handle on this object.
        MORANGE.midlet.communicator.heartbeat.addPacketHandler(FeedPacket.FEED_PACKET, this);
        MORANGE.midlet.registerExitListener(this);
        MORANGE.midlet.registerIdleListener(this);
        BaseScreen.registerUrlHandler("moeventfeed", this);
        pageSize = (MORANGE.bbMgr == null) ? 10 : 20;
        super.backgroundColor = 0xffffff;

        // These two flags decide which compose controls exist: touch devices get a photo button
        // and a status button, non-touch devices get an image item and the inline status field.
        final boolean hasCamera = CameraHelper.isAvailable();
        final boolean touchMode = SmartCanvas.manager.pointerSupported;

        ToggleItem toggle1 = new ToggleItem(this, "", -1, true, (byte) 1).setEnabled(true);
        toggle1.setLayout(1024);
        toggle1.selected = 0;
        toggle1.value = 0;
        toggle1.backgroundColor = 0xffffff;
        toggle1.dividerColor = 0xcccccc;
        addItem(toggle1);

        if (touchMode) {
            Separator sep1 = new Separator(this, 4);
            sep1.setLayout(1024);
            addItem(sep1);
        }

        if (hasCamera) {
            if (touchMode) {
                Spacer sp = new Spacer(this);
                sp.setSpacing(47);
                sp.setLayout(1024);
                addItem(sp);

                ActionItem photoButton = new ActionItem(this);
                photoButton.setAlign(8);
                photoButton.columns = 1;
                photoButton.flags |= 2;

                Vector buttonItems = new Vector();
                ImageSprite icon = new ImageSprite(this, Resources.getImage(Resources.CAMERA_ICON), 0);
                icon.setVisible(false);
                icon.setAlign(8);
                icon.height = (byte) Resources.titleFont.getHeight();
                icon.scaled = true;

                String label = Strings.translate("Photo");
                // The space between the 47%-wide button's content width and the label is split
                // into three equal runs of spaces, one for each prefix item placed around the icon
                // and label. For example, a content width of 100, a label width of 40 and a space
                // width of 4 give (100 − 40) / 4 / 3 = 5 spaces per prefix. The integer divisions
                // round down.
                String prefix = StringUtil.repeat(' ',
                        (ActionItem.contentWidth(SmartCanvas.screenWidth * 47 / 100 - photoButton.padding * 2, icon.getPreferredWidth(), null)
                                - Resources.titleFont.stringWidth(label)) / Resources.bodyFont.charWidth(' ') / 3);

                buttonItems.addElement(new PromptItem(this, prefix, 0).setBold(true).setAlign(8));
                buttonItems.addElement(icon);
                buttonItems.addElement(new PromptItem(this, prefix, 0).setBold(true).setAlign(8));

                PromptItem lbl = new PromptItem(this, label, 16);
                lbl.setBold(true);
                lbl.setAlign(8);
                lbl.color = 0x576b95;
                buttonItems.addElement(lbl);

                buttonItems.addElement(new PromptItem(this, prefix, 0).setBold(true).setAlign(8));

                photoButton.setItems(buttonItems);
                photoButton.setStyle("sleep");
                photoButton.setLayout(1024);
                photoButton.setMode(274);
                photoButton.setProperty("xMargin", 0);
                photoButton.setProperty("bgGradientStart", "FFFFFF");
                photoButton.setProperty("bgGradientEnd", "BBBDBE");
                photoButton.setProperty("borderColor", "888888");
                photoButton.setProperty("titleColor", "576B95");
                photoItem = photoButton;
                addItem(photoItem);

                Spacer sp2 = new Spacer(this);
                sp2.setSpacing(3);
                sp2.setLayout(1024);
                addItem(sp2);

                Spacer sp3 = new Spacer(this);
                sp3.setSpacing(47);
                sp3.setLayout(1024);
                addItem(sp3);
            } else {
                // The image comes from MORANGE.bbMgr when it supplies one, otherwise from the
                // default background resource.
                Image bgImage = null;
                if (MORANGE.bbMgr != null) {
                    bgImage = MORANGE.bbMgr.getBackgroundImage();
                }
                if (bgImage == null) {
                    bgImage = Resources.getImage(Resources.DEFAULT_BG);
                }

                ImageSprite photoSprite = new ImageSprite(this, bgImage, 0);
                photoSprite.setVisible(false);
                photoSprite.setStyle("sleep(0)");
                photoSprite.setLayout(1024);
                photoItem = photoSprite;

                Spacer sp = new Spacer(this);
                // The spacer is sized to the image width plus 5 pixels.
                sp.setWidth(bgImage.getWidth() + 5);
                sp.setLayout(1024);
                addItem(sp);

                addItem(photoItem);

                Spacer sp2 = new Spacer(this);
                sp2.setLayout(1024);
                addItem(sp2);
            }
        }

        // Built with the same styling and centring scheme as the touch-mode photo button.
        if (touchMode) {
            ActionItem statusButton = new ActionItem(this);
            statusButton.setAlign(8);
            statusButton.columns = 1;
            statusButton.flags |= 2;
            statusButton.setStyle("sleep");
            statusButton.setLayout(1024);
            statusButton.setMode(274);
            statusButton.setProperty("xMargin", 0);
            statusButton.setProperty("bgGradientStart", "FFFFFF");
            statusButton.setProperty("bgGradientEnd", "BBBDBE");
            statusButton.setProperty("borderColor", "888888");
            statusButton.setProperty("titleColor", "576B95");

            Vector items = new Vector();
            ImageSprite icon = new ImageSprite(this, Resources.getImage(Resources.STATUS_ICON), 0);
            icon.setVisible(false);
            icon.setAlign(8);
            icon.height = (byte) Resources.titleFont.getHeight();
            icon.scaled = true;

            String label = Strings.translate("Status");
            // Same spacing formula as the photo button, worked out from this button's own padding
            // and label.
            String prefix = StringUtil.repeat(' ',
                    (ActionItem.contentWidth(SmartCanvas.screenWidth * 47 / 100 - statusButton.padding * 2, icon.getPreferredWidth(), null)
                            - Resources.titleFont.stringWidth(label)) / Resources.bodyFont.charWidth(' ') / 3);

            items.addElement(new PromptItem(this, prefix, 0).setBold(true).setAlign(8));
            items.addElement(icon);
            items.addElement(new PromptItem(this, prefix, 0).setBold(true).setAlign(8));

            PromptItem lbl = new PromptItem(this, label, 16);
            lbl.setAlign(8);
            lbl.setBold(true);
            lbl.color = 0x576b95;
            items.addElement(lbl);

            items.addElement(new PromptItem(this, prefix, 0).setBold(true).setAlign(8));

            statusButton.setItems(items);
            statusSection = statusButton;
            addItem(statusSection);
        }

        // Both inputs accept up to 4096 characters and show the same placeholder when empty.
        statusInput = new DeferredResultReceiver(this, null, Strings.translate("What's on your mind?"), null,
                4096, 0, true, -1);
        statusInput.setProperty("textOnEmpty", Strings.translate("What's on your mind?"));
        statusInput.setLayout(1024);
        if (touchMode) {
            statusInput.setVisible(false);
        }
        addItem(statusInput);

        composeInput = new DeferredResultReceiver(this, null, Strings.translate("What's on your mind?"), null,
                4096, 0, true, -1);
        composeInput.setProperty("textOnEmpty", Strings.translate("What's on your mind?"));
        composeInput.setLayout(1024);
        composeInput.setAlign(2);
        composeInput.setVisible(false);
        addItem(composeInput);

        // Present only when a camera exists; it takes layout 1026, not the 1024 used elsewhere.
        if (hasCamera) {
            Spacer sp = new Spacer(this);
            sp.setEnabled(true);
            sp.setLayout(1026);
            addItem(sp);
        }

        if (touchMode) {
            Separator sep = new Separator(this, 4);
            sep.setLayout(1024);
            addItem(sep);
        }

        ToggleItem toggle2 = new ToggleItem(this, "", -1, true, (byte) 2).setEnabled(true);
        addItem(toggle2).setLayout(1024);

        // Hidden, and given the lowest possible timestamp, while loadMoreRow below gets the
        // highest.
        Separator sep2 = new Separator(this, 4);
        sep2.setLayout(1024);
        sep2.setTimestamp(Long.MIN_VALUE);
        sep2.setVisible(false);
        addItem(sep2);

        loadMoreRow = new ActionItem(this);
        loadMoreRow.setProperty("xMargin", 0);
        loadMoreRow.backgroundColor = 0xffffff;
        loadMoreRow.setMode(2);
        loadMoreRow.setTimestamp(Long.MAX_VALUE);
        // Sets the row's style and "View More" text before the row is added.
        showLoadMore();
        addItem(loadMoreRow);

        // Updates the posts every two minutes; while idle the update waits until activity resumes.
        TimerTask syncTask = new TimerTask() {
            // Captured once so that run() can reach the screen's private state through the static
            // helpers.
            private final FeedScreen feed;

            {
                feed = FeedScreen.this;
            }

            public final void run() {
                // When idle, the sync is only recorded; onIdle runs it once the app becomes active
                // again.
                if (MORANGE.midlet.isIdle) {
                    FeedScreen.setPendingSync(feed, true);
                } else {
                    FeedScreen.syncPosts(feed);
                }
            }
        };
        // A delay of 0 makes the first run happen immediately.
        MORANGE.midlet.THE_TIMER.schedule(syncTask, 0L, 120000L);
    }

    /**
     * Handles only the "moeventfeed:" scheme. "moeventfeed:ShowMain" leaves the path "ShowMain",
     * shows the screen and returns true. "moeventfeed:" alone has an empty path and returns false.
     * Because the check is a prefix match, "moeventfeed:ShowMainX" also shows the screen. Every
     * other URL returns false.
     */
    public final boolean openUrl(String url)
    {
        if (StringUtil.startsWith(url, "moeventfeed:")) {
            String path = url.substring("moeventfeed:".length());
            if (StringUtil.isEmpty(path)) {
                return false;
            }

            if (StringUtil.startsWith(path, "ShowMain")) {
                showScreen();
                return true;
            }
        }

        return false;
    }

    /**
     * Called by the timer task, or by onIdle after a deferred sync. Updates are switched off while
     * each post's updateStatus runs under the items lock, so the page redraws once at the end.
     */
    private void startLoaderThread()
    {
        setUpdating(false);
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                QueueEntry item = (QueueEntry) items.elementAt(i);
                Object payload = item.getPayload();
                if (payload instanceof PostComposer) {
                    ((PostComposer) payload).updateStatus();
                }
            }
        }
        setUpdating(true);
    }

    /**
     * Synchronized, so concurrent first calls build a single screen.
     */
    public static synchronized FeedScreen getInstance() {
        if (instance == null) {
            new FeedScreen();
        }
        return instance;
    }

    /**
     * When the filter matches the current one, nothing happens; otherwise the posts are removed
     * and pending action requests are forgotten before new data arrives.
     */
    public final void setFilter(String filter)
    {
        if (StringUtil.textEquals(filter, this.filter, true)) {
            return;
        }
        this.filter = filter;
        clearFeedItems();
        pendingRequests.clear();
    }

    /**
     * Removes only post items and keeps the fixed controls. The index is decremented after each
     * removal so the element shifted into that slot is checked too.
     */
    private void clearFeedItems()
    {
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                QueueEntry item = (QueueEntry) items.elementAt(i);
                Object payload = item.getPayload();
                if (payload instanceof PostComposer) {
                    items.removeElementAt(i--);
                }
            }
        }
    }

    /**
     * Also resets the row's style to "sleep(0)" and relays out the page, so the row is ready for
     * the next page request.
     */
    private void showLoadMore()
    {
        loadMoreRow.setStyle("sleep(0)");
        loadMoreRow.setText(Strings.translate("View More"));
        relayout();
    }

    private void showLoading()
    {
        loadMoreRow.setText(Strings.translate("Loading") + "...");
        relayout();
    }

    /**
     * Only the two text inputs are accepted, and empty text is ignored. The input's result
     * receiver is cleared before the text post is created.
     */
    public final void submitComposer(QueueEntry item)
    {
        if ((item == statusInput || item == composeInput)) {
            DeferredResultReceiver input = (DeferredResultReceiver) item;
            String text = input.getText();
            if (!StringUtil.isEmpty(text)) {
                input.setResultReceiver(null);
                PostComposer.createTextPost(text);
            }
        }
    }

    /**
     * The raw photo bytes go through IoUtil.parseBody, and the media post is built from the
     * resulting data.
     */
    public final void addPhotoPost(byte[] photoData, Image thumbnail, String caption)
    {
        FileEntry u = new FileEntry(photoData);
        IoUtil.parseBody(u, 0xffff, 640);
        PostComposer.createMediaPost(u.data, thumbnail, caption);
    }

    public final boolean supportsRefresh()
    {
        return true;
    }

    /**
     * A file without its own icon gets the default icon. Its MIME type is passed where
     * addPhotoPost passes a caption.
     */
    public final void onFileReceived(FileEntry file)
    {
        IoUtil.parseBody(file, 0xffff, 640);
        Image icon = file.icon;
        if (icon == null) {
            icon = Resources.defaultIcon;
        }
        PostComposer.createMediaPost(file.data, icon, file.mimeType);
    }

    public final byte[] fetchBytes(int resultCode, int packetType, Object payload, int[] payloadRef)
    {
        return null;
    }

    public final void onFileMeta(FileEntry file)
    {
    }

    public final byte onRequestResult(String id, String result, String displayText, int httpStatus, int payload, byte[] responseData, Object userData)
    {
        return 0;
    }

    public final void onNotice(String title, String message, byte severity)
    {
    }

    /**
     * Counts PostComposer-backed items under the items lock; openItem uses the count to size the
     * next page request.
     */
    private int countPosts()
    {
        synchronized (items) {
            int count = 0;
            for (int i = 0; i < items.size(); i++) {
                QueueEntry item = (QueueEntry) items.elementAt(i);
                Object payload = item.getPayload();
                if (payload instanceof PostComposer) {
                    count++;
                }
            }
            return count;
        }
    }

    /**
     * Only one branch runs. A record with flag 6 opens a text box whose text returns through
     * onSubmitText. A record with flag 1 opens its alias as a link or in-page URL. Any other
     * record sends an HTTP action to its alias. After that, a record with flag 16 and no mask
     * removes its owning post from the page.
     */
    private void performAction(ContactRecord record)
    {
        if (record == null) {
            return;
        }

        if (record.hasFlag(6)) {
            TextEntryBox box = new TextEntryBox(
                    StringUtil.orDefault(record.avatarUrl, Strings.translate("Please enter text")),
                    record.note, 4096, record.version, record);
            box.setResultReceiver(this);
        } else if (record.hasFlag(1)) {
            // Absolute http(s) addresses are passed on with a "moapp:" prefix; anything else is
            // loaded as a URL inside this browser page.
            if (StringUtil.startsWith(record.alias, "http://") || StringUtil.startsWith(record.alias, "https://")) {
                BaseScreen.openLink("moapp:" + record.alias);
            } else {
                OpenUrlRequest request = new OpenUrlRequest();
                request.url = record.alias;
                super.navigate(request);
            }
        } else {
            submitAction(record, record.alias);
        }

        if (!record.hasMask() && record.hasFlag(16)) {
            removeItem(((PostComposer) record.owner).screen);
        }
    }

    /**
     * The checks run in a fixed order: load-more row, photo item, status button, then posts. For a
     * failed post that still holds text or media, a menu offers "Post Again" (priority 0) and
     * "Remove" (priority 1), which handleCommand acts on. Otherwise the post's ContactRecord list
     * at state key 2 decides: a single record runs directly, several become a menu.
     */
    public final boolean openItem(QueueEntry item)
    {
        if (item == loadMoreRow) {
            // With 23 posts shown, this requests 33, so the server can return the existing posts
            // plus ten more.
            loadPage(countPosts() + 10);
            return true;
        }

        if (item == photoItem) {
            CameraHelper.openCamera(this);
            return true;
        }

        if (item == statusSection) {
            composeInput.openTextBox();
            return true;
        }

        Object payload = item.getPayload();
        if (payload instanceof PostComposer) {
            PostComposer post = (PostComposer) payload;
            if (post.failed && (post.hasTarget() || post.hasData())) {
                Vector options = new Vector();
                options.addElement(new MenuCommand(0, Strings.translate("Post Again"), Command.SCREEN, 0, post));
                options.addElement(new MenuCommand(0, Strings.translate("Remove"), Command.SCREEN, 1, post));
                options.addElement(MenuCommand.CANCEL_COMMAND);
                showMenu(Strings.translate("Select an action"), this, options, 0);
                return true;
            }

            Vector record = (Vector) post.state.getObject((byte) 2);
            if (record != null && !record.isEmpty()) {
                if (record.size() == 1) {
                    performAction((ContactRecord) record.firstElement());
                    return true;
                } else {
                    Vector options = new Vector();
                    for (int i = 0; i < record.size(); i++) {
                        ContactRecord sub = (ContactRecord) record.elementAt(i);
                        // Each option carries its record as the target, so handleCommand sends the
                        // choice back to performAction.
                        options.addElement(new MenuCommand(0, sub.jid, Command.SCREEN, i, sub));
                    }
                    options.addElement(MenuCommand.CANCEL_COMMAND);
                    showMenu(Strings.translate("Select an action"), this, options, 0);
                    return true;
                }
            }
        }

        return super.openItem(item);
    }

    public final void onAttach()
    {
    }

    public final void onStart()
    {
    }

    /**
     * Runs when an action request from submitAction completes. A record with flag 4 increments the
     * integer at state key 0 of its post. A record with flag 8 flips bit value 2 of the byte at
     * key 0. Any other record reloads the first page. A response whose request is no longer in
     * pendingRequests only clears the request's busy state.
     */
    public final void onResponse(Object request, BrowserPage page, byte[] result)
    {
        HttpRequest httpReq = (HttpRequest) request;
        httpReq.setBusy(false);
        Object pending = pendingRequests.remove(httpReq);

        if (pending instanceof ContactRecord) {
            ContactRecord cr = (ContactRecord) pending;

            if (cr.hasFlag(4)) {
                ((PostComposer) cr.owner).state.set((byte) 0, ((PostComposer) cr.owner).state.getInt((byte) 0) + 1);
                ((PostComposer) cr.owner).refreshView();
            } else if (cr.hasFlag(8)) {
                // Toggles bit 2 of the first flag byte
                byte flags = ((PostComposer) cr.owner).state.getByte((byte) 0);
                // For example, a byte of 5 becomes 7, and a byte of 7 becomes 5 again.
                if ((flags & 2) == 0) {
                    ((PostComposer) cr.owner).state.set((byte) 0, (byte) (flags | 2));
                } else {
                    ((PostComposer) cr.owner).state.set((byte) 0, (byte) (flags & ~2));
                }
                ((PostComposer) cr.owner).refreshView();
                cr.updateLabel();
            } else {
                loadPage(pageSize);
            }
            ((PostComposer) cr.owner).setBusy(false);
        }
    }

    /**
     * The request is stored in pendingRequests before it is sent, so onResponse can find the
     * record even if the reply comes back at once.
     */
    private void submitAction(ContactRecord record, String endpoint)
    {
        ((PostComposer) record.owner).setBusy(true);
        HttpRequest post = new HttpRequest();
        pendingRequests.put(post, record);
        post.setTimeout(record.getTimeout());
        post.setListener(this);
        post.send(endpoint, null, record.getTimeout(), null, true, false);
    }

    /**
     * "Post Photo" is offered only when a camera is available.
     */
    public final void addCommands(Vector commands)
    {
        addCommand(commands, refreshCommand2);
        if (CameraHelper.isAvailable()) {
            addCommand(commands, postPhotoCommand);
        }
        addCommand(commands, postStatusCommand);
        addCommand(commands, separatorCommand2);
    }

    /**
     * The page is reset only when stopping actually ended the load.
     */
    public final void cancelLoad()
    {
        stopLoading();
        if (!loading) {
            resetPage();
        }
    }

    /**
     * The fixed commands come first, then menu commands whose target is a ContactRecord (running
     * the action) or a PostComposer (retrying or removing a failed post). Anything not handled is
     * passed to the parent.
     */
    public final boolean handleCommand(Command cmd, Displayable disp)
    {
        boolean handled = false;

        if (cmd == refreshCommand2) {
            controller.clearStack();
            controller.pushPage(this);
            // Selects the status control that exists in the current input mode.
            selectIndex(items.indexOf(SmartCanvas.manager.pointerSupported ? statusSection : statusInput));
            scrollTo(0);
            requestFirstPage();
            // Clears the lowest flag bit, the one markActive sets, and then tells the menu entry
            // the feed is no longer active.
            super.flags &= -2;
            notifyFeedScreen(false);
            handled = true;
        } else if (cmd == postPhotoCommand) {
            openItem(photoItem);
            handled = true;
        } else if (cmd == postStatusCommand) {
            composeInput.openTextBox();
            handled = true;
        } else if (cmd instanceof MenuCommand) {
            MenuCommand mc = (MenuCommand) cmd;
            Object payload = mc.target;

            if (payload instanceof ContactRecord) {
                performAction((ContactRecord) payload);
                handled = true;
            } else if (payload instanceof PostComposer) {
                // For priority 0 the failed post is removed first and then posted again from its
                // stored text, or else from its media, so the page never shows both copies.
                if (cmd.getPriority() == 0) {
                    PostComposer post = (PostComposer) payload;
                    if (post.hasTarget()) {
                        removeItem(post.screen);
                        PostComposer.createTextPost(post.target);
                    } else if (post.hasData()) {
                        removeItem(post.screen);
                        PostComposer.createMediaPost(post.data, post.thumbnail, post.fileName);
                    }
                } else if (cmd.getPriority() == 1) {
                    removeItem(((PostComposer) payload).screen);
                }
            }
        }

        if (!handled) {
            return super.handleCommand(cmd, disp);
        }
        return handled;
    }

    /**
     * Receives text from the box that performAction opens for flag-6 records; empty text is
     * ignored.
     */
    public final void onSubmitText(String text, Object target)
    {
        if (StringUtil.isEmpty(text)) {
            return;
        }

        if (target instanceof ContactRecord) {
            final ContactRecord record = (ContactRecord) target;
            // The typed text, passed through StringUtil.urlEncode, is appended to the record's
            // URL.
            final String endpoint = record.alias + StringUtil.urlEncode(text);

            // Flag-1 records open the built URL as a link; other records send it as an HTTP
            // action.
            if (record.hasFlag(1)) {
                BaseScreen.openLink("moapp:" + endpoint);
            } else {
                submitAction(record, endpoint);
            }
        }
    }

    /**
     * Adds the key at state key 3 of every post, in list order; a post without a key adds a null
     * element.
     */
    private void collectPostKeys(Vector keys)
    {
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                QueueEntry item = (QueueEntry) items.elementAt(i);
                Object payload = item.getPayload();
                if (payload instanceof PostComposer) {
                    PostComposer post = (PostComposer) payload;
                    keys.addElement(post.state.getObject((byte) 3));
                }
            }
        }
    }

    /**
     * The request body is the count followed by the keys of the posts already shown. For example,
     * two posts give [Integer(12), key1, key2]. The row shows "Loading..." until the type-5 reply
     * restores "View More".
     */
    private void loadPage(int count)
    {
        showLoading();
        Vector payload = new Vector();
        payload.addElement(new Integer(count));
        collectPostKeys(payload);
        sendRequest((byte) 5, payload, null);
    }

    private void requestFirstPage()
    {
        loadPage(pageSize);
    }

    /**
     * Reads the posts saved under "ES_" plus the username, one after another until the stream is
     * empty. A read error is logged and the method returns before the page changes, so a partial
     * read adds nothing. Posts whose key is already on the page are skipped.
     */
    private void loadPersistedPosts()
    {
        byte[] feedData = null;
        feedData = RecordStore2.load("ES_" + MORANGE.midlet.username, false);
        if (feedData == null) {
            return;
        }

        final Vector posts = new Vector();
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(feedData);
            while (bais.available() > 0) {
                posts.addElement(new PostComposer(bais));
            }
            bais.close();
        } catch (Exception e) {
            MORANGE.log("EL.RFC: " + e);
            return;
        }

        setUpdating(false);
        synchronized (items) {
            super.clearFocus();
            for (int i = 0; i < posts.size(); i++) {
                PostComposer post = (PostComposer) posts.elementAt(i);
                byte[] record1 = (byte[]) post.state.getObject((byte) 3);
                if (!hasPost(record1)) {
                    super.insertItem(post.screen, false);
                }
            }
        }
        setUpdating(true);
    }

    /**
     * Deletes the saved posts and asks the server for a fresh first page.
     */
    public final void clearSavedFeed()
    {
        RecordStore2.remove("ES_" + MORANGE.midlet.username, false);
        requestFirstPage();
    }

    /**
     * Starts the feed only if it has not started yet, no load is running and the controller is
     * idle.
     */
    public final void maybeRefresh()
    {
        if (!started && !loading && !controller.isBusy()) {
            startFeed();
        }
    }

    /**
     * started is set first so that callers re-entering during the requests do not start again. The
     * first page is requested with type 5, followed by a type 3 request whose reply fills
     * menuItems in handle.
     */
    private void startFeed()
    {
        started = true;
        controller.clearStack();
        controller.pushPage(this);
        requestFirstPage();
        sendRequest((byte) 3, null, null);
    }

    public final boolean isScrollable()
    {
        return true;
    }

    /**
     * From now on the screen uses the navigator's controller, and onShow refreshes this link on
     * each display.
     */
    public final void attachNavigator(Navigator nav)
    {
        navigator = nav;
        controller = nav.controller;
    }

    /**
     * On the first show, or the first after a reset, saved posts appear before the network starts
     * the feed. The controller and loading state are then taken from the navigator, if one is
     * attached.
     */
    public final void onShow()
    {
        super.onShow();
        if (needsReload) {
            needsReload = false;
            loadPersistedPosts();
            controller.clearStack();
            controller.pushPage(this);
        }
        if (!started) {
            startFeed();
        }
        Navigator nav = navigator;
        if (nav != null) {
            controller = nav.controller;
            loading = nav.controller.page.loading;
        }
    }

    /**
     * Sets the lowest flag bit, which the refresh command clears, and marks the feed's menu entry
     * active.
     */
    private void markActive()
    {
        super.flags |= 1;
        notifyFeedScreen(true);
    }

    /**
     * A new session is created only when a payload object is given; the type and arguments become
     * the packet body through FeedPacket.build.
     */
    public static void sendRequest(byte type, Vector args, Object payload)
    {
        MORANGE.midlet.communicator.sendRequest(payload == null ? null : IoUtil.newSession(), FeedPacket.FEED_PACKET, 2,
                new FeedPacket().build(type, args), payload);
    }

    /**
     * Only feed packets are parsed here; any other type returns null.
     */
    public final Packet parse(int packetType, InputStream in) throws IOException
    {
        if (packetType == FeedPacket.FEED_PACKET) {
            return new FeedPacket().readFrom(in);
        }
        return null;
    }

    /**
     * Packets that fail IoUtil.checkPacket are dropped. The callback object stored for the message
     * is removed before the switch, and for types 11 and 12 it is the post that was being sent.
     */
    public final void handle(String messageId, Packet pkt, int type)
    {
        if (!IoUtil.checkPacket(pkt, this)) {
            return;
        }

        FeedPacket packet = (FeedPacket) pkt;
        Vector payload = packet.payload;
        Object request = MORANGE.midlet.communicator.removeCallback(messageId);

        try {
            switch (packet.type) {
                // The payload layout is a count n, then n keys of posts to remove, then new posts.
                // For example, [2, k1, k2, p1, p2, p3] removes the posts keyed k1 and k2 and
                // inserts p1 to p3 unless their keys are already present. The old scroll offset is
                // passed to selectIndex afterwards, and the result is saved to storage.
                case 5: {
                    setUpdating(false);
                    synchronized (items) {
                        super.clearFocus();
                        firstPostId();
                        int savedScroll = scrollOffset;
                        int idx = 0;
                        int existingCount = ((Integer) payload.elementAt(idx++)).intValue();
                        for (int i = 0; i < existingCount; i++) {
                            byte[] postData = (byte[]) payload.elementAt(idx++);
                            removePostBytes(postData);
                        }
                        while (idx < payload.size()) {
                            PostComposer newPost = (PostComposer) payload.elementAt(idx++);
                            byte[] record = (byte[]) newPost.state.getObject((byte) 3);
                            if (!hasPost(record)) {
                                super.insertItem(newPost.screen, false);
                            }
                        }
                        super.selectIndex(savedScroll);
                    }
                    setUpdating(true);
                    showLoadMore();
                    if (!payload.isEmpty()) {
                        controller.pushPage(this);
                    }
                    persistFeed();
                    break;
                }

                // A non-zero status marks the pending post failed, so opening it offers a retry.
                // On success, the pending post is replaced by the server's copy at index 1, but
                // only while the pending post is still on the page.
                case 11:
                case 12: {
                    byte status = ((Byte) payload.elementAt(0)).byteValue();
                    if (status != 0) {
                        PostComposer pending = (PostComposer) request;
                        if (pending != null) {
                            pending.markFailed();
                        }
                        break;
                    }
                    final PostComposer pending = (PostComposer) request;
                    if (pending != null) {
                        setUpdating(false);
                        synchronized (items) {
                            if (items.contains(pending.screen)) {
                                super.clearFocus();
                                super.removeItem(pending.screen);
                                if (payload.size() > 1) {
                                    PostComposer replacement = (PostComposer) payload.elementAt(1);
                                    super.insertItem(replacement.screen, false);
                                    controller.pushPage(this);
                                }
                            }
                        }
                        setUpdating(true);
                    }
                    break;
                }

                // An empty reply clears the menu. Otherwise a separator is appended one priority
                // above the last entry; for example, a last priority of 4 gives the separator
                // priority 5.
                case 3: {
                    if (payload.isEmpty()) {
                        menuItems = null;
                        break;
                    }
                    payload.addElement(new MenuCommand(0, "-", Command.SCREEN,
                            ((MenuCommand) payload.lastElement()).priority + 1, null));
                    menuItems = payload;
                    for (int i = 0; i < payload.size(); i++) {
                        payload.elementAt(i);
                    }
                    break;
                }

                // Either way the feed is marked active; a page refresh is also queued for onIdle
                // when the app is idle, loading or busy.
                case 21: {
                    if (MORANGE.midlet.isIdle || loading || controller.isBusy()) {
                        pendingIdleRefresh = true;
                        markActive();
                    } else {
                        markActive();
                    }
                    break;
                }

                // Reloads the first page now, or after idle ends if the app is idle.
                case 22: {
                    if (MORANGE.midlet.isIdle) {
                        pendingIdleRefresh = true;
                    } else {
                        requestFirstPage();
                    }
                    break;
                }
            }
        } catch (Throwable e) {
            MORANGE.log("E.PMP: " + e + " " + packet.type + " " + messageId);
        }
    }

    /**
     * Called under the items lock from the type-5 handler. Null or empty keys remove nothing, and
     * every post with an equal key is removed, with the index stepping back after each removal.
     */
    private void removePostBytes(byte[] data)
    {
        if (data == null || data.length == 0) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            QueueEntry item = (QueueEntry) items.elementAt(i);
            Object payload = item.getPayload();
            if (payload instanceof PostComposer) {
                PostComposer post = (PostComposer) payload;
                byte[] record = (byte[]) post.state.getObject((byte) 3);
                if (IoUtil.arraysEqual(data, record)) {
                    items.removeElementAt(i--);
                }
            }
        }
    }

    /**
     * Null or empty keys count as absent, so keyless posts are always inserted; callers hold the
     * items lock.
     */
    private boolean hasPost(byte[] data)
    {
        if (data == null || data.length == 0) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            QueueEntry item = (QueueEntry) items.elementAt(i);
            Object payload = item.getPayload();
            if (payload instanceof PostComposer) {
                final PostComposer post = (PostComposer) payload;
                final byte[] postData = (byte[]) post.state.getObject((byte) 3);
                if (IoUtil.arraysEqual(data, postData)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the count of the first post in the list, or 0 when there are no posts.
     */
    private int firstPostId()
    {
        for (int i = 0; i < items.size(); i++) {
            QueueEntry item = (QueueEntry) items.elementAt(i);
            Object payload = item.getPayload();
            if (payload instanceof PostComposer) {
                return ((PostComposer) payload).count;
            }
        }
        return 0;
    }

    /**
     * When the list has no items, the loading text is drawn centred across the width and halfway
     * down the area below the title.
     */
    public final void paintPage(Graphics g)
    {
        super.paintPage(g);

        if (items.isEmpty()) {
            g.setFont(Resources.loadingFont);
            g.setColor(13421772);
            String text = loadingText2;
            int textX = (screenWidth - g.getFont().stringWidth(text)) / 2;
            int textY = (screenHeight - getTitleHeight()) / 2;
            g.drawString(text, textX, textY, 0);
        }
    }

    /**
     * Nothing is saved without a username. The first pageSize posts that have a key are serialized
     * in list order, and a serialization error aborts before anything is stored. The store call
     * then replaces the previous saved feed.
     */
    private void persistFeed()
    {
        if (StringUtil.isEmpty(MORANGE.midlet.username)) {
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            synchronized (items) {
                int saved = 0;
                for (int i = 0; i < items.size() && saved < pageSize; i++) {
                    QueueEntry item = (QueueEntry) items.elementAt(i);
                    Object payload = item.getPayload();
                    if (payload instanceof PostComposer && ((PostComposer) payload).state.getObject((byte) 3) != null) {
                        ((PostComposer) payload).writeTo(baos);
                        saved++;
                    }
                }
            }
        } catch (Exception e) {
            MORANGE.log("EL.STC: " + e);
            return;
        }
        byte[] data = null;
        try {
            data = IoUtil.toBytes(baos);
            RecordStore2.store("ES_" + MORANGE.midlet.username, data, false);
        } catch (Exception e) {
        }
    }

    public final void onExit()
    {
    }

    /**
     * Pausing empties the controller's page stack.
     */
    public final void onPause()
    {
        controller.clearStack();
    }

    /**
     * Acts only when idle ends. A queued page refresh runs before a missed timer sync, and each
     * flag is cleared before its work starts, so each runs once.
     */
    public final void onIdle(boolean isIdle)
    {
        if (isIdle) {
            return;
        }
        if (pendingIdleRefresh) {
            pendingIdleRefresh = false;
            loadPage(pageSize);
        }
        if (pendingSync) {
            pendingSync = false;
            startLoaderThread();
        }
    }

    /**
     * After the parent setup, saved posts are loaded and the feed is started if it has not been
     * already.
     */
    public final void setup(Vector options, CommandListener listener, boolean clear)
    {
        super.setup(options, listener, clear);
        loadPersistedPosts();
        if (!started) {
            startFeed();
        }
    }

    /**
     * Empties the post list and makes the next onShow reload the saved posts.
     */
    public final void resetPage()
    {
        needsReload = true;
        clearFeedItems();
    }

    public final boolean keepsState()
    {
        return true;
    }

    /**
     * Looks for the entry linking to this feed on the app's current page. Nothing happens when
     * there is no page, the page's controller holds a card, or no entry is found.
     */
    private static void notifyFeedScreen(boolean active)
    {
        AppState state = AppState.getInstance();
        BrowserPage page = state.controller.page;
        if (page == null || page.controller.card != null) {
            return;
        }
        QueueEntry item = page.findItem("moeventfeed:ShowMain");
        if (item == null) {
            return;
        }
        item.setActive(active);
    }

    public final boolean hasCard()
    {
        return true;
    }

    /**
     * Lets the timer task set the private flag and returns the value it stored.
     */
    public static boolean setPendingSync(FeedScreen feed, boolean val)
    {
        return feed.pendingSync = val;
    }

    /**
     * Lets the timer task run the status update on the screen it captured.
     */
    public static void syncPosts(FeedScreen feed)
    {
        feed.startLoaderThread();
    }
}
