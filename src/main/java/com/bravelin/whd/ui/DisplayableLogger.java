/*
 * Wraps a log4j Logger as a named node in a tree of loggers for display, with its child nodes.
 * setLevel gives the logger a new level, records it on a LoggerSetting object in the given editing
 * context, and clears the explicit level on every descendant so they inherit it. Nodes can share
 * one Flag passed to the constructor; the first successful setLevel sets it, and after that
 * setLevel on any node sharing it does nothing until the flag is reset. LoggerSetting objects are
 * found by logger name as primary key, and a new one is inserted when none exists.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.LoggerSetting;
import com.brimemex.eoaccess.EOObjectNotAvailableException;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;

import java.util.Enumeration;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DisplayableLogger {

    protected static Logger _logger = LoggerUtils.getLogger(DisplayableLogger.class);

    public boolean isExpanded;
    public Logger logger;
    public String name;
    public NSArray children;
    public DisplayableLogger aChild;
    /**
     * Shared with the other nodes built with the same Flag; once true, setLevel on any of them is
     * skipped.
     */
    private Flag _hasChangedAlreadyFlag;


    public static class Flag {
        public boolean flag;
        public Flag(boolean flag) {
            this.flag = flag;
        }
    }


    public DisplayableLogger(String name, Logger logger,
                             Flag hasChangedAlreadyFlag, NSArray children){
        this.name   = name;
        this.logger = logger;
        this.children = children;
        _hasChangedAlreadyFlag = hasChangedAlreadyFlag;
    }

    public String loggerLevelName() {
        // The effective level is inherited from the nearest ancestor with a level when this logger
        // has none of its own.
        return logger.getEffectiveLevel().toString();
    }

    public Integer level() {
        return new Integer(logger.getEffectiveLevel().toInt());
    }

    public void setLevel(EOEditingContext ec, Integer newLevel) {
        if (!_hasChangedAlreadyFlag.flag) {
            // A null level means WARN; otherwise log4j converts the int, for example the value of
            // Level.DEBUG.toInt() back to DEBUG.
            Level newLevelObj = (newLevel == null) ?
                Level.WARN :
                Level.toLevel(newLevel.intValue());

            logger.setLevel(newLevelObj);

            // The setting is changed only in ec; nothing here saves the editing context.
            this.loggerSettingObjectForLoggerNamed(ec, logger.getName())
                .setLevelObject(newLevelObj);

            _logger.log(_logger.getEffectiveLevel(),
                      "Setting log level of " + this.name +
                      " (" + logger.getName() + ")" +
                      " to " + newLevelObj);

            // Children inherit the new level
            if (children != null) {
              Enumeration childrenEnum = children.objectEnumerator();
              while (childrenEnum.hasMoreElements()) {
                    DisplayableLogger aChild = (DisplayableLogger)childrenEnum.nextElement();
                    // Each child, and through recursion every descendant, loses its own level so
                    // it takes this logger's new one.
                    aChild._setLevelToNull(ec);
              }
            } else {
                _logger.debug("    (" + this.name + " has no children)");
            }

            // Set only after the whole update has run, so an exception earlier leaves the flag
            // false.
            _hasChangedAlreadyFlag.flag = true;
          }
    }

    private void _setLevelToNull(EOEditingContext ec) {
        // With a null level, log4j makes this logger use the level of its nearest ancestor that
        // has one; the stored setting is cleared to match.
        logger.setLevel(null);

        this.loggerSettingObjectForLoggerNamed(ec, logger.getName())
            .setLevelObject(null);

        if (children != null) {
            Enumeration childrenEnum = children.objectEnumerator();
            while (childrenEnum.hasMoreElements()) {
                DisplayableLogger aChild = (DisplayableLogger)childrenEnum.nextElement();
                aChild._setLevelToNull(ec);
            }
        }
    }

    private void _setLevelInDatabaseForLogger(EOEditingContext ec,
                                              Level newLevel, Logger logger) {
    }


    /**
     * Synchronized on the class, so two lookups cannot both miss and insert a setting at the same
     * time; when more than one row matches, the error is logged and null is returned.
     */
    private static synchronized LoggerSetting
        loggerSettingObjectForLoggerNamed(EOEditingContext ec, String loggerName){

        _logger.info("Retrieving logger setting for logger " + loggerName + " . . .");

        LoggerSetting aLoggerSetting = null;
        
        try {
            aLoggerSetting = (LoggerSetting)
                EOUtilities.objectWithPrimaryKeyValue(ec, "LoggerSetting", loggerName);

        } catch ( EOObjectNotAvailableException ex ) {
            _logger.warn("Could not find logger: " + loggerName + " in database.  Creating . . . ");
            aLoggerSetting = (LoggerSetting)
                EOUtilities.createAndInsertInstance(ec, "LoggerSetting");
            aLoggerSetting.setName(loggerName);

        } catch ( EOUtilities.MoreThanOneException ex ) {
            _logger.error("Found more than one logger with name: " + loggerName + '!');
        }
        
        return aLoggerSetting;
    }

}//end DisplayableLogger
