package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.Test;

public class PhoneSmsTest {

	private static Object message(final Class type, final String address, final Object payload) {
		return Proxy.newProxyInstance(PhoneSmsTest.class.getClassLoader(), new Class[] { type }, (p, m, a) -> {
			if (m.getName().equals("getAddress")) return address;
			if (m.getName().startsWith("getPayload")) return payload;
			return null;
		});
	}

	private static MessageConnection arriving(final Object message) {
		return (MessageConnection) Proxy.newProxyInstance(PhoneSmsTest.class.getClassLoader(),
				new Class[] { MessageConnection.class }, (p, m, a) -> m.getName().equals("receive") ? message : null);
	}

	/** An SMS on the push port goes to the listener, text and binary apart. */
	@Test
	public void smsOnThePushPortReachesTheListener() throws Exception {
		final Object[] got = new Object[4];
		SmsService.getInstance().listen("5000", new SmsListener() {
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
		synchronized (got) {
			SmsService.getInstance().notifyIncomingMessage(arriving(message(TextMessage.class, "sms://+1555:5000", "hi")));
			got.wait(5000);
			SmsService.getInstance().notifyIncomingMessage(arriving(message(BinaryMessage.class, "sms://+1666:5000", new byte[] { 7 })));
			got.wait(5000);
		}
		assertEquals("sms://+1555:5000", got[0]);
		assertEquals("hi", got[1]);
		assertEquals("sms://+1666:5000", got[2]);
		assertArrayEquals(new byte[] { 7 }, (byte[]) got[3]);
	}
}
