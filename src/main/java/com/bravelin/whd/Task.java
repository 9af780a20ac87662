/*
 * Turns a stored task and its ordered task elements into job tickets, and keeps the task's
 * schedule fields. Most members read or write stored values by key, and several replace a null or
 * out-of-range value with a default. runTask records the run time and saves a TaskRun, then
 * creates a ticket for the first visible element. createTicketForTaskElement fills that ticket
 * from the asset, client and element, saves it, links it to the run and sends the creation email.
 * It then recurses to the next element while each element's nextElementOption is 0. After the
 * tickets, the next trigger date is computed from the new last run date and saved.
 */
package com.bravelin.whd;

import com.bravelin.util.IntervalScheduleCalculator;
import com.bravelin.util.IntervalSelectionProvider;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TicketModificationHandler;
import com.bravelin.whd.util.ClientCreationEmailMessageDescriptor;
import com.bravelin.whd.util.EmailMessageController;
import com.bravelin.whd.util.EmailResults;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.eof.ERXQ;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Passes itself to IntervalScheduleCalculator in scheduleNextTriggerDate, together with the
 * clamped last run date.
 */
public class Task extends MDSGenericRecord implements IntervalSelectionProvider
{
    protected static Logger _logger = LoggerUtils.getLogger(Task.class);
    /**
     * Schedule type codes stored in scheduleType; scheduleTypeString shows any other stored code
     * as Repeating.
     */
    private static final int _REPEATING = 1;
    private static final int _RUN_ONCE_AND_DELETE = 2;

    /**
     * Plain field, not stored by key: true from insertion until validateForSave completes, so a
     * task inserted in this editing context can be told apart from a fetched one.
     */
    private boolean _isNew = false;

    /**
     * Seeds a new record as repeating, starting now, and not deleted.
     */
    public void awakeFromInsertion(EOEditingContext ec) {
        super.awakeFromInsertion(ec);
        setScheduleType(new Integer(_REPEATING));
        setStartDate(new NSTimestamp());//initialize start date
        setDeleted(new Integer(0));
        _isNew = true;
    }

    public boolean isNew() {
        return _isNew;
    }

    public void setIsNew(boolean newIsNew) {
        _isNew = newIsNew;
    }

    /**
     * The new flag is cleared only after the superclass validation returns without throwing.
     */
    public void validateForSave() {
        super.validateForSave();
        if (name() == null) {
            setName("Undefined");
        }
        _isNew = false;
    }

    public Number subscriberId() {
        return (Number)storedValueForKey("subscriberId");
    }

    public void setSubscriberId(Number value) {
        takeStoredValueForKey(value, "subscriberId");
    }

    public Number deleted() {
        return (Number)storedValueForKey("deleted");
    }

    public void setDeleted(Number value) {
        takeStoredValueForKey(value, "deleted");
    }

    public NSTimestamp lastRunDate() {
        // Clamps the stored date to the start date, so a stored value that is null or earlier than
        // startDate() yields startDate(). For example, a stored last run on day 1 with a start
        // date of day 10 returns day 10, so the result is never before the start.
        return (NSTimestamp)storedValueForKey("lastRunDate") != null && !((NSTimestamp)storedValueForKey("lastRunDate")).before(startDate()) ? (NSTimestamp)storedValueForKey("lastRunDate") : startDate();
    }

    public NSTimestamp lastRunDateDisplay() {
        // Returns null while the clamped last run date is still ahead of now, as when a task that
        // never ran has a future start date, so a future start is not shown as a past run.
        return lastRunDate().after(new NSTimestamp()) ? null : lastRunDate();
    }

    public void setLastRunDate(NSTimestamp value) {
        takeStoredValueForKey(value, "lastRunDate");
    }

    public NSTimestamp startDate() {
        NSTimestamp startDate = (NSTimestamp)storedValueForKey("startDate");
        // A null stored start date reads as the current moment, so each call then returns a fresh
        // time.
        return (startDate == null) ? new NSTimestamp() : startDate;
    }

    public void setStartDate(NSTimestamp value) {
        takeStoredValueForKey(value, "startDate");
    }

    public String name() {
        return (String)storedValueForKey("name");
    }

    public void setName(String value) {
        takeStoredValueForKey(value, "name");
    }

    public Number scheduled() {
        return (Number)storedValueForKey("scheduled");
    }

    public void setScheduled(Number value) {
        takeStoredValueForKey(value, "scheduled");
    }

    public void setTech(Tech value) {
        takeStoredValueForKey(value, "tech");
    }

    public Tech tech() {
        return (Tech)storedValueForKey("tech");
    }

    public Number intervalValue() {
        return (Number)storedValueForKey("intervalValue");
    }

    public void setIntervalValue(Number value) {
        takeStoredValueForKey(value, "intervalValue");
    }

    public MDSTimePeriod scheduledIntervalPeriod() {
        // The unit comes from intervalUnit(), which may derive it from the scheduleUnit string.
        return new MDSTimePeriod((Integer)intervalValue(), (Integer)intervalUnit());
    }

    public void setScheduledIntervalPeriod(MDSTimePeriod value) {
        setIntervalValue(value.amount());
        setIntervalUnit(value.unit());
    }

    public NSArray taskelements() {
        return (NSArray)storedValueForKey("taskelements");
    }

    public void setTaskelements(NSArray value) {
        takeStoredValueForKey(value, "taskelements");
    }

    public NSArray visibleTaskElements() {
        EOSortOrdering order = EOSortOrdering.sortOrderingWithKey("displayOrder", EOSortOrdering.CompareAscending);
        NSArray orderings = new NSArray(order);
        // Keeps elements whose deleted value is not 1, so a null deleted value counts as visible,
        // and sorts them by displayOrder ascending; each call filters and sorts again.
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(ERXQ.filtered(taskelements(), ERXQ.notEquals("deleted", new Integer(1))), orderings);
    }

    public void addToTaskelements(TaskElement object) {
        // The cast requires the stored relationship array to be mutable; willChange is called
        // before the mutation so the editing context records the change.
        NSMutableArray array = (NSMutableArray)taskelements();
        willChange();
        array.addObject(object);
    }

    public void removeFromTaskelements(TaskElement object) {
        NSMutableArray array = (NSMutableArray)taskelements();
        willChange();
        array.removeObject(object);
    }

    public String scheduledYesNo() {
        // Null and 0 both read No; any other value reads Yes.
        return (scheduled() != null && scheduled().intValue() != 0) ? "Yes" : "No";
    }

    public void setScheduleUnit(String value) {
        takeStoredValueForKey(value, "scheduleUnit");
    }

    public String scheduleUnit() {
        return (String)storedValueForKey("scheduleUnit");
    }

    public Number intervalUnit() {
        //fall back to the legacy scheduleUnit string when no unit is stored
        if((Number)storedValueForKey("intervalUnit") == null && scheduleUnit() != null) {
            // Only these three strings are mapped, and only when no unit is stored; any other
            // scheduleUnit text falls through to the stored null.
            if(scheduleUnit().equals("Days")) {
                return new Integer(2);
            } else if(scheduleUnit().equals("Months")) {
                return new Integer(4);
            } else if(scheduleUnit().equals("Years")) {
                return new Integer(6);
            }
        }
        return (Number)storedValueForKey("intervalUnit");
    }

    public void setIntervalUnit(Number value) {
        takeStoredValueForKey(value, "intervalUnit");
    }

    public NSTimestamp nextScheduledDate() {
        return (NSTimestamp)storedValueForKey("nextScheduledDate");
    }
    
    public void setNextScheduledDate(NSTimestamp value) {
        takeStoredValueForKey(value, "nextScheduledDate");
    }

    public void scheduleNextRunDate() {
        if(startDate().after(new NSTimestamp()) || (lastRunDate() != null && startDate().after(lastRunDate()))) {//use start date if it has not passed yet, or if it is after the last run date (meaning the user changed it to something later)
            setNextScheduledDate(startDate());
        } else {
            // Otherwise adds the interval period to the last run date, using a work calendar in
            // the subscriber's default business zone.
            setNextScheduledDate(scheduledIntervalPeriod().timeFromCalendarDate(subscriber().preference().defaultBusinessZone().newWorkCalendarForTimestamp(lastRunDate())));
        }
    }

    public void scheduleNextTriggerDate(TimeZoneProvider timeZoneProvider) {
        // Uses lastRunDate(), so when called from runTask the next trigger is counted from the run
        // time just set there.
        IntervalScheduleCalculator calc = new IntervalScheduleCalculator(this, lastRunDate(), timeZoneProvider);
        setNextTriggerDate(calc.nextTriggerDate());
    }

    public void runTask(boolean manualTrigger, Tech aTech) {
        // With no visible elements nothing is recorded: no TaskRun is made, and the last run date
        // and status keep their old values.
        if(visibleTaskElements().count() == 0) return;//if the task has no elements, do nothing.

        subscriber().preference();
        EOEditingContext ec = editingContext();
        Tech techRunner = (aTech == null) ? tech() : aTech;//use supplied tech or default tech

        setLastRunStatusFlag(new Integer(1));//optimistically start with success
        setLastRunDate(new NSTimestamp());//set now

        //create task run
        TaskRun taskRun = new TaskRun();
        ec.insertObject(taskRun);
        taskRun.setTask(this);

        taskRun.setCreationDate(new NSTimestamp());
        taskRun.setElementCount(new Integer(visibleTaskElements().count()));
        // Saved before any ticket is made, so the run record and the new last run date persist
        // even if ticket creation fails.
        ec.saveChanges();

        try {
            // Only the first element is passed in; later elements are reached through the
            // recursion in createTicketForTaskElement.
            TaskElement firstElement = (TaskElement)visibleTaskElements().objectAtIndex(0);
            createTicketForTaskElement(firstElement, client(), techRunner, taskRun);
        } catch(Exception ex) {
            _logger.error("error creating tickets for task: " + ex);
            setLastRunStatusFlag(new Integer(0));//mark failure
            return;
        } finally {
            // This runs even after the catch returns, so a failed run still gets its next trigger
            // date and its failure flag saved. The time zone comes from the running tech, or from the
            // default business zone when the task has no tech.
            scheduleNextTriggerDate(techRunner == null ? subscriber().preference().defaultBusinessZone() : techRunner.timeZoneProvider());//must inform about timezone, using zone from tech or the default zone
            ec.saveChanges();
        }

    }

    /**
     * Creates and saves one ticket for aTaskElement, then recurses to the next element while
     * nextElementOption is 0, passing the same client, tech and run along, so one run can yield
     * one ticket per chained element. Save and email failures are logged, not thrown; a failed
     * ticket save sets the task's status flag to 0, but the chain goes on.
     */
    public void createTicketForTaskElement(TaskElement aTaskElement, Client aClient, Tech techRunner, TaskRun taskRun) {
        EOEditingContext ec = editingContext();
        Preference aPreference = subscriber().preference();
        EmailResults emailResults = null;

        //create task ticket here
        JobTicket aJobTicket = new JobTicket();
        ec.insertObject(aJobTicket);

        //process standard fields
        aJobTicket.setDeleted(new Integer(0));
        aJobTicket.setUpdatedFlag(new Integer(JobTicket.UPDATED_FLAG_NEW_OR_UPDATED));
        aJobTicket.setSubscriber(aPreference.subscriber());
        aJobTicket.setSubscriberId(aPreference.subscriberId());

        //set the new ticket's fields
        aJobTicket.setProblemtype(aTaskElement.problemtype());
        aJobTicket.setSubject(aTaskElement.subject());
        // aClient becomes the reporter; its location, room and department are consulted below
        // before the element's own values.
        aJobTicket.setClientReporter(aClient);
        aJobTicket.setTaskelement(aTaskElement);
        aJobTicket.setReportDate(new NSTimestamp());
        aJobTicket.setQuestionText(aTaskElement.problemDetail());
        aJobTicket.setLastReminderDate(new NSTimestamp());
        aJobTicket.setUseDueDateOverride(false);//Generated tickets are default pri due dates.

        //handler applies the pre-save ticket updates
        TicketModificationHandler ticketModificationHandler = new TicketModificationHandler(ec, aJobTicket, techRunner);

        //configure asset
        Asset aAsset = null;
        // The asset is looked up by subscriber id and asset number; if the fetch throws, the error
        // is logged and aAsset stays null, so the fields below fall back to client or element
        // values.
        if(aTaskElement.assetNumber() != null) {
            NSMutableDictionary assetDict = new NSMutableDictionary();
            assetDict.setObjectForKey(aPreference.subscriberId(), "subscriberId");
            assetDict.setObjectForKey(aTaskElement.assetNumber(), "assetNumber");

            try {
                aAsset = (Asset)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec, "Asset", "Assets", assetDict);
                aJobTicket.addObjectToBothSidesOfRelationshipWithKey(aAsset, "assets");
            } catch(Exception ex) {
                _logger.error("Problem setting task element asset in job ticket: " + ex);
            }

        }

        //configure location field
        if(aAsset != null && aAsset.location() != null) {
            aJobTicket.setLocation(aAsset.location());
        } else if(aJobTicket.clientReporter() != null && aJobTicket.clientReporter().location() != null) {
            /* if asset or client were assigned, override non-null location with clients, this just prevents
            against having an element location that has no connection to assigned asset or client */
            aJobTicket.setLocation(aJobTicket.clientReporter().location());
        } else {
            // Used only when neither the asset nor the client has a location; the element's
            // location may itself be null.
            aJobTicket.setLocation(aTaskElement.location());
        }

        //Now that location is set, determine setting of service time enabled
        if(aJobTicket.location() != null && aJobTicket.location().hasTimeBlocksAndServiceTimeEnabled()) {
            aJobTicket.setServiceTimeEnabled(new Integer(1));
        } else {
            aJobTicket.setServiceTimeEnabled(new Integer(0));
        }

        //configure room field
        if(aAsset != null && aAsset.room() != null) {
            aJobTicket.setRoom(aAsset.room().roomName());
        } else if(aJobTicket.clientReporter() != null && aJobTicket.clientReporter().room() != null) {
            /* this one pass here has location clients as default, any field that's already set will not be checked again, so however
            location was set, the room is expected to match */
            aJobTicket.setRoom(aJobTicket.clientReporter().room().roomName());
        } else if(aTaskElement.room() != null) {
            aJobTicket.setRoom(aTaskElement.room().roomName());
        }

        //configure department field
        if(aAsset != null && aAsset.department() != null) {
            aJobTicket.setDepartment(aAsset.department());
        } else if(aJobTicket.clientReporter() != null && aJobTicket.clientReporter().department() != null) {
            aJobTicket.setDepartment(aJobTicket.clientReporter().department());
        } else {
            aJobTicket.setDepartment(aTaskElement.department());
        }

        aJobTicket.setStatustype(aPreference.statusTypeOpen());//default ticket status to open
        aJobTicket.setPrioritytype(aTaskElement.prioritytype());

        //elements that chain straight to the next element are marked complete
        if(new Integer(0).equals(aTaskElement.nextElementOption())) {
             aJobTicket.setTaskElementComplete(new Integer(1));
        }

        //set ticket tech
        //order of precedence: 1. if element sets a tech, check if tech available and assign, if element has no tech, try auto assignment
        if(aTaskElement.tech() != null) {
            // An unavailable element tech is replaced by its backup; if there is no backup, no
            // tech is set here and assignJob is not tried.
            if(aTaskElement.tech().isAvailable()) {
                aJobTicket.setClientTech(aTaskElement.tech());
            } else if(aTaskElement.tech().backupTech() != null) {
                aJobTicket.setClientTech(aTaskElement.tech().backupTech());
            }
        } else {
            aJobTicket.assignJob();
        }

        //set the logger to use defined tech method
        aJobTicket.setUserLoggedBy(techRunner != null ? techRunner : aTaskElement.task().tech());

        //now apply custom field values
        _applyCustomFieldValuesToTicket(aJobTicket, aTaskElement);

        //create and fill the history entry
        HistoryEntry aHistoryEntry = new HistoryEntry();
        // Inserted before the save below, so the history entry is written together with the
        // ticket.
        ec.insertObject(aHistoryEntry);
        aHistoryEntry.setJobticket(aJobTicket);
        aHistoryEntry.setDate(new NSTimestamp());
        aHistoryEntry.setEntryText("Ticket created from task " + name());
        aHistoryEntry.setTech(techRunner);

        //finishing processing
        try {
            // If the handler rejects the change, the exception is only logged and the save below
            // still goes ahead.
            ticketModificationHandler.performPreSaveTicketUpdating(null, null, true);
        } catch(TicketModificationHandler.IllegalTicketChangeException e) {
            _logger.error(e);
        }

        try {
            // A failed save marks the task failed, but the linking, email and next element below
            // still run.
            ec.saveChanges();
        } catch(Exception ex) {
            _logger.error("Error saving ticket for task element: " + ex);
            setLastRunStatusFlag(new Integer(0));//mark failure
        }

        try {
            // A null taskRun skips the link; the link has its own save, so a failure there leaves
            // the ticket as already saved.
            if(taskRun != null) {
                taskRun.addObjectToBothSidesOfRelationshipWithKey(aJobTicket, "jobTickets");
                ec.saveChanges();
            }
        } catch(Exception ex) {
            _logger.error("Error adding ticket task run entry: " + ex);
        }

        try {
            // The SMTP server is chosen by the ticket's problem type; email errors are logged and
            // do not change the run status.
            SmtpServer smtpServer = SmtpServer.smtpServerForProblemType(aJobTicket.problemtype());
            emailResults = EmailMessageController.sendMessagesForDescriptor(new ClientCreationEmailMessageDescriptor(aJobTicket, null, null), smtpServer);
        } catch(Exception ex) {
            _logger.error("error sending email: " + ex, ex);
        }

        //if more elements are to be created, recursively call this method
         if(new Integer(0).equals(aTaskElement.nextElementOption())) {
            // getNextElement returns null at the end of the list, which ends the recursion. Every
            // ticket in the chain keeps the first call's client, since clientReporter was set from
            // aClient.
            TaskElement nextElement = aTaskElement.getNextElement();
            if(nextElement != null) {//if nil, iterated to end of list
                createTicketForTaskElement(nextElement, aJobTicket.clientReporter(), techRunner, taskRun);//recursively generate the next ticket
            }
         }
    }

    /**
     * Copies values from the element's custom field dictionary, keyed by each field definition id,
     * onto the ticket's writable custom fields; a field with no entry keeps its current value.
     */
    private void _applyCustomFieldValuesToTicket(JobTicket aJobTicket, TaskElement aTaskElement) {
        NSDictionary customFieldsDict = aTaskElement.customFieldsDict();
        NSArray ticketCustomFields = aJobTicket.customFieldHandler().writableCustomFields();
        Enumeration cfEnum = ticketCustomFields.objectEnumerator();
        while (cfEnum.hasMoreElements()) {
            CustomFieldProvider aTicketCustomField = (CustomFieldProvider)cfEnum.nextElement();
            Object taskElementCF = customFieldsDict.objectForKey(aTicketCustomField.definition().id());
            if(taskElementCF != null) {
                //copy the task element's value onto the ticket's custom field
                aTicketCustomField.setValue(taskElementCF);

            }
        }
    }

    public Subscriber subscriber() {
        return (Subscriber)storedValueForKey("subscriber");
    }

    public void setSubscriber(Subscriber value) {
        takeStoredValueForKey(value, "subscriber");
    }

    public Client client() {
        return (Client)storedValueForKey("client");
    }

    public void setClient(Client value) {
        takeStoredValueForKey(value, "client");
    }

    public Number lastRunStatusFlag() {
        return (Number)storedValueForKey("lastRunStatusFlag");
    }

    public void setLastRunStatusFlag(Number value) {
        takeStoredValueForKey(value, "lastRunStatusFlag");
    }

    //has several possible states, null, 0, 1, display string accordingly
    public String lastRunStatusString() {
        // Any flag other than 1, such as the 0 set after a failed run, reads as Failure.
        if(lastRunStatusFlag() == null) {
            return "Never Run";
        } else {
            return (new Integer(1).equals(lastRunStatusFlag())) ? "Success" : "Failure";
        }
    }

    public Number scheduleType() {
        // A null stored type reads as repeating, matching the default set on insertion.
        return (Number)storedValueForKey("scheduleType") == null ? new Integer(_REPEATING) : (Number)storedValueForKey("scheduleType");
    }

    public void setScheduleType(Number value) {
        takeStoredValueForKey(value, "scheduleType");
    }

    public String scheduleTypeString() {
        switch(scheduleType().intValue()) {
            case _REPEATING : return "Repeating";
            case _RUN_ONCE_AND_DELETE : return "Run Once and Delete";

            default : return "Repeating";
        }
    }

   public boolean isRepeating() {
        return new Integer(_REPEATING).equals(scheduleType());
    }

    public Number shared() {
        // A null stored value reads as 0.
        return (Number)storedValueForKey("shared") == null ? new Integer(0) : (Number)storedValueForKey("shared");
    }

    public void setShared(Number value) {
        takeStoredValueForKey(value, "shared");
    }

    public String daysOfMonth() {
        String value = (String)storedValueForKey("daysOfMonth");
        // Null or empty strings read as "1".
        if(MDSUtils.isEmptyOrNullString(value)) {
            value = "1";
        }
        return value;
    }

    public void setDaysOfMonth(String value) {
        takeStoredValueForKey(value, "daysOfMonth");
    }

    public String daysOfWeek() {
        String value = (String)storedValueForKey("daysOfWeek");
        // Same default as daysOfMonth: null or empty reads as "1".
        if(MDSUtils.isEmptyOrNullString(value)) {
            value = "1";
        }
        return value;
    }

    public void setDaysOfWeek(String value) {
        takeStoredValueForKey(value, "daysOfWeek");
    }

    public Number frequency() {
        Number value = (Number)storedValueForKey("frequency");
        // Null and values below 1 both read as 1, so a stored 0 or -3 yields 1 and callers always
        // see a frequency of at least 1.
        if(value == null) {
            value = new Integer(1);
        } else if(value.intValue() < 1) {
            value = new Integer(1);
        }
        return value;
    }

    public void setFrequency(Number value) {
        takeStoredValueForKey(value, "frequency");
    }

    public Number intervalType() {
        Number value = (Number)storedValueForKey("intervalType");
        if(value == null) {
            // A missing interval type reads as weekly.
            value = IntervalSelectionProvider.INTERVAL_TYPE_WEEKLY;
        }
        return value;
    }

    public void setIntervalType(Number value) {
        takeStoredValueForKey(value, "intervalType");
    }

    public Number isMonthlyDayOfWeekSelection() {
        Number value = (Number)storedValueForKey("isMonthlyDayOfWeekSelection");
        // A missing flag reads as 1.
        if(value == null) {
            value = new Integer(1);
        }
        return value;
    }

    public void setIsMonthlyDayOfWeekSelection(Number value) {
        takeStoredValueForKey(value, "isMonthlyDayOfWeekSelection");
    }

    public Number minuteOfDay() {
        return (Number)storedValueForKey("minuteOfDay");
    }

    public void setMinuteOfDay(Number value) {
        takeStoredValueForKey(value, "minuteOfDay");
    }

    public Number monthlyDayOfWeek() {
        return (Number)storedValueForKey("monthlyDayOfWeek");
    }

    public void setMonthlyDayOfWeek(Number value) {
        takeStoredValueForKey(value, "monthlyDayOfWeek");
    }

    public Number monthlyWeek() {
        return (Number)storedValueForKey("monthlyWeek");
    }

    public void setMonthlyWeek(Number value) {
        takeStoredValueForKey(value, "monthlyWeek");
    }

    public NSTimestamp nextTriggerDate() {
        return (NSTimestamp)storedValueForKey("nextTriggerDate");
    }
    
    public void setNextTriggerDate(NSTimestamp value) {
        takeStoredValueForKey(value, "nextTriggerDate");
    }
    
    public String toString() {
        // Returns null for a task with no name yet; validateForSave fills in "Undefined" before
        // the save.
        return name();
    }

    public NSArray taskRuns() {
        return (NSArray)storedValueForKey("taskRuns");
    }

    public NSArray visibleTaskRuns() {
        // Hides runs whose clearedInHistory is 1; runs with a null value stay visible.
        return ERXQ.filtered(taskRuns(), ERXQ.notEquals("clearedInHistory", new Integer(1)));
    }

}
