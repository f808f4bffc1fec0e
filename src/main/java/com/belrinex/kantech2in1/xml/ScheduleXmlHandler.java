/*
 * Parses a single schedule document into one KTSchedule, including its list of time intervals.
 * startDocument creates a new schedule, so each parse starts from a blank result. Each
 * ScheduleInterval opens a new KTInterval with fresh day and holiday flag arrays. The flag
 * elements fill these arrays, and when the interval closes they are attached and the interval is
 * added to the list. The list itself is created when Intervals opens and is attached to the
 * schedule only when Intervals closes.
 */
package com.belrinex.kantech2in1.xml;

import com.belrinex.kantech2in1.objects.KTInterval;
import com.belrinex.kantech2in1.objects.KTSchedule;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ScheduleXmlHandler extends XmlHandler {
	KTSchedule object;
	KTInterval item;

	/**
	 * Seven day flags, with Monday at 0 and Sunday at 6; flags absent from the XML stay false.
	 */
	boolean days[];
	/**
	 * Four holiday flags, with Holiday1 at index 0 through Holiday4 at index 3.
	 */
	boolean holidays[];

	/**
	 * Created anew on each Intervals element, so a ScheduleInterval seen before any Intervals
	 * element would add to null.
	 */
	ArrayList<KTInterval> items;

	public ScheduleXmlHandler() {
	}
	public KTSchedule getObject() {
		return object;
	}

	@Override
	public void startDocument() throws SAXException {
		// Created here rather than in the constructor, so a handler reused for a second document
		// does not mix in the first schedule's data.
		object = new KTSchedule();
		super.startDocument();
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		super.startElement(namespaceURI, localName, qName, atts);
		if (localName.equals("Intervals")) {
			items = new ArrayList<KTInterval>();
		} else if (localName.equals("ScheduleInterval")) {
			item = new KTInterval();
			// New arrays for each interval, so intervals never share flag arrays; every slot
			// starts false.
			days = new boolean[7];
			holidays = new boolean[4];
		} else if (localName.equals("PrimaryName")) {
			buff = new StringBuffer("");
			buffering = true;
		} else if (localName.equals("SecondaryName")) {
			buff = new StringBuffer("");
			buffering = true;
		} else if (localName.equals("GatewaySiteID")) {
			buff = new StringBuffer("");
			buffering = true;
		} else if (localName.equals("ID")) {
			buff = new StringBuffer("");
			buffering = true;
		} else if (localName.equals("IntervalID")) {
			buff = new StringBuffer("");
			buffering = true;
		} else if (localName.equals("StartTime")) {
			buff = new StringBuffer("");
			buffering = true;
		} else if (localName.equals("EndTime")) {
			buff = new StringBuffer("");
			buffering = true;
		} else if (localName.equals("Monday")) {
			buff = new StringBuffer("");
			buffering = true;
		} else if (localName.equals("Tuesday")) {
			buff = new StringBuffer("");
			buffering = true;
		} else if (localName.equals("Wednesday")) {
			buff = new StringBuffer("");
			buffering = true;
		} else if (localName.equals("Thursday")) {
			buff = new StringBuffer("");
			buffering = true;
		} else if (localName.equals("Friday")) {
			buff = new StringBuffer("");
			buffering = true;
		} else if (localName.equals("Saturday")) {
			buff = new StringBuffer("");
			buffering = true;
		} else if (localName.equals("Sunday")) {
			buff = new StringBuffer("");
			buffering = true;
		} else if (localName.equals("Holiday1")) {
			buff = new StringBuffer("");
			buffering = true;
		} else if (localName.equals("Holiday2")) {
			buff = new StringBuffer("");
			buffering = true;
		} else if (localName.equals("Holiday3")) {
			buff = new StringBuffer("");
			buffering = true;
		} else if (localName.equals("Holiday4")) {
			buff = new StringBuffer("");
			buffering = true;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		super.endElement(namespaceURI, localName, qName);
		if (localName.equals("Intervals")) {
			// Intervals are attached only here, so a schedule with no Intervals element keeps
			// whatever default list KTSchedule has.
			object.setListIntervals(items);
		} else if (localName.equals("ScheduleInterval")) {
			item.setDays(days);
			item.setHolidays(holidays);
			items.add(item);
		} else if (localName.equals("PrimaryName")) {
			buffering = false;
			object.setName(buff.toString());
		} else if (localName.equals("SecondaryName")) {
			buffering = false;
			object.setSecondName(buff.toString());
		} else if (localName.equals("GatewaySiteID")) {
			buffering = false;
			object.setGatewayID(buff.toString());
		} else if (localName.equals("ID")) {
			buffering = false;
			object.setId(buff.toString());
		} else if (localName.equals("IntervalID")) {
			buffering = false;
			item.setIntervalID(buff.toString());
		} else if (localName.equals("StartTime")) {
			buffering = false;
			item.setStartTime(buff.toString());
		} else if (localName.equals("EndTime")) {
			buffering = false;
			item.setEndTime(buff.toString());
		} else if (localName.equals("Monday")) {
			buffering = false;
			// The test ignores case: "True" or "TRUE" give true, while any other text, such as "1"
			// or an empty element, gives false.
			days[0] = buff.toString().equalsIgnoreCase("True") ? true : false;
		} else if (localName.equals("Tuesday")) {
			buffering = false;
			days[1] = buff.toString().equalsIgnoreCase("True") ? true : false;
		} else if (localName.equals("Wednesday")) {
			buffering = false;
			days[2] = buff.toString().equalsIgnoreCase("True") ? true : false;
		} else if (localName.equals("Thursday")) {
			buffering = false;
			days[3] = buff.toString().equalsIgnoreCase("True") ? true : false;
		} else if (localName.equals("Friday")) {
			buffering = false;
			days[4] = buff.toString().equalsIgnoreCase("True") ? true : false;
		} else if (localName.equals("Saturday")) {
			buffering = false;
			days[5] = buff.toString().equalsIgnoreCase("True") ? true : false;
		} else if (localName.equals("Sunday")) {
			buffering = false;
			days[6] = buff.toString().equalsIgnoreCase("True") ? true : false;
		} else if (localName.equals("Holiday1")) {
			buffering = false;
			holidays[0] = buff.toString().equalsIgnoreCase("True") ? true : false;
		} else if (localName.equals("Holiday2")) {
			buffering = false;
			holidays[1] = buff.toString().equalsIgnoreCase("True") ? true : false;
		} else if (localName.equals("Holiday3")) {
			buffering = false;
			holidays[2] = buff.toString().equalsIgnoreCase("True") ? true : false;
		} else if (localName.equals("Holiday4")) {
			buffering = false;
			// The holiday flags use the same case-insensitive "True" rule as the day flags.
			holidays[3] = buff.toString().equalsIgnoreCase("True") ? true : false;
		}
	}
}
