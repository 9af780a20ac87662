/*
 * Contract for reading one attribute's value from the current row of a JDBC result set.
 */
package com.bravelin.whd.discovery.util;

import com.bravelin.whd.discovery.DiscoveryAttribute;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface ResultSetAttributeAccessor {
    public Object getValueFromResultSet(DiscoveryAttribute attribute, ResultSet rs) throws SQLException;
}
