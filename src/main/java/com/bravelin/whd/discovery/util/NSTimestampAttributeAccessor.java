/*
 * Reads a timestamp column named by the attribute from the current result set row and returns it
 * as an NSTimestamp, keeping SQL NULL as null.
 */
package com.bravelin.whd.discovery.util;

import com.bravelin.whd.discovery.DiscoveryAttribute;
import com.brimemex.foundation.NSTimestamp;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class NSTimestampAttributeAccessor implements ResultSetAttributeAccessor {
    public Object getValueFromResultSet(DiscoveryAttribute attribute, ResultSet rs) throws SQLException {
        Timestamp ts = rs.getTimestamp(attribute.attributeName());
        if (ts != null) {
            // Assigning to a Timestamp variable requires NSTimestamp to be a Timestamp subclass;
            // the null check keeps NULL columns returning null.
            ts = new NSTimestamp(ts);
        }
        return ts;
    }

    private static ResultSetAttributeAccessor defaultInstance = new NSTimestampAttributeAccessor();
    public static ResultSetAttributeAccessor getDefaultInstance() { return defaultInstance; }
}
