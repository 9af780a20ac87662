/*
 * Sends reminder emails for survey responses. On each run the daemon walks the subscribers in its
 * range and skips any whose preference is Lite. For each remaining subscriber it fetches the
 * candidate responses, and each candidate whose reminder interval has elapsed since its latest
 * invitation gets an email through the subscriber's default SMTP server. A sent reminder moves the
 * response's latest invitation date to now and increments its invitation count, which holds off
 * the next reminder until another interval passes.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.WorkCalendar;
import com.bravelin.whd.Client;
import com.bravelin.whd.SmtpServer;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.SurveyResponse;
import com.bravelin.whd.util.EmailMessageController;
import com.bravelin.whd.util.EmailMessageDescriptor;
import com.bravelin.whd.util.EmailResults;
import com.bravelin.whd.util.EmailUtils;
import com.bravelin.whd.util.SurveyReminderDescriptor;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSTimestamp;

import org.apache.log4j.Logger;

public class SurveyReminderDaemon extends DaemonTask {

	protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.survey"); //$NON-NLS-1$

	/**
	 * Five minutes, as 300 seconds, the same unit WHDCleanupDaemon.interval() returns.
	 */
	protected static final int _DAEMON_INTERVAL	= 5 * 60;


	// CONSTRUCTOR
	public SurveyReminderDaemon() {
		super("SurveyReminderDaemon"); //$NON-NLS-1$
	}

	public static int interval() {
		return _DAEMON_INTERVAL;
	}

	@Override
	public void startDaemonTask(EOEditingContext ec) {
		_logger.debug("Checking for clients needing survey reminders..."); //$NON-NLS-1$

		for (Subscriber subscriber : fetchSubscribersInRange(ec)) {
			//surveys disabled for WHD Lite
			if (subscriber.preference().isLite()) {
				_logger.info("Surveys are not enabled in the Lite version."); //$NON-NLS-1$
				continue;
			}

			// Any Throwable from one subscriber is logged and the loop goes on, so a failure for
			// one subscriber does not stop reminders for the next.
			try {
				sendSurveyReminders(ec, subscriber);

			} catch (Throwable t) {
				_logger.error("An error occurred while checking for survey reminders for " + subscriber.preference().whdLicenseName(), t); //$NON-NLS-1$
			}
		}
	}

	private void sendSurveyReminders(EOEditingContext ec, Subscriber subscriber) {
		_logger.debug("Sending survey reminders for " + subscriber.preference().whdLicenseName()); //$NON-NLS-1$

		// The named fetch only narrows the set to possible candidates for this subscriber; whether
		// each one is actually due is decided below by reminderIsDue.
		NSArray<SurveyResponse> responsesNeedingReminder = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, SurveyResponse.class, "ResponsesNeedingReminder", new NSDictionary(subscriber, "subscriber")); //$NON-NLS-1$ //$NON-NLS-2$
		_logger.debug("Found " + responsesNeedingReminder.size() + " SurveyResponses that may need a reminder."); //$NON-NLS-1$ //$NON-NLS-2$

		for (SurveyResponse surveyResponse : responsesNeedingReminder) {
			if (reminderIsDue(surveyResponse)) {
				sendSurveyReminder(surveyResponse);
			}
		}
	}

  public void sendSurveyReminder(SurveyResponse surveyResponse) {
  	try {
  		EmailMessageDescriptor descriptor = new SurveyReminderDescriptor(surveyResponse);
  		SmtpServer smtpServer							= SmtpServer.defaultSmtpServerForSubscriber(surveyResponse.survey().subscriber());

  		EmailResults emailResults = EmailMessageController.sendMessagesForDescriptor(descriptor, smtpServer);

  		// The response is updated only when the client's primary address is among the To
  		// recipients. Otherwise its invitation date stays as it was, so it remains due and is
  		// tried again on the next run.
  		if (EmailUtils.addressListContainsUserPrimaryEmail(emailResults.toRecipients(), surveyResponse.client())) {
  			//update response's invitation dates
  			surveyResponse.setLatestInvitationDate(new NSTimestamp());
  			surveyResponse.incrementInvitationCount();

  			// Saved through the response's own editing context, one response at a time.
  			surveyResponse.editingContext().saveChanges();
  		}
  		// Results are logged whether or not the response was updated.
  		EmailUtils.logEmailResults(emailResults);

  	} catch (Exception e) {
  		Client client = surveyResponse.client();
  		// A response without a client gets a message without the exception; otherwise the client's
  		// name and the exception are logged.
  		if (client == null) {
  			_logger.error("No client associated with SurveyResponse: " + surveyResponse + ". Could not send reminder."); //$NON-NLS-1$ //$NON-NLS-2$
  		} else {
    		String clientName = client.fullName();
    		_logger.error("Error while attempting to send survey reminder to " + clientName, e); //$NON-NLS-1$
  		}
  	}
  }

	/**
	 * Compares the latestInvitationDate with the value of the parent Survey's reminderInterval
	 * to determine whether it is time to send a reminder.
	 * @param surveyResponse
	 * @return true if now is after the time specified by the combination of the latestInvitationDate
	 * and the parent Survey's reminderInterval; false otherwise or if the reminder interval is zero
	 */
	protected boolean reminderIsDue(SurveyResponse surveyResponse) {
		WorkCalendar cal = new WorkCalendar();
		// The calendar starts at the latest invitation, so the next reminder time is reckoned from
		// that date with the survey's interval.
		cal.setTime(surveyResponse.latestInvitationDate());

		MDSTimePeriod reminderInterval = surveyResponse.survey().reminderIntervalPeriod();
		// An amount of zero turns reminders off for the survey; a null amount is not equal to 0
		// and goes on to the time check.
		if (new Integer(0).equals(reminderInterval.amount())) {
			return false;
		}

		NSTimestamp nextReminderTime 	= reminderInterval.timeFromCalendarDate(cal);
		// Strictly after: a run at exactly the computed time does not yet count as due.
		boolean reminderIsDue					= new NSTimestamp().after(nextReminderTime);

		return reminderIsDue;
	}
}
