/*
 * Builds a list of KTAccessLevel objects from a SAX event stream. Each
 * LightComponentOfAccessLevel_PSiM4RF8 or LightComponentOfAccessLevel element opens a new object.
 * Its ID, Description and Value children fill that object, and its closing tag appends the object
 * to objects. Text is captured through the inherited buff and buffering fields: startElement sets
 * up a new buff, and endElement passes buff.toString() to the matching setter. Call getObjects
 * once parsing has finished.
 */
package com.belrinex.kantech2in1.xml;

import com.belrinex.kantech2in1.objects.KTAccessLevel;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses a list of access levels.
 */
public class AccessLevelListXmlHandler extends XmlHandler {
    /**
     * The object currently being filled; it is replaced at each container start, so ID,
     * Description and Value go to whichever object was created last.
     */
    KTAccessLevel object;
    /**
     * Grows across the whole parse in document order and is never cleared, so reusing the handler
     * adds to the same list.
     */
    ArrayList<KTAccessLevel> objects = new ArrayList<KTAccessLevel>();

    public ArrayList<KTAccessLevel> getObjects() {
        return objects;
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

        // Both container names are handled the same way.
        if(localName.equals("LightComponentOfAccessLevel_PSiM4RF8") ||
                localName.equals("LightComponentOfAccessLevel"))
        {
            object = new KTAccessLevel();
        }
        else if(localName.equals("ID")) {
            // A new buff for each text element means endElement reads only this element's own
            // text.
            buff = new StringBuffer("");
            buffering = true;
        }
        else if(localName.equals("Description")) {
            buff = new StringBuffer("");
            buffering = true;
        }
        else if(localName.equals("Value")) {
            buff = new StringBuffer("");
            buffering = true;
        }
    }

    public void endElement(String namespaceURI, String localName, String qName)
        throws SAXException {

        super.endElement(namespaceURI, localName, qName);

        if(localName.equals("LightComponentOfAccessLevel_PSiM4RF8") ||
                localName.equals("LightComponentOfAccessLevel"))
        {
            // The object is added only when its container closes, after its children have set its
            // fields.
            objects.add(object);
        }
        else if(localName.equals("ID")) {
            buffering = false;
            object.setId(buff.toString());
        }
        else if(localName.equals("Description")) {
            buffering = false;
            object.setName(buff.toString());
        }
        else if(localName.equals("Value")) {
            buffering = false;
            // Value becomes the secondary name, while Description becomes the name.
            object.setSecondaryName(buff.toString());
        }
    }
}
