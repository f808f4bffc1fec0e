package com.belrinex.kantech2in1.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of every reply handler. Subclasses buffer the text of the elements they want in buff while
 * buffering is set. The status of the reply is read here alone: a reply that failed holds an Error
 * element whose text is the server's SMARTLINK_* code.
 */
public class XmlHandler extends DefaultHandler {

	protected static String TAG = "XmlHandler";

	/** Code of a reply whose session key is unknown or expired. */
	public static final String INVALID_SESSION = "SMARTLINK_INVALID_SESSION";
	/** Code of a login refused because the server has no free session. */
	public static final String SESSION_FULL = "SMARTLINK_SESSION_FULL";

	/**
	 * There is one buffer for every element type, and each buffered start replaces it.
	 */
	protected StringBuffer buff = new StringBuffer("");
	protected boolean buffering;

	String message = "";
	boolean error;

	public XmlHandler() {
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		super.startElement(uri, localName, qName, atts);
		if (localName.equals("Error")) {
			buff = new StringBuffer("");
			buffering = true;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		if (localName.equals("Error")) {
			buffering = false;
			message = buff.toString().trim();
			// error is only set here, never cleared; message keeps the text of the last Error.
			error = true;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (buffering) {
			// SAX may deliver one element's text over several calls, so the text is appended, not
			// assigned.
			buff.append(ch, start, length);
		}
	}

	/**
	 * The server's code, or an empty string when the reply carried none.
	 */
	public String getMessage() {
		return message;
	}

	public boolean hasError() {
		return error;
	}

	/**
	 * False only when the reply says that the session key is invalid or expired; a reply that never
	 * came leaves it true.
	 */
	public boolean isSessionValid() {
		// Uses contains, not equals, so a code with other text around it still matches.
		return !message.contains(INVALID_SESSION);
	}

	public boolean isSessionFull() {
		return message.contains(SESSION_FULL);
	}
}
