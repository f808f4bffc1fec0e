/*
 * Reads SmartLinkDataRow records into KTCardType objects. Within a row, each key element's text
 * picks a Key constant. The next Value element's text is then written to the card type ID for
 * PKDATA or to the name for DESCRIPTION; other keys are ignored. The key goes back to NULL after
 * each Value. Each row's object is added to types when the row closes, and getObjects returns the
 * whole list.
 */
package com.belrinex.kantech2in1.xml;

import com.belrinex.kantech2in1.objects.KTCardType;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses a list of card types from key/value data rows.
 */
public class CardTypeXmlHandler extends XmlHandler {
    /**
     * Null before the first key and NULL after each Value; both leave addCardInfo doing nothing.
     */
    Key key;
    KTCardType current;
    ArrayList<KTCardType> types = new ArrayList<KTCardType>();

    public ArrayList<KTCardType> getObjects() {
        return types;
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
            current = new KTCardType();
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
            types.add(current);
        }
        else if(localName.equals("key") )
        {
            buffering = false;
            // The comparison is exact: "pkdata" would not match, and the following Value would be
            // skipped.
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
            // Resetting the key here stops a Value that has no key of its own from reusing the
            // previous one.
            key = Key.NULL;
        }
    }

    /**
     * Called after the Value element has closed, so buff holds that Value's complete text.
     */
    private void addCardInfo() {
        if(key == Key.PKDATA ) {
            current.setCardTypeID(buff.toString());
        }
        else if(key == Key.DESCRIPTION) {
            current.setName(buff.toString());
        }
    }

    public enum Key {
        PKDATA,
        DESCRIPTION,
        NULL
    }
}
