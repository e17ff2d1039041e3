/*
 * Shows one conversation as a scrolling list of rows and pins a compose box to the bottom of the
 * screen. Incoming, outgoing and system messages all pass through buildMessage. It creates the
 * message's Callback, adds a date row or a margin, and lays out an eight-item row through
 * layoutBubble. The appendItem override then inserts that row above topSpacer, and rows beyond
 * MAX_MESSAGES are trimmed from the top with removeMessage. Delivery and read updates come back
 * through updateTransferState, updateMessage and markDelivered, and menus and tap popups are
 * routed to handleCommand or anonymous CommandListeners. All walks over items synchronize on it,
 * and leaving through updateAndRelease or exitChat may release the avatar.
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

/**
 * Chat screen for one conversation. items holds the rows in display order: the contact header, then
 * the message rows, then topSpacer, composeBox and bottomSpacer. New rows always go in just above
 * topSpacer, so the compose box stays last.
 */
public final class ChatCanvas extends BaseScreen implements ResultListener, ScreenListener, CameraListener, FileTransferListener {
	
	// -- constants
	
	public final static Object SYSTEM_MARKER=new Object();
	
	/**
	 * Used by the text sendMessage overload as the sender label when userName is an object other
	 * than null, SYSTEM_MARKER, "" or a String.
	 */
	public static final String DIRECTION_ARROW = Asset.rightToLeft? " < " : " > "; // RTL - reversed direction arrow
	/**
	 * The static menu commands are shared by every ChatCanvas. The third constructor argument is
	 * the priority that addSortedCommand receives; the separators at 10 and 20 sit between those
	 * groups.
	 */
	private static Command WRITE_COMMAND=new MenuCommand("Write", Command.SCREEN, 0);
	private static Command SMILEYS_COMMAND=new MenuCommand("Smileys", Command.SCREEN, 1);
	private static MenuCommand separatorCommand=new MenuCommand("-", Command.SCREEN, 10);
	private static Command SEND_PICTURE_COMMAND=new MenuCommand("Send a Picture", Command.SCREEN, 12);
	private static Command SEND_FILE_COMMAND=new MenuCommand("Send a File", Command.SCREEN, 13);
	private static Command PING_COMMAND=new MenuCommand("Ping", Command.SCREEN, 14);
	private static Command COMMON_PHRASES_COMMAND=new MenuCommand("Common Phrases", Command.SCREEN, 15);
	/**
	 * Held per instance because the constructor picks its label, "Participants" or "Profile", from
	 * the kind of chat.
	 */
	private Command participantsCommand;
	private static Command SEND_PIN_COMMAND=new MenuCommand("Send My PIN", Command.SCREEN, 16);
	private static MenuCommand separatorCommand2=new MenuCommand("-", Command.SCREEN, 20);
	private static Command HISTORY_COMMAND=new MenuCommand("History", Command.SCREEN, 21);
	private static MenuCommand DELETE_FRIEND_COMMAND=new MenuCommand("Delete Friend", Command.SCREEN,23);
	private static MenuCommand BLOCK_FRIEND_COMMAND=new MenuCommand("Block Friend", Command.SCREEN,24);
	/**
	 * Shares priority 24 with BLOCK_FRIEND_COMMAND, and addCommands adds only one of the two,
	 * chosen by hasFlag((byte)1).
	 */
	private static MenuCommand UNBLOCK_FRIEND_COMMAND=new MenuCommand("Unblock Friend", Command.SCREEN,24);
	/**
	 * Offered only for group chats (isContact) whose Contact allows invites.
	 */
	private static MenuCommand INVITE_COMMAND=new MenuCommand(0, "Invite", Command.SCREEN, 30, null);
	
	private static Command bottomSeparator=new MenuCommand("-", Command.SCREEN, 500);
	/**
	 * These priorities are set relative to anchorCommand (-4, -3, -1), so the separator, Jump to
	 * Bottom and End Chat group right below it.
	 */
	private static Command priorSeparator=new MenuCommand("-", Command.SCREEN, anchorCommand.getPriority()-4); // separates extra commands
	private static Command JUMP_BOTTOM_COMMAND=new MenuCommand("Jump to Bottom", Command.SCREEN, anchorCommand.getPriority()-3);
	/**
	 * An instance field, because the constructor relabels it "Exit Group" for group chats; a
	 * static command would change the label on every open chat.
	 */
	private Command END_CHAT_COMMAND=new MenuCommand("End Chat", Command.SCREEN, anchorCommand.getPriority()-1);
	
	/**
	 * yesCommand.target carries the command being confirmed, and handleCommand reads it when Yes
	 * is picked.
	 */
	private MenuCommand yesCommand=new MenuCommand(0, "Yes", Command.SCREEN, 1, null);
	private MenuCommand noCommand=new MenuCommand(0, "No", Command.SCREEN, 2, null);
	
	/**
	 * Handled in handleCommand: End Chat goes to exitChat and Go Back to updateAndRelease.
	 */
	private static Command END_CHAT_MENU_COMMAND=new MenuCommand("End Chat", Command.SCREEN, 1);
	private static Command GO_BACK_COMMAND=new MenuCommand("Go Back", Command.SCREEN, 2);
	
	/**
	 * Filled by setExtraCommands and merged into the menu by addCommands. Both lock on this
	 * vector.
	 */
	private Vector extraCommands=new Vector();
	
	/**
	 * This caps the item count in items, not the message count. A message adds 9 or 11 items, so
	 * 300 keeps roughly 27 to 33 messages.
	 */
	private final static int MAX_MESSAGES=MORANGE.bbMgr==null? 300 : 500;
	
	// -- fields
	
	private Avatar avatar;
	
	/**
	 * Set through disableInput and enableInput, each of which also redraws so the screen reflects
	 * the new state.
	 */
	public boolean inputEnabled=true;
	
	/**
	 * Once true, it keeps hasActiveTransfer true. That keeps the conversation open in
	 * updateAndRelease and puts End Chat into the menu.
	 */
	private boolean sentPending=false;
	
	/**
	 * Offered when a shrunk picture is still over 65535 bytes; handleCommand opens the camera
	 * resolution setting.
	 */
	private static Command CAMERA_SETTINGS_COMMAND = new MenuCommand(0, "Camera Settings", Command.SCREEN, 0, null);
	
	/**
	 * When true, updateAndRelease releases the conversation even with pending sends, or for
	 * temporary friends, chatrooms and groups.
	 */
	public boolean forceClose=false;
	
	/**
	 * buildMessage gives the sender picture of each row the id "portrait". This tells it apart
	 * from the status icon sprite, which carries the same Callback.
	 */
	private static boolean isPortrait(Asset item) {
		return (item instanceof ImageSprite && 
				"portrait".equals(item.getId()) );
	}
	
	/**
	 * The avatar and its getItem() must be non-null, since both are dereferenced throughout.
	 * Builds the fixed rows, picks the compose box by platform, and sets the participants command
	 * and input state.
	 */
	public ChatCanvas(Avatar avatar) {
		super.chatScreen=true;
		super.unusedFlag=false;
		this.avatar=avatar;
		// Must run after avatar is set, because it reads the item's display name.
		updateTypingText();
		super.appendItem(new ContactHeader(this, avatar.getItem())).setLayout(1024);

		// topSpacer must be set after the header and before composeBox. While it is null, the appendItem
		// override appends at the end, which is how the header gets first place.
		topSpacer=super.appendItem(new Spacer(this,5));
		
		// Without bbMgr, the compose box is a styled, tappable DeferredResultReceiver. layoutItems
		// positions only that kind, and tapping it opens the write box.
		if(MORANGE.bbMgr==null) {
			composeBox=new DeferredResultReceiver(this, null, null, null, 30000, 0, true, -1);
			((DeferredResultReceiver)composeBox).setProperty("bgGradientStart", "FFFFFF");
			((DeferredResultReceiver)composeBox).setProperty("bgGradientEnd", "EEEEEE");
			((DeferredResultReceiver)composeBox).setProperty("textOnEmpty", Localizer.get("Write"));
		} else {
			// With bbMgr, a placeholder sprite takes the compose box's place, and tapping it does
			// nothing in onItemClicked.
			composeBox=new ImageSprite(this, (Image)null);
			((ImageSprite)composeBox).placeholder=true;
			composeBox.setTag("sleep(0)");
		}
		addComponent((QueueEntry)composeBox); // placed by hand in layoutItems
		// Appended after topSpacer. layoutItems compares its bottom edge with the content height
		// to decide whether to pin the compose box.
		bottomSpacer=super.appendItem(new Spacer(this,5));

		// Chatrooms and groups get "Participants", and groups also get End Chat relabelled "Exit
		// Group". All other chats get a "Profile" entry.
		if (avatar.getItem().isChatroom()) {
			participantsCommand=new MenuCommand("Participants", Command.SCREEN, 16);
		} else if (avatar.getItem().isContact()){
			participantsCommand=new MenuCommand("Participants", Command.SCREEN, 16);
			((MenuCommand)END_CHAT_COMMAND).label="Exit Group";
		} else {
			participantsCommand=avatar.getItem().getContact()!=null? 
				new MenuCommand("Profile", Command.SCREEN, 16) : 
				new MenuCommand("Profile", Command.SCREEN, 16);
		}
		// Starts the screen with input disabled when the item has no online account and is itself
		// offline.
		updateOnlineState();
		
		// Only chatrooms get a colorKeys list. Its non-null state makes sendMessage pick a bubble
		// color for each sender.
		if(avatar.getItem().isChatroom()) {
			colorKeys=new Vector();
		}
	}

	/**
	 * Caches the localized "is typing" text and its pixel width. drawStatusLine needs the width to
	 * right-align the text when Asset.rightToLeft is set. Call it again whenever the display name
	 * changes.
	 */
	public final void updateTypingText() {
		String name=avatar.getItem().getDisplayName();
		typingText=StringUtil.replace((Localizer.get("%NAME% is typing...")), "%NAME%", name);
		typingWidth=labelFont.stringWidth(typingText);
	}
	
	/**
	 * Stores the notice, its width and the time it arrived. An empty notice sets the time to 0, so
	 * isTypingRecently turns false at once.
	 */
	public final void showTypingNotice(String notice) {
		typingNotice=notice;
		typingNoticeWidth=labelFont.stringWidth(typingNotice);
		lastTypingTime=System.currentTimeMillis();
		if(StringUtil.isEmpty(typingNotice)) {
			lastTypingTime=0;
		}
		// repaint once the notice has expired
		TimerTask task=new TimerTask() {
			public final void run() {
				redraw();
			}
		};
		// The 2000 ms delay matches the window in isTypingRecently, so this redraw is the first
		// one after the notice has expired.
		MORANGE.midlet.THE_TIMER.schedule(task, 2000);
		redraw();
	}
	
	/**
	 * For example, a notice arriving at t is shown through t+1999 ms and hidden from t+2000 ms on.
	 */
	private boolean isTypingRecently() {
		if (System.currentTimeMillis()-lastTypingTime<2000) {
			return true;
		}
		return false;
	}
	
	/**
	 * FIRE opens the write box when nothing is focused, the focused item is off screen, or the
	 * visible compose box has focus. Otherwise the key goes to the focused item through
	 * super.processKey.
	 */
	private boolean shouldOpenWriteBox() {
		Asset item=getFocusedItem();
		if (item==null||!isInView(item)||(item==composeBox&&isInView(composeBox))) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 
	 * @param commands is an array of MenuCommands
	 */
	public final synchronized void setExtraCommands(Vector commands) {
		if(commands==null) {
			return;
		}
		synchronized(extraCommands) {
			extraCommands.removeAllElements();
			for(int i=0; i<commands.size(); i++) {
				MenuCommand command=(MenuCommand)commands.elementAt(i);
				command.sortPriority=bottomSeparator.getPriority()+i;
				extraCommands.addElement(command);
			}
		}
	}
	
	/**
	 * Input stays enabled when either an online account exists for the item or the item reports
	 * itself online.
	 */
	private void updateOnlineState() {
		if(AppState.getInstance().getOnlineAccount(avatar.getItem())==null && !avatar.getItem().isOnline()) {
			disableInput();
		} else {
			enableInput();
		}
	}
	
	/**
	 * True while a send is pending or any file transfer row exists, sending or not.
	 */
	private boolean hasActiveTransfer() {
		if(sentPending || hasFileTransferItem(false)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Removes the avatar from AppState and releases it. closeConversation also nulls the field
	 * afterwards.
	 */
	private void releaseConversation() {
		AppState.getInstance().removeAvatar(avatar);
		avatar.release();
	}
	
	/**
	 * Scans from the newest item back. The sender argument is compared with the Callback's
	 * messageId (through getPeerName), and senderId with callback.text. An empty senderId matches
	 * any ActionItem carrying that id. Both arguments empty returns false without scanning.
	 */
	public final boolean hasMatchingMessage(String sender, String senderId) {
		if(StringUtil.isEmpty(sender) && StringUtil.isEmpty(senderId)) {
			return false;
		}
		synchronized (items) {
			super.prepareEntries();
			for(int i=items.size()-1; i>=0; i--) {
				Asset item=(Asset)items.elementAt(i);
				if(!StringUtil.areEqual(sender, getPeerName(item))) {
					continue;
				}
				if(item instanceof ActionItem) {
					Object obj=item.getPayload();
					if(obj instanceof Callback) {
						Callback callback=(Callback)obj;
						if(StringUtil.isEmpty(senderId) || StringUtil.areEqual(senderId, callback.text)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Every part of a message row (portrait, status icon, bubble) carries the same Callback, so
	 * several items answer with the same id.
	 */
	private static String getPeerName(Asset item) {
		Object obj=item.getPayload();
		if(obj instanceof Callback) {
			Callback callback=(Callback)obj;
			return callback.messageId;
		}
		return null;
	}
	
	/**
	 * Turns the event byte into a status: DELIVERED gives 1, READ gives 2, anything else -1. It
	 * then finds, newest first, the status sprite of the outgoing message with that id, updates it
	 * and stops.
	 */
	public final void updateTransferState(String peer, byte state) {
		setUpdatesEnabled(false);
		synchronized (items) {
			super.prepareEntries();
			int status=-1;
			if(state==TransferEvents.DELIVERED[0]) {
				status=1;
			} else if(state==TransferEvents.READ[0]) {
				status=2;
			}

			for(int i=items.size()-1; i>=0; i--) {
				Asset item=(Asset)items.elementAt(i);
				if(!StringUtil.areEqual(peer, getPeerName(item))) {
					continue;
				}
				// Body image sprites carry their String image key instead of a Callback, so of the
				// non-portrait sprites only the status icon gets past these checks.
				if(item instanceof ImageSprite) {
					Object obj=item.getPayload();
					if(obj instanceof Callback) {
						Callback callback=(Callback)obj;
						if (!isPortrait(item) && callback.isOutgoing()) {
							// Read (2) is final. A delivered event that arrives after read is
							// ignored, so the icon never goes back from read to delivered.
							if(callback.status!=2) {
								callback.status=(byte)status;
								ImageSprite sprite=(ImageSprite)item;
								sprite.setImage(callback.getStatusIcon());
								// Bumping lastMessageTime makes the next syncChatTab refresh the
								// conversation's entry.
								lastMessageTime=System.currentTimeMillis();
							}
							break;
						}
					}
				}
			}
		}
		setUpdatesEnabled(true);
		// Relayout is asked for only while AppState reports this screen as current.
		if (AppState.getInstance().isCurrent()) {
			AppState.getInstance().relayout();
		}
	}
	
	/**
	 * Marks the current message time as synced, so the next syncChatTab skips avatar.updateItem
	 * until a newer change.
	 */
	public final void syncMessageTime() {
		lastSyncTime=lastMessageTime;
	}
	
	/**
	 * On bbMgr platforms, decoded images are dropped here and reloaded in beforeShow. The release
	 * check runs before syncChatTab, which uses the avatar.
	 */
	private void updateAndRelease() {
		if(MORANGE.bbMgr!=null) {
			recycleImages(items);
		}
		relayout();
		// The conversation is kept open while anything is pending or for temporary friends,
		// chatrooms and groups, unless forceClose is set.
		if (forceClose || (!hasActiveTransfer()
				&& !avatar.getItem().isTemporary()
				&& !avatar.getItem().isChatroom() 
				&& !avatar.getItem().isContact()
		)) {
			releaseConversation();
		}
		syncChatTab();
	}
	
	public final void syncChatTab() {
		// avatar.updateItem() runs only when a message time changed since the last sync, so repeated
		// calls without new messages do nothing.
		if(lastSyncTime!=lastMessageTime) {
			avatar.updateItem();
			lastSyncTime=lastMessageTime;
		}
	}
	
	/**
	 * Ignored unless this screen is current, so a back event reaching a hidden chat does not
	 * release it.
	 */
	public final void navigateBack() {
		if(!isCurrent()) {
			return;
		}
		updateAndRelease();
		super.navigateBack();
	}
	
	/**
	 * Sets the flag once; later calls do nothing.
	 */
	private void markTransferPending() {
		if(sentPending) {
			return;
		}
		sentPending=true;
	}
	
	private void markDelivered(ImageSprite item, Callback callback) {
		if(callback==null) {
			return;
		}
		// Only incoming messages (direction 1) are marked. 100 is the final state, so each message
		// notifies the friend once.
		if(callback.direction==1) {
			if(callback.status == 100) {
				return;
			}
			// The read receipt goes out only when the contact is a Friend, but the status still
			// becomes 100 for any contact.
			ListItem listItem=avatar.getItem();
			if(listItem!=null) {
				Object obj=listItem.getContact();
				if(obj instanceof Friend) {
					Friend friend=(Friend)obj;
					friend.sendReadReceipt(callback.messageId);
				}
			}
			callback.status=100;
			// The new time makes the next syncChatTab update the conversation's entry.
			lastMessageTime=System.currentTimeMillis();
			if(item!=null) {
				item.setImage(callback.getStatusIcon());
			}
		}
	}
	
	/**
	 * Matches by identity the non-portrait sprite carrying this very Callback, which is its status
	 * icon. The icon is refreshed after the Callback's status was changed elsewhere.
	 */
	public final void updateMessage(Callback callback) {
		setUpdatesEnabled(false);
		synchronized (items) {
			for(int i=items.size()-1; i>=0; i--) {
				Asset item=(Asset)items.elementAt(i);
				if(item instanceof ImageSprite && item.getPayload()==callback) {
					if (!isPortrait(item)) {
						ImageSprite sprite=(ImageSprite)item;
						sprite.setImage(callback.getStatusIcon());
						break;
					}
				}
			}
		}
		setUpdatesEnabled(true);
	}
	
	/**
	 * Requests the friend list once for non-chatroom chats and closes any write-box typing state.
	 * It then marks shown incoming messages delivered and focuses the compose box before the base
	 * class runs.
	 */
	public final void afterShow() {
		if(!avatar.getItem().isChatroom()) {
			if(!Dispatcher.getInstance().friendListRequested) {
				Dispatcher.getInstance().requestFriendList();
			}
		}
		if(writeBox!=null) {
			// Status 2 is the counterpart of the 1 sent in openWriteBox; onSubmitText sends the
			// same pair.
			avatar.sendStatus((byte)2);
			writeBox=null;
		}
		avatar.setSelected(false);
		
		synchronized (items) {
			for(int i=items.size()-1; i>=0; i--) {
				Asset item=(Asset)items.elementAt(i);
				// Only status icons pass: portraits are excluded, and body images carry a String
				// rather than a Callback.
				if(item instanceof ImageSprite && item.getPayload() instanceof Callback && !isPortrait(item)) {
					markDelivered((ImageSprite)item, (Callback)item.getPayload());
				}
			}
		}
		
		super.focusItem(composeBox);
		super.afterShow();
	}
	
	public final void goOffline() {
		disableInput();
	}
	
	/**
	 * Re-enables input and reloads every row whose payload is a PhotoViewerItem.
	 */
	public final void refreshMessages() {
		enableInput();
		synchronized (items) {
			for(int i=0; i<items.size(); i++) {
				Asset item=(Asset)items.elementAt(i);
				Object obj=item.getPayload();
				if(obj instanceof PhotoViewerItem) {
					PhotoViewerItem photoItem=(PhotoViewerItem)obj;
					photoItem.reload();
				}
			}
		}
	}

	// -- helpers
	
	private void disableInput() {
		inputEnabled=false;
		redraw();
	}
	
	private void enableInput() {
		inputEnabled=true;
		redraw();
	}

	// new items are inserted above the compose box
	public final Asset appendItem(Asset item) {
		if (topSpacer==null) {
			return super.appendItem(item);
		}
		synchronized (items) {
			setUpdatesEnabled(false);
			// Captured before the insert. If getFocusedItem() returned the compose box, it is passed
			// to focusItem() again after the insert shifts the indices.
			Asset last=getFocusedItem();
			// Inserting at topSpacer's index pushes it down. For example, with topSpacer at 20,
			// the new item takes 20 and topSpacer moves to 21.
			super.insertAt(item, items.indexOf(topSpacer));
			if(last==composeBox) {
				focusItem(composeBox);
			}
			setUpdatesEnabled(true);
		}
		return item;
	}
		
	/**
	 * Shared by both sendMessage overloads. It creates the Callback and picks its status, builds
	 * the bubble's content, and appends a date row or margin followed by the layoutBubble row. It
	 * then trims old rows and returns the Callback, with screen updates held off until the end.
	 */
	private static Callback buildMessage(
			ChatCanvas chat
			, String userName, String text
			, int bubbleColor, int textColor
			, int logoTheme, String appId
			, Image image
			, Image logo
			, ListItem listItem
			, boolean fromLocal
			, String messageId
			, long sentDate
			, byte transferStatus
			, boolean isNew
            , int uid
            , String imageKey
            , boolean isApp
    ) {
		// "groupChat" means a chatroom here. Groups (isContact) are handled apart in the
		// name-label and date-row checks.
		boolean groupChat=chat.avatar.getItem().isChatroom();
		// Callers pass -1 for "now", as onSubmitText does through addMessageFrom.
		if(sentDate<=0) {
			sentDate=System.currentTimeMillis();
		}
		String messageTime=TimeFormat.formatTime(sentDate);
		// The date part is added in front of the time only when
		// TimeFormat.isSameDay(sentDate, now) is false.
		if(!TimeFormat.isSameDay(sentDate, System.currentTimeMillis())) {
			messageTime=TimeFormat.formatDate(sentDate, false)+" "+messageTime;
		}
		
		// message's date row
		PromptItem dateRow=new PromptItem(chat, "");
		
		// layout
		int width=SmartCanvas.screenWidth;
		Spacer marginItem=new Spacer(chat,4);
		// For example, two messages from the same name whose formatted times are equal leave both
		// flags false, so the second gets only a margin instead of a date row.
		boolean newSender=!(chat.lastSenderName!=null && StringUtil.areEqual(userName, chat.lastSenderName));
		if(newSender) {
			chat.lastSenderName=userName; 
		}
		boolean newTime=!(chat.lastTimeText!=null && StringUtil.areEqual(messageTime, chat.lastTimeText));
		if(newTime) {
			chat.lastTimeText=messageTime; 
		}
		// percentage of the view width a bubble row may take
		int widthPercent=90;
		// Own messages to a Friend always get an id, generated with Serializer.nextId() when none was
		// given.
		if(StringUtil.isEmpty(messageId) && fromLocal && chat.avatar.getItem().getContact() instanceof Friend) {
			messageId=Serializer.nextId();
		}
		chat.setUpdatesEnabled(false);
		Vector items=chat.items;
		// a trailing NUL only marks the message, it is not shown
		String body=text;
		// The check needs more than one character, so a lone "\0" is kept as is. The Callback
		// still receives the original text with the NUL.
		if(text!=null && body.length()>1 && body.endsWith("\0")) {
			body=body.substring(0, text.length()-1);
		}
		ImageSprite portraitItem=new ImageSprite(chat, logo);
		portraitItem.setId("portrait");
		ActionItem bubble=new ActionItem(chat);
		bubble.setProperty("xMargin", 0);
		bubble.setLayout(264);
		// 2: own message, 1: from a peer, 0: system message
		int direction=fromLocal? 2 : StringUtil.isEmpty(userName)? 0 : 1;
		if(direction==0) {
			widthPercent=98;
		}
		Callback callback=new Callback(chat.avatar, listItem, text, messageId, (byte)direction, sentDate, uid, userName, appId);
		// A given transferStatus wins. Otherwise incoming messages start at 100 when isCurrent()
		// holds and bbMgr allows it, else at 101 so that markDelivered can move them to 100 later.
		// Outgoing messages start at 0 for a Friend, else 3.
		if(transferStatus>=0) {
			callback.status=transferStatus;
		} else if(callback.direction==1) {
			callback.status=chat.isCurrent() && (MORANGE.bbMgr==null || MORANGE.bbMgr.isActive())? (byte)100 : (byte)101;
		} else if(callback.direction==2) {
			callback.status=chat.avatar.getItem().getContact() instanceof Friend? (byte)0 : (byte)3;
		}
		Vector content=new Vector();
		// In chatrooms the status slot shows the group icon rather than a delivery icon.
		ImageSprite statusItem=new ImageSprite(chat, groupChat? Theme.groupStatusIcon : callback.getStatusIcon(), 0);
		statusItem.iconSize=(byte)Theme.statusIconSize;
		statusItem.setFocusable(false);
		portraitItem.setPayload(callback);
		statusItem.setPayload(callback);
		// Portrait column width. Group: the portrait's own width, or 6 with no logo. One-to-one: 6
		// for system rows, else PortraitLayout.getWidth()+6.
		int sidePadding=groupChat? (logo==null? 6 : portraitItem.getWidth()) : (direction==0? 6 : PortraitLayout.getWidth()+6);
		int statusWidth=statusItem.getWidth();
		int imageWidth=image==null? 0 : image.getWidth();
		// System rows have no portrait offset, so the side padding (and in chatrooms the status
		// width) is folded into the body. For example, a one-to-one system row gets 8+6 = 14.
		int bodyPadding=8;
		if(direction==0) {
			bodyPadding=8+sidePadding;
			if(groupChat) {
				bodyPadding+=statusWidth;
			}
		}
		int bodyWidth;
		if(!isApp) {
			int userNameWidth=0;
			// user name in group
			if((groupChat || chat.avatar.getItem().isContact()) && !StringUtil.isEmpty(userName)) {
				String label=userName+": ";
				userNameWidth=Theme.nameFont.stringWidth(label);
				PromptItem promptItem=new PromptItem(chat, label, 16);
				promptItem.textColor=10027008;
				content.addElement(promptItem);
			}
			// For example, padding 8, a label 40 wide, text 100 wide and no image give
			// 8+max(0,140) = 148.
			bodyWidth=bodyPadding+Math.max(imageWidth, userNameWidth+SmileyPicker.stringWidth(Theme.normalFont, text));
			// sideOffset is set only when the whole row fits within widthPercent of the view. With width
			// 240 and 90%, the limit is 216.
			if((!groupChat || logo!=null) && bodyWidth+sidePadding+statusWidth<width*widthPercent/100) {
				bubble.sideOffset=(byte)((sidePadding-Theme.statusIconSize)/2);
			}
			// Links are split out only on touch devices. Each URL token becomes a PromptItem
			// opened through a "native:" URL, and the other tokens go through SmileyPicker.expand.
			if(manager.pointerSupported && 
					(StringUtil.indexOf(body, "http://", 0)>=0
					|| StringUtil.indexOf(body, "https://", 0)>=0)) {
				Vector tokens=BaseScreen.splitLinks(body);
				for(int i=0; i<tokens.size(); i++) {
					String token=(String)tokens.elementAt(i);
					if(!StringUtil.startsWith(token, "http://") && !StringUtil.startsWith(token, "https://")) {
						SmileyPicker.expand(chat, content, token, 0, token.length(), 0, textColor, -1,
								null, true, null);
					} else {
						content.addElement(new PromptItem(chat, token, 0).setUrl("native:"+token));
					}
				}
			} else {
				SmileyPicker.expand(chat, content, body, 0, body.length(), 0, textColor, -1,
						null, true, null);
			}
		} else {
			// App messages show the name and the text as two separate PromptItems, both in the
			// peer name color.
			int userNameWidth=0;
			if(!StringUtil.isEmpty(userName)) {
				userNameWidth=Theme.nameFont.stringWidth(userName);
			}
			bodyWidth=bodyPadding+Math.max(imageWidth, Math.max(userNameWidth, SmileyPicker.stringWidth(Theme.normalFont, text)));
			int textWidth=0;
			if(!StringUtil.isEmpty(text)) {
				textWidth=Theme.normalFont.stringWidth(text);
			}
			if(!StringUtil.isEmpty(userName)) {
				Math.max(textWidth, Theme.nameFont.stringWidth(userName));
			}
			if(!StringUtil.isEmpty(userName)) {
				PromptItem nameItem=new PromptItem(chat, userName, 16);
				nameItem.textColor=Colors.peerName;
				content.addElement(nameItem);
			}
			if(!StringUtil.isEmpty(text)) {
				PromptItem textItem=new PromptItem(chat, text);
				textItem.textColor=Colors.peerName;
				content.addElement(textItem);
			}
		}
		// For example, width 240 at 90% is 216. With getWidth()=30 and getOuterWidth()=16,
		// 216-30-10-16-12 leaves 148 pixels for the image.
		int maxImageWidth=width*widthPercent/100-PortraitLayout.getWidth()-4-4-2-statusItem.getOuterWidth()-12;
		if(image!=null) {
			// For example, with width 240 at 90% the limit is 216. A 200-wide image needs
			// 30+10+200+16 = 256, so it is scaled to the 148 computed above.
			if(PortraitLayout.getWidth()+4+4+2+image.getWidth()+statusItem.getOuterWidth()>width*widthPercent/100) {
				image=Serializer.scaleToWidth(image, maxImageWidth);
			}
			ImageSprite imageItem=new ImageSprite(chat, image);
			// The String payload marks the sprite as a body image for recycleImages, restoreImages
			// and showMessageActions. The id is the record key that showImageActions reads.
			imageItem.setPayload((Object)imageKey);
			imageItem.setId(imageKey);
			content.addElement(imageItem);
		}
			
		// prepare message-block's items
		bubble.setItems(content);
		bubble.framed=true;
		// showMessageActions dispatches on these tags: urlPi opens app actions and urlImage opens
		// image actions.
		if(isApp) {
			bubble.setTag("urlPi");
		} else if(image!=null) {
			bubble.setTag("urlImage");
		} else {
			bubble.setTag("urlText");
		}
		bubble.setPayload(callback);
		// System rows drop the frame and tag and take the screen background color.
		if(direction==0) {
			bubble.framed=false;
			bubble.setTag((String)null);
			bubbleColor=chat.backgroundColor();
			bubble.sideOffset=1;
		}
		// The delete handlers clear this when they remove the message it points to.
		chat.lastAdded=callback;
		// lastMessageTime only moves forward, so replaying older history does not move it back.
		if(sentDate>chat.lastMessageTime) {
			chat.lastMessageTime=sentDate;
		}
		
		// One-to-one chats add a date row when either the time text or the sender changed, and
		// otherwise a single margin.
		if(!groupChat && !chat.avatar.getItem().isContact()) {
			if((!newTime && !newSender) || groupChat || chat.avatar.getItem().isContact()) {
				chat.appendItem(marginItem);
			} else {
				dateRow.setText(messageTime);
				dateRow.kind = 7;
				dateRow.textColor = 2174461;
				// A date block is three items and a margin one, so with the eight-item row each
				// message takes 11 or 9 items, the two sizes removeMessage checks for.
				chat.appendItem(new Spacer(chat,4));
				chat.appendItem(dateRow);
				chat.appendItem(new Spacer(chat,4));
			}
		}
		// Chatrooms and groups add a date row only when the time text changes.
		if(groupChat || chat.avatar.getItem().isContact()) {
			if (newTime) {
				dateRow.setText(messageTime);
				dateRow.kind = 7;
				dateRow.textColor = 2174461;
				chat.appendItem(new Spacer(chat,4));
				chat.appendItem(dateRow);
				chat.appendItem(new Spacer(chat,4));
			} else {
				chat.appendItem(marginItem);
			}
		}
		
		layoutBubble(sidePadding, bodyWidth, statusWidth, width, portraitItem, statusItem, bubble,
				fromLocal, chat, bubbleColor, widthPercent);

		// Only new messages update lastIncomingTime and notify AppState. The image sendMessage
		// overload always passes true.
		if(isNew) {
			chat.lastIncomingTime=System.currentTimeMillis();
			AppState.getInstance().onNewMessage(chat.avatar);
		}
		// Trims from the top: while items exceeds MAX_MESSAGES, the first bubble with a Callback
		// payload is removed with its row. For example, with a cap of 300 and 303 items, one 9- or
		// 11-item message goes, leaving 294 or 292.
		synchronized(items) {
			chat.prepareEntries();
			while(items.size()>MAX_MESSAGES) {
				for(int i=0; i<MAX_MESSAGES; i++) {
					Asset item2=(Asset)items.elementAt(i);
					if(item2 instanceof ActionItem && ((ActionItem)item2).getPayload() instanceof Callback) {
						chat.removeMessage((ActionItem)item2);
						break;
					}
				}
			}
		}
		chat.setUpdatesEnabled(true);
		chat.redraw();
		return callback;
	}

	/**
	 * Clamps the body width so the row fits widthPercent, then pads the other side so bubbles line
	 * up. For example, with view 240, 36 padding, 16 status and body 200: 252 > 216, so the body
	 * becomes 164 and the filler 240-164-16-36 = 24.
	 */
	private static void layoutBubble(int sidePadding, int bodyWidth,
			int statusWidth, int viewWidth, ImageSprite portraitItem, ImageSprite statusItem,
			ActionItem bubble, boolean fromLocal, ChatCanvas chat,
			int backgroundColor, int widthPercent) {
		// set body width so all bubbles are even at the left or right side
		if(bodyWidth+statusWidth+sidePadding>viewWidth*widthPercent/100) {
			bodyWidth=viewWidth*widthPercent/100-statusWidth-sidePadding;
		}
		// Each row is exactly 8 items. It starts with a cell tagged spacerMarker and ends with a
		// cell created by setRowEnd(true). removeMessage finds rows by these two ends, 7 items apart.
		if(fromLocal) {
			bubble.fillColor=13170517;
			chat.appendItem(new LayoutCell(chat).setWidth(viewWidth-bodyWidth-statusWidth-sidePadding).setPayload(spacerMarker));
			chat.appendItem(new LayoutCell(chat).setWidth(statusWidth));
			chat.appendItem(statusItem);
			chat.appendItem(new LayoutCell(chat).setWidth(bodyWidth));
			chat.appendItem(bubble);
			chat.appendItem(new LayoutCell(chat).setWidth(sidePadding));
			chat.appendItem(portraitItem);
		} else {
			// A negative color means none was chosen, and the default fill is used.
			bubble.fillColor=backgroundColor<0? 15331057 : backgroundColor;
			chat.appendItem(new LayoutCell(chat).setWidth(sidePadding).setPayload(spacerMarker));
			chat.appendItem(portraitItem);
			chat.appendItem(new LayoutCell(chat).setWidth(bodyWidth));
			chat.appendItem(bubble);
			chat.appendItem(new LayoutCell(chat).setWidth(statusWidth));
			chat.appendItem(statusItem);
			chat.appendItem(new LayoutCell(chat).setWidth(viewWidth-bodyWidth-statusWidth-sidePadding));
		}
		chat.appendItem(new LayoutCell(chat).setRowEnd(true));
	}
	
	/**
	 * target must still be in items. Rows are found by walking back to the spacerMarker cell and
	 * forward to the closing cell.
	 */
	private void removeMessage(ActionItem target) {
		synchronized(items) {
			// Walks back to the spacerMarker cell that opens the row and forward to the row-end
			// cell that closes it.
			int messageIndex=items.indexOf(target);
			int leftSpacerIndex=-1;
			int rightSpacerIndex=-1;
			for(int i=messageIndex-1; i>=0; i--) {
				Object item=items.elementAt(i);
				if(item instanceof LayoutCell && ((LayoutCell)item).getPayload()==spacerMarker) {
					leftSpacerIndex=i;
					break;
				}
			}
			for(int i=messageIndex+1; i<items.size(); i++) {
				Object item=items.elementAt(i);
				if(item instanceof LayoutCell && ((LayoutCell)item).isRowEnd()) {
					rightSpacerIndex=i;
					break;
				}
			}
			
			// Cutting starts one item above the row, which drops its margin. The date block goes
			// too (three items back) when a date row sits two above the start and either the next
			// message opens with a date row or the row end is four items short of the end.
			int removeFrom=leftSpacerIndex;
			if(removeFrom>=2 && items.elementAt(removeFrom-2) instanceof PromptItem
					&& (rightSpacerIndex+2<=items.size()
					&& items.elementAt(rightSpacerIndex+2) instanceof PromptItem
					|| rightSpacerIndex+4==items.size())) {
				removeFrom-=3; // also remove the date/time row
			} else {
				removeFrom--;
			}
			// A second check looks at four items above the row when both a date row and the next
			// message's date row exist, and otherwise at two. It widens the cut to blockStart when
			// the layout found there matches a full 9- or 11-item message.
			int rowsAbove;
			if(items.elementAt(leftSpacerIndex-1) instanceof PromptItem
					&& items.elementAt(leftSpacerIndex-3) instanceof PromptItem
					&& rightSpacerIndex+4<=items.size()
					&& items.elementAt(rightSpacerIndex+4) instanceof PromptItem) {
				rowsAbove=4;
			} else {
				rowsAbove=2;
			}
			int blockStart=leftSpacerIndex-rowsAbove;
			if(rightSpacerIndex-blockStart==9 && items.elementAt(blockStart+1) instanceof PromptItem
					&& !(items.elementAt(blockStart+2) instanceof Spacer)
					|| rightSpacerIndex-blockStart==11 && items.elementAt(blockStart+3) instanceof PromptItem) {
				removeFrom=blockStart;
			}
			
			setUpdatesEnabled(false);
			super.removeRange(removeFrom, rightSpacerIndex);
			
			// Items after the cut have moved up, so shifted is set on every LayoutCell from removeFrom
			// on.
			for(int i=removeFrom; i<items.size(); i++) {
				Object item=items.elementAt(i);
				if(item instanceof LayoutCell) {
					((LayoutCell)item).shifted=true;
				}
			}
			setUpdatesEnabled(true);
		}
	}

	/**
	 * App rows and image rows with a String-keyed child open their own menus. Otherwise a text
	 * menu is built, so a row with empty text opens nothing. A non-empty text means callback is
	 * set, which the callback reads below rely on.
	 */
	private void showMessageActions(final ActionItem actionItem) {
		String text=null;
		Object obj=actionItem.getPayload();
		Callback callback=null;
		if(obj instanceof Callback) {
			callback=(Callback)obj;
			text=callback.text;
		}
		if("urlPi".equals(actionItem.getTag())) {
			showAppActions(actionItem);
			return;
		}
		if("urlImage".equals(actionItem.getTag())
				&& actionItem.children!=null) {
			Vector items=actionItem.children;
			for (int i=0; i<items.size(); i++) {
				Object obj1=items.elementAt(i);
				if(obj1 instanceof ImageSprite) {
					ImageSprite sprite=(ImageSprite)obj1;
					if(sprite.getPayload() instanceof String) {
						showImageActions(sprite, actionItem);
						return;
					}
				}
			}
		}
		final Callback selected=callback;
		if(StringUtil.isEmpty(text)) {
			return;
		}
		final String messageBody=text;
		Vector v=new Vector();
		// Chatrooms and groups add a mention, a private chat with the member found by uid, the
		// homepage and, unless the uid is a non-temporary friend, Add as Friend.
		if(avatar.getItem().isChatroom()||avatar.getItem().isContact()) {
			if(!StringUtil.isEmpty(callback.sender)) {
				// atCommand and privateChat are shared statics. Their label and target are
				// overwritten each time the menu opens, and the listener reads them back.
				atCommand.withText("@"+callback.sender);
				v.addElement(atCommand);
			}
			if(callback.uid>0) {
				if(avatar.getItem().isChatroom()) {
					Chatroom chatroom=(Chatroom)avatar.getItem().getContact();
					RecordField member=chatroom.getMember(callback.uid);
					if(member!=null) {
						privateChat.setTarget(member);
						v.addElement(privateChat);
					}
				} else if(avatar.getItem().isContact()) {
					Contact group=(Contact)avatar.getItem().getContact();
					Friend friend=group.getMember(callback.uid);
					if(friend!=null) {
						privateChat.setTarget(friend);
						v.addElement(privateChat);
					}
				}
				v.addElement(homepage);
				Friend friend=FriendManager.getInstance().getFriend(callback.uid);
				if(friend==null||friend.isTemporary()) {
					v.addElement(addFriend);
				}
			}
		}
		if(callback!=null) {
			// Resend appears only for status 4 with text, and it sends a new copy through
			// onSubmitText instead of reusing the row.
			if(callback.status==4 && !StringUtil.isEmpty(callback.text)) {
				v.addElement(resend);
			}
		}
		if(AppState.getInstance().isBroadcastEnabled()) {
			v.addElement(broadcast);
		}
		v.addElement(copy);
		v.addElement(delete);
		if(StringUtil.indexOf(messageBody, "http://", 0)>=0
				|| StringUtil.indexOf(messageBody, "https://", 0)>=0) {
			v.addElement(openUrl);
		}
		if(MORANGE.bbMgr==null) {
			v.addElement(writeCommand);
		}
		v.addElement(cancel);
		
		// Each branch is picked by identity against the shared commands. The mention writes the
		// "@name" label plus a space into a new write box.
		CommandListener listener=new CommandListener() {
			public final void commandAction(Command command, Displayable displayable) {
				if(command==broadcast) {
					TextCommands.getInstance().broadcast(messageBody);
				} else if(command==atCommand) { // mention a user
					String name=command.getLabel();
					if(!StringUtil.isEmpty(name) && name.startsWith("@")) {
						writeText(name+" ");
					}
				} else if(command==homepage) {
					SessionActions.getInstance();
					SessionActions.getInstance().openAppPage(null, "mochat:ViewFriendHomepage?userId="+selected.uid, true);
				} else if(command==addFriend) {
					dismissCommands();
					SessionActions.getInstance().sendAppRequest("mochat:AddFriend", "userId="+selected.uid);

					String message=Localizer.get("Request sent");
					openPanel(message+".", 1);
				} else if(command==privateChat) {
					Object peer=privateChat.target;
					if(peer instanceof RecordField) {
						RecordField member=(RecordField)peer;
						member.openChat();
					} else if(peer instanceof Friend) {
						Friend friend=(Friend)peer;
						friend.openChat();
					}
				} else if(command==delete) { 
					if(selected==lastAdded) {
						lastAdded=null;
					}
					removeMessage(actionItem);
				} else if(command==resend) {
					onSubmitText(selected.text, (Object)null);
				} else if(command==writeCommand) { 
					openWriteBoxEmpty();
				} else if(command==copy) { 
					TextEntryBox.clipboard=messageBody;
				} else if(command==openUrl) {
					int start=StringUtil.indexOf(messageBody, "http://", 0);
					if(start<0) {
						start=StringUtil.indexOf(messageBody, "https://", 0);
					}
					if(start>=0) {
						MORANGE._platformRequest(messageBody.substring(start));
					}
				}
			}
		};
		showCommandsWithListener(Localizer.get("Select an action"), listener, v, 0);
	}

	/**
	 * Deleting takes two selections. The first sets state 2 and shows the same listener again with
	 * a confirm prompt; the second removes the section. A new command is made per call, so the
	 * state does not carry over between popups.
	 */
	private void showDeleteActions(final ActionItem actionItem) {
		final MenuCommand removeCommand=new MenuCommand(0, "Delete", Command.SCREEN, 2, null);
		removeCommand.withText(Localizer.get("Delete")+" "+actionItem.getDisplayText());
		
		final Vector v=new Vector();
		v.addElement(removeCommand);
		v.addElement(cancel);
		
		CommandListener listener=new CommandListener() {
			public final void commandAction(Command command, Displayable displayable) {
				dismissCommands();
				if(command==removeCommand) {
					// the second selection confirms
					if(removeCommand.state==2) {
						synchronized(items) {
							int index=items.indexOf(actionItem);
							removeItem(actionItem);
							// remove the following items up to the next marker
							for(int i=index; i<items.size(); i++) {
								Asset item2=(Asset)items.elementAt(i);
								if (item2==topSpacer) {
									break;
								}
								if(item2.getPayload() == sectionMarker) {
									break;
								}
								if(item2.getPayload()==lastAdded) {
									lastAdded=null;
								}
								removeItem(item2);
								i--;
							}
						}
					} else {
						removeCommand.state=2;
						showCommandsWithListener(Localizer.get("Confirm to delete?"), this, v, 0);
					}
				}
			}
		};
		showCommandsWithListener(Localizer.get("Select an action"), listener, v, 0);
	}

	/**
	 * Only keys starting with "CI_" get this menu. Viewing is offered without bbMgr and saving
	 * with it, and both read the bytes from RecordStore2 by key.
	 */
	private void showImageActions(final ImageSprite sprite, final ActionItem actionItem) {
		final String imageKey=sprite.getId();
		if(StringUtil.isEmpty(imageKey) || !imageKey.startsWith("CI_")) {
			return;
		}
		CommandListener listener=new CommandListener() {
			public final void commandAction(Command command, Displayable displayable) {
				if(command==viewImage) {
					if(!StringUtil.isEmpty(sprite.getId())) {
						byte[] data=RecordStore2.read(sprite.getId());
						if(data!=null) {
							Image image=ImageCodec.decode(data);
							PhotoViewer viewer=new PhotoViewer();
							viewer.imageData=data;
							viewer.fileName=Serializer.nextId()+".jpg";
							viewer.show(Localizer.get("View Image"), image);
						}
					}
				} else if(command==saveImage) {
					byte[] data=RecordStore2.read(imageKey);
					Serializer.savePicture(data, ChatCanvas.this);
				} else if(command==delete) {
					removeMessage(actionItem);
				}
			}
		};
		Vector v=new Vector();
		v.addElement(MORANGE.bbMgr==null? viewImage : saveImage);
		v.addElement(delete);
		v.addElement(cancel);
		showCommandsWithListener(Localizer.get("Select an action")+":", listener, v, 0);
	}

	/**
	 * App rows need a Callback with an app id. View opens it as a moapp link.
	 */
	private void showAppActions(final ActionItem actionItem) {
		final Callback callback=(Callback)actionItem.getPayload();
		if(callback==null||StringUtil.isEmpty(callback.appId)) {
			return;
		}
		CommandListener listener=new CommandListener() {
			public final void commandAction(Command command, Displayable displayable) {
				if(command==view) {
					BaseScreen.openLink("moapp:"+callback.appId);
				} else if(command==delete) {
					removeMessage(actionItem);
				}
			}
		};
		Vector v=new Vector();
		v.addElement(view);
		v.addElement(delete);
		v.addElement(cancel);
		showCommandsWithListener(Localizer.get("Select an action")+":", listener, v, 0);
	}

	// -- element target executed
	
	public final void onItemClicked(Asset clicked) {
		if (clicked==composeBox) {
			if(MORANGE.bbMgr==null) {
				openWriteBoxEmpty();
			}
		} else if (clicked.getPayload() instanceof PhotoViewerItem) {
			((PhotoViewerItem)clicked.getPayload()).open();
		} else if (clicked.getPayload() instanceof ClickAction) {
			((ClickAction)clicked.getPayload()).onClick();
		} else if (clicked instanceof ContactHeader) {
			AppState.getInstance();
			AppState.openProfile(avatar.getItem());
		} else if(clicked instanceof ActionItem) {
			if (clicked.getPayload()==sectionMarker) {
				showDeleteActions((ActionItem)clicked);
			} else {
				showMessageActions((ActionItem)clicked);
			}
		} else if(clicked instanceof ImageSprite) {
			return;
		} else {
			clicked.activate();
		}
	}
	
	// -- methods
	
	public final void appendMessage(Callback callback) {
		int messageTextColor=-1;
		if(callback.isPing()) {
			messageTextColor=Colors.HIGHLIGHT;
		}
		String imageKey=callback.imageKey;
		Image image=null;
		if(!StringUtil.isEmpty(imageKey)) {
			if(MORANGE.bbMgr==null) {
				image=Theme.image(Theme.PICTURE_PLACEHOLDER);
			} else {
				byte[] imageData=RecordStore2.read(imageKey);
				if(imageData!=null) {
					image=ImageCodec.decode(imageData, 0, imageData.length);
				}
			}
		}
		Callback added=null;
		if(callback.direction==2) { // sent from me
			if(callback.hasAppId() || image!=null) {
				// Own messages with an app id or image go through the image overload. That
				// overload treats the row as local only when callback.sender equals "".
				added=sendMessage(callback.sender, callback.text, image, callback.appId, avatar.getOwnIcon(), callback.messageId, callback.uid, avatar.getOwnItem(), callback.sentDate, callback.status, callback.imageKey, callback.hasAppId());
			} else {
				added=sendMessage("", callback.text, messageTextColor, avatar.getOwnIcon(), avatar.getOwnItem(), callback.messageId, callback.sentDate, callback.status, false, callback.uid);
			}
		} else if(callback.direction==1) {
			// Incoming messages use the conversation's own item when uid <= 0, else the friend's
			// row. The photo falls back to the conversation item when that row is null.
			ListItem friendOrChatroom=callback.uid<=0? avatar.getItem() : AppState.getInstance().getRow(FriendManager.getInstance().getFriend(callback.uid));
			if(!callback.hasAppId() && image==null) {
				added=sendMessage(callback.uid<=0? avatar.getItem().getDisplayName() : StringUtil.orDefault(callback.sender, " "), callback.text, messageTextColor, (friendOrChatroom==null? avatar.getItem() : friendOrChatroom).getPhoto(), friendOrChatroom, callback.messageId, callback.sentDate, callback.status, false, callback.uid);
			} else {
				added=sendMessage(callback.sender, callback.text, image, callback.appId, avatar.getItem().getPhoto(), callback.messageId, callback.uid, friendOrChatroom, callback.sentDate, callback.status, callback.imageKey, callback.hasAppId());
			}
		} else if(callback.direction==0) { // from server 
			added=sendMessage(SYSTEM_MARKER, callback.text, -1, null, null, callback.messageId, callback.sentDate, callback.status, false, callback.uid);
		}
		// buildMessage does not take ping or imageKey, so both are copied onto the new Callback
		// here.
		added.ping=callback.ping;
		added.imageKey=callback.imageKey;
		// Keeps the highest message time seen in avatar.lastMessageTime.
		if(callback.sentDate>avatar.lastMessageTime) {
			avatar.lastMessageTime=callback.sentDate;
		}
	}
	
	/**
	 * Recurses into ActionItem children, since body images sit inside bubbles. Each vector is
	 * locked while it is walked.
	 */
	private static void recycleImages(Vector vector) {
		synchronized (vector) {
			for(int i=0; i<vector.size(); i++) {
				Object obj=vector.elementAt(i);
				if(obj instanceof ImageSprite) {
					ImageSprite sprite=(ImageSprite)obj;
					// && binds before ||. Images are dropped from non-portrait sprites that have a
					// key, and from any sprite tagged with a String key. restoreImages reloads
					// both kinds in beforeShow.
					if(!StringUtil.isEmpty(sprite.getId()) && !isPortrait(sprite) || sprite.getPayload() instanceof String) {
						sprite.setImage((Image)null);
					}
				} else if(obj instanceof ActionItem) {
					ActionItem actionItem=(ActionItem)obj;
					recycleImages(actionItem.children);
				}
			}
		}
	}
	
	/**
	 * A sprite's id is tried before its String payload. When there is no record for the key, the
	 * sprite keeps whatever image it has.
	 */
	private static void restoreImages(Vector vector) {
		int width=SmartCanvas.screenWidth;
		// Like buildMessage, with a fixed 26+6 in place of the status width. For width 240 and
		// PortraitLayout.getWidth()=30, maxWidth is 216-30-10-32=144.
		int fixedWidth=PortraitLayout.getWidth()+4+4+2+26+6;
		int maxWidth=width*90/100-PortraitLayout.getWidth()-4-4-2-26-6;
		synchronized (vector) {
			for(int i=0; i<vector.size(); i++) {
				Object obj=vector.elementAt(i);
				if(obj instanceof ImageSprite) {
					ImageSprite sprite=(ImageSprite)obj;
					String restore=null;
					if(!StringUtil.isEmpty(sprite.getId())) {
						restore=sprite.getId();
					} else if(sprite.getPayload() instanceof String) {
						restore=(String)sprite.getPayload();
					}
					byte[] data=null;
					if(!StringUtil.isEmpty(restore) && (data=RecordStore2.read(restore))!=null) {
						Image image=ImageCodec.decode(data);
						if(fixedWidth+image.getWidth()>width*90/100) {
							image=Serializer.scaleToWidth(image, maxWidth);
						}
						sprite.setImage(image);
					}
				} else if(obj instanceof ActionItem) {
					ActionItem actionItem=(ActionItem)obj;
					restoreImages(actionItem.children);
				}
			}
		}
	}
	
	/**
	 * The row counts as local only when userName equals "". The colors are left at -1 for
	 * buildMessage to choose, and the row is always treated as new.
	 */
	public final Callback sendMessage(String userName, String text, Image image, String appId, Image logo, String messageId, int uid, ListItem listItem, long sentDate, byte transferStatus, String imageKey, boolean isApp) {
		boolean fromLocal=false;
		if("".equals(userName)) {
			fromLocal=true;
		}
		return buildMessage(this, userName, text,
				-1, -1,
				-1, appId,
				image, logo,
				listItem, fromLocal,
				messageId, sentDate, transferStatus, true,
				uid, imageKey, isApp);
	}
	
	/**
	 * Passes status -1 so buildMessage chooses the starting status, and always marks the message
	 * new.
	 */
	public final Callback addMessageFrom(Object sender, String message, Image image, ListItem friend, long sentDate, String messageId, int textColor, int uid) {
		return sendMessage(sender, message, textColor, image, friend, messageId, sentDate, (byte)-1, true, uid);
	}
	
	/**
	 * The type and identity of userName pick the role: SYSTEM_MARKER for system rows, the ""
	 * literal for own messages, other Strings for named peers, and other objects for the arrow
	 * label. The own-message check uses ==, so only an interned "" such as a literal counts.
	 */
	public final Callback sendMessage(Object userName, String text, int themeColor, Image logo, ListItem listItem, String messageId, long sentDate, byte transferStatus, boolean isNew, int uid) {
		if(text!=null&&text.endsWith("\0")) {
			themeColor=Colors.undeliveredText;
		}
		boolean fromLocal=false;
		int bubbleBackground=-1;
		int color=themeColor;
		String name="";
		if(userName!=null) {
			if(userName==SYSTEM_MARKER) {
				// A color of 0 or below means none was given, and each role then fills in its own
				// default.
				if(themeColor<0||themeColor==0) {
					color=34816;
				}
				name=""; // system message
				bubbleBackground=15658734;
			} else if(userName=="") { // my message
				if(themeColor<0||themeColor==0) {
					color=0;
				}
				fromLocal=true;
			} else if(userName instanceof String) {
				if(themeColor<0||themeColor==0) {
					color=Colors.peerName;
				}
				name=(String)userName;
				if(colorKeys!=null) {
					synchronized(colorKeys) {
						if(avatar.getItem().isChatroom()) {
							int colorKey=colorKeys.indexOf(userName);
							if(colorKey<0) {
								colorKeys.addElement(userName);
								colorKey=colorKeys.size()-1;
							}
							// Colors follow the order in which names first appear. For example,
							// the eleventh distinct name gets index 10 % 10 = 0, the same color as
							// the first.
							bubbleBackground=BUBBLE_COLORS[colorKey%BUBBLE_COLORS.length];
						}
					}
				}
			} else {
				if(themeColor<0||themeColor==0) {
					color=3368703;
				}
				name=DIRECTION_ARROW;
			}
		}
		Callback callback=buildMessage(this, name, text,
				bubbleBackground, color,
				0, "",
				null, logo,
				listItem, fromLocal,
				messageId, sentDate, transferStatus, isNew,
				uid, null, false);
		
		// While a write box is open, its ticker shows the latest line with the name in front.
		String message=name+text;
		TextEntryBox writeBox=this.writeBox;
		if(writeBox!=null)
			writeBox.setTickerText(message);
		// Any non-null, non-system sender marks a pending send, incoming messages included.
		if(userName!=null && userName!=SYSTEM_MARKER) {
			markTransferPending();
		}
		return callback;
	}

	
	/**
	 * Portraits always carry the Callback set in buildMessage, so the cast holds. The picture is
	 * reloaded from the Callback's source item.
	 */
	public final void refreshAvatars() {
		setUpdatesEnabled(false);
		synchronized (items) {
			for(int i=0; i<items.size(); i++) {
				Asset item=(Asset)items.elementAt(i);
				Object obj=item.getPayload();
				if(item instanceof ImageSprite && isPortrait(item)) {
					Callback callback=(Callback)obj;
					ListItem listItem=callback.source;
					if(listItem!=null) {
						ImageSprite sprite=(ImageSprite)item;
						sprite.setImage(listItem.getPhoto());
					}
				}
			}
		}
		setUpdatesEnabled(true);
	}
	
	private static boolean isFileTransferItem(Asset item) {
		if (item instanceof ActionItem) {
			if (((ActionItem)item).getPayload() instanceof FileTransfer) {
				return true;
			}
		}
		return false;
	}
	
	private boolean hasFileTransferItem(boolean sending) {
		synchronized (items) {
			for (int i=items.size()-1; i>=0; i--) {
				Asset item=(Asset)items.elementAt(i);
				if (isFileTransferItem(item)) {
					// With sending false, any file transfer row counts. With true, only those
					// whose isSending() holds.
					if(!sending || ((FileTransfer)item.getPayload()).isSending()) {
						return true;
					}
				}
			}
			return false;
		}
	}
	
	/** 
	 * to free message body images
	 */
	public final void dispose() {
		// An exception while releasing bodies is logged so that super.dispose() still runs.
		try {
			synchronized (items) {
				for (int i=0; i<items.size(); i++) {
					Asset item=(Asset)items.elementAt(i);
					Object obj=item.getPayload();
					if(obj instanceof Callback) {
						((Callback)obj).release();
					}
				}
			}
		} catch(Exception e) {
			MORANGE.log("VC.RA: "+e);
		}
		super.dispose();
	}
	
	private void notifyPeerClosed() {
		Object obj=avatar.getItem().getContact();
		if(obj instanceof Friend) {
			Friend other=(Friend)obj;
			other.onChatClosed();
		}
	}
	
	/**
	 * Temporary friends are reported deleted and the peer is told the chat closed. Transfers are
	 * cancelled before the release, and avatar is then nulled, which makes later paint and tab
	 * calls return early.
	 */
	public final void closeConversation() {
		if(avatar==null ||avatar.getItem()==null) {
			return;
		}
		if(avatar.getItem().isTemporary()) {
			FriendManager.getInstance();
			FriendManager.notifyDeleted((Friend)avatar.getItem().getContact());
		}
		notifyPeerClosed();
		synchronized (items) {
			// Each transfer row gets cancel() before the conversation is released.
			for (int i=items.size()-1; i>=0; i--) {
				Asset item=(Asset)items.elementAt(i);
				if (isFileTransferItem(item)) {
					((FileTransfer)item.getPayload()).cancel();
				}
			}
		}
		releaseConversation();
		avatar=null;
	}
	
	/**
	 * The index is taken before closeConversation, which calls AppState.removeAvatar. The chat
	 * then switches to the tab now at that position when tabs are shown and any remain, else goes
	 * back.
	 */
	private void exitChat() {
		int index=AppState.conversations.indexOf(avatar);
		closeConversation();
		if(MORANGE.midlet.SHOW_TABS_IN_CHAT&&AppState.conversations.size()>0) {
			AppState.getInstance();
			AppState.switchConversation(index, this, 1);
			return;
		}
		super.navigateBack();
	}

	/**
	 * Returns true when the command was handled. Open popups are dismissed first. Most branches
	 * fall through to the final true, while Yes and the dialog paths return their own result.
	 */
	public final boolean handleCommand(Command command, Displayable displayable) {
		boolean treated=false;
		
		dismissCommands();
		if(command==WRITE_COMMAND) {
			openWriteBoxEmpty();
			treated=true;
		} else if (command==END_CHAT_COMMAND) {
			// A sending transfer or a Friend contact asks for confirmation through yesCommand;
			// other chats exit at once.
			if(hasFileTransferItem(true)) {
				yesCommand.setTarget(END_CHAT_COMMAND);
				Vector v=new Vector();
				v.addElement(yesCommand);
				v.addElement(noCommand);
				showCommandsWithListener(Localizer.get("You have unfinished file transfer.")+"\n"+Localizer.get("Confirm to exit?"), null, v, 0);
			} else if(avatar.getItem().getContact() instanceof Friend) {
				yesCommand.setTarget(END_CHAT_COMMAND);
				Vector v=new Vector();
				v.addElement(yesCommand);
				v.addElement(noCommand);
				showCommandsWithListener(Localizer.get(avatar.getItem().isContact()? "Exit Group" : "End Chat")+"?", null, v,0);
			} else {
				exitChat();
			}
			treated=true;
		} else if (command==SMILEYS_COMMAND) {
			SmileyPicker.show(this);
			treated=true;
		} else if (command==COMMON_PHRASES_COMMAND) {
			PhrasePicker.show(this);
			treated=true;
		} else if (command==SEND_PICTURE_COMMAND) {
			sendMode=1;
			Dispatcher2.openCamera(this);
			treated=true;
		} else if (command==SEND_FILE_COMMAND) {
			sendMode=2;
			// sendMode 2 makes onFileReceived send the file. When the friend has a direct file
			// route, FriendManager.removeTarget is called for it instead of opening the picker.
			Friend friend=getFriendOf();
			if(friend!=null && friend.hasDirectFileRoute()) {
				FriendManager.getInstance();
				FriendManager.removeTarget(friend);
			} else {
				MessageQueue.getInstance().pickFile(this, null, 0);
			}
			treated=true;
		} else if (command==PING_COMMAND) {
			avatar.sendPing();
			treated=true;
		} else if(command==JUMP_BOTTOM_COMMAND) {
			scrollToBottom();
			treated=true;
		} else if(command==INVITE_COMMAND) {
			Object info=avatar.getItem().getContact();
			if(info instanceof Contact) {
				Contact contact=(Contact)info;
				InviteManager.getInstance().inviteFriends(contact);
			}
			treated=true;
		} else if(command==DELETE_FRIEND_COMMAND) {
			openPanelWithData(Localizer.get("Confirm to delete?"), 12, DELETE_FRIEND_COMMAND);
			treated=true;
		} else if(command==BLOCK_FRIEND_COMMAND) {
			openPanelWithData(Localizer.get("Confirm to block?"), 12, BLOCK_FRIEND_COMMAND);
			treated=true;
		} else if(command==UNBLOCK_FRIEND_COMMAND) {
			openPanelWithData(Localizer.get("Confirm to unblock?"), 12, UNBLOCK_FRIEND_COMMAND);
			treated=true;
		} else if(command==HISTORY_COMMAND) {
			Avatar avatar=this.avatar;
			if(avatar!=null) {
				ListItem listItem=avatar.getItem();
				if(listItem!=null && listItem.getContact() instanceof Friend) {
					BaseScreen.openLink("moapp:mochat:ShowHistory?friendId="+((Friend)listItem.getContact()).getUid());
				} else if(listItem!=null && listItem.getContact()==null) {
					// Chats with no contact build the history link from the envelope's account
					// fields and the item's own id, each URL-encoded.
					BaseScreen.openLink("moapp:moim:ShowHistory?myAccountType="+StringUtil.urlEncode(String.valueOf(avatar.getItem().getEnvelope().item.getInt((byte)0)))+"&myAccountId="+StringUtil.urlEncode(avatar.getItem().getEnvelope().item.getString((byte)0))+"&friendAccountId="+StringUtil.urlEncode(avatar.getItem().getString((byte)0)));
				}
			}
			treated=true;
		} else if(command==participantsCommand) {
			Avatar avatar=this.avatar;
			if(avatar!=null && avatar.getItem()!=null) {
				AppState.getInstance();
				AppState.openProfile(avatar.getItem());
			}
			treated=true;
		} else if(command==SEND_PIN_COMMAND) {
			String pin=Dispatcher.getInstance().account.getPin();
			if(!StringUtil.isEmpty(pin)) {
				writeText(StringUtil.replace(Localizer.get("My PIN is: %PIN%")+". ", "%PIN%", pin));
			}
			treated=true;
		} else if(command==yesCommand) {
			Object obj=yesCommand.target;
			if(obj==END_CHAT_COMMAND) {
				exitChat();
				treated=true;
			}
			return treated;
		} else if (command==GO_BACK_COMMAND) {
			updateAndRelease();
		} else if (command==END_CHAT_MENU_COMMAND) {
			exitChat();
		} else if (command==CAMERA_SETTINGS_COMMAND) {
			MORANGE.midlet.openUrl("$:CAMERA_RESOLUTION");
		} else if(command instanceof DialogCommand) {
			DialogCommand menuCommand=(DialogCommand)command;
			// confirmed commands
			if(menuCommand.kind==2) {
				Object obj=menuCommand.target;
				if(obj==DELETE_FRIEND_COMMAND) {
					dismissCommands();
					FriendManager.removeTarget(avatar.getItem().getContact());
					exitChat();
					treated=true;
				} else if(obj==BLOCK_FRIEND_COMMAND) {
					AppState.getInstance();
					AppState.changeBlocking(avatar.getItem(), (byte)1);
					treated=true;
				} else if(obj==UNBLOCK_FRIEND_COMMAND) {
					AppState.getInstance();
					AppState.changeBlocking(avatar.getItem(), (byte)2);
					treated=true;
				}
			}
			// The rest applies only to chatroom chats whose command carries a String payload, which is
			// passed to FriendManager.
			if(avatar==null||avatar.getItem()==null||!avatar.getItem().isChatroom()) {
				return treated;
			}
			
			if(!(menuCommand.target instanceof String)) {
				return treated;
			}
			String info=(String)menuCommand.target;
			if(StringUtil.startsWith(info, "mochatroom:SendPicture")) {
				sendMode=1;
				Dispatcher2.openCamera(this);
			}
			FriendManager.getInstance();
			FriendManager.routeUrl(avatar.getItem().getContact(), info);
		} else {
			return treated;
		}
		return true;
	}

	/**
	 * Does nothing on bbMgr platforms, where there is no write box.
	 */
	public final void writeText(String text) {
		if(MORANGE.bbMgr==null) {
			openWriteBox(text);
		}
	}
	
	public final void openWriteBoxEmpty() {
		openWriteBox(null);
	}
	
	/**
	 * Refuses while the item's envelope is offline. Otherwise it opens a box of up to 500
	 * characters whose result returns to onSubmitText, and sends typing status 1.
	 */
	private void openWriteBox(String mytext) {
		if(avatar!=null && avatar.getItem()!=null && avatar.getItem().getEnvelope()!=null && !avatar.getItem().getEnvelope().isOnline()) {
			openPanel(Localizer.get("You are offline."), 1);
			return;
		}
		writeBox=new TextEntryBox(Localizer.get("Write to")+" "+avatar.getItem().getDisplayName(), mytext, 500).setExtrasVisible(true);
		writeBox.setResultReceiver(this);
		avatar.sendStatus((byte)1);
	}
	
	/**
	 * Builds the menu from the chat kind and capability bits. The extra and separatorAdded flags
	 * decide whether the two separators appear, and chatrooms stop after the PIN entry.
	 */
	public final void addCommands(Vector v) {
		boolean extra=false;
		boolean separatorAdded=false;
		
		if (Dispatcher2.isCameraAvailable() && !avatar.getItem().isChatroom() && avatar.getItem().hasCapability(4)) {
			addSortedCommand(v, SEND_PICTURE_COMMAND);
			extra=true;
		}
		if (MessageQueue.isFilePickerAvailable() && !avatar.getItem().isChatroom() && !avatar.getItem().isContact()
				&& avatar.getItem().hasCapability(8)) {
			addSortedCommand(v, SEND_FILE_COMMAND);
			extra=true;
		}
		if(!avatar.getItem().isChatroom() && avatar.getItem().hasCapability(256)) {
			addSortedCommand(v, PING_COMMAND);
		}
		
		if(!avatar.getItem().isChatroom() && !avatar.getItem().isContact() && avatar.getItem().hasCapability(4096)) {
			addSortedCommand(v, HISTORY_COMMAND);
			separatorAdded=true;
		}
		
		addSortedCommand(v, anchorCommand);
		if(!isAtBottom()) {
			addSortedCommand(v, JUMP_BOTTOM_COMMAND);
		}
		// Uses the same conditions under which updateAndRelease keeps the chat open (forceClose
		// aside), so End Chat appears exactly when going back would not close it.
		if(hasActiveTransfer() || avatar.getItem().isTemporary() || avatar.getItem().isChatroom() || avatar.getItem().isContact()) {
			addSortedCommand(v, END_CHAT_COMMAND);
		}
		
		if(avatar.getItem().isContact()) {
			if(((Contact)avatar.getItem().getContact()).isInviteAllowed()) {
				addSortedCommand(v, INVITE_COMMAND);
			}
			addSortedCommand(v, participantsCommand);
		}
		
		// chat
		if(MORANGE.bbMgr==null) {
			addSortedCommand(v, WRITE_COMMAND);
			addSortedCommand(v, SMILEYS_COMMAND);	
			extra=true;
		}

		if (PhrasePicker.isAvailable()) {
			addSortedCommand(v, COMMON_PHRASES_COMMAND);
			extra=true;
		}
		
		addSortedCommand(v, priorSeparator);
		
		if (avatar.getItem().getContact() == null || extraCommands.isEmpty() || avatar.getItem().isChatroom()) {
			addSortedCommand(v, participantsCommand);
			separatorAdded=true;
		}

		synchronized(extraCommands) {
			for (int i=0; i<extraCommands.size(); i++) {
				addSortedCommand(v, (Command)extraCommands.elementAt(i));
			}
		}
		
		if (extra) {
			addSortedCommand(v, separatorCommand);
		}
		if (separatorAdded && !avatar.getItem().isContact()) {
			addSortedCommand(v, separatorCommand2);
		}
		
		// manage
		ListItem listItem=avatar.getItem();
		Object obj=listItem.getContact();
		Friend friend=null;
		// A Contact is also a Friend, so it is excluded here. Groups therefore fall to the
		// friend==null return and get no block or delete.
		if(obj instanceof Friend && !(obj instanceof Contact)) {
			friend=(Friend)obj;
		}
		// Chatroom chats stop after the PIN entry and never get block or delete.
		if(listItem.isChatroom()) {
			String pin=Dispatcher.getInstance().account.getPin();
			if(!StringUtil.isEmpty(pin)) {
				addSortedCommand(v, SEND_PIN_COMMAND);
			}
			return;
		}
		// Chats with no contact use capability 512 for block and unblock and need capability 1024
		// to offer Delete.
		if(listItem.getContact()==null) {
			if(listItem.hasCapability(512)) {
				addSortedCommand(v, listItem.hasFlag((byte)1)? UNBLOCK_FRIEND_COMMAND : BLOCK_FRIEND_COMMAND);
			}
			if(!listItem.hasCapability(1024)) {
				return;
			}
		} else {
			if(friend==null) {
				return;
			}
			addSortedCommand(v, friend.item.hasFlag((byte)1)? UNBLOCK_FRIEND_COMMAND : BLOCK_FRIEND_COMMAND);
		}
		addSortedCommand(v, DELETE_FRIEND_COMMAND);
	}

	/**
	 * Shrinks the picture to width 480, with a 24576 limit for chats with a contact and -1
	 * otherwise. Data still over 65535 bytes gets the camera-settings prompt instead of being
	 * sent.
	 */
	public final void sendPhoto(byte[] image, Image preview, String name) {
		if(image!=null && preview!=null) {
			FileEntry fileEntry=new FileEntry(image);
			Serializer.shrinkPicture(fileEntry, avatar.getItem().getContact()==null? -1 : 24576, 480);
			byte[] data=fileEntry.data;
			if(data.length>65535) {
				Vector v=new Vector();
				v.addElement(CAMERA_SETTINGS_COMMAND);
				v.addElement(MenuCommand.CANCEL_COMMAND);
				showCommandsWithListener(Localizer.get("Picture is too big. Please change camera setting."), null, v, 0);
				return;
			}
			Avatar receiver=avatar;
			new StringBuffer().append(Serializer.nextId()).append(".").append(ImageFormat.getFileExtension()).toString();
			receiver.sendPicture(data, preview);
		}
	}
	
	public final boolean supportsRefresh() {
		return false;
	}
	
	/**
	 * sendMode, set by the menu command, decides how the picked entry is used. Pictures are shrunk
	 * like in sendPhoto and refused over 65535 bytes.
	 */
	public final void onFileReceived(FileEntry fileEntry) {
		Avatar receiver=avatar;
		if(receiver==null) {
			return;
		}
		if(sendMode==1) {
			Serializer.shrinkPicture(fileEntry, avatar.getItem().getContact()==null? -1 : 24576, 480);
			Image image=ImageCodec.decode(fileEntry.data);
			if(fileEntry.data!=null && fileEntry.icon!=null) {
				if(fileEntry.data.length>65535) {
					openPanel(Localizer.get("Picture is too big."), 1);
					return;
				}
				receiver.sendPicture(fileEntry.data, image);
			}
			return;
		}
		if(sendMode==2) {
			receiver.sendFile(fileEntry.data, fileEntry.name);
		}
	}
	
	public final byte[] fetchBytes(int id, int offset, Object protocol, int[] sumPtr) {
		return null;
	}
	
	private Friend getFriendOf() {
		Avatar avatar=this.avatar;
		if(avatar==null) {
			return null;
		}
		ListItem friendOrGroup=avatar.getItem();
		if(friendOrGroup==null) {
			return null;
		}
		Object obj=friendOrGroup.getContact();
		if(!(obj instanceof Friend)) {
			return null;
		}
		return (Friend)obj;
	}
	
	public final void onFileMeta(FileEntry fileEntry) {
	}
	
	public final void onNotice(String id, String path, byte noticeType) {
	}

	public final byte onRequestResult(String id, String path, String arguments, int statusCode, int cmd, byte[] data, Object prior) {
		return 0;
	}
	
	/**
	 * The switch animation uses 2 when the tapped tab lies left of the current one and 1
	 * otherwise.
	 */
	private void handleTapAt(int x, int y) {
		int index=tabHitTest((Graphics)null, x, y);
		if(index>=0&&AppState.conversations.size()>1) {
			AppState.getInstance();
			AppState.switchConversation(index, this, AppState.conversations.indexOf(avatar)>index? 2 : 1);
		}
	}

	public final void handlePointerPress(int aX, int aY) {
		touchStartX=aX;
		handleTapAt(aX, aY);
		super.handlePointerPress(aX, aY);
	}

	public final void handlePointerDrag(int aX, int aY) {
		handleTapAt(aX, aY);
		super.handlePointerDrag(aX, aY);
	}
	
	/**
	 * -1 means no press is being tracked.
	 */
	private int touchStartX=-1;

	/**
	 * A swipe longer than half the screen switches tabs. For example, on a 240 screen, pressing at
	 * 200 and releasing at 60 gives -140 < -120, so switchTab(1) runs.
	 */
	public final void handlePointerRelease(int aX, int aY) {
		int half=screenWidth/2;
		if(touchStartX>=0) {
			if(aX-touchStartX<-half) {
				switchTab(1);
			} else if(aX-touchStartX>half) {
				switchTab(-1);
			}
		}
		touchStartX=-1;
		super.handlePointerRelease(aX, aY);
	}
	
	/**
	 * With a single conversation nothing happens and false is returned.
	 */
	private boolean switchTab(int direction) {
		if(AppState.conversations.size()>1) {
			AppState.getInstance();
			AppState.switchConversation(AppState.conversations.indexOf(avatar)+direction, this, direction<0? 2 : 1);
			return true;
		}
		return false;
	}

	/**
	 * FIRE opens the write box only on non-bbMgr platforms and when shouldOpenWriteBox allows it.
	 */
	public final boolean processKey(int keyCode) {
		int action=keyAction(keyCode);
		// LEFT and RIGHT are always consumed, even when ChatCanvas.manager.canSwitchTabs() is false
		// and no tab switch happens.
		if(action==Canvas.FIRE&&shouldOpenWriteBox()&&MORANGE.bbMgr==null) {
			openWriteBoxEmpty();
			return true;
		}
		if(action==Canvas.LEFT) {
			if(ChatCanvas.manager.canSwitchTabs()) {
				switchTab(-1);
			}
			return true;
		}
		if(action==Canvas.RIGHT) {
			if(ChatCanvas.manager.canSwitchTabs()) {
				switchTab(1);
			}
			return true;
		}
		return super.processKey(keyCode);
	}

	/**
	 * The write-box state is closed first, and empty text is then dropped. The row is built before
	 * sending, so the message id generated in buildMessage is ready for avatar.sendMessage.
	 */
	public final void onSubmitText(String aText, Object cookie) {
		if(writeBox!=null) {
			writeBox=null;
			avatar.sendStatus((byte)2);
		}
		if(StringUtil.isEmpty(aText)) {
			return;
		}
		markTransferPending();
		Callback callback=addMessageFrom("", aText, avatar.getOwnIcon(), avatar.getOwnItem(), -1L, null, -1, -1);
		avatar.sendMessage(aText, callback.messageId, callback);
		super.scrollToBottom();
	}
	
	/**
	 * The first picked smiley's code is sent at once as a message.
	 */
	public final void onResultItems(Vector items) {
		if(items.isEmpty()) {
			return;
		}
		SmileyPicker picked=(SmileyPicker)items.elementAt(0);
		onSubmitText(picked.code, (Object)null);
	}
	
	public final boolean hasCard() {
		return true;
	}

	private void drawStatusLine(Graphics g, String text, int textWidth, boolean bottom) {
		int textX=0;
		// The bottom line sits just above the compose box. The top variant is a black bar with
		// white text at Theme.statusBarHeight.
		int textY=screenHeight-SoftKeyMetrics.getHeight()-labelFont.getHeight()-composeBox.getHeight()-1;
		if(!bottom) {
			textY=Theme.statusBarHeight;
			g.setColor(0);
			g.fillRect(0, textY, screenWidth,
					labelFont.getHeight());
			g.setColor(16777215);
		} else if(!super.isAtBottom()) {
			textY=screenHeight-labelFont.getHeight()-SoftKeyMetrics.getHeight();
			g.setColor(backgroundColor());
			g.fillRect(0, textY, screenWidth,
					labelFont.getHeight());
			g.setColor(7368816);
		}
		g.setFont(labelFont);
		// Right-aligned when Asset.rightToLeft is set.
		if(Asset.rightToLeft) {
			textX=screenWidth-textWidth;
		}
		g.drawString(text, textX, textY, 0);
	}
	
	/**
	 * Draws the typing line at the bottom, then a recent notice at the top, and for an offline
	 * Friend the last-seen line at the bottom. Nothing is drawn unless the screen is current.
	 */
	public final void paintPage(Graphics g) {
		super.paintPage(g);
		
		if(!isCurrent()) {
			return;
		}
		if(isTypingActive()) {
			drawStatusLine(g, typingText, typingWidth, true);
		}
		if(avatar==null) {
			return;
		}
		if (isTypingRecently()) {
			drawStatusLine(g, typingNotice, typingNoticeWidth, false);
		}
		Object obj=avatar.getItem().getContact();
		if(obj instanceof Friend) {
			Friend friend=(Friend)obj;
			if(!friend.isOnline()) {
				// The record is in seconds, hence *1000 below. Zero means no last-seen time, and
				// nothing is drawn.
				int record=friend.item.getInt((byte)2);
				if(record==0) {
					return;
				}
				// The text and its width are recomputed only when the record changes, not on every
				// paint.
				if(lastSeenValue<0 || lastSeenText==null || lastSeenValue!=record) {
					long now=System.currentTimeMillis();
					if(TimeFormat.isSameDay(now, record*1000L)) {
						lastSeenText=Localizer.get("Last Seen")+" "+Localizer.get("Today at ")+TimeFormat.formatTime(record*1000L);
					} else if(now>8640000L
							&&TimeFormat.isSameDay(now-86400000L, record*1000L)) {
						lastSeenText=Localizer.get("Last Seen")+" "+Localizer.get("Yesterday at ")+TimeFormat.formatTime(record*1000L);
					} else {
						lastSeenText=Localizer.get("Last Seen")+" "+TimeFormat.formatDateTime(record*1000L, false, true, true);
					}
					lastSeenValue=record;
					lastSeenWidth=labelFont.stringWidth(lastSeenText);
				}
				drawStatusLine(g, lastSeenText, lastSeenWidth, true);
			}
		}
	}
	
	/**
	 * Passing -1, -1 makes tabHitTest only draw the tabs.
	 */
	public final void paintOverlay(Graphics g) {
		tabHitTest(g, -1, -1);
	}
	
	/**
	 * True for TYPING_TIMEOUT ms (8000 unless the app property says otherwise) after
	 * setTypingState(true).
	 */
	public final boolean isTypingActive() {
		if (System.currentTimeMillis()-typingStart < TYPING_TIMEOUT) {
			return true;
		}
		return false;
	}
	
	/**
	 * While on, the chat is registered with the shared typingTimer; off sets the start to 0, which
	 * ends isTypingActive at once.
	 */
	public final void setTypingState(boolean on) {
		typingStart = on? System.currentTimeMillis() : 0;
		if (on) {
			typingTimer.addChat(this);
			return;
		}
		typingTimer.removeChat(this);
	}

	public final void onShow() {
	}
	
	/**
	 * Adds the title height on bbMgr platforms and, when tabs are shown with more than one
	 * conversation, the first avatar icon's height plus 4.
	 */
	public final int topBarHeight() {
		int h=0;
		if(MORANGE.bbMgr!=null) {
			h=getTitleHeight();
		}
		if (!MORANGE.midlet.SHOW_TABS_IN_CHAT) return h;
		Vector tabs=AppState.conversations;
		synchronized (tabs) {
			return h+(tabs.size()<=1? 0 :
				((Avatar)tabs.firstElement()).getIcon(false).getHeight()+4);
		}
	}

	// draws the conversation tabs, or with a null Graphics returns the tab index at the point
	private int tabHitTest(Graphics g, int aX, int aY) {
		if (avatar==null) {
			return -1;
		}
		AppState.getInstance();
		int count=AppState.conversations.size();
		if(count>1 && MORANGE.midlet.SHOW_TABS_IN_CHAT) {
			int index=AppState.conversations.indexOf(avatar);
			return TabBar.paintChatTabs(AppState.conversations, index, index, g, aX, aY);
		}
		return -1;
	}
	
	public final void layoutItems() {
		super.layoutItems();
		if(composeBox instanceof DeferredResultReceiver && bottomSpacer!=null) {
			boolean hidden=composeBox.left==-0x8000;
			short x;
			short y;
			// The compose box is pinned to the bottom only while bottomSpacer ends above
			// BaseScreen.contentHeight(). Otherwise it is parked.
			if(bottomSpacer.top+bottomSpacer.getHeight() < BaseScreen.contentHeight()) {
				x=0;
				y=(short)(screenHeight-composeBox.getHeight()-SoftKeyMetrics.getHeight()-2);
			} else {
				x=(short)0x8000;
				y=(short)0x8000;
			}
			composeBox.setPosition(x, y);
			// relayout() runs only when the parked state flips, not on every layout pass.
			if((composeBox.left==-0x8000) != hidden) {
				relayout();
			}
		}
	}

	public final int backgroundColor() {
		return 13619151;
	}

	public final boolean isVisible() {
		return false;
	}
	
	/**
	 * The current screen is read before super.beforeShow, so the state carried over from the
	 * previous ChatCanvas (on a tab switch) is kept. Images dropped by recycleImages are then
	 * reloaded on bbMgr.
	 */
	public final void beforeShow() {
		SmartCanvas current=manager.current;
		super.beforeShow();
		if(current instanceof ChatCanvas) {
			super.carriedState=((ChatCanvas)current).carriedState;
		}
		if(MORANGE.bbMgr!=null) {
			restoreImages(items);
		}
	}
	
	/**
	 * Payload of the first cell in each message row; removeMessage looks for it to find where a
	 * row starts.
	 */
	private static final Object spacerMarker=new Object();
	/**
	 * ActionItems carrying this open a deletable section. onItemClicked sends them to
	 * showDeleteActions, and that deletion stops at the next one.
	 */
	private static final Object sectionMarker=new Object();
	/**
	 * The most recent Callback built by buildMessage; the delete handlers clear it when they
	 * remove that message.
	 */
	public Callback lastAdded;
	/**
	 * -1 until the first new message arrives.
	 */
	public long lastIncomingTime=-1;
	/**
	 * These last-used values decide in buildMessage whether the next message gets a date row or
	 * only a margin.
	 */
	private String lastSenderName;
	private String lastTimeText;
	/**
	 * Shared popup commands, compared by identity in the listeners. atCommand's text and
	 * privateChat's target are overwritten each time the message menu opens.
	 */
	private static final MenuCommand atCommand=new MenuCommand(0, "@", Command.SCREEN, -30, null);
	private static final MenuCommand privateChat=new MenuCommand(0, "Private Chat", Command.SCREEN, -20, null);
	private static final MenuCommand homepage=new MenuCommand(0, "View Homepage", Command.SCREEN, -19, null);
	private static final MenuCommand addFriend=new MenuCommand(0, "Add as Friend", Command.SCREEN, -18, null);
	private static final MenuCommand viewImage=new MenuCommand(0, "View Image", Command.SCREEN, -2, null);
	private static final MenuCommand resend=new MenuCommand(0, "Resend", Command.SCREEN, -2, null);
	private static final MenuCommand openUrl=new MenuCommand(0, "Open URL", Command.SCREEN, -1, null);
	private static final MenuCommand saveImage=new MenuCommand(0, "Save Image", Command.SCREEN, 0, null);
	private static final MenuCommand broadcast=new MenuCommand(0, "Broadcast", Command.SCREEN, 0, null);
	private static final MenuCommand copy=new MenuCommand(0, "Copy", Command.SCREEN, 1, null);
	private static final MenuCommand delete=new MenuCommand(0, "Delete", Command.SCREEN, 2, null);
	private static final MenuCommand writeCommand=new MenuCommand("Write", Command.SCREEN, 2);
	private static final MenuCommand cancel=new MenuCommand(0, "Cancel", Command.SCREEN, 3, null);
	private static final MenuCommand view=new MenuCommand(0, "View", Command.SCREEN, -1, null);
	// 1: picture, 2: file
	private byte sendMode=0;
	/**
	 * Non-null while a write box is open; afterShow and onSubmitText clear it and send typing
	 * status 2.
	 */
	private TextEntryBox writeBox;
	/**
	 * Read once at class load. A non-numeric property value makes parseInt throw during class
	 * initialization.
	 */
	private static final int TYPING_TIMEOUT=Integer.parseInt(MORANGE.midlet.getAppProperty("TypingTimeout", "8000"));
	/**
	 * 0 means typing is off.
	 */
	private long typingStart=0;

	/**
	 * Started in the static block below, and shared by every chat screen.
	 */
	private static final Timer typingTimer=new Timer();
	private static final Font labelFont;
	
	// -- components
	
	private Asset composeBox;
	
	// -- typing
	
	public String typingText=null;
	/**
	 * Cached pixel widths, so drawStatusLine can right-align without measuring on every paint.
	 */
	private int typingWidth=0;
	
	public String typingNotice=null;
	private int typingNoticeWidth=0;
	
	// -- last seen
	
	private int lastSeenValue=-1;
	/**
	 * Cache of the last-seen line for the record stored in lastSeenValue.
	 */
	private String lastSeenText=null;
	private int lastSeenWidth=0;
	
	/**
	 * Set in the constructor. While it is still null, appendItem appends at the end.
	 */
	private Asset topSpacer;
	private Asset bottomSpacer;
	
    // -- user names
    
    private static final int[] BUBBLE_COLORS={
        14996991, 16766453, 16765397, 16769735,
        16187337, 13762519, 13697005, 12778238,
        12375807, 16766925
    };
    /**
     * Sender names in order of first appearance; each name's index picks its bubble color.
     */
    private Vector colorKeys=null;
    
    /**
     * Time of the last typing notice, read by isTypingRecently.
     */
    private long lastTypingTime=0;
    /**
     * lastSyncTime is the message time last passed to avatar.updateItem. lastMessageTime is the
     * newest message or status change; syncChatTab compares the two.
     */
    private long lastSyncTime=0;
    private long lastMessageTime=0;

	static {
		typingTimer.start();
		// Font.getFont(0, 2, 8) is the small italic system font (FACE_SYSTEM, STYLE_ITALIC,
		// SIZE_SMALL) used for the status lines.
		labelFont=Font.getFont(0, 2, 8);
	}
}
