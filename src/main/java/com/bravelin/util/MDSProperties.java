/*
 * A Properties variant whose setProperty stores a null value as an empty string.
 */
package com.bravelin.util;

import java.util.Properties;

public class MDSProperties extends Properties {
    public MDSProperties() {
        super();
    }
    
    public MDSProperties(Properties _properties) {
        super(_properties);
    }
    
    public Object setProperty(String key, String value) {
        // The Hashtable behind Properties throws on null values, so null is replaced first.
        if (value == null) {
            value = "";
        }
        
        return super.setProperty(key, value);
    }
}
