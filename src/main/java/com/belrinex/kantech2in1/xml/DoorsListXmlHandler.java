package com.belrinex.kantech2in1.xml;

import com.belrinex.kantech2in1.objects.KTDoor;

import java.util.ArrayList;

/**
 * The doors of a site, each with its id and name.
 */
public class DoorsListXmlHandler extends ComponentListXmlHandler<KTDoor>
{
	public DoorsListXmlHandler()
	{
		// Matches LightComponentOfDoor elements, plain or suffixed.
		super("Door");
	}

	@Override
	protected KTDoor newObject()
	{
		return new KTDoor();
	}

	public ArrayList<KTDoor> getObjects()
	{
		return objects;
	}
}
