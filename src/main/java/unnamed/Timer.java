package unnamed;

import java.util.Vector;

/**
 * Watches the chats that show "is typing..." and repaints each one once its typing time has run
 * out, so the line goes away. Sleeps while no chat is registered.
 */
public final class Timer extends Thread {

	private final Vector chats=new Vector();

	public final void addChat(ChatCanvas chat) {
		synchronized(chats) {
			if(!chats.contains(chat)) {
				chats.addElement(chat);
			}
			chats.notify();
		}
		chat.redraw();
	}

	public final void removeChat(ChatCanvas chat) {
		synchronized(chats) {
			chats.removeElement(chat);
		}
		chat.redraw();
	}

	public final void run() {
		while(true) {
			try {
				synchronized(chats) {
					while(chats.isEmpty()) {
						chats.wait();
					}
				}
				Thread.sleep(500);
				Vector expired=new Vector();
				synchronized(chats) {
					for(int i=chats.size()-1; i>=0; i--) {
						ChatCanvas chat=(ChatCanvas)chats.elementAt(i);
						if(!chat.isTypingActive()) {
							chats.removeElementAt(i);
							expired.addElement(chat);
						}
					}
				}
				for(int i=0; i<expired.size(); i++) {
					((ChatCanvas)expired.elementAt(i)).redraw();
				}
			} catch(InterruptedException e) {
				return;
			}
		}
	}
}
