// Stand-in for MicroEmulator's empty JSR 120 "sms://" connection: phones on this machine exchange each
// message as one UDP datagram on 127.0.0.1, port 47200 + SMS port (an address without a port: port 0).
package org.microemu.cldc.sms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Datagram: u8 1 binary / 0 text, UTF sender address, i64 timestamp (ms), then the payload to the end
 * (text in UTF-8). Client "sms://number:port" sends; server "sms://:port" receives. The number is
 * not used: every phone is on this machine. This phone's own number is the property sms.number.
 */
public class Connection implements MessageConnection, ClosedConnection {

	public static final int BASE_PORT = 47200;
	static final String FROM = "sms://" + System.getProperty("sms.number", "5550100");

	private String url;
	private DatagramSocket socket;
	private MessageListener listener;
	private final Vector queue = new Vector();

	public javax.microedition.io.Connection open(String name) throws IOException {
		url = name;
		if (name.startsWith("sms://:")) {
			socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), udpPort(name)));
			Thread t = new Thread(this::read, "sms " + name);
			t.setDaemon(true);
			t.start();
		}
		return this;
	}

	static int udpPort(String address) {
		int i = address.indexOf(':', "sms://".length());
		return BASE_PORT + (i < 0 ? 0 : Integer.parseInt(address.substring(i + 1)));
	}

	public Message newMessage(String type) {
		return newMessage(type, socket == null ? url : null);
	}

	public Message newMessage(String type, String address) {
		return BINARY_MESSAGE.equals(type) ? (Message) new BinarySms(address, null, null) : new TextSms(address, null, null);
	}

	public int numberOfSegments(Message m) {
		return 1;
	}

	public void send(Message m) throws IOException {
		deliver(FROM, m);
	}

	/** Sends m to the port of its address, as coming from the address from. */
	public static void deliver(String from, Message m) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeBoolean(m instanceof BinaryMessage);
		out.writeUTF(from);
		out.writeLong(System.currentTimeMillis());
		out.write(m instanceof BinaryMessage ? ((BinaryMessage) m).getPayloadData() : ((TextMessage) m).getPayloadText().getBytes("UTF-8"));
		try (DatagramSocket s = new DatagramSocket()) {
			s.send(new DatagramPacket(b.toByteArray(), b.size(), InetAddress.getByName("127.0.0.1"), udpPort(m.getAddress())));
		}
	}

	private void read() {
		try {
			byte[] buf = new byte[65536];
			while (true) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf, 0, p.getLength()));
				boolean binary = in.readBoolean();
				String from = in.readUTF();
				java.util.Date time = new java.util.Date(in.readLong());
				byte[] data = new byte[in.available()];
				in.readFully(data);
				MessageListener l;
				synchronized (queue) {
					queue.addElement(binary ? (Message) new BinarySms(from, time, data) : new TextSms(from, time, new String(data, "UTF-8")));
					queue.notifyAll();
					l = listener;
				}
				if (l != null) l.notifyIncomingMessage(this);
			}
		} catch (IOException e) {
			synchronized (queue) {
				queue.notifyAll();
			}
		}
	}

	public Message receive() throws IOException {
		if (socket == null) throw new IOException("not a server connection: " + url);
		synchronized (queue) {
			while (queue.isEmpty()) {
				if (socket.isClosed()) throw new InterruptedIOException("closed");
				try {
					queue.wait();
				} catch (InterruptedException e) {
					throw new InterruptedIOException();
				}
			}
			Message m = (Message) queue.elementAt(0);
			queue.removeElementAt(0);
			return m;
		}
	}

	public void setMessageListener(MessageListener l) throws IOException {
		int waiting;
		synchronized (queue) {
			listener = l;
			waiting = queue.size();
		}
		for (int i = 0; l != null && i < waiting; i++) l.notifyIncomingMessage(this);
	}

	public void close() throws IOException {
		if (socket != null) socket.close();
	}
}
