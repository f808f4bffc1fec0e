package com.belrinex.kantech2in1.xml;

import com.belrinex.kantech2in1.objects.KTInput;

import java.util.ArrayList;

/**
 * The inputs of a site, each with its id and name.
 */
public class InputsListXmlHandler extends ComponentListXmlHandler<KTInput>
{
	public InputsListXmlHandler()
	{
		// Matches LightComponentOfInput elements, plain or suffixed.
		super("Input");
	}

	@Override
	protected KTInput newObject()
	{
		return new KTInput();
	}

	public ArrayList<KTInput> getObjects()
	{
		return objects;
	}
}
