/*
 * Counts the objects a fetch matches by running the fetch in an editing context and returning the
 * size of the resulting array, either for a fetch specification given directly or for a named one
 * with bindings.
 */
package com.bravelin.util;

import com.brimemex.eoaccess.EOAttribute;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class FetchCounting {
    private static final Logger _logger = LoggerUtils.getLogger(FetchCounting.class);

    private static EOAttribute _objectCountAttribute = null;
    private static Pattern _attributesPattern;

    
	/**
	 * The whole result is fetched into the editing context just to be counted, so cost grows with
	 * the number of matching rows.
	 */
	public static int objectCountWithFetchSpecification(EOEditingContext editingContext, EOFetchSpecification fetchSpecification) {
		NSArray objects = editingContext.objectsWithFetchSpecification(fetchSpecification);
		return objects.count();
	}
	
	/**
	 * The named fetch specification is looked up on the entity, and the bindings fill its
	 * qualifier variables before the fetch runs.
	 */
	public static int objectCountWithFetchSpecificationAndBindings(EOEditingContext editingContext, String entityName, String fetchSpecName, NSDictionary bindings) {
		NSArray objects = EOUtilities.objectsWithFetchSpecificationAndBindings(editingContext, entityName, fetchSpecName, bindings);
		return objects.count();
	}
	
}
