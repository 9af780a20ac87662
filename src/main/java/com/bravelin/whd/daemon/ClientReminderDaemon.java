/*
 * Emails clients reminders about their open tickets, for each subscriber returned by
 * fetchSubscribersInRange. A reminder is sent once the ticket's priority-type interval has passed
 * since the last reminder, or since the ticket was reported if none was sent. The new reminder
 * date is saved before the email is sent, and the email is skipped if that save fails. One
 * subscriber's failure is logged and does not stop the others.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.SmtpServer;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.util.ClientReminderDescriptor;
import com.bravelin.whd.util.EmailMessageController;
import com.bravelin.whd.util.EmailResults;
import com.bravelin.whd.util.EmailUtils;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;

import java.util.Enumeration;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class ClientReminderDaemon extends DaemonTask
{
    protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.alert");

    public ClientReminderDaemon()
    {
        super("ClientReminderDaemon");
    }
    
    @Override
    public void startDaemonTask(EOEditingContext ec)
    {
        sendReminders(ec);
    }
    
    // Enumerate through all JobTickets that have client reminders 
    // whose intervals have expired, and send an email
    public synchronized void sendReminders(EOEditingContext ec)
    {
        _logger.info("Checking for clients needing reminders...");

        Iterator prefsItor = fetchSubscribersInRange(ec).iterator();

        while ( prefsItor.hasNext() ) {
            Subscriber aSubscriber = (Subscriber)prefsItor.next();
            try {
                sendRemindersForPreference(
                    ec, aSubscriber.preference());
            }
            catch ( Throwable t ) {
                _logger.error("An error occurred while checking for client reminders for " + 
                    aSubscriber.preference().whdLicenseName() + ": " + t, t);
            }
        }
    }
    
    private void sendRemindersForPreference(EOEditingContext ec, Preference aPreference)
    {
        // The time is read once, so every ticket in this pass is measured against the same moment.
        NSTimestamp currentTime = new NSTimestamp();

        NSArray tickets = _getRemindableTicketsForPreference(ec, aPreference);
                                                                
        Enumeration ticketsEnum = tickets.objectEnumerator();

        while ( ticketsEnum.hasMoreElements() ) {
            JobTicket aJobTicket = (JobTicket)ticketsEnum.nextElement();

            MDSTimePeriod reminderInterval = aJobTicket.prioritytype().clientReminderIntervalPeriod();

            // A priority type with no interval, or one set to "never", turns off client reminders
            // for all its tickets.
            if (reminderInterval == null || reminderInterval.isNever()) {
                _logger.debug("  Skipping reminder for ticket " +
                    aJobTicket.jobTicketId() + " (priority type '" + 
                    aJobTicket.prioritytype().priorityTypeName() + "' has client reminders disabled).");
                continue;
            }

            NSTimestamp lastClientReminderDate = aJobTicket.lastClientReminderDate();
            // Example: a ticket reported Monday with a one-day interval and no reminders yet is
            // measured from Monday. After a reminder is sent it is measured from that reminder's
            // date.
            lastClientReminderDate = (lastClientReminderDate == null) ? aJobTicket.reportDate() : lastClientReminderDate;                    

            // The interval is added on the tech's business-zone work calendar, starting from the
            // baseline, so business hours and days can push the reminder time later.
            NSTimestamp reminderTime = reminderInterval.timeFromCalendarDate(
                aJobTicket.techBusinessZone().newWorkCalendarForTimestamp(lastClientReminderDate));

            _logger.debug("  Ticket " + aJobTicket.jobTicketId() + ": " +
                "Current date: " + new NSTimestamp() +
                " Last reminder date: " + lastClientReminderDate + 
                " Next reminder date: " + reminderTime);

            if ( currentTime.before(reminderTime) ) {
                _logger.debug("Ticket " + aJobTicket.jobTicketId() +
                    " (" + aJobTicket.clientReporter().fullName() + ") " +
                    "does not need a reminder. Last reminder sent " +
                    aJobTicket.lastClientReminderDate());
            }
            else {
                // The interval has passed here. Tickets whose reporting client is deleted are
                // logged and skipped, and their reminder date is not changed.
                if ( aJobTicket.clientReporter().isDeleted() ) {
                    _logger.info("  Skipping reminder for ticket " + 
                        aJobTicket.jobTicketId() + " (" +
                        aJobTicket.clientReporter().fullName() +
                        "): client is deleted.");
                }
                else 
                    _updateReminderDateAndSendEmail(ec, aJobTicket);
            }
            
            
            // Changes are committed after each ticket, not once at the end.
            ec.saveChanges();
        }
    }                               
    
    private void _updateReminderDateAndSendEmail(EOEditingContext ec, JobTicket aTicket)
    {
        // Prepare an email message to the client to send after we've saved 
        // the lastClientReminderDate
        _logger.info("  Sending reminder for ticket " + aTicket.jobTicketId() + 
            " to client " + aTicket.clientReporter().fullName() + "...");                
        
        // The reminder date is set and saved before the email goes out. If the save fails, the
        // change is reverted and no email is sent. If the email later fails, the saved date stays,
        // so the next reminder waits a full interval.
        aTicket.setLastClientReminderDate(new NSTimestamp());

        boolean successfulSave = false;
        
        try {          
            ec.saveChanges();
            successfulSave = true;
        }
        catch (Exception e) {
            _logger.error("Error occurred while updating last client-reminder date for ticket " + 
                aTicket.jobTicketId() + ": " + e, e);
            ec.revert();
        }

        if (successfulSave) 
            _sendClientReminderEmailForTicket(aTicket);
    }
    
    private NSArray _getRemindableTicketsForPreference(EOEditingContext ec, Preference preference)
    {
        NSMutableDictionary bindings = new NSMutableDictionary();
        bindings.setObjectForKey(preference.subscriberId(), "subscriberId");
        // Closed and cancelled status IDs are passed to the clientRemindableJobs fetch with the
        // subscriber ID. These bindings must stay in step with that fetch specification's keys.
        bindings.setObjectForKey(preference.statusTypeClosed().statusTypeId(), "closedStatusTypeId");
        bindings.setObjectForKey(preference.statusTypeCancelled().statusTypeId(), "cancelledStatusTypeId");

        NSArray tickets = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
            ec, "JobTicket", "clientRemindableJobs", bindings);

        return tickets;
    }

    private void _sendClientReminderEmailForTicket(JobTicket aJobTicket)
    {
        try {                                        
            // The SMTP server is chosen by the ticket's problem type. The email results are logged
            // whether they report errors or not. Exceptions are logged and swallowed, so the
            // daemon keeps going with the next ticket.
            SmtpServer smtpServer = SmtpServer.smtpServerForProblemType(aJobTicket.problemtype());

            EmailResults emailResults = EmailMessageController.sendMessagesForDescriptor(
                new ClientReminderDescriptor(aJobTicket), smtpServer);                

            EmailUtils.logEmailResults(emailResults);
        } catch (Exception e) {
            _logger.error("Error while attempting to send alert email: " + e, e);
        }                
    }
}
