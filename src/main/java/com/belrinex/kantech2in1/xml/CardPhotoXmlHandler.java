package com.belrinex.kantech2in1.xml;

import android.util.Base64;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads a card's photo sent as base64 text in a Photo element; null when the reply holds none.
 */
public class CardPhotoXmlHandler extends XmlHandler {
	byte[] photoData;

	public CardPhotoXmlHandler() {
	}

	public byte[] getPhotoData() {
		return photoData;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		super.startElement(namespaceURI, localName, qName, atts);
		if (localName.equals("Photo")) {
			buff = new StringBuffer("");
			buffering = true;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		super.endElement(namespaceURI, localName, qName);
		if (localName.equals("Photo")) {
			buffering = false;
			// Malformed base64 makes decode throw IllegalArgumentException. That is not a
			// SAXException, and it leaves the parse as it is.
			photoData = Base64.decode(buff.toString(), Base64.DEFAULT);
		}
	}
}
