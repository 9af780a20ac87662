/*
 * Models a configurable ticket status stored as a key-value record: every attribute is read with
 * storedValueForKey and written with takeStoredValueForKey, and numeric flags hold 0 or 1 behind
 * boolean and Yes/No wrappers. The role checks (open, resolved, reopened, closed, cancelled)
 * compare this record's statusTypeId with the status types set in the subscriber's preference, so
 * they need subscriber and preference set. Those checks then drive countTime, description,
 * isSpecialType and isHiddenFromHomeListView. The _isNew flag is set in awakeFromInsertion and
 * cleared in validateForSave. Auto-expiry is read as an MDSTimePeriod built from two stored
 * numbers, and an expiring status leads to the closed status.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.util.helper.StatusTypeHelper;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

import org.apache.log4j.Logger;

public class StatusType extends  MDSGenericRecord
{
	/**
	 * Marked transient so the logger is left out when the record is serialized.
	 */
	private transient Logger _logger = LoggerUtils.getLogger(StatusType.class);
	
    public StatusType() {
    }
    
    /**
     * Returns the stored name, which stays null until a name is set.
     */
    public String toString(){
        return statusTypeName();
    }
    
	/** flag to indicate whether the status type instance is new (not yet saved) */
	private boolean _isNew = false;
    /** new instance of StatusType
     	initializes the deleted flag so it will be not null, sets a default name
     	and marks the instance as new
     **/
    public void awakeFromInsertion(EOEditingContext ec){
    	// The base insertion setup runs first, then the defaults below are applied on top of it.
    	super.awakeFromInsertion(ec);
    	// Starts the deleted flag at 0 so it is never null on a fresh record.
    	this.setDeleted(new Integer(0));
    	setStatusTypeName("New Status Type");
    	// While this flag is true, isSpecialType returns false.
    	_isNew = true;
    }
    
    public void validateForSave() {
		super.validateForSave();
		// Gives an unnamed record a fallback name before saving, then clears the new flag so later
		// calls check the preference.
		if (statusTypeName()==null) this.setStatusTypeName("Undefined");	
		_isNew = false;
	}
    
    public boolean isNew() {
    	return this._isNew;
    }
    
    /**
     * Lets callers set the new flag directly, outside the insertion and validation steps.
     */
    public void setIsNew(boolean isNew) {
    	_isNew = isNew;
    }
    
    public Number deleted(){
    	return (Number)storedValueForKey("deleted");
    }
    
    public void setDeleted(Number aValue){
		takeStoredValueForKey(aValue,"deleted");
	}

    /** sets the reminderEnabled flag according to the aValue parameter **/
    public void setReminderEnabledBoolean(boolean aValue) {
    	// Stores true as 1 and false as 0.
    	this.setReminderEnabled(new Integer(aValue ? 1: 0));
    }
    
    /** returns true if reminder is set or false if it's not **/
    public boolean reminderEnabledBoolean() {
    	// Any value other than Integer 0 counts as enabled, and a stored null reads as 0 here. A
    	// stored 2 gives true here, while reminderEnabledString gives "No" because it tests for
    	// exactly 1.
    	return !new Integer(0).equals(reminderEnabled());
    }
    
    public Number reminderEnabled(){
        // A missing value is read as 0, so callers never get null.
        return (Number)(storedValueForKey("reminderEnabled") == null ? new Integer(0) : storedValueForKey("reminderEnabled"));
    }
    
    
    public void setReminderEnabled(Number aValue) {
		takeStoredValueForKey(aValue, "reminderEnabled");
	}
    
    /** returns string reprentation of reminderEnabled flag, Yes or No **/
    public String reminderEnabledString(){
    	int reminderenabled =  reminderEnabled().intValue();
    	return (reminderenabled == 1) ? "Yes" : "No";
    }

    public Number subscriberId(){
        return (Number)storedValueForKey("subscriberId");
    }
    
    public void setSubscriberId(Number aValue) {
		takeStoredValueForKey(aValue, "subscriberId");
	}
    
    public Subscriber subscriber() {
        return (Subscriber)storedValueForKey("subscriber");
    }
    
    public void setSubscriber(Subscriber aValue) {
		takeStoredValueForKey(aValue, "subscriber");
	}
    
    public Number statusTypeId(){
        return (Number)storedValueForKey("statusTypeId");
    }
    
    public void setStatusTypeId(Number aValue) {
		takeStoredValueForKey(aValue, "statusTypeId");
	}

    public String statusTypeName(){
        return (String)storedValueForKey("statusTypeName");
    }
    
    public void setStatusTypeName(String aValue) {
		takeStoredValueForKey(aValue, "statusTypeName");
	}
   
    public Number displayOrder(){
        return (Number)storedValueForKey("displayOrder");
    }
    
    public void setDisplayOrder(Number aValue) {
		takeStoredValueForKey(aValue, "displayOrder");
	}
    
    public NSArray jobtickets() {
		return (NSArray)storedValueForKey("jobtickets");
	}
    
    public void setJobtickets(NSMutableArray aValue) {
		takeStoredValueForKey(aValue, "jobtickets");
	}
    
    public void addToJobtickets(JobTicket object) {
    	// The stored array is cast to a mutable one, and willChange is called before the change so
    	// the edit is registered first.
    	NSMutableArray jobtickets = (NSMutableArray)jobtickets();
    	willChange();
    	jobtickets.addObject(object); 
    }
    
    public void removeFromJobtickets(JobTicket object) {
    	NSMutableArray jobtickets = (NSMutableArray)jobtickets();
    	willChange();
    	jobtickets.removeObject(object); 
    }
    
    public boolean isOpenStatusType() {
    	// Each link in the chain is checked for null before use, and ids are compared rather than
    	// objects. A record with no id, such as an unsaved one, is never the open status.
    	if (this.subscriber() != null && this.subscriber().preference() != null
    			&& this.subscriber().preference().statusTypeOpen() != null) {
    		if (this.statusTypeId() == null) { return false; }
    		return this.statusTypeId().equals(this.subscriber().preference().statusTypeOpen().statusTypeId());
    	}
    	return false;
    }
    
	public boolean isResolvedStatusType() {
    	if (this.subscriber() != null && this.subscriber().preference() != null
    			&& this.subscriber().preference().statusTypeResolved() != null) {
    		if (this.statusTypeId() == null) { return false; }
    		return this.statusTypeId().equals(this.subscriber().preference().statusTypeResolved().statusTypeId());
    	}
    	return false;
    }
	
	/**
	 * Same pattern as the other role checks, but it matches against the preference's
	 * ticketReopenStatus.
	 */
	public boolean isReopenedStatusType() {
		
		if(this.subscriber() != null && this.subscriber().preference() != null
			&& this.subscriber().preference().ticketReopenStatus() != null) {
				if(this.statusTypeId() == null) {
					return false;
				}
		 return this.statusTypeId().equals(this.subscriber().preference().ticketReopenStatus().statusTypeId());
		}
		return false;
	}
    
    public boolean isClosedStatusType() {
    	if (this.subscriber() != null && this.subscriber().preference() != null
    			&& this.subscriber().preference().statusTypeClosed() != null) {
    		if (this.statusTypeId() == null) { return false; }
    		return this.statusTypeId().equals(this.subscriber().preference().statusTypeClosed().statusTypeId());
    	}
    	return false;
    }
  
    public StatusType closedStatusType() {
    	// Returns the subscriber's configured closed status, or null if subscriber, preference or
    	// the closed setting is missing.
    	if (this.subscriber() != null && this.subscriber().preference() != null
    			&& this.subscriber().preference().statusTypeClosed() != null) {
    		return this.subscriber().preference().statusTypeClosed();
    	}
		return null;
    }
    
    public boolean isCancelledStatusType() {
    	if (this.subscriber() != null && this.subscriber().preference() != null
    			&& this.subscriber().preference().statusTypeCancelled() != null) {
    		if (this.statusTypeId() == null) { return false; }
    		return this.statusTypeId().equals(this.subscriber().preference().statusTypeCancelled().statusTypeId());
    	}
    	return false;
    }
    
	public boolean isHiddenFromHomeListView() {
		// A status is hidden from the home list if it asks for resolution confirmation, or if it
		// is the cancelled or closed status.
		return promptForResolutionConfirmationBoolean() || isCancelledStatusType() || isClosedStatusType();
	}
	
    public boolean isSpecialType() {
    	// Skips the preference lookup for records not yet validated.
    	if (isNew()) { return false; } // new status types are never special
    	// All three of open, cancelled and closed must be configured. If any one is missing, the
    	// result is false even when this id matches one of the others.
    	if (this.subscriber() != null && this.subscriber().preference() != null
    			&& this.subscriber().preference().statusTypeOpen() != null
    			&& this.subscriber().preference().statusTypeCancelled() != null
    			&& this.subscriber().preference().statusTypeClosed() != null) {
    		return this.statusTypeId().equals(this.subscriber().preference().statusTypeCancelled().statusTypeId())
    		 || this.statusTypeId().equals(this.subscriber().preference().statusTypeClosed().statusTypeId())
    		 || this.statusTypeId().equals(this.subscriber().preference().statusTypeOpen().statusTypeId());
    	}
    	return false;
    }
    
    /** indicates whether time counts while issue has this status or not **/
    public boolean isCountingTime() {
    	// Only an Integer equal to 1 counts. countTime already returns 0 for closed and cancelled
    	// statuses and for records with no subscriber.
    	return new Integer(1).equals(this.countTime());
    }
    
    public boolean shouldExtendDueDate() {
    	// True for a status that is neither closed nor cancelled and does not count time. A status
    	// whose stored countTime is 0 gives true, so time spent in it can push the due date out.
    	return !StatusTypeHelper.isClosedOrCancelled(this) && !this.isCountingTime();
    }

    public Number countTime(){
    	// Without a subscriber the role checks cannot run, so no time is counted.
    	if (subscriber()==null) { return new Integer(0); }
    	// Closed and cancelled statuses never count time, whatever value is stored.
    	if (isClosedStatusType() || isCancelledStatusType()) { return new Integer(0); }
        // A missing stored value defaults to 1, so other statuses count time unless set otherwise.
        return (Number)(storedValueForKey("countTime") == null ? new Integer(1) : storedValueForKey("countTime"));
    }
    
	public void setCountTime(Number aValue) {
		takeStoredValueForKey(aValue, "countTime");
	}
	
	public String countTimeEnabledString(){
    	int countTime =  countTime().intValue();
    	// Only exactly 1 gives "Yes". Closed and cancelled statuses always show "No" through
    	// countTime.
    	return (countTime == 1) ? "Yes" : "No";
    }
	
	public Number clientReminderEnabled(){
        // A missing value is read as 0, so the string form below shows "No".
        return (Number)(storedValueForKey("clientReminderEnabled") == null ? new Integer(0) : storedValueForKey("clientReminderEnabled"));
    }
    
    
    public void setClientReminderEnabled(Number aValue) {
		takeStoredValueForKey(aValue, "clientReminderEnabled");
	}
    
    
    /** returns string representation of clientReminderEnabled flag, Yes or No **/
    public String clientReminderEnabledString(){
    	int reminderenabled = clientReminderEnabled().intValue();
    	return (reminderenabled == 1) ? "Yes" : "No";
    }

    public Number listFilterType(){
        return (Number)storedValueForKey("listFilterType");
    }
    
    public void setListFilterType(Number aValue) {
		takeStoredValueForKey(aValue, "listFilterType");
	}
    
    public Number loadBalance(){
        return (Number)storedValueForKey("loadBalance");
    }
    
    public void setLoadBalance(Number aValue) {
		takeStoredValueForKey(aValue, "loadBalance");
	}
    
    public Number calendarEnabled(){
        return (Number)storedValueForKey("calendarEnabled");
    }
    
    public void setCalendarEnabled(Number aValue) {
		takeStoredValueForKey(aValue, "calendarEnabled");
	}

    /** 
		return true if status type is one of the approval status types
		(needs approval, approved, denied)
	
	 **/
	public boolean isApprovalType(){
		if (this.subscriber() != null && this.subscriber().preference() != null) {
			// Unlike the id-based role checks, this compares whole objects with equals. Any
			// approval setting left unset simply never matches.
			return this.equals(this.subscriber().preference().statusTypeApprovalDenied())
				|| this.equals(this.subscriber().preference().statusTypeApproved())
				|| this.equals(this.subscriber().preference().statusTypeNeedsApproval());
		}
		return false;
	}
    
	/**  get description from storage or hardcoded for fixed status types **/
	public String description(){
		// The three fixed statuses get built-in text, checked in this order, and any stored
		// description is ignored for them.
		if (isOpenStatusType()) return "Initial Status";
		if (isClosedStatusType()) return "Status for Closed Tickets";
		if (isCancelledStatusType()) return "Status for Cancelled Tickets";
		return (String)storedValueForKey("description");
	}
    
	public void setDescription(String value){
		takeStoredValueForKey(value,"description");
	}
	
	public StatusType nextStatusType() {
		// Null unless the status auto-expires. Even then it stays null if no closed status is
		// configured.
		StatusType nextStatusType = null;
		if(isAutoExpiring()) { 
			nextStatusType = closedStatusType();
		} 
		return nextStatusType;
	}
	
	public boolean isAutoExpiring() {
		// A status auto-expires whenever its period does not report never.
		return !this.autoExpireIntervalPeriod().isNever();
	}
	
	public MDSTimePeriod autoExpireIntervalPeriod() {
		// A new period object is built on every call from the stored amount and unit, both cast to
		// Integer.
		return new MDSTimePeriod((Integer)autoExpireInterval(), (Integer)autoExpireIntervalUnit());
	}
    
	public void setAutoExpireIntervalPeriod(MDSTimePeriod value) {
		// Splits the period back into its amount and unit so both are stored as separate fields.
		this.setAutoExpireInterval(value.amount());
		this.setAutoExpireIntervalUnit(value.unit());
	}
	
	public Number autoExpireIntervalUnit(){
		return (Number)(storedValueForKey("autoExpireIntervalUnit"));
	}
    public void setAutoExpireIntervalUnit(Number value){
		takeStoredValueForKey(value,"autoExpireIntervalUnit");
	}
    public Number autoExpireInterval(){
		return (Number)(storedValueForKey("autoExpireInterval"));
	}
    public void setAutoExpireInterval(Number value){
		takeStoredValueForKey(value,"autoExpireInterval");
	}
    
    public Number promptForResolutionConfirmation(){
		return (Number)(storedValueForKey("promptForResolutionConfirmation"));
	}

    public boolean promptForResolutionConfirmationBoolean() {
    	// Only an Integer equal to 1 is true, so a null or unset value means no prompt.
    	return new Integer(1).equals(this.promptForResolutionConfirmation());
    }
    
    public void setPromptForResolutionConfirmation(Number value){
		takeStoredValueForKey(value,"promptForResolutionConfirmation");
	}
    
    public String resolutionConfirmationMsg(){
		return (String)storedValueForKey("resolutionConfirmationMsg");
	}
    
    public void setResolutionConfirmationMsg(String value){
		takeStoredValueForKey(value, "resolutionConfirmationMsg");
	}
    
    /** 
	 * Returns the resolution confirmation message, or the translated default message if none is set.
	 */
	public String resolutionConfirmationMsgOrDefault(NSDictionary<String, String> translationDict) {
		
		String msg = this.resolutionConfirmationMsg();
		// A null or empty custom message falls back to the translated text under the
		// email.msg.wasIssueResolved key.
		if (MDSUtils.isEmptyOrNullString(msg)) {
			msg = translationDict.objectForKey("email.msg.wasIssueResolved");
		}
		return msg;
	}
    
	public NSArray<EmailTemplate> emailTemplates(){
        return (NSArray<EmailTemplate>) storedValueForKey("emailTemplates");
	}
	
	public void setEmailTemplates(NSArray<EmailTemplate> aValue) {
		takeStoredValueForKey(aValue, "emailTemplates");
	}
	
	public void addToEmailTemplates(EmailTemplate object) {
		// Adds through the base class's relationship helper rather than changing the array in
		// place, as addToJobtickets does.
		this.includeObjectIntoPropertyWithKey(object, "emailTemplates");
	}

	public void removeFromEmailTemplates(EmailTemplate object) {
		this.excludeObjectFromPropertyWithKey(object, "emailTemplates");
	}
	
	public NSArray<CustomFieldDefinition> customFieldDefinitions() { 
		return (NSArray<CustomFieldDefinition>) storedObjectForKey("customFieldDefinitions"); 
	}

	public void setCustomFieldDefinitions(NSArray<CustomFieldDefinition> aValue) {
	    takeStoredValueForKey(aValue, "customFieldDefinitions");
	}
	
	public void addToCustomFieldDefinitions(CustomFieldDefinition object) {
		this.includeObjectIntoPropertyWithKey(object, "customFieldDefinitions");
	}

	public void removeFromCustomFieldDefinitions(CustomFieldDefinition object) {
		this.excludeObjectFromPropertyWithKey(object, "customFieldDefinitions");
	}
	
	/**
	 * The two values additionalCustomFields is compared against.
	 */
	public static final Integer NO_CUSTOM_FIELDS = 0;
	public static final Integer SPECIFIC_CUSTOM_FIELDS = 1;

	public Number additionalCustomFields() {
	  Number prop = (Number)storedObjectForKey("additionalCustomFields");
	  // A missing value is read as NO_CUSTOM_FIELDS.
	  return prop == null ? NO_CUSTOM_FIELDS : prop;
	}

	public void setAdditionalCustomFields(Number aValue) {
	  takeStoredValueForKey(aValue, "additionalCustomFields");
	}
	
	public boolean useSpecificCustomFields() {
		// True only when the stored value equals the Integer 1.
		return SPECIFIC_CUSTOM_FIELDS.equals(this.additionalCustomFields());
	}
}
