/*
 * Stored logger setting holding a name and a log4j level, which is saved as its integer value
 * under the key "level".
 */
package com.bravelin.whd;

import org.apache.log4j.Level;

public class LoggerSetting extends MDSGenericRecord {

    public String name() {
        return (String) storedValueForKey("name");
    }

    public void setName(String value) {
        takeStoredValueForKey(value, "name");
    }
    
    /**
     * Null when no level is stored; otherwise log4j maps the integer back to a Level, giving DEBUG
     * for values it does not recognise.
     */
    public Level levelObject() {
        return ((Number) storedValueForKey("level") == null) ? null : Level.toLevel(((Number) storedValueForKey("level")).intValue());
    }
    
    public void setLevelObject(Level level) {
        if (level == null) {
            takeStoredValueForKey(null, "level");
        } else {
            takeStoredValueForKey(new Integer(level.toInt()), "level");
        }
    }
    
}
