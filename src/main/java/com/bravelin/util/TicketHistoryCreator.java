/*
 * Records a job ticket's edits as history entries by comparing a dictionary of values captured
 * before the edit with the ticket's current state. createHistoryEntries runs the field checks in a
 * fixed order, so entries are created in that order: due date, status, priority, scheduled work
 * time, custom fields, request type, client, creator. Assignment, custom-field-only and deletion
 * entries have their own public methods and are left to the caller. Every entry goes through the
 * ticket's createHistoryEntry with the shared editing context and the current user.
 */
package com.bravelin.util;

import com.bravelin.whd.CustomFieldProvider;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.HistoryEntry;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.StatusType;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSTimestamp;
import com.brimemex.foundation.NSTimestampFormatter;

import java.text.Format;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class TicketHistoryCreator {
	
	protected static Logger _logger = LoggerUtils.getLogger(TicketHistoryCreator.class);	

	private EOEditingContext _ec;
	private	JobTicket _aJobTicket;
	/**
	 * Snapshot keyed by dueDate, status, priority, customFields, scheduledWorkTime, problemType,
	 * creator, client and responsibleParty; some keys hold domain objects and others hold display
	 * strings.
	 */
	private NSDictionary _prevValuesDict;
	private NSTimestampFormatter _dateTimeFormatter;
	private HelpdeskUser _currentUser;
	/**
	 * Set only by the custom-field pass: false at its start, and true once any field produced an
	 * entry.
	 */
	public boolean customFieldsUpdated;
	
	public TicketHistoryCreator(
			EOEditingContext ec, 
			NSDictionary previousValues, 
			JobTicket ticket,
			NSTimestampFormatter dateTimeFormatter,
			HelpdeskUser currentUser) {
		_ec = ec;
		_prevValuesDict = previousValues;
		_aJobTicket = ticket;
		_dateTimeFormatter = dateTimeFormatter;
		_currentUser = currentUser;
	}

	public void createHistoryEntries() {
		_makeDueDateHistoryEntry();
		_makeStatusHistoryEntry();
		_makePriorityHistoryEntry();
		_makeScheduledWorkTimeHistoryEntry();
		_makeCustomFieldHistoryEntries();
		_makeProblemTypeHistoryEntry();
		_makeClientHistoryEntry();
		_makeCreatorHistoryEntry();
	}

	public void makeCustomFieldHistoryEntries() {
		_makeCustomFieldHistoryEntries();
	}

	public void makeAssignmentHistoryEntry() {
		// The old value comes from the snapshot, so responsibleParty must have been captured
		// there.
		JobTicket.ResponsibleParty oldResponsibleParty = (JobTicket.ResponsibleParty)_prevValuesDict.objectForKey("responsibleParty");				
		JobTicket.ResponsibleParty newResponsibleParty = _aJobTicket.responsibleParty();
		// A change on an escalated ticket adds no entry and leaves the reassignment flags unset.
		if (!(oldResponsibleParty.equals(newResponsibleParty)) && !(_aJobTicket.isEscalated())) {
			String oldResponsiblePartyName = oldResponsibleParty.name();
			// With no old name the text reads just "Assigned to X"; otherwise " from Y" is
			// appended.
			String entryText = "Assigned to " + newResponsibleParty.name() + (oldResponsiblePartyName == null ? "" : " from " + oldResponsiblePartyName);
			_aJobTicket.createHistoryEntry(_ec, entryText, _currentUser, HistoryEntry.TECH_ASSIGNMENT);
			_aJobTicket.isReassigned = true;
			_aJobTicket.setUpdatedFlag(new Integer(JobTicket.UPDATED_FLAG_REASSIGNED));
		}
	}

	private void _makeDueDateHistoryEntry() {
		NSTimestamp prevDueDate = (NSTimestamp)_prevValuesDict.objectForKey("dueDate");
		if (_aJobTicket.dueDate().equals(prevDueDate) == false) {
			// This is an identity check against the DistantFuture constant, which is shown as
			// "Never" rather than as a formatted date.
			if (_aJobTicket.dueDate() == NSTimestamp.DistantFuture) {
				_aJobTicket.createHistoryEntry(_ec, "Due date was changed from " + _dateTimeFormatter.format(prevDueDate) + " to Never", _currentUser);
			} else {
				_aJobTicket.createHistoryEntry(_ec, "Due date changed from " + _dateTimeFormatter.format(prevDueDate) + " to " + _dateTimeFormatter.format(_aJobTicket.dueDate()), _currentUser);
			}
		}
	}

	private void _makeStatusHistoryEntry() {
		StatusType prevStatusType = (StatusType)_prevValuesDict.objectForKey("status");
		if (_aJobTicket.statustype().equals(prevStatusType) == false) {
			_aJobTicket.createHistoryEntry(
				_ec, 
				"Status changed from " + prevStatusType.statusTypeName() + " to " + _aJobTicket.statustype().statusTypeName(), 
				_currentUser);
		}
	}

	private void _makePriorityHistoryEntry() {
		String prevPriorityTypeName = (String)_prevValuesDict.objectForKey("priority");
		// Priority is compared by type name, since the snapshot holds a name string and not the
		// type object.
		if (_aJobTicket.prioritytype().priorityTypeName().equals(prevPriorityTypeName) == false) {
			_aJobTicket.createHistoryEntry(
					_ec, 
					"Priority changed from " + prevPriorityTypeName + " to " + _aJobTicket.prioritytype().priorityTypeName(),
					_currentUser);
		}
	}

	private void _makeCustomFieldHistoryEntries() {
		NSDictionary prevValuesDict = (NSDictionary)_prevValuesDict.objectForKey("customFields");
		// A snapshot without custom fields is treated as empty, so every field that now has a
		// value gets an entry from "None".
		if (prevValuesDict == null)
			prevValuesDict = new NSDictionary();
		customFieldsUpdated = false;
		NSArray customFields = _aJobTicket.customFieldHandler().readOnlyCustomFields();
		Enumeration objEnum = customFields.objectEnumerator();
		CustomFieldProvider aCustomField;
		String fromStr;
		String toStr;
		Object value;
		String msg;
		Format formatter;
		while (objEnum.hasMoreElements()) {
			aCustomField = (CustomFieldProvider)objEnum.nextElement();
			// Previous values are stored as already-formatted strings keyed by the field
			// definition's id, so they are compared as text with the newly formatted value.
			fromStr = (String)prevValuesDict.objectForKey( aCustomField.definition().id() );
			formatter = aCustomField.definition().valueFormatter(_currentUser.timeZoneProvider());
			value = aCustomField.value();
			toStr = value == null ? "" : formatter.format(value);
			// Null and empty both become "None", so a field going from "" to a null value compares
			// equal and adds no entry.
			if (MDSUtils.isEmptyOrNullString(fromStr))
				fromStr = "None";
			if (MDSUtils.isEmptyOrNullString(toStr))
				toStr = "None";
			if (!fromStr.equals(toStr)) {
				msg = aCustomField.definition().label();
				// Multiline fields log only that they changed; the other types show both values,
				// each passed through cutoffString with a limit of 80.
				if (aCustomField.definition().isMultilineStringType())
					msg += " changed";
				else
					msg += " changed from " + MDSUtils.cutoffString(fromStr, 80) + " to " + MDSUtils.cutoffString(toStr, 80);
				_aJobTicket.createHistoryEntry(_ec, msg, _currentUser);
				customFieldsUpdated = true;
			}
		}
	}

	public void makeDeleteTicketHistoryEntry() {
		_aJobTicket.createHistoryEntry(_ec, "Deleted by " + _currentUser.displayName(), _currentUser);
	}
	
	private void _makeScheduledWorkTimeHistoryEntry() {
		String oldScheduledWorkTimeStr = (String)_prevValuesDict.objectForKey("scheduledWorkTime");
		String newScheduledWorkTimeStr = _aJobTicket.scheduledWorkTimeStr();
		// The times are compared as strings, and the entry shows only the new value.
		if (!oldScheduledWorkTimeStr.equals(newScheduledWorkTimeStr))
			_aJobTicket.createHistoryEntry(_ec, "Scheduled Date set to " + newScheduledWorkTimeStr, _currentUser);
	}

	private void _makeProblemTypeHistoryEntry() {
		ProblemType prevProblemType = (ProblemType)_prevValuesDict.objectForKey("problemType");
		// No entry is written when the snapshot had no request type, even if the ticket now has
		// one.
		if (!(_aJobTicket.problemtype().equals(prevProblemType)) && prevProblemType != null) {
			_aJobTicket.createHistoryEntry(_ec, "Request Type changed from " + prevProblemType.detailDisplayName() + " to " + _aJobTicket.problemtype().detailDisplayName(), _currentUser);
		}
	}
	
	private void _makeCreatorHistoryEntry() {
		String prevCreatorName = (String)_prevValuesDict.objectForKey("creator");
		// A ticket with no logging user is shown as "None".
		String newName = (_aJobTicket.userLoggedBy() == null ? "None" : _aJobTicket.userLoggedBy().fullName());
		if (!newName.equals(prevCreatorName)) {
			_aJobTicket.createHistoryEntry(_ec, "Creator changed from " + prevCreatorName + " to " + newName, _currentUser);
		}
	}
	
	private void _makeClientHistoryEntry() {
		// A missing snapshot value and a missing reporter both read as "None", so going from none
		// to none adds no entry.
		String prevClientName = (_prevValuesDict.objectForKey("client") == null ? "None" : (String)_prevValuesDict.objectForKey("client"));
		String newName = (_aJobTicket.clientReporter() == null ? "None" : _aJobTicket.clientReporter().fullName());
		if (!newName.equals(prevClientName)) {
			_aJobTicket.createHistoryEntry(_ec, "Client changed from " + prevClientName + " to " + newName, _currentUser);
		}
	}

}
