/*
 * Reads a list of rows, each a SmartLinkDataRow, into KTOperationObject instances. Inside each
 * row, key/Value pairs set the id (PKDATA) and the name (DESCRIPTION). Each object is added to the
 * list when its row closes.
 */
package com.belrinex.kantech2in1.xml;

import com.belrinex.kantech2in1.objects.KTOperationObject;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ObjectByOwnerXmlHandler extends XmlHandler {
	public enum Key {
		PKDATA, DESCRIPTION, NULL
	}
	
	Key key;
	/**
	 * The row object being filled; key/Value pairs before the first row would call a setter on
	 * null.
	 */
	KTOperationObject door;

	ArrayList<KTOperationObject> doors = new ArrayList<KTOperationObject>();

	String opObjectType;

	public ObjectByOwnerXmlHandler() {
	}
	public ArrayList<KTOperationObject> getObjects() {
		return doors;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		super.startElement(namespaceURI, localName, qName, atts);
		if (localName.equals("SmartLinkDataRow")) {
			door = new KTOperationObject();
		} else if (localName.equals("key")) {
			buff = new StringBuffer("");
			buffering = true;
		} else if (localName.equals("Value")) {
			buff = new StringBuffer("");
			buffering = true;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		super.endElement(namespaceURI, localName, qName);
		if (localName.equals("SmartLinkDataRow")) {
			// Added even when no PKDATA or DESCRIPTION pair was seen, so ids or names may be null.
			doors.add(door);
		} else if (localName.equals("key")) {
			buffering = false;
			if(buff.toString().equals("PKDATA")) {
				key = Key.PKDATA;
			} else if(buff.toString().equals("DESCRIPTION")) {
				key = Key.DESCRIPTION;
			}
		} else if (localName.equals("Value")) {
			buffering = false;
			addCardInfo();
			key = Key.NULL;
		}
	}


	/**
	 * Only the key seen just before this Value counts, since endElement resets key to NULL
	 * afterwards.
	 */
	private void addCardInfo()
	{
		String value = buff.toString();
		if(key == Key.PKDATA) {
			door.setId(value);
		} else if(key == Key.DESCRIPTION) {
			door.setName(value);
		}
	}
}
