/*
 * Builds an inventory warning email for one part at one location. The subject and body are built
 * from the part's number and description, its alert threshold, and the location's current count.
 * The recipients are parsed from the location's alert address string.
 */
package com.bravelin.whd.util;

import com.bravelin.whd.Location;
import com.bravelin.whd.Part;
import com.bravelin.whd.PartLocationPart;

public class InventoryAlertDescriptor extends GenericEmailMessageDescriptor
{
	//==========================================================================================
	// INIT
	//==========================================================================================
	public InventoryAlertDescriptor(PartLocationPart partLocationPart)
	{
		// The address string is sorted into techs, clients and unrecognized addresses by loose
		// matching against the part's preference, and the null user list adds nobody. An
		// unparsable unrecognized address throws a RuntimeException out of this constructor. The
		// other three recipient slots all receive the one shared static empty instance.
		super(partLocationPart.part().preference(), "Inventory Warning",
			subjectForPartLocationPart(partLocationPart),
			messageBodyForPartLocationPart(partLocationPart),
			new HelpdeskEmailRecipients(partLocationPart.editingContext(),
				partLocationPart.part().preference(),
				partLocationPart.partLocation().inventoryAlertAddresses(), null),
			HelpdeskEmailRecipients.EMPTY_RECIPIENTS,
			HelpdeskEmailRecipients.EMPTY_RECIPIENTS,
			HelpdeskEmailRecipients.EMPTY_RECIPIENTS);
	}
	
	//==========================================================================================
	// METHODS / PRIVATE / STATIC
	//==========================================================================================
	private static String subjectForPartLocationPart(PartLocationPart partLocationPart)
	{
		Part part = partLocationPart.part();
		Location location = partLocationPart.partLocation();
		
		String subject = "Inventory count for part number " + part.number() +
			" - " + part.partDescription() + " has fallen below threshold at " +
			"location '" + location.locationName() + "'.";
		
		return subject;
	}
	
	private static String messageBodyForPartLocationPart(PartLocationPart partLocationPart)
	{
		Part part = partLocationPart.part();
		Location location = partLocationPart.partLocation();

		String body = "The inventory count for part number " + part.number() +
			" - " + part.partDescription();
		
		// The model name is added only when the part has one.
		if (part.model() != null)
			body += " (" + part.model().fullModelName() + ")";
			
		// For a threshold of 5 and a count of 3, the body ends "...threshold level of 5 at
		// location 'Main'. The current part count at that location is 3."
		body +=	" has fallen below the threshold level of " +
			part.inventoryAlertThreshold() + " at location '" +
			location.locationName() + "'. The current part count at that "+
			"location is " + partLocationPart.count() + ".";
		
		return body;
	}
	
} // end class InventoryAlertDescriptor
