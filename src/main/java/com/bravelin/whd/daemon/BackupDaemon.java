/*
 * Runs a scheduled database backup, only for installations that are not hosted. It reads the first
 * Preference record for the schedule, folder and command. It then asks ScheduleCalculator whether
 * a backup is due, given the backup days, minute of day, last backup date and business time zone.
 * An embedded database is exported by the FrontBase agent into the configured folder; otherwise
 * the configured shell command is run.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.FrontBaseBackupAgent;
import com.bravelin.util.HelpDeskDatabaseConfigurationProvider;
import com.bravelin.util.MDSDatabaseConnectionDescriptors;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.ScheduleCalculator;
import com.bravelin.util.ShellCommandBackupAgent;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Preference;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSTimestamp;

import org.apache.log4j.Logger;

public class BackupDaemon extends DaemonTask
{
    protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.backup");

    public BackupDaemon()
    {
        super("BackupDaemon");
    }
    
    @Override
    public void startDaemonTask(EOEditingContext ec)
    {
        if (AppProperties.isHosted())
            return;
        
        sync(ec);
    }
    
    public void sync(EOEditingContext ec)
    {
        try {
            // Assumes one shared preference record and uses the first one fetched.
            Preference aPreference = (Preference)EOUtilities.objectsForEntityNamed(ec, "Preference").objectAtIndex(0);
            
            MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor descriptor = HelpDeskDatabaseConfigurationProvider.currentDescriptor();
            boolean isEmbedded = descriptor.isEmbedded;
            
            // An embedded database needs no command, so only non-embedded setups that lack a
            // command are skipped.
            if (!isEmbedded && MDSUtils.isEmptyOrNullString(aPreference.dbBackupCommand())) {
                _logger.info("Database is not embedded and no backup command was provided.");
                return;
            }
            
            if (ScheduleCalculator.isTriggerDue(
                    aPreference.dbBackupDaysFlags(), aPreference.dbBackupMinuteOfDay(), 
                    aPreference.lastDbBackupDate(), aPreference.defaultBusinessZone().timeZoneObject())) {                
                // immediately update the last-backup date, and
                // restore it if an exception is thrown
                _logger.info("Backing up database...");
  
                // Kept so the previous date can be put back if the backup fails, which leaves the
                // backup due by the schedule.
                NSTimestamp lastSuccessfulBackup = aPreference.lastDbBackupDate();
                
                try {                    
                    aPreference.setLastDbBackupDate(new NSTimestamp());
                    ec.saveChanges();
                
                    if (isEmbedded) {
                        // run the internal database export agent
                        FrontBaseBackupAgent backupAgent = new FrontBaseBackupAgent();
                        backupAgent.setBackupFolder(aPreference.dbBackupFolder());
                        backupAgent.performBackup();
                    } else {
                        // run the external backup command
                        ShellCommandBackupAgent backupAgent = new ShellCommandBackupAgent(aPreference.dbBackupCommand());
                        backupAgent.performBackup();
                    }

                } catch (Exception e) {
                    // Only an Exception restores the old date. Any other Throwable reaches the
                    // outer catch with the new date already saved.
                    aPreference.setLastDbBackupDate(lastSuccessfulBackup);
                    ec.saveChanges();
                    _logger.error("Error while attempting to execute backup: " + e, e);
                }
            }

        } catch (Throwable t) {
            _logger.error("An error occurred while backing up the database: " + t, t);
        }
    }
}
