/*
 * Checks, for the daemons, that the current database connection is usable, caching the last
 * connection settings that passed. The shared instance mgr holds that cache, and isConnectionValid
 * is synchronized so concurrent checks on the same change do not reload the models twice.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.HelpDeskDatabaseConfigurationProvider;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseConnectionDescriptors;
import com.bravelin.whd.DatabaseInfo;
import com.bravelin.whd.HelpDeskDBLoader;
import com.brimemex.foundation.NSDictionary;

import org.apache.log4j.Logger;

public class DaemonDBManager
{
    protected static Logger _logger = LoggerUtils.getLogger(DaemonDBManager.class);
    public static DaemonDBManager mgr = new DaemonDBManager();
    
    private NSDictionary _prevConnectionDict = null;
    
    public synchronized boolean isConnectionValid()
    {
        MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor descriptor = HelpDeskDatabaseConfigurationProvider.currentDescriptor();
        
        boolean isValid = true;
        
        // Full checks run only when the settings changed or none have passed yet; unchanged
        // settings return true without touching the database. A failed check stores nothing, so
        // the next call checks again and reloads the models.
        if (_prevConnectionDict == null || !_prevConnectionDict.equals(descriptor.connectionDictionary())) {            
            if (!descriptor.isValidDBConnection()) { // ensures that the currently specified dbUrl is still valid
                isValid = false;
            } else {
                _logger.info("Loading models for new database connection...");
                HelpDeskDBLoader.loadModelsWithPrototypeReplacement();

                if (!DatabaseInfo.dbIsUpToDate()) {
                    isValid = false;
                } else {
                    _prevConnectionDict = descriptor.connectionDictionary();
                }
            }
        }
        
        return isValid;
    }           
}
