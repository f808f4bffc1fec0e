/*
 * Turns SmartLinkDataRow records into a list of KTBadge objects. Each row holds key and Value
 * elements in pairs. The key text selects a Key constant, and that constant routes the following
 * Value text to the badge's ID or name. key is reset to NULL after every Value, so each Value uses
 * only the key just before it. Each row is appended to badges when it closes, and getObjects
 * returns that list.
 */
package com.belrinex.kantech2in1.xml;

import com.belrinex.kantech2in1.objects.KTBadge;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses a list of badges from key/value data rows.
 */
public class BadgeXmlHandler extends XmlHandler {
    /**
     * Null before the first key and NULL after each Value; neither matches a case in addCardInfo,
     * so a value with no recognised key is dropped.
     */
    Key key;
    KTBadge current;
    ArrayList<KTBadge> badges = new ArrayList<KTBadge>();

    public ArrayList<KTBadge> getObjects() {
        return badges;
    }

    public void startDocument() throws SAXException {
        super.startDocument();
    }

    public void endDocument() throws SAXException {
        super.endDocument();
    }

    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {

        super.startElement(namespaceURI, localName, qName, atts);

        if(localName.equals("SmartLinkDataRow"))
        {
            // Each row starts a new badge; key/value pairs fill it until the row closes.
            current = new KTBadge();
        }
        else if(localName.equals("key"))
        {
            buff = new StringBuffer("");
            buffering = true;
        }
        else if(localName.equals("Value"))
        {
            buff = new StringBuffer("");
            buffering = true;
        }

    }

    public void endElement(String namespaceURI, String localName, String qName)
        throws SAXException {

        super.endElement(namespaceURI, localName, qName);
        if(localName.equals("SmartLinkDataRow"))
        {
            buffering = false;
            badges.add(current);
        }
        else if(localName.equals("key"))
        {
            buffering = false;
            // The match is exact and case-sensitive; any other key text leaves key as it was,
            // which after a Value is NULL.
            if(buff.toString().equals("PKDATA")) {
                key = Key.PKDATA;
            }
            else if(buff.toString().equals("DESCRIPTION")) {
                key = Key.DESCRIPTION;
            }
        }
        else if(localName.equals("Value"))
        {
            buffering = false;
            addCardInfo();
            key = Key.NULL;
        }
    }

    private void addCardInfo() {
        // Example: key PKDATA followed by Value 1024 sets badge ID "1024"; key DESCRIPTION
        // followed by Value Lobby sets the name "Lobby".
        if(key == Key.PKDATA ) {
            current.setBadgeID(buff.toString());
        }
        else if(key == Key.DESCRIPTION) {
            current.setName(buff.toString());
        }
    }

    /**
     * NULL marks that no key is pending.
     */
    public enum Key {
        PKDATA,
        DESCRIPTION,
        NULL
    }
}
