package unnamed;

import static org.junit.Assert.*;

import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;

import org.junit.Test;

public class PhoneSmsTest {

	/** A script's SMS and a binary SMS to the push port reach the listener, text and binary apart. */
	@Test
	public void smsOnThePushPortReachesTheListener() throws Exception {
		final Object[] got = new Object[4];
		SmsService.getInstance().listen("5099", new SmsListener() {
			public void onTextSmsReceived(String address, String content) {
				synchronized (got) {
					got[0] = address;
					got[1] = content;
					got.notifyAll();
				}
			}

			public void onBinarySmsReceived(String address, byte[] content) {
				synchronized (got) {
					got[2] = address;
					got[3] = content;
					got.notifyAll();
				}
			}
		});
		// The test takes the lock before sending, so a callback that arrives quickly blocks until
		// wait releases the lock, and its notifyAll cannot be missed. Each wait ends after five
		// seconds, so a lost message fails an assertion instead of hanging the test.
		synchronized (got) {
			new SmsSender().send(null, "sms:+1555:5099", "hi", true, "bob", -1, false, false);
			got.wait(5000);
			MessageConnection c = (MessageConnection) Connector.open("sms://+1666:5099");
			BinaryMessage m = (BinaryMessage) c.newMessage(MessageConnection.BINARY_MESSAGE);
			m.setPayloadData(new byte[] { 7 });
			c.send(m);
			c.close();
			got.wait(5000);
		}
		// The text arrives with the name given to send, "bob", in front of the content.
		assertEquals("bob: hi", got[1]);
		assertArrayEquals(new byte[] { 7 }, (byte[]) got[3]);
		assertNotNull(got[0]);
		assertNotNull(got[2]);
	}
}
