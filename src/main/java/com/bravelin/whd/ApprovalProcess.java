/*
 * Enterprise-object record for an approval process, with each attribute read and written through
 * storedValueForKey/takeStoredValueForKey. A transient _isNew flag is set on insertion and cleared
 * in validateForSave. sortedProblemTypes uses that flag to skip lookups for unsaved records. Steps
 * are read through the named fetch "StepsForProcess", while the add/remove helpers change the
 * stored relationship array in place. The reminder interval is kept as two numbers and combined
 * into an MDSTimePeriod on demand.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSTimePeriod;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSTimestamp;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class ApprovalProcess extends MDSGenericRecord {

	protected static Logger _logger = LoggerUtils.getLogger(ApprovalProcess.class);

	/**
	 * Not persisted. It is true only between awakeFromInsertion and the first validateForSave that
	 * gets past super's checks, so fetched records start as false.
	 */
	private boolean _isNew = false;


    public void awakeFromInsertion(EOEditingContext ec) {
        super.awakeFromInsertion(ec);
        _isNew = true;
    }


    public void validateForSave() {
	 	super.validateForSave();
		// Only a null name is defaulted. An empty string is kept, unlike ApprovalProcessStep,
		// which also replaces "".
		if (name() == null) setName("Undefined");
        // Cleared after super's validation, so if super throws, the record stays new and
        // sortedProblemTypes keeps returning an empty array.
        _isNew = false;
    }


    public boolean isNew() {
        return _isNew;
    }


    public void setIsNew(boolean newIsNew) {
        _isNew = newIsNew;
    }


    public Number deleted() {
        return (Number)storedValueForKey("deleted");
    }


    public void setDeleted(Number value) {
        takeStoredValueForKey(value, "deleted");
    }


    public String name() {
        return (String)storedValueForKey("name");
    }


    public void setName(String value) {
        takeStoredValueForKey(value, "name");
    }


    public Number subscriberId() {
        return (Number)storedValueForKey("subscriberId");
    }


    public void setSubscriberId(Number value) {
        takeStoredValueForKey(value, "subscriberId");
    }


    public Subscriber subscriber() {
        return (Subscriber)storedValueForKey("subscriber");
    }


    public void setSubscriber(Subscriber value) {
        takeStoredValueForKey(value, "subscriber");
    }


    public NSArray approvalProcessSteps() {
        // Steps come from the "StepsForProcess" fetch bound with this process under
        // "approvalProcess", not from the stored relationship that addToApprovalProcessSteps
        // changes. Their order is whatever that fetch specification defines.
        return EOUtilities.objectsWithFetchSpecificationAndBindings(editingContext(), "ApprovalProcessStep", "StepsForProcess", new NSDictionary(this, "approvalProcess"));
    }


    public void setApprovalProcessSteps(NSMutableArray value) {
        takeStoredValueForKey(value, "approvalProcessSteps");
    }


    public void addToApprovalProcessSteps(ApprovalProcessStep object) {
        NSMutableArray array = (NSMutableArray)storedValueForKey("approvalProcessSteps");
        // willChange() must run before the in-place mutation so the editing context records the
        // pre-change state. The stored value has to be a non-null NSMutableArray for the cast and
        // addObject to succeed.
        willChange();
        array.addObject(object);
    }


    public void removeFromApprovalProcessSteps(ApprovalProcessStep object) {
        NSMutableArray array = (NSMutableArray)storedValueForKey("approvalProcessSteps");
        willChange();
        array.removeObject(object);
    }

	/**
	 * Runs the same "StepsForProcess" fetch as approvalProcessSteps, but typed as
	 * NSArray<ApprovalProcessStep>.
	 */
	public NSArray<ApprovalProcessStep> sortedAppovalProcessSteps() {
        return EOUtilities.objectsWithFetchSpecificationAndBindings(editingContext(), "ApprovalProcessStep", "StepsForProcess", new NSDictionary(this, "approvalProcess"));
    }

    public NSArray ticketApprovals() {
        return (NSArray)storedValueForKey("ticketApprovals");
    }


    public void setTicketApprovals(NSMutableArray value) {
        takeStoredValueForKey(value, "ticketApprovals");
    }


    public void addToTicketApprovals(TicketApproval object) {
        // Goes through ticketApprovals() rather than storedValueForKey, so an override of that
        // accessor would change which array is mutated.
        NSMutableArray array = (NSMutableArray)ticketApprovals();
        willChange();
        array.addObject(object);
    }


    public void removeFromTicketApprovals(TicketApproval object) {
        NSMutableArray array = (NSMutableArray)ticketApprovals();
        willChange();
        array.removeObject(object);
    }

    public NSArray problemTypes() {
        return (NSArray)storedValueForKey("problemTypes");
    }


    public void setProblemTypes(NSMutableArray value) {
        takeStoredValueForKey(value, "problemTypes");
    }


    public void addToProblemTypes(ProblemType object) {
        NSMutableArray array = (NSMutableArray)problemTypes();
        willChange();
        array.addObject(object);
    }


    public void removeFromProblemTypes(ProblemType object) {
        NSMutableArray array = (NSMutableArray)problemTypes();
        willChange();
        array.removeObject(object);
    }



    public NSMutableArray sortedProblemTypes() {
        NSMutableArray sortedProblems = new NSMutableArray();
		// For a record still marked new, an empty array is returned without touching the database.
		if ( isNew() == false ) {
			//Locate all ProblemType objects that use this ApprovalProcess
			NSDictionary bindings = new NSDictionary( subscriberId(), "subscriberId" );
            EOEditingContext ec = editingContext();

			// Loads the subscriber's problem types and keeps those whose approvalProcess equals
			// this record. The result keeps the loaded order, since no sort is applied here.
			NSArray leafChildrenProblemTypes =
                ProblemType.problemTypeArrayForSubscriberId(ec,
                                                            subscriberId(),
                                                            false,
                                                            null );

			Enumeration enumerator = leafChildrenProblemTypes.objectEnumerator();
			while( enumerator.hasMoreElements() ) {
				ProblemType aProblemType = (ProblemType) enumerator.nextElement();
				// The null check skips problem types with no process; equals then compares against
				// this record.
				if ( aProblemType.approvalProcess() != null &&
					 aProblemType.approvalProcess().equals( this ) )
                     sortedProblems.addObject( aProblemType );
            }
        }
        return sortedProblems;
    }


    public String description() {
        return (String)storedValueForKey("description");
    }


    public void setDescription(String value) {
        takeStoredValueForKey(value, "description");
    }


    public NSTimestamp lastUpdated() {
        return (NSTimestamp)storedValueForKey("lastUpdated");
    }


    public void setLastUpdated(NSTimestamp value) {
        takeStoredValueForKey(value, "lastUpdated");
    }


    public MDSTimePeriod reminderIntervalPeriod() {
        // Both stored numbers are cast to Integer, so a stored value of another Number type throws
        // ClassCastException. For example, interval 2 with unit 3 yields new MDSTimePeriod(2, 3).
        return new MDSTimePeriod((Integer)reminderInterval(), (Integer)reminderIntervalUnit());
    }

    /**
     * Splits a period back into the two stored attributes; the value passed in must not be null.
     */
    public void setReminderIntervalPeriod(MDSTimePeriod value) {
		setReminderInterval(value.amount());
		setReminderIntervalUnit( value.unit());
    }

    public Number reminderIntervalUnit() {
        return (Number)storedValueForKey("reminderIntervalUnit");
    }


    public void setReminderIntervalUnit(Number value) {
        takeStoredValueForKey(value, "reminderIntervalUnit");
    }

    public Number reminderInterval() {
        return (Number)storedValueForKey("reminderInterval");
    }


    public void setReminderInterval(Number value) {
        takeStoredValueForKey(value, "reminderInterval");
    }


    public Number emailClientOnApproval() {
        return (Number)storedValueForKey("emailClientOnApproval");
    }


    public void setEmailClientOnApproval(Number value) {
        takeStoredValueForKey(value, "emailClientOnApproval");
    }


    public Number emailClientOnDenial() {
        return (Number)storedValueForKey("emailClientOnDenial");
    }


    public void setEmailClientOnDenial(Number value) {
        takeStoredValueForKey(value, "emailClientOnDenial");
    }


    public Number emailTechOnApproval() {
        return (Number)storedValueForKey("emailTechOnApproval");
    }


    public void setEmailTechOnApproval(Number value) {
        takeStoredValueForKey(value, "emailTechOnApproval");
    }


    public Number emailTechOnDenial() {
        return (Number)storedValueForKey("emailTechOnDenial");
    }


    public void setEmailTechOnDenial(Number value) {
        takeStoredValueForKey(value, "emailTechOnDenial");
    }

}
