/*
 * Builds a list of KTEvent objects, one for each SmartLinkDataRow element, from the key/Value
 * pairs inside it. A key's text picks which event field the following Value fills, and key becomes
 * NULL again after each Value. The finished event is added to the list when its row closes.
 */
package com.belrinex.kantech2in1.xml;

import com.belrinex.kantech2in1.objects.KTEvent;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class EventsListXmlHandler extends XmlHandler {
	public enum Key {
		EVENTCOLORTYPE, EVENTDATE, EVENTDESCRIPTION, EVENTFIRSTELEMENT, EVENTSECONDELEMENT, EVENTTHIRDELEMENT, EVENTFOURTHELEMENT, NULL
	}
	
	Key key;
	/**
	 * Set when a row starts. A key/Value pair before the first row would call a setter on null.
	 */
	KTEvent event;

	/**
	 * getObjects returns this list itself, so the caller sees later additions.
	 */
	ArrayList<KTEvent> events = new ArrayList<KTEvent>();


	public EventsListXmlHandler() {
	}
	public ArrayList<KTEvent> getObjects() {
		return events;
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
			event = new KTEvent();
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
			buffering = false;
			events.add(event);
		} else if (localName.equals("key")) {
			buffering = false;
			// The short codes map as follows: CLT is color, DT is date, ETXT is description, and
			// P1TXT to P4TXT are the four element texts.
			if(buff.toString().equals("CLT")) {
				key = Key.EVENTCOLORTYPE;
			} else if(buff.toString().equals("DT")) {
				key = Key.EVENTDATE;
			} else if(buff.toString().equals("ETXT")) {
				key = Key.EVENTDESCRIPTION;
			} else if(buff.toString().equals("P1TXT")) {
				key = Key.EVENTFIRSTELEMENT;
			} else if(buff.toString().equals("P2TXT")) {
				key = Key.EVENTSECONDELEMENT;
			} else if(buff.toString().equals("P3TXT")) {
				key = Key.EVENTTHIRDELEMENT;
			} else if(buff.toString().equals("P4TXT")) {
				key = Key.EVENTFOURTHELEMENT;
			}
		} else if (localName.equals("Value")) {
			buffering = false;
			addEventInfo();
			key = Key.NULL;
		}
	}


	/**
	 * The buffer text is stored unchanged. A Value with no recognised key is dropped.
	 */
	private void addEventInfo()
	{
		if(key == Key.EVENTCOLORTYPE) {
			event.setColor(buff.toString());
		} else if(key == Key.EVENTDATE) {
			event.setDate(buff.toString());
		} else if(key == Key.EVENTDESCRIPTION) {
			event.setDescription(buff.toString());
		} else if(key == Key.EVENTFIRSTELEMENT) {
			event.setFirstElement(buff.toString());
		} else if(key == Key.EVENTSECONDELEMENT) {
			event.setSecondElement(buff.toString());
		} else if(key == Key.EVENTTHIRDELEMENT) {
			event.setThirdElement(buff.toString());
		} else if(key == Key.EVENTFOURTHELEMENT) {
			event.setFourthElement(buff.toString());
		}
	}
}
