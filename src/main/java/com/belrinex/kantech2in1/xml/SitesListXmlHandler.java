/*
 * Builds a list of KTSite objects from streamed XML. A start tag named LightComponentOfSite or
 * LightComponentOfSite_PSiM4RF8 creates a new site, and the matching end tag appends it to the
 * list. Text inside ID, Description and Object tags is collected in the inherited buffer and
 * stored on the current site when each tag closes. A site tag must therefore open before any of
 * these child tags close.
 */
package com.belrinex.kantech2in1.xml;

import com.belrinex.kantech2in1.objects.KTSite;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SitesListXmlHandler extends XmlHandler
{
	/**
	 * The site being filled; each site start tag replaces it.
	 */
	KTSite object;
	ArrayList<KTSite> objects = new ArrayList<KTSite>();

	public ArrayList<KTSite> getObjects()
	{
		return objects;
	}

	public SitesListXmlHandler()
	{
	}

	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();
	}

	@Override
	public void endDocument() throws SAXException
	{
		super.endDocument();
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes atts) throws SAXException
	{
		super.startElement(uri, localName, name, atts);
		if (localName.equals("LightComponentOfSite_PSiM4RF8") || localName.equals("LightComponentOfSite"))
			object = new KTSite();
		else if (localName.equals("ID"))
		{
			// A fresh buffer keeps text from the previous field out of this one.
			buff = new StringBuffer("");
			buffering = true;
		} else if (localName.equals("Description"))
		{
			buff = new StringBuffer("");
			buffering = true;
		} else if (localName.equals("Object"))
		{
			buff = new StringBuffer("");
			buffering = true;
		}
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException
	{
		super.endElement(uri, localName, name);
		if (localName.equals("LightComponentOfSite_PSiM4RF8") || localName.equals("LightComponentOfSite"))
			objects.add(object);
		else if (localName.equals("ID"))
		{
			buffering = false;
			// Description text becomes the site's name.
			object.setId(buff.toString());
		} else if (localName.equals("Description"))
		{
			buffering = false;
			object.setName(buff.toString());
		} else if (localName.equals("Object"))
		{
			buffering = false;
			object.setObject(buff.toString());
		}
	}

}
