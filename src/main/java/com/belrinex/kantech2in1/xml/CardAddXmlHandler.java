package com.belrinex.kantech2in1.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads the reply to a saved card, access level or schedule: the number of the record that the
 * server created or saved, in a Number element. "0" when it saved none.
 */
public class CardAddXmlHandler extends XmlHandler {
	String number = "0";

	public CardAddXmlHandler() {
	}

	public String getNumber() {
		return number;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// super runs first so the base class still sees an Error element.
		super.startElement(namespaceURI, localName, qName, atts);
		if (localName.equals("Number")) {
			buff = new StringBuffer("");
			buffering = true;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		super.endElement(namespaceURI, localName, qName);
		if (localName.equals("Number")) {
			buffering = false;
			// Trimmed, so whitespace around the number is dropped. It stays "0" when no Number
			// element came.
			number = buff.toString().trim();
		}
	}
}
