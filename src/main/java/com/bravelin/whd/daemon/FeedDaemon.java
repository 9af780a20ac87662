package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.feeds.FeedUtils;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Message;
import com.bravelin.whd.Preference;
import com.bravelin.whd.TechGroup;
import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndEntry;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSTimestamp;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * FeedDaemon checks an alerts feed and turns new entries into admin-only
 * messages. Non-hosted installations use a built-in feed; hosted
 * installations use the configured hosted alerts feed.
 */
public class FeedDaemon extends DaemonTask {
    /** Define a static logger for this class. */
    protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.supportexpiration");

    /** Checking for and sending alerts every 10 minutes. */
    private static final int  _DAEMON_INTERVAL = 600;

    /** Checking for new feed entries once an hour. */
    private static final int  _FEED_CHECK_INTERVAL = 3600;

    /**
     * Feed containing alerts for non-hosted installations.
     */
    private static final String NON_HOSTED_ANNOUNCEMENTS_URL = "http://alerts.example/feeds/posts/default";

    /**
     * Feed containing version updates.
     */
    private static final String VERSION_UPDATES_URL = "http://updates.example/weblog/updates/StableReleases/?entries=1&flavor=rdf";


    public FeedDaemon() {
        super("FeedDaemon");
    }


    /**
     * Returns the interval (expressed in seconds) at which this daemon should
     * be run.
     */
    public static int interval() {
        return FeedDaemon._DAEMON_INTERVAL;
    }


    /**
     * Checks feeds for new entries if at least one feed check period has
     * elapsed since the last time feeds were checked.
     */
    public void startDaemonTask(EOEditingContext ec) {
        _logger.info("Checking for feed notifications...");

        // Hosted installations use the configured hosted alerts feed; all
        // others use the built-in feed. Nothing is checked if no URL is set.
        String feedUrlString = AppProperties.isHosted() ? AppProperties.hostedAlertsFeedUrl() : FeedDaemon.NON_HOSTED_ANNOUNCEMENTS_URL;
        if (MDSUtils.isEmptyOrNullString(feedUrlString)) {
            return;
        }        
        
        NSTimestamp now = new NSTimestamp();

        // Fetch the shared (subscriber id == 1) preference record in which the
        // last check date is stored.
        Preference systemWidePreference = (Preference) EOUtilities.objectMatchingKeyAndValue(ec, "Preference", "subscriberId", new Integer(1));
        NSTimestamp lastPhoneHomeDate = systemWidePreference.lastPhoneHomeDate();
        if (lastPhoneHomeDate == null) {
            lastPhoneHomeDate = MDSDatabaseUtils.dbSafeDistantPast();
        }

        boolean isDueForFeedCheck = now.after(lastPhoneHomeDate.timestampByAddingGregorianUnits(0, 0, 0, 0, 0, _FEED_CHECK_INTERVAL));
        if (isDueForFeedCheck) {
            systemWidePreference.setLastPhoneHomeDate(now);

            // Convert the feed URL string to a URL object.
            URL feedUrl;
            try {
                feedUrl = new URL(feedUrlString);
            } catch (MalformedURLException e) {
                _logger.error("INTERNAL ERROR: " + e, e);
                throw new RuntimeException("INTERNAL ERROR: Invalid feed URL: " + feedUrlString + " " + e, e);
            }

            // If the last phone home date is less than a week old, use that.
            // If more than a week has elapsed since the last phone home date,
            // use a date of 7 days ago. This avoids retrieving lots of very
            // old entries if a long time has elapsed between checks.
            NSTimestamp cutoffDate = lastPhoneHomeDate;
            NSTimestamp oneWeekAgo = now.timestampByAddingGregorianUnits(0, 0, -7, 0, 0, 0);
            if (lastPhoneHomeDate.before(oneWeekAgo)) {
                cutoffDate = oneWeekAgo;
            }

            // Get any entries published since the cutoff date.
            NSArray<SyndEntry> syndEntries = null;
            boolean isFeedRetrievalSuccessful = false;
            try {
                syndEntries = FeedUtils.getSyndEntriesForUrlAfterDate(feedUrl, cutoffDate);
                isFeedRetrievalSuccessful = true;
            } catch (Exception e) {
                _logger.error("Error while attempting to retrieve WHD alert feed: " + e, e);
                try {
                    systemWidePreference.setLastPhoneHomeDate(now);
                    ec.saveChanges();
                } catch (Exception e2) {
                    _logger.error("Error while attempting to save last feed-check date after receiving error while checking feed: " + e2, e2);
                }
            }
            if (isFeedRetrievalSuccessful) {
                // Enumerate over the new syndication entries.
                NSArray<TechGroup> adminOnlyTechGroups;
                for (SyndEntry entry : syndEntries) {
                    // Fetch the "Administrator Only" tech group for each
                    // instance of the application.
                    adminOnlyTechGroups = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, TechGroup.class, "AdminOnly", new NSDictionary());
                    for (TechGroup anAdminOnlyTechGroup : adminOnlyTechGroups) {
                        if (anAdminOnlyTechGroup.subscriber() == null) {
                            _logger.error("No subscriber relationship for admin-only tech group " + anAdminOnlyTechGroup.primaryKey());
                            continue;
                        }
                        if (AppProperties.isHosted() && ! new Integer(1).equals(anAdminOnlyTechGroup.subscriber().active())) {
                            _logger.debug("Admin-only Tech Group " + anAdminOnlyTechGroup.primaryKey() + " belongs to an inactive subscriber. Skipping feed alerts...");
                            continue;
                        }
                        
                        // Create a new System Alert (an admin-only message)
                        // for the new feed entry so that admin users are
                        // alerted to the issue.

                        // Get the content chunks of the syndication entry.
                        NSArray<SyndContent> syndContent = FeedUtils.getSyndContentForSyndEntry(entry);

                        // Build the message string, adding <br/> tags to
                        // split up chunks into different blocks.
                        String msg = "";

                        // If there is a title, add it, bolded, at the top.
                        if (! MDSUtils.isEmptyOrNullString(entry.getTitle())) {
                            msg += "<b>" + entry.getTitle() + "</b><br/>";
                        }

                        // Add each chunk of syndication content as a separate block.
                        msg += ((NSArray) syndContent.valueForKey("getValue")).componentsJoinedByString("<br/><br/>");

                        Message aMessage = (Message) EOUtilities.createAndInsertInstance(ec, "Message");
                        aMessage.setSubscriber(anAdminOnlyTechGroup.subscriber());
                        aMessage.setText(msg);
                        aMessage.addToTechGroups(anAdminOnlyTechGroup);
                        // Ensure that only Tech Group provides access to it.
                        aMessage.setShowTechs(new Integer(1));
                        aMessage.setSpecifyTechGroups(new Integer(1));
                        NSTimestamp publishedDate = new NSTimestamp(entry.getPublishedDate());
                        aMessage.setDate(publishedDate);
                        aMessage.setIsHtmlBoolean(true);
                        // Set this alert to close in a week.
                        aMessage.setScheduledCloseDate((new NSTimestamp()).timestampByAddingGregorianUnits(0, 0, 7, 0, 0, 0));
                        // Move the last phone home date forward to the entry
                        // date if the entry is dated in the future.
                        if (publishedDate.after(now)) {
                            systemWidePreference.setLastPhoneHomeDate(publishedDate);
                        }
                    }
                    ec.saveChanges();
                }
                // Saves the check date also when the feed had no new entry.
                ec.saveChanges();
            }
        }
    }
}
