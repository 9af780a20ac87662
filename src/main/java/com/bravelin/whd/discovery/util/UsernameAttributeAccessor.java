/*
 * Reads a username column named by the attribute and strips any Windows domain from it before
 * returning it.
 */
package com.bravelin.whd.discovery.util;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.discovery.DiscoveryAttribute;

import java.sql.ResultSet;
import java.sql.SQLException;

public class UsernameAttributeAccessor implements ResultSetAttributeAccessor {
    public Object getValueFromResultSet(DiscoveryAttribute attribute, ResultSet rs) throws SQLException {
    	String un = rs.getString(attribute.attributeName());
    	// A null read from a NULL column is passed to this utility as well, so its handling of
    	// null decides the result.
    	un = MDSUtils.stripWindowsDomainFromUsername(un);
        return un;
    }

    private static ResultSetAttributeAccessor defaultInstance = new UsernameAttributeAccessor();
    public static ResultSetAttributeAccessor getDefaultInstance() { return defaultInstance; }
}
