/*
 * Plain holder with a getter and setter for each of its four fields. Nothing is checked or
 * converted, and each field is null until its setter runs.
 */
package com.velvalin.dialer.callback.model;

/**
 * One answer of the callback server: code, text, session guid and account state.
 */
public class ResponseSet {

	private String code;
	private String text;
	private String guid;
	private String accountState;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getAccountState() {
		return accountState;
	}

	public void setAccountState(String accountState) {
		this.accountState = accountState;
	}
}
