/*
 * Builds a list of KTCard summaries from SmartLinkDataRow records. Each row opens a new card.
 * Within a row, a key element's text picks PKDATA, USERNAME, CARDNUMBER or CARDSTATE, and the
 * Value that follows is written to the card's id, user name, card numbers or card state. key
 * returns to NULL after each Value, so a value cannot reuse an earlier key. Cards are appended in
 * document order as their rows close, and getObjects returns the list.
 */
package com.belrinex.kantech2in1.xml;

import com.belrinex.kantech2in1.objects.KTCard;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses a list of cards from key/value data rows.
 */
public class CardsListXmlHandler extends XmlHandler {
    /**
     * Null before the first key element and NULL after each Value; in either state addCardInfo
     * sets nothing.
     */
    Key key;
    /**
     * The row being filled; it is replaced when the next SmartLinkDataRow opens.
     */
    KTCard card;
    ArrayList<KTCard> cards = new ArrayList<KTCard>();

    public ArrayList<KTCard> getObjects() {
        return cards;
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
            card = new KTCard();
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
            // The card is added only once its row closes, after all of its key/value pairs.
            cards.add(card);
        }
        else if(localName.equals("key")  )
        {
            buffering = false;
            // Key names not listed here leave key unchanged, which after a Value is NULL, so their
            // Value is dropped.
            if(buff.toString().equals("PKDATA")) {
                key = Key.PKDATA;
            }
            else if(buff.toString().equals("USERNAME")) {
                key = Key.USERNAME;
            }
            else if(buff.toString().equals("CARDNUMBER")) {
                key = Key.CARDNUMBER;
            }
            else if(buff.toString().equals("CARDSTATE")) {
                key = Key.CARDSTATE;
            }
        }
        else if(localName.equals("Value"))
        {
            buffering = false;
            addCardInfo();
            key = Key.NULL;
        }
    }



    /**
     * Example: key CARDSTATE followed by Value Valid calls setCardState("Valid").
     */
    private void addCardInfo() {
        if(key == Key.PKDATA ) {
            card.setId(buff.toString());
        }
        else if(key == Key.USERNAME) {
            card.setUsername(buff.toString());
        }
        else if(key == Key.CARDNUMBER) {
            // CARDNUMBER is routed to the plural setCardNumbers, not to setCardNumber.
            card.setCardNumbers(buff.toString());
        }
        else if(key == Key.CARDSTATE) {
            card.setCardState(buff.toString());
        }
    }

    /**
     * NULL marks that no key is pending between pairs.
     */
    public enum Key {
        PKDATA ,
        USERNAME,
        CARDNUMBER ,
        CARDSTATE,
        NULL
    }


}
