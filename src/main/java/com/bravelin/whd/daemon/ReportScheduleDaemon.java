package com.bravelin.whd.daemon;

import com.bravelin.util.IntervalScheduleCalculator;
import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ReportSchedule;
import com.bravelin.whd.ReportScheduleHistory;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;

import org.apache.log4j.Logger;

public class ReportScheduleDaemon extends DaemonTask {
    /** Define a static logger for this class. */
    protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.reportschedule");


    public ReportScheduleDaemon() {
        super("ReportScheduleDaemon");
    }


    public void startDaemonTask(EOEditingContext ec) {
        this.sync(ec);
    }


    /**
     * Synchronizes reports schedules, locates all triggered report schedule
     * objects, mails the schedule's reports and sets the next trigger date.
     */
    public void sync(EOEditingContext ec) {
        try {
            // Get the current trigger date.
            NSTimestamp triggerDate = new NSTimestamp();

            // Query the entity for triggered schedules.
            NSMutableDictionary<String, Object> bindings = new NSMutableDictionary();
            bindings.setObjectForKey(triggerDate, "currentDate");
            
            // Query for schedules by adding the appropriate id binding for this instance of WHD.
            bindings = addBindingsForSubscriberRange(bindings);
            NSArray<ReportSchedule> reportSchedules = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, ReportSchedule.class, "TriggeredReportSchedules", bindings);
            
            for (ReportSchedule aReportSchedule : reportSchedules) {
                _logger.info("Report schedule '" + aReportSchedule.name() + "' is due.");
                NSTimestamp scheduledDate = aReportSchedule.nextTriggerDate();
                try {
                    // Calculate the next scheduled trigger date.
                    IntervalScheduleCalculator calc =
                        new IntervalScheduleCalculator(aReportSchedule, aReportSchedule.lastTriggerDate(), aReportSchedule.preference().defaultBusinessZone());
                    aReportSchedule.setNextTriggerDate(calc.nextTriggerDate());
                    ec.saveChanges();
                    
                    aReportSchedule.mailReportsAndAddHistory(null, LocalizationUtils.translationDictionaryForRequest(null).dictWithSubstitutions());

                    // Set the last trigger date to the current date.
                    aReportSchedule.setLastTriggerDate(new NSTimestamp());
                    ec.saveChanges();
                } catch (Exception e) {
                    // Log and return to the report schedule object the previous scheduled date.
                    aReportSchedule.setNextTriggerDate(scheduledDate);
                    _logger.error("Error while attempting to send reports for report schedule '" + aReportSchedule.name() + "': " + e, e);
                    aReportSchedule.addHistory(
                            new NSTimestamp(),
                            null,
                            "Encountered error while attempting to send reports: ", MDSUtils.beautifiedMessageForThrowable(e),
                            ReportScheduleHistory.EMAIL_WITH_ERROR);
                    try {
                        ec.saveChanges();
                    } catch (Exception e2) {
                        _logger.error("ERROR: Unable to add history entry for exception that occurred while attempting to send reports: " + e2, e2);
                        e2.printStackTrace();
                    }
                }
            }
        } catch (Throwable t) {
            _logger.error("An error occurred while checking a report schedule: " + t, t);
            t.printStackTrace();
        }
    }

}
