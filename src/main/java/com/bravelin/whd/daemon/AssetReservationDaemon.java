/*
 * Runs the scheduled asset-reservation job for each subscriber returned by
 * fetchSubscribersInRange. For each one it first stamps due reservations as checked out or in,
 * then emails each overdue reservation's client. Each step has its own try/catch, so a failure in
 * one step doesn't skip the other step or later subscribers. A reminder's date is saved only after
 * its email is sent without errors, so a failed send is tried again on a later run.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.DateUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TagReplacementUtils;
import com.bravelin.util.WorkCalendar;
import com.bravelin.whd.Asset;
import com.bravelin.whd.AssetReservation;
import com.bravelin.whd.Client;
import com.bravelin.whd.EmailTemplate;
import com.bravelin.whd.Preference;
import com.bravelin.whd.SmtpServer;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.util.EmailMessageController;
import com.bravelin.whd.util.EmailResults;
import com.bravelin.whd.util.EmailUtils;
import com.bravelin.whd.util.HelpdeskUserUtils;
import com.bravelin.whd.util.helper.EmailTemplateHelper;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;
import com.brimemex.foundation.NSTimestampFormatter;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

public class AssetReservationDaemon extends DaemonTask
{
    protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.assetReservation");

    public AssetReservationDaemon()
    {
        super("AssetReservationDaemon");
    }
    
    @Override
    public void startDaemonTask(EOEditingContext ec)
    {
        handleAutomaticCheckoutsAndOverdueReservations(ec);
    }
    
    /**
     * Opens with an info log, then works through the subscribers; a null array from
     * fetchSubscribersInRange means nothing is processed.
     */
    private void handleAutomaticCheckoutsAndOverdueReservations(EOEditingContext ec)
    {
        _logger.info("Checking for asset reservations that need to be automatically checked out...");
        
        NSArray<Subscriber> subscribersArray = fetchSubscribersInRange(ec);
        if (subscribersArray != null) {
            for (Subscriber subscriber : subscribersArray) {
                try {
                    automaticallyCheckOutDueReservations(ec, subscriber);
                }
                catch (Throwable t) { 
                    _logger.error("An error occurred while attempting to " +
                        "automatically check out asset reservations for " + 
                        subscriber.preference().whdLicenseName() + ": " + t, t);
                }
                
                try {
                    sendAlertsForOverdueAssets(ec, subscriber);
                }
                catch (Throwable t) {           
                    _logger.error("An error occurred while attempting to " +
                        "automatically check out asset reservations for " + 
                        subscriber.preference().whdLicenseName() + ": " + t, t);
                }
            }
        }
    }
    
    /**
     * The actual dates are copied from the scheduled dates, not set to the run time. A reservation
     * found an hour late is still recorded as going out at its scheduled time. Both fetches reuse
     * the same bindings, and a single save commits both kinds of change.
     */
    private void automaticallyCheckOutDueReservations(EOEditingContext ec, Subscriber subscriber)
    {
        NSTimestamp now = new NSTimestamp();
        
        NSDictionary<String,Object> bindings = new NSMutableDictionary(subscriber, "subscriber");
        
        // The fetch specifications below read the run time from the binding key "nowDate", next to
        // "subscriber".
        bindings.takeValueForKey(now, "nowDate");
        
        NSArray<AssetReservation> reservations = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
            ec, AssetReservation.class, "ReservationsNeedingAutomaticCheckout", bindings);
        
        for (AssetReservation reservation : reservations)
            reservation.setActualOutDate(reservation.scheduledOutDate());
        
        reservations = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
            ec, AssetReservation.class, "ReservationsNeedingAutomaticCheckin", bindings);
        
        for (AssetReservation reservation : reservations)
            reservation.setActualInDate(reservation.scheduledInDate());
        
        ec.saveChanges();
    }
    
    /**
     * The return comes before the template or calendar is looked up when nothing is overdue or
     * reminders are off. The template and work calendar are resolved once per subscriber and
     * shared by every reservation.
     */
    private void sendAlertsForOverdueAssets(EOEditingContext ec, Subscriber subscriber)
    {
        NSTimestamp now = new NSTimestamp();
        NSDictionary<String,Object> bindings = new NSMutableDictionary(subscriber, "subscriber");
        
        bindings.takeValueForKey(now, "nowDate");
        
        NSArray<AssetReservation> overdueReservations = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
            ec, AssetReservation.class, "OverdueReservations", bindings);
        
        if (MDSUtils.isEmptyOrNullArray(overdueReservations))
            return;
        
        Preference preference = subscriber.preference();
        
        MDSTimePeriod overdueReminderPeriod = preference.assetOverdueReminderPeriod();
        
        // A missing or "never" reminder period turns overdue alerts off for the whole subscriber.
        if (overdueReminderPeriod == null || overdueReminderPeriod.isNever())
            return;
        
        EmailTemplate parentTemplate = EmailTemplateHelper.templateForSubscriberAndType(
            subscriber, EmailTemplate.Type.OVERDUE_ASSETS_TEMPLATE);
        WorkCalendar cal = preference.defaultBusinessZone().newWorkCalendar();
        
        for (AssetReservation reservation : overdueReservations) {
            if (reminderIsDueForReservation(
                    reservation, overdueReminderPeriod, cal)) {
                
                Client client = reservation.client();
                // A reservation with no client has nowhere to send to, so it is logged with a
                // stack trace and skipped. Its reminder date stays unset.
                if (client == null) {
                    _logger.error("No client found for overdue asset reservation: " + 
                        reservation.reservationNumber(), new Exception("STACK TRACE"));
                    continue;
                }

                client.translationDictionaryFromLastLogin();

                EmailTemplate localizedTemplate = EmailTemplateHelper.getLocalizedTemplateIfAvailable(
                    parentTemplate, HelpdeskUserUtils.localeForUser(client));
                
                // If there is no template for the client's locale, the subscriber's own template
                // is used, so the subject and text are never read from a null template.
                if (localizedTemplate == null)
                    localizedTemplate = parentTemplate;
                
                String subject = subjectForOverdueReservation(localizedTemplate, reservation);
                
                String message = messageForOverdueReservation(
                    reservation, localizedTemplate.templateText(), preference);
                
                SmtpServer smtpServer = SmtpServer.defaultSmtpServerForSubscriber(subscriber);
                
                try {
                    // The message goes to the client's single address, with no CC or BCC. The
                    // sender address, friendly name and charset come from the subscriber's default
                    // SMTP server and preference.
                    EmailResults emailResults = EmailMessageController.composeGenericEmail(
                        smtpServer.fromAddress(), smtpServer.friendlyName(), 
                        new NSArray<String>(new String[]{client.email()}), null, null, subject, message, 
                        preference.charset(), smtpServer);
                    
                    if (emailResults.encounteredErrors()) {
                        _logger.error("Error sending email to " + client.displayName() + " for overdue assets:");
                        EmailUtils.logEmailResults(emailResults);
                    }
                    else {
                        // Saving after each sent email keeps the reminders already sent recorded,
                        // even if a later reservation throws. On errors the date is left alone, so
                        // the reservation is tried again on the next run.
                        reservation.setLatestOverdueReminderDate(now);
                        ec.saveChanges();
                    }
                }
                catch (Exception e) {
                    _logger.error("Error sending email to " + client.displayName() + 
                        " for overdue assets.", e);
                }
            }
        }
    }
    
    /**
     * If no reminder has been sent yet, the baseline is the last millisecond of the scheduled
     * check-in day. This way a reservation is not counted overdue during its own due day. A
     * reminder is due once that baseline falls before the time that timeBeforeCalendarDate returns
     * for the period on the work calendar.
     */
    private boolean reminderIsDueForReservation(AssetReservation reservation, MDSTimePeriod overdueReminderPeriod, WorkCalendar cal)
    {
        NSTimestamp latestReminderDate = reservation.latestOverdueReminderDate();
        
        if (latestReminderDate == null) {
            latestReminderDate = reservation.scheduledInDate();
            latestReminderDate = DateUtils.lastMillisecondOfDay(latestReminderDate);
        }

        NSTimestamp date = overdueReminderPeriod.timeBeforeCalendarDate(cal);

        boolean reminderIsDue = latestReminderDate.before(date);
        
        return reminderIsDue;
    }
    
    /**
     * Changes the given Date in place to 23:59:59.999 of the same day in the JVM's default time
     * zone. For example, 10:15 on a date becomes 23:59:59.999 on that date. Nothing new is
     * returned.
     */
    public static void rollToLastMillisecondOfDay(Date date)
    {
        Calendar cal = Calendar.getInstance();
        
        cal.setTime(date);
        
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        
        date.setTime(cal.getTimeInMillis());
    }
    
    private String subjectForOverdueReservation(EmailTemplate template, AssetReservation reservation)
    {
        String subject = template.subject();

        // <ASSET_NUM_LIST> 
        Object valueForKeyPath = reservation.valueForKeyPath("assets.assetNumber");
        // The key path runs over the to-many assets relationship, so it yields an array holding
        // each asset's number.
        NSArray<String> assetNumbers = (NSArray)valueForKeyPath;
        
        String commaDelimitedAssetStr = MDSUtils.arrayToPrettyCommaSeparatedList(assetNumbers);
        
        // The pattern ignores case and allows whitespace inside the brackets, so "< Asset_Num_List
        // >" also matches. quoteReplacement stops a "$" or "\" in an asset number from being read
        // as a group reference.
        subject = subject.replaceAll("(?s)(?i)<\\s*asset_num_list\\s*>", Matcher.quoteReplacement(commaDelimitedAssetStr));
        
        return subject;
    }
    
    private String messageForOverdueReservation(AssetReservation reservation, String overdueTemplate, Preference preference)
    {
        // generate the message using the template, replacing the asset_list and due_date tags.

        Client client = reservation.client();
        
        // User tags are replaced first. The due date is then formatted with the client's time zone
        // formatter, not the server's.
        String message = TagReplacementUtils.replaceTagsForUser(overdueTemplate, client, false, preference);
        
        NSTimestampFormatter dateFormatter = client.timeZoneProvider().dateFormatter();
        
        String formattedDate = dateFormatter.format(reservation.scheduledInDate());

        message = TagReplacementUtils.replaceTag(message, "due_date", formattedDate);
        
        String assetListStr = "";
        
        NSArray<Asset> assets = reservation.assets();
        
        boolean isFirst = true;
        
        // Each asset gets its own line: four spaces, its number, ": " and its model name. Newlines
        // go only between lines, so there is no trailing newline. Assets A1 (Laptop) and A2
        // (Projector) give "    A1: Laptop\n    A2: Projector", and an empty list gives "".
        for (Asset asset : assets) {
            if (!isFirst)
                assetListStr += "\n";
            
            assetListStr += "    " + asset.assetNumber() + ": " + asset.model().modelName();
            
            isFirst = false;
        }
        
        message = TagReplacementUtils.replaceTag(message, "asset_list", assetListStr);

        return message;
    }
}
