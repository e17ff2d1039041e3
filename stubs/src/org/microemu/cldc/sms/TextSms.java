// Stand-in for JSR 120 (see Connection): a text message.
package org.microemu.cldc.sms;

import java.util.Date;

import javax.wireless.messaging.TextMessage;

public class TextSms extends Sms implements TextMessage {

	private String text;

	public TextSms(String address, Date timestamp, String text) {
		super(address, timestamp);
		this.text = text;
	}

	public String getPayloadText() {
		return text;
	}

	public void setPayloadText(String text) {
		this.text = text;
	}
}
