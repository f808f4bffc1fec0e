/*
 * Takes the text of a PrimaryName element: an empty buffer starts when the element opens and is
 * copied untrimmed when it closes. If there are several PrimaryName elements the last one wins; if
 * there is none, the name stays empty.
 */
package com.belrinex.kantech2in1.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads the name of a single object (a door, a schedule) from its PrimaryName.
 */
public class ObjectNameXmlHandler extends XmlHandler {
	String name = "";

	public ObjectNameXmlHandler() {
	}

	public String getName() {
		return name;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		super.startElement(namespaceURI, localName, qName, atts);
		if (localName.equals("PrimaryName")) {
			buff = new StringBuffer("");
			buffering = true;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		super.endElement(namespaceURI, localName, qName);
		if (localName.equals("PrimaryName")) {
			buffering = false;
			name = buff.toString();
		}
	}
}
