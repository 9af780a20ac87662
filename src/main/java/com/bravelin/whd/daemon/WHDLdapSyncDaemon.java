/*
 * Runs an LDAP client-list sync for each active LDAP connection of the subscribers returned by
 * fetchSubscribersInRange, starting from startDaemonTask. When the WHDtimeouts property is true, a
 * failed sync sets the connection's daemonTimeoutCounter to 6. Each later run then lowers that
 * counter by one and saves it instead of syncing, until it reaches zero. Errors on one connection
 * are logged and the loop goes on to the next connection.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.MDSLdapClient;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.ObjectWrapper;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.HelpDeskLdapSynchronizer;
import com.bravelin.whd.LdapConnection;
import com.bravelin.whd.Subscriber;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;

import org.apache.log4j.Logger;

public class WHDLdapSyncDaemon extends DaemonTask
{
    /** Logger used by this daemon. */
    protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.ldapsync");

    /**
     * Read once in the constructor. When false, a failed sync never sets a counter, and the
     * countdown branch never runs.
     */
    private boolean _useTimeoutCounters = false;

    public WHDLdapSyncDaemon()
    {
        super( "LdapSyncDaemon" );

        // Test property to see if test mode is set for this daemon
        this._useTimeoutCounters = AppProperties.getBooleanProperty( "WHDtimeouts" );

        if ( this._useTimeoutCounters )
        {
            WHDLdapSyncDaemon._logger.info( "Using timeout counters for invalid ldap connections. (Set using -DWHDtimeouts=true)" );
        }
    }

    @Override
    public void startDaemonTask( final EOEditingContext ec )
    {
        this.sync( ec );
    }

    public void sync( final EOEditingContext ec )
    {
        final NSArray<Subscriber> subscribers = this.fetchSubscribersInRange( ec );
        for (Subscriber aSubscriber : subscribers)
        {
            for(LdapConnection lc : aSubscriber.activeLdapConnections())
            {
                try
                {
    		        // Worked example: after a failure the counter is 6. The next six runs log 5,
    		        // 4, 3, 2, 1 and 0 intervals remaining and skip the sync. The run after that
    		        // reaches isDueForSync again.
    		        int timeoutCounter = lc.daemonTimeoutCounter().intValue();

    		        // If there's a pre-existing error, we step it down until it
    		        // hits zero, in order to keep error beeps and dumps to a minimum.
    		        if( this._useTimeoutCounters && ( timeoutCounter > 0 ) )
    		        {
    		            // displayName() and url() can throw MDSLdapConnectionException. Catching
    		            // it here lets the countdown still be lowered and saved.
    		            try {
                            WHDLdapSyncDaemon._logger.warn( "A previous attempt to connect to " +
                                    lc.displayName() + " (" + lc.url() + ")" + " failed. " );
                        } catch (MDSLdapClient.MDSLdapConnectionException e) {
                            WHDLdapSyncDaemon._logger.error(e);
                        }

    		            // Saved at once, so the lowered count persists even if a later connection
    		            // in this run fails.
    		            lc.setDaemonTimeoutCounter( new Integer( timeoutCounter - 1 ) );
    		            ec.saveChanges();

    		            WHDLdapSyncDaemon._logger.info( (timeoutCounter - 1) + " interval(s) remaining until retry." );

                        // Skips isDueForSync, so no sync is tried while the countdown is running.
                        continue;
    		        }

    		        if( lc.isDueForSync() )
    		        {
                        try
    		            {
    		                WHDLdapSyncDaemon._logger.info( "Syncing LDAP records with " + lc.url() + " (" + aSubscriber.preference().whdLicenseName() + ")" );

    		                //-----------------------------------------------
    		                // Run the sync.
    		                //-----------------------------------------------
    					    final MDSProgressStatus status = new MDSProgressStatus();
    					    final HelpDeskLdapSynchronizer synchronizer = new HelpDeskLdapSynchronizer();
    					    // Always false
    					    final ObjectWrapper<Boolean> stopFlagWrapper = new ObjectWrapper<>( Boolean.FALSE );
    					    // The stop flag stays FALSE, so this run of the synchronizer is never
    					    // asked to stop partway. The status object is not read afterwards.
    					    HelpDeskLdapSynchronizer.refreshClientListWithLdapConnection( lc, ec, status, stopFlagWrapper );
    					} catch (Exception e) {
                            WHDLdapSyncDaemon._logger.error(e.toString(), e);

                            if( this._useTimeoutCounters )
        			        {
                                // The value is the number of later runs that skip this connection
                                // before it is retried (see the countdown above).
                                lc.setDaemonTimeoutCounter(new Integer(6));
        			            ec.saveChanges();
            		            WHDLdapSyncDaemon._logger.info( "Will attempt connection to '" + lc.displayName() + "' again in 60" +
            		                    " minutes, or when its settings have been changed. LDAP settings are" +
            		                    " specified in the \"Setup --> Client --> LDAP Connections\" tab of the" +
            		                    " Web Help Desk." );
        			        }
    		            }
    		        }
                } catch (Throwable t) {
                    // Catching Throwable keeps a failure on one connection, including a failed
                    // saveChanges, from ending the loop over the remaining connections and
                    // subscribers.
                    WHDLdapSyncDaemon._logger.error( "An error occurred while checking ldap connection '" + lc.displayName() + "'" +
                            " of account " + lc.subscriber().preference().whdLicenseName() + ": " + t, t );
                }
            }
        }
    }
}
