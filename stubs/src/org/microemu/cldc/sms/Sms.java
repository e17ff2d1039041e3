// Stand-in for JSR 120 (see Connection): a message's address and timestamp.
package org.microemu.cldc.sms;

import java.util.Date;

import javax.wireless.messaging.Message;

abstract class Sms implements Message {

	private String address;
	private final Date timestamp;

	Sms(String address, Date timestamp) {
		this.address = address;
		this.timestamp = timestamp;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public Date getTimestamp() {
		return timestamp;
	}
}
