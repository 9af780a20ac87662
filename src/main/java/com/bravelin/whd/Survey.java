/*
 * Represents a persistent survey record. Its accessors read and write attributes by key through
 * the stored-value methods of the parent record class, and many fill in a default when nothing is
 * stored. Some defaults are fixed constants; the reminder and invitation-limit defaults come from
 * the owning subscriber's preference, so those getters need a subscriber. A newly inserted survey
 * gets default messages and a deleted flag of 0, and it is marked new until `validateForSave`
 * clears the flag and supplies a missing title. The question helpers drop deleted questions, sort
 * them, number their display order and copy another survey's questions onto this one.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSTimePeriod;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class Survey extends MDSGenericRecord 
{
	protected static Logger _logger = LoggerUtils.getLogger(Survey.class);
	/**
	 * Placeholder returned by `NO_SURVEY()`. It is created with a plain constructor and is not
	 * inserted into any editing context here.
	 */
	private static Survey _NO_SURVEY = null;
	private static String _DEFAULT_INVITATION_SUBJECT = "Please respond to our survey";
	public static String DEFAULT_INVITATION_MESSAGE = "Please take a moment to respond to our <survey_link text=\"survey\">.";
	public static String DEFAULT_GREETING = "Thank you for participating in our survey.";
	public static String DEFAULT_THANK_YOU_MESSAGE = "We appreciate your feedback.";
	/**
	 * Width choices run from 300 to 950 in steps of 50, and `DEFAULT_SURVEY_WIDTH` (550) is among
	 * them.
	 */
	public static NSArray surveyWidthValues = new NSArray(new Integer[] {new Integer(300),new Integer(350), new Integer(400), new Integer(450), new Integer(500), new Integer(550), new Integer(600), new Integer(650), new Integer(700), new Integer(750), new Integer(800), new Integer(850), new Integer(900), new Integer(950)});
	public static int DEFAULT_SURVEY_WIDTH = 550;
	/**
	 * Matches a whole title that ends in a parenthesised run of digits, with group 1 capturing the
	 * digits: "Intro (12)" gives "12".
	 */
	private static String _TITLE_CLONE_REGEX = ".*\\((\\d+)\\)$";

	/**
	 * Not stored by key, so it lives only on this Java object. It is true from insertion until the
	 * first `validateForSave` that gets past the superclass check.
	 */
	private boolean _isNew = false;
	
	public boolean isNew()
	{
		return _isNew;
	}
	
	public void setIsNew(boolean newIsNew)
	{
		_isNew = newIsNew;
	}
	
	@Override
	public void awakeFromInsertion(EOEditingContext ec)
	{
		super.awakeFromInsertion(ec);
		// Only the messages and the deleted flag are seeded here; the title is left empty for
		// `validateForSave` to fill.
		setInvitationMessage(DEFAULT_INVITATION_MESSAGE);
		setMessageToClient(DEFAULT_GREETING);
		setThankYouMessage(DEFAULT_THANK_YOU_MESSAGE);
		setDeleted(new Integer(0));
		_isNew = true;
	}
	
	@Override
	public void validateForSave()
	{
		super.validateForSave();
		
		// Reads the raw stored value rather than `title()`, because `title()` turns null into ""
		// and would hide the missing case.
		if (storedValueForKey("title") == null)
			setTitle("Undefined");

		// Set after the superclass validation, so if that call throws, the survey stays marked as
		// new.
		_isNew = false;
	}
	
	/**
	 * Built lazily on the first call, and every later call returns that same object titled "None".
	 */
	public static Survey NO_SURVEY()
	{
		if (_NO_SURVEY == null)
		{
			_NO_SURVEY = new Survey();
			_NO_SURVEY.setTitle("None");
		}
		return _NO_SURVEY;
	}

    // deleted
    public Number deleted() {
        // When nothing is stored, the survey is treated as not deleted (0).
        Number deleted = (Number) storedValueForKey("deleted");
        if (deleted == null) {
            deleted = new Integer(0);
        }
        return deleted;
    }

    public boolean isDeleted() {
    	// `Integer.equals` succeeds only for an `Integer` holding 1, so any other value or
    	// `Number` subtype reads as not deleted.
    	return (new Integer(1)).equals(deleted());
    }

    public void setDeleted(Number value) {
        takeStoredValueForKey(value, "deleted");
    }

    // frequency
    public Number frequency() {
        // Defaults to 1 when unset; `ticketSkipCount` below defaults to 0.
        Number value = (Number) storedValueForKey("frequency");
        if (value == null) {
            value = new Integer(1);
        }
        return value;
    }

    public void setFrequency(Number value) {
        takeStoredValueForKey(value, "frequency");
    }

    // ticketSkipCount
    public Number ticketSkipCount() {
        Number value = (Number) storedValueForKey("ticketSkipCount");
        if (value == null) {
            value = new Integer(0);
        }
        return value;
    }

    public void setTicketSkipCount(Number value) {
        takeStoredValueForKey(value, "ticketSkipCount");
    }

    // title
    public String title() {
    	// Returns "" rather than null, so callers such as `titleForClone` can use the value
    	// directly.
    	String title = (String) storedValueForKey("title");
        if (title == null) {
        	title = "";
        }
        return title;
    }

    public void setTitle(String value) {
        takeStoredValueForKey(value, "title");
    }
    
    public String titleForClone() {
    	// Example: "Intro (2)" matches with group "2", so the result is "Intro (3)"; "Intro" does
    	// not match and becomes "Intro (2)"; an empty title becomes " (2)". A digit run too large
    	// for an int makes `parseInt` throw `NumberFormatException`.
    	String surveyTitle = title();
		Pattern pattern = Pattern.compile(_TITLE_CLONE_REGEX);
		Matcher matcher = pattern.matcher(surveyTitle);
		String incrementedTitle;

		if (matcher.matches()) {
			String intStr = matcher.group(1);
			int number = Integer.parseInt(intStr);
			number++;
			// The pattern is built from the captured digits, which contain no regex
			// metacharacters. The `$` anchor limits the change to the trailing group, so "Q (5)
			// (5)" becomes "Q (5) (6)".
			incrementedTitle = surveyTitle.replaceAll("\\((" + intStr + ")\\)$", "("+ number + ')');
		} else {
			incrementedTitle = surveyTitle + " (2)";
		}
		
    	return incrementedTitle;
    }

    // surveyDescription
    public String surveyDescription() {
        // This getter and the three message getters below return null when unset, unlike the
        // getters that fall back to defaults.
        return (String) storedValueForKey("surveyDescription");
    }

    public void setSurveyDescription(String value) {
        takeStoredValueForKey(value, "surveyDescription");
    }

    // messageToClient
    public String messageToClient() {
        return (String) storedValueForKey("messageToClient");
    }

    public void setMessageToClient(String value) {
        takeStoredValueForKey(value, "messageToClient");
    }

    // invitationMessage
    public String invitationMessage() {
        return (String) storedValueForKey("invitationMessage");
    }

    public void setInvitationMessage(String value) {
        takeStoredValueForKey(value, "invitationMessage");
    }

    // thankYouMessage
    public String thankYouMessage() {
        return (String) storedValueForKey("thankYouMessage");
    }

    public void setThankYouMessage(String value) {
        takeStoredValueForKey(value, "thankYouMessage");
    }

    // invitationSubject
    public String invitationSubject() {
        String invitationSubject = (String) storedValueForKey("invitationSubject");
        // Falls back to the fixed default subject without storing it, so the attribute stays null
        // in the record.
        return invitationSubject == null ? _DEFAULT_INVITATION_SUBJECT : invitationSubject;
    }

    public void setInvitationSubject(String value) {
    	_logger.debug("Setting invitation subject to " + value);
        takeStoredValueForKey(value, "invitationSubject");
    }

    // reminderSubject
    public String reminderSubject() {
        String reminderSubject = (String) storedValueForKey("reminderSubject");
        if (reminderSubject == null) {
        	// The fallback goes through `subscriber().preference()`, so with no subscriber set,
        	// this call throws `NullPointerException`. The same holds for the reminder message,
        	// interval, unit and invitation-limit getters.
        	reminderSubject = subscriber().preference().dfltSurveyReminderSubject();
        }
        return reminderSubject;
    }

    public void setReminderSubject(String value) {
        takeStoredValueForKey(value, "reminderSubject");
    }

    // reminderMessage
    public String reminderMessage() {
        String reminderMessage = (String) storedValueForKey("reminderMessage");
        if (reminderMessage == null) {
        	reminderMessage = subscriber().preference().dfltSurveyReminderMessage();
        }
        return reminderMessage;
    }

    public void setReminderMessage(String value) {
        takeStoredValueForKey(value, "reminderMessage");
    }

    // surveyWidth
    public Number surveyWidth() {
        Number surveyWidth = (Number) storedValueForKey("surveyWidth");
        if (surveyWidth == null) {
        	surveyWidth = new Integer(DEFAULT_SURVEY_WIDTH);
        }
        return surveyWidth;
    }

    public void setSurveyWidth(Number value) {
        takeStoredValueForKey(value, "surveyWidth");
    }

    // subscriber
    public Subscriber subscriber() {
        return (Subscriber) storedValueForKey("subscriber");
    }

    public void setSubscriber(Subscriber value) {
        takeStoredValueForKey(value, "subscriber");
    }

    // surveyQuestions
    public NSArray surveyQuestions() {
        return (NSArray)storedValueForKey("surveyQuestions");
    }
    
    public void setSurveyQuestions(NSArray newSurveyQuestions) {
    	takeStoredValueForKey(newSurveyQuestions, "surveyQuestions");
    }
    
    public NSMutableArray createOrderedSurveyQuestionsArray() {
    	// Works on a new mutable array built by the filter, so sorting never reorders the stored
    	// relationship array.
    	NSMutableArray orderedSurveyQuestions = filterDeletedQuestionsFromArray(surveyQuestions());
    	try
        {
    		orderedSurveyQuestions.sortUsingComparator(new SurveyQuestion.SurveyQuestionComparator());
        }
        catch (Exception e)
        {
        	// A sort failure is only logged, and the filtered list is still returned in its
        	// original relationship order.
        	_logger.error("Caught exception while attempting to sort survey questions.", e);
        }
    	return orderedSurveyQuestions;
    }
    
    public NSMutableArray filterDeletedQuestionsFromArray(NSArray surveyQuestions) {
    	// A null input yields an empty array. Surviving questions keep their input order.
    	NSMutableArray filteredQuestions = new NSMutableArray();
    	if (surveyQuestions != null) {
	    	Enumeration quesEnum = surveyQuestions.objectEnumerator();
	    	while (quesEnum.hasMoreElements()) {
	    		SurveyQuestion aSurveyQuestion = (SurveyQuestion) quesEnum.nextElement();
	    		if (!aSurveyQuestion.isDeleted()) {
	    			filteredQuestions.addObject(aSurveyQuestion);
	    		}
	    	}
    	}
    	return filteredQuestions;
    }
    
    public void setDisplayOrdersForSurveyQuestions(NSArray newSurveyQuestions) {
    	if (newSurveyQuestions != null) {
	    	// Display order equals the index, starting at 0: three questions get 0, 1 and 2. A
	    	// null array changes nothing.
	    	for (int i = 0; i < newSurveyQuestions.count(); i++) {
	    		((SurveyQuestion) newSurveyQuestions.objectAtIndex(i)).setDisplayOrder(new Integer(i));
	    	}
    	}
    }
    
    public void copyQuestionsFromSurvey(EOEditingContext ec, Survey aSurvey) {
    	NSArray questionsToCopy = aSurvey.surveyQuestions();
    	// Every source question is copied, deleted ones included. When the source has none, this
    	// survey's questions are left untouched.
    	if (questionsToCopy != null && questionsToCopy.count() > 0) {
    		NSMutableArray copiedQuestions = new NSMutableArray();
    		Enumeration questionsToCopyEnum = questionsToCopy.objectEnumerator();
    		while (questionsToCopyEnum.hasMoreElements()) {
    			SurveyQuestion aQuestion = (SurveyQuestion) questionsToCopyEnum.nextElement();
    			SurveyQuestion aCopiedQuestion = aQuestion.cloneQuestionNoRelationships();
    			// The clone is inserted into the editing context before its survey is set, so the
    			// relationship is made on an object that context tracks.
    			ec.insertObject(aCopiedQuestion);
    			aCopiedQuestion.setSurvey(this);
    			copiedQuestions.addObject(aCopiedQuestion);
    			
    		}
    		// Replaces this survey's question array with the copies rather than adding them to any
    		// questions it already holds.
    		setSurveyQuestions(copiedQuestions);
    	}
    }

    // surveyResponses
    public NSArray surveyResponses() {
        return (NSArray)storedValueForKey("surveyResponses");
    }

    public void setSurveyResponses(NSArray value) {
        takeStoredValueForKey(value, "surveyResponses");
    }

    public void addToSurveyResponses(SurveyResponse object) {
        includeObjectIntoPropertyWithKey(object, "surveyResponses");
    }

    public void removeFromSurveyResponses(SurveyResponse object) {
        excludeObjectFromPropertyWithKey(object, "surveyResponses");
    }
    
    public boolean hasBeenTaken() {
    	NSArray surveyResponses = surveyResponses();
    	// True once at least one response exists. A null relationship counts as none.
    	return (surveyResponses != null && surveyResponses.count() > 0);
    }
    
    public NSArray<ProblemType> problemTypes() {
    	return (NSArray<ProblemType>) storedValueForKey("problemTypes");
    }

	// reminderIntervalPeriod (calculated attribute)
    public MDSTimePeriod reminderIntervalPeriod() {
        // Both values are cast to `Integer`, so a stored or preference value of another `Number`
        // type throws `ClassCastException`.
        return new MDSTimePeriod((Integer)reminderInterval(), (Integer)reminderIntervalUnit());
    }

    public void setReminderIntervalPeriod(MDSTimePeriod value) {
        // The period is split into two stored attributes, amount and unit, which the getter later
        // rejoins.
        setReminderInterval(value.amount());
        setReminderIntervalUnit(value.unit());
    }

    // reminderIntervalUnit
    public Number reminderIntervalUnit() {
        Number reminderIntervalUnit = (Number)storedValueForKey("reminderIntervalUnit");
        if (reminderIntervalUnit == null) {
        	reminderIntervalUnit = subscriber().preference().dfltSurveyReminderItvlUnit();
        }
        return reminderIntervalUnit;
    }

    public void setReminderIntervalUnit(Number value) {
        takeStoredValueForKey(value, "reminderIntervalUnit");
    }

    // reminderInterval
    public Number reminderInterval() {
        Number reminderInterval = (Number)storedValueForKey("reminderInterval");
        if (reminderInterval == null) {
        	reminderInterval = subscriber().preference().dfltSurveyReminderItvl();
        }
        return reminderInterval;
    }

    public void setReminderInterval(Number value) {
        takeStoredValueForKey(value, "reminderInterval");
    }

    // maxEmailInvitations
    public Number maxEmailInvitations() {
        Number maxInvitations = (Number)storedValueForKey("maxEmailInvitations");
        if (maxInvitations == null) {
        	maxInvitations = subscriber().preference().defaultMaxSurveyInvitations();
        }
        return maxInvitations;
    }

    public void setMaxEmailInvitations(Number value) {
        takeStoredValueForKey(value, "maxEmailInvitations");
    }

    // completionNotificationAddresses
    public String completionNotificationAddresses() {
        return (String) storedValueForKey("completionNotificationAddresses");
    }

    public void setCompletionNotificationAddresses(String value) {
        takeStoredValueForKey(value, "completionNotificationAddresses");
    }
}
