package com.bravelin.whd.daemon;

import com.ibm.icu.util.Calendar;
import com.bravelin.junit.WHDMockery;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.whd.Survey;
import com.bravelin.whd.SurveyResponse;
import com.brimemex.foundation.NSTimestamp;


import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class SurveyReminderDaemonTest {

    private WHDMockery context = new WHDMockery();
    
    private SurveyReminderDaemon _surveyDaemon;

    @Before
    public void setUp() {
        
        // reminderIsDue uses no database, so a plain daemon is enough.
        _surveyDaemon = new SurveyReminderDaemon();
    }
    
    @Test
    public void testReminderIsDue() {
             
        // Invited 1 minute ago with a 5-minute period, so the next reminder is 4 minutes away and
        // not due.
        SurveyResponse surveyResponse = createDummyResponse(1, 5);
        Assert.assertFalse(_surveyDaemon.reminderIsDue(surveyResponse));

        // Invited a week ago with a 1-minute period: the period counts work minutes, and a week
        // always holds one, so it is due whatever the time of day now.
        surveyResponse = createDummyResponse(7 * 24 * 60, 1);
        Assert.assertTrue(_surveyDaemon.reminderIsDue(surveyResponse));
    }

    /**
     * Builds the response and survey in memory only, with no editing context and no save.
     */
    private SurveyResponse createDummyResponse(int minutesSincesLastInvitation, int minutesInReminderInterval) {

        SurveyResponse surveyResponse = new SurveyResponse();
        //set latest invitation date to the given number of minutes ago

        Calendar latestInvitationDt = Calendar.getInstance();
        latestInvitationDt.add(Calendar.MINUTE, -minutesSincesLastInvitation);
        surveyResponse.setLatestInvitationDate(new NSTimestamp(latestInvitationDt.getTime()));

        MDSTimePeriod reminderIntervalPeriod = new MDSTimePeriod(Integer.valueOf(minutesInReminderInterval), MDSTimePeriod.MINUTES);
        Survey survey = new Survey();
        survey.setReminderIntervalPeriod(reminderIntervalPeriod);

        surveyResponse.setSurvey(survey);
        return surveyResponse;
    }
    
    @Test
    public void testInterval() {
        //this could be part of an integration test since it is based on the current class config
        Assert.assertEquals("interval() method does not return the _DAEMON_INTERVAL. There " +
                "may still be some test code that needs to be removed(?)", 
                Integer.valueOf(SurveyReminderDaemon._DAEMON_INTERVAL), 
                Integer.valueOf(SurveyReminderDaemon.interval()));
        
    }
    
}
