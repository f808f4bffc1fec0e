/*
 * Builds a list of KTSchedule objects from the schedule elements under either of two element
 * names. The text of ID, Description and Value sets the id, name and second name of whichever
 * schedule was opened last. Each schedule is added to the list when its element closes.
 */
package com.belrinex.kantech2in1.xml;

import com.belrinex.kantech2in1.objects.KTSchedule;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ScheduleListXmlHandler extends XmlHandler {
	KTSchedule schedule;

	ArrayList<KTSchedule> schedules = new ArrayList<KTSchedule>();

	public ScheduleListXmlHandler() {
	}
	public ArrayList<KTSchedule> getSchedules() {
		return schedules;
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
		// Both element names are handled the same way; each opening creates a new schedule.
		if (localName.equals("LightComponentOfSchedule_PSiM4RF8") || localName.equals("LightComponentOfSchedule")) {
			schedule = new KTSchedule();
		} else if (localName.equals("ID")) {
			buff = new StringBuffer("");
			buffering = true;
		} else if (localName.equals("Description")) {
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
		// A schedule is added even if some of its child fields were missing.
		if (localName.equals("LightComponentOfSchedule_PSiM4RF8") || localName.equals("LightComponentOfSchedule")) {
			schedules.add(schedule);
		} else if (localName.equals("ID")) {
			buffering = false;
			schedule.setId(buff.toString());
		} else if (localName.equals("Description")) {
			buffering = false;
			schedule.setName(buff.toString());
		} else if (localName.equals("Value")) {
			buffering = false;
			schedule.setSecondName(buff.toString());
		}
	}
}
