package com.belrinex.kantech2in1.xml;

import com.belrinex.kantech2in1.objects.KTRelay;

import java.util.ArrayList;

/**
 * The relays of a site, each with its id and name.
 */
public class RelaysListXmlHandler extends ComponentListXmlHandler<KTRelay>
{
	public RelaysListXmlHandler()
	{
		// Matches LightComponentOfRelay. Only the id and name are filled; active and exist keep
		// their defaults.
		super("Relay");
	}

	@Override
	protected KTRelay newObject()
	{
		return new KTRelay();
	}

	public ArrayList<KTRelay> getObjects()
	{
		return objects;
	}
}
