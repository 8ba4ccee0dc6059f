package com.velvalin.dialer.sms.model;

import java.util.Date;

/**
 * A text message: sender's number, text and the time it was sent.
 */
public class Message {
	private String address;
	private String body;
	private Date msgTimeSent;

	public Message(String address, String body, Date msgTimeSent) {
		this.address = address;
		this.body = body;
		this.msgTimeSent = msgTimeSent;
	}

	public String getAddress() {
		return address;
	}

	public String getBody() {
		return body;
	}

	public Date getMsgTimeSent() {
		return msgTimeSent;
	}
}
