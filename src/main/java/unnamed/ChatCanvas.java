package unnamed;

import Main.MORANGE;

import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import morange.smartui.SmartCanvas;

/**
 * Chat screen for one conversation. a_13 holds the rows in display order: the contact header, then
 * the message rows, then topSpacer, composeBox and bottomSpacer. New rows always go in just above
 * topSpacer, so the compose box stays last.
 */
public final class ChatCanvas extends BaseScreen implements ResultListener, ScreenListener, CameraListener, FileTransferListener {
	
	// -- constants
	
	public final static Object SYSTEM_MARKER=new Object();
	
	public static final String DIRECTION_ARROW = Asset.c? " < " : " > "; // RTL - reversed direction arrow
	private static Command WRITE_COMMAND=new MenuCommand("Write", Command.SCREEN, 0);
	private static Command SMILEYS_COMMAND=new MenuCommand("Smileys", Command.SCREEN, 1);
	private static MenuCommand separatorCommand=new MenuCommand("-", Command.SCREEN, 10);
	private static Command SEND_PICTURE_COMMAND=new MenuCommand("Send a Picture", Command.SCREEN, 12);
	private static Command SEND_FILE_COMMAND=new MenuCommand("Send a File", Command.SCREEN, 13);
	private static Command PING_COMMAND=new MenuCommand("Ping", Command.SCREEN, 14);
	private static Command COMMON_PHRASES_COMMAND=new MenuCommand("Common Phrases", Command.SCREEN, 15);
	private Command participantsCommand;
	private static Command SEND_PIN_COMMAND=new MenuCommand("Send My PIN", Command.SCREEN, 16);
	private static MenuCommand separatorCommand2=new MenuCommand("-", Command.SCREEN, 20);
	private static Command HISTORY_COMMAND=new MenuCommand("History", Command.SCREEN, 21);
	private static MenuCommand DELETE_FRIEND_COMMAND=new MenuCommand("Delete Friend", Command.SCREEN,23);
	private static MenuCommand BLOCK_FRIEND_COMMAND=new MenuCommand("Block Friend", Command.SCREEN,24);
	/**
	 * Shares priority 24 with BLOCK_FRIEND_COMMAND because addCommands adds only one of the two.
	 */
	private static MenuCommand UNBLOCK_FRIEND_COMMAND=new MenuCommand("Unblock Friend", Command.SCREEN,24);
	private static MenuCommand INVITE_COMMAND=new MenuCommand(0, "Invite", Command.SCREEN, 30, null);
	
	private static Command bottomSeparator=new MenuCommand("-", Command.SCREEN, 500);
	private static Command priorSeparator=new MenuCommand("-", Command.SCREEN, n_2.getPriority()-4); // separates extra commands
	private static Command JUMP_BOTTOM_COMMAND=new MenuCommand("Jump to Bottom", Command.SCREEN, n_2.getPriority()-3);
	private Command END_CHAT_COMMAND=new MenuCommand("End Chat", Command.SCREEN, n_2.getPriority()-1);
	
	private MenuCommand yesCommand=new MenuCommand(0, "Yes", Command.SCREEN, 1, null);
	private MenuCommand noCommand=new MenuCommand(0, "No", Command.SCREEN, 2, null);
	
	private static Command END_CHAT_MENU_COMMAND=new MenuCommand("End Chat", Command.SCREEN, 1);
	private static Command GO_BACK_COMMAND=new MenuCommand("Go Back", Command.SCREEN, 2);
	
	private Vector extraCommands=new Vector();
	
	/**
	 * This caps the item count in a_13, not the message count. A message adds 9 or 11 items, so
	 * 300 keeps roughly 27 to 33 messages.
	 */
	private final static int MAX_MESSAGES=MORANGE.bbMgr==null? 300 : 500;
	
	// -- fields
	
	private Avatar avatar;
	
	public boolean inputEnabled=true;
	
	private boolean sentPending=false;
	
	private static Command CAMERA_SETTINGS_COMMAND = new MenuCommand(0, "Camera Settings", Command.SCREEN, 0, null);
	
	public boolean forceClose=false;
	
	private static boolean isPortrait(Asset item) {
		return (item instanceof ImageSprite && 
				"portrait".equals(item.e()) );
	}
	
	public ChatCanvas(Avatar avatar) {
		super.a_15=true;
		super.b_3=false;
		this.avatar=avatar;
		updateTypingText();
		super.a_13(new ContactHeader(this, avatar.b_13())).a(1024);

		// topSpacer must be set after the header and before composeBox. While it is null, the a_13
		// override appends at the end, which is how the header gets first place.
		topSpacer=super.a_13(new Spacer(this,5));
		
		if(MORANGE.bbMgr==null) {
			composeBox=new DeferredResultReceiver(this, null, null, null, 30000, 0, true, -1);
			((DeferredResultReceiver)composeBox).setProperty("bgGradientStart", "FFFFFF");
			((DeferredResultReceiver)composeBox).setProperty("bgGradientEnd", "EEEEEE");
			((DeferredResultReceiver)composeBox).setProperty("textOnEmpty", Localizer.a_2("Write"));
		} else {
			composeBox=new ImageSprite(this, (Image)null);
			((ImageSprite)composeBox).h_4=true;
			composeBox.b("sleep(0)");
		}
		addComponent((QueueEntry)composeBox); // placed by hand in q_2
		bottomSpacer=super.a_13(new Spacer(this,5));

		if (avatar.b_13().j_3()) {
			participantsCommand=new MenuCommand("Participants", Command.SCREEN, 16);
		} else if (avatar.b_13().k_2()){
			participantsCommand=new MenuCommand("Participants", Command.SCREEN, 16);
			((MenuCommand)END_CHAT_COMMAND).a_2="Exit Group";
		} else {
			participantsCommand=avatar.b_13().b_9()!=null? 
				new MenuCommand("Profile", Command.SCREEN, 16) : 
				new MenuCommand("Profile", Command.SCREEN, 16);
		}
		updateOnlineState();
		
		// Only these chats get per-sender bubble colours. sendMessage skips the lookup while
		// colorKeys is null.
		if(avatar.b_13().j_3()) {
			colorKeys=new Vector();
		}
	}

	public final void updateTypingText() {
		String name=avatar.b_13().b_11();
		typingText=StringUtil.a((Localizer.a_2("%NAME% is typing...")), "%NAME%", name);
		typingWidth=labelFont.stringWidth(typingText);
	}
	
	public final void showTypingNotice(String notice) {
		typingNotice=notice;
		typingNoticeWidth=labelFont.stringWidth(typingNotice);
		lastTypingTime=System.currentTimeMillis();
		// An empty notice resets lastTypingTime to 0, so isTypingRecently is false at once and
		// nothing is drawn.
		if(StringUtil.a(typingNotice)) {
			lastTypingTime=0;
		}
		// repaint once the notice has expired
		TimerTask task=new TimerTask() {
			public final void run() {
				H();
			}
		};
		MORANGE.midlet.THE_TIMER.schedule(task, 2000);
		H();
	}
	
	private boolean isTypingRecently() {
		if (System.currentTimeMillis()-lastTypingTime<2000) {
			return true;
		}
		return false;
	}
	
	private boolean shouldHandleBack() {
		Asset item=a_16();
		if (item==null||!c(item)||(item==composeBox&&c(composeBox))) {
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
		// A null vector leaves the current extra commands in place. Every element must be a
		// MenuCommand or the cast fails.
		if(commands==null) {
			return;
		}
		synchronized(extraCommands) {
			extraCommands.removeAllElements();
			for(int i=0; i<commands.size(); i++) {
				MenuCommand command=(MenuCommand)commands.elementAt(i);
				// Priorities run on from bottomSeparator's 500: the first extra command gets 500,
				// the next 501, and so on, keeping them in the given order below the separator.
				command.b_3=bottomSeparator.getPriority()+i;
				extraCommands.addElement(command);
			}
		}
	}
	
	private void updateOnlineState() {
		if(AppState.a_32().a_30(avatar.b_13())==null && !avatar.b_13().h_4()) {
			disableInput();
		} else {
			enableInput();
		}
	}
	
	private boolean hasActiveTransfer() {
		if(sentPending || hasFileTransferItem(false)) {
			return true;
		}
		return false;
	}
	
	private void releaseConversation() {
		AppState.a_32().c(avatar);
		avatar.release();
	}
	
	public final boolean hasMatchingMessage(String sender, String senderId) {
		if(StringUtil.a(sender) && StringUtil.a(senderId)) {
			return false;
		}
		synchronized (a_13) {
			super.l_3();
			// Scans newest first so the most recent row for this sender decides.
			for(int i=a_13.size()-1; i>=0; i--) {
				Asset item=(Asset)a_13.elementAt(i);
				if(!StringUtil.b(sender, getPeerName(item))) {
					continue;
				}
				if(item instanceof ActionItem) {
					Object obj=item.a();
					if(obj instanceof Callback) {
						Callback callback=(Callback)obj;
						if(StringUtil.a(senderId) || StringUtil.b(senderId, callback.b)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	private static String getPeerName(Asset item) {
		Object obj=item.a();
		if(obj instanceof Callback) {
			Callback callback=(Callback)obj;
			return callback.c;
		}
		return null;
	}
	
	public final void updateTransferState(String peer, byte state) {
		b(false);
		synchronized (a_13) {
			super.l_3();
			int status=-1;
			// Only the first byte of each TransferEvents array is compared. Any other state maps
			// to -1.
			if(state==TransferEvents.a_4[0]) {
				status=1;
			} else if(state==TransferEvents.b_2[0]) {
				status=2;
			}

			for(int i=a_13.size()-1; i>=0; i--) {
				Asset item=(Asset)a_13.elementAt(i);
				if(!StringUtil.b(peer, getPeerName(item))) {
					continue;
				}
				if(item instanceof ImageSprite) {
					Object obj=item.a();
					if(obj instanceof Callback) {
						Callback callback=(Callback)obj;
						if (!isPortrait(item) && callback.c()) {
							// State 2 is final and is never overwritten. The scan stops at the
							// newest matching non-portrait sprite either way.
							if(callback.b_3!=2) {
								callback.b_3=(byte)status;
								ImageSprite sprite=(ImageSprite)item;
								sprite.a(callback.a_3());
								lastMessageTime=System.currentTimeMillis();
							}
							break;
						}
					}
				}
			}
		}
		b(true);
		if (AppState.a_32().t()) {
			AppState.a_32().s_3();
		}
	}
	
	public final void syncMessageTime() {
		lastSyncTime=lastMessageTime;
	}
	
	private void updateAndRelease() {
		if(MORANGE.bbMgr!=null) {
			recycleImages(a_13);
		}
		x();
		// The conversation is kept open while anything is pending or for the m_4, j_3 and k_2
		// kinds, unless forceClose is set.
		if (forceClose || (!hasActiveTransfer()
				&& !avatar.b_13().m_4()
				&& !avatar.b_13().j_3() 
				&& !avatar.b_13().k_2()
		)) {
			releaseConversation();
		}
		syncChatTab();
	}
	
	public final void syncChatTab() {
		// avatar.c_8() runs only when a message time changed since the last sync, so repeated
		// calls without new messages do nothing.
		if(lastSyncTime!=lastMessageTime) {
			avatar.c_8();
			lastSyncTime=lastMessageTime;
		}
	}
	
	public final void b_3() {
		if(!t()) {
			return;
		}
		updateAndRelease();
		super.b_3();
	}
	
	private void markTransferPending() {
		// Nothing in this class clears sentPending. After the first own or named message,
		// hasActiveTransfer stays true and Go Back keeps the conversation.
		if(sentPending) {
			return;
		}
		sentPending=true;
	}
	
	private void markDelivered(ImageSprite item, Callback callback) {
		if(callback==null) {
			return;
		}
		// Only incoming messages (a_3 1) are marked. 100 is the final state, so each message
		// notifies the friend once.
		if(callback.a_3==1) {
			if(callback.b_3 == 100) {
				return;
			}
			ListItem listItem=avatar.b_13();
			if(listItem!=null) {
				Object obj=listItem.b_9();
				if(obj instanceof Friend) {
					Friend friend=(Friend)obj;
					friend.a(callback.c);
				}
			}
			callback.b_3=100;
			lastMessageTime=System.currentTimeMillis();
			if(item!=null) {
				item.a(callback.a_3());
			}
		}
	}
	
	public final void updateMessage(Callback callback) {
		b(false);
		synchronized (a_13) {
			for(int i=a_13.size()-1; i>=0; i--) {
				Asset item=(Asset)a_13.elementAt(i);
				if(item instanceof ImageSprite && item.a()==callback) {
					if (!isPortrait(item)) {
						ImageSprite sprite=(ImageSprite)item;
						sprite.a(callback.a_3());
						break;
					}
				}
			}
		}
		b(true);
	}
	
	public final void f_3() {
		if(!avatar.b_13().j_3()) {
			if(!Dispatcher.a().a_3) {
				Dispatcher.a().a_2();
			}
		}
		// Closing the write box here resets the avatar's state from 1 (set in openWriteBox) to 2.
		if(writeBox!=null) {
			avatar.sendStatus((byte)2);
			writeBox=null;
		}
		avatar.setSelected(false);
		
		// Every incoming bubble still in the list is marked delivered when this runs, not only the
		// visible ones.
		synchronized (a_13) {
			for(int i=a_13.size()-1; i>=0; i--) {
				Asset item=(Asset)a_13.elementAt(i);
				if(item instanceof ImageSprite && item.a() instanceof Callback && !isPortrait(item)) {
					markDelivered((ImageSprite)item, (Callback)item.a());
				}
			}
		}
		
		super.a(composeBox);
		super.f_3();
	}
	
	public final void goOffline() {
		disableInput();
	}
	
	public final void refreshMessages() {
		enableInput();
		synchronized (a_13) {
			for(int i=0; i<a_13.size(); i++) {
				Asset item=(Asset)a_13.elementAt(i);
				Object obj=item.a();
				if(obj instanceof PhotoViewerItem) {
					PhotoViewerItem photoItem=(PhotoViewerItem)obj;
					photoItem.d();
				}
			}
		}
	}

	// -- helpers
	
	private void disableInput() {
		inputEnabled=false;
		H();
	}
	
	private void enableInput() {
		inputEnabled=true;
		H();
	}

	// new items are inserted above the compose box
	public final Asset a_13(Asset item) {
		// Until the constructor sets topSpacer, items are simply appended.
		if (topSpacer==null) {
			return super.a_13(item);
		}
		synchronized (a_13) {
			b(false);
			// Captured before the insert. If a_16() returned the compose box, it is passed to a()
			// again after the insert shifts the indices.
			Asset last=a_16();
			super.a(item, a_13.indexOf(topSpacer));
			if(last==composeBox) {
				a(composeBox);
			}
			b(true);
		}
		return item;
	}
		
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
		boolean groupChat=chat.avatar.b_13().j_3();
		// A sentDate of 0 or less, such as the -1 from onSubmitText, means "now".
		if(sentDate<=0) {
			sentDate=System.currentTimeMillis();
		}
		String messageTime=TimeFormat.a_3(sentDate);
		// The date part is added in front of the time only when TimeFormat.a(sentDate, now) is
		// false.
		if(!TimeFormat.a(sentDate, System.currentTimeMillis())) {
			messageTime=TimeFormat.a(sentDate, false)+" "+messageTime;
		}
		
		// message's date row
		PromptItem dateRow=new PromptItem(chat, "");
		
		// layout
		int width=SmartCanvas.screenWidth;
		Spacer marginItem=new Spacer(chat,4);
		// lastSenderName and lastTimeText persist on the canvas between calls. They decide whether
		// the next message gets a date row or only a margin.
		boolean newSender=!(chat.lastSenderName!=null && StringUtil.b(userName, chat.lastSenderName));
		if(newSender) {
			chat.lastSenderName=userName; 
		}
		boolean newTime=!(chat.lastTimeText!=null && StringUtil.b(messageTime, chat.lastTimeText));
		if(newTime) {
			chat.lastTimeText=messageTime; 
		}
		// percentage of the view width a bubble row may take
		int widthPercent=90;
		// Own messages to a Friend always get an id, generated with Serializer.a() when none was
		// given.
		if(StringUtil.a(messageId) && fromLocal && chat.avatar.b_13().b_9() instanceof Friend) {
			messageId=Serializer.a();
		}
		chat.b(false);
		Vector items=chat.a_13;
		// a trailing NUL only marks the message, it is not shown
		String body=text;
		// A lone "\0" is kept as is. Only longer texts lose the marker, and text keeps it for the
		// Callback and width.
		if(text!=null && body.length()>1 && body.endsWith("\0")) {
			body=body.substring(0, text.length()-1);
		}
		ImageSprite portraitItem=new ImageSprite(chat, logo);
		portraitItem.a("portrait");
		ActionItem bubble=new ActionItem(chat);
		bubble.a("xMargin", 0);
		bubble.a_13(264);
		// 2: own message, 1: from a peer, 0: system message
		int direction=fromLocal? 2 : StringUtil.a(userName)? 0 : 1;
		if(direction==0) {
			widthPercent=98;
		}
		Callback callback=new Callback(chat.avatar, listItem, text, messageId, (byte)direction, sentDate, uid, userName, appId);
		// A given transferStatus wins. Otherwise incoming messages start at 100 when t() holds and
		// bbMgr allows it, else at 101 so that markDelivered can move them to 100 later. Outgoing
		// messages start at 0 for a Friend, else 3.
		if(transferStatus>=0) {
			callback.b_3=transferStatus;
		} else if(callback.a_3==1) {
			callback.b_3=chat.t() && (MORANGE.bbMgr==null || MORANGE.bbMgr.isActive())? (byte)100 : (byte)101;
		} else if(callback.a_3==2) {
			callback.b_3=chat.avatar.b_13().b_9() instanceof Friend? (byte)0 : (byte)3;
		}
		Vector content=new Vector();
		ImageSprite statusItem=new ImageSprite(chat, groupChat? Theme.a : callback.a_3(), 0);
		statusItem.a_13=(byte)Theme.b_4;
		statusItem.a_13(false);
		portraitItem.a(callback);
		statusItem.a(callback);
		// Portrait column width. Group: the portrait's own width, or 6 with no logo. One-to-one: 6
		// for system rows, else PortraitLayout.f_6()+6.
		int sidePadding=groupChat? (logo==null? 6 : portraitItem.d_4()) : (direction==0? 6 : PortraitLayout.f_6()+6);
		int statusWidth=statusItem.d_4();
		int imageWidth=image==null? 0 : image.getWidth();
		int bodyPadding=8;
		// System rows have no portrait column, so the side padding, plus the status width in
		// groups, moves into the body instead.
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
			if((groupChat || chat.avatar.b_13().k_2()) && !StringUtil.a(userName)) {
				String label=userName+": ";
				userNameWidth=Theme.b_3.stringWidth(label);
				PromptItem promptItem=new PromptItem(chat, label, 16);
				promptItem.d_7=10027008;
				content.addElement(promptItem);
			}
			// For example, bodyPadding 8, no image, name label 40 and text 100 give bodyWidth 148.
			bodyWidth=bodyPadding+Math.max(imageWidth, userNameWidth+SmileyPicker.a(Theme.a_4, text));
			// c_7 is set only when the whole row fits within widthPercent of the view. With width
			// 240 and 90%, the limit is 216.
			if((!groupChat || logo!=null) && bodyWidth+sidePadding+statusWidth<width*widthPercent/100) {
				bubble.c_7=(byte)((sidePadding-Theme.b_4)/2);
			}
			// URL tokens become PromptItems whose action is "native:" plus the token. Other tokens
			// go through SmileyPicker as plain text.
			if(manager.capsFlag && 
					(StringUtil.a(body, "http://", 0)>=0
					|| StringUtil.a(body, "https://", 0)>=0)) {
				Vector tokens=BaseScreen.a_15(body);
				for(int i=0; i<tokens.size(); i++) {
					String token=(String)tokens.elementAt(i);
					if(!StringUtil.d(token, "http://") && !StringUtil.d(token, "https://")) {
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
			int userNameWidth=0;
			if(!StringUtil.a(userName)) {
				userNameWidth=Theme.b_3.stringWidth(userName);
			}
			bodyWidth=bodyPadding+Math.max(imageWidth, Math.max(userNameWidth, SmileyPicker.a(Theme.a_4, text)));
			int textWidth=0;
			if(!StringUtil.a(text)) {
				textWidth=Theme.a_4.stringWidth(text);
			}
			if(!StringUtil.a(userName)) {
				Math.max(textWidth, Theme.b_3.stringWidth(userName));
			}
			if(!StringUtil.a(userName)) {
				PromptItem nameItem=new PromptItem(chat, userName, 16);
				nameItem.d_7=Colors.V;
				content.addElement(nameItem);
			}
			if(!StringUtil.a(text)) {
				PromptItem textItem=new PromptItem(chat, text);
				textItem.d_7=Colors.V;
				content.addElement(textItem);
			}
		}
		// For example, width 240 at 90% is 216. With f_6()=30 and e_5()=16, 216-30-10-16-12 leaves
		// 148 pixels for the image.
		int maxImageWidth=width*widthPercent/100-PortraitLayout.f_6()-4-4-2-statusItem.e_5()-12;
		if(image!=null) {
			// The image is scaled only when it would overflow. Smaller images keep their size.
			if(PortraitLayout.f_6()+4+4+2+image.getWidth()+statusItem.e_5()>width*widthPercent/100) {
				image=Serializer.a(image, maxImageWidth);
			}
			ImageSprite imageItem=new ImageSprite(chat, image);
			imageItem.a((Object)imageKey);
			imageItem.a(imageKey);
			content.addElement(imageItem);
		}
			
		// prepare message-block's items
		bubble.a(content);
		bubble.h_5=true;
		// The tag set here selects the action menu in showMessageActions: urlPi, urlImage or
		// urlText.
		if(isApp) {
			bubble.b("urlPi");
		} else if(image!=null) {
			bubble.b("urlImage");
		} else {
			bubble.b("urlText");
		}
		bubble.a(callback);
		// System rows have no tag and use the canvas background, so their clicks find no menu type
		// and fall through to the text actions.
		if(direction==0) {
			bubble.h_5=false;
			bubble.b((String)null);
			bubbleColor=chat.backgroundColor();
			bubble.c_7=1;
		}
		chat.lastAdded=callback;
		// lastMessageTime only moves forward. syncChatTab compares it with lastSyncTime.
		if(sentDate>chat.lastMessageTime) {
			chat.lastMessageTime=sentDate;
		}
		
		// One-to-one chats get a date row when the time text or the sender changes. Groups (below)
		// get one only when the time changes. Otherwise a single margin Spacer precedes the row.
		// removeMessage relies on this Spacer, date row, Spacer shape sitting just before the row.
		if(!groupChat && !chat.avatar.b_13().k_2()) {
			if((!newTime && !newSender) || groupChat || chat.avatar.b_13().k_2()) {
				chat.a_13(marginItem);
			} else {
				dateRow.e(messageTime);
				dateRow.a = 7;
				dateRow.d_7 = 2174461;
				chat.a_13(new Spacer(chat,4));
				chat.a_13(dateRow);
				chat.a_13(new Spacer(chat,4));
			}
		}
		if(groupChat || chat.avatar.b_13().k_2()) {
			if (newTime) {
				dateRow.e(messageTime);
				dateRow.a = 7;
				dateRow.d_7 = 2174461;
				chat.a_13(new Spacer(chat,4));
				chat.a_13(dateRow);
				chat.a_13(new Spacer(chat,4));
			} else {
				chat.a_13(marginItem);
			}
		}
		
		layoutBubble(sidePadding, bodyWidth, statusWidth, width, portraitItem, statusItem, bubble,
				fromLocal, chat, bubbleColor, widthPercent);

		// Only new messages mark the conversation in AppState. History replays pass isNew false.
		if(isNew) {
			chat.lastIncomingTime=System.currentTimeMillis();
			AppState.a_32().a(chat.avatar);
		}
		synchronized(items) {
			chat.l_3();
			// Drops the oldest message bubble, found within the first MAX_MESSAGES items, until
			// the total fits. Each removal takes its whole row.
			while(items.size()>MAX_MESSAGES) {
				for(int i=0; i<MAX_MESSAGES; i++) {
					Asset item2=(Asset)items.elementAt(i);
					if(item2 instanceof ActionItem && ((ActionItem)item2).a() instanceof Callback) {
						chat.removeMessage((ActionItem)item2);
						break;
					}
				}
			}
		}
		chat.b(true);
		chat.H();
		return callback;
	}

	private static void layoutBubble(int sidePadding, int bodyWidth,
			int statusWidth, int viewWidth, ImageSprite portraitItem, ImageSprite statusItem,
			ActionItem bubble, boolean fromLocal, ChatCanvas chat,
			int backgroundColor, int widthPercent) {
		// set body width so all bubbles are even at the left or right side
		if(bodyWidth+statusWidth+sidePadding>viewWidth*widthPercent/100) {
			bodyWidth=viewWidth*widthPercent/100-statusWidth-sidePadding;
		}
		// Each row is exactly 8 items. It starts with a cell tagged spacerMarker and ends with a
		// cell created by a_14(true). removeMessage finds rows by these two ends, 7 items apart.
		if(fromLocal) {
			bubble.f_3=13170517;
			// The leading filler of viewWidth-body-status-side pushes own bubbles to the right
			// edge. Peer rows put the same filler last.
			chat.a_13(new LayoutCell(chat).a_12(viewWidth-bodyWidth-statusWidth-sidePadding).a(spacerMarker));
			chat.a_13(new LayoutCell(chat).a_12(statusWidth));
			chat.a_13(statusItem);
			chat.a_13(new LayoutCell(chat).a_12(bodyWidth));
			chat.a_13(bubble);
			chat.a_13(new LayoutCell(chat).a_12(sidePadding));
			chat.a_13(portraitItem);
		} else {
			bubble.f_3=backgroundColor<0? 15331057 : backgroundColor;
			chat.a_13(new LayoutCell(chat).a_12(sidePadding).a(spacerMarker));
			chat.a_13(portraitItem);
			chat.a_13(new LayoutCell(chat).a_12(bodyWidth));
			chat.a_13(bubble);
			chat.a_13(new LayoutCell(chat).a_12(statusWidth));
			chat.a_13(statusItem);
			chat.a_13(new LayoutCell(chat).a_12(viewWidth-bodyWidth-statusWidth-sidePadding));
		}
		chat.a_13(new LayoutCell(chat).a_14(true));
	}
	
	/**
	 * target must still be in a_13. Rows are found by walking back to the spacerMarker cell and
	 * forward to the closing cell.
	 */
	private void removeMessage(ActionItem target) {
		synchronized(a_13) {
			int messageIndex=a_13.indexOf(target);
			int leftSpacerIndex=-1;
			int rightSpacerIndex=-1;
			for(int i=messageIndex-1; i>=0; i--) {
				Object item=a_13.elementAt(i);
				if(item instanceof LayoutCell && ((LayoutCell)item).a()==spacerMarker) {
					leftSpacerIndex=i;
					break;
				}
			}
			for(int i=messageIndex+1; i<a_13.size(); i++) {
				Object item=a_13.elementAt(i);
				if(item instanceof LayoutCell && ((LayoutCell)item).a_13()) {
					rightSpacerIndex=i;
					break;
				}
			}
			
			int removeFrom=leftSpacerIndex;
			// Adds the Spacer, date row, Spacer block (3 items) when the next row also starts with
			// a date row two items after this row's end, or when this is the last row. The last
			// row ends 4 items before size because topSpacer, composeBox and bottomSpacer follow
			// it.
			if(removeFrom>=2 && a_13.elementAt(removeFrom-2) instanceof PromptItem
					&& (rightSpacerIndex+2<=a_13.size()
					&& a_13.elementAt(rightSpacerIndex+2) instanceof PromptItem
					|| rightSpacerIndex+4==a_13.size())) {
				removeFrom-=3; // also remove the date/time row
			} else {
				removeFrom--;
			}
			int rowsAbove;
			if(a_13.elementAt(leftSpacerIndex-1) instanceof PromptItem
					&& a_13.elementAt(leftSpacerIndex-3) instanceof PromptItem
					&& rightSpacerIndex+4<=a_13.size()
					&& a_13.elementAt(rightSpacerIndex+4) instanceof PromptItem) {
				rowsAbove=4;
			} else {
				rowsAbove=2;
			}
			// A span of 9 or 11 is one 8-item row plus its leading items.
			int blockStart=leftSpacerIndex-rowsAbove;
			if(rightSpacerIndex-blockStart==9 && a_13.elementAt(blockStart+1) instanceof PromptItem
					&& !(a_13.elementAt(blockStart+2) instanceof Spacer)
					|| rightSpacerIndex-blockStart==11 && a_13.elementAt(blockStart+3) instanceof PromptItem) {
				removeFrom=blockStart;
			}
			
			b(false);
			super.d(removeFrom, rightSpacerIndex);
			
			// Items after the cut have moved up, so f_3 is set on every LayoutCell from removeFrom
			// on.
			for(int i=removeFrom; i<a_13.size(); i++) {
				Object item=a_13.elementAt(i);
				if(item instanceof LayoutCell) {
					((LayoutCell)item).f_3=true;
				}
			}
			b(true);
		}
	}

	private void showMessageActions(final ActionItem actionItem) {
		String text=null;
		Object obj=actionItem.a();
		Callback callback=null;
		if(obj instanceof Callback) {
			callback=(Callback)obj;
			text=callback.b;
		}
		// The tag set in buildMessage decides which menu opens.
		if("urlPi".equals(actionItem.d_2())) {
			showAppActions(actionItem);
			return;
		}
		if("urlImage".equals(actionItem.d_2())
				&& actionItem.a_13!=null) {
			Vector items=actionItem.a_13;
			for (int i=0; i<items.size(); i++) {
				Object obj1=items.elementAt(i);
				if(obj1 instanceof ImageSprite) {
					ImageSprite sprite=(ImageSprite)obj1;
					if(sprite.a() instanceof String) {
						showImageActions(sprite, actionItem);
						return;
					}
				}
			}
		}
		final Callback selected=callback;
		if(StringUtil.a(text)) {
			return;
		}
		final String messageBody=text;
		Vector v=new Vector();
		if(avatar.b_13().j_3()||avatar.b_13().k_2()) {
			if(!StringUtil.a(callback.d)) {
				atCommand.a("@"+callback.d);
				v.addElement(atCommand);
			}
			if(callback.a_6>0) {
				if(avatar.b_13().j_3()) {
					Chatroom chatroom=(Chatroom)avatar.b_13().b_9();
					RecordField member=chatroom.a(callback.a_6);
					if(member!=null) {
						privateChat.a(member);
						v.addElement(privateChat);
					}
				} else if(avatar.b_13().k_2()) {
					Contact group=(Contact)avatar.b_13().b_9();
					Friend friend=group.a_6(callback.a_6);
					if(friend!=null) {
						privateChat.a(friend);
						v.addElement(privateChat);
					}
				}
				v.addElement(homepage);
				Friend friend=FriendManager.getInstance().getFriend(callback.a_6);
				if(friend==null||friend.c_4()) {
					v.addElement(addFriend);
				}
			}
		}
		if(callback!=null) {
			if(callback.b_3==4 && !StringUtil.a(callback.b)) {
				v.addElement(resend);
			}
		}
		if(AppState.a_32().a_33()) {
			v.addElement(broadcast);
		}
		v.addElement(copy);
		v.addElement(delete);
		if(StringUtil.a(messageBody, "http://", 0)>=0
				|| StringUtil.a(messageBody, "https://", 0)>=0) {
			v.addElement(openUrl);
		}
		if(MORANGE.bbMgr==null) {
			v.addElement(writeCommand);
		}
		v.addElement(cancel);
		
		CommandListener listener=new CommandListener() {
			public final void commandAction(Command command, Displayable displayable) {
				if(command==broadcast) {
					TextCommands.a_24().a_28(messageBody);
				} else if(command==atCommand) { // mention a user
					String name=command.getLabel();
					if(!StringUtil.a(name) && name.startsWith("@")) {
						writeText(name+" ");
					}
				} else if(command==homepage) {
					SessionActions.a();
					SessionActions.a().a(null, "mochat:ViewFriendHomepage?userId="+selected.a_6, true);
				} else if(command==addFriend) {
					G();
					SessionActions.a().a("mochat:AddFriend", "userId="+selected.a_6);

					String message=Localizer.a_2("Request sent");
					a(message+".", 1);
				} else if(command==privateChat) {
					Object peer=privateChat.a_3;
					if(peer instanceof RecordField) {
						RecordField member=(RecordField)peer;
						member.a();
					} else if(peer instanceof Friend) {
						Friend friend=(Friend)peer;
						friend.e_3();
					}
				} else if(command==delete) { 
					// lastAdded must not point at a removed message.
					if(selected==lastAdded) {
						lastAdded=null;
					}
					removeMessage(actionItem);
				} else if(command==resend) {
					onSubmitText(selected.b, (Object)null);
				} else if(command==writeCommand) { 
					openWriteBoxEmpty();
				} else if(command==copy) { 
					TextEntryBox.clipboard=messageBody;
				} else if(command==openUrl) {
					int start=StringUtil.a(messageBody, "http://", 0);
					if(start<0) {
						start=StringUtil.a(messageBody, "https://", 0);
					}
					if(start>=0) {
						MORANGE._platformRequest(messageBody.substring(start));
					}
				}
			}
		};
		a(Localizer.a_2("Select an action"), listener, v, 0);
	}

	private void showDeleteActions(final ActionItem actionItem) {
		final MenuCommand removeCommand=new MenuCommand(0, "Delete", Command.SCREEN, 2, null);
		removeCommand.a(Localizer.a_2("Delete")+" "+actionItem.j());
		
		final Vector v=new Vector();
		v.addElement(removeCommand);
		v.addElement(cancel);
		
		CommandListener listener=new CommandListener() {
			public final void commandAction(Command command, Displayable displayable) {
				G();
				if(command==removeCommand) {
					// the second selection confirms
					if(removeCommand.a_4==2) {
						synchronized(a_13) {
							// The index is read before removing the section row, so the loop
							// starts at the item that followed it. i-- makes up for each removal
							// shifting the rest left.
							int index=a_13.indexOf(actionItem);
							a_12(actionItem);
							// remove the following items up to the next marker
							for(int i=index; i<a_13.size(); i++) {
								Asset item2=(Asset)a_13.elementAt(i);
								if (item2==topSpacer) {
									break;
								}
								if(item2.a() == sectionMarker) {
									break;
								}
								if(item2.a()==lastAdded) {
									lastAdded=null;
								}
								a_12(item2);
								i--;
							}
						}
					} else {
						removeCommand.a_4=2;
						a(Localizer.a_2("Confirm to delete?"), this, v, 0);
					}
				}
			}
		};
		a(Localizer.a_2("Select an action"), listener, v, 0);
	}

	private void showImageActions(final ImageSprite sprite, final ActionItem actionItem) {
		final String imageKey=sprite.e();
		// Only image keys starting with "CI_" get an action menu.
		if(StringUtil.a(imageKey) || !imageKey.startsWith("CI_")) {
			return;
		}
		CommandListener listener=new CommandListener() {
			public final void commandAction(Command command, Displayable displayable) {
				if(command==viewImage) {
					if(!StringUtil.a(sprite.e())) {
						byte[] data=RecordStore2.a_3(sprite.e());
						if(data!=null) {
							Image image=ImageCodec.a_2(data);
							PhotoViewer viewer=new PhotoViewer();
							viewer.a_11=data;
							viewer.a_12=Serializer.a()+".jpg";
							viewer.show(Localizer.a_2("View Image"), image);
						}
					}
				} else if(command==saveImage) {
					byte[] data=RecordStore2.a_3(imageKey);
					Serializer.a(data, ChatCanvas.this);
				} else if(command==delete) {
					removeMessage(actionItem);
				}
			}
		};
		Vector v=new Vector();
		v.addElement(MORANGE.bbMgr==null? viewImage : saveImage);
		v.addElement(delete);
		v.addElement(cancel);
		a(Localizer.a_2("Select an action")+":", listener, v, 0);
	}

	private void showAppActions(final ActionItem actionItem) {
		final Callback callback=(Callback)actionItem.a();
		if(callback==null||StringUtil.a(callback.e)) {
			return;
		}
		CommandListener listener=new CommandListener() {
			public final void commandAction(Command command, Displayable displayable) {
				if(command==view) {
					BaseScreen.a_23("moapp:"+callback.e);
				} else if(command==delete) {
					removeMessage(actionItem);
				}
			}
		};
		Vector v=new Vector();
		v.addElement(view);
		v.addElement(delete);
		v.addElement(cancel);
		a(Localizer.a_2("Select an action")+":", listener, v, 0);
	}

	// -- element target executed
	
	public final void onItemClicked(Asset clicked) {
		if (clicked==composeBox) {
			if(MORANGE.bbMgr==null) {
				openWriteBoxEmpty();
			}
		} else if (clicked.a() instanceof PhotoViewerItem) {
			((PhotoViewerItem)clicked.a()).a();
		} else if (clicked.a() instanceof ClickAction) {
			((ClickAction)clicked.a()).a();
		} else if (clicked instanceof ContactHeader) {
			AppState.a_32();
			AppState.a(avatar.b_13());
		} else if(clicked instanceof ActionItem) {
			if (clicked.a()==sectionMarker) {
				showDeleteActions((ActionItem)clicked);
			} else {
				showMessageActions((ActionItem)clicked);
			}
		} else if(clicked instanceof ImageSprite) {
			return;
		} else {
			clicked.a_5();
		}
	}
	
	// -- methods
	
	public final void appendMessage(Callback callback) {
		int messageTextColor=-1;
		if(callback.d()) {
			messageTextColor=Colors.z;
		}
		String imageKey=callback.a;
		Image image=null;
		if(!StringUtil.a(imageKey)) {
			if(MORANGE.bbMgr==null) {
				image=Theme.a(Theme.V);
			} else {
				byte[] imageData=RecordStore2.a_3(imageKey);
				if(imageData!=null) {
					image=ImageCodec.b(imageData, 0, imageData.length);
				}
			}
		}
		Callback added=null;
		if(callback.a_3==2) { // sent from me
			if(callback.a_2() || image!=null) {
				added=sendMessage(callback.d, callback.b, image, callback.e, avatar.getOwnIcon(), callback.c, callback.a_6, avatar.getOwnItem(), callback.a_4, callback.b_3, callback.a, callback.a_2());
			} else {
				added=sendMessage("", callback.b, messageTextColor, avatar.getOwnIcon(), avatar.getOwnItem(), callback.c, callback.a_4, callback.b_3, false, callback.a_6);
			}
		} else if(callback.a_3==1) {
			// A uid of 0 or less means the sender is the conversation itself. Otherwise the
			// friend's list item is looked up.
			ListItem friendOrChatroom=callback.a_6<=0? avatar.b_13() : AppState.a_32().a(FriendManager.getInstance().getFriend(callback.a_6));
			if(!callback.a_2() && image==null) {
				added=sendMessage(callback.a_6<=0? avatar.b_13().b_11() : StringUtil.a(callback.d, " "), callback.b, messageTextColor, (friendOrChatroom==null? avatar.b_13() : friendOrChatroom).b_12(), friendOrChatroom, callback.c, callback.a_4, callback.b_3, false, callback.a_6);
			} else {
				added=sendMessage(callback.d, callback.b, image, callback.e, avatar.b_13().b_12(), callback.c, callback.a_6, friendOrChatroom, callback.a_4, callback.b_3, callback.a, callback.a_2());
			}
		} else if(callback.a_3==0) { // from server 
			added=sendMessage(SYSTEM_MARKER, callback.b, -1, null, null, callback.c, callback.a_4, callback.b_3, false, callback.a_6);
		}
		added.c_3=callback.c_3;
		added.a=callback.a;
		// Keeps the highest message time seen in avatar.a_16.a_33.
		if(callback.a_4>avatar.a_16.a_33) {
			avatar.a_16.a_33=callback.a_4;
		}
	}
	
	private static void recycleImages(Vector vector) {
		synchronized (vector) {
			for(int i=0; i<vector.size(); i++) {
				Object obj=vector.elementAt(i);
				if(obj instanceof ImageSprite) {
					ImageSprite sprite=(ImageSprite)obj;
					// && binds before ||. Images are dropped from non-portrait sprites that have a
					// key, and from any sprite tagged with a String key. restoreImages reloads
					// both kinds in a_3.
					if(!StringUtil.a(sprite.e()) && !isPortrait(sprite) || sprite.a() instanceof String) {
						sprite.a((Image)null);
					}
				} else if(obj instanceof ActionItem) {
					ActionItem actionItem=(ActionItem)obj;
					recycleImages(actionItem.a_13);
				}
			}
		}
	}
	
	private static void restoreImages(Vector vector) {
		int width=SmartCanvas.screenWidth;
		// Like buildMessage, with a fixed 26+6 in place of the status width. For width 240 and
		// f_6()=30, maxWidth is 216-30-10-32=144.
		int fixedWidth=PortraitLayout.f_6()+4+4+2+26+6;
		int maxWidth=width*90/100-PortraitLayout.f_6()-4-4-2-26-6;
		synchronized (vector) {
			for(int i=0; i<vector.size(); i++) {
				Object obj=vector.elementAt(i);
				if(obj instanceof ImageSprite) {
					ImageSprite sprite=(ImageSprite)obj;
					String restore=null;
					if(!StringUtil.a(sprite.e())) {
						restore=sprite.e();
					} else if(sprite.a() instanceof String) {
						restore=(String)sprite.a();
					}
					byte[] data=null;
					if(!StringUtil.a(restore) && (data=RecordStore2.a_3(restore))!=null) {
						Image image=ImageCodec.a_2(data);
						if(fixedWidth+image.getWidth()>width*90/100) {
							image=Serializer.a(image, maxWidth);
						}
						sprite.a(image);
					}
				} else if(obj instanceof ActionItem) {
					ActionItem actionItem=(ActionItem)obj;
					restoreImages(actionItem.a_13);
				}
			}
		}
	}
	
	public final Callback sendMessage(String userName, String text, Image image, String appId, Image logo, String messageId, int uid, ListItem listItem, long sentDate, byte transferStatus, String imageKey, boolean isApp) {
		boolean fromLocal=false;
		// Compared with equals here. The other sendMessage overload compares by identity, so it
		// needs the literal "".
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
	
	public final Callback addMessageFrom(Object sender, String message, Image image, ListItem friend, long sentDate, String messageId, int textColor, int uid) {
		return sendMessage(sender, message, textColor, image, friend, messageId, sentDate, (byte)-1, true, uid);
	}
	
	public final Callback sendMessage(Object userName, String text, int themeColor, Image logo, ListItem listItem, String messageId, long sentDate, byte transferStatus, boolean isNew, int uid) {
		// Text ending in "\0" always gets Colors.A, whatever colour the caller passed.
		if(text!=null&&text.endsWith("\0")) {
			themeColor=Colors.A;
		}
		boolean fromLocal=false;
		int bubbleBackground=-1;
		int color=themeColor;
		String name="";
		if(userName!=null) {
			if(userName==SYSTEM_MARKER) {
				// A themeColor of 0 or less means "use the default for this kind of sender".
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
					color=Colors.V;
				}
				name=(String)userName;
				if(colorKeys!=null) {
					synchronized(colorKeys) {
						if(avatar.b_13().j_3()) {
							// Each sender keeps the colour of its first appearance. The 11th
							// distinct sender wraps to BUBBLE_COLORS[0].
							int colorKey=colorKeys.indexOf(userName);
							if(colorKey<0) {
								colorKeys.addElement(userName);
								colorKey=colorKeys.size()-1;
							}
							bubbleBackground=BUBBLE_COLORS[colorKey%BUBBLE_COLORS.length];
						}
					}
				}
			} else {
				if(themeColor<0||themeColor==0) {
					color=3368703;
				}
				// A non-String, non-marker sender has no name, so its row shows DIRECTION_ARROW
				// instead.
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
		
		String message=name+text;
		TextEntryBox writeBox=this.writeBox;
		if(writeBox!=null)
			writeBox.setTickerText(message);
		// System messages and a null sender do not set sentPending.
		if(userName!=null && userName!=SYSTEM_MARKER) {
			markTransferPending();
		}
		return callback;
	}

	
	public final void refreshAvatars() {
		b(false);
		synchronized (a_13) {
			for(int i=0; i<a_13.size(); i++) {
				Asset item=(Asset)a_13.elementAt(i);
				Object obj=item.a();
				if(item instanceof ImageSprite && isPortrait(item)) {
					Callback callback=(Callback)obj;
					ListItem listItem=callback.a_2;
					if(listItem!=null) {
						if(callback.a_3==2) {
						}
						ImageSprite sprite=(ImageSprite)item;
						sprite.a(listItem.b_12());
					}
				}
			}
		}
		b(true);
	}
	
	private static boolean isFileTransferItem(Asset item) {
		if (item instanceof ActionItem) {
			if (((ActionItem)item).a() instanceof FileTransfer) {
				return true;
			}
		}
		return false;
	}
	
	private boolean hasFileTransferItem(boolean sending) {
		synchronized (a_13) {
			for (int i=a_13.size()-1; i>=0; i--) {
				Asset item=(Asset)a_13.elementAt(i);
				if (isFileTransferItem(item)) {
					// With sending false, any file transfer row counts. With true, only those
					// whose c_() holds.
					if(!sending || ((FileTransfer)item.a()).c_()) {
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
	public final void g_5() {
		// An exception while releasing bodies is logged so that super.g_5() still runs.
		try {
			synchronized (a_13) {
				for (int i=0; i<a_13.size(); i++) {
					Asset item=(Asset)a_13.elementAt(i);
					Object obj=item.a();
					if(obj instanceof Callback) {
						((Callback)obj).a();
					}
				}
			}
		} catch(Exception e) {
			MORANGE.log("VC.RA: "+e);
		}
		super.g_5();
	}
	
	private void notifyPeerClosed() {
		Object obj=avatar.b_13().b_9();
		if(obj instanceof Friend) {
			Friend other=(Friend)obj;
			other.f_3();
		}
	}
	
	public final void closeConversation() {
		// avatar is null after a previous close, so a second call does nothing.
		if(avatar==null ||avatar.b_13()==null) {
			return;
		}
		if(avatar.b_13().m_4()) {
			FriendManager.getInstance();
			FriendManager.notifyDeleted((Friend)avatar.b_13().b_9());
		}
		notifyPeerClosed();
		synchronized (a_13) {
			// Each transfer row gets b_3() before the conversation is released.
			for (int i=a_13.size()-1; i>=0; i--) {
				Asset item=(Asset)a_13.elementAt(i);
				if (isFileTransferItem(item)) {
					((FileTransfer)item.a()).b_3();
				}
			}
		}
		releaseConversation();
		avatar=null;
	}
	
	private void exitChat() {
		// The index is read first because closeConversation sets avatar to null.
		int index=AppState.f_8.indexOf(avatar);
		closeConversation();
		if(MORANGE.midlet.SHOW_TABS_IN_CHAT&&AppState.f_8.size()>0) {
			AppState.a_32();
			AppState.a(index, this, 1);
			return;
		}
		super.b_3();
	}

	public final boolean handleCommand(Command command, Displayable displayable) {
		boolean treated=false;
		
		G();
		if(command==WRITE_COMMAND) {
			openWriteBoxEmpty();
			treated=true;
		} else if (command==END_CHAT_COMMAND) {
			// Ending needs confirmation while a sending transfer exists or for a Friend. Other
			// chats exit at once.
			if(hasFileTransferItem(true)) {
				yesCommand.a(END_CHAT_COMMAND);
				Vector v=new Vector();
				v.addElement(yesCommand);
				v.addElement(noCommand);
				a(Localizer.a_2("You have unfinished file transfer.")+"\n"+Localizer.a_2("Confirm to exit?"), null, v, 0);
			} else if(avatar.b_13().b_9() instanceof Friend) {
				yesCommand.a(END_CHAT_COMMAND);
				Vector v=new Vector();
				v.addElement(yesCommand);
				v.addElement(noCommand);
				a(Localizer.a_2(avatar.b_13().k_2()? "Exit Group" : "End Chat")+"?", null, v,0);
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
			Dispatcher2.a(this);
			treated=true;
		} else if (command==SEND_FILE_COMMAND) {
			sendMode=2;
			Friend friend=getFriendOf();
			if(friend!=null && friend.b_3()) {
				FriendManager.getInstance();
				FriendManager.removeTarget(friend);
			} else {
				MessageQueue.a_2().a(this, null, 0);
			}
			treated=true;
		} else if (command==PING_COMMAND) {
			avatar.sendPing();
			treated=true;
		} else if(command==JUMP_BOTTOM_COMMAND) {
			o_2();
			treated=true;
		} else if(command==INVITE_COMMAND) {
			Object info=avatar.b_13().b_9();
			if(info instanceof Contact) {
				Contact contact=(Contact)info;
				InviteManager.a().b(contact);
			}
			treated=true;
		} else if(command==DELETE_FRIEND_COMMAND) {
			a(Localizer.a_2("Confirm to delete?"), 12, DELETE_FRIEND_COMMAND);
			treated=true;
		} else if(command==BLOCK_FRIEND_COMMAND) {
			a(Localizer.a_2("Confirm to block?"), 12, BLOCK_FRIEND_COMMAND);
			treated=true;
		} else if(command==UNBLOCK_FRIEND_COMMAND) {
			a(Localizer.a_2("Confirm to unblock?"), 12, UNBLOCK_FRIEND_COMMAND);
			treated=true;
		} else if(command==HISTORY_COMMAND) {
			Avatar avatar=this.avatar;
			if(avatar!=null) {
				ListItem listItem=avatar.b_13();
				if(listItem!=null && listItem.b_9() instanceof Friend) {
					BaseScreen.a_23("moapp:mochat:ShowHistory?friendId="+((Friend)listItem.b_9()).a_2());
				} else if(listItem!=null && listItem.b_9()==null) {
					BaseScreen.a_23("moapp:moim:ShowHistory?myAccountType="+StringUtil.c(String.valueOf(avatar.b_13().a_26().a_16.a_19((byte)0)))+"&myAccountId="+StringUtil.c(avatar.b_13().a_26().a_16.a_17((byte)0))+"&friendAccountId="+StringUtil.c(avatar.b_13().a_17((byte)0)));
				}
			}
			treated=true;
		} else if(command==participantsCommand) {
			Avatar avatar=this.avatar;
			if(avatar!=null && avatar.b_13()!=null) {
				AppState.a_32();
				AppState.a(avatar.b_13());
			}
			treated=true;
		} else if(command==SEND_PIN_COMMAND) {
			String pin=Dispatcher.a().a_5.d_3();
			if(!StringUtil.a(pin)) {
				writeText(StringUtil.a(Localizer.a_2("My PIN is: %PIN%")+". ", "%PIN%", pin));
			}
			treated=true;
		} else if(command==yesCommand) {
			Object obj=yesCommand.a_3;
			if(obj==END_CHAT_COMMAND) {
				exitChat();
				treated=true;
			}
			// Yes is handled here only for End Chat. Any other payload reports false.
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
				Object obj=menuCommand.a_3;
				if(obj==DELETE_FRIEND_COMMAND) {
					G();
					FriendManager.removeTarget(avatar.b_13().b_9());
					exitChat();
					treated=true;
				} else if(obj==BLOCK_FRIEND_COMMAND) {
					AppState.a_32();
					AppState.a(avatar.b_13(), (byte)1);
					treated=true;
				} else if(obj==UNBLOCK_FRIEND_COMMAND) {
					AppState.a_32();
					AppState.a(avatar.b_13(), (byte)2);
					treated=true;
				}
			}
			// The rest applies only to j_3 chats whose command carries a String payload, which is
			// passed to FriendManager.
			if(avatar==null||avatar.b_13()==null||!avatar.b_13().j_3()) {
				return treated;
			}
			
			if(!(menuCommand.a_3 instanceof String)) {
				return treated;
			}
			String info=(String)menuCommand.a_3;
			if(StringUtil.d(info, "mochatroom:SendPicture")) {
				sendMode=1;
				Dispatcher2.a(this);
			}
			FriendManager.getInstance();
			FriendManager.routeUrl(avatar.b_13().b_9(), info);
		} else {
			return treated;
		}
		return true;
	}

	public final void writeText(String text) {
		if(MORANGE.bbMgr==null) {
			openWriteBox(text);
		}
	}
	
	public final void openWriteBoxEmpty() {
		openWriteBox(null);
	}
	
	private void openWriteBox(String mytext) {
		// Offline accounts get a notice instead of the write box.
		if(avatar!=null && avatar.b_13()!=null && avatar.b_13().a_26()!=null && !avatar.b_13().a_26().h_4()) {
			a(Localizer.a_2("You are offline."), 1);
			return;
		}
		writeBox=new TextEntryBox(Localizer.a_2("Write to")+" "+avatar.b_13().i_3(), mytext, 500).setExtrasVisible(true);
		writeBox.setResultReceiver(this);
		avatar.sendStatus((byte)1);
	}
	
	public final void addCommands(Vector v) {
		boolean extra=false;
		boolean separatorAdded=false;
		
		if (Dispatcher2.a() && !avatar.b_13().j_3() && avatar.b_13().b_10(4)) {
			a(v, SEND_PICTURE_COMMAND);
			extra=true;
		}
		if (MessageQueue.a() && !avatar.b_13().j_3() && !avatar.b_13().k_2()
				&& avatar.b_13().b_10(8)) {
			a(v, SEND_FILE_COMMAND);
			extra=true;
		}
		if(!avatar.b_13().j_3() && avatar.b_13().b_10(256)) {
			a(v, PING_COMMAND);
		}
		
		if(!avatar.b_13().j_3() && !avatar.b_13().k_2() && avatar.b_13().b_10(4096)) {
			a(v, HISTORY_COMMAND);
			separatorAdded=true;
		}
		
		a(v, o);
		if(!i_2()) {
			a(v, JUMP_BOTTOM_COMMAND);
		}
		// End Chat is listed only when leaving would release nothing by default, matching the keep
		// rule in updateAndRelease.
		if(hasActiveTransfer() || avatar.b_13().m_4() || avatar.b_13().j_3() || avatar.b_13().k_2()) {
			a(v, END_CHAT_COMMAND);
		}
		
		if(avatar.b_13().k_2()) {
			if(((Contact)avatar.b_13().b_9()).a_8()) {
				a(v, INVITE_COMMAND);
			}
			a(v, participantsCommand);
		}
		
		// chat
		if(MORANGE.bbMgr==null) {
			a(v, WRITE_COMMAND);
			a(v, SMILEYS_COMMAND);	
			extra=true;
		}

		if (PhrasePicker.isAvailable()) {
			a(v, COMMON_PHRASES_COMMAND);
			extra=true;
		}
		
		a(v, priorSeparator);
		
		if (avatar.b_13().b_9() == null || extraCommands.isEmpty() || avatar.b_13().j_3()) {
			a(v, participantsCommand);
			separatorAdded=true;
		}

		synchronized(extraCommands) {
			for (int i=0; i<extraCommands.size(); i++) {
				a(v, (Command)extraCommands.elementAt(i));
			}
		}
		
		if (extra) {
			a(v, separatorCommand);
		}
		if (separatorAdded && !avatar.b_13().k_2()) {
			a(v, separatorCommand2);
		}
		
		// manage
		ListItem listItem=avatar.b_13();
		Object obj=listItem.b_9();
		Friend friend=null;
		if(obj instanceof Friend && !(obj instanceof Contact)) {
			friend=(Friend)obj;
		}
		// j_3 chats stop after the PIN entry and never get block or delete.
		if(listItem.j_3()) {
			String pin=Dispatcher.a().a_5.d_3();
			if(!StringUtil.a(pin)) {
				a(v, SEND_PIN_COMMAND);
			}
			return;
		}
		if(listItem.b_9()==null) {
			if(listItem.b_10(512)) {
				a(v, listItem.a_20((byte)1)? UNBLOCK_FRIEND_COMMAND : BLOCK_FRIEND_COMMAND);
			}
			if(!listItem.b_10(1024)) {
				return;
			}
		} else {
			if(friend==null) {
				return;
			}
			a(v, friend.a.b((byte)1)? UNBLOCK_FRIEND_COMMAND : BLOCK_FRIEND_COMMAND);
		}
		a(v, DELETE_FRIEND_COMMAND);
	}

	public final void sendPhoto(byte[] image, Image preview, String name) {
		if(image!=null && preview!=null) {
			FileEntry fileEntry=new FileEntry(image);
			Serializer.a(fileEntry, avatar.b_13().b_9()==null? -1 : 24576, 480);
			byte[] data=fileEntry.data;
			// Pictures larger than 65535 bytes after conversion are refused, with a shortcut to
			// the camera settings.
			if(data.length>65535) {
				Vector v=new Vector();
				v.addElement(CAMERA_SETTINGS_COMMAND);
				v.addElement(MenuCommand.a);
				a(Localizer.a_2("Picture is too big. Please change camera setting."), null, v, 0);
				return;
			}
			Avatar receiver=avatar;
			new StringBuffer().append(Serializer.a()).append(".").append(ImageFormat.a()).toString();
			receiver.sendPicture(data, preview);
		}
	}
	
	public final boolean supportsRefresh() {
		return false;
	}
	
	public final void onFileReceived(FileEntry fileEntry) {
		Avatar receiver=avatar;
		if(receiver==null) {
			return;
		}
		// sendMode is set by the menu command that started the pick: 1 for a picture, 2 for a
		// file.
		if(sendMode==1) {
			Serializer.a(fileEntry, avatar.b_13().b_9()==null? -1 : 24576, 480);
			Image image=ImageCodec.a_2(fileEntry.data);
			if(fileEntry.data!=null && fileEntry.icon!=null) {
				if(fileEntry.data.length>65535) {
					a(Localizer.a_2("Picture is too big."), 1);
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
		ListItem friendOrGroup=avatar.b_13();
		if(friendOrGroup==null) {
			return null;
		}
		Object obj=friendOrGroup.b_9();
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
	
	private void handleTapAt(int x, int y) {
		int index=tabHitTest((Graphics)null, x, y);
		// A tab tap switches only when there are at least two tabs. The last argument is 2 when
		// the target lies to the left.
		if(index>=0&&AppState.f_8.size()>1) {
			AppState.a_32();
			AppState.a(index, this, AppState.f_8.indexOf(avatar)>index? 2 : 1);
		}
	}

	public final void a(int aX, int aY) {
		touchStartX=aX;
		handleTapAt(aX, aY);
		super.a(aX, aY);
	}

	public final void b(int aX, int aY) {
		handleTapAt(aX, aY);
		super.b(aX, aY);
	}
	
	private int touchStartX=-1;

	public final void c(int aX, int aY) {
		int half=screenWidth/2;
		if(touchStartX>=0) {
			if(aX-touchStartX<-half) {
				switchTab(1);
			} else if(aX-touchStartX>half) {
				switchTab(-1);
			}
		}
		touchStartX=-1;
		super.c(aX, aY);
	}
	
	private boolean switchTab(int direction) {
		if(AppState.f_8.size()>1) {
			AppState.a_32();
			AppState.a(AppState.f_8.indexOf(avatar)+direction, this, direction<0? 2 : 1);
			return true;
		}
		return false;
	}

	public final boolean a_5(int keyCode) {
		int action=a(keyCode);
		// Actions 2 and 5 are always consumed, even when ChatCanvas.a.c() is false and no tab
		// switch happens.
		if(action==8&&shouldHandleBack()&&MORANGE.bbMgr==null) {
			openWriteBoxEmpty();
			return true;
		}
		if(action==2) {
			if(ChatCanvas.a.c()) {
				switchTab(-1);
			}
			return true;
		}
		if(action==5) {
			if(ChatCanvas.a.c()) {
				switchTab(1);
			}
			return true;
		}
		return super.a_5(keyCode);
	}

	public final void onSubmitText(String aText, Object cookie) {
		if(writeBox!=null) {
			writeBox=null;
			// writeBox is cleared before the empty check, so cancelling also resets the avatar
			// state.
			avatar.sendStatus((byte)2);
		}
		if(StringUtil.a(aText)) {
			return;
		}
		markTransferPending();
		// The literal "" marks the message as own, and -1L makes buildMessage use the current
		// time.
		Callback callback=addMessageFrom("", aText, avatar.getOwnIcon(), avatar.getOwnItem(), -1L, null, -1, -1);
		avatar.sendMessage(aText, callback.c, callback);
		super.o_2();
	}
	
	public final void onResultItems(Vector items) {
		if(items.isEmpty()) {
			return;
		}
		// Only the first picked item is sent. It must be a SmileyPicker.
		SmileyPicker picked=(SmileyPicker)items.elementAt(0);
		onSubmitText(picked.code, (Object)null);
	}
	
	public final boolean hasCard() {
		return true;
	}

	private void drawStatusLine(Graphics g, String text, int textWidth, boolean bottom) {
		int textX=0;
		// The bottom line sits just above the compose box. The top variant is a black bar with
		// white text at Theme.c_4.
		int textY=screenHeight-SoftKeyMetrics.getHeight()-labelFont.getHeight()-composeBox.c_5()-1;
		if(!bottom) {
			textY=Theme.c_4;
			g.setColor(0);
			g.fillRect(0, textY, screenWidth,
					labelFont.getHeight());
			g.setColor(16777215);
		} else if(!super.i_2()) {
			textY=screenHeight-labelFont.getHeight()-SoftKeyMetrics.getHeight();
			g.setColor(backgroundColor());
			g.fillRect(0, textY, screenWidth,
					labelFont.getHeight());
			g.setColor(7368816);
		}
		g.setFont(labelFont);
		// Right-aligned when Asset.c is set.
		if(Asset.c) {
			textX=screenWidth-textWidth;
		}
		g.drawString(text, textX, textY, 0);
	}
	
	public final void a(Graphics g) {
		super.a(g);
		
		if(!t()) {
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
		Object obj=avatar.b_13().b_9();
		if(obj instanceof Friend) {
			Friend friend=(Friend)obj;
			if(!friend.e_4()) {
				int record=friend.a.a_2((byte)2);
				// A record of 0 means no last-seen value, so nothing is drawn.
				if(record==0) {
					return;
				}
				// The text is rebuilt only when the record changes. record is in seconds, so it is
				// multiplied by 1000L for milliseconds.
				if(lastSeenValue<0 || lastSeenText==null || lastSeenValue!=record) {
					long now=System.currentTimeMillis();
					if(TimeFormat.a(now, record*1000L)) {
						lastSeenText=Localizer.a_2("Last Seen")+" "+Localizer.a_2("Today at ")+TimeFormat.a_3(record*1000L);
					} else if(now>8640000L
							&&TimeFormat.a(now-86400000L, record*1000L)) {
						lastSeenText=Localizer.a_2("Last Seen")+" "+Localizer.a_2("Yesterday at ")+TimeFormat.a_3(record*1000L);
					} else {
						lastSeenText=Localizer.a_2("Last Seen")+" "+TimeFormat.a(record*1000L, false, true, true);
					}
					lastSeenValue=record;
					lastSeenWidth=labelFont.stringWidth(lastSeenText);
				}
				drawStatusLine(g, lastSeenText, lastSeenWidth, true);
			}
		}
	}
	
	public final void paintOverlay(Graphics g) {
		tabHitTest(g, -1, -1);
	}
	
	public final boolean isTypingActive() {
		// TYPING_TIMEOUT is 8000 ms unless the TypingTimeout app property says otherwise.
		if (System.currentTimeMillis()-typingStart < TYPING_TIMEOUT) {
			return true;
		}
		return false;
	}
	
	public final void setTypingState(boolean on) {
		typingStart = on? System.currentTimeMillis() : 0;
		if (on) {
			typingTimer.a(this);
			return;
		}
		typingTimer.b(this);
	}

	public final void onShow() {
	}
	
	public final int topBarHeight() {
		int h=0;
		if(MORANGE.bbMgr!=null) {
			h=getTitleHeight();
		}
		if (!MORANGE.midlet.SHOW_TABS_IN_CHAT) return h;
		Vector tabs=AppState.f_8;
		synchronized (tabs) {
			// Tabs take space only with two or more conversations: the first tab image's height
			// plus 4.
			return h+(tabs.size()<=1? 0 :
				((Avatar)tabs.firstElement()).getIcon(false).getHeight()+4);
		}
	}

	// draws the conversation tabs, or with a null Graphics returns the tab index at the point
	private int tabHitTest(Graphics g, int aX, int aY) {
		if (avatar==null) {
			return -1;
		}
		AppState.a_32();
		int count=AppState.f_8.size();
		if(count>1 && MORANGE.midlet.SHOW_TABS_IN_CHAT) {
			int index=AppState.f_8.indexOf(avatar);
			return TabBar.a(AppState.f_8, index, index, g, aX, aY);
		}
		return -1;
	}
	
	public final void q_2() {
		super.q_2();
		if(composeBox instanceof DeferredResultReceiver && bottomSpacer!=null) {
			// (short)0x8000 equals -0x8000. That position parks the compose box off screen.
			boolean hidden=composeBox.b_2==-0x8000;
			short x;
			short y;
			// The compose box is pinned to the bottom only while bottomSpacer ends above
			// BaseScreen.d_2(). Otherwise it is parked.
			if(bottomSpacer.c_4+bottomSpacer.c_5() < BaseScreen.d_2()) {
				x=0;
				y=(short)(screenHeight-composeBox.c_5()-SoftKeyMetrics.getHeight()-2);
			} else {
				x=(short)0x8000;
				y=(short)0x8000;
			}
			composeBox.a(x, y);
			// s_3() runs only when the parked state flips, not on every layout pass.
			if((composeBox.b_2==-0x8000) != hidden) {
				s_3();
			}
		}
	}

	public final int backgroundColor() {
		return 13619151;
	}

	public final boolean isVisible() {
		return false;
	}
	
	public final void a_3() {
		SmartCanvas current=manager.current;
		super.a_3();
		if(current instanceof ChatCanvas) {
			super.c=((ChatCanvas)current).c;
		}
		// Reloads the images dropped by recycleImages on leaving, scaled the same way buildMessage
		// scales them.
		if(MORANGE.bbMgr!=null) {
			restoreImages(a_13);
		}
	}
	
	private static final Object spacerMarker=new Object();
	private static final Object sectionMarker=new Object();
	public Callback lastAdded;
	public long lastIncomingTime=-1;
	private String lastSenderName;
	private String lastTimeText;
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
	private TextEntryBox writeBox;
	/**
	 * A non-numeric TypingTimeout property makes parseInt throw during class initialisation.
	 */
	private static final int TYPING_TIMEOUT=Integer.parseInt(MORANGE.midlet.getAppProperty("TypingTimeout", "8000"));
	private long typingStart=0;

	private static final Timer typingTimer=new Timer();
	private static final Font labelFont;
	
	// -- components
	
	private Asset composeBox;
	
	// -- typing
	
	public String typingText=null;
	private int typingWidth=0;
	
	public String typingNotice=null;
	private int typingNoticeWidth=0;
	
	// -- last seen
	
	private int lastSeenValue=-1;
	private String lastSeenText=null;
	private int lastSeenWidth=0;
	
	private Asset topSpacer;
	private Asset bottomSpacer;
	
    // -- user names
    
    private static final int[] BUBBLE_COLORS={
        14996991, 16766453, 16765397, 16769735,
        16187337, 13762519, 13697005, 12778238,
        12375807, 16766925
    };
    private Vector colorKeys=null;
    
    private long lastTypingTime=0;
    private long lastSyncTime=0;
    private long lastMessageTime=0;

	static {
		typingTimer.start();
		// MIDP constants: FACE_SYSTEM (0), STYLE_ITALIC (2), SIZE_SMALL (8).
		labelFont=Font.getFont(0, 2, 8);
	}
}
