/*
 * Collects the text of the code, text, account_state and guid elements from a SAX parse into one
 * ResponseSet. startDocument creates the ResponseSet. startElement and endElement turn one flag
 * per element name on and off, and characters appends incoming text to each field whose flag is
 * set. After parsing, getParsedData returns the result, or null when no code text arrived.
 */
package com.velvalin.dialer.callback.handlers;

import com.velvalin.dialer.callback.model.ResponseSet;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ContentHandler extends DefaultHandler {

	/**
	 * Each flag is true only between the opening and closing tag with the matching local name, so
	 * the parser must report localName, which requires namespace awareness.
	 */
	private boolean inCodeTag = false;
	private boolean inTextTag = false;
	private boolean inAccountStateTag = false;
	private boolean inGuidTag = false;

	private ResponseSet responseSet;

	@Override
	public void startDocument() {
		this.responseSet = new ResponseSet();
	}

	@Override
	public void endDocument() {
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
		if (localName.equals("code")) {
			this.inCodeTag = true;
		}
		if (localName.equals("text")) {
			this.inTextTag = true;
		}
		if (localName.equals("account_state")) {
			this.inAccountStateTag = true;
		}
		if (localName.equals("guid")) {
			this.inGuidTag = true;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) {
		if (localName.equals("code")) {
			this.inCodeTag = false;
		}
		if (localName.equals("text")) {
			this.inTextTag = false;
		}
		if (localName.equals("account_state")) {
			this.inAccountStateTag = false;
		}
		if (localName.equals("guid")) {
			this.inGuidTag = false;
		}
	}

	/**
	 * The parser may hand an element's text in several chunks; each one is appended.
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		if (this.inCodeTag) {
			responseSet.setCode(append(responseSet.getCode(), ch, start, length));
		}
		if (this.inTextTag) {
			responseSet.setText(append(responseSet.getText(), ch, start, length));
		}
		if (this.inGuidTag) {
			responseSet.setGuid(append(responseSet.getGuid(), ch, start, length));
		}
		if (this.inAccountStateTag) {
			responseSet.setAccountState(append(responseSet.getAccountState(), ch, start, length));
		}
	}

	/**
	 * The first chunk starts the field while it is still null, so a field stays null until its
	 * element actually carries text.
	 */
	private static String append(String text, char[] ch, int start, int length) {
		String chunk = new String(ch, start, length);
		return text == null ? chunk : text + chunk;
	}

	/**
	 * A response without code text counts as unusable, so callers get null instead of a
	 * half-filled set.
	 */
	public ResponseSet getParsedData() {
		return this.responseSet.getCode() == null ? null : this.responseSet;
	}
}
