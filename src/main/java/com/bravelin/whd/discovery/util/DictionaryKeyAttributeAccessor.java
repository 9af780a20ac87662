/*
 * Turns a result-set column value into an object by looking it up in the dictionary passed to the
 * constructor.
 */
package com.bravelin.whd.discovery.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.discovery.DiscoveryAttribute;
import com.brimemex.foundation.NSDictionary;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * An accessor that fetches the desired string from a ResultSet, uses it as a 
 * key into a dictionary and returns the object for that key. 
 *
 */
public class DictionaryKeyAttributeAccessor implements ResultSetAttributeAccessor {

    private static Logger _logger = LoggerUtils.getLogger(PercentAttributeAccessor.class);

    private NSDictionary<String, Object> dictionary;

    public DictionaryKeyAttributeAccessor(NSDictionary<String, Object> dictionary) {
        this.dictionary = dictionary;
    }

    public Object getValueFromResultSet(final DiscoveryAttribute attribute, ResultSet rs) throws SQLException {
        Object result = null;

        final String columnKey = attribute.attributeName();

        String dictionaryKey = rs.getString(columnKey);

        // A null column, the text "null" and a key absent from the dictionary all give null.
        if (dictionaryKey != null && !"null".equalsIgnoreCase(dictionaryKey)) {
            _logger.debug(columnKey + " before conversion: " + dictionaryKey);
            
            result = dictionary.objectForKey(dictionaryKey);
            
            _logger.debug(columnKey + " after conversion: " + result);
        }

        return result;
    }
}
