/*
 * Periodically e-mails inventory alerts for part locations whose stock is below threshold.
 * startDaemonTask walks the subscribers in this instance's range, skips Lite subscribers and hands
 * each one to sendAlertsForSubscriber. When billing is enabled, that method fetches the
 * below-threshold part locations. A location is alerted only if its part is not flagged deleted
 * and its alert period has passed. A successful send stamps the location's latest alert date,
 * which is what alertIsDue reads on the next run.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.WorkCalendar;
import com.bravelin.whd.PartLocationPart;
import com.bravelin.whd.Preference;
import com.bravelin.whd.SmtpServer;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.util.EmailMessageController;
import com.bravelin.whd.util.EmailMessageDescriptor;
import com.bravelin.whd.util.EmailResults;
import com.bravelin.whd.util.EmailUtils;
import com.bravelin.whd.util.InventoryAlertDescriptor;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSTimestamp;

import org.apache.log4j.Logger;

/**
 * Sends e-mail alerts when parts are below their respective inventory
 * thresholds.
 */

public class InventoryDaemon extends DaemonTask {
    /** Define a static logger for this class. */
    protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.inventory");

    /**
     * Run interval in seconds: 5 * 60 = 300, that is, five minutes.
     */
    protected static final int  _DAEMON_INTERVAL = 5 * 60;


    public InventoryDaemon() {
        super("InventoryDaemon");
    }


    public static int interval() {
        return InventoryDaemon._DAEMON_INTERVAL;
    }


    /**
     * Finds parts below their respective inventory threshold and sends
     * e-mail alerts for them.
     */
    public void startDaemonTask(EOEditingContext ec) {
        _logger.debug("Checking for parts that have an inventory level below the specified threshold...");
        NSArray<Subscriber> subscribersWithParts = fetchSubscribersInRange(ec);
        for (Subscriber subscriber : subscribersWithParts) {
            if (subscriber.preference().isLite()) {
                _logger.info("Surveys are not enabled in the Lite version.");
                continue;
            }

            // Any Throwable from one subscriber is logged and the loop moves on, so one failing
            // subscriber does not stop alerts for the rest.
            try {
                sendAlertsForSubscriber(ec, subscriber);
            } catch (Throwable t) {
                _logger.error("An error occurred while checking for needed inventory alert emails for " + subscriber.preference().whdLicenseName(), t);
            }
        }
    }


    private void sendAlertsForSubscriber(EOEditingContext ec, Subscriber subscriber) {
        Preference preference = subscriber.preference();

        _logger.debug("Sending inventory alerts for " + preference.whdLicenseName());

        // Subscribers without billing enabled get only a warning and no fetch.
        if (preference.billingEnabledBoolean()) {
            NSArray<PartLocationPart> partLocationsNeedingAlert = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
                    ec,
                    PartLocationPart.class,
                    "PartLocationPartsBelowInventoryThreshold",
                    new NSDictionary(subscriber, "subscriber"));
            _logger.debug("Found " + partLocationsNeedingAlert.size() + " PartLocationParts that need a inventory alert email.");
            for (PartLocationPart partLocationPart : partLocationsNeedingAlert) {
                // partIsNotDeleted is checked first, so alertIsDue never reads part() on a
                // location whose part is null.
                if (partIsNotDeleted(partLocationPart) && alertIsDue(partLocationPart)) {
                    sendInventoryAlert(ec, partLocationPart);
                }
            }
        } else {
            _logger.warn("Parts & Billing are not enabled for subscriber " + preference.whdLicenseName());
        }
        
    }


    /**
     * Examines period of time between alerts and latest alert date to
     * determine if another alert is due.
     */
    private boolean alertIsDue(PartLocationPart partLocationPart) {
        boolean alertIsDue;

        NSTimestamp latestInventoryAlertDate = partLocationPart.latestInventoryAlertDate();

        if (latestInventoryAlertDate == null) {
            // We haven't sent an alert for this PartLocationPart yet, so it is due.
            alertIsDue = true;
        } else {
            // Compute the next alert time from the date of the last alert.
            WorkCalendar cal = new WorkCalendar();
            cal.setTime(latestInventoryAlertDate);
            Preference preference = partLocationPart.part().preference();
            MDSTimePeriod inventoryAlertPeriod = preference.inventoryAlertPeriod();
            // With no alert period configured, a location that has been alerted once is not due
            // again while the period stays unset.
            if (inventoryAlertPeriod == null) {
                alertIsDue = false;
            } else {
                MDSTimePeriod alertInterval = inventoryAlertPeriod;
                // The next alert time is what the configured period yields from a calendar set to
                // the last alert date. The alert is due only once the current time is strictly
                // after it.
                NSTimestamp nextAlertTime = alertInterval.timeFromCalendarDate(cal);
                alertIsDue = (new NSTimestamp()).after(nextAlertTime);
            }
        }

        return alertIsDue;
    }


    private boolean partIsNotDeleted(PartLocationPart partLocationPart) {
        // Only a deleted value of exactly 1 marks the part deleted; null, 0 or any other value
        // passes.
        return partLocationPart.part() != null &&
               ! (new Integer(1)).equals(partLocationPart.part().deleted());
    }


    private void sendInventoryAlert(EOEditingContext ec, PartLocationPart partLocationPart) {
        EmailMessageDescriptor descriptor = new InventoryAlertDescriptor(partLocationPart);
        SmtpServer smtpServer = SmtpServer.defaultSmtpServerForSubscriber(partLocationPart.part().subscriber());
        // The alert date is stamped and saved only when the result lists at least one To
        // recipient. A send with no recipients leaves the location due again on the next
        // five-minute run.
        EmailResults emailResults = EmailMessageController.sendMessagesForDescriptor(descriptor, smtpServer);
        // If notification e-mails were sent, mark the latest inventory alert date on the part.
        if (! MDSUtils.isEmptyOrNullArray(emailResults.toRecipients())) {
            // Set the latest inventory date and save the change.
            partLocationPart.setLatestInventoryAlertDate(new NSTimestamp());
            ec.saveChanges();
        }
        // Log the e-mail results.
        EmailUtils.logEmailResults(emailResults);
    }
}
