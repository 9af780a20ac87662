/*
 * Runs scheduled asset discovery. For each subscriber from fetchSubscribersInRange that has assets
 * enabled, it walks the subscriber's active discovery connections and runs an AssetSynchronizer on
 * each one whose isDueForSync reports true. When the WHDtimeouts property is on, a failed
 * synchronization sets a per-connection counter that is saved through the editing context, and
 * later runs count it down instead of connecting. Errors are caught per connection, so one failing
 * connection does not stop the others or later subscribers.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.ObjectWrapper;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.DiscoveryConnection;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.discovery.AssetSynchronizer;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;

import java.util.Iterator;

import org.apache.log4j.Logger;

public class AssetDiscoveryDaemon extends DaemonTask
{
    protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.assetdiscovery");
    private boolean _useTimeoutCounters;
    
    public AssetDiscoveryDaemon()
    {
        super("AssetDiscoveryDaemon");
        // Read once at construction, so a change to the property only takes effect in a newly
        // built daemon.
        _useTimeoutCounters = AppProperties.getBooleanProperty("WHDtimeouts");
        if (_useTimeoutCounters)
            _logger.info("Using timeout counters for invalid ldap connections. (Set using -DWHDtimeouts=true)");
    }
    
    @Override
    public void startDaemonTask(EOEditingContext ec)
    {
        sync(ec);
    }
    
    public void sync(EOEditingContext ec)
    {
        _logger.info("Checking for scheduled asset discovery synchronizations...");

        Iterator subsItor = fetchSubscribersInRange(ec).iterator();
        while (subsItor.hasNext()) {
            Subscriber aSubscriber = (Subscriber)subsItor.next();
            if (!aSubscriber.preference().useAssetsBoolean()) {
                _logger.info("Assets are disabled for " + aSubscriber.preference().whdLicenseName() + ".");
                continue;
            }
            
            NSArray discoveryConnections = aSubscriber.activeDiscoveryConnections();
            // A subscriber with no active connection list is skipped without logging.
            if (discoveryConnections == null)
                continue;
            
            Iterator discoveryItor = discoveryConnections.iterator();
            while (discoveryItor.hasNext()) {
                DiscoveryConnection connection = (DiscoveryConnection)discoveryItor.next();
                try {
                    int timeoutCounter = connection.daemonTimeoutCounter().intValue();
                    // While the counter is positive the connection is not synced this run, even if
                    // it is due. Each skipped run lowers the counter by one and saves it at once.
                    // With counters off, the stored counter is ignored.
                    if (_useTimeoutCounters && timeoutCounter > 0) {
                        _logger.warn("A previous attempt to connect to " + connection.displayName() + " failed. ");
                        connection.setDaemonTimeoutCounter(new Integer(timeoutCounter - 1));
                        ec.saveChanges();
                        _logger.info((timeoutCounter-1) + " interval(s) remaining until retry.");
                    } else if (connection.isDueForSync()) {
                        try {                            
                            _logger.info("Syncing assets with " + connection.displayName() + " ("
                                + aSubscriber.preference().whdLicenseName() + ")");                        
                            
                            MDSProgressStatus status = new MDSProgressStatus();
                            // A fresh status and a stop flag starting at false are made for each
                            // synchronization. Nothing in this method sets the flag, so the
                            // synchronizer runs until it finishes or throws.
                            ObjectWrapper stopFlagWrapper = new ObjectWrapper(Boolean.FALSE);
                            
                            AssetSynchronizer synchronizer = new AssetSynchronizer(connection, status, stopFlagWrapper);
                            
                            synchronizer.synchronize();
                        } catch (Exception e) {
                            _logger.error(e.toString(), e);
                            if (_useTimeoutCounters) {
                                // Trace: the counter becomes 6. The next six runs see 6, 5, 4, 3,
                                // 2, 1 and count down to 0, and the run after those tries to
                                // connect again. The log text states this wait as 60 minutes.
                                connection.setDaemonTimeoutCounter(new Integer(6));
                                ec.saveChanges();
                                _logger.info("Will attempt connection to '" + connection.displayName() + "' again in 60"
                                    + " minutes, or when its settings have been changed. Asset Discovery settings are" 
                                    + " specified in the \"Prefences > Assets > Discover Assets \" tab of the"
                                    + " Web Help Desk.");
                            }
                        }
                    }
                } catch (Throwable t) {
                    // The outer catch takes any Throwable, including failures while counting down
                    // or saving. It logs the connection and account, and the loop moves on to the
                    // next connection.
                    _logger.error("An error occurred while checking discovery connection '" + 
                        connection.displayName() + "' of account " + 
                        connection.subscriber().preference().whdLicenseName() + ": " + t, t);
                }
            }                
        }                
    }
}
