/*
 * Reads an attribute as text from the result set column named by the attribute, returning null for
 * SQL NULL.
 */
package com.bravelin.whd.discovery.util;

import com.bravelin.whd.discovery.DiscoveryAttribute;

import java.sql.ResultSet;
import java.sql.SQLException;

public class StringAttributeAccessor implements ResultSetAttributeAccessor {
    public Object getValueFromResultSet(DiscoveryAttribute attribute, ResultSet rs) throws SQLException {
        return rs.getString(attribute.attributeName());
    }

    /**
     * The accessor holds no state, so one shared instance can serve every caller.
     */
    private static ResultSetAttributeAccessor defaultInstance = new StringAttributeAccessor();
    public static ResultSetAttributeAccessor getDefaultInstance() { return defaultInstance; }
}
