// Stand-in for JSR 120 (see Connection): a binary message.
package org.microemu.cldc.sms;

import java.util.Date;

import javax.wireless.messaging.BinaryMessage;

class BinarySms extends Sms implements BinaryMessage {

	private byte[] data;

	BinarySms(String address, Date timestamp, byte[] data) {
		super(address, timestamp);
		this.data = data;
	}

	public byte[] getPayloadData() {
		return data;
	}

	public void setPayloadData(byte[] data) {
		this.data = data;
	}
}
