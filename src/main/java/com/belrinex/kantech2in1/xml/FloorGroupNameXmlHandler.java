package com.belrinex.kantech2in1.xml;

import com.belrinex.kantech2in1.objects.KTOperationObject;

/**
 * Reads a site's floor groups and gives the name of the one whose id it was made with.
 */
public class FloorGroupNameXmlHandler extends FloorGroupsXmlHandler {
	String id;

	public FloorGroupNameXmlHandler(String id) {
		this.id = id;
	}

	public String getName() {
		for (KTOperationObject floor : getFloors()) {
			if (floor.getId().equals(id)) {
				return floor.getName();
			}
		}
		// Returns an empty string, not null, when no floor group has the id. The first match wins.
		return "";
	}
}
