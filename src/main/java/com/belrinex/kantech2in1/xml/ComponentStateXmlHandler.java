/*
 * Parses a response made of key/Value element pairs and writes each recognised value into the one
 * operation object passed to the constructor. endElement turns the text of each key element into a
 * Key, and the next Value's text is then applied by addCardInfo. addCardInfo picks the setter from
 * that Key and from the object type string. Key is reset to NULL after every Value, so a value is
 * used only if a recognised key came just before it. The caller reads the updated object back
 * through getCurObject.
 */
package com.belrinex.kantech2in1.xml;

import android.util.Log;

import com.belrinex.kantech2in1.objects.KTDoor;
import com.belrinex.kantech2in1.objects.KTElevator;
import com.belrinex.kantech2in1.objects.KTInput;
import com.belrinex.kantech2in1.objects.KTOperationObject;
import com.belrinex.kantech2in1.objects.KTRelay;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ComponentStateXmlHandler extends XmlHandler {
	public enum Key {
		OPENSTATE, LOCKSTATE, REDEARDISABLE, SUPERVISION, DOOREXIST, RELAYEXIST, INPUTEXIST, STATE, NULL
	}
	
	/**
	 * The field pairing each key with its Value; it starts as null and becomes Key.NULL after each
	 * Value, and addCardInfo ignores both.
	 */
	Key key;
	int openstate;
	int lockstate;
	int readerenable;
	
	/**
	 * Changed in place by addCardInfo; its runtime class must fit the casts chosen by
	 * opObjectType, or a ClassCastException ends parsing.
	 */
	KTOperationObject curObject;
	String opObjectType;

	int supervision;
	int activiation;


	public ComponentStateXmlHandler(String objecttype, KTOperationObject object) {
		opObjectType = objecttype;
		curObject = object;
	}
	public KTOperationObject getCurObject() {
		return curObject;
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
		if (localName.equals("key")) {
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
		// Key names are matched case-sensitively; unknown names leave key as it was, which after a
		// Value is NULL.
		if (localName.equals("key")) {
			buffering = false;
			if(buff.toString().equals("LOCKSTATE")) {
				key = Key.LOCKSTATE;
			} else if(buff.toString().equals("OPENSTATE")) {
				key = Key.OPENSTATE;
			} else if(buff.toString().equals("READERDISABLE")) {
				// The READERDISABLE text maps to the constant spelled REDEARDISABLE.
				key = Key.REDEARDISABLE;
			} else if(buff.toString().equals("SUPERVISION")) {
				key = Key.SUPERVISION;
			} else if(buff.toString().equals("DOOREXIST")) {
				key = Key.DOOREXIST;
			} else if(buff.toString().equals("RELAYEXIST")) {
				key = Key.RELAYEXIST;
			} else if(buff.toString().equals("INPUTEXIST")) {
				key = Key.INPUTEXIST;
			} else if(buff.toString().equals("STATE")) {
				key = Key.STATE;
			}
		} else if (localName.equals("Value")) {
			buffering = false;
			addCardInfo();
			key = Key.NULL;
		}
	}


	/**
	 * Value texts are compared case-insensitively. Unmatched lock texts leave the status
	 * unchanged; the other branches fall back to a default value.
	 */
	private void addCardInfo()
	{
		String value = buff.toString();
		if(key == Key.LOCKSTATE) {
			// Elevators take the KTDoor casts here as well, so an elevator object must also be a
			// KTDoor.
			if(
					opObjectType.equalsIgnoreCase("door") ||
					opObjectType.equalsIgnoreCase("elevator")) {
				// LOCK gives 0, UNLOCKOPERATOR 1, UNLOCKSCHEDULE 2 and ONETIMEACCESS 3.
				if(value.equalsIgnoreCase("LOCK")) {
					((KTDoor)curObject).setLockStatus(0);
				} else if(value.equalsIgnoreCase("UNLOCKOPERATOR")) {
					((KTDoor)curObject).setLockStatus(1);
				} else if(value.equalsIgnoreCase("UNLOCKSCHEDULE")) {
					((KTDoor)curObject).setLockStatus(2);
				} else if(value.equalsIgnoreCase("ONETIMEACCESS")) {
					((KTDoor)curObject).setLockStatus(3);
				}
			}
		} else if(key == Key.OPENSTATE) {
			if(
					opObjectType.equalsIgnoreCase("door") ||
					opObjectType.equalsIgnoreCase("elevator")) {
				if(value.equalsIgnoreCase("CLOSE")) {
					((KTDoor)curObject).setOpenStatus(0);
				} else {
					((KTDoor)curObject).setOpenStatus(1);
				}
			}
		} else if(key == Key.REDEARDISABLE) {
			if(
					opObjectType.equalsIgnoreCase("door") ||
					opObjectType.equalsIgnoreCase("elevator")) {
				// The meaning is inverted: a disable flag of NO gives setReader(1), and anything
				// else, such as YES, gives 0.
				if(value.equalsIgnoreCase("NO")) {
					((KTDoor)curObject).setReader(1);
				} else {
					((KTDoor)curObject).setReader(0);
				}
			}
		} else if(key == Key.SUPERVISION) {
			if(opObjectType.equalsIgnoreCase("input")) {
				((KTInput)curObject).setSupervision(value);
			}
		} else if(key == Key.STATE) {
			// Inputs store the raw text. Relays get 0 only for DEACTIVATE and 1 for any other
			// text.
			if(opObjectType.equalsIgnoreCase("input")) {
				((KTInput)curObject).setState(value);
				Log.e("add info", "state " + value);
			} else if(opObjectType.equalsIgnoreCase("relay")) {
				if(value.equalsIgnoreCase("DEACTIVATE")) {
					((KTRelay)curObject).setActive(0);
				} else {
					((KTRelay)curObject).setActive(1);
				}
			}
		} else if(key == Key.DOOREXIST) {
			if(opObjectType.equalsIgnoreCase("door")) {
				if(value.equalsIgnoreCase("YES")) {
					((KTDoor)curObject).setExist(true);
				} else {
					((KTDoor)curObject).setExist(false);
				}
			} else if(opObjectType.equalsIgnoreCase("elevator")) {
				if(value.equalsIgnoreCase("YES")) {
					((KTElevator)curObject).setExist(true);
				} else {
					((KTElevator)curObject).setExist(false);
				}
			}
		} else if(key == Key.RELAYEXIST) {
			if(opObjectType.equalsIgnoreCase("relay")) {
				if(value.equalsIgnoreCase("YES")) {
					((KTRelay)curObject).setExist(true);
				} else {
					((KTRelay)curObject).setExist(false);
				}
			}
		} else if(key == Key.INPUTEXIST) {
			if(opObjectType.equalsIgnoreCase("input")) {
				if(value.equalsIgnoreCase("YES")) {
					((KTInput)curObject).setExist(true);
				} else {
					((KTInput)curObject).setExist(false);
				}
			}
		}
	}
}
