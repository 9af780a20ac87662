/*
 * Emails reminders to clients whose votes on ticket approval steps are still outstanding. For each
 * subscriber that is not Lite, it fetches that subscriber's votes needing a reminder. It drops
 * votes on deleted process steps or already approved approvals. A vote that has never been updated
 * gets a first reminder at once. Any other vote gets a repeat once the approval process's reminder
 * interval has passed since lastUpdated and its step is still pending. lastUpdated is stamped and
 * saved before each email, so it serves as the last reminder date.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.SmtpServer;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.TicketApprovalStepClientVote;
import com.bravelin.whd.util.ApprovalReminderDescriptor;
import com.bravelin.whd.util.EmailMessageController;
import com.bravelin.whd.util.EmailResults;
import com.bravelin.whd.util.EmailUtils;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.eof.ERXQ;

import org.apache.log4j.Logger;

public class ApprovalReminderDaemon extends DaemonTask {
    protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.approval");

    /**
     * Run interval in seconds, exposed through interval().
     */
    private static final int _DAEMON_INTERVAL = 300;  //5 minutes, in seconds
    protected static final int DEFAULT_INTERVAL = 1;
    protected static final int MIN_INTERVAL = 1;

    public ApprovalReminderDaemon() {
        super("ApprovalReminderDaemon");
    }

    static public int interval() {
        return _DAEMON_INTERVAL;
    }
    

    public void startDaemonTask(EOEditingContext ec) {
    	_logger.debug("Checking for clients needing approval reminders...");
        // Lite subscribers are skipped with an info log, and any error is caught per subscriber so
        // the loop goes on to the next one.
        for(Subscriber aSubscriber: fetchSubscribersInRange(ec)) {
        	if(aSubscriber.preference().isLite()) {
        		_logger.info("Approvals are not enabled in the Lite version.");
        		continue;
        	}
        	try {
        		sendApprovalRemindersForSubscriber(ec, aSubscriber);
        	} catch (Throwable t) {
        		_logger.error("An error occurred while checking for client reminders for "
        				+ aSubscriber.preference().whdLicenseName() + ": " + t, t);
        	}
        }
    }

    private void sendApprovalRemindersForSubscriber(EOEditingContext ec, Subscriber aSubscriber) {
    	_logger.debug("sendApprovalReminders...");
        // Captured once so every vote for this subscriber is compared against the same instant.
        NSTimestamp currentTime = new NSTimestamp();
        // get votes from the db that need a reminder, but only for this subscriber.
        NSArray<TicketApprovalStepClientVote> approvalVotes = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
        															ec,
        															TicketApprovalStepClientVote.class,
        															"VotesForSubscriberNeedingReminder",
        															new NSDictionary(aSubscriber.id(), "subscriber"));
        _logger.debug("found " + approvalVotes.count());
        // In-memory filter by key path: only votes whose approval process step has deleted equal
        // to 0 remain.
        approvalVotes = ERXQ.filtered(approvalVotes, ERXQ.equals("ticketApprovalStep.approvalProcessStep.deleted", new Integer(0)));
        // Votes on approvals already marked approved are dropped.
        approvalVotes = ERXQ.filtered(approvalVotes, ERXQ.isFalse("ticketApprovalStep.ticketApproval.isApproved"));
        _logger.debug("found " + approvalVotes.count() + " after filtering");
        for (TicketApprovalStepClientVote aVote : approvalVotes) {
            _logger.debug("aVote: " + aVote);
            // A null lastUpdated means no reminder was ever sent. It is sent immediately, without
            // checking the interval or whether the step is pending.
            if (aVote.lastUpdated() == null) {
            	_logger.debug("sending NEW approval reminder");
                _sendApprovalReminder(ec, aVote);
            } else {
            	// Stays null when the vote has no step, and that vote is then skipped as if
            	// reminders were disabled.
            	MDSTimePeriod reminderInterval = null;
            	if(aVote.ticketApprovalStep() != null)
            		reminderInterval = aVote.ticketApprovalStep().approvalProcessStep().approvalProcess().reminderIntervalPeriod();
            	if(reminderInterval == null || reminderInterval.isNever()) {
            		_logger.debug("Skipping reminder for vote " + aVote.client().fullName() + " (aproval: '" + (aVote.ticketApprovalStep() == null ? null : aVote.ticketApprovalStep().ticketApproval().approvalProcess().name()) + "' has reminders disabled).");
            		continue;
            	} else {
                    NSTimestamp lastClientReminderDate = aVote.lastUpdated();
                    // The due time is the process's reminder interval added to lastUpdated on the
                    // ticket's tech business zone calendar. Example: lastUpdated at 9:00 with a
                    // two-hour interval gives 11:00.
                    NSTimestamp reminderTime = reminderInterval.timeFromCalendarDate(aVote.jobTicket().techBusinessZone().newWorkCalendarForTimestamp(lastClientReminderDate));
                    // Both conditions must hold: the due time has been reached and the step is
                    // still pending.
                    if((!currentTime.before(reminderTime)) && aVote.ticketApprovalStep().isPending()) {   //current time comes after reminder time
                    	_logger.debug("sending DUE approval reminder");
                        _sendApprovalReminder(ec, aVote);
                    }
                    // Saved for every vote in this branch, even when nothing was sent.
                    ec.saveChanges();
            	}
            }
        }
    }

    // This also updates the last reminder date
    private void _sendApprovalReminder(EOEditingContext ec, TicketApprovalStepClientVote aVote) {
        SmtpServer smtpServer = null;
        // The timestamp is saved first. If that fails the method returns without emailing, so an
        // email only goes out once its reminder date is stored.
        try {
        	// Update the vote so that we don't keep trying to send it.
        	aVote.setLastUpdated(new NSTimestamp());
        	ec.saveChanges();
        } catch (Exception ex) {
        	_logger.error("couldn't save lastUpdated date for vote: " + ec.globalIDForObject(aVote));
        	return;
        }
        try {
            JobTicket jobTicket = aVote.jobTicket();
            // Votes tied to a ticket use the problem type's SMTP server; otherwise the client's
            // subscriber default is used.
            if(jobTicket != null) {
            	smtpServer = SmtpServer.smtpServerForProblemType(jobTicket.problemtype());
            } else {
            	smtpServer = SmtpServer.defaultSmtpServerForSubscriber(aVote.client().subscriber());
            }
            EmailResults emailResults = EmailMessageController.sendMessagesForDescriptor(new ApprovalReminderDescriptor(aVote), smtpServer);
            EmailUtils.logEmailResults(emailResults);
        } catch (Exception e) {
        	// Send errors are only logged. lastUpdated keeps its new value, so the next attempt
        	// waits a full reminder interval.
        	_logger.error("Error while attempting to send approval reminder email: " + e);
        }
    }

}
