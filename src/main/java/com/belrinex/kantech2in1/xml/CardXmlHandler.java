/*
 * Builds one KTCard from the SAX events of a single card document. Plain fields such as user name,
 * card numbers, dates, state, keypad wait, PIN, card type and badging are set on card as their
 * elements close, using text gathered in the inherited buff. Repeated and numbered elements go
 * into the handler's own lists and arrays instead, and endDocument attaches these, so getCard is
 * complete only after parsing ends. isSubLevel, set while a CardSecondaryAccessLevels block is
 * open, decides whether shared names such as GatewaySiteID, AccessLevelID and EndDate fill the
 * card or the current secondary level.
 */
package com.belrinex.kantech2in1.xml;

import com.belrinex.kantech2in1.objects.KTCard;
import com.belrinex.kantech2in1.objects.KTSecondaryAccessLevel;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CardXmlHandler extends XmlHandler {
    /**
     * Created once with the handler, not in startDocument, and filled across the whole document.
     */
    KTCard card = new KTCard();
    /**
     * Receives only GatewaySiteID values seen outside a CardSecondaryAccessLevels block, in
     * document order; accessLevelIDs works the same way for AccessLevelID.
     */
    ArrayList<String> gatewayIDs = new ArrayList<>();
    ArrayList<String> accessLevelIDs = new ArrayList<>();
    /**
     * A capacity of 5 only sizes the storage; the list starts empty, so the EndDateN values are
     * inserted rather than stored into preset slots.
     */
    ArrayList<String> endDates = new ArrayList<>(5);
    /**
     * Holds one inner list per CardSecondaryAccessLevels block, at that block's position.
     */
    ArrayList<ArrayList<KTSecondaryAccessLevel>> secondaryLevels = new ArrayList<>();
    /**
     * The list for the block currently open; aLevel is the level being filled inside that block.
     */
    ArrayList<KTSecondaryAccessLevel> aListSecondaryLevel;
    KTSecondaryAccessLevel aLevel;
    // true while inside a CardSecondaryAccessLevels element
    boolean isSubLevel = false;
    /**
     * Index of the current secondary-level block; it starts at -1 so that the first block opened
     * becomes 0.
     */
    int position = -1;
    /**
     * Slot i is true when CardState(i+1) holds anything other than "Valid"; slots whose element
     * never appears stay false.
     */
    boolean[] cardStateStolenLost = new boolean[5];
    /**
     * Slot i holds the CardInfo(i+1) text; slots with no matching element stay null.
     */
    String[] cardinfos = new String[10];

    public KTCard getCard() {
        return card;
    }

    public void startDocument() throws SAXException {

        super.startDocument();
    }

    public void endDocument() throws SAXException {

        super.endDocument();
        // The collections are handed to the card only here, once every element has been seen;
        // before endDocument the card lacks them.
        card.setGatewayIDs(gatewayIDs);
        card.setAccessLevelIDs(accessLevelIDs);
        card.setSecondaryLevels(secondaryLevels);
        card.setEndDatesOfCardNumbers(endDates);
        card.setCardStateStolenLost(cardStateStolenLost);
        card.setCardInfos(cardinfos);
    }

    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {

        super.startElement(namespaceURI, localName, qName, atts);

        if(localName.equals("UserName")) {
            buff = new StringBuffer("");
            buffering = true;
        }

        else if(localName.equals("CardNumber")) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("CardNumbers")) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("StartDate")) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("UsingEndDate")
                && !isSubLevel) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("EndDate") && !isSubLevel) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("CardState")) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("CardStateAsString")) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("WaitForKeypad")) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("Nip")) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("CardType")) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("Badging")) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("GatewaySiteID")
                && !isSubLevel) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("AccessLevelID")
                && !isSubLevel) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName
                .equals("CardSecondaryAccessLevels")) {
            // Opening a block starts a new list, switches shared names to sub-level handling, and
            // advances position, so blocks are numbered 0, 1, 2 in the order they open.
            aListSecondaryLevel = new ArrayList<>();
            isSubLevel = true;
            position++;
        } else if (localName.equals("CardSecondaryAccessLevel")) {
            // Each CardSecondaryAccessLevel starts a new level, and its child elements set that
            // level's fields until it closes.
            aLevel = new KTSecondaryAccessLevel();
        } else if (localName.equals("GatewaySiteID")
                && isSubLevel) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("AccessLevelID")
                && isSubLevel) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("UseEndDate")
                && isSubLevel) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("EndDate") && isSubLevel) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("ID") && isSubLevel) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("State") && isSubLevel) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("EndDate1")) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("EndDate2")) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("EndDate3")) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("EndDate4")) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("EndDate5")) {
            buff = new StringBuffer("");
            buffering = true;

        } else if (localName.equals("CardState1")) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("CardState2")) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("CardState3")) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("CardState4")) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("CardState5")) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("CardInfo1")) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("CardInfo2")) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("CardInfo3")) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("CardInfo4")) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("CardInfo5")) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("CardInfo6")) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("CardInfo7")) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("CardInfo8")) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("CardInfo9")) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("CardInfo10")) {
            buff = new StringBuffer("");
            buffering = true;
        }
    }

    public void endElement(String namespaceURI, String localName, String qName)
        throws SAXException {

        super.endElement(namespaceURI, localName, qName);
        if(localName.equals("UserName"))
        {
            buffering = false;
            card.setUsername((buff.toString()));
        }
        else if(localName.equals("CardNumber"))
        {
            buffering = false;
            card.setCardNumber(buff.toString());
        }
        else if (localName.equals("CardNumbers")) {
            buffering = false;
            card.setCardNumbers(buff.toString());
        } else if (localName.equals("StartDate")) {
            buffering = false;
            card.setStartDate(buff.toString());
        } else if (localName.equals("UsingEndDate")
                && !isSubLevel) {
            buffering = false;
            // Any text other than TRUE in any letter case, empty text included, gives false.
            if (buff.toString().equalsIgnoreCase("TRUE")) {
                card.setUsingEndDate(true);

            } else {
                card.setUsingEndDate(false);
            }
        } else if (localName.equals("EndDate") && !isSubLevel) {
            buffering = false;
            card.setEndDate(buff.toString());
        } else if (localName.equals("CardState")) {
            buffering = false;
            // CardState is kept as raw text; only the numbered CardState1 to CardState5 are turned
            // into booleans.
            card.setCardState(buff.toString());
        } else if (localName.equals("CardStateAsString")) {
            buffering = false;
            card.setCardStateAsString(buff.toString());
        } else if (localName.equals("WaitForKeypad")) {
            buffering = false;
            if (buff.toString().equalsIgnoreCase("TRUE")) {
                card.setWaitForKeyPad(true);

            } else {
                card.setWaitForKeyPad(false);
            }
        } else if (localName.equals("Nip")) {
            buffering = false;
            card.setNip(buff.toString());
        } else if (localName.equals("CardType")) {
            buffering = false;
            // The CardType text is stored as the card type ID, and the Badging text as the badging
            // ID.
            card.setCardTypeID(buff.toString());
        } else if (localName.equals("Badging")) {
            buffering = false;
            card.setBadgingID(buff.toString());
        } else if (localName.equals("GatewaySiteID")
                && !isSubLevel) {
            buffering = false;
            // Each card-level GatewaySiteID adds an entry, so repeated elements build a list
            // rather than overwrite one another.
            gatewayIDs.add(buff.toString());
        } else if (localName.equals("AccessLevelID")
                && !isSubLevel) {
            buffering = false;
            accessLevelIDs.add(buff.toString());
        } else if (localName.equals("CardSecondaryAccessLevels")) {
            // Closing the block first returns shared names to card-level handling.
            isSubLevel = false;
            // add(index, element) inserts at position. Because blocks are numbered as they open
            // and each one closes before the next opens, this amounts to appending. For example,
            // the second block has position 1, finds one entry already there, and goes to index 1.
            secondaryLevels.add(position, aListSecondaryLevel);

        } else if (localName.equals("CardSecondaryAccessLevel")) {
            // The finished level joins the list of the block that is currently open.
            aListSecondaryLevel.add(aLevel);
        } else if (localName.equals("GatewaySiteID")
                && isSubLevel) {
            buffering = false;
            aLevel.setSiteID(buff.toString());
        } else if (localName.equals("AccessLevelID")
                && isSubLevel) {
            buffering = false;
            aLevel.setAccesslevelID(buff.toString());
        } else if (localName.equals("UseEndDate")
                && isSubLevel) {
            buffering = false;
            // UseEndDate is kept as text here, whereas the card-level UsingEndDate becomes a
            // boolean.
            aLevel.setUseEndDate(buff.toString());
        } else if (localName.equals("EndDate") && isSubLevel) {
            buffering = false;
            aLevel.setEndDate(buff.toString());
        } else if (localName.equals("ID") && isSubLevel) {
            buffering = false;
            aLevel.setId(buff.toString());
        } else if (localName.equals("State") && isSubLevel) {
            buffering = false;
            aLevel.setState(buff.toString());
        } else if (localName.equals("EndDate1")) {
            buffering = false;
            // ArrayList.add(index, ...) throws when index exceeds the current size, so this relies
            // on EndDate1 to EndDate5 arriving in order; each then lands at its number minus one.
            // With EndDate1 and EndDate2 in order, the list is [d1, d2].
            endDates.add(0, (buff.toString()));
        } else if (localName.equals("EndDate2")) {
            buffering = false;
            endDates.add(1, (buff.toString()));
        } else if (localName.equals("EndDate3")) {
            buffering = false;
            endDates.add(2, (buff.toString()));
        } else if (localName.equals("EndDate4")) {
            buffering = false;
            endDates.add(3, (buff.toString()));
        } else if (localName.equals("EndDate5")) {
            buffering = false;
            endDates.add(4, (buff.toString()));
        } else if (localName.equals("CardState1")) {
            buffering = false;
            // Example: "valid" or "VALID" gives false, while "Lost" or empty text gives true.
            if (buff.toString().equalsIgnoreCase("Valid")) {
                cardStateStolenLost[0] = false;
            } else {
                cardStateStolenLost[0] = true;
            }
        } else if (localName.equals("CardState2")) {
            buffering = false;
            if (buff.toString().equalsIgnoreCase("Valid")) {
                cardStateStolenLost[1] = false;

            } else {
                cardStateStolenLost[1] = true;
            }
        } else if (localName.equals("CardState3")) {
            buffering = false;
            if (buff.toString().equalsIgnoreCase("Valid")) {
                cardStateStolenLost[2] = false;
            } else {
                cardStateStolenLost[2] = true;
            }
        } else if (localName.equals("CardState4")) {
            buffering = false;
            if (buff.toString().equalsIgnoreCase("Valid")) {
                cardStateStolenLost[3] = false;
            } else {
                cardStateStolenLost[3] = true;
            }
        } else if (localName.equals("CardState5")) {
            buffering = false;
            if (buff.toString().equalsIgnoreCase("Valid")) {
                cardStateStolenLost[4] = false;
            } else {
                cardStateStolenLost[4] = true;
            }
        } else if (localName.equals("CardInfo1")) {
            buffering = false;
            // Each CardInfoN goes to slot N-1; a repeated element overwrites the earlier text.
            cardinfos[0] = (buff.toString());
        } else if (localName.equals("CardInfo2")) {
            buffering = false;
            cardinfos[1] = (buff.toString());
        } else if (localName.equals("CardInfo3")) {
            buffering = false;
            cardinfos[2] = (buff.toString());
        } else if (localName.equals("CardInfo4")) {
            buffering = false;
            cardinfos[3] = (buff.toString());
        } else if (localName.equals("CardInfo5")) {
            buffering = false;
            cardinfos[4] = (buff.toString());
        } else if (localName.equals("CardInfo6")) {
            buffering = false;
            cardinfos[5] = (buff.toString());
        } else if (localName.equals("CardInfo7")) {
            buffering = false;
            cardinfos[6] = (buff.toString());
        } else if (localName.equals("CardInfo8")) {
            buffering = false;
            cardinfos[7] = (buff.toString());
        } else if (localName.equals("CardInfo9")) {
            buffering = false;
            cardinfos[8] = (buff.toString());
        } else if (localName.equals("CardInfo10")) {
            buffering = false;
            cardinfos[9] = (buff.toString());
        }
    }
}
