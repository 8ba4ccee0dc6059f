/*
 * Fetches a URL and parses its XML body with a SAX parser that drives ContentHandler, returning
 * the ResponseSet it builds. Network failures and parse failures both reach the caller as
 * IOException.
 */
package com.velvalin.dialer.callback.utils;

import com.velvalin.dialer.callback.handlers.ContentHandler;
import com.velvalin.dialer.callback.model.ResponseSet;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public abstract class XMLParser {

	public static ResponseSet parseXML(URL url) throws IOException {

		ContentHandler contentHandler = new ContentHandler();

		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// ContentHandler matches on localName, which only a namespace-aware parser reports
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();

			XMLReader xr = sp.getXMLReader();
			// do not resolve external entities from the response
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException unsupported) {
				// parser does not support these features
			}
			xr.setContentHandler(contentHandler);

			// set http timeout parameters
			URLConnection conn = url.openConnection();
			// Both limits are in milliseconds, so the connect and each blocking read may wait up
			// to five seconds before failing with a SocketTimeoutException, which is an
			// IOException.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);

			InputStream in = conn.getInputStream();
			try {
				xr.parse(new InputSource(in));
			} finally {
				// Closing in finally releases the response stream even when parsing throws.
				in.close();
			}
		} catch (IOException ioe) {
			throw ioe;
		} catch (SAXException se) {
			// Wrapping the SAXException keeps a single checked exception type for callers while
			// preserving the cause.
			throw new IOException(se.getMessage(), se);
		} catch (ParserConfigurationException pce) {
			// for now do nothing
		}
		return contentHandler.getParsedData();

	}
}
