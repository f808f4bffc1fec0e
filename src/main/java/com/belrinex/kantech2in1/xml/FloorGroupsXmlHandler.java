package com.belrinex.kantech2in1.xml;

import com.belrinex.kantech2in1.objects.KTOperationObject;

import java.util.ArrayList;

/**
 * The floor groups of a site, each with its id and name.
 */
public class FloorGroupsXmlHandler extends ComponentListXmlHandler<KTOperationObject>
{
	public FloorGroupsXmlHandler()
	{
		super("FloorGroup");
	}

	@Override
	protected KTOperationObject newObject()
	{
		// Floor groups have no class of their own, so the plain id-and-name object serves.
		return new KTOperationObject();
	}

	public ArrayList<KTOperationObject> getFloors()
	{
		return objects;
	}
}
