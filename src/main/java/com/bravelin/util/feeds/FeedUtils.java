/*
 * Fetches a syndication feed over HTTP and keeps the entries updated after a given time, and
 * separately pulls the body content out of one entry. Each fetch builds a new HttpURLFeedFetcher,
 * but every fetcher is backed by the same HashMapFeedInfoCache singleton.
 */
package com.bravelin.util.feeds;

import com.bravelin.util.LoggerUtils;
import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.fetcher.FeedFetcher;
import com.sun.syndication.fetcher.FetcherException;
import com.sun.syndication.fetcher.impl.FeedFetcherCache;
import com.sun.syndication.fetcher.impl.HashMapFeedInfoCache;
import com.sun.syndication.fetcher.impl.HttpURLFeedFetcher;
import com.sun.syndication.io.FeedException;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSTimestamp;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.apache.log4j.Logger;

public class FeedUtils {

    private static Logger _logger = LoggerUtils.getLogger(FeedUtils.class);

    /**
     * Fetch and parse failures propagate to the caller as FeedException, FetcherException or
     * IOException. The result is empty when no feed comes back or no entry qualifies. The
     * comparison is strict, so an entry updated exactly at startDate is excluded.
     */
    public static NSArray<SyndEntry> getSyndEntriesForUrlAfterDate(URL feedUrl, NSTimestamp startDate) throws FeedException, FetcherException, IOException {
        NSMutableArray<SyndEntry> syndEntries = new NSMutableArray<SyndEntry>();
        FeedFetcherCache feedInfoCache = HashMapFeedInfoCache.getInstance();
        FeedFetcher fetcher = new HttpURLFeedFetcher(feedInfoCache);
        _logger.debug("Retrieving feed " + feedUrl);
        boolean isFeedSuccessful = false;
        SyndFeed feed = null;
        feed = fetcher.retrieveFeed(feedUrl);
        if (feed != null) {
            for (SyndEntry entry : (List<SyndEntry>) feed.getEntries()) {
                _logger.debug("Entry title: " + entry.getTitle());
                _logger.debug("Entry categories: " + entry.getCategories());
                _logger.debug("Published date: " + entry.getPublishedDate());
                _logger.debug("Updated date: " + entry.getUpdatedDate());
                _logger.debug("Link: " + entry.getLink());
                // Entries are filtered by their updated date, not their published date.
                NSTimestamp entryDate = entry.getUpdatedDate() != null ? new NSTimestamp(entry.getUpdatedDate()) : null;
                // Entries with no updated date are dropped, even when they have a published date.
                if (entryDate != null) {
                    if (entryDate.after(startDate)) {
                        syndEntries.addObject(entry);
                    }
                }
            }
        }
        return syndEntries;
    }

    /**
     * Prefers the description: when it is present, the result holds only that one item and the
     * contents list is ignored. Otherwise the entry's contents list is wrapped instead.
     */
    public static NSArray<SyndContent> getSyndContentForSyndEntry(SyndEntry entry) {
        NSArray<SyndContent> contentArray;
        if (entry.getDescription() != null) {
            contentArray = new NSArray<SyndContent>(entry.getDescription());
        }
        else {
            contentArray = new NSArray<SyndContent>(entry.getContents());
        }
        return contentArray;
    }


}
