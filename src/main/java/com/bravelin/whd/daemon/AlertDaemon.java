/*
 * Sends escalation and repeat alert emails for open tickets. For each subscriber in range, it
 * fetches alertable tickets and works out each ticket's condition now and at its last reminder
 * date. It sends an alert when the condition has become more critical, or when the priority's
 * reminder interval has passed since the last reminder. The last reminder date is saved before the
 * email goes out. A failed save therefore suppresses the email, and a failed send does not roll
 * the date back.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.WorkCalendar;
import com.bravelin.whd.Condition;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.SmtpServer;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.util.AlertEmailMessageDescriptor;
import com.bravelin.whd.util.EmailMessageController;
import com.bravelin.whd.util.EmailResults;
import com.bravelin.whd.util.EmailUtils;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class AlertDaemon extends DaemonTask {
    protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.alert");

    public AlertDaemon() {
        super("AlertDaemon");
    }

    public void startDaemonTask(EOEditingContext ec) {
        sendAlerts(ec);
    }

    /**
     * Synchronized so overlapping calls on one instance run one at a time. Errors are caught per
     * subscriber, so one subscriber's failure does not stop the rest.
     */
    public synchronized void sendAlerts(EOEditingContext ec) {
    	_logger.info("Checking for due alerts...");
        //Check for due alerts
        for(Subscriber aSubscriber: fetchSubscribersInRange(ec)) {
        	try {
        		sendTicketAlertsForPreference(ec, aSubscriber.preference());
        	} catch (Throwable t) {
        		_logger.error("An error occurred while checking for due alerts for "
        				+ aSubscriber.preference().whdLicenseName() + ": " + t, t);
        	}
        }
    }
    
    private void sendTicketAlertsForPreference(EOEditingContext ec, Preference aPreference) {
        // The tickets come from the "alertableJobs" fetch specification, bound to this
        // subscriber's id and its closed and cancelled status ids.
        for (Enumeration ticketsEnum = getAlertableTicketsForPreference(ec, aPreference).objectEnumerator(); ticketsEnum.hasMoreElements();) {
            JobTicket aJobTicket = (JobTicket)ticketsEnum.nextElement();
            Condition curCondition = Condition.conditionOfTicketAtTime(aJobTicket, new NSTimestamp());
            //ignore tickets with a null condition
            if(curCondition != null) {
                // The ticket's tech business zone calendar is used to add the reminder interval to
                // the last reminder date.
                WorkCalendar cal = aJobTicket.techBusinessZone().newWorkCalendar();
                
                //check if the current condition is more critical than when we last checked
                Condition prevCondition = Condition.conditionOfTicketAtTime(aJobTicket, aJobTicket.lastReminderDate());
                // Escalation takes priority: a newly more critical condition sends a non-repeat
                // alert without checking the interval.
                if(curCondition.isMoreCriticalThanCondition(prevCondition)) {
                    _updateReminderDateAndSendEmail(ec, aJobTicket, curCondition, false);
                } else {
                    MDSTimePeriod intervalPeriod = aJobTicket.prioritytype().reminderIntervalPeriod();
                    //ignore intervals that are equal to zero (never)
                    if(intervalPeriod != null && !intervalPeriod.isNever()) {
                        cal.setTime(aJobTicket.lastReminderDate());
                        NSTimestamp nextReminderTime = intervalPeriod.timeFromCalendarDate(cal);
                        // A reminder is due at or after the next reminder time. Example: last
                        // reminder at 9:00 with a one-hour interval gives 10:00, so runs at 10:00
                        // or later send a repeat.
                        if(!new NSTimestamp().before(nextReminderTime)) {
                            _updateReminderDateAndSendEmail(ec, aJobTicket, curCondition, true);
                        }
                    }
                }
            }
            // Changes are saved after every ticket, whether or not an alert was sent.
            ec.saveChanges();
        }
    }
    
    private void _updateReminderDateAndSendEmail(EOEditingContext ec, JobTicket aTicket, Condition curCondition, boolean isRepeat) {
        if(!isRepeat) _logger.debug("  Current condition of ticket " + aTicket.jobTicketId() + " is more critical than before. Sending alert.");
        //update the last reminder date
        aTicket.setLastReminderDate(new NSTimestamp());
        boolean successfulSave = false;
        try {
            // The date is saved before sending. On failure, revert discards the change and no
            // email is sent, so the ticket is checked again on the next run.
            ec.saveChanges();
            successfulSave = true;
        } catch(Exception e) {
            _logger.error("Error occurred while updating last reminder date for ticket " + aTicket.jobTicketId() + ": " + e, e);
            ec.revert();
        }
        if(successfulSave) {
            _sendAlertsForTicketCondition(aTicket, curCondition, isRepeat);
        }
    }

    /**
     * Builds the bindings for the named fetch specification. The preference must have closed and
     * cancelled status types, because their ids are read here.
     */
    private NSArray getAlertableTicketsForPreference(EOEditingContext ec, Preference preference) {
        NSMutableDictionary bindings = new NSMutableDictionary();
        bindings.setObjectForKey(preference.subscriberId(), "subscriberId");
        bindings.setObjectForKey(preference.statusTypeClosed().statusTypeId(), "closedStatusTypeId");
        bindings.setObjectForKey(preference.statusTypeCancelled().statusTypeId(), "cancelledStatusTypeId");
        return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "JobTicket", "alertableJobs", bindings);
    }

    private void _sendAlertsForTicketCondition(JobTicket aJobTicket, Condition aCondition, boolean isRepeat) {
    	try {
            // The SMTP server is chosen from the ticket's problem type. Send errors are logged and
            // not rethrown, so the saved reminder date stands.
            SmtpServer smtpServer = SmtpServer.smtpServerForProblemType(aJobTicket.problemtype()); 
            EmailResults emailResults = EmailMessageController.sendMessagesForDescriptor(new AlertEmailMessageDescriptor(aJobTicket, isRepeat), smtpServer);
            EmailUtils.logEmailResults(emailResults);
    	} catch (Exception e) {
    		_logger.error("Error while attempting to send alert email: " + e, e);
    	}
    }

}
