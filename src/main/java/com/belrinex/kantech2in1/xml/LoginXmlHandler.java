/*
 * Reads a login response and copies its results into the shared static fields of StaticDatas.
 * SessionKey, ENHANCESCHEDULE and CardRight are published as soon as each element closes. The ten
 * LABELCARDINFO labels are gathered in a local array and published only in endDocument. If parsing
 * stops early, the session data may already be updated while the labels stay as they were.
 */
package com.belrinex.kantech2in1.xml;

import android.util.Log;

import com.belrinex.kantech2in1.StaticDatas;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LoginXmlHandler extends XmlHandler {
	/**
	 * The static length is set before any instance exists, so this array always has 10 slots.
	 * Labels missing from the response stay null.
	 */
	String[] cardinfoTitles = new String[CARDINFO_LENGTH];
	static int CARDINFO_LENGTH = 10;


	public LoginXmlHandler() {
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		// The whole array is published at once, which replaces any earlier label array.
		StaticDatas.cardinfoTitles = cardinfoTitles;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		super.startElement(namespaceURI, localName, qName, atts);
		if (localName.equals("SessionKey")) {
			buff = new StringBuffer("");
			buffering = true;
		} else if (localName.equals("ENHANCESCHEDULE")) {
			buff = new StringBuffer("");
			buffering = true;
		} else if (localName.equals("LABELCARDINFO1") || localName.equals("LABELCARDINFO2") || localName.equals("LABELCARDINFO3") || localName.equals("LABELCARDINFO4") || localName.equals("LABELCARDINFO5") || localName.equals("LABELCARDINFO6") || localName.equals("LABELCARDINFO7")
				|| localName.equals("LABELCARDINFO8") || localName.equals("LABELCARDINFO9") || localName.equals("LABELCARDINFO10")) {
			buff = new StringBuffer("");
			buffering = true;
		} else if (localName.equals("CardRight")) {
			buff = new StringBuffer("");
			buffering = true;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		super.endElement(namespaceURI, localName, qName);
		if (localName.equals("SessionKey")) {
			buffering = false;
			StaticDatas.SessionKey = buff.toString();
		} else if (localName.equals("ENHANCESCHEDULE")) {
			buffering = false;
			// Only the exact text "True" gives true; "true" or "TRUE" give false.
			StaticDatas.extendableSchedule  = buff.toString().equals("True") ? true : false;
		} else if (localName.equals("LABELCARDINFO1")) {
			buffering = false;
			// LABELCARDINFOn goes into slot n-1; for example, LABELCARDINFO10 goes into index 9.
			cardinfoTitles[0] = buff.toString();
		} else if (localName.equals("LABELCARDINFO2")) {
			buffering = false;
			cardinfoTitles[1] = buff.toString();
		} else if (localName.equals("LABELCARDINFO3")) {
			buffering = false;
			cardinfoTitles[2] = buff.toString();
		} else if (localName.equals("LABELCARDINFO4")) {
			buffering = false;
			cardinfoTitles[3] = buff.toString();
		} else if (localName.equals("LABELCARDINFO5")) {
			buffering = false;
			cardinfoTitles[4] = buff.toString();
		} else if (localName.equals("LABELCARDINFO6")) {
			buffering = false;
			cardinfoTitles[5] = buff.toString();
		} else if (localName.equals("LABELCARDINFO7")) {
			buffering = false;
			cardinfoTitles[6] = buff.toString();
		} else if (localName.equals("LABELCARDINFO8")) {
			buffering = false;
			cardinfoTitles[7] = buff.toString();
		} else if (localName.equals("LABELCARDINFO9")) {
			buffering = false;
			cardinfoTitles[8] = buff.toString();
		} else if (localName.equals("LABELCARDINFO10")) {
			buffering = false;
			cardinfoTitles[9] = buff.toString();
		} else if (localName.equals("CardRight")) {
			buffering = false;
			// The value is stored upper-cased, so code that reads it should compare against
			// upper-case text.
			StaticDatas.CardRight = buff.toString().toUpperCase();
			Log.d(TAG, StaticDatas.CardRight);
		}
	}
}
