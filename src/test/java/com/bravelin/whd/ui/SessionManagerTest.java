/*
 * Checks that SessionManager.createHistoryEntryForTerminatingSession copies an ActiveSession's
 * concurrent count, blocked-login count, start time and login flag into a SessionHistoryEntry and
 * also fills in its end time. All times are built from one Calendar relative to now, so the
 * expected end can be worked out in advance.
 */
package com.bravelin.whd.ui;

import com.bravelin.junit.WHDMockery;
import com.bravelin.whd.ActiveSession;
import com.bravelin.whd.SessionHistoryEntry;
import com.brimemex.foundation.NSTimestamp;

import java.util.Calendar;

import org.jmock.Mockery;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * SessionManagerTest implements tests for {@link SessionManager}.
 */
public class SessionManagerTest {

    private Mockery context = new WHDMockery();

    @Before
    public void setUp() throws Exception {
    }

    /**
     * Tests creating a historical session entry for a terminating 
     * {@link ActiveSession}.
     */
    @Test
    public void testCreateHistoryEntryForTerminatingSession() {
        Integer concurrent = new Integer(1);
        Integer loginBlockedCount = new Integer(5);
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.add(Calendar.MINUTE,  -500);
        NSTimestamp sessionStartTime = new NSTimestamp(startCalendar.getTime());
        // Cloning keeps each time relative to the one before it without changing startCalendar.
        Calendar latestRequestTimeCal = (Calendar) startCalendar.clone();
        latestRequestTimeCal.add(Calendar.MINUTE,  50);
        NSTimestamp latestRequestTime = new NSTimestamp(latestRequestTimeCal.getTime());
        // The expected end is the latest request plus 15 minutes: with a start at now minus 500
        // minutes and a request at now minus 450, the end is now minus 435.
        Calendar endTimeCal = (Calendar) latestRequestTimeCal.clone();
        endTimeCal.add(Calendar.MINUTE,  15);
        NSTimestamp sessionEndTime = new NSTimestamp(endTimeCal.getTime());
        Integer userLoggedIn = new Integer(1);
        ActiveSession activeSession = new ActiveSession();
        activeSession.setConcurrent(concurrent);
        activeSession.setLoginBlockedCount(loginBlockedCount);
        activeSession.setStartTime(sessionStartTime);
        activeSession.setLatestRequestTime(latestRequestTime);
        activeSession.setUserIsLoggedIn(userLoggedIn);
        
        SessionHistoryEntry historyEntry = 
            SessionManager.createHistoryEntryForTerminatingSession(activeSession);
        
        Assert.assertEquals(concurrent, historyEntry.concurrent());
        Assert.assertEquals(loginBlockedCount, historyEntry.loginBlockedCount());
        Assert.assertEquals(sessionStartTime, historyEntry.sessionStartTime());
        Assert.assertEquals(userLoggedIn, historyEntry.userLoggedIn());
        // The end time is never set on activeSession, so this checks the value SessionManager
        // derives for it.
        Assert.assertEquals(sessionEndTime, historyEntry.sessionEndTime());
    }
}
