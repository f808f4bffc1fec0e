/*
 * Reads a site's component list with SAX: an opening component element creates a fresh object
 * through the subclass's newObject, the ID and Description children fill it, and the closing
 * element adds it to objects. The current object is shared between these callbacks, so ID or
 * Description text that comes after a component element closes still goes to the last object
 * created.
 */
package com.belrinex.kantech2in1.xml;

import com.belrinex.kantech2in1.objects.KTOperationObject;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Collects one object per LightComponentOf<component> element of a site's list, accepting both
 * the suffixed and plain element names, and fills it from the ID and Description children.
 */
public abstract class ComponentListXmlHandler<T extends KTOperationObject> extends XmlHandler
{
	String element;
	T object;
	ArrayList<T> objects = new ArrayList<T>();

	public ComponentListXmlHandler(String component)
	{
		// Example: "Door" gives LightComponentOfDoor, and the check also accepts that name with
		// the suffix added.
		element = "LightComponentOf" + component;
	}

	protected abstract T newObject();

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes atts) throws SAXException
	{
		super.startElement(uri, localName, name, atts);
		if (localName.equals(element + "_PSiM4RF8") || localName.equals(element))
			object = newObject();
		else if (localName.equals("ID") || localName.equals("Description"))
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
		if (localName.equals(element + "_PSiM4RF8") || localName.equals(element))
			objects.add(object);
		else if (localName.equals("ID"))
		{
			buffering = false;
			// The text is stored untrimmed, so whitespace around the ID stays part of it.
			object.setId(buff.toString());
		} else if (localName.equals("Description"))
		{
			buffering = false;
			object.setName(buff.toString());
		}
	}

}
