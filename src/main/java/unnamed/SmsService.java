package unnamed;

import Main.MORANGE;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/** SMS over WMA (JSR 120): listens on a port for an SmsListener, and sends text messages. */
public final class SmsService implements SmsTransport, MessageListener {

	private static SmsService instance;

	private MessageConnection server;
	private SmsListener listener;

	public static boolean isSupported() {
		try {
			Class.forName("javax.wireless.messaging.MessageConnection");
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	public static synchronized SmsService getInstance() {
		if (instance == null) instance = new SmsService();
		return instance;
	}

	public void listen(String port, SmsListener l) {
		register(port, l);
	}

	public synchronized void register(String port, SmsListener l) {
		listener = l;
		try {
			if (server == null) {
				server = (MessageConnection) Connector.open("sms://:" + port);
				server.setMessageListener(this);
			}
			// A message that arrived before the listener (the one that started the MIDlet).
			String[] waiting = PushRegistry.listConnections(true);
			for (int i = 0; i < waiting.length; i++) {
				if (waiting[i].equals("sms://:" + port)) notifyIncomingMessage(server);
			}
		} catch (Throwable e) {
			server = null;
			MORANGE.log("SS.L: " + port + " " + e);
		}
	}

	/** Reads the waiting message on a thread of its own, as WMA asks of a listener. */
	public void notifyIncomingMessage(final MessageConnection conn) {
		new Thread() {
			public void run() {
				try {
					Message m = conn.receive();
					if (m instanceof TextMessage) {
						listener.onTextSmsReceived(m.getAddress(), ((TextMessage) m).getPayloadText());
					} else if (m instanceof BinaryMessage) {
						listener.onBinarySmsReceived(m.getAddress(), ((BinaryMessage) m).getPayloadData());
					}
				} catch (Throwable e) {
					MORANGE.log("SS.R: " + e);
				}
			}
		}.start();
	}

	/** @param address a number, optionally with ":port" */
	public static void send(String address, String text) throws IOException {
		MessageConnection conn = (MessageConnection) Connector.open("sms://" + address);
		try {
			TextMessage m = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			m.setPayloadText(text);
			conn.send(m);
		} finally {
			conn.close();
		}
	}
}
