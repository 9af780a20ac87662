package com.bravelin.whd.util;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.Subscriber;
import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.eof.ERXQ;

public class HelpdeskDatabaseUtils {

	/**
	 * Adds subscriber and not-deleted restrictions to the given qualifier,
	 * as far as the entity has the matching attributes.
	 */
	
	public static EOQualifier qualifierRestrictedToUndeletedObjectsForSubscriber(EOQualifier fetchQual, String entityName, Subscriber subscriber) {
		// Attribute names come from the entity's model, so only restrictions the entity can answer
		// are added.
		NSMutableArray<EOQualifier> quals = new NSMutableArray<EOQualifier>();

		// Avoid exceptions if the entity has no 'subscriberId' or 'deleted' ivars
		NSArray<String> attributeNames = (NSArray<String>) MDSDatabaseUtils.entityForEntityNamed(entityName).attributes().valueForKey("name");
		
		if (subscriber != null) {
			// subscriberId is preferred over a subscriber relationship. A null subscriber adds no
			// subscriber restriction.
			if (attributeNames.contains("subscriberId"))
				quals.add(ERXQ.equals("subscriberId", subscriber.id()));
			else if (attributeNames.contains("subscriber"))
				quals.add(ERXQ.equals("subscriber", subscriber));
		}

		if (attributeNames.contains("deleted"))
			quals.add(ERXQ.equals("deleted", new Integer(0)).or(ERXQ.isNull("deleted")));
		
		// A caller's qualifier is kept and ANDed with the added restrictions.
		if (fetchQual == null)
			fetchQual = new EOAndQualifier(quals);
		else
			fetchQual = ERXQ.and(fetchQual, new EOAndQualifier(quals));

		return fetchQual;
	}
}
