/*
 * Checks the chat screen's layout and behaviour by calling Avatar, ChatCanvas and picker methods
 * directly on the headless device that ChatScreenFixture boots. Outgoing packets queue up in the
 * communicator's pendingPackets, and each test counts that vector's growth to tell how many
 * packets an action sent. Helpers read the bubble texts, check that the item list keeps its row
 * layout, and answer dialogs and picker lists as a user would. Each chat gets a fresh uid from
 * nextUid, so tests never share a friend or a conversation.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import Main.MORANGE;

import monet.Communicator;

import morange.smartui.SmartCanvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The chat screen's rules, driven through Avatar as the packet handlers drive it. */
public class ChatScreenTest {

	@BeforeClass
	public static void boot() throws Exception {
		ChatScreenFixture.boot();
		// One communicator for the whole class: the pendingPackets vector keeps growing across
		// tests, which is why tests compare sizes against a count taken just before the action.
		Communicator communicator=new Communicator(MORANGE.midlet);
		communicator.state=1; // logged in: requests queue up in pendingPackets
		MORANGE.midlet.communicator=communicator;
		Dispatcher.getInstance().friendListRequested=true; // the friend list was asked for already
	}

	/**
	 * Incremented on every new Friend or Contact; starts at 100, well below the 4242 other tests
	 * use.
	 */
	private static int nextUid=100;

	private static Avatar openChat() {
		Friend friend=new Friend(nextUid++, "Bob");
		return new Avatar(friend.item);
	}

	/** The texts of the message bubbles, top to bottom. */
	private static Vector texts(ChatCanvas chat) {
		// Only ActionItems whose payload is a Callback count as bubbles; headers, margins and the
		// compose box are skipped.
		Vector texts=new Vector();
		for(int i=0; i<chat.items.size(); i++) {
			Object item=chat.items.elementAt(i);
			if(item instanceof ActionItem && ((ActionItem)item).getPayload() instanceof Callback) {
				texts.addElement(((Callback)((ActionItem)item).getPayload()).text);
			}
		}
		return texts;
	}

	/**
	 * Returns the first bubble whose text matches, or null when none does.
	 */
	private static ActionItem bubble(ChatCanvas chat, String text) {
		for(int i=0; i<chat.items.size(); i++) {
			Object item=chat.items.elementAt(i);
			if(item instanceof ActionItem && ((ActionItem)item).getPayload() instanceof Callback
					&& text.equals(((Callback)((ActionItem)item).getPayload()).text)) {
				return (ActionItem)item;
			}
		}
		return null;
	}

	/** Every bubble sits in a whole row of 8 items, and the compose box stays last. */
	private static void assertRowsIntact(ChatCanvas chat) {
		Vector items=chat.items;
		int size=items.size();
		// Item 0 is the contact header and the second-to-last item is the compose box, so bubbles
		// must sit between them.
		assertTrue(items.elementAt(0) instanceof ContactHeader);
		assertTrue(items.elementAt(size-2) instanceof DeferredResultReceiver);
		int rows=0;
		for(int i=0; i<size; i++) {
			Object item=items.elementAt(i);
			if(item instanceof LayoutCell && ((LayoutCell)item).isRowEnd()) {
				rows++;
				// A row is the row-end cell plus the 7 items before it, 8 in all, and it has to
				// open with a LayoutCell.
				for(int j=i-7; j<i; j++) {
					assertTrue("row ending at "+i, items.elementAt(j) instanceof LayoutCell
							|| items.elementAt(j) instanceof ImageSprite || items.elementAt(j) instanceof ActionItem);
				}
				assertTrue(items.elementAt(i-7) instanceof LayoutCell);
			}
		}
		// One row per bubble: a bubble left without its row, or a leftover row, makes the counts
		// differ.
		assertEquals(texts(chat).size(), rows);
	}

	@Test
	public void messagesStayInArrivalOrderAboveTheComposeBox() {
		Avatar avatar=openChat();
		long now=System.currentTimeMillis();
		avatar.addIncoming("one", -1, now, "i1", (byte)0);
		avatar.addOutgoing("two", -1, "o1", now);
		avatar.addIncoming("three", -1, now, "i2", (byte)0);
		ChatCanvas chat=avatar.chat;
		Vector texts=texts(chat);
		assertEquals(3, texts.size());
		assertEquals("one", texts.elementAt(0));
		assertEquals("two", texts.elementAt(1));
		assertEquals("three", texts.elementAt(2));
		// lastAdded follows the newest bubble, whichever side sent it.
		assertEquals("three", chat.lastAdded.text);
		assertRowsIntact(chat);
	}

	@Test
	public void theWriteBoxTellsTypingThenSendsTheMessage() throws Exception {
		Avatar avatar=openChat();
		ChatCanvas chat=avatar.chat;
		Vector sent=MORANGE.midlet.communicator.pendingPackets;
		int before=sent.size();
		// size()-2 is where assertRowsIntact expects the compose box.
		chat.onItemClicked((Asset)chat.items.elementAt(chat.items.size()-2)); // the compose box
		assertEquals(before+1, sent.size()); // "typing"
		Display display=MORANGE.midlet.display;
		// The text box is shown asynchronously: up to 100 polls of 20 ms, 2 s in all.
		for(int i=0; i<100 && !(display.getCurrent() instanceof TextEntryBox); i++) {
			Thread.sleep(20);
		}
		TextEntryBox box=(TextEntryBox)display.getCurrent();
		box.setString("hello");
		box.commandAction(box.okCommand, box);
		// Pressing OK adds two more packets on top of the one the click sent, three since the
		// count was taken.
		assertEquals(before+3, sent.size()); // "stopped typing" and the message
		assertEquals("hello", chat.lastAdded.text);
		// The message typed and sent from the box comes back as lastAdded with direction 2.
		assertEquals(2, chat.lastAdded.direction);
	}

	@Test
	public void sentMessageTicksMoveToReadAndReadIsFinal() {
		Avatar avatar=openChat();
		Callback sent=avatar.addOutgoing("hi", -1, "o7", System.currentTimeMillis());
		assertEquals(0, sent.status);
		// The expected statuses follow the order 0, then 1 after DELIVERED, then 2 after READ, and
		// a later DELIVERED leaves 2 in place.
		avatar.setMessageStatus("o7", TransferEvents.DELIVERED[0]);
		assertEquals(1, sent.status);
		avatar.setMessageStatus("o7", TransferEvents.READ[0]);
		assertEquals(2, sent.status);
		// a delivery report arriving late does not take the read tick back
		avatar.setMessageStatus("o7", TransferEvents.DELIVERED[0]);
		assertEquals(2, sent.status);
		// a report for another message leaves this one alone
		Callback other=avatar.addOutgoing("again", -1, "o8", System.currentTimeMillis());
		// The report again names o7, so o8, which nothing has reported on, has to stay at 0.
		avatar.setMessageStatus("o7", TransferEvents.DELIVERED[0]);
		assertEquals(0, other.status);
	}

	@Test
	public void openingTheChatReadsIncomingMessagesOnce() {
		Avatar avatar=openChat();
		Callback first=avatar.addIncoming("unread", -1, System.currentTimeMillis(), "i5", (byte)0);
		// An incoming message starts at 101 and the first showing sets it to 100.
		assertEquals(101, first.status);
		Vector sent=MORANGE.midlet.communicator.pendingPackets;
		int before=sent.size();
		avatar.chat.afterShow();
		assertEquals(100, first.status);
		assertEquals(before+1, sent.size()); // one read receipt
		// With nothing left at 101, a second afterShow sends no further receipt.
		avatar.chat.afterShow();
		assertEquals(before+1, sent.size());
	}

	@Test
	public void theChatKeepsAtMost300ItemsDroppingTheOldestMessages() {
		// alternating senders give every message a date row, one sender gives margins only
		for(int senders=1; senders<=2; senders++) {
			Avatar avatar=openChat();
			long now=System.currentTimeMillis();
			for(int i=0; i<40; i++) {
				if(senders==2 && i%2==1) {
					avatar.addOutgoing("m"+i, -1, "o"+i, now);
				} else {
					avatar.addIncoming("m"+i, -1, now, "i"+i, (byte)0);
				}
			}
			ChatCanvas chat=avatar.chat;
			assertTrue(chat.items.size()<=300);
			Vector texts=texts(chat);
			assertTrue(texts.size()<40);
			for(int i=0; i<texts.size(); i++) {
				// The kept bubbles are the newest ones in order: if 30 survive, they run from m10
				// to m39.
				assertEquals("m"+(40-texts.size()+i), texts.elementAt(i));
			}
			assertRowsIntact(chat);
		}
	}

	private static Command find(Vector commands, String label) {
		for(int i=0; i<commands.size(); i++) {
			Command command=(Command)commands.elementAt(i);
			if(label.equals(command.getLabel())) {
				return command;
			}
		}
		return null;
	}

	@Test
	public void endChatAsksFirstAndYesReleasesTheConversation() {
		Avatar avatar=openChat();
		avatar.addOutgoing("bye", -1, "o1", System.currentTimeMillis());
		ChatCanvas chat=avatar.chat;
		assertTrue(AppState.conversations.contains(avatar));
		// Makes this chat the current screen, so the dialog and its answer act on it.
		SmartCanvas.manager.current=chat;
		chat.handleCommand(find(commandsOf(chat), "End Chat"), null);
		// The command only opens the question; the conversation is released only after "Yes".
		assertTrue(AppState.conversations.contains(avatar)); // nothing ends before the answer
		answer(chat, "Yes");
		assertTrue(!AppState.conversations.contains(avatar));
	}

	/** Chooses an entry of the picker list on screen, as the phone's select key does. */
	private static void pick(String title, int index) throws Exception {
		Display display=MORANGE.midlet.display;
		// Waits up to 2 s for a List with this title to be the current screen.
		for(int i=0; i<100 && !(display.getCurrent() instanceof List && title.equals(display.getCurrent().getTitle())); i++) {
			Thread.sleep(20);
		}
		List list=(List)display.getCurrent();
		list.setSelectedIndex(index, true);
		// getCommandListener is declared on Displayable and is not public, so reflection reads it
		// to deliver SELECT_COMMAND as the select key would.
		Method listener=Displayable.class.getDeclaredMethod("getCommandListener");
		listener.setAccessible(true);
		((CommandListener)listener.invoke(list)).commandAction(List.SELECT_COMMAND, list);
	}

	/** Gives the answer to the question the chat has open, as the panel's button does. */
	private static void answer(ChatCanvas chat, String button) {
		// The chat's open question shows its buttons in the command panel; find gives null when no
		// button has this label.
		DialogMenu menu=chat.getCommandPanel();
		menu.listener.commandAction(find(menu.commands, button), null);
	}

	@Test
	public void blockUnblockAndDeleteFriendWaitForYes() {
		Friend friend=new Friend(nextUid++, "Eve");
		FriendManager.getInstance().addFriend(friend);
		Avatar avatar=new Avatar(friend.item);
		ChatCanvas chat=avatar.chat;
		SmartCanvas.manager.current=chat;
		Vector sent=MORANGE.midlet.communicator.pendingPackets;
		int before=sent.size();
		chat.handleCommand(find(commandsOf(chat), "Block Friend"), null);
		answer(chat, "No");
		// "No" sends nothing and leaves the friend as it was; each "Yes" after that adds exactly
		// one packet.
		assertEquals(before, sent.size());
		chat.handleCommand(find(commandsOf(chat), "Block Friend"), null);
		answer(chat, "Yes");
		assertEquals(before+1, sent.size());
		assertTrue(friend.item.hasFlag((byte)1));
		chat.handleCommand(find(commandsOf(chat), "Unblock Friend"), null);
		answer(chat, "Yes");
		assertEquals(before+2, sent.size());
		assertTrue(!friend.item.hasFlag((byte)1));
		chat.handleCommand(find(commandsOf(chat), "Delete Friend"), null);
		// Delete also waits for the answer: the friend is still registered until "Yes" is given.
		assertSame(friend, FriendManager.getInstance().getFriend(friend.getUid()));
		answer(chat, "Yes");
		assertSame(null, FriendManager.getInstance().getFriend(friend.getUid()));
		assertEquals(before+3, sent.size());
		assertTrue(!AppState.conversations.contains(avatar));
	}

	@Test
	public void aPickedSmileyOrPhraseIsSentAsAMessage() throws Exception {
		Avatar avatar=openChat();
		ChatCanvas chat=avatar.chat;
		Vector sent=MORANGE.midlet.communicator.pendingPackets;
		int before=sent.size();
		chat.handleCommand(find(commandsOf(chat), "Smileys"), null);
		pick("Smileys", 2);
		// Index 2 of the smiley list is ";)" and index 1 of the phrases is "How are you?"; each
		// pick sends one message.
		assertEquals(";)", chat.lastAdded.text);
		assertEquals(before+1, sent.size());
		assertTrue(PhrasePicker.isAvailable());
		chat.handleCommand(find(commandsOf(chat), "Common Phrases"), null);
		pick("Common Phrases", 1);
		assertEquals("How are you?", chat.lastAdded.text);
		assertEquals(before+2, sent.size());
	}

	private static Vector commandsOf(ChatCanvas chat) {
		// addCommands fills a new vector, so the commands come straight from the chat, whether or
		// not its menu is showing.
		Vector commands=new Vector();
		chat.addCommands(commands);
		return commands;
	}

	@Test
	public void broadcastSendsTheMessageToEachPickedFriend() throws Exception {
		Friend carol=new Friend(nextUid++, "Carol");
		Friend dave=new Friend(nextUid++, "Dave");
		FriendManager.getInstance().addFriend(carol);
		FriendManager.getInstance().addFriend(dave);
		Avatar avatar=openChat();
		avatar.addIncoming("news for all", -1, System.currentTimeMillis(), "i9", (byte)0);
		ChatCanvas chat=avatar.chat;
		SmartCanvas.manager.current=chat;
		chat.onItemClicked(bubble(chat, "news for all"));
		// Clicking a bubble opens its menu, and "Broadcast" makes a FriendPicker the current
		// screen.
		answer(chat, "Broadcast");
		FriendPicker picker=(FriendPicker)SmartCanvas.manager.current;
		Vector sent=MORANGE.midlet.communicator.pendingPackets;
		// Counted after the picker opens, so only what "Done" sends is counted: one packet per
		// picked friend, two here.
		int before=sent.size();
		for(int i=0; i<picker.items.size(); i++) {
			Object item=picker.items.elementAt(i);
			if(item instanceof FriendItem && (((FriendItem)item).getPayload()==carol || ((FriendItem)item).getPayload()==dave)) {
				picker.activate((FriendItem)item); // as the fire key or a tap does
			}
		}
		Vector commands=new Vector();
		picker.addCommands(commands);
		picker.handleCommand(find(commands, "Done"), null);
		assertEquals(before+2, sent.size());
	}

	@Test
	public void inviteSendsAnInvitationForThePickedFriend() throws Exception {
		Friend erin=new Friend(nextUid++, "Erin");
		FriendManager.getInstance().addFriend(erin);
		// A Contact with a third argument gives a chat that offers "Invite"; picking Erin alone
		// yields one packet.
		Contact group=new Contact(nextUid++, "Team", "r1");
		ChatCanvas chat=new Avatar(group.item).chat;
		SmartCanvas.manager.current=chat;
		chat.handleCommand(find(commandsOf(chat), "Invite"), null);
		FriendPicker picker=(FriendPicker)SmartCanvas.manager.current;
		Vector sent=MORANGE.midlet.communicator.pendingPackets;
		int before=sent.size();
		for(int i=0; i<picker.items.size(); i++) {
			Object item=picker.items.elementAt(i);
			if(item instanceof FriendItem && ((FriendItem)item).getPayload()==erin) {
				picker.activate((FriendItem)item);
			}
		}
		Vector commands=new Vector();
		picker.addCommands(commands);
		picker.handleCommand(find(commands, "Done"), null);
		assertEquals(before+1, sent.size());
	}

	@Test
	public void showingTheChatSendsTheReadReceipt() {
		Avatar avatar=openChat();
		Callback unread=avatar.addIncoming("unread", -1, System.currentTimeMillis(), "i6", (byte)0);
		Vector sent=MORANGE.midlet.communicator.pendingPackets;
		int before=sent.size();
		// Avatar.openChat shows the chat, and showing it reads the unread message and queues one
		// receipt.
		avatar.openChat();
		assertEquals(100, unread.status);
		assertEquals(before+1, sent.size());
	}

	@Test
	public void anOpenedChatWithTabsPinsTheWriteBoxJustAboveTheSoftKeys() {
		MORANGE.midlet.SHOW_TABS_IN_CHAT=true; // as the JAD has it
		// A second conversation is opened first, so the chat under test is not the only one.
		openChat();
		Avatar avatar=openChat();
		avatar.openChat();
		QueueEntry box=(QueueEntry)avatar.chat.items.elementAt(avatar.chat.items.size()-2);
		assertTrue(avatar.chat.topBarHeight()>0);
		// The compose box's bottom edge sits 2 px above the soft-key bar: with a 320 px screen
		// that is 318 minus the soft-key height.
		assertEquals(SmartCanvas.screenHeight-SoftKeyMetrics.getHeight()-2, box.top+box.getHeight());
		// Reset so the tests after this one see the flag off.
		MORANGE.midlet.SHOW_TABS_IN_CHAT=false;
	}

	@Test
	public void aSwipeOverHalfTheScreenOpensTheNextChat() throws Exception {
		Avatar first=openChat();
		Avatar second=openChat();
		first.openChat();
		assertSame(first.chat, SmartCanvas.manager.current);
		first.chat.handlePointerPress(200, 100);
		// On the 240 px wide screen the fixture sets, a 50 px drag is under half the width and a
		// 190 px drag is over it.
		first.chat.handlePointerRelease(150, 100); // too short: stays
		assertSame(first.chat, SmartCanvas.manager.current);
		first.chat.handlePointerPress(200, 100);
		first.chat.handlePointerRelease(10, 100);
		assertSame(second.chat, SmartCanvas.manager.current);
	}

	@Test
	public void deletingTheNewestMessageLeavesTheRowAboveWhole() throws Exception {
		Avatar avatar=openChat();
		long now=System.currentTimeMillis();
		avatar.addOutgoing("first", -1, "o1", now);
		// Both messages share a sender and minute, so deleting "second" has to leave the row of
		// "first" whole and clear lastAdded.
		avatar.addOutgoing("second", -1, "o2", now); // same sender and minute: no date row
		ChatCanvas chat=avatar.chat;
		SmartCanvas.manager.current=chat;
		chat.onItemClicked(bubble(chat, "second"));
		answer(chat, "Delete");
		Vector texts=texts(chat);
		assertEquals(1, texts.size());
		assertEquals("first", texts.elementAt(0));
		assertRowsIntact(chat);
		assertSame(null, chat.lastAdded);
	}
}
