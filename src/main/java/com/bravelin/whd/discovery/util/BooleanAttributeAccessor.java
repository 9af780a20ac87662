/*
 * Reads the column named by the attribute as text and normalises boolean-like values to the
 * strings "Yes" or "No", leaving a SQL NULL as null; one shared instance is available through a
 * static getter.
 */
package com.bravelin.whd.discovery.util;

import com.bravelin.whd.discovery.DiscoveryAttribute;

import java.sql.ResultSet;
import java.sql.SQLException;

public class BooleanAttributeAccessor implements ResultSetAttributeAccessor {

	public BooleanAttributeAccessor() {
		super();
	}

	public Object getValueFromResultSet(DiscoveryAttribute attribute, ResultSet rs) throws SQLException {
		Object value = null;
		// Case-insensitively, "1", "y", "yes", "t" and "true" map to "Yes"; any other non-null value maps to "No".
		String booleanString = rs.getString(attribute.attributeName());
		// A NULL column gives null from getString, so mapping is skipped and the method returns
		// null rather than "No".
		if (booleanString != null) {
			booleanString = booleanString.toLowerCase();
			if ("1".equals(booleanString) ||
			    "y".equals(booleanString) ||
			    "yes".equals(booleanString) ||
			    "t".equals(booleanString) ||
			    "true".equals(booleanString)) {
				value = "Yes";
			} else {
				value = "No";
			}
		}
		return value;
	}
	
	/**
	 * The accessor holds no state, so one instance can serve every caller.
	 */
	private static ResultSetAttributeAccessor defaultInstance = new BooleanAttributeAccessor();

	public static ResultSetAttributeAccessor getDefaultInstance() {
		return defaultInstance;
	}

}
