/*
 * Reads a numeric column named by the discovery attribute, scales it by the multiplier to get
 * bytes and returns a human-readable size string from MDSUtils.sizeStringForByteCount. A null
 * column or the text "null" gives null, and text that does not parse as a long is returned
 * unchanged after an error log.
 */
package com.bravelin.whd.discovery.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.discovery.DiscoveryAttribute;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class ByteCountAttributeAccessor implements ResultSetAttributeAccessor {

    private static Logger _logger = LoggerUtils.getLogger(ByteCountAttributeAccessor.class);

    /**
     * The default of 1.0 treats the column value as bytes.
     */
    private double multiplier = 1.0;
    
    public ByteCountAttributeAccessor() {
    }
    
    public ByteCountAttributeAccessor(final float multiplier) {
        this.multiplier = multiplier;
    }
    
    public Object getValueFromResultSet(final DiscoveryAttribute attribute, ResultSet rs) throws SQLException {
        Object result = null;

        final String key = attribute.attributeName();
        final String sizeStr = rs.getString(key);
        
        if (sizeStr != null && !"null".equalsIgnoreCase(sizeStr)) {
            try {
                _logger.debug(key + " before conversion: " + sizeStr);

                final long multipliedSize = Long.parseLong(sizeStr);
                // The cast truncates toward zero; with multiplier 1024 a value of "4" gives 4096
                // bytes.
                final long size = ((long) (multipliedSize * multiplier));
                result = MDSUtils.sizeStringForByteCount(size);
                
                _logger.debug(key + " after conversion: " + result);
            } catch (NumberFormatException e) {
                _logger.error("ERROR: Invalid database value for memory size: '" + sizeStr + "'", e);
                // The raw text is returned so the attribute still shows something.
                result = sizeStr;
            }
        }
        
        return result;
    }

    /**
     * Shared instance with multiplier 1.0.
     */
    private static ResultSetAttributeAccessor defaultInstance = new ByteCountAttributeAccessor();
    
    public static ResultSetAttributeAccessor getDefaultInstance() {
        return defaultInstance;
    }
}
