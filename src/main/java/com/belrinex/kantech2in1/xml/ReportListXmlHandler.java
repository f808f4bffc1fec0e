/*
 * Builds one KTReport per SmartLinkDataRow from its key/value pairs. A key element sets the key
 * field, and the next Value uses it to set either the id or the name, then resets it to NULL. So
 * each value applies only to the key just before it, and a value after an unknown key is dropped.
 */
package com.belrinex.kantech2in1.xml;

import com.belrinex.kantech2in1.objects.KTReport;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses the list of reports from key/value data rows: PKDATA is the id, DESCRIPTION the name.
 */
public class ReportListXmlHandler extends XmlHandler {
    /**
     * Starts as null; the Value branch ignores null and NULL alike.
     */
    Key key;
    KTReport current;
    ArrayList<KTReport> reports = new ArrayList<KTReport>();

    public ArrayList<KTReport> getObjects() {
        return reports;
    }

    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {

        super.startElement(namespaceURI, localName, qName, atts);

        if(localName.equals("SmartLinkDataRow"))
        {
            current = new KTReport();
        }
        else if(localName.equals("key") || localName.equals("Value"))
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
            reports.add(current);
        }
        else if(localName.equals("key"))
        {
            buffering = false;
            // The match is exact and untrimmed, so a key with whitespace around it leaves its
            // value unused.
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
            if(key == Key.PKDATA) {
                current.setId(buff.toString());
            }
            else if(key == Key.DESCRIPTION) {
                current.setName(buff.toString());
            }
            // Reset after each value so that a second Value without its own key does not overwrite
            // the same field.
            key = Key.NULL;
        }
    }

    public enum Key {
        PKDATA,
        DESCRIPTION,
        NULL
    }
}
