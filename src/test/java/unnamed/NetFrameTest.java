/*
 * Checks how Communicator reads framed packets from its connection's input stream. Each test
 * writes length-prefixed frames into an in-memory buffer, then wraps a snapshot of those bytes in
 * a StreamConnection and calls readPacket and discardInput on it. The cases cover a packet too
 * short to use, a length too large, leftover body and padding bytes, a length prefix that has only
 * partly arrived, and a body that runs past its frame. Because reader() copies the buffer when it
 * is called, every frame must be written before it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

import monet.Communicator;

import org.junit.Test;

/** The frame and packet rules of Communicator.readPacket / discardInput on the socket input. */
public class NetFrameTest {

	/**
	 * JUnit makes a new instance for each test, so each test starts with an empty buffer.
	 */
	private final ByteArrayOutputStream wire = new ByteArrayOutputStream();

	/**
	 * Takes the bytes at call time, so anything written to the buffer afterwards is not seen. Each
	 * output stream opened is a new buffer that nothing reads, and close does nothing.
	 */
	private Communicator reader() {
		final byte[] bytes = wire.toByteArray();
		Communicator c = new Communicator(null);
		c.connection = new StreamConnection() {
			private final InputStream in = new ByteArrayInputStream(bytes);

			public InputStream openInputStream() {
				return in;
			}

			public DataInputStream openDataInputStream() {
				return new DataInputStream(in);
			}

			public OutputStream openOutputStream() {
				return new ByteArrayOutputStream();
			}

			public DataOutputStream openDataOutputStream() {
				return new DataOutputStream(openOutputStream());
			}

			public void close() {
			}
		};
		return c;
	}

	/**
	 * The length prefix counts the packet plus the padding. For example, a 12-byte packet with 7
	 * padding bytes gets a prefix of 19, followed by those 19 bytes.
	 */
	private void frame(byte[] packet, int junk) throws IOException {
		IoUtil.writeInt(wire, packet.length + junk);
		wire.write(packet);
		wire.write(new byte[junk]);
	}

	/**
	 * The key may be null; the second frame of leftoverBytesAreSkippedOnce shows that a null key
	 * reads back as null.
	 */
	private static byte[] data(String key, int service, String body) {
		IncomingPacket p = new IncomingPacket();
		p.putString((byte) 0, key);
		p.putInt((byte) 0, service);
		p.body = new RawPayload(body.getBytes());
		return p.encode();
	}

	@Test
	public void tooShortPacketIsSkipped() throws IOException {
		frame(new byte[] { 1, 2, 3, 4, 5 }, 0);
		frame(Communicator.pingBytes, 0);
		Communicator c = reader();
		// The 5-byte frame is consumed and yields null instead of an error, so the ping after it
		// is still read in order.
		assertNull(c.readPacket());
		IncomingPacket p = c.readPacket();
		assertEquals(1, p.getType());
		assertEquals('P', p.stream.read());
	}

	@Test
	public void tooLongPacketDropsTheStream() throws IOException {
		// A length of 1000001 is refused with an IOException, and the 64 bytes after it are never
		// read.
		IoUtil.writeInt(wire, 1000001);
		wire.write(new byte[64]);
		try {
			reader().readPacket();
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void leftoverBytesAreSkippedOnce() throws IOException {
		frame(data("k1", 300, "abc"), 7);
		frame(data(null, 18, "xy"), 0);
		Communicator c = reader();
		IncomingPacket p = c.readPacket();
		assertEquals("k1", p.readString((byte) 0));
		assertEquals(300, p.readInt((byte) 0));
		// Of the body, 3 bytes ("abc") are left unread, and 7 padding bytes follow them inside the
		// frame.
		assertEquals(3, p.stream.available());
		c.discardInput();
		// A second discardInput must not skip anything more, or the next frame's length prefix
		// would be eaten.
		c.discardInput();
		p = c.readPacket();
		assertEquals(0, p.getType());
		assertEquals(18, p.readInt((byte) 0));
		assertNull(p.readString((byte) 0));
		assertEquals(2, p.stream.available());
		// Every byte written was consumed exactly once, padding included.
		assertEquals(c.inStream.bytesRead, wire.size());
	}

	@Test
	public void halfArrivedLengthIsNotReadYet() throws IOException {
		// Only two bytes of a length prefix are available, so readPacket returns null and does not
		// fail.
		wire.write(new byte[] { 0, 0 });
		assertNull(reader().readPacket());
	}

	@Test
	public void bodyLongerThanItsFrameFails() throws IOException {
		byte[] p = data("k", 300, "abcdef");
		// The prefix is 2 bytes shorter than the packet, so decoding the body overruns the frame
		// and raises an IOException.
		IoUtil.writeInt(wire, p.length - 2);
		wire.write(p);
		try {
			reader().readPacket();
			fail();
		} catch (IOException expected) {
		}
	}
}
