package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.brimemex.appserver.WOComponent;

import org.apache.log4j.Logger;

/**
 * Utilities for custom field components.
 */
public class CustomFieldComponentUtils {
	protected static Logger _logger = LoggerUtils.getLogger(CustomFieldComponentUtils.class);
	
	public static final String
		_TYPE_KEY = "type";

	/**
	 * Simple utility method that assures that a component's "type" binding is valid.
	 * 
	 * @param component The component to be validated.
	 * @param recognizedTypes An array of recognized type strings.
	 * @return Valid type string for component.
	 */
	public static String validatedTypeBinding(WOComponent component, String[] recognizedTypes) {
		String type = null;
		
		// The type must exactly match one of recognizedTypes, including case. A null or missing
		// binding never matches and throws.
		type = (String) component.valueForBinding(_TYPE_KEY);

		boolean found = false;
		for (int i = 0; i < recognizedTypes.length; i++) {
			if (recognizedTypes[i].equals(type))	{
				found = true;
				break;
			}
		}
		if (found == false) {
			throw new RuntimeException("INTERNAL ERROR: Unrecognized type binding: " + type);
		}
		
		return type;
	}
}
