/*
 * Turns the XML info of an SMS command into Message objects, one per message element in document
 * order, and keeps no state between calls. Every failure reaches the caller as an IOException.
 */
package com.velvalin.dialer.sms.utils;

import com.velvalin.dialer.sms.model.Message;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the messages of a Siplink SMS command:
 * &lt;messages&gt;&lt;message from="+4930123" sent="2026-12-16 10:00:00"&gt;text&lt;/message&gt;...&lt;/messages&gt;
 */
public abstract class SiplinkSmsParser {

	public static List<Message> parseXML(String xml) throws IOException {
		List<Message> messages = new ArrayList<Message>();
		// The text carries no zone, so "2026-12-16 10:00:00" is read as 10:00 in the device's
		// default time zone; HH is the 24-hour clock.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// errors are thrown, not printed
			db.setErrorHandler(new DefaultHandler());
			NodeList nodes = db.parse(new InputSource(new StringReader(xml)))
					.getElementsByTagName("message");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element) nodes.item(i);
				// getAttribute gives an empty string for a missing attribute, so a missing from
				// leaves the address empty and a missing sent makes the date parse fail.
				messages.add(new Message(e.getAttribute("from"), e
						.getTextContent(), format.parse(e.getAttribute("sent"))));
			}
		} catch (IOException e) {
			// Passed on unchanged so the catch-all below does not rewrap it.
			throw e;
		} catch (ParseException e) {
			throw new IOException("Bad date in sms: " + e.getMessage());
		} catch (Exception e) {
			// SAXException, ParserConfigurationException, null text
			throw new IOException("Cannot read sms: " + e.getMessage());
		}
		return messages;
	}
}
