package com.belrinex.kantech2in1.xml;

import com.belrinex.kantech2in1.objects.KTElevator;

import java.util.ArrayList;

/**
 * The elevators of a site, each with its id and name.
 */
public class ElevatorsListXmlHandler extends ComponentListXmlHandler<KTElevator>
{
	public ElevatorsListXmlHandler()
	{
		// Matches LightComponentOfElevator; each element becomes a KTElevator, not a KTDoor.
		super("Elevator");
	}

	@Override
	protected KTElevator newObject()
	{
		return new KTElevator();
	}

	public ArrayList<KTElevator> getObjects()
	{
		return objects;
	}
}
