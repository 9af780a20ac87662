/*
 * Models a help-desk ticket as a persistent record whose typed accessors read and write stored
 * attributes and relationships, often substituting the subscriber preference's defaults for nulls.
 * Due dates come from the priority's due minutes plus status-based extension minutes, walked
 * forward on the tech business zone's work calendar. Each status change first adds the elapsed
 * work minutes to a per-status TicketStatusTime counter and only then stores the new status.
 * Notes, history entries, assets, attachments, tax rates and approvals are gathered, filtered and
 * sorted for display, email and billing. Setting a problem type resets the tech group level and
 * email flags and may reassign the ticket.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.ObjectWrapper;
import com.bravelin.util.TemporaryEditingContext;
import com.bravelin.util.WordBreakerFormatter;
import com.bravelin.util.WorkCalendar;
import com.bravelin.whd.apn.APNDeviceManager;
import com.bravelin.whd.util.ClientCreationEmailMessageDescriptor;
import com.bravelin.whd.util.ClientUpdateEmailMessageDescriptor;
import com.bravelin.whd.util.EmailMessageController;
import com.bravelin.whd.util.EmailMessageDescriptor;
import com.bravelin.whd.util.EmailRecipientSettings;
import com.bravelin.whd.util.EmailResults;
import com.bravelin.whd.util.TechCreationEmailMessageDescriptor;
import com.bravelin.whd.util.TechUpdateEmailMessageDescriptor;
import com.bravelin.whd.util.TicketAssignmentHandler;
import com.bravelin.whd.util.helper.JobTicketHelper;
import com.bravelin.whd.util.helper.StatusTypeHelper;
import com.brimemex.appserver.WOApplication;
import com.brimemex.eoaccess.EOObjectNotAvailableException;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSNumberFormatter;
import com.brimemex.foundation.NSRange;
import com.brimemex.foundation.NSTimestamp;
import com.brimemex.foundation.NSTimestampFormatter;

import er.extensions.eof.ERXEOAccessUtilities;
import er.extensions.eof.ERXQ;
import er.extensions.foundation.ERXArrayUtilities;

import java.math.BigDecimal;
import java.text.Format;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class JobTicket extends MDSGenericRecord implements CustomFieldsContainer, BulkActionTarget, AttachmentContainer, AssetContainer, BookmarkableEntity {
	protected static final Logger _logger = LoggerUtils.getLogger(JobTicket.class);
	
    /**
     * Key under which the question text is stored, the same string that questionText() and
     * setQuestionText() pass to the stored-value calls.
     */
    public final static String QuestionTextKey = "questionText";
    
    /**
     * Values that mailPref() derives from the two email flags: 3 when both tech and client mail
     * are on, 2 for client only, 1 for tech only, 0 for neither.
     */
    public final static int NO_MAIL = 0;
    public final static int TECH_ONLY = 1;
    public final static int CLIENT_AND_LOCATION_SUPERVISOR = 2;
    public final static int TECH_CLIENT_AND_LOCATION_SUPERVISOR = 3;

    public final static int GROUP_MANAGER = 1;
    public final static int LEAD_TECH = 2;

    /**
     * Values of the isHot attribute that classify a ticket: null is a service request, 1 a problem
     * and 2 an incident. isServiceRequest, isProblem and isIncident compare against these, and
     * only the null case is tested by identity.
     */
    public static final Number SERVICE_REQUEST = null;
    public static final Number PROBLEM = new Integer(1);
    public static final Number INCIDENT = new Integer(2);

    // Values of the updatedFlag attribute.
    
    public static final int UPDATED_FLAG_NEW_OR_UPDATED = 1;
    /**
     * isUpdatedFlagSet counts any value strictly between CLEARED and REASSIGNED (that is, 1 or 2)
     * as updated, while REASSIGNED itself is tested separately by reassignedFlagSet.
     */
    public static final int UPDATED_FLAG_REASSIGNED = 3;
    public static final int UPDATED_FLAG_CLEARED = 0;

    /* non-persistent variables */
    protected Integer mailPref;
    /**
     * Transient value held only through resetFlag() and setResetFlag(); it is never written to
     * storage.
     */
    protected Integer resetFlag;
    /**
     * Shared formatter used by reportDateTime(), printing the report date as month/day/two-digit
     * year followed by the time.
     */
    protected NSTimestampFormatter dateTime = new NSTimestampFormatter("%m/%d/%y %X");
    protected String reportDateTime;

    /**
     * The parent and child problem types are transient selections held only for their accessors;
     * setProblemtype() does not read them.
     */
    protected ProblemType parentType;
    protected ProblemType childType;
    protected String statusIcon;

    protected Client billingContact;
    public boolean surveyLinkVisible = true; // TODO - dynamically check
    /**
     * Set to FALSE in awakeFromInsertion; transient and only read back through
     * assigningNewEntity().
     */
    public Boolean assigningNewEntity;

    /**
     * Transient escalation flag; setIsEscalated(true) also reloads the email flags from the
     * current tech group level, and escalationType() returns null while this is false.
     */
    protected boolean isEscalated;

    public boolean updateEmailRecipients;

    public boolean isReassigned;

    /**
     * Transient value that awakeFromInsertion initialises to 0; not stored with the ticket.
     */
    public Number assignToTechCreator;

    /**
     * Raised by setProblemtype() only when a non-null problem type moves the ticket to a different
     * tech group, and cleared again by _reassignTechIfNecessary().
     */
    private boolean techGroupChanged;
    
    protected TechGroupLevel oldTechGrouplevel;

    /**
     * Scratch list that sortedTechNotes() overwrites on every call with this ticket's notes, plus
     * the parent's for incidents.
     */
    private NSArray _techNotes = new NSArray();

    public static class EmailException extends Exception {
    	public EmailException() {
    		super();
    	}
    	
    	public EmailException(String msg) {
    		super(msg);
    	}
    }
    
    /**
     * True from awakeFromInsertion until validateForSave completes; it is not persisted, so a
     * ticket fetched from the database starts out false.
     */
    private boolean _isNew = false;

    /**
     * The single key reported by unstoredAttributeKeys(), marking the isNew flag as transient
     * rather than a stored attribute.
     */
    private static NSArray _unstoredAttributeKeys = new NSArray("isNew");
    
    public NSArray unstoredAttributeKeys() {
    	return _unstoredAttributeKeys;
    }
    
    // ===========================================================================
    public void awakeFromInsertion(EOEditingContext ec) {
        // The superclass initialisation runs first; then the defaults are filled in, with the
        // last-updated time reusing the report date so both carry the same instant.
        super.awakeFromInsertion(ec);
        setDeleted(new Integer(0));
        setReportDate(new NSTimestamp());
        setLastUpdated(reportDate());
        setUseDueDateOverride(false);
        setAssignToTechCreator(new Integer(0));

        // A freshly inserted ticket is flagged new, which isNotNew() and setProblemtype() use to
        // skip reassignment while the ticket is being created.
        assigningNewEntity = Boolean.FALSE;
        _isNew = true;
    }
    
    @Override
    public void willChange() {
    	// Clearing the cached attachment count here makes the next ticketAttachmentCount() query
    	// the database again after any change to this record, including the addTo and removeFrom
    	// helpers below that call willChange().
    	_ticketAttachmentCount = null;
    	super.willChange();
    }
    
    private boolean _selectedForBulkAction = false;
    
    // ===========================================================================
    public boolean selectedForBulkAction() {
    	// Transient flag for bulk actions; it lives only on this in-memory instance and is never
    	// saved.
    	return _selectedForBulkAction;
    }
    
    // ===========================================================================
    public void setSelectedForBulkAction(boolean value) {
    	_selectedForBulkAction = value;
    }
    
    // ===========================================================================
    public void validateForSave() {
    	// Clearing the calculation timestamps forces openMinutes() and dueDateExtensionMinutes()
    	// to recompute on their next call instead of reusing a cached value up to 30 seconds old.
    	_lastOpenMinutesCalculation = null;
    	_dueDateExtensionMinutesCalculation = null;
    	_lastConditionCalculation = null;
    	super.validateForSave();
    	
    	// Runs only after the superclass validation returns, so a save that fails validation with
    	// an exception leaves the ticket still marked new.
    	_isNew = false;
    }
    
    // ===========================================================================
    public boolean isNew() {
    	return _isNew;
    }
    
    // ===========================================================================
    public void setIsNew(boolean isNew) {
    	// The condition reduces to isNew && jobTicketId() != null: marking the ticket new is
    	// refused once it has an id, with a logged stack trace, while clearing the flag is always
    	// accepted.
    	if (isNew && (!isNew || jobTicketId() != null)) {
    		_logger.warn("Attempt to set _isNew to " + isNew + " BLOCKED.", new Exception("STACK TRACE"));
    	} else {
    		_isNew = isNew;
    	}
    }
    
    // ===========================================================================
    // Sets _isNew without the checks done in setIsNew; setIsNew should
    // normally be used instead.
    public void setIsNewIgnoringChecks(boolean newIsNew) {
    	// Writes the flag unconditionally, so a ticket that already has an id can be marked new
    	// here.
    	_isNew = newIsNew;
    }
    
    // ===========================================================================
    public boolean isNotNew() {
    	return !isNew();
    }
    
    // ===========================================================================
    // bookmarkableLink comes from BookmarkableEntity interface
    public String bookmarkableLink() {
    	preference().loginUrl();
    	String hostName = preference().hostAddressAndPortForLinks();
    	
    	// Builds the direct-action URL for the "ticket" action from the preference's protocol,
    	// host-and-port and app URL, then appends the query. For ticket 42 of subscriber 7 in
    	// hosted mode the tail reads "?ticketId=42&id=7"; otherwise only "?ticketId=42".
    	String href = MDSUtils.directActionURLForActionNamed(
    			preference().httpProtocolStringForNonLoginPage(),
    			hostName, preference().appUrl(), "ticket", null);
    	
    	href = href + "?ticketId=" + jobTicketId();
    	if (AppProperties.isHosted()) {
    		href = href + "&id=" + subscriberId();
    	}
    	return href;
    }

    // ===========================================================================
    public void handleAttachmentWasAdded(Attachment attachment, HelpdeskUser currentUser) { // EditingContext is the attachment editingContext
        // The cast requires every attachment passed in to be a TicketAttachment; any other
        // Attachment type raises a ClassCastException before the history entry is written.
        TicketAttachment aTicketAttachment = (TicketAttachment)attachment;
    	// The history entry is inserted into the attachment's editing context, so it is saved
    	// together with the attachment.
    	createHistoryEntry(aTicketAttachment.editingContext(), "Attached " + aTicketAttachment.fileName(), currentUser);
        // Reading the file data length here requires the attachment's data to be non-null.
        _logger.debug("Attached file " + aTicketAttachment.fileName() + " (" + aTicketAttachment.fileData().length() + ")");

        // Only a non-null, non-client user marks the ticket as updated by a tech; uploads by
        // clients or with no user leave the flag unchanged.
        if (currentUser != null && !currentUser.isClientUser()) {
            setUpdatedByTechFlag(new Integer(1));
        }
    }

    // ===========================================================================
    public void handleAttachmentWillBeDeleted(Attachment attachment, HelpdeskUser currentUser) {
        // nothing to do here.
    }

    /**
     * Zone used for all of this ticket's date formatting and work-time arithmetic: the assigned
     * tech's resolved zone, or the preference's default zone while no tech is assigned.
     */
    public BusinessZone techBusinessZone() {
        BusinessZone zone;

        if (clientTech() != null) {
            zone = clientTech().resolvedBusinessZone();
        } else {
            zone = preference().defaultBusinessZone();
        }

        return zone;
    }

    /**
     * Created on first use and then kept for the life of this instance, bound to the ticket field
     * definitions from the subscriber's preference.
     */
    private CustomFieldHandler _customFieldHandler = null;
    /**
     * Transient choice of printable document; selectedPDFTypeLabel() fills it from the preference
     * default the first time it is read while null.
     */
    public Number selectedPDFType;

    public CustomFieldHandler customFieldHandler() {
        if (_customFieldHandler == null) {
            _customFieldHandler = new CustomFieldHandler(this, subscriber().preference().customFieldDefinitionAccessors().ticketDefsAccessor());
        }
        return _customFieldHandler;
    }

    public NSTimestamp lastEmailSendDate() {
        // Stored send time of the most recent email; a plain accessor with no default.
        return (NSTimestamp)storedValueForKey("lastEmailSendDate");
    }

    public void setLastEmailSendDate(NSTimestamp value) {
        takeStoredValueForKey(value, "lastEmailSendDate");
    }

    // ===========================================================================
    public static JobTicket refreshedJobTicketForId(EOEditingContext ec, int jobTicketId) throws EOObjectNotAvailableException,
                                                                                                 EOUtilities.MoreThanOneException {
        JobTicket ticket = null;

        // Binds the numeric id as "jobTicketId" for the named fetch specification "JobTicketForId"
        // on the JobTicket entity.
        NSMutableDictionary bindings = new NSMutableDictionary();
        bindings.setObjectForKey(new Integer(jobTicketId), "jobTicketId");

        // Declared to throw when no ticket or more than one ticket matches, so callers get either
        // exactly one ticket or an exception, never null from a missing row.
        ticket = (JobTicket)EOUtilities.objectWithFetchSpecificationAndBindings(ec, "JobTicket", "JobTicketForId", bindings);

        return ticket;
    }

    // ===========================================================================
    public String selectedPDFTypeLabel() {
        // A null selection is replaced by the preference's default and kept in the field, so later
        // calls reuse it.
        if (selectedPDFType == null) {
            selectedPDFType = preference().defaultTicketPdfType();
        }

        // Maps 1 to "Invoice", 2 to "Quote" and 3 to "Ticket"; any other number falls through to
        // "Invoice" as well.
        switch (selectedPDFType.intValue()) {
        case 1:
            return "Invoice";
        case 2:
            return "Quote";
        case 3:
            return "Ticket";
        }

        return "Invoice";
    }

    public boolean isLocationSettingVisibleToClient() {
        boolean isLocationHidden;

        // The location is hidden from clients only when all three hold: the client permission for
        // location is HIDE, the preference locks the ticket location, and the reporter has a
        // single location. A null reporter therefore keeps it visible.
        boolean isClientLocationHidden = Permission.HIDE.equals(preference().clientPermission().location());

        boolean isClientWithSingleLocation = clientReporter() != null && !clientReporter().hasMultipleLocations();

        isLocationHidden =
                isClientLocationHidden && preference().lockTicketLocationBoolean() && isClientWithSingleLocation;

        return !isLocationHidden;
    }

    public boolean isRoomSettingVisibleToClient() {
        boolean isRoomHidden;

        // Same three-part rule as for locations, using the room permission and the reporter's room
        // count; the lock test reuses the location lock preference.
        boolean isClientRoomHidden = Permission.HIDE.equals(preference().clientPermission().room());
        boolean isClientWithSingleRoom = clientReporter() != null && !clientReporter().hasMultipleRooms();

        isRoomHidden = isClientRoomHidden && preference().lockTicketLocationBoolean() && isClientWithSingleRoom;

        return !isRoomHidden;
    }

    // ===========================================================================
    public String urlForTicketLogin() {
        return preference().loginUrlForTicket(this);
    }

    // ===========================================================================
    public void updateWithDefaultPriorityType() {
        // Priority precedence: the location's priority type, then the problem type's, then the
        // preference default. With no location priority and no problem type, the current priority
        // is left untouched.
        if (location() != null && location().priorityType() != null) {
            setPrioritytype(location().priorityType());
        } else if (problemtype() == null) {
            return;
        } else {
            PriorityType priorityType = problemtype().priorityType();
            if (priorityType != null) {
                setPrioritytype(problemtype().priorityType());
            } else if (preference() != null) {
                setPrioritytype(preference().defaultPriority());
            }
        }
    }

    public Number alertSortLevel() {
    	// -1 sorts closed or cancelled tickets and tickets whose status has reminders turned off
    	// below every active ticket; the others use their alert level.
    	Number sortLevel = new Integer(-1);
    	
    	if (!isClosedOrCancelled() && statustype().reminderEnabledBoolean()) {
    		sortLevel = alertLevel();
    	}
    	
    	return sortLevel;
    }
    
    public Number alertLevel() {
    	// 0 when the ticket has no current condition, otherwise the level of that condition's
    	// alert.
    	Number level = new Integer(0);

    	Condition curCondition = condition();
    	if (curCondition != null) {
    		level = curCondition.alert().level();
    	}
    	
    	return level;
    }

    // ===========================================================================
    public boolean showDueDateOnCalendar() {
        // Stored as an integer flag: only 1 means true, and null or any other value reads as
        // false.
        return new Integer(1).equals(showDueDateOnCalendarInteger());
    }
    
    // ===========================================================================
    public void setShowDueDateOnCalendar(boolean value) {
    	setShowDueDateOnCalendarInteger(new Integer(value ? 1 : 0));
    }

    // ===========================================================================
    public Number showDueDateOnCalendarInteger() {
        return (Number)storedValueForKey("showDueDateOnCalendarInteger");
    }

    // ===========================================================================
    public void setShowDueDateOnCalendarInteger(Number value) {
    	takeStoredValueForKey(value, "showDueDateOnCalendarInteger");
    }
    
    // ===========================================================================
    public NSTimestamp workStartDate() {
        return (NSTimestamp)storedValueForKey("workStartDate");
    }

    // ===========================================================================
    public void setWorkStartDate(NSTimestamp value) {
        takeStoredValueForKey(value, "workStartDate");
    }

    // ===========================================================================
    public NSTimestamp workEndDate() {
        return (NSTimestamp)storedValueForKey("workEndDate");
    }

    // ===========================================================================
    public void setWorkEndDate(NSTimestamp value) {
        takeStoredValueForKey(value, "workEndDate");
    }

    // ===========================================================================
    public boolean hasScheduledWorkTime() {
        // Both ends must be set; a start without an end counts as unscheduled.
        return workStartDate() != null && workEndDate() != null;
    }

    // ===========================================================================
    public String scheduledWorkTimeStr() { // depends on workStartDate and workEndDate
        // Always prefixes the start date; the time-of-day variant below omits it unless the work
        // spans days.
        return workTimeStringForStartAndEndTime(true);
    }

    // ===========================================================================
    public String scheduledWorkTimeOfDayStr() {
        return workTimeStringForStartAndEndTime(false);
    }

    // ===========================================================================
    public static String workTimeStringForStartAndEndTime(BusinessZone zone, NSTimestamp workStartDate, NSTimestamp workEndDate, boolean includeDate) {
        // Returns an empty string unless both timestamps are present.
        String workTimeString = "";

        if (workStartDate != null && workEndDate != null) {
            NSTimestampFormatter dateFormatter = zone.dateFormatter();
            NSTimestampFormatter timeFormatter = zone.timeFormatter();

            // Same day means same year and same day-of-year on the zone's work calendars, so the
            // comparison uses the zone's local dates, not the raw instants.
            boolean workTimeSpansMultipleDays = true;
            WorkCalendar startCal = zone.newWorkCalendarForTimestamp(workStartDate);
            WorkCalendar endCal = zone.newWorkCalendarForTimestamp(workEndDate);

            if (startCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR)
                    && startCal.get(Calendar.DAY_OF_YEAR) == endCal.get(Calendar.DAY_OF_YEAR)) {
                workTimeSpansMultipleDays = false;
            }

            // Note that the w.t.s.m.d. expression is false when the work start and work end are on the same date.
            workTimeString = (includeDate || workTimeSpansMultipleDays ? dateFormatter.format(workStartDate) + " " : "");
            // Output forms: "<date> <start> - <end>" for one day with includeDate, "<start> -
            // <end>" for one day without it, and "<date> <start> - <date> <end>" whenever the work
            // crosses midnight.
            workTimeString += timeFormatter.format(workStartDate) + " - "
                    + (workTimeSpansMultipleDays ? dateFormatter.format(workEndDate) + " " : "")
                    + timeFormatter.format(workEndDate);
        }

        return workTimeString;
    }

    // ===========================================================================
    public String workTimeStringForStartAndEndTime(boolean includeDate) {
        // Instance form that feeds the static formatter with the tech business zone and the stored
        // work start and end.
        return workTimeStringForStartAndEndTime(techBusinessZone(), workStartDate(), workEndDate(), includeDate);
    }

    // ===========================================================================
    public WorkCalendar workCalendar() {
        // Work calendar positioned at the current instant in the tech business zone.
        return workCalendarForDate(new Date());
    }

    // ===========================================================================
    public WorkCalendar workCalendarForDate(Date date) {
        return techBusinessZone().newWorkCalendarForTimestamp(new NSTimestamp(date));
    }

    // ===========================================================================
    public String defaultDueDateDisplayString() {
        // Always formats the computed default, even when an override is in use.
        return displayStringForDate(defaultDueDate());
    }

    // ===========================================================================
    public String dueDateDisplayString() {
        // "*" marks a manual override; " (Calendared)" is added only when calendar display is on
        // and a real due date exists, so DistantFuture never shows as calendared.
        return displayStringForDate(dueDate()) + (useDueDateOverride() ? "*" : "")
                + (showDueDateOnCalendar() && dueDate() != null && !dueDate().equals(NSTimestamp.DistantFuture)
                        ? " (Calendared)" : "");
    }

    // ===========================================================================
    public String dueDateSearchDisplayString() {
        // Same as the display string above but without the calendar suffix.
        return displayStringForDate(dueDate()) + (useDueDateOverride() ? "*" : "");
    }

    // ===========================================================================
    public String calendarIcon() {
        // Uses the same calendared test as dueDateDisplayString(); otherwise an invisible
        // placeholder image keeps layouts aligned.
        return showDueDateOnCalendar() && dueDate() != null && !dueDate().equals(NSTimestamp.DistantFuture) ? "/helpdesk/ical_inline.gif"
                : "/helpdesk/invisible.gif";
    }

    // ===========================================================================
    public String displayStringForDate(NSTimestamp date) {
        String str = null;
        // Null and DistantFuture both print as "None"; other dates use the tech business zone's
        // date-time formatter.
        if (date != null && !date.equals(NSTimestamp.DistantFuture))
            str = techBusinessZone().dateTimeFormatter().format(date);
        else
            str = "None";
        return str;
    }

    // ===========================================================================
    public NSTimestamp defaultDueDate() {
        // DistantFuture stands for no due date and is returned when the priority yields no due
        // minutes.
        NSTimestamp dueDate = NSTimestamp.DistantFuture;
        WorkCalendar ticketOpenCal = workCalendarForDate(reportDate());

        // prioritytype() falls back to the preference's default priority, so a ticket without its
        // own priority still gets due minutes from the default.
        Number dueMinutesForPriority = prioritytype().dueMinutesBasedOnStartDateAndBusinessZone(reportDate(), techBusinessZone());

        if (dueMinutesForPriority != null) {
            _logger.debug("Ticket " + jobTicketId() + " due minutes: " + dueMinutesForPriority);

            long dueDateExtensionMinutes = dueDateExtensionMinutes();

            // Due minutes and extension minutes are added and cast to int. For example, 480
            // priority minutes plus 60 minutes spent in extending statuses give 540 work minutes
            // counted forward from the report date.
            int dueMinutes = (int)(dueMinutesForPriority.intValue() + dueDateExtensionMinutes);

            // The minutes are work minutes, so dateForWorkMinutesAhead skips time that the zone's
            // work calendar treats as non-working.
            dueDate = new NSTimestamp(ticketOpenCal.dateForWorkMinutesAhead(dueMinutes));

            _logger.debug("Due date: " + dueDate);
        }

        return dueDate;
    }

    // ===========================================================================
    public boolean isPastDue() {
        boolean isPastDue = false;
        NSTimestamp closeDate = closeDate();
        NSTimestamp dueDate = dueDate();

        // dueDate() returns the DistantFuture constant itself when no due date exists, which lets
        // this identity test recognise that case.
        if (dueDate != NSTimestamp.DistantFuture) {
            // Closed tickets are judged at their close date, open ones against the current time; a
            // ticket closed before its due date therefore never becomes past due later.
            NSTimestamp comparisonDate = closeDate == null ? new NSTimestamp() : closeDate;

            isPastDue = comparisonDate.after(dueDate);
        }

        return isPastDue;
    }

    // ===========================================================================
    public NSTimestamp dueDate() {
        NSTimestamp dueDate;

        // When the override flag is set the stored override is used even if it is null; the null
        // is then mapped to DistantFuture below.
        if (useDueDateOverride()) {
            dueDate = dueDateOverride();
        } else {
            dueDate = defaultDueDate();
        }

        // Callers never receive null; a missing due date is always the DistantFuture constant.
        if (dueDate == null) {
            dueDate = NSTimestamp.DistantFuture;
        }

        return dueDate;
    }

    // ===========================================================================
    public NSTimestamp displayDueDate() {
        // Returns null instead of DistantFuture when the ticket has no due date.

        return dueDate() == NSTimestamp.DistantFuture ? null : dueDate();
    }
    
    // ===========================================================================
    public boolean dueDateIsDistantFuture() {
    	// Identity comparison is valid because dueDate() returns the shared constant when no due
    	// date exists.
    	return dueDate() == NSTimestamp.DistantFuture;
    }

    // ===========================================================================
    public boolean useDueDateOverride() {
        // Only a stored 1 counts as true; null reads as false.
        return new Integer(1).equals(useDueDateOverrideInteger());
    }
    
    // ===========================================================================
    public void setUseDueDateOverride(boolean value) {
    	// Stored as 1 or 0 through the integer accessor.
    	setUseDueDateOverrideInteger(new Integer(value ? 1 : 0));
    }

    // ===========================================================================
    public Number useDueDateOverrideInteger() {
        return (Number)storedValueForKey("useDueDateOverrideInteger");
    }

    // ===========================================================================
    public void setUseDueDateOverrideInteger(Number value) {
    	takeStoredValueForKey(value, "useDueDateOverrideInteger");
    }
    
    // ===========================================================================
    public NSTimestamp dueDateOverride() {
        return (NSTimestamp)storedValueForKey("dueDateOverride");
    }

    // ===========================================================================
    public void setDueDateOverride(NSTimestamp value) {
        takeStoredValueForKey(value, "dueDateOverride");
    }

    // ===========================================================================
    public Number totalTimeInMinutes() {
        // travelTime() and jobTime() already map null to 0, so these checks only guard against
        // their own null returns.
        int travelTime = travelTime() == null ? 0 : travelTime().intValue();
        int jobTime = jobTime() == null ? 0 : jobTime().intValue();

        return new Integer(travelTime + jobTime);
    }

    // ===========================================================================
    public String ipAddress() {
        return (String)storedValueForKey("ipAddress");
    }

    // ===========================================================================
    public void setIpAddress(String value) {
        takeStoredValueForKey(value, "ipAddress");
    }

    /**
     * Preference cached by preference(); it stays null, and is looked up again on every call,
     * until a lookup succeeds.
     */
    protected Preference aPreference = null;
    
    public static final int DEFAULT_PARTIAL_TICKET_NOTE_LIST_SIZE = 4;
    public static final int DEFAULT_PARTIAL_HISTORY_ENTRY_SIZE = 5;
    
    // ===========================================================================
    public Preference preference() {
        // The subscriber lookup runs only while nothing is cached; a missing subscriber raises a
        // NullPointerException that is caught and logged.
        if (aPreference == null) {
            try {
                aPreference = subscriber().preference();
            } catch (NullPointerException e) {
                String msg = "ERROR: Unable to get preference for job ticket: " + jobTicketId() + "\n";

                _logger.error(msg, e);
            }
        }

        // Still null after the lookup: an error with a stack trace is logged on every such call,
        // and many callers will then fail when they use the result.
        if (aPreference == null) {
            _logger.error("ERROR: Got null preference in JobTicket.preference()", new Exception("STACK TRACE"));
        }

        return aPreference;
    }

    // ===========================================================================
    public Number sendCarbonCopy() {
        // Private tickets (isPrivate 1) force 0 regardless of the stored carbon-copy setting.
        if (new Integer(1).equals(isPrivate())) {
            return new Integer(0);
        }

        return (Number)storedValueForKey("sendCarbonCopy");
    }

    // ===========================================================================
    public void setSendCarbonCopy(Number value) {
        takeStoredValueForKey(value, "sendCarbonCopy");
    }

    // ===========================================================================
    public Number sendToClientCcList() {
        return (Number)storedValueForKey("sendToClientCcList");
    }

    // ===========================================================================
    public void setSendToClientCcList(Number value) {
        takeStoredValueForKey(value, "sendToClientCcList");
    }

    // ===========================================================================
    public Number sendClientEmail() {
        // Private tickets never email the client; otherwise a null stored value falls back to the
        // preference's default.
        if (new Integer(1).equals(isPrivate())) {
            return new Integer(0);
        }

        return (Number)storedValueForKey("sendClientEmail") == null ? preference().defaultSendClientEmail()
                : (Number)storedValueForKey("sendClientEmail");
    }

    // ===========================================================================
    public void setSendClientEmail(Number value) {
        takeStoredValueForKey(value, "sendClientEmail");
    }
    
    public boolean sendClientEmailBoolean() {
    	// True only when the effective value (after the private override and the default) equals
    	// 1.
    	return new Integer(1).equals(sendClientEmail());
    }
    
    public void setSendClientEmailBoolean(boolean value) {
    	setSendClientEmail(new Integer(value ? 1 : 0));
    }

    // ===========================================================================
    public Number sendTechEmail() {
	    // Unlike the client flag there is no private-ticket override; only a null stored value
	    // falls back to the preference's default.
	    return (Number)storedValueForKey("sendTechEmail") == null ? preference().defaultSendTechEmail()
	            : (Number)storedValueForKey("sendTechEmail");
    }

    // ===========================================================================
    public void setSendTechEmail(Number value) {
        takeStoredValueForKey(value, "sendTechEmail");
    }
    
    public boolean sendTechEmailBoolean() {
    	return new Integer(1).equals(sendTechEmail());
    }
    
    public void setSendTechEmailBoolean(boolean value) {
    	setSendTechEmail(new Integer(value ? 1 : 0));
    }

    // ===========================================================================
    public NSTimestamp lastReminderDate() {
        return (NSTimestamp)storedValueForKey("lastReminderDate");
    }

    // ===========================================================================
    public void setLastReminderDate(NSTimestamp value) {
        takeStoredValueForKey(value, "lastReminderDate");
    }

    // ===========================================================================
    public NSTimestamp lastClientReminderDate() {
        return (NSTimestamp)storedValueForKey("lastClientReminderDate");
    }

    // ===========================================================================
    public void setLastClientReminderDate(NSTimestamp value) {
        takeStoredValueForKey(value, "lastClientReminderDate");
    }

    // ===========================================================================
    public NSTimestamp statusRedNotificationDate() {
        return (NSTimestamp)storedValueForKey("statusRedNotificationDate");
    }

    // ===========================================================================
    public void setStatusRedNotificationDate(NSTimestamp value) {
        takeStoredValueForKey(value, "statusRedNotificationDate");
    }

    // ===========================================================================
    public NSTimestamp statusYellowNotificationDate() {
        return (NSTimestamp)storedValueForKey("statusYellowNotificationDate");
    }

    // ===========================================================================
    public void setStatusYellowNotificationDate(NSTimestamp value) {
        takeStoredValueForKey(value, "statusYellowNotificationDate");
    }

    // ===========================================================================
    public void createHistoryEntry(EOEditingContext ec, String note, HelpdeskUser user) {
        // Stamps the entry with the current time and no explicit type.
        createHistoryEntry(ec, note, user, new NSTimestamp(), null);
    }
    
    // ===========================================================================
    public void createHistoryEntry(EOEditingContext ec, String note, HelpdeskUser user, Number type) {
        createHistoryEntry(ec, note, user, new NSTimestamp(), type);
    }

    // ===========================================================================
    public void createHistoryEntry(EOEditingContext ec, String note, HelpdeskUser user, NSTimestamp date, Number type) {
        // The entry is inserted into the given context, then given its text and date; a null type
        // leaves the entry's type at whatever its own insertion set.
        HistoryEntry aHistoryEntry = new HistoryEntry();

        ec.insertObject(aHistoryEntry);

        aHistoryEntry.setEntryText(note);
        aHistoryEntry.setDate(date);

        if (type != null) {
            aHistoryEntry.setType(type);
        }

        // A Tech user is recorded as the tech and a Client user as the client; null or any other
        // kind of user leaves both unset.
        if (user != null && user instanceof Tech) {
            aHistoryEntry.setTech((Tech)user);
        } else if (user != null && user instanceof Client) {
            aHistoryEntry.setClient((Client) user);
        }

        ec.insertObject(aHistoryEntry);
        // Links the entry and this ticket on both sides, so it appears in historyentries() without
        // a separate add.
        aHistoryEntry.addObjectToBothSidesOfRelationshipWithKey(this, "jobticket");
    }
    
/////////////////////////////////////////////////////
    
    // ===========================================================================
    public void createClientNote(EOEditingContext ec, String note, Client clientReporter) {
        createClientNote(ec, note, new NSTimestamp(), clientReporter);
    }

    // ===========================================================================
    public ClientNote createClientNote(EOEditingContext ec, String note, NSTimestamp date, Client clientReporter) {
        // Creates the note in the given context, attaches the reporting client and links it to
        // this ticket on both sides.
        ClientNote aClientNote = new ClientNote();

        ec.insertObject(aClientNote);

        aClientNote.setNoteText(note);
        aClientNote.setDate(date);
        aClientNote.setClient(clientReporter);

        aClientNote.addObjectToBothSidesOfRelationshipWithKey(this, "jobticket");
        // A client note marks the ticket as new or updated, which updateFlagType() then reports as
        // an update or a new ticket needing a response.
        setUpdatedFlag(new Integer(UPDATED_FLAG_NEW_OR_UPDATED));
        
        // Pushes a device notification to each tech in the responsible party: the assigned tech
        // alone, or the filtered techs of the current tech group level; nobody when the party is
        // empty.
        for(Tech aTech : responsibleParty().emailTechs()) {
            APNDeviceManager.sharedManager().sendUpdatedTicketNotificationForUser(aTech, this, null);
        }
          
        return aClientNote;
    }

    // ===========================================================================
    public void createTechNote(EOEditingContext ec, String note, NSTimestamp date, Tech tech) {
        // Visible variant; the note is stored with hidden set to 0.
        createTechNote(ec, note, date, tech, false);
    }
    
    // ===========================================================================
    public void createTechNote(EOEditingContext ec, String note, NSTimestamp date, Tech tech, boolean isHidden) {
    	createAndReturnTechNote(ec, note, date, tech, isHidden);
    }

    // ===========================================================================
    public TechNote createAndReturnTechNote(EOEditingContext ec, String note, NSTimestamp date, Tech tech, boolean isHidden) {
    	// Tech notes do not touch the updated flag or send notifications, unlike client notes.
    	TechNote aTechNote = new TechNote();
    	
    	ec.insertObject(aTechNote);
    	
        aTechNote.setNoteText(note);
        // The same timestamp is stored as both the note date and its creation date.
        aTechNote.setDate(date);
        aTechNote.setCreationDate(date);
        // The hidden flag is stored as 1 or 0; notesVisibleToClient() leaves hidden notes out of
        // client views.
        aTechNote.setHidden(new Integer(isHidden ? 1 : 0));
        aTechNote.setClientTech(tech);
        
        aTechNote.addObjectToBothSidesOfRelationshipWithKey(this, "jobticket");
        return aTechNote;
    }

    // ===========================================================================
    public ClientNote createNonUserNote(EOEditingContext ec, String note, NSTimestamp date, String creatorDisplayString) {
        // A client note with no Client; the creator is shown through the given display string
        // instead.
        ClientNote aClientNote = new ClientNote();

        ec.insertObject(aClientNote);

        aClientNote.setNoteText(note);
        aClientNote.setDate(date);
        aClientNote.setCreatorDisplayString(creatorDisplayString);

        aClientNote.addObjectToBothSidesOfRelationshipWithKey(this, "jobticket");
        // Marks the ticket updated like a client note, but sends no device notifications.
        setUpdatedFlag(new Integer(UPDATED_FLAG_NEW_OR_UPDATED));
        return aClientNote;
    }

    // ===========================================================================
    public String subject() { // null ok
        return (String)storedValueForKey("subject");
    }

    // ===========================================================================
    public void setSubject(String value) { // null ok
        takeStoredValueForKey(value, "subject");
    }

    // ===========================================================================
    public TaskElement taskelement() {
        return (TaskElement)storedValueForKey("taskelement");
    }

    // ===========================================================================
    public void setTaskelement(TaskElement value) {
        takeStoredValueForKey(value, "taskelement");
    }

    // ===========================================================================
    public Number taskElementComplete() {
        return (Number)storedValueForKey("taskElementComplete");
    }

    // ===========================================================================
    public void setTaskElementComplete(Number value) {
        takeStoredValueForKey(value, "taskElementComplete");
    }

    // ===========================================================================
    public Number jobTicketId() {
        return (Number)storedValueForKey("jobTicketId");
    }

    // ===========================================================================
    public void setJobTicketId(Number value) {
        takeStoredValueForKey(value, "jobTicketId");
    }

    // ===========================================================================
    public NSTimestamp reportDate() {
        return (NSTimestamp)storedValueForKey("reportDate");
    }

    // ===========================================================================
    public void setReportDate(NSTimestamp value) {
        takeStoredValueForKey(value, "reportDate");
    }

    // ===========================================================================
    public NSTimestamp lastUpdated() {
        // A ticket never stamped with a last-update time reports its report date instead.
        NSTimestamp lastUpdated = (NSTimestamp)storedValueForKey("lastUpdated");
        
        if (lastUpdated == null) {
        	lastUpdated = reportDate();
        }
        
        return lastUpdated;
    }
    
    public Number timeSinceLastUpdate() {
    	Number timeSinceLastUpdate = null;
    	
    	// lastUpdated() already falls back to the report date, so the result is null only when
    	// both are missing.
    	NSTimestamp lastUpdatedDate = lastUpdated();
    	
    	if (lastUpdatedDate != null) {
    		WorkCalendar workCalendar = techBusinessZone().newWorkCalendarForTimestamp(lastUpdatedDate);
    		// Counts only work minutes between the last update and now on the tech zone's
    		// calendar, returned as a Long.
    		timeSinceLastUpdate = new Long(workCalendar.minutesOfWorkTimeUntilDate(new NSTimestamp()));
    	}
    	
    	return timeSinceLastUpdate;
    }

    // ===========================================================================
    public void setLastUpdated(NSTimestamp value) {
        takeStoredValueForKey(value, "lastUpdated");
    }

    // ===========================================================================
    public String reportDateTime() {
        // Formats with the shared instance formatter declared above, using its month/day/year and
        // time pattern.
        String reportDateTime = dateTime.format(reportDate());

        return reportDateTime;
    }

    // ===========================================================================
    public Number locationId() {
        return (Number)storedValueForKey("locationId");
    }

    // ===========================================================================
    public void setLocationId(Number value) {
        takeStoredValueForKey(value, "locationId");
    }

    // ===========================================================================
    public Number problemTypeId() {
        return (Number)storedValueForKey("problemTypeId");
    }

    // ===========================================================================
    public void setProblemTypeId(Number value) {
        takeStoredValueForKey(value, "problemTypeId");
    }

    // ===========================================================================
    public Number assetId() {
        return (Number)storedValueForKey("assetId");
    }

    // ===========================================================================
    public void setAssetId(Number value) {
        takeStoredValueForKey(value, "assetId");
    }

    // ===========================================================================
    public Number statusTypeId() {
        // A ticket without a stored status id reports the id of the preference's open status.
        Number value = (Number)storedValueForKey("statusTypeId");

        if (value == null) {
            value = preference().statusTypeOpen().statusTypeId();
        }

        return value;
    }

    // ===========================================================================
    public void setStatusTypeId(Number value) {
        takeStoredValueForKey(value, "statusTypeId");
    }

    // ===========================================================================
    public Number assignedTechId() {
        return (Number)storedValueForKey("assignedTechId");
    }

    // ===========================================================================
    public void setAssignedTechId(Number value) {
        takeStoredValueForKey(value, "assignedTechId");
    }
    
    // ===========================================================================
    public void setCloseDateAndSurveyEligibility() {
    	// The close date is set before any survey work, so it is kept even when the survey counter
    	// update fails.
    	setCloseDate(new NSTimestamp());
    	
    	// Lite subscriptions and tickets without an applicable survey are marked not eligible.
    	if (!preference().isLite() && isSurveyDefined()) {
	    	final Survey _survey = survey();
	    	final JobTicket jobTicket = this;
	    	// Mutable holder that lets the anonymous callback report its result; it starts FALSE
	    	// so any failure leaves the ticket not eligible.
	    	final ObjectWrapper isEligibleBoolean = new ObjectWrapper<Boolean>();
	    	
	    	isEligibleBoolean.setObject(Boolean.FALSE);
	    	
	    	try {
	    		// The survey counter is updated and saved in a separate temporary editing context
	    		// on the same root object store, so that save does not commit this ticket's
	    		// pending changes. The cast requires the root store to be an object store
	    		// coordinator.
	    		TemporaryEditingContext.execute((EOObjectStoreCoordinator)editingContext().rootObjectStore(), new TemporaryEditingContext.Client() {
					public void executeWithEditingContext(EOEditingContext ec) throws Throwable {
						boolean isEligible = false;
						
						// Uses the survey instance that belongs to the temporary context, not the
						// one from the ticket's context.
						Survey survey = MDSUtils.localInstanceOfObject(ec, _survey);

						// Every closing ticket bumps the skip count; reaching the survey's
						// frequency resets it to 0 and makes this ticket eligible. With frequency
						// 3, a count of 2 becomes 3, is reset and the ticket qualifies; a count of
						// 0 becomes 1 and it does not.
						survey.setTicketSkipCount(new Integer(survey.ticketSkipCount().intValue() + 1));
						
						if (survey.ticketSkipCount().intValue() >= survey.frequency().intValue()) {
		    				survey.setTicketSkipCount(new Integer(0));
		    				
		    				isEligible = true;
		    			}
						
						// If the counter cannot be saved, the ticket is reported as not eligible
						// even when the frequency was reached.
						try {
							ec.saveChanges();
						} catch (Exception e) {
							_logger.error("Error while attempting to update survey count for ticket " + jobTicket.jobTicketId() + " and survey '" + survey.title() + "': " + e, e);
							isEligible = false;
						}
						
						if (isEligible) {
							isEligibleBoolean.setObject(Boolean.TRUE);
						}
					}
	    		});
	    	} catch (Throwable t) {
				_logger.error("Error while attempting to update survey count for ticket " + jobTicket.jobTicketId() + " and survey '" + _survey.title() + "': " + t, t);
			}

	    	setIsEligibleForSurveyBoolean((Boolean)isEligibleBoolean.object());
    	} else {
    		setIsEligibleForSurveyBoolean(false);
    	}
    }

    // ===========================================================================
    public NSTimestamp closeDate() {
        return (NSTimestamp)storedValueForKey("closeDate");
    }

    // ===========================================================================
    public void setCloseDate(NSTimestamp value) {
        takeStoredValueForKey(value, "closeDate");
    }

    // ===========================================================================
    public boolean isEligibleForSurveyBoolean() {
        return new Integer(1).equals(isEligibleForSurvey());
    }
    
    // ===========================================================================
    public void setIsEligibleForSurveyBoolean(boolean value) {
    	setIsEligibleForSurvey(new Integer(value ? 1 : 0));
    }

    // ===========================================================================
    public Number isEligibleForSurvey() {
        return (Number)storedValueForKey("isEligibleForSurvey");
    }
    
    // ===========================================================================
    public void setIsEligibleForSurvey(Number value) {
        takeStoredValueForKey(value, "isEligibleForSurvey");
    }

    // ===========================================================================
    public Number jobTime() {
        // A null stored job time reads as 0.
        return (Number)storedValueForKey("jobTime") == null ? new Integer(0) : (Number)storedValueForKey("jobTime");
    }

    // ===========================================================================
    public void setJobTime(Number value) {
        takeStoredValueForKey(value, "jobTime");
    }

    // ===========================================================================
    public Number jobTimeFromTechNotes() {
        // Starts at 0 for a null note list; otherwise it is the sum of billingMinutes over this
        // ticket's tech notes.
        Number jobTime = new Integer(0);
        NSArray technotes = technotes();

        if (technotes != null) {
            jobTime = (Number)technotes().valueForKeyPath("@sum.billingMinutes");
        }

        return jobTime;
    }

    // ===========================================================================
    public Number jobTimeFromTechNotesWithSubtractTimeEnabled() {
        Number jobTime = new Integer(0);

        // The filtered list below is a fresh array, so this check only guards against a null
        // result from filtering.
        if (techNotesWithSubtractTimeEnabled() != null) {
            jobTime = (Number)techNotesWithSubtractTimeEnabled().valueForKeyPath("@sum.billingMinutes");
        }

        return jobTime;
    }

    // ===========================================================================
    public NSArray techNotesWithSubtractTimeEnabled() {
        // Removes duplicate notes first, then keeps those whose billing rate is present and has
        // subtractTime equal to 1.
        return ERXQ.filtered(ERXArrayUtilities.arrayWithoutDuplicates(technotes()), ERXQ.and(
                new EOQualifier[] { ERXQ.isNotNull("billingRate"), ERXQ.equals("billingRate.subtractTime", new Integer(1)) }));
    }

    // ===========================================================================
    public void updateJobTimeValue() {
        // Overwrites the stored job time with the sum of the tech notes' billing minutes.
        setJobTime(jobTimeFromTechNotes());
    }

    // ===========================================================================
    public Double jobTimeHours() {
        // Minutes converted to hours, for example 90 minutes gives 1.5.
        return new Double(jobTime().doubleValue() / 60.0);
    }

    // ===========================================================================
    public Number travelTime() {
        return (Number)storedValueForKey("travelTime") == null ? new Integer(0) : (Number)storedValueForKey("travelTime");
    }

    // ===========================================================================
    public void setTravelTime(Number value) {
        takeStoredValueForKey(value, "travelTime");
    }

    // ===========================================================================
    public Double travelTimeHours() {
        // Travel minutes converted to hours in the same way; a null value counts as 0.
        return new Double(travelTime().doubleValue() / 60.0);
    }

    // ===========================================================================
    public String questionText() {
        return (String)storedValueForKey("questionText");
    }

    public String questionTextHtml() {
        String questionText = (String)storedValueForKey("questionText");

        // Each newline becomes a <br> tag; a null text yields an empty string.
        return questionText == null ? "" : questionText.replaceAll("\n", "<br>");
    }

    // ===========================================================================
    public void setQuestionText(String value) {
        // encode img tags before storing the text
    	value = JobTicketHelper.htmlEncodeImgTags(value);
        takeStoredValueForKey(value, "questionText");
    }

    // ===========================================================================
    public String room() {
        return (String)storedValueForKey("room");
    }

    // ===========================================================================
    public void setRoom(String value) {
        takeStoredValueForKey(value, "room");
    }

    // ===========================================================================
    public String paddedRoom() {
        return MDSUtils.stringPrePaddedToWidthIfNumeric(room(), 50);
    }

    // ===========================================================================
    public String phone() {
        return (String)storedValueForKey("phone");
    }

    // ===========================================================================
    public void setPhone(String value) {
        takeStoredValueForKey(value, "phone");
    }

    // ===========================================================================
    public Number priorityTypeId() {
        // With no stored priority id, the id of the preference's default priority is reported.
        Number value = (Number)storedValueForKey("priorityTypeId");

        if (value == null) {
            value = preference().defaultPriority().priorityTypeId();
        }

        return value;
    }

    // ===========================================================================
    public void setPriorityTypeId(Number value) {
        takeStoredValueForKey(value, "priorityTypeId");
    }

    // ===========================================================================
    public Number loggedById() {
        return (Number)storedValueForKey("loggedById");
    }

    // ===========================================================================
    public void setLoggedById(Number value) {
        takeStoredValueForKey(value, "loggedById");
    }

    // ===========================================================================
    public Number modelId() {
        return (Number)storedValueForKey("modelId");
    }

    // ===========================================================================
    public void setModelId(Number value) {
        takeStoredValueForKey(value, "modelId");
    }

    // ===========================================================================
    public Number deleted() {
        return (Number)storedValueForKey("deleted");
    }

    // ===========================================================================
    public void setDeleted(Number value) {
        takeStoredValueForKey(value, "deleted");
    }

    // ===========================================================================
    public Number departmentId() {
        return (Number)storedValueForKey("departmentId");
    }

    // ===========================================================================
    public void setDepartmentId(Number value) {
        takeStoredValueForKey(value, "departmentId");
    }

    // CUSTOM FIELDS
    // ===========================================================================
    public Number initializedCustomFields() {
        return (Number)storedValueForKey("initializedCustomFields");
    }

    // ===========================================================================
    public void setInitializedCustomFields(Number value) {
        takeStoredValueForKey(value, "initializedCustomFields");
    }

    // ===========================================================================
    public String custom1() {
        return (String)storedValueForKey("custom1");
    }

    // ===========================================================================
    public void setCustom1(String value) {
        takeStoredValueForKey(value, "custom1");
    }

    // ===========================================================================
    public String custom2() {
        return (String)storedValueForKey("custom2");
    }

    // ===========================================================================
    public void setCustom2(String value) {
        takeStoredValueForKey(value, "custom2");
    }

    // ===========================================================================
    public String custom3() {
        return (String)storedValueForKey("custom3");
    }

    // ===========================================================================
    public void setCustom3(String value) {
        takeStoredValueForKey(value, "custom3");
    }

    // ===========================================================================
    public String custom4() {
        return (String)storedValueForKey("custom4");
    }

    // ===========================================================================
    public void setCustom4(String value) {
        takeStoredValueForKey(value, "custom4");
    }

    // MULTI-TENANT SUPPORT
    // ===========================================================================
    public Number subscriberId() {
        return (Number)storedValueForKey("subscriberId");
    }

    // ===========================================================================
    public void setSubscriberId(Number value) {
        takeStoredValueForKey(value, "subscriberId");
    }

    // HOT TICKET SUPPORT
    // ===========================================================================
    public Number isHot() {
        return (Number)storedValueForKey("isHot");
    }

    // ===========================================================================
    public void setIsHot(Number value) {
        takeStoredValueForKey(value, "isHot");
    }
    
    // ===========================================================================
    public boolean showHotButton() {
    	// The hot button is offered only on service requests (isHot null) that are not themselves
    	// children of another ticket.
    	return isServiceRequest() && parent() == null;
    }
    
    // ===========================================================================
    public boolean isHotBoolean() {
    	// True only for isHot equal to 1, the same test as isProblem().
    	return isHot() != null && isHot().equals(new Integer(1));
    }

    // ===========================================================================
    public JobTicket parent() {
        return (JobTicket)storedValueForKey("parent");
    }

    // ===========================================================================
    public void setParent(JobTicket value) {
        takeStoredValueForKey(value, "parent");
    }

    // RELATIONSHIPS
    // ===========================================================================
    public Tech clientTech() {
    	Tech value = (Tech)storedValueForKey("clientTech");

        return value;
    }

    // ===========================================================================
    public void setClientTech(Tech value) {
        takeStoredValueForKey(value, "clientTech");
    }

    // ===========================================================================
    public Client clientReporter() {
        return (Client)storedValueForKey("clientReporter");
    }

    // ===========================================================================
    public void setClientReporter(Client value) {
        takeStoredValueForKey(value, "clientReporter");
    }

    // ===========================================================================
    public Location location() {
        return (Location)storedValueForKey("location");
    }

    // ===========================================================================
    public void setLocation(Location value) {
        takeStoredValueForKey(value, "location");
    }

    // ===========================================================================
    public Tech clientLoggedBy() {
        // Alias that returns the tech who logged the ticket.
        return techLoggedBy();
    }
    
    // ===========================================================================
    public Tech techLoggedBy() {
    	return (Tech)storedValueForKey("techLoggedBy");
    }

    // ===========================================================================
    public void setTechLoggedBy(Tech value) {
        takeStoredValueForKey(value, "techLoggedBy");
    }

    // ===========================================================================
    public HelpdeskUser userLoggedBy() {
    	Tech techLoggedBy = techLoggedBy();
    	
    	// Prefers the tech who logged the ticket; a ticket logged by a client reports its
    	// reporter.
    	return techLoggedBy == null ? clientReporter() : techLoggedBy;
    }
    
    // ===========================================================================
    public void setUserLoggedBy(HelpdeskUser value) {
    	// Anything that is not a Tech is treated as a Client, so a null value clears the client
    	// reporter rather than the tech.
    	if (value instanceof Tech) {
    		setTechLoggedBy((Tech)value);
    	} else {
    		setClientReporter((Client)value);
    	}
    }

    // ===========================================================================
    public PriorityType prioritytype() {
        // Falls back to the preference's default priority when no priority is stored.
        PriorityType value = (PriorityType)storedValueForKey("prioritytype");

        if (value == null) {
            value = preference().defaultPriority();
        }

        return value;
    }

    // ===========================================================================
    public void setPrioritytype(PriorityType value) {
        takeStoredValueForKey(value, "prioritytype");
    }

    // ===========================================================================
    public ProblemType problemtype() {
        return (ProblemType)storedValueForKey("problemtype");
    }
    
    // ===========================================================================
    public void setProblemtype(ProblemType value) {
        takeStoredValueForKey(value, "problemtype");
        // The flag is reset on every call, so it reflects only the change made by this call.
        techGroupChanged = false;

        // A tech group on the new type moves the ticket to that group's first level when it has no
        // level or its level belongs to a different group, and reloads the email flags from that
        // level. A level in the same group is kept, and so are the email flags.
        if (value != null && value.techgroup() != null) {
            if (techGroupLevel() != null && !MDSUtils.eoEqualsEo(techGroupLevel().techGroup(), value.techgroup())) {
                setTechGroupLevel(value.techgroup().levelOne());
                techGroupChanged = true;
                _resetEmailOptions();
            } else if (techGroupLevel() == null) {
                setTechGroupLevel(value.techgroup().levelOne());
                techGroupChanged = true;
                _resetEmailOptions();
            }
        } else {
            // Without a problem type or tech group the level is cleared and the client and tech
            // email flags are set to null, which makes their getters fall back to the preference
            // defaults.
            setTechGroupLevel(null);
            _resetEmailOptions();
        }
        
        // Only existing tickets whose group actually changed and whose new type is a leaf are
        // reassigned; techGroupChanged is true only when value is non-null, so value is safe to
        // use here.
        if (isNotNew() && techGroupChanged && value.isLeafChild()) { // not new, techgroup changed, and is leaf level
            _reassignTechIfNecessary();
        }
    }
    
    private void _resetEmailOptions() {
    	// Copies all four email flags from the level; without a level only the client and tech
    	// flags are cleared, and the level-tech and group-manager flags keep their values.
    	if (techGroupLevel() != null) {
    		setSendClientEmail(techGroupLevel().sendClientEmail());
    		setSendTechEmail(techGroupLevel().sendTechEmail());
    		setSendLevelTechEmail(techGroupLevel().sendLevelTechEmail());
    		setSendGroupMgrEmail(techGroupLevel().sendGroupMgrEmail());
    	} else {
    		setSendClientEmail(null);
    		setSendTechEmail(null);
    	}
    }
    
    private void _reassignTechIfNecessary() {
        // check if tech is in the group level, if not - reassign
        if ((clientTech() != null && !MDSUtils.eoArrayContainsEo(techGroupLevelTechs(), clientTech()))
                || clientTech() == null) {
            assignJob();
        }
        
        // Clears the flag so a later call does not act on the same group change again.
        techGroupChanged = false;
    }
    
    // ===========================================================================
    public ProblemType parentType() {
        return parentType;
    }

    // ===========================================================================
    public void setParentType(ProblemType newParentType) {
        parentType = newParentType;
    }

    // ===========================================================================
    public ProblemType childType() {
        return childType;
    }

    // ===========================================================================
    public void setChildType(ProblemType newChildType) {
        childType = newChildType;
    }

    public Model model() {
        return (Model)storedValueForKey("model");
    }

    /**
     * Pairs a model with an optional asset for display and sorting; the asset-number column width
     * is read once from the database model and shared by all instances.
     */
    public static class _ModelAndAsset {
        private static int _assetNumberWidth = -1;

        public Model model;
        public Asset asset;
        
        public _ModelAndAsset(Model model, Asset asset) {
            this.model = model;
            this.asset = asset;
            
            // -1 marks the width as not yet looked up; the first construction loads it.
            if (_assetNumberWidth == -1) {
                _assetNumberWidth = MDSDatabaseUtils.widthOfAttributeInEntity("assetNumber", "Asset");
            }
        }

        public String toString() {
            return manufacturerModelAssetString();
        }
        
        public String modelAssetString() {
            // Produces for example "Model X [A-100]", or just the model name when there is no
            // asset.
            return (model == null ? "" : model.modelName()) + (asset == null ? "" : " [" + asset.assetNumber() + "]");
        }

        public String manufacturerModelAssetString() {
            return (model == null ? "" : model.fullModelName()) + (asset == null ? "" : " [" + asset.assetNumber() + "]");
        }

        // Used for Sorting
        public String manufacturerModelAssetNumberSortString() {
            // Sort key of manufacturer name, then model name, then asset number; entries without a
            // model sort with an empty key.
            String str = "";
            if (model != null) {
                String mfrString = model.manufacturer() == null ? "" : model.manufacturer().name();

                str = mfrString + modelAssetNumberSortString();
            }
            return str;
        }

        public String modelAssetNumberSortString() { // only used for sorting
            String str = "";

            if (model != null) {
                String modelString = model.modelName() == null ? "" : model.modelName();
                // The asset number is passed through the padding helper with the column width from
                // the database, so numeric asset numbers compare in a consistent form within the
                // sort key.
                String assetNumberString = asset == null ? "" : asset.assetNumber();

                // Pad the asset number with any necessary leading zeroes.
                str = modelString + MDSUtils.stringPrePaddedToWidthIfNumeric(assetNumberString, _assetNumberWidth);
            }
            return str;
        }
    }

    private NSArray _modelAndAssetArray() {
        NSMutableArray modelAndAssetArray = new NSMutableArray();

        NSArray assets = assets();

        // With no assets the ticket's own model, if any, forms the single entry.
        if (assets == null || assets.count() == 0) {
            if (model() != null) {
                modelAndAssetArray.addObject(new _ModelAndAsset(model(), null));
            }
        } else {
            // With assets present each asset that has a model forms an entry; assets without a
            // model are left out and the ticket's own model is ignored.
            Enumeration objEnum = assets.objectEnumerator();
            while (objEnum.hasMoreElements()) {
                Asset anAsset = (Asset)objEnum.nextElement();

                Model aModel = anAsset.model();

                if (aModel != null) {
                    modelAndAssetArray.addObject(new _ModelAndAsset(aModel, anAsset));
                }
            }
        }

        return modelAndAssetArray;
    }

    private NSArray _modelAndAssetArraySortedByManufacturer() {
        // Case-insensitive ascending sort on the manufacturer, model and padded asset key.
        EOSortOrdering sortOrdering = new EOSortOrdering("manufacturerModelAssetNumberSortString",
                                                         EOSortOrdering.CompareCaseInsensitiveAscending);

        return EOSortOrdering.sortedArrayUsingKeyOrderArray(_modelAndAssetArray(), new NSArray(sortOrdering));
    }

    public String firstModelSortString() {
        NSArray modelAndAssetArray = _modelAndAssetArraySortedByManufacturer();

        // Empty string when there is no model or asset entry to sort.
        _ModelAndAsset firstModelAndAsset = modelAndAssetArray.count() == 0 ? null : (_ModelAndAsset)modelAndAssetArray.objectAtIndex(0);

        return firstModelAndAsset == null ? "" : firstModelAndAsset.manufacturerModelAssetNumberSortString();
    }

    public String modelsListHtml() {
        // Joins the display strings with an HTML bullet entity for single-line HTML output.
        return ((NSArray)_modelAndAssetArraySortedByManufacturer().valueForKey("manufacturerModelAssetString"))
                .componentsJoinedByString(" &#149; ");
    }

    public String modelsListText() {
        // Same list as the HTML form, one entry per line.
        return ((NSArray)_modelAndAssetArraySortedByManufacturer().valueForKey("manufacturerModelAssetString"))
                .componentsJoinedByString("\n");
    }

    public NSArray sortedAssets() {
        // Returns an empty array rather than null when there are no assets.
        NSArray assetNumbersArray = new NSArray();
        NSArray assets = assets();

        if (assets != null && assets.count() > 0) {
            // Sorted on the padded asset number, case-insensitively.
            EOSortOrdering sortOrdering = new EOSortOrdering("paddedAssetNumber", EOSortOrdering.CompareCaseInsensitiveAscending);
            assetNumbersArray = EOSortOrdering.sortedArrayUsingKeyOrderArray(assets, new NSArray(sortOrdering));
        }

        return assetNumbersArray;
    }

    public String firstAssetSortString() {
        String str = "";

        NSArray sortedAssets = sortedAssets();
        if (sortedAssets.count() > 0) {
            str = ((Asset)sortedAssets.objectAtIndex(0)).paddedAssetNumber();
        }

        return str;
    }

    public NSArray sortedAssetNumbers() {
        return (NSArray)sortedAssets().valueForKey("assetNumber");
    }

    public String sortedAssetNumbersText() {
        // Asset numbers joined with semicolons, for example "A1;B2".
        return sortedAssetNumbers().componentsJoinedByString(";");
    }

    public String sortedAssetNumbersHtml() {
        String str = "";

        NSArray sortedAssetNumbers = sortedAssetNumbers();
        if (sortedAssetNumbers.count() > 0) {
            // Each number is kept unbroken and placed on its own line, for example
            // "<nobr>A1</nobr><br><nobr>B2</nobr>"; no assets give an empty string.
            str = "<nobr>" + sortedAssetNumbers.componentsJoinedByString("</nobr><br><nobr>") + "</nobr>";
        }

        return str;
    }

    public void setModel(Model value) {
        takeStoredValueForKey(value, "model");
    }

    public Asset asset() {
        return (Asset)storedValueForKey("asset");
    }

    public void setAsset(Asset value) {
        takeStoredValueForKey(value, "asset");
    }

    public NSArray assets() {
        return (NSArray)storedValueForKey("assets");
    }

    public void setAssets(NSArray value) {
        takeStoredValueForKey(value, "assets");
    }

    public void addToAssets(Asset object) {
        // Adds through the framework's include method rather than by changing the array directly.
        includeObjectIntoPropertyWithKey(object, "assets");
    }

    public void setAddToAssets(Asset object) {
        // Setter-shaped alias that adds the asset instead of replacing the list.
        addToAssets(object);
    }

    public void removeFromAssets(Asset object) {
        excludeObjectFromPropertyWithKey(object, "assets");
    }

    public Department department() {
        return (Department)storedValueForKey("department");
    }

    public void setDepartment(Department value) {
        takeStoredValueForKey(value, "department");
    }

    public Subscriber subscriber() {
        return (Subscriber)storedValueForKey("subscriber");
    }

    public void setSubscriber(Subscriber value) {
        takeStoredValueForKey(value, "subscriber");
    }
    
    public NSArray sortedTechNotes() {
    	// Incidents with a parent also show the parent's tech notes; the merged list is always
    	// sorted oldest first, regardless of the preference.
    	_techNotes = technotes();
    	if(isIncident() && parent() != null) {
    				_techNotes = _techNotes.arrayByAddingObjectsFromArray(parent().technotes());
    	}
        
    	return _notesSortedByDate(_techNotes, true);
    }
    
    public NSArray allTicketNotes() {
        NSArray notes;
        
        // Notes are merged only when tech notes exist: an incident's parent notes are added only
        // in that case, only client notes are used when the tech notes are null, and the result is
        // null when both lists are null.
        if (technotes() != null) {
            notes = technotes().arrayByAddingObjectsFromArray(clientnotes());
            if(isIncident() && parent() != null) {
                notes = notes.arrayByAddingObjectsFromArray(parent().technotes());
            }
        } else if (clientnotes() != null) {
            notes = clientnotes().immutableClone();
        } else {
            notes = null;
        }

        return notes;
    }

    public int ticketNoteCount() {
        // Counts this ticket's tech and client notes only, without a parent's notes.
        int count = 0;

        NSArray notes = technotes();
        if (notes != null) {
            count += notes.count();
        }

        notes = clientnotes();
        if (notes != null) {
            count += notes.count();
        }

        return count;
    }

    public int ticketNoteCountForClient() {
    	// Client-visible count: non-hidden tech notes plus all client notes of this ticket.
    	NSArray allNotesVisibleToClient = notesVisibleToClient().arrayByAddingObjectsFromArray(clientnotes());

        return allNotesVisibleToClient == null ? 0 : allNotesVisibleToClient.count();
    }

    private NSArray _notesSortedByDate(NSArray notes, boolean sortAscending) {
        // Sorts on the "date" key in the direction requested.
        EOSortOrdering dateOrdering = EOSortOrdering
                .sortOrderingWithKey("date", sortAscending ? EOSortOrdering.CompareAscending : EOSortOrdering.CompareDescending);

        return EOSortOrdering.sortedArrayUsingKeyOrderArray(notes, new NSArray(dateOrdering));
    }

    private NSArray _notesSortedByDateOrderedByPreference(NSArray notes) {
    	// Direction follows the preference's note-order setting.
    	return _notesSortedByDate(notes, preference().noteOrderAscending());
    }

    public NSArray sortedNotes() {
        return _notesSortedByDateOrderedByPreference(allTicketNotes());
    }

    public NSArray sortedHistoryEntries() {
        // History entries are ordered by date in the preference's note direction, like notes.
        NSArray historyEntries = historyentries();

        EOSortOrdering dateOrdering = EOSortOrdering.sortOrderingWithKey("date", preference().noteOrderAscending() ? EOSortOrdering.CompareAscending
                : EOSortOrdering.CompareDescending);

        return EOSortOrdering.sortedArrayUsingKeyOrderArray(historyEntries, new NSArray(dateOrdering));
    }

    public NSArray mostRecentTicketNotes(int numberOfMostRecentNotes) {
    	return _mostRecentNotesOfNoteList(sortedNotes(), numberOfMostRecentNotes);
    }
    
    public NSArray mostRecentTicketNotesForClient(int numberOfMostRecentNotes) {
    	return _mostRecentNotesOfNoteList(sortedNotesForClient(), numberOfMostRecentNotes);
    }

    private NSArray _mostRecentNotesOfNoteList(NSArray noteList, int numberOfMostRecentNotes) {
        NSArray mostRecentTicketNotes;

        // Integer.MAX_VALUE means the whole list is returned
        if (numberOfMostRecentNotes == Integer.MAX_VALUE || noteList == null || noteList.count() < numberOfMostRecentNotes) {
            mostRecentTicketNotes = noteList;
        } else {
            NSRange range;

            // The newest notes are at the end of an ascending list and at the start of a
            // descending one. With 10 notes, a request for 4 in ascending order takes range (6,
            // 4), that is, indexes 6 to 9.
            if (preference().noteOrderAscending()) {
                range = new NSRange(noteList.count() - numberOfMostRecentNotes, numberOfMostRecentNotes);
            } else {
                range = new NSRange(0, numberOfMostRecentNotes);
            }

            mostRecentTicketNotes = noteList.subarrayWithRange(range);
        }

        return mostRecentTicketNotes;
    }

    public NSArray mostRecentHistoryEntries(int numberOfMostRecentHistoryEntries) {
        NSArray historyEntries = sortedHistoryEntries();
        NSArray mostRecentHistoryEntries;

        // Integer.MAX_VALUE means the whole list is returned
        if (numberOfMostRecentHistoryEntries == Integer.MAX_VALUE || historyEntries == null
                || historyEntries.count() < numberOfMostRecentHistoryEntries) {
            mostRecentHistoryEntries = historyEntries;
        } else {
            NSRange range;

            if (preference().noteOrderAscending()) {
                range = new NSRange(historyEntries.count() - numberOfMostRecentHistoryEntries, numberOfMostRecentHistoryEntries);
            } else {
                range = new NSRange(0, numberOfMostRecentHistoryEntries);
            }

            mostRecentHistoryEntries = historyEntries.subarrayWithRange(range);
        }

        return mostRecentHistoryEntries;
    }

    public NSArray<TicketNote> sortedNotesForClient() {
        // Client view: this ticket's non-hidden tech notes and client notes; an incident with a
        // parent adds only the parent's client-visible tech notes, not its client notes.
        NSArray<TicketNote> notes = notesVisibleToClient().arrayByAddingObjectsFromArray(clientnotes());
        
        if (isIncident() && parent() != null) {
        	notes = notes.arrayByAddingObjectsFromArray(parent().notesVisibleToClient());
        }

        return _notesSortedByDateOrderedByPreference(notes);
    }

    public TechNote firstTechNote() {
        // Tests only this ticket's own notes; the sorted list is oldest first, so index 0 is the
        // earliest note, which for an incident may belong to the parent.
        if (!technotes().isEmpty()) {
            return (TechNote)sortedTechNotes().objectAtIndex(0);
        }

        return null;
    }

    public TechNote latestTechNote() {
        // Last element of the oldest-first list, the newest tech note, possibly a parent's for an
        // incident.
        return (TechNote)sortedTechNotes().lastObject();
    }

    public NSArray techNotesWithSolution() {
        // Duplicates are removed before keeping notes whose isSolution is 1; incidents include the
        // parent's solutions.
        return ERXQ.filtered(ERXArrayUtilities.arrayWithoutDuplicates(sortedTechNotes()), ERXQ.equals("isSolution", new Integer(1)));
    }

    // RELATIONSHIPS
    // ===========================================================================
    public NSArray technotes() {
        return (NSArray)storedValueForKey("technotes");
    }

    // ===========================================================================
    public void setTechnotes(NSMutableArray value) {
        takeStoredValueForKey(value, "technotes");
    }

    // ===========================================================================
    public void addToTechnotes(TechNote object) {
        // The cast requires the stored relationship array to be mutable; willChange() runs before
        // the mutation so the change is recorded and the cached attachment count is cleared.
        NSMutableArray array = (NSMutableArray)technotes();
        willChange();
        array.addObject(object);
    }

    // ===========================================================================
    public void removeAllTechnotes() {
        // Removes each note through removeFromTechnotes, which calls willChange() before each
        // removal.
        NSArray technotes = technotes();

        Enumeration objEnum = technotes.objectEnumerator();
        while (objEnum.hasMoreElements()) {
            removeFromTechnotes((TechNote)objEnum.nextElement());
        }
    }

    // ===========================================================================
    public void removeFromTechnotes(TechNote object) {
        NSMutableArray array = (NSMutableArray)technotes();
        willChange();
        array.removeObject(object);
    }

    // ===========================================================================
    public NSArray historyentries() {
        return (NSArray)storedValueForKey("historyentries");
    }

    // ===========================================================================
    public void setHistoryentries(NSMutableArray value) {
        takeStoredValueForKey(value, "historyentries");
    }

    // ===========================================================================
    public void addToHistoryentries(HistoryEntry object) {
        // Same pattern as the tech-note helpers: willChange() runs first, then the stored mutable
        // array is changed directly.
        NSMutableArray array = (NSMutableArray)historyentries();
        willChange();
        array.addObject(object);
    }

    // ===========================================================================
    public void removeFromHistoryentries(HistoryEntry object) {
        NSMutableArray array = (NSMutableArray)historyentries();
        willChange();
        array.removeObject(object);
    }

    // MISCELANEOUS METHODS FOR REPORTING AND SORTING
    // ===========================================================================
    public void setMailPref(Integer newMailPref) {
        // Stored only in the transient field; mailPref() does not read it and derives its value
        // from the email flags.
        mailPref = newMailPref;
    }

    // ===========================================================================
    public Integer mailPref() {
    	// Uses the effective flags, so a private ticket never counts client mail. For example,
    	// tech 1 and client 0 give TECH_ONLY (1), and both 1 give
    	// TECH_CLIENT_AND_LOCATION_SUPERVISOR (3).
    	boolean sendToTech = new Integer(1).equals(sendTechEmail());
    	boolean sendToClient = new Integer(1).equals(sendClientEmail());
    	
    	int emailOption;
    	
    	if (sendToTech && sendToClient) {
    		emailOption = TECH_CLIENT_AND_LOCATION_SUPERVISOR;
    	} else if (sendToClient) {
    		emailOption = CLIENT_AND_LOCATION_SUPERVISOR;
    	} else if (sendToTech) {
    		emailOption = TECH_ONLY;
    	} else {
    		emailOption = NO_MAIL;
    	}
    	
    	return new Integer(emailOption);
    }

    // ===========================================================================
    public void setCcAddressesForTech(String value) {
        takeStoredValueForKey(value, "ccAddressesForTech");
    }

    // ===========================================================================
    public String ccAddressesForTech() {
        return (String)storedValueForKey("ccAddressesForTech");
    }

    public String ccAddressesForClient() {
        return (String)storedValueForKey("ccAddressesForClient");
    }

    public void setCcAddressesForClient(String value) {
        takeStoredValueForKey(value, "ccAddressesForClient");
    }
    
    public String dueHoursStringWithHrs() {
    	String str = dueHoursString();
    	
    	// The unit suffix is appended only when there is a figure to show.
    	if (!"".equals(str)) {
    		str = str + "&nbsp;hrs";
    	}
    	
    	return str;
    }

    // ===========================================================================
    public String dueHoursString() {
        Double dueHours = dueHours();
        String str;
        
        // Closed and cancelled tickets are recognised by comparing status ids with the
        // preference's closed and cancelled types, and show no hours.
        if (statustype().statusTypeId().intValue() != preference().statusTypeClosed().statusTypeId().intValue()
                && statustype().statusTypeId().intValue() != preference().statusTypeCancelled().statusTypeId().intValue() ) {
            
            // Null, Double.MAX_VALUE and the marker value that dueHours() returns for tickets
            // without a due date all print as empty.
            if (dueHours == null || dueHours.doubleValue() == Double.MAX_VALUE || dueHours.doubleValue() == 8.988465674311579E307) {
                str = "";
            } else {
                // Otherwise the hours are formatted with one decimal place using the pattern
                // "0.0".
                str = new NSNumberFormatter("0.0").format(dueHours());
            }
        } else {
            str = "";
        }
        
        return str;
    }

    // ===========================================================================
    public Double dueHours() {
        // Closed and cancelled tickets skip the calculation and return Double.MAX_VALUE.
        if (statustype().statusTypeId().intValue() != preference().statusTypeClosed().statusTypeId().intValue()
                && statustype().statusTypeId().intValue() != preference().statusTypeCancelled().statusTypeId().intValue()) {
            // An open ticket without a due date returns the marker value that dueHoursString()
            // treats as blank.
            if (dueDate().equals(NSTimestamp.DistantFuture)) { // for open tickets that
                                                               // have no due date
                return new Double(8.988465674311579E307);
            }

            WorkCalendar openDateCal = workCalendarForDate(reportDate());
            // Work minutes between the report date and the due date, minus the open minutes
            // counted so far. For example, 600 available and 240 used give (600 - 240) / 60 = 6.0
            // hours; an overdue ticket gives a negative number.
            double minutesAvailable = openDateCal.minutesOfWorkTimeUntilDate(dueDate());
            double minutesUsed = openMinutes();

            double dueHoursCalc = (minutesAvailable - minutesUsed) / 60.0;

            if (dueHoursCalc <= preference().mostUrgentTime().doubleValue()) {
                return new Double(dueHoursCalc);
            } else if (dueHoursCalc <= preference().nextMostUrgentTime().doubleValue()) {
                return new Double(dueHoursCalc);
            } else {
                return new Double(dueHoursCalc);
            }
        }

        return new Double(Double.MAX_VALUE);
    }

    // ===========================================================================
    public Number dueHoursManual() {
        return (Number)storedValueForKey("dueHoursManual");
    }

    // ===========================================================================
    public void setDueHoursManual(Number value) {
        takeStoredValueForKey(value, "dueHoursManual");
    }

    // ===========================================================================
    public String statusIcon() {
        // The current condition's alert icon when there is one, a green icon when the ticket is
        // active with reminders on, and an invisible placeholder otherwise.
        String icon = "/helpdesk/invisible.gif";

        Condition curCondition = condition();
        if (curCondition != null) {
            icon = curCondition.alert().iconPath();
        } else if (!isClosedOrCancelled() && statustype().reminderEnabledBoolean()) {
            icon = "/helpdesk/status_green.gif";
        }

        return icon;
    }

    public String cssClass() {
        String cssClass = "";

        Condition curCondition = condition();

        // Mirrors statusIcon(): the alert's CSS class, "statusGreen" for active tickets with
        // reminders, or an empty class.
        if (curCondition == null) {
            if (!isClosedOrCancelled() && statustype().reminderEnabledBoolean()) {
                cssClass = "statusGreen";
            }
        } else {
            cssClass = curCondition.alert().cssClass();
        }

        return cssClass;
    }
    
    public String cssBase() {
    	Condition curCondition = condition();
    	
    	// Empty string when there is no condition.
    	return curCondition == null ? "" : curCondition.alert().cssBase();
    }
    
    /**
     * Cleared by validateForSave; condition() stores its result in _condition but recomputes it on
     * every call.
     */
    private Date _lastConditionCalculation = null;
    private Condition _condition;
    
    public Condition condition() {
    	_logger.debug("JobTicket.condition(): jobTicketId = " + jobTicketId());
    	// No caching: each call evaluates the condition again at the current time, so repeated
    	// display calls repeat the work.
    	_condition = null;
    	// Closed or cancelled tickets, and statuses with reminders turned off, have no condition.
    	if (!isClosedOrCancelled() && statustype().reminderEnabledBoolean()) {
            _condition = Condition.conditionOfTicketAtTime(this, new NSTimestamp());
        }
    
		return _condition;
 	}
    
    public String conditionString() {
    	String conditionStr = "";
    	
    	// Closed and cancelled are reported before any condition is evaluated, using the spelling
    	// "Canceled".
    	if (isClosed()) {
    		conditionStr = "Closed";
    	} else if (isCancelled()) {
    		conditionStr = "Canceled";
    	} else {
	    	Condition curCondition = condition();
	    	if (curCondition == null) {
	    		if (!isClosedOrCancelled() && statustype().reminderEnabledBoolean()) {
	    			conditionStr = "Ticket is on schedule.";
	    		} else {
	    	        conditionStr = "";
	    		}
	    	} else {
	    		// With a condition, its provider supplies the message for the current time,
	    		// prefixed with "Alert! ".
	    		conditionStr = "Alert! " + curCondition.provider().messageForTicketAtTime(this, new NSTimestamp());
	    	}
    	}
    	
    	return conditionStr;
    }
    
    public String briefConditionString() {
    	String conditionStr = "";
    	
    	// Unlike conditionString() there is no closed or cancelled label; such tickets yield an
    	// empty string.
    	Condition curCondition = condition();
    	if (curCondition == null) {
    		if (!isClosedOrCancelled() && statustype().reminderEnabledBoolean()) {
    			conditionStr = "On schedule";
    		} else {
    	        conditionStr = "";
    		}
    	} else {
    		conditionStr = curCondition.provider().briefMessageForTicketAtTime(this, new NSTimestamp());
    	}
    	
    	return conditionStr;
    }

    // ===========================================================================
    public String shortDescription() {
        String shortDescription = null;

        // A subject is joined to the question text as "subject: text".
        if (subject() != null) {
            shortDescription = subject() + ": " + questionText();
        } else {
            shortDescription = questionText();
        }

        // Empty or null text becomes "[Empty]", and each run of whitespace, including newlines,
        // collapses to one space.
        shortDescription = MDSUtils.isEmptyOrNullString(shortDescription) ? "[Empty]" : shortDescription.replaceAll("\\s+", " ");

        // Longer than 100 characters: the first 100 are kept and "..." is added, so a
        // 130-character text becomes 103 characters before word breaking.
        if (shortDescription.length() > 100) {
            shortDescription = shortDescription.substring(0, 100) + "...";
        }

        // A word breaker configured with 50 formats the result.
        return new com.bravelin.util.WordBreakerFormatter(50).format(shortDescription);
    }

    // ===========================================================================
    public String mobileShortDescription = null;

    /**
     * Formatter fetched lazily from the application under the key "bbCodeFormatter" and then kept
     * for this instance.
     */
    private Format _bbCodeFormatter;

    /**
     * Cached attachment count; null means it must be fetched again, and willChange() sets it back
     * to null.
     */
    private Integer _ticketAttachmentCount;

    /**
     * Values returned by updateFlagType() and used by the flag-image and title switches.
     */
    public static final int NOT_UPDATED = 0;
    public static final int UPDATED_WITH_CLIENT_NOTE = 1;
    public static final int NEW_TICKET_NEEDS_RESPONSE = 2;
    public static final int REASSIGNED = 3;

    // ===========================================================================
    public String mobileShortDescription() {
        // The result is also kept in the public field of the same name.
        mobileShortDescription = questionText();

        // Uses only the question text, with no subject, collapsing whitespace and writing
        // "[Empty]" for blank text.
        mobileShortDescription = MDSUtils.isEmptyOrNullString(mobileShortDescription) ? "[Empty]" : mobileShortDescription.replaceAll(
                "\\s+", " ");

        // Cut at 200 characters with no ellipsis, then word-broken with a setting of 40.
        if (mobileShortDescription.length() > 200) {
            mobileShortDescription = mobileShortDescription.substring(0, 200);
        }

        mobileShortDescription.replaceAll("\n", "<br>");

        return new WordBreakerFormatter(40).format(mobileShortDescription);
    }

    // ===========================================================================
    public String mobileFullDescription() {
        // HTML form of the full question text, newlines turned into <br>, word-broken with a
        // setting of 40.
        return new WordBreakerFormatter(40).format(questionTextHtml());
    }

    // ===========================================================================
    public String subjectAndDescription() {
        if (subject() != null) {
            // Newlines are stripped from the combined subject and text.
            return MDSUtils.stripNewlines(subject() + ": " + questionText());
        } else {
            return MDSUtils.stripNewlines(questionText());
        }
    }

    // ===========================================================================
    public String subjectAndDescriptionWithHtml() {
        String str = null;

        if (subject() != null) {
            str = subject() + ": " + questionTextHtml();
        } else {
            str = questionTextHtml();
        }

        // questionTextHtml() never returns null, so the empty-string fallback cannot be reached
        // here.
        return str == null ? "" : str;
    }

    // ===========================================================================
    public String subjectAndDescriptionWithNewlines() {
        String str = null;

        if (subject() != null) {
            str = subject() + ": " + questionText();
        } else {
            str = questionText();
        }

        // An empty string replaces a null question text when there is no subject.
        return str == null ? "" : str;
    }

    // ===========================================================================
    public String subjectAndDescriptionWithWordBreaks() {
        return new com.bravelin.util.WordBreakerFormatter(50).format(subjectAndDescriptionWithNewlines());
    }

    // ===========================================================================
    public String questionTextBBCodeFormatted() {
        if (_bbCodeFormatter == null) {
            // The application-wide formatter is looked up once per ticket instance and reused for
            // later calls.
            _bbCodeFormatter = (Format)WOApplication.application().valueForKey("bbCodeFormatter");
        }

        return _bbCodeFormatter.format(questionText());
    }

    // ===========================================================================
    public String shortProblemType() {
        String shortProblemType = null;

        // A ticket whose problem type is gone shows "Deleted".
        if (problemtype() == null) {
            shortProblemType = "Deleted";
            return shortProblemType;
        }

        try {
            // Keeps the first 15 characters; a shorter name makes substring throw, and the whole
            // name is used instead. For example, "Printer" (7 characters) is returned unchanged.
            shortProblemType = problemtype().problemTypeName().substring(0, 15);
        } catch (Exception ex) {
            // the substring method throws an exception if the string is
            // too short
            // so just grab the whole string
            shortProblemType = problemtype().problemTypeName();
        }

        return shortProblemType;
    }

    // ===========================================================================
    public Integer resetFlag() {
        return resetFlag;
    }

    // ===========================================================================
    public void setResetFlag(Integer newResetFlag) {
        resetFlag = newResetFlag;
    }

    // RELATIONSHIPS
    // ===========================================================================
    public NSArray clientnotes() {
        return (NSArray)storedValueForKey("clientnotes");
    }
    
    public ClientNote latestClientNote() {
    	// Sorts the client notes by date ascending and takes the last one, the newest.
    	return (ClientNote)ERXArrayUtilities.sortedArraySortedWithKey(clientnotes(), "date").lastObject();
    }

    // ===========================================================================
    public void setClientnotes(NSMutableArray value) {
        takeStoredValueForKey(value, "clientnotes");
    }

    // ===========================================================================
    public void addToClientnotes(ClientNote object) {
        // willChange() is called before the direct array mutation so the change is recorded.
        NSMutableArray array = (NSMutableArray)clientnotes();
        willChange();
        array.addObject(object);
    }

    // ===========================================================================
    public void removeFromClientnotes(ClientNote object) {
        NSMutableArray array = (NSMutableArray)clientnotes();
        willChange();
        array.removeObject(object);
    }

    // HOT TICKET SUPPORT
    // ===========================================================================
    public NSArray<JobTicket> childTickets() {
        return (NSArray<JobTicket>)storedValueForKey("childTickets");
    }

    // ===========================================================================
    public void setChildTickets(NSMutableArray value) {
        takeStoredValueForKey(value, "childTickets");
    }

    // ===========================================================================
    public void addToChildTickets(JobTicket object) {
        NSMutableArray array = (NSMutableArray)childTickets();
        willChange();
        array.addObject(object);
    }

    // ===========================================================================
    public void removeFromChildTickets(JobTicket object) {
        NSMutableArray array = (NSMutableArray)childTickets();
        willChange();
        array.removeObject(object);
    }

    // RELATIONSHIP METHODS
    // ===========================================================================
    public Tech leadTech() {
        // The problem type's client is treated as the lead tech; null without a problem type.
        return problemtype() == null ? (Tech)null : problemtype().client();
    }

    // ===========================================================================
    public void assignJob() {
    	
    	_logger.debug("Assigning ticket " + jobTicketId() + " . . .");
    	// Assignment is delegated to a handler working in this ticket's editing context.
    	TicketAssignmentHandler ticketAssignmentHandler = new TicketAssignmentHandler(editingContext(), this);
    	ticketAssignmentHandler.assignJob();
    }
    
    // ===========================================================================
    public boolean useDepartments() {
        // Department-based assignment is on only when the preference's value equals 1.
        return preference().useDepartmentTechs().intValue() == 1;
    }

    public void setDepartmentFromAssetOrClient() {
        Asset aAsset = null;

        // Only the first asset in the list is considered.
        if (assets() != null && assets().count() != 0) {
            aAsset = (Asset)assets().objectAtIndex(0);
        }

        if (aAsset != null && aAsset.department() != null) {
            setDepartment(aAsset.department());
        }

        // The reporter's department is applied after the asset's, so it wins when both exist; with
        // neither, the department is left unchanged.
        if (clientReporter() != null && clientReporter().department() != null) {
            setDepartment(clientReporter().department());
        }
    }

    // SUBTICKETS
    // ===========================================================================
    private boolean hasChildrenNeedingUpdate() {
        // Applies to problems and incidents (isHot non-null) that have a child list and are
        // themselves in the preference's closed status.
        return isHot() != null && childTickets() != null
                && statustype().statusTypeId().equals(preference().statusTypeClosed().statusTypeId());
    }

    // ===========================================================================
    public NSArray<JobTicket> closeChildTicketsAndAddHistoryEntries(Tech techForHistoryEntry) {
        // Returns null when the ticket is not a closed parent; otherwise the list of children
        // actually closed by this call.
        NSMutableArray<JobTicket> updatedChildTickets = null;
        
        if (hasChildrenNeedingUpdate()) {
            updatedChildTickets = new NSMutableArray();

            Enumeration enumerator = childTickets().objectEnumerator();
            // One timestamp is shared by all children for their last-updated time and history
            // entries.
            NSTimestamp closeDate = new NSTimestamp();
            while (enumerator.hasMoreElements()) {
                JobTicket childTicket = (JobTicket)enumerator.nextElement();

                // Children that are already closed or cancelled are skipped and not returned.
                if (!childTicket.isClosedOrCancelled()) {
                    // setStatustype on the child also records its first response if missing and
                    // adds the elapsed work minutes to its previous status;
                    // setCloseDateAndSurveyEligibility then stamps its own close date and may
                    // update the survey counter.
                    childTicket.setStatustype(preference().statusTypeClosed());
                    childTicket.setCloseDateAndSurveyEligibility();
                    childTicket.setLastUpdated(closeDate);

                    HistoryEntry hotTicketEntry = new HistoryEntry();

                    // The child's history entry is inserted into the parent's editing context and
                    // linked to the child.
                    editingContext().insertObject(hotTicketEntry);
                    hotTicketEntry.setJobticket(childTicket);
                    hotTicketEntry.setEntryText("Status changed to Closed by parent ticket " + jobTicketId());
                    hotTicketEntry.setDate(closeDate);
                    hotTicketEntry.setTech(techForHistoryEntry);

                    updatedChildTickets.addObject(childTicket);
                }
            }
        }

        return updatedChildTickets;
    }

    public EmailResults sendEmail(HelpdeskUser currentUser, boolean sendTicketCreationEmail) {
        // No recipient override for this form.
        return sendEmail(currentUser, false, null, sendTicketCreationEmail);
    }

    public EmailResults sendEmail(HelpdeskUser currentUser, boolean overrideRecipients,
            EmailRecipientSettings emailRecipientsOverride, boolean sendTicketCreationEmail) {
        EmailResults emailResults = null;

        EmailMessageDescriptor descriptor = null;
        
        // Creation mail never takes a recipient override; asking for one throws a
        // RuntimeException.
        if (sendTicketCreationEmail) {
        	if (overrideRecipients) {
        		throw new RuntimeException("INTERNAL ERROR: Attempt to override recipients for a new ticket.");
        	} 
            // A client user gets the client descriptor; a tech or null user gets the tech
            // descriptor, with null passed through the cast unchanged.
            if (currentUser != null && currentUser.isClientUser()) {
            	descriptor = new ClientCreationEmailMessageDescriptor(this, (Client)currentUser, null);
    	        	System.out.println("created ClientCreationEmailMessageDescriptor");
            } else {
            	descriptor = new TechCreationEmailMessageDescriptor(this, (Tech)currentUser, null);
            }
        } else {
            // Update mail carries the override flag and recipient settings through to the
            // descriptor.
            if (currentUser != null && currentUser.isClientUser()) {
            	descriptor = new ClientUpdateEmailMessageDescriptor(this, (Client)currentUser, null, overrideRecipients, emailRecipientsOverride, null);
            } else {
            	descriptor = new TechUpdateEmailMessageDescriptor(this, (Tech)currentUser, null, overrideRecipients, emailRecipientsOverride, null);
            }
        }
        
     
        // The SMTP server is chosen from the ticket's problem type and passed to the controller
        // with the descriptor.
        SmtpServer smtpServer = SmtpServer.smtpServerForProblemType(problemtype());

        emailResults = EmailMessageController.sendMessagesForDescriptor(descriptor, smtpServer);	

        return emailResults;
    }

    private Tech locationGroupManager() {
        // Null when the ticket has no location or the location has no location group.
        return hasLocationGroup() ? location().locationgroup().manager() : null;
    }

    // ===========================================================================
    private Tech techGroupManager() {
        // Null when the ticket has no tech group.
        return hasTechGroup() ? problemtype().techgroup().manager() : null;
    }

    public Tech groupManager() {
        Tech manager = null;

        // Only tickets with a tech group have a manager; when the group says to use the location
        // group manager and one exists, that manager wins, otherwise the tech group's manager is
        // used.
        if (techGroup() != null) {
            if (techGroup().useLocationGroupMgrBoolean()) {
                manager = locationGroupManager();
            }

            if (manager == null) {
                manager = techGroupManager();
            }
        }

        return manager;
    }

    public boolean hasTechGroup() {
        return techGroup() != null;
    }

    public boolean hasLocationGroup() {
        return location() != null && location().locationgroup() != null;
    }

    public boolean hasCompany() {
        // Companies count only when the preference enables them and the ticket's location has one.
        return preference().useCompaniesBoolean() && location() != null && location().company() != null;
    }

    // BILLING FIELDS
    // ===========================================================================
    public void setBillingTerm(BillingTerm value) {
        takeStoredValueForKey(value, "billingTerm");
    }

    // ===========================================================================
    public BillingTerm billingTerm() {
        return (BillingTerm)storedValueForKey("billingTerm");
    }

    // ===========================================================================
    public BigDecimal discount() {
        // Missing money values read as zero, as do the quote flag, job cost and shipping below.
        return (BigDecimal)storedValueForKey("discount") == null ? new BigDecimal(0) : (BigDecimal)storedValueForKey("discount");
    }

    // ===========================================================================
    public void setDiscount(BigDecimal value) {
        takeStoredValueForKey(value, "discount");
    }

    // ===========================================================================
    public Number isQuote() {
        return (Number)storedValueForKey("isQuote") == null ? new Integer(0) : (Number)storedValueForKey("isQuote");
    }

    // ===========================================================================
    public void setIsQuote(Number value) {
        takeStoredValueForKey(value, "isQuote");
    }

    // ===========================================================================
    public BigDecimal jobCost() {
        return (BigDecimal)storedValueForKey("jobCost") == null ? new BigDecimal(0) : (BigDecimal)storedValueForKey("jobCost");
    }

    // ===========================================================================
    public void setJobCost(BigDecimal value) {
        takeStoredValueForKey(value, "jobCost");
    }

    // RELATIONSHIPS
    // ===========================================================================
    public NSArray parts() {
        return (NSArray)storedValueForKey("parts");
    }

    // ===========================================================================
    public String poNumber() {
        return (String)storedValueForKey("poNumber");
    }

    // ===========================================================================
    public void setPoNumber(String value) {
        takeStoredValueForKey(value, "poNumber");
    }

    // ===========================================================================
    public BigDecimal shipping() {
        return (BigDecimal)storedValueForKey("shipping") == null ? new BigDecimal(0) : (BigDecimal)storedValueForKey("shipping");
    }

    // ===========================================================================
    public void setShipping(BigDecimal value) {
        takeStoredValueForKey(value, "shipping");
    }

    // ===========================================================================
    public NSArray ticketTaxRates() {
        return (NSArray)storedValueForKey("ticketTaxRates");
    }

    // ===========================================================================
    public void setTicketTaxRates(NSArray value) {
        takeStoredValueForKey(value, "ticketTaxRates");
    }

    // ===========================================================================
    public void addToTicketTaxRates(TicketTaxRate object) {
        NSMutableArray array = (NSMutableArray)ticketTaxRates();
        willChange();
        array.addObject(object);
    }

    // ===========================================================================
    public void removeFromTicketTaxRates(TicketTaxRate object) {
        NSMutableArray array = (NSMutableArray)ticketTaxRates();
        willChange();
        array.removeObject(object);
    }
    
    public void updateTaxRates() {
    	// Clearing the rates first makes ticketTaxRatesInitializedIfEmpty() see an empty list and
    	// rebuild it from the current location or the subscriber defaults.
    	setTicketTaxRates(NSArray.EmptyArray);
    	setTicketTaxRates(ticketTaxRatesInitializedIfEmpty());
    	
    	// Each part's tax-free flag is refreshed from its catalog part before the cost is
    	// recomputed.
    	Enumeration objEnum = parts().objectEnumerator();
    	while (objEnum.hasMoreElements()) {
    		JobTicketPart aPart = (JobTicketPart)objEnum.nextElement();
    		aPart.setIsTaxFree(aPart.part().isTaxFree());
    	}
    	
    	// Recomputes the job cost only after the rates and part flags are current.
    	updateJobCost();
    }

    // ===========================================================================
    public NSArray ticketTaxRatesInitializedIfEmpty() {
        NSArray ticketTaxRates = ticketTaxRates();

        // Rebuilds only when the list exists and is empty; a null list is returned unchanged.
        if (ticketTaxRates != null && ticketTaxRates.count() == 0) {
            NSArray taxRates = new NSArray();

            // Rates come from the location when there is one, otherwise from the subscriber's
            // default tax rates.
            if (location() != null) {
                taxRates = location().taxRates();
            } else {
                taxRates = TaxRate.defaultTaxRatesForSubscriberId(editingContext(), subscriber().id());
            }

            _logger.debug("Initializing tax rates for ticket " + jobTicketId() + " with " + taxRates.count() + " rates.");

            setTicketTaxRates(TicketTaxRate.ticketTaxRatesFromTaxRates(editingContext(), taxRates));

            // Read back from the ticket so the returned array is the stored relationship.
            ticketTaxRates = ticketTaxRates(); // get the tax rates from the ticket.
        }

        return ticketTaxRates;
    }

    // ===========================================================================
    public Client billingContact() {
        // The preference chooses whether billing follows the location or the department; the
        // matching admin contact is returned, or null when that side has none.
        if (preference().billByLocation()) {
            if (location() != null && location().adminContact() != null) {
                return location().adminContact();
            }
        } else { // Bill by department
            if (department() != null && department().adminContact() != null) {
                return department().adminContact();
            }
        }

        return null;
    }

    // ===========================================================================
    public NSArray techNotesWithBillingTime() {
        // Keeps only notes with non-zero billing minutes, including the parent's notes for
        // incidents, in the preference's note order.
        return EOQualifier.filteredArrayWithQualifier(
                _notesSortedByDateOrderedByPreference(sortedTechNotes()),
                EOQualifier.qualifierWithQualifierFormat("(billingMinutes <> 0)", null));
    }

    // ===========================================================================
    public boolean hasDiscount() {
        // compareTo is used rather than equals so that 0 and 0.00 both count as no discount.
        return discount().compareTo(new BigDecimal(0)) != 0;
    }

    // ===========================================================================
    public void updateJobCost() {
        try {
        	// Builds the invoice data for the ticket and stores its grand total rounded half-up to
        	// 2 decimals, so 10.005 becomes 10.01. A failure is logged and the previous job cost
        	// is kept.
        	InvoiceData data = InvoiceData.createInvoiceDataForTicket(this, null);

        	setJobCost(data.grandTotal().setScale(2, BigDecimal.ROUND_HALF_UP));
        } catch (Exception ex) {
            _logger.error("Caught exception in updateJobCost for ticket " + jobTicketId() + ": " + ex);
        }
    }

    public BigDecimal __computePartsTax() {
        // Tax-free tickets pay no parts tax; otherwise each part's line-item tax is summed.
        if (!new Integer(1).equals(isTaxFree())) {
            return (BigDecimal)parts().valueForKeyPath("@sum.lineItemTax");
        }
        return new BigDecimal(0);
    }

    public BigDecimal __computeLaborTax() {
        // Labor tax is the sum of tax over tech notes with billing time; zero when the ticket is
        // tax-free.
        if (!new Integer(1).equals(isTaxFree())) {
            return (BigDecimal)techNotesWithBillingTime().valueForKeyPath("@sum.tax");
        }
        return new BigDecimal(0);
    }

    public BigDecimal __laborPlusTax() {
        // Adds labor tax to the stored job cost.
        return jobCost().add(__computeLaborTax());
    }

    // ===========================================================================
    public BigDecimal __computePartsMarkup() {
        // Sum of the parts' markup values.
        return (BigDecimal)parts().valueForKeyPath("@sum.partMarkup");
    }

    // ===========================================================================
    public BigDecimal __partsPlusTax() {
        // Customer cost of parts plus parts tax.
        return __computePartsCost().add(__computePartsTax());
    }

    public void __setLaborTaxRate(BigDecimal value) {
        takeStoredValueForKey(value, "laborTaxRate");
    }

    // ===========================================================================
    public BigDecimal __laborTaxRate() {
        // A null stored rate reads as zero.
        return (BigDecimal)storedValueForKey("laborTaxRate") == null ? new BigDecimal(0) : (BigDecimal)storedValueForKey("laborTaxRate");
    }

    public void __setTravelRate(BillingRate value) {
        takeStoredValueForKey(value, "travelRate");
    }

    // ===========================================================================
    public BillingRate __travelRate() {
        return (BillingRate)storedValueForKey("travelRate");
    }

    // ===========================================================================
    public void __setBillingRate(BillingRate value) {
        takeStoredValueForKey(value, "billingRate");
    }

    // ===========================================================================
    public BillingRate __billingRate() {
        return (BillingRate)storedValueForKey("billingRate");
    }

    public BigDecimal __costFromTechNotes() {
        // Sum of noteCost over this ticket's tech notes only.
        return (BigDecimal)technotes().valueForKeyPath("@sum.noteCost");
    }

    public void __calculateJobCost() {
        // Replaces the stored job cost with the tech-note cost sum, unrounded.
        setJobCost(__costFromTechNotes());
    }

    public BigDecimal __totalCostWithTax() {
        // Labor with tax plus parts with tax plus shipping minus discount. For example, 100 + 8 +
        // 50 + 4 + 10 - 5 = 167.
        return __laborPlusTax().add(__partsPlusTax()).add(shipping()).subtract(discount());
    }

    public BigDecimal __totalCost() {
        // Excludes tax and shipping: tech-note cost plus customer parts cost minus discount.
        return __costFromTechNotes().add(__computePartsCost()).subtract(discount());
    }

    public BigDecimal __computePartsCost() {
        // Customer-side extension total of the parts.
        return (BigDecimal)parts().valueForKeyPath("@sum.customerLineItemExtension");
    }
    
    public BigDecimal __computeOurPartsCost() {
        // Internal-cost extension total of the parts.
        return (BigDecimal)parts().valueForKeyPath("@sum.ourLineItemExtension");
    }

    public NSArray __laborTechNotes() {
        // Labor notes are those whose billing rate has isTravel 0; travel notes have isTravel 1.
        return EOQualifier.filteredArrayWithQualifier(technotes(),
                EOQualifier.qualifierWithQualifierFormat("(billingRate.isTravel = 0)", null));
    }

    public NSArray __travelTechNotes() {
        return EOQualifier.filteredArrayWithQualifier(technotes(),
                EOQualifier.qualifierWithQualifierFormat("(billingRate.isTravel = 1)", null));
    }

    public NSArray notesVisibleToClient() { // TO DO: This needs to be factored out
        // Keeps this ticket's non-hidden tech notes, without a parent's, sorted oldest first
        // regardless of the preference.
        NSMutableArray visibleNotes = new NSMutableArray();

        Enumeration enumerator = technotes().objectEnumerator();

        while (enumerator.hasMoreElements()) {
            TechNote aTechNote = (TechNote)enumerator.nextElement();
            if (!aTechNote.isHidden()) {
                visibleNotes.addObject(aTechNote);
            }
        }

        EOSortOrdering dateOrdering = EOSortOrdering.sortOrderingWithKey("date", EOSortOrdering.CompareAscending);

        return EOSortOrdering.sortedArrayUsingKeyOrderArray(visibleNotes, new NSArray(dateOrdering));
    }

    // TO DO: Potential bug - statustype may use preference defaults (static WOContext) (are we in the context
    // of a session at this point - e.g. background thread?)
    public boolean isOpen() {
        // The status type decides; statustype() itself falls back to the preference's open status
        // when none is stored.
        return statustype().isOpenStatusType();
    }

    public boolean isClosed() {
        return statustype().isClosedStatusType();
    }

    public boolean isCancelled() {
        return statustype().isCancelledStatusType();
    }

    public boolean isResolvedOrClosed() {
        // A status that prompts for resolution confirmation counts as resolved.
        return statustype().promptForResolutionConfirmationBoolean() || isClosed();
    }

    public boolean isViewingAssetNumberPermitted() {
        boolean permitted = true;

        Number permissionObj = (Number)preference().assetPermission().valueForKey("assetNumber");
        // No permission entry, or HIDE, denies viewing the asset number.
        if (permissionObj == null || Permission.HIDE.equals(permissionObj))
            permitted = false;

        return permitted;
    }

    public boolean isViewingSerialNumberPermitted() {
        boolean permitted = true;

        Number permissionObj = (Number)preference().assetPermission().valueForKey("serialNumber");
        // Same rule for the serial number permission.
        if (permissionObj == null || Permission.HIDE.equals(permissionObj))
            permitted = false;

        return permitted;
    }

    public NSArray nonNoteAttachmentsSortedByDate() {
        NSMutableArray sortOrderings = new NSMutableArray();
        // Sorted by upload date in the preference's note direction, with ties ordered by file
        // name, case-insensitive.
        sortOrderings.addObject(new EOSortOrdering("uploadDate", preference().noteOrderAscending() ? EOSortOrdering.CompareAscending
                : EOSortOrdering.CompareDescending));
        sortOrderings.addObject(new EOSortOrdering("fileName", EOSortOrdering.CompareCaseInsensitiveAscending));
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(nonNoteAttachments(), sortOrderings);
    }
    
    public NSArray ticketAttachmentsSortedByDate() {
        NSMutableArray sortOrderings = new NSMutableArray();
        sortOrderings.addObject(new EOSortOrdering("uploadDate", preference().noteOrderAscending() ? EOSortOrdering.CompareAscending
                : EOSortOrdering.CompareDescending));
        sortOrderings.addObject(new EOSortOrdering("fileName", EOSortOrdering.CompareCaseInsensitiveAscending));
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(ticketAttachments(), sortOrderings);
    }

    public NSArray clientTicketAttachments() {
        // Client view keeps attachments whose techOnly is 0 or null.
        return ERXQ.filtered(ticketAttachmentsSortedByDate(), ERXQ.equals("techOnly", new Integer(0)).or(ERXQ.isNull("techOnly")));
    }
    
    public NSArray nonNoteClientTicketAttachments() {
        // Same client filter applied to the attachments that are not tied to a note.
        return ERXQ.filtered(nonNoteAttachmentsSortedByDate(), ERXQ.equals("techOnly", new Integer(0)).or(ERXQ.isNull("techOnly")));
    }

    // RELATIONSHIP METHODS
    // ===========================================================================
    public NSArray ticketAttachments() {
        return (NSArray)storedValueForKey("ticketAttachments");
    }

    // ===========================================================================
    public NSArray<TicketAttachment> nonNoteAttachments() {
        // Attachments linked to neither a tech note nor a client note.
        return ERXQ.filtered(ticketAttachments(), ERXQ.isNull("techNote").and(ERXQ.isNull("clientNote")));
    }
    
    // ===========================================================================
    public int ticketAttachmentCount() {
    	// Counted with a database row-count query rather than by loading the relationship, then
    	// cached until willChange() clears it.
    	if (_ticketAttachmentCount == null) {
    		EOQualifier qualifier = ERXQ.equals("jobticket", this);
    		
    		EOFetchSpecification fetchSpec = new EOFetchSpecification(TicketAttachment.class.getSimpleName(), qualifier, null);
    		_ticketAttachmentCount = ERXEOAccessUtilities.rowCountForFetchSpecification(editingContext(), fetchSpec);
    		// A null count is treated as 0.
    		if (_ticketAttachmentCount == null) {
    			_ticketAttachmentCount = 0;
    		}
    	}

        return _ticketAttachmentCount;
    }

    // ===========================================================================
    public void setTicketAttachments(NSArray value) {
        takeStoredValueForKey(value, "ticketAttachments");
    }

    // ===========================================================================
    public void addToTicketAttachments(TicketAttachment object) {
        includeObjectIntoPropertyWithKey(object, "ticketAttachments");
    }

    // ===========================================================================
    public void removeFromTicketAttachments(TicketAttachment object) {
        excludeObjectFromPropertyWithKey(object, "ticketAttachments");
    }

    // END RELATIONSHIP METHODS

    public boolean isClosedOrCancelled() {
        // Delegates to the status helper with the effective status type.
        return StatusTypeHelper.isClosedOrCancelled(statustype());
    }

    public boolean isClosedOrDeleted() {
        // Cancelled tickets do not count here; only the closed status or a deleted value of 1.
        return statustype().isClosedStatusType() || new Integer(1).equals(deleted());
    }

    /**
     * Describes who holds a ticket: an assigned tech, the problem type's lead tech, a tech group
     * level, or nobody. It carries the ticket, location and department so group techs can be
     * filtered.
     */
    public static class ResponsibleParty {
        /**
         * NONE is public, while the assigned-tech, tech-group and lead-tech codes are private and
         * set only by responsibleParty().
         */
        public static final int NONE = 0;
        private static final int ASSIGNED_TECH = 1;
        private static final int TECH_GROUP = 3;
        private static final int PROB_TYPE_LEAD_TECH = 4;

        private int type;
        private MDSGenericRecord responsibleParty = null;
        private Location location = null;
        private Department department = null;
        private JobTicket _jobTicket;
        
        public ResponsibleParty(JobTicket jobTicket, int type, MDSGenericRecord object, Location ticketLocation, Department ticketDepartment) {
        	_jobTicket = jobTicket;
            this.type = type;
            responsibleParty = object;
            location = ticketLocation;
            department = ticketDepartment;
        }

        // responsibleParties are the same object if they both refer to the same
        // instance of a tech or techgrouplevel
        public boolean equals(ResponsibleParty other) {
            // Two parties match when their type codes are equal and their objects are equal; two
            // null objects also match.
            if (other == null) {
                return false;
            }

            boolean partyIsEqual;
            if (responsibleParty != null) {
                partyIsEqual = responsibleParty.equals(other.responsibleParty);
            } else {
                partyIsEqual = other.responsibleParty == null;
            }

            return type == other.type && partyIsEqual;
        }

        public boolean isTech() {
            // Decided by the type code, so an assigned tech and a lead tech both count as techs.
            return type == ASSIGNED_TECH || type == PROB_TYPE_LEAD_TECH;
        }

        public boolean isTechGroupLevel() {
            // Decided by the object's class, not the type code.
            return responsibleParty != null && responsibleParty instanceof TechGroupLevel;
        }
        
        public Tech techValue() {
            Tech tech = null;

            if (isTech()) {
                tech = (Tech)responsibleParty;
            }

            return tech;
        }

        public TechGroupLevel techGroupLevelValue() {
            TechGroupLevel level = null;

            if (isTechGroupLevel()) {
                level = (TechGroupLevel)responsibleParty;
            }

            return level;
        }

        public boolean isNone() {
            // True whenever there is no party object, including a tech-group type whose level is
            // null or a lead tech that is null.
            return responsibleParty == null;
        }

        public String name() {
            String name = null;

            if (responsibleParty != null) {
                // A Tech shows its display name; any other party is treated as a tech group level
                // and shows its level name joined with " - "; no party shows "None".
                if (responsibleParty instanceof Tech) {
                    name = ((Tech)responsibleParty).displayName();
                } else {
                    name = ((TechGroupLevel)responsibleParty).levelName(" - ");
                }
            } else {
                name = "None";
            }

            return name;
        }

        public String shortName() {
            String name = null;

            if (responsibleParty != null) {
                if (responsibleParty instanceof Tech) {
                    // Same as name() but with the tech's first initial and last name.
                    name = ((Tech)responsibleParty).firstInitialAndLastName();
                } else {
                    name = ((TechGroupLevel)responsibleParty).levelName(" - ");
                }
            } else {
                name = "None";
            }

            return name;
        }

        public NSArray<Tech> emailTechs() {
        	NSArray<Tech> techs;
        	
        	// A single tech for a tech party, the ticket's filtered level techs for a level party,
        	// and an empty array when there is no party.
        	if (responsibleParty != null) {
        		if (responsibleParty instanceof Tech) {
        			techs = new NSArray<Tech>((Tech)responsibleParty);
        		} else {
        			_logger.info("Responsible party is TechGroupLevel");
        			techs = _jobTicket.filteredTechGroupLevelTechs();
        		}
        	} else {
        		techs = NSArray.EmptyArray;
        	}
        	
        	_logger.info("techs for email: " + techs.valueForKey("lastName"));
        	
        	return techs;
        }

        @Override
        public String toString() {
            return shortName();
        }
    }

    public ResponsibleParty responsibleParty() {
        ResponsibleParty responsibleParty;
        // Assigned tech first; without one, no problem type means no party, a tech group means the
        // current level (which may be null), and otherwise the problem type's client acts as lead
        // tech.
        if (clientTech() != null) {
            responsibleParty =
                    new ResponsibleParty(this, ResponsibleParty.ASSIGNED_TECH, clientTech(), location(), department());
        } else { // clientTech == null
            ProblemType problemType = problemtype();
            if (problemType == null) {
                responsibleParty = new ResponsibleParty(this, ResponsibleParty.NONE, null, location(), department());
            } else if (problemType.techgroup() != null) {
                responsibleParty =
                        new ResponsibleParty(this, ResponsibleParty.TECH_GROUP, techGroupLevel(), location(), department());
            } else { // problemType.techgroup == null
                // problemType.client() is the lead tech (see leadTech())
                responsibleParty =
                        new ResponsibleParty(this, ResponsibleParty.PROB_TYPE_LEAD_TECH, problemType.client(), location(),
                                department());
            }
        }

        return responsibleParty;
    }

    public NSArray techGroupLevelTechs() {
        NSArray techs = null;
        // Never returns null: a missing level or level tech list gives an empty array.
        if (techGroupLevel() != null) {
            techs = techGroupLevel().techs();
        }
        if (techs == null) {
            techs = NSArray.EmptyArray;
        }
        return techs;
    }

    public NSArray<Tech> filteredTechGroupLevelTechs() {
        // A level set to ignore location and department returns all its techs.
        if (techGroupLevel() != null && new Integer(1).equals(techGroupLevel().ignoreLocationAndDepartment())) {
            return techGroupLevelTechs();
        }

        NSArray<Tech> levelTechs = techGroupLevelTechs();
        NSArray<Tech> filteredTechs = new NSArray<Tech>();

        NSArray<Tech> locationGroupTechs = null;
        NSArray<Tech> departmentGroupTechs = null;
        NSArray<Tech> companyTechs = null;

        if (location() != null && location().hasLocationGroup()) {
            locationGroupTechs = location().locationgroup().clients();
        }
        if (preference().useDepartmentsBoolean() && department() != null && department().hasDepartmentGroup()) {
            departmentGroupTechs = department().departmentGroup().techs();
        }
        if (preference().useCompaniesBoolean() && location() != null && location().company() != null) {
            companyTechs = location().company().techs();
        }

        NSArray<Tech> locationTechs = null;

        // Location candidates are the location group's techs plus, when both exist, the company's
        // techs without duplicates; company techs alone are not used.
        if (locationGroupTechs != null && companyTechs != null) {
            locationTechs = ERXArrayUtilities.arrayByAddingObjectsFromArrayWithoutDuplicates(locationGroupTechs, companyTechs);
        } else if (locationGroupTechs != null) {
            locationTechs = locationGroupTechs;
        }

        if (locationTechs != null) {
            filteredTechs = locationTechs;
        }

        // Department group techs narrow the location candidates, or stand alone when there are no
        // location candidates.
        if (departmentGroupTechs != null && locationTechs != null) {
            filteredTechs = ERXArrayUtilities.intersectingElements(departmentGroupTechs, filteredTechs);
        } else if (departmentGroupTechs != null) {
            filteredTechs = departmentGroupTechs;
        }

        // Candidates must also belong to the level. For example, level {A,B,C}, location group
        // {B,C,D} and department group {C,D} give {C}; an empty result falls back to every level
        // tech.
        filteredTechs = ERXArrayUtilities.intersectingElements(levelTechs, filteredTechs);

        return filteredTechs.count() > 0 ? filteredTechs : levelTechs;
    }

    public boolean isAssigned() { // todo: should this be based on the status type?
        // Assigned means a tech is set, whatever the status.
        return clientTech() != null;
    }

    public TechGroup techGroup() {
        // Null without a problem type.
        return problemtype() != null ? problemtype().techgroup() : null;
    }
    
    public Number updatedByTechFlag() {
    	// A null stored flag reads as 0.
    	return (Number)storedValueForKey("updatedByTechFlag") == null ? new Integer(0)
                : (Number)storedValueForKey("updatedByTechFlag");
    }

    public boolean isUpdatedByTechFlagSet() {
    	return new Integer(1).equals(updatedByTechFlag());
    }
    
    // ===========================================================================
    public void setUpdatedByTechFlag(Number value) {
    	takeStoredValueForKey(value, "updatedByTechFlag");
    }
    
    public String updatedByTechFlagImage() {
        String updateFlagImage;
        
        // Shows the new-ticket flag image when updatedByTechFlag is 1.
        if (isUpdatedByTechFlagSet()) {
            updateFlagImage = "/helpdesk/new_ticket_flag.gif";
        } else {
            updateFlagImage = "/helpdesk/invisible.gif";
        }
        
        return updateFlagImage;
    }
    
    public Number updatedFlag() {
        // A null stored flag reads as UPDATED_FLAG_CLEARED (0).
        return (Number)storedValueForKey("updatedFlag") == null ? new Integer(0)
                : (Number)storedValueForKey("updatedFlag");
    }
    
    public boolean reassignedFlagSet() {
        return new Integer(UPDATED_FLAG_REASSIGNED).equals(updatedFlag());
    }

    public boolean isUpdatedFlagSet() {
        // Values 1 and 2 count as updated; 3 is reported by reassignedFlagSet instead.
        return updatedFlag().intValue() > UPDATED_FLAG_CLEARED && updatedFlag().intValue() < UPDATED_FLAG_REASSIGNED;
    }

    public boolean isUpdatedOrReassigned() {
        return isUpdatedFlagSet() || reassignedFlagSet();
    }

    // ===========================================================================
    public void setUpdatedFlag(Number value) {
        takeStoredValueForKey(value, "updatedFlag");
    }

    public int updateFlagType() {
        // A flag of 1 without client notes means a new ticket needing a response, and with client
        // notes an update; 3 means reassigned; everything else, including 2, is not updated.
        if (updatedFlag().intValue() == UPDATED_FLAG_NEW_OR_UPDATED) {
            if (clientnotes().count() == 0) {
                return NEW_TICKET_NEEDS_RESPONSE;
            } else {
                return UPDATED_WITH_CLIENT_NOTE;
            }
        } else if (updatedFlag().intValue() == UPDATED_FLAG_REASSIGNED) {
            return REASSIGNED;
        } else {
            return NOT_UPDATED;
        }
    }
    
    public String mobileUpdatedFlagImage() {
        String updateFlagImage;

        // Mobile bubble colours: yellow for client updates, blue for new tickets, purple for
        // reassignment, invisible otherwise.
        switch (updateFlagType()) {
        case UPDATED_WITH_CLIENT_NOTE:
            updateFlagImage = "/helpdesk/mobile/status_bubble_yellow.png";
            break;
        case NEW_TICKET_NEEDS_RESPONSE:
            updateFlagImage = "/helpdesk/mobile/status_bubble_blue.png";
            break;
        case REASSIGNED:
            updateFlagImage = "/helpdesk/mobile/status_bubble_purple.png";
            break;
        default:
            updateFlagImage = "/helpdesk/mobile/status_bubble_invisible.png";
            break;
        }

        return updateFlagImage;
    }

    public String updatedFlagImage() {
    	String updateFlagImage;

        // Desktop flag images keyed on the same update types.
        switch (updateFlagType()) {
	        case UPDATED_WITH_CLIENT_NOTE:
	            updateFlagImage = "/helpdesk/updated_flag.gif";
	            break;
	        case NEW_TICKET_NEEDS_RESPONSE:
	            updateFlagImage = "/helpdesk/new_ticket_flag.gif";
	            break;
	        case REASSIGNED:
	            updateFlagImage = "/helpdesk/reassigned_flag.gif";
	            break;
	        default:
	            updateFlagImage = "/helpdesk/invisible.gif";
	            break;
        }

        return updateFlagImage;
    }
    
    public String updatedFlagImageTitle() {
    	String title;

        // Tooltip text for the same update types; empty when not updated.
        switch (updateFlagType()) {
	        case UPDATED_WITH_CLIENT_NOTE:
	            title = "Ticket has a new client note, needs response";
	            break;
	        case NEW_TICKET_NEEDS_RESPONSE:
	            title = "Ticket is new, needs response";
	            break;
	        case REASSIGNED:
	            title = "Ticket has been reassigned";
	            break;
	        default:
	            title = "";
	            break;
        }

        return title;
    }

    public void resetUpdatedFlag() {
        // Sets the flag to 0, which every update test treats as not updated.
        setUpdatedFlag(new Integer(UPDATED_FLAG_CLEARED));
    }

    public boolean isUpdated() {
        // Only a new-or-updated flag with at least one client note counts, matching the
        // UPDATED_WITH_CLIENT_NOTE case of updateFlagType().
        return new Integer(UPDATED_FLAG_NEW_OR_UPDATED).equals(updatedFlag()) && clientnotes().count() != 0;
    }
    
    // ===========================================================================
    public StatusType statustype() {
        StatusType value = (StatusType)storedValueForKey("statustype");

        if (value == null) {
            // A ticket without a stored status behaves as the preference's open status.
            value = preference().statusTypeOpen();
        }

        return value;
    }

    // ===========================================================================
    public void setStatustype(StatusType value) {
        NSTimestamp statusUpdateTime = new NSTimestamp();

        // The first response is recorded once, on the first change to any status other than the
        // preference's open status, with a history entry. For example, moving a new ticket from
        // Open to another status sets it; setting Open again does not.
        if (firstResponseDate() == null && subscriber() != null) {
        	StatusType openStatusTypePref = preference().statusTypeOpen();
        	
        	if (openStatusTypePref == null && value != null ||
        		  openStatusTypePref != null && !MDSUtils.eoEqualsEo(openStatusTypePref, value)) {
        			setAndLogFirstResponseDate(statusUpdateTime);
        	}
        }

        // Status time accounting and the status switch happen for every call, whether or not a
        // first response was recorded.
        setStatustypeAndUpdateTimeInPreviousStatus(value);
    }
    
    // ===========================================================================
    private void setStatustypeAndUpdateTimeInPreviousStatus(StatusType value) {
        NSTimestamp statusUpdateTime = new NSTimestamp();

        // Without a subscriber there is no preference or zone, so time accounting is skipped and
        // only the status and update time change.
        if (subscriber() != null) {
            long workMinutesSinceLastUpdate = workMinutesSinceLastUpdate();

            // add work time to appropriate work time counter
            _addMinutesToStatusTimesListForStatusType(workMinutesSinceLastUpdate, statustype());
            
            // must be updated after _addMinutesToStatusTimesListForStatusType
            setTicketTimeAsOfLastUpdate(new Long(totalWorkMinutesFromCountableStatusTimesAsOfLastUpdate()));
        }

        // The new status is stored only after the minutes are credited.
        takeStoredValueForKey(value, "statustype");

        // Starts the next interval now; workMinutesSinceLastUpdate() counts from this time.
        setLastStatusUpdateTime(statusUpdateTime);
    }

    // ===========================================================================
    public void setStatusTypeWithoutSettingFirstResponseDate(StatusType value) {
    	// Skips the first-response check but keeps the status time accounting.
    	setStatustypeAndUpdateTimeInPreviousStatus(value);
    }
    
    // ===========================================================================
    public void setStatusTypeAndFirstResponseDate(StatusType value) {
       // Plain alias of setStatustype().
       setStatustype(value); 
    }
    
    // ===========================================================================
    private void _addMinutesToStatusTimesListForStatusType(long minutes, StatusType statusType) {
        TicketStatusTime statusTimeForStatusType = null;
            
        NSArray ticketStatusTimes = ticketStatusTimes();
        
        // Finds this status's counter by equality; if none exists, one is created, inserted into
        // this ticket's editing context and linked on both sides before the minutes are added.
        if (ticketStatusTimes != null) {
        	Enumeration statusTimesEnum = ticketStatusTimes().objectEnumerator();

        	while (statusTimesEnum.hasMoreElements()) {
        		TicketStatusTime aStatusTime = (TicketStatusTime)statusTimesEnum.nextElement();

        		if (aStatusTime.statusType().equals(statusType)) {
        			statusTimeForStatusType = aStatusTime;
        			break;
        		} 
        	}
        }
        
        if (statusTimeForStatusType == null) {
        	_logger.info("Could not find TicketStatusTime object for status type: " + (statusType == null ? null : statusType.statusTypeName()) + " in Ticket " + jobTicketId() + ". Creating...");
        	EOEditingContext ec = editingContext();
        	statusTimeForStatusType = (TicketStatusTime)EOUtilities.createAndInsertInstance(ec, "TicketStatusTime");
        	addObjectToBothSidesOfRelationshipWithKey(statusTimeForStatusType, "ticketStatusTimes");
        	statusTimeForStatusType.setStatusType(statusType);
        }
        
        statusTimeForStatusType.addMinutesToTotalTime(minutes);
    }

    public NSTimestamp firstResponseDate() {
        return (NSTimestamp)storedValueForKey("firstResponseDate");
    }
    
    public Number firstResponseTime() {
    	// Work minutes from the report date to the first response on the tech zone's calendar;
    	// null until a first response exists.
    	Number firstResponseTime = null;
    	
    	NSTimestamp firstResponseDate = firstResponseDate();
    	if (firstResponseDate != null) {
    		WorkCalendar workCalendar = techBusinessZone().newWorkCalendarForTimestamp(reportDate());
    		firstResponseTime = new Long(workCalendar.minutesOfWorkTimeUntilDate(firstResponseDate));
    	}
    	
    	return firstResponseTime;
    }

    // ===========================================================================
    public void setAndLogFirstResponseDate(NSTimestamp value) {
    	// Records the date, then a history entry with no user showing the date in the zone's full
    	// date-time format.
    	setFirstResponseDate(value);
    	String dateStr = techBusinessZone().dateTimeFormatter(true).format(value);
        createHistoryEntry(editingContext(), "Set 1st-Response Date to " + dateStr, null);
    }
    
    // ===========================================================================
    public void setFirstResponseDate(NSTimestamp value) {
        // Write-once: a date already set is never replaced here, so repeated status changes keep
        // the first response.
        if (firstResponseDate() == null) {
        	_logger.info("Setting first response date for ticket " + jobTicketId() + " to " + (value == null ? "null" : techBusinessZone().dateTimeFormatter().format(value)));
        	takeStoredValueForKey(value, "firstResponseDate");
        }
    }

    // Sets the value directly, bypassing the check in setFirstResponseDate.
    public void setForcedFirstResponseDate(NSTimestamp value) {
        // Writes directly and can replace or clear an existing first response date.
        takeStoredValueForKey(value, "firstResponseDate");
    }

    public NSTimestamp forcedFirstResponseDate() {
        // Reads the same attribute as firstResponseDate().
        return firstResponseDate();
    }

    // RELATIONSHIP METHODS
    // ===========================================================================
    public NSArray ticketStatusTimes() {
        return (NSArray)storedValueForKey("ticketStatusTimes");
    }

    // ===========================================================================
    public void setTicketStatusTimes(NSMutableArray value) {
        takeStoredValueForKey(value, "ticketStatusTimes");
    }

    // ===========================================================================
    public void addToTicketStatusTimes(TicketStatusTime object) {
        NSMutableArray array = (NSMutableArray)ticketStatusTimes();
        willChange();
        array.addObject(object);
    }

    // ===========================================================================
    public void removeFromTicketStatusTimes(TicketStatusTime object) {
        NSMutableArray array = (NSMutableArray)ticketStatusTimes();
        willChange();
        array.removeObject(object);
    }

    // END RELATIONSHIP METHODS

    // ===========================================================================
    public NSTimestamp lastStatusUpdateTime() {
        NSTimestamp lastStatusUpdateTime = (NSTimestamp)storedValueForKey("lastStatusUpdateTime"); 
        
        // Before any status change the interval starts at the report date.
        if (lastStatusUpdateTime == null) {
        	lastStatusUpdateTime = reportDate();
        }
        
        return lastStatusUpdateTime;
    }

    // ===========================================================================
    public void setLastStatusUpdateTime(NSTimestamp value) {
        takeStoredValueForKey(value, "lastStatusUpdateTime");
    }

    // ===========================================================================
    public Number ticketTimeAsOfLastUpdate() {
    	// Computed from the status time counters each call, not read from the stored attribute
    	// that setTicketTimeAsOfLastUpdate writes.
    	return new Long(totalWorkMinutesFromCountableStatusTimesAsOfLastUpdate());
    }

    // ===========================================================================
    public Number dueDateExtensionTimeAsOfLastUpdate() {
        // Also computed fresh from the counters, summing statuses that extend the due date.
        return new Long(dueDateExtensionMinutesFromStatusTimesAsOfLastUpdate());
    }

    // ===========================================================================
    public void setTicketTimeAsOfLastUpdate(Number value) {
        takeStoredValueForKey(value, "ticketTimeAsOfLastUpdate");
    }
    
    /**
     * Cache for openMinutes(), cleared by validateForSave.
     */
    private Date _lastOpenMinutesCalculation = null;
    private long _openMinutes = 0;
    
    // ===========================================================================
    public long openMinutes() {
    	// Recomputed at most every 30 seconds per instance; with no earlier calculation the
    	// elapsed time is measured from the epoch, so the first call always computes.
    	long timeSinceLastCalculation = new Date().getTime() - (_lastOpenMinutesCalculation == null ? 0 : _lastOpenMinutesCalculation.getTime());
    	
    	if (timeSinceLastCalculation > 1000l * 30) {
    		// Counted time is the minutes recorded for time-counting statuses, plus the current
    		// interval when the current status also counts time.
    		_openMinutes = ticketTimeAsOfLastUpdate().longValue();
    		
    		if (statustype().isCountingTime()) {
    			_openMinutes += workMinutesSinceLastUpdate();
    		}
    		
    		_lastOpenMinutesCalculation = new Date();
    	}
    	
        return _openMinutes;
    }

    /**
     * Cache for dueDateExtensionMinutes(), cleared by validateForSave.
     */
    private Date _dueDateExtensionMinutesCalculation = null;
    private long _dueDateExtensionMinutes = 0;

    public static final int ALWAYS = 0;
    public static final int UNTIL_TECH_ASSIGNMENT = 1;
    public static final int UNTIL_FIRST_TECH_NOTE = 2;
    public static final int NEVER = 3;
    
    // ===========================================================================
    public long dueDateExtensionMinutes() {
    	long timeSinceLastCalculation = new Date().getTime() - (_dueDateExtensionMinutesCalculation == null ? 0 : _dueDateExtensionMinutesCalculation.getTime());
		
		if (timeSinceLastCalculation > 1000l * 30) {
			// Same 30-second cache rule: recorded minutes in extending statuses plus the current
			// interval if the current status extends. For example, 120 recorded plus 45 since the
			// last change gives 165.
			_dueDateExtensionMinutes = dueDateExtensionTimeAsOfLastUpdate().longValue();

	        if (statustype().shouldExtendDueDate()) {
	            _dueDateExtensionMinutes += workMinutesSinceLastUpdate();
	        }
	        
	        _dueDateExtensionMinutesCalculation = new Date();
		}
		
        return _dueDateExtensionMinutes;
    }

    public String openTime() {
        long openMinutes = openMinutes();
        // Formats the open minutes using the work calendar for the current time.
        String str = workCalendar().minutesToPrettyString(openMinutes);
        
        _logger.debug("JobTicket.openTime(): Ticket " + jobTicketId() + " open minutes = " + openMinutes + " (" + str + ")");
        
        return str;
    }

    public long workMinutesSinceLastUpdate() {
        // Work minutes from the last status update, or the report date, up to now on the tech
        // zone's calendar.
        WorkCalendar startCalendar = workCalendarForDate(lastStatusUpdateTime());

        return startCalendar.minutesOfWorkTimeUntilDate(new Date());
    }

    public long totalWorkMinutesFromCountableStatusTimesAsOfLastUpdate() {
        long totalWorkMinutes = 0;
        
        NSArray ticketStatusTimes = ticketStatusTimes();
        if (ticketStatusTimes != null) {
        	Enumeration statusTimesEnum = ticketStatusTimes.objectEnumerator();

	        while (statusTimesEnum.hasMoreElements()) {
	            TicketStatusTime aStatusTime = (TicketStatusTime)statusTimesEnum.nextElement();
	            // Only status types with countTime equal to 1 contribute.
	            if (new Integer(1).equals(aStatusTime.statusType().countTime())) {
	                totalWorkMinutes += aStatusTime.totalTimeAsOfLastUpdate().longValue();
	            }
	        }
        }
        
        return totalWorkMinutes;
    }

    public long dueDateExtensionMinutesFromStatusTimesAsOfLastUpdate() {
        long dueDateExtensionMinutes = 0;

        NSArray<TicketStatusTime> ticketStatusTimes = ticketStatusTimes();

        if (ticketStatusTimes != null) {
        	for (TicketStatusTime aStatusTime : ticketStatusTimes) {
            	// Only statuses whose type extends the due date contribute.
            	if (aStatusTime.statusType().shouldExtendDueDate()) {
	                dueDateExtensionMinutes += aStatusTime.totalTimeAsOfLastUpdate().longValue();
	            }
        	}
        }

        return dueDateExtensionMinutes;
    }

    // ===========================================================================
    public SurveyResponse surveyResponse() {
        return (SurveyResponse)storedValueForKey("surveyResponse");
    }

    // ===========================================================================
    public void setSurveyResponse(SurveyResponse value) {
        takeStoredValueForKey(value, "surveyResponse");
    }

    // ===========================================================================
    public boolean isSurveyDefined() {
        return survey() != null;
    }

    // ===========================================================================
    public boolean isSurveyCompleted() {
        boolean completed = false;

        // Completion needs a response that carries a response date.
        if (surveyResponse() != null && surveyResponse().responseDate() != null) {
            completed = true;
        }

        return completed;
    }

    // ===========================================================================
    public boolean isSurveyTakeable() {
        // Offered only for closed tickets that have an applicable survey, were marked eligible at
        // closing and have no completed response.
        boolean isTakeable = isSurveyDefined() && isEligibleForSurveyBoolean() && !isSurveyCompleted() && isClosed();

        return isTakeable;
    }

    public Survey survey() {
        Survey survey = null;

        ProblemType problemType = problemtype();
        
        // No problem type, or surveys disabled on it, means no survey; a problem type without its
        // own survey uses the preference's default survey.
        if (problemType != null && !problemType.surveyDisabledBoolean()) {
            survey = problemType.survey();

            if (survey == null) {
                survey = preference().defaultSurvey();
            } else if (survey == Survey.NO_SURVEY()) {
                survey = null;
            }
        }

        return survey;
    }

    public boolean canBeReopened() {
        // Reopening is allowed only when the preference's value equals 1.
        return new Integer(1).equals(preference().ticketReopenEnabled());
    }

    public boolean isTaxFreeBoolean() {
        return new Integer(1).equals(isTaxFree());
    }
 
    public Number isTaxFree() {
        // A null stored flag reads as 0.
        return (Number)storedValueForKey("isTaxFree") == null ? new Integer(0) : (Number)storedValueForKey("isTaxFree");
    }

    // ===========================================================================
    public void setIsTaxFree(Number value) {
        takeStoredValueForKey(value, "isTaxFree");
    }

    public boolean clientCancelPermitted() {
        boolean clientCanCancel;

        // The preference codes match ALWAYS, UNTIL_TECH_ASSIGNMENT, UNTIL_FIRST_TECH_NOTE and
        // NEVER: always allowed, allowed while unassigned, allowed while there are no tech notes,
        // and never allowed; unknown codes allow cancellation.
        switch (preference().enableTktCancellationByClient().intValue()) {
        case 0:
            clientCanCancel = true;
            break;
        case 1:
            clientCanCancel = !isAssigned();
            break;
        case 2:
            clientCanCancel = MDSUtils.isEmptyOrNullArray(technotes());
            break;
        case 3:
            clientCanCancel = false;
            break;
        default:
            clientCanCancel = true;
        }

        return clientCanCancel;
    }

    public Boolean assigningNewEntity() {
        return assigningNewEntity;
    }

    public void setAssigningNewEntity(Boolean newAssigningNewEntity) {
        assigningNewEntity = newAssigningNewEntity;
    }

    public Number serviceTimeEnabled() {
        // A null stored value reads as 0.
        return (Number)storedValueForKey("serviceTimeEnabled") == null ? new Integer(0) : (Number)storedValueForKey("serviceTimeEnabled");
    }

    // ===========================================================================
    public void setServiceTimeEnabled(Number value) {
        takeStoredValueForKey(value, "serviceTimeEnabled");
    }

    public boolean locationHasTimeBlocks() {
        // The location must have service time blocks and service time turned on with the value 1.
        return location() != null && location().hasServiceTimeBlocks()
                && new Integer(1).equals(location().serviceTimeEnabled());
    }
    
    public boolean serviceTimeEnabledBoolean() {
		return new Integer(1).equals(serviceTimeEnabled());
	}

    public String _solutionNotesString(boolean isHtml) {
        NSArray techNotesWithSolution = techNotesWithSolution();

        // Null when there are no solution notes.
        if (techNotesWithSolution == null || techNotesWithSolution.count() == 0) {
            return null;
        } else {
            NSMutableArray solutions = new NSMutableArray();

            Enumeration enumerator = techNotesWithSolution.objectEnumerator();
            while (enumerator.hasMoreElements()) {
                TechNote aNote = (TechNote)enumerator.nextElement();

                // Each solution reads "J. Smith: text", with the name bolded in HTML; every note
                // needs its tech set.
                solutions.addObject((isHtml ? "<b>" : "") + aNote.clientTech().firstInitialAndLastName() + ": " + (isHtml ? "</b>" : "")
                        + aNote.noteText());
            }

            // Solutions are separated by a blank line in text or two <br> tags in HTML.
            return solutions.componentsJoinedByString((isHtml ? "<br><br>" : "\n\n"));
        }
    }

    public String solutionNotesHtml() {
        return _solutionNotesString(true);
    }

    public String solutionNotesText() {
        return _solutionNotesString(false);
    }

    public String shortSolutionNotesHtml() {
    	String notes = solutionNotesHtml();
    	
    	// Only text longer than 81 characters is cut to 80 plus "..."; an 81-character text is
    	// returned whole.
    	if (notes != null && notes.length() > 81) {
        	return notes.substring(0, 80) + "...";
        }
    	
    	return notes;
    }

    public NSArray printViewNotes() {
        // Print preference codes: 0 shows all notes, 1 client-visible notes, 2 solutions only;
        // unknown codes show all.
        switch (preference().printNoteVisibility().intValue()) {
            case 0: // show all
                return sortedNotes();
            case 1: // show client-visible notes
                return sortedNotesForClient();
            case 2: // show solutions only
                return _notesSortedByDateOrderedByPreference(techNotesWithSolution());
            default:
                return sortedNotes();
        }
    }

    public NSArray invoiceNotes() {
    	NSArray notes;
    	
    	// Invoices show solutions only for code 2 and client-visible notes otherwise, never hidden
    	// notes.
    	switch (preference().printNoteVisibility().intValue()) {
    		case 2: // show solutions only
    			notes = techNotesWithSolution();
    			break;
    		default:
    			notes = notesVisibleToClient();
    	}
    	
    	return _notesSortedByDateOrderedByPreference(notes);
    }

	public boolean isPrivateBoolean() {
		return new Integer(1).equals(isPrivate());
	}
	
	public void setIsPrivateBoolean(boolean value) {
		setIsPrivate(new Integer(value ? 1 : 0));
	}

	public Number isPrivate() {
		// A null stored flag reads as 0, so tickets are public unless the flag is set to 1.
		return (Number)storedValueForKey("isPrivate") == null ? new Integer(0) : (Number)storedValueForKey("isPrivate");
	}

	public void setIsPrivate(Number value) {
		takeStoredValueForKey(value, "isPrivate");
	}

	public String escalationType() {
		// Only escalated, assigned tickets get a label; the assigned tech is compared with the
		// tech group manager, then the location group manager, then the problem type's lead tech,
		// and null is returned when none match.
		if (isEscalated() && clientTech() != null) {
			if (clientTech().equals(techGroupManager())) {
				return "Tech Group Manager";
			} else if (clientTech().equals(locationGroupManager())) {
				return "Location Group Manager";
			} else if (clientTech().equals(problemtype().client())) {
				return "Lead Tech";
			}
		}

		return null;
	}

	public Number escalationLevel() {
		// A null stored level reads as 0.
		return (Number) storedValueForKey("escalationLevel") == null ? new Integer(0)
				: (Number) storedValueForKey("escalationLevel");
	}

	public void setEscalationLevel(Number value) {
		takeStoredValueForKey(value, "escalationLevel");
	}

	public void setIsEscalated(boolean newIsEscalated) {
		isEscalated = newIsEscalated;

		// Escalating reloads the email flags from the current level; clearing the flag leaves them
		// as they are.
		if (isEscalated) {
			_resetEmailOptions();
		}
	}

	public boolean isEscalated() {
		return isEscalated;
	}

	public TechGroupLevel oldTechGroupLevel() {
		return oldTechGrouplevel;
	}

	public void setOldTechGrouplevel(TechGroupLevel value) {
		oldTechGrouplevel = value;
	}

	public TechGroupLevel techGroupLevel() {
		return (TechGroupLevel) storedValueForKey("techGroupLevel");
	}

	public void setTechGroupLevel(TechGroupLevel value) {
		takeStoredValueForKey(value, "techGroupLevel");
	}

	// EMAIL METHODS
	
	// ===========================================================================
	public Number sendBccEmail() {
		if (new Integer(1).equals(isPrivate())) {
			// Private tickets force 0 for blind copies, like carbon copies and client email.
			return new Integer(0);
		}

		return (Number) storedValueForKey("sendBccEmail");
	}

	// ===========================================================================
	public void setSendBccEmail(Number value) {
		takeStoredValueForKey(value, "sendBccEmail");
	}

	// ===========================================================================
	public void setBccAddresses(String value) {
		takeStoredValueForKey(value, "bccAddresses");
	}

	// ===========================================================================
	public String bccAddresses() {
		return (String) storedValueForKey("bccAddresses");
	}

	// ===========================================================================
	public Number sendLevelTechEmail() {
		return (Number) storedValueForKey("sendLevelTechEmail");
	}

	// ===========================================================================
	public void setSendLevelTechEmail(Number value) {
		takeStoredValueForKey(value, "sendLevelTechEmail");
	}
	
	// ===========================================================================
	public boolean sendLevelTechEmailBoolean() {
		// Only a stored 1 counts as true.
		return new Integer(1).equals(sendLevelTechEmail());
	}
	
	// ===========================================================================
	public void setSendLevelTechEmailBoolean(boolean value) {
		setSendLevelTechEmail(new Integer(value ? 1 : 0));
	}

	// ===========================================================================
	public Number sendGroupMgrEmail() {
		return (Number) storedValueForKey("sendGroupMgrEmail");
	}

	// ===========================================================================
	public void setSendGroupMgrEmail(Number value) {
		takeStoredValueForKey(value, "sendGroupMgrEmail");
	}
	
	// ===========================================================================
	public boolean sendGroupMgrEmailBoolean() {
		return new Integer(1).equals(sendGroupMgrEmail());
	}
	
	// ===========================================================================
	public void setSendGroupMgrEmailBoolean(boolean value) {
		setSendGroupMgrEmail(new Integer(value ? 1 : 0));
	}
	
	public boolean hasTechGroupLevel() {
		// Manager and lead-tech levels do not count as an ordinary tech group level.
		return techGroupLevel() != null && !techGroupLevel().isManagerLevel() && !techGroupLevel().isLeadTechLevel();
	}

	public NSArray<TicketApproval> ticketApprovals() {
		return (NSArray) storedValueForKey("ticketApprovals");
	}
	
	public NSArray filteredTicketApprovals() {
		// Approvals whose deleted value is 1 are left out.
		return ERXQ.filtered(ticketApprovals(), ERXQ.notEquals("deleted", new Integer(1)));
	}

	// ===========================================================================
	public void setTicketApprovals(NSMutableArray value) {
		takeStoredValueForKey(value, "ticketApprovals");
	}

	// ===========================================================================
	public void addToTicketApprovals(TicketApproval  object) {
		NSMutableArray array = (NSMutableArray) ticketApprovals();
		willChange();
		array.addObject(object);
	}

	// ===========================================================================
	public void removeFromTicketApprovals(TicketApproval object) {
		NSMutableArray array = (NSMutableArray) ticketApprovals();
		willChange();
		array.removeObject(object);
	}

	public boolean isApproved() {
		// No approvals means not approved; otherwise every remaining approval must be neither
		// pending nor denied.
		if (filteredTicketApprovals().count() == 0) {
			return false;
		}
		
		Collection<TicketApproval> ticketApprovals = filteredTicketApprovals();
		
		for (TicketApproval aTicketApproval : ticketApprovals) {
			if (aTicketApproval.isPending() || aTicketApproval.isDenied()) {
				return false;
			}
		}
		
		return true;
	}
	
	public boolean needsApproval() {
		// True as soon as any non-deleted approval is pending.
		int needsApprovalCount = 0;
		
		Collection<TicketApproval> ticketApprovals = filteredTicketApprovals();
		
		for (TicketApproval aTicketApproval : ticketApprovals) {
			if (aTicketApproval.isPending()) {
				needsApprovalCount++;
			}
		}
		
		return needsApprovalCount > 0;
	}
	
	public boolean approvalDenied() {
		// True when any non-deleted approval is denied.
		int approvalDeniedCount = 0;
		
		Collection<TicketApproval> ticketApprovals = filteredTicketApprovals();
		
		for (TicketApproval aTicketApproval : ticketApprovals) {
			if (aTicketApproval.isDenied()) {
				approvalDeniedCount++;
			}
		}
		
		return approvalDeniedCount > 0;
	}
	
	public boolean showSubjectField() {
		// Shown when the ticket already has a subject or the preference turns the field on.
		return subject() != null || new Integer(1).equals(preference().useSubjectField());
	}
	
	public boolean isProblem() {
		return PROBLEM.equals(isHot());
	}
	
	public boolean isServiceRequest() {
		return isHot() == null;
	}
	
	public boolean isIncident() {
		return INCIDENT.equals(isHot());
	}
	
	public Number assignToTechCreator() {
		return assignToTechCreator;
	}
	
	public void setAssignToTechCreator(Number newAssignToTechCreator) {
		assignToTechCreator = newAssignToTechCreator;
	}
	
	public EmailAccount associatedEmailAccount() {
		EmailAccount associatedEmailAcct = null;
		
		ProblemType problemtype = problemtype();

		// A missing problem type is logged with a stack trace, and the subscriber's default
		// account is used.
		if (problemtype == null) {
			_logger.warn("JobTicket.associatedEmailAccount(): Null problem type for ticket " + jobTicketId(), new Exception("STACK TRACE"));
			associatedEmailAcct = EmailAccount.defaultEmailAccountForSubscriber(subscriber());
		} else {
			// The problem type's account is used when one exists, otherwise the subscriber's
			// default.
			associatedEmailAcct = EmailAccount.emailAccountForProblemType(editingContext(), problemtype);
			if (associatedEmailAcct == null) {
				associatedEmailAcct = EmailAccount.defaultEmailAccountForSubscriber(subscriber());
			}
		}
		
		return associatedEmailAcct;
	}

	/**
	 * @return The TaskRun this ticket belongs to, or null if none.
	 */
	public TaskRun taskRun() {
		return (TaskRun)storedValueForKey("taskRun");
	}

	public void setTaskRun(TaskRun value) {
		takeStoredValueForKey(value, "taskRun");
	}

	/**
	 * Check if this ticket is part of a task.
	 * @return true if the ticket is part of a task, false if not.
	 */
	public boolean isTaskRunMember() {
		return taskRun() != null;
	}
	
	public NSArray taskRunTickets() {
		if (isTaskRunMember()) {
			// Includes every ticket of the run, this one among them, with deleted tickets
			// included.
			return taskRun().jobTickets();
		}
		
		return NSArray.EmptyArray;
	}

    public NSArray filteredTaskRunTickets() {
        // Requires a task run, since taskRun() is dereferenced without a check; tickets with
        // deleted 1 are left out.
        return ERXQ.filtered(taskRun().jobTickets(), ERXQ.notEquals("deleted", new Integer(1)));
    }
    
    // ---------------------------------------------------------------------------------------
	//  RELATIONSHIPS
	// ---------------------------------------------------------------------------------------
	
    // ===========================================================================
	@SuppressWarnings("unchecked")
	public NSArray<ActiveSession> activeSessions() {
		return (NSArray<ActiveSession>)storedObjectForKey("activeSessions");
	}

    // ===========================================================================
	public void setActiveSessions(NSArray<ActiveSession> value) {
		takeStoredValueForKey(value, "activeSessions");
	}

    // ===========================================================================
	public void addToActiveSessions(ActiveSession value) {
		includeObjectIntoPropertyWithKey(value, "activeSessions");
	}

    // ===========================================================================
	public void removeFromActiveSessions(ActiveSession value) {
		excludeObjectFromPropertyWithKey(value, "activeSessions");
	}
	
    public NSArray<ActiveSession> activeSessionsForTech(Tech tech) {
    	// Null for a null tech, and also when the ticket has no sessions.
    	if (tech == null) {
    		return null;
    	}
    	
    	NSArray<ActiveSession> activeSessions = activeSessions();
    	
    	if (MDSUtils.isEmptyOrNullArray(activeSessions)) {
    		return null;
    	} else {
    		NSArray<ActiveSession> techSessions = new NSMutableArray<ActiveSession>();
    		
    		// Keeps the sessions whose tech matches by editing-context object equality; the result
    		// may be empty but is not null.
    		for (ActiveSession session : activeSessions) {
    			Tech sessionTech = session.tech();
    			
    			if (MDSUtils.eoEqualsEo(tech, sessionTech)) {
    				techSessions.add(session);
    			}
    		}
    		
    		return techSessions;
    	}
    }
	
}
