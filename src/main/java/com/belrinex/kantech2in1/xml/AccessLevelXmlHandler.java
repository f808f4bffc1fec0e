/*
 * Builds one KTAccessLevel, with its items, from a SAX event stream. startDocument creates the
 * object already marked modifiable, and element events then fill in its names and its item list.
 * Text-bearing elements set up a new inherited buff when they start and read it back when they
 * end. AccessLevelItems creates the item list, and each AccessLevelItem creates an item that its
 * FloorGroupID, DoorID and ScheduleID children fill before it is appended. Read the result with
 * getObject after parsing.
 */
package com.belrinex.kantech2in1.xml;

import com.belrinex.kantech2in1.objects.KTAccessLevel;
import com.belrinex.kantech2in1.objects.KTAccessLevelItem;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses a single access level with its items.
 */
public class AccessLevelXmlHandler extends XmlHandler {
    /**
     * Created afresh in startDocument, so each parsed document yields a new object.
     */
    KTAccessLevel object;
    KTAccessLevelItem item;
    /**
     * Created only when AccessLevelItems opens, so AccessLevelItem elements are expected inside
     * that element.
     */
    ArrayList<KTAccessLevelItem> items;

    public KTAccessLevel getObject() {
        return object;
    }

    public void startDocument() throws SAXException {
        super.startDocument();
        object = new KTAccessLevel();
        // Modifiable is the default; only an AllSchedule element turns it off.
        object.setModifiable(true);
    }

    public void endDocument() throws SAXException {
        super.endDocument();
    }

    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {

        super.startElement(namespaceURI, localName, qName, atts);

        if(localName.equals("PrimaryName"))
        {
            buff = new StringBuffer("");
            buffering = true;
        }
        else if(localName.equals("SecondaryName"))
        {
            buff = new StringBuffer("");
            buffering = true;
        }
        else if(localName.equals("AllSchedule"))
        {
            // The text is buffered but never read; only the element's presence matters.
            buff = new StringBuffer("");
            buffering = true;
        }
        else if(localName.equals("AccessLevelItems"))
        {
            // A new list per AccessLevelItems element; a second such element would start over with
            // an empty list.
            items = new ArrayList<KTAccessLevelItem>();
        }
        else if(localName.equals("AccessLevelItem"))
        {
            item = new KTAccessLevelItem();
        }
        else if(localName.equals("FloorGroupID"))
        {
            buff = new StringBuffer("");
            buffering = true;
        }
        else if(localName.equals("DoorID"))
        {
            buff = new StringBuffer("");
            buffering = true;
        }
        else if(localName.equals("ScheduleID"))
        {
            buff = new StringBuffer("");
            buffering = true;
        }
    }

    public void endElement(String namespaceURI, String localName, String qName)
        throws SAXException {

        super.endElement(namespaceURI, localName, qName);

        if(localName.equals("PrimaryName"))
        {
            buffering = false;
            object.setName(buff.toString());
        }
        else if(localName.equals("SecondaryName"))
        {
            buffering = false;
            object.setSecondaryName(buff.toString());
        }
        else if(localName.equals("AllSchedule"))
        {
            buffering = false;
            // Any AllSchedule element, even an empty one, marks the level as not modifiable.
            object.setModifiable(false);
        }
        else if(localName.equals("AccessLevelItems"))
        {
            // Passes the list built since AccessLevelItems opened; an element with no items gives
            // an empty list.
            object.setListItems(items);
        }
        else if(localName.equals("AccessLevelItem"))
        {
            // The item is appended when it closes, after its child IDs have been set.
            items.add(item);
        }
        else if(localName.equals("FloorGroupID"))
        {
            buffering = false;
            item.setFloorGroupID(buff.toString());
        }
        else if(localName.equals("DoorID"))
        {
            buffering = false;
            item.setDoorID(buff.toString());
        }
        else if(localName.equals("ScheduleID"))
        {
            buffering = false;
            // ScheduleID goes through setShceduleID.
            item.setShceduleID(buff.toString());
        }
    }
}
