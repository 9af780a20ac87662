/*
 * Holds a saved set of ticket edits as a persisted record: field values, a template tech note,
 * attachments, custom-field values, due-date and e-mail choices. It can describe those edits as
 * text and apply them to a list of tickets. applyChangesToObjects sends the tickets either to
 * _deleteTickets or to _applyChangesToTickets. The second path computes modifiedAttributes once,
 * copies each listed attribute onto every ticket through _applyChangesFromBulkActionToTicket,
 * saves each ticket through a TicketModificationHandler, and collects per-ticket results into one
 * DialogMessage. A transient custom-field dictionary and its snapshots are shared state:
 * customFieldsDict fills them, validateForSave writes them back, and updateFromSnapshot discards
 * the cache.
 */
package com.bravelin.whd;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.DictionaryDataAttributeUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TicketModificationHandler;
import com.bravelin.whd.util.EmailRecipientSettings;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOObjectStore;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;
import com.brimemex.foundation.NSTimestampFormatter;

import er.extensions.eof.ERXQ;

import java.text.Format;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class TicketBulkAction extends MDSGenericRecord implements BulkAction, AttachmentContainer {
	/**
	 * Used for a warning when descriptionOfChanges fails, for an error on each failed ticket save,
	 * and for debug tracing of editing contexts in the apply loop.
	 */
	private static final Logger _logger = LoggerUtils.getLogger(TicketBulkAction.class);

	/**
	 * Runs the inherited validation first. Then it has DictionaryDataAttributeUtils write the
	 * cached custom-field dictionary back into the customFields data, passing _dataSnapshots for
	 * comparison, so edits made through customFieldsDict() reach the stored attribute before
	 * saving.
	 */
	public void validateForSave() {
		super.validateForSave();
		DictionaryDataAttributeUtils.updateDictionaryData(this, "customFields", "customFieldsDict", _dataSnapshots);
	}
	
	/**
	 * Drops the cached custom-field dictionary after the stored values are refreshed, so the next
	 * customFieldsDict() call rebuilds it from the new data instead of returning stale entries.
	 */
	public void updateFromSnapshot(NSDictionary value) {
		super.updateFromSnapshot(value);
		_customFieldsDict = null;
	}
	
	/**
	 * Both attachment hooks are empty here. Attachments held by this record are copied onto
	 * tickets only when the action is applied, in _addAttachmentsToTicket.
	 */
	public void handleAttachmentWasAdded(Attachment attachment, HelpdeskUser currentUser) {
		// No-op
	}
	public void handleAttachmentWillBeDeleted(Attachment attachment, HelpdeskUser currentUser) {
		// No-op
	}
	
	/**
	 * Flag attributes in this class are stored as Numbers and count as on only when equal to
	 * Integer 1. Null, 0 or any other value counts as off. When this flag is on,
	 * applyChangesToObjects deletes the tickets instead of modifying them, and
	 * descriptionOfChanges reports only the deletion.
	 */
	public Number deleteTickets() {
		return (Number)storedValueForKey("deleteTickets");
	}
	public void setDeleteTickets( Number value ) {
		takeStoredValueForKey( value, "deleteTickets" );
	}

	
	public String name() {
		return (String)storedValueForKey( "name" );
	}
	
	/**
	 * Returns the bulk action name to use in a dropdown. Needed in order to add * when action is
	 * shared.
	 */
	public String nameForDropdown() {
		// A missing name falls back to a placeholder, and shared actions get a trailing asterisk.
		// Example: null name and allTechs 1 gives "[Unnamed]*"; name "Reset" with allTechs 0 gives
		// "Reset". The same string is used in the history entry written for each ticket.
		String name = this.name();
		if (name == null) {
			name = "[Unnamed]";
		}
		if (this.isShared()) {
			name = name + '*';
		}
		
		return name;
	}
	public void setName( String value ) {
		takeStoredValueForKey( value, "name" );
	}
	
	
	public Subscriber subscriber() {
		return (Subscriber)storedValueForKey("subscriber");
	}
	public void setSubscriber( com.bravelin.whd.Subscriber value ) {
		takeStoredValueForKey( value, "subscriber" );
	}
	
	
	/**
	 * Read by isShared, which treats a value of 1 as shared by all techs.
	 */
	public Number allTechs() {
		return (Number)storedValueForKey("allTechs");
	}
	public void setAllTechs( Number value ) {
		takeStoredValueForKey( value, "allTechs" );
	}
	
	
	public Number isForOneTimeUse() {
		return (Number)storedValueForKey("isForOneTimeUse");
	}
	public void setIsForOneTimeUse( Number value ) {
		takeStoredValueForKey( value, "isForOneTimeUse" );
	}
	
	
	public NSTimestamp closeDate() {
		return (NSTimestamp)storedValueForKey("closeDate");
	}
	public void setCloseDate( com.brimemex.foundation.NSTimestamp value ) {
		takeStoredValueForKey( value, "closeDate" );
	}
	
	
	/**
	 * Cc list for the ticket's own e-mail settings. It is copied onto tickets only when
	 * sendEmailPreference is CHANGE_PREFS, and _emailPreferenceChangesToString displays it.
	 */
	public String ccAddressesForTech() {
		return (String)storedValueForKey("ccAddressesForTech");
	}
	public void setCcAddressesForTech( String value ) {
		takeStoredValueForKey( value, "ccAddressesForTech" );
	}
	
	/**
	 * Cc list that applies only to e-mail sent during this run. emailRecipientsOverride reads it
	 * when sendEmailDuringRun is OVERRIDE_TICKET_EMAIL_SETTINGS.
	 */
	public String ccAddressesForTechOverride() {
		return (String)storedValueForKey("ccAddressesForTechOverride");
	}
	public void setCcAddressesForTechOverride( String value ) {
		takeStoredValueForKey( value, "ccAddressesForTechOverride" );
	}
	
	
	public Number statusTypeId() {
		return (Number)storedValueForKey("statusTypeId");
	}
	public void setStatusTypeId( Number value ) {
		takeStoredValueForKey( value, "statusTypeId" );
	}
	
	
	/**
	 * Work time is described only when this end date is set. The start date may still be null and
	 * is passed through unchanged.
	 */
	public NSTimestamp workEndDate() {
		return (NSTimestamp)storedValueForKey("workEndDate");
	}
	public void setWorkEndDate( com.brimemex.foundation.NSTimestamp value ) {
		takeStoredValueForKey( value, "workEndDate" );
	}
	
	
	public NSTimestamp workStartDate() {
		return (NSTimestamp)storedValueForKey("workStartDate");
	}
	public void setWorkStartDate( com.brimemex.foundation.NSTimestamp value ) {
		takeStoredValueForKey( value, "workStartDate" );
	}
	
	
	/**
	 * The plain send* flags are values written permanently onto each ticket. They are listed in
	 * modifiedAttributes only when sendEmailPreference is CHANGE_PREFS.
	 */
	public Number sendCarbonCopy() {
		return (Number)storedValueForKey("sendCarbonCopy");
	}
	public void setSendCarbonCopy( Number value ) {
		takeStoredValueForKey( value, "sendCarbonCopy" );
	}
	
	
	/**
	 * The *Override flags never reach the ticket's stored settings. They only shape the
	 * EmailRecipientSettings used for mail sent while this action runs.
	 */
	public Number sendCarbonCopyOverride() {
		return (Number)storedValueForKey("sendCarbonCopyOverride");
	}
	public void setSendCarbonCopyOverride( Number value ) {
		takeStoredValueForKey( value, "sendCarbonCopyOverride" );
	}
	
	
	public Number sendClientEmail() {
		return (Number)storedValueForKey("sendClientEmail");
	}
	public void setSendClientEmail( Number value ) {
		takeStoredValueForKey( value, "sendClientEmail" );
	}
	
	
	public Number sendClientEmailOverride() {
		return (Number)storedValueForKey("sendClientEmailOverride");
	}
	public void setSendClientEmailOverride( Number value ) {
		takeStoredValueForKey( value, "sendClientEmailOverride" );
	}
	
	
	public Number sendTechEmail() {
		return (Number)storedValueForKey("sendTechEmail");
	}
	public void setSendTechEmail( Number value ) {
		takeStoredValueForKey( value, "sendTechEmail" );
	}
	
	
	public Number sendTechEmailOverride() {
		return (Number)storedValueForKey("sendTechEmailOverride");
	}
	public void setSendTechEmailOverride( Number value ) {
		takeStoredValueForKey( value, "sendTechEmailOverride" );
	}

	/**
	 * Null means the ticket's privacy is left alone. Any non-null value, including 0, is listed as
	 * a change and copied, and it is described as "Yes" only for 1.
	 */
	public Number isPrivate() {
		return (Number)storedValueForKey( "isPrivate" );
	}
	public void setIsPrivate( Number value ) {
		takeStoredValueForKey( value, "isPrivate" );
	}
	
	// Possible values
	public static final Integer DO_NOT_SEND_EMAIL = new Integer( 0 );
	public static final Integer SEND_AS_SPECIFIED_IN_TICKET = new Integer( 1 );
	public static final Integer OVERRIDE_TICKET_EMAIL_SETTINGS = new Integer( 2 );

	/**
	 * A null stored value is reported as DO_NOT_SEND_EMAIL, so the equals() tests against the
	 * three constants never see null. 0 sends nothing, 1 uses each ticket's own settings, 2 uses
	 * emailRecipientsOverride().
	 */
	public Number sendEmailDuringRun() {
		Number sendEmailDuringRun = (Number)storedValueForKey( "sendEmailDuringRun" );
		if (sendEmailDuringRun == null) {
			sendEmailDuringRun = TicketBulkAction.DO_NOT_SEND_EMAIL;
		}
		return sendEmailDuringRun;
	}
	public void setSendEmailDuringRun( Number value ) {
		takeStoredValueForKey( value, "sendEmailDuringRun" );
	}
	
	// Possible values
	public static final Integer NO_CHANGE = new Integer( 0 );
	public static final Integer CHANGE_PREFS = new Integer( 1 );
	
	/**
	 * A null value reads as NO_CHANGE. Only CHANGE_PREFS makes modifiedAttributes list the eight
	 * e-mail preference attributes.
	 */
	public Number sendEmailPreference() {
		Number pref = (Number)storedValueForKey( "sendEmailPreference" );
		if (pref == null) {
			pref = TicketBulkAction.NO_CHANGE;
		}
		return pref;
	}
	public void setSendEmailPreference( Number value ) {
		takeStoredValueForKey( value, "sendEmailPreference" );
	}
	
	// Possible values
	public static final Integer NO_DUE_DATE_CHANGE = new Integer( 0 );
	public static final Integer USE_DEFAUL_FOR_PRIORITY = new Integer( 1 );
	public static final Integer USE_DUE_DATE_OVERRIDE = new Integer( 2 );

	/**
	 * A null value reads as NO_DUE_DATE_CHANGE, which keeps "dueDateSelection" out of
	 * modifiedAttributes. Any other value is listed, but _setDueDateOnTicket acts only on 1 and 2.
	 */
	public Number dueDateSelection() {
		Number dueDateSelection = (Number)storedValueForKey( "dueDateSelection" );
		if (dueDateSelection == null) {
			dueDateSelection = TicketBulkAction.NO_DUE_DATE_CHANGE;
		}
		return dueDateSelection;
	}
	public void setDueDateSelection( Number value ) {
		takeStoredValueForKey( value, "dueDateSelection" );
	}
	
	/**
	 * Used only with USE_DUE_DATE_OVERRIDE. A null here is written to the ticket as a null
	 * override and is described as "Never".
	 */
	public NSTimestamp dueDateOverride() {
		return (NSTimestamp)storedValueForKey("dueDateOverride");
	}
	public void setDueDateOverride( com.brimemex.foundation.NSTimestamp value ) {
		takeStoredValueForKey( value, "dueDateOverride" );
	}
	
	
	public com.bravelin.whd.Tech bulkActionCreator() {
		return (com.bravelin.whd.Tech)storedValueForKey("bulkActionCreator");
	}
	public void setBulkActionCreator( com.bravelin.whd.Tech value ) {
		takeStoredValueForKey( value, "bulkActionCreator" );
	}
	
	
	public com.bravelin.whd.Client clientReporter() {
		return (com.bravelin.whd.Client)storedValueForKey("clientReporter");
	}
	public void setClientReporter( com.bravelin.whd.Client value ) {
		takeStoredValueForKey( value, "clientReporter" );
	}
	
	
	public com.bravelin.whd.Department department() {
		return (com.bravelin.whd.Department)storedValueForKey("department");
	}
	public void setDepartment( com.bravelin.whd.Department value ) {
		takeStoredValueForKey( value, "department" );
	}

	
	/**
	 * Ignored, both when applying and when describing, if assignCurrentTech() is 1. In that case
	 * the tech running the action is used instead.
	 */
	public com.bravelin.whd.Tech clientTech() {
		return (com.bravelin.whd.Tech)storedValueForKey("clientTech");
	}
	public void setClientTech( com.bravelin.whd.Tech value ) {
		takeStoredValueForKey( value, "clientTech" );
	}
	
	
	public com.bravelin.whd.PriorityType prioritytype() {
		return (com.bravelin.whd.PriorityType)storedValueForKey("prioritytype");
	}
	public void setPrioritytype( com.bravelin.whd.PriorityType value ) {
		takeStoredValueForKey( value, "prioritytype" );
	}
	
	
	public com.bravelin.whd.ProblemType problemtype() {
		return (com.bravelin.whd.ProblemType)storedValueForKey("problemtype");
	}
	public void setProblemtype( com.bravelin.whd.ProblemType value ) {
		takeStoredValueForKey( value, "problemtype" );
	}
	
	
	/**
	 * Not copied as a plain value. _addParentToTicket links it in a way that depends on the
	 * ticket's kind.
	 */
	public com.bravelin.whd.JobTicket parent() {
		return (com.bravelin.whd.JobTicket)storedValueForKey("parent");
	}
	public void setParent( com.bravelin.whd.JobTicket value ) {
		takeStoredValueForKey( value, "parent" );
	}
	
	
	public com.bravelin.whd.StatusType statustype() {
		return (com.bravelin.whd.StatusType)storedValueForKey("statustype");
	}
	public void setStatustype( com.bravelin.whd.StatusType value ) {
		takeStoredValueForKey( value, "statustype" );
	}
	
	
	/**
	 * A template that is never attached to a ticket itself. _addTechNoteToTicket copies its fields
	 * and attachments into one note per ticket.
	 */
	public com.bravelin.whd.TechNote techNote() {
		return (com.bravelin.whd.TechNote)storedValueForKey("techNote");
	}
	public void setTechNote( com.bravelin.whd.TechNote value ) {
		takeStoredValueForKey( value, "techNote" );
	}

	public com.bravelin.whd.Location location() {
		return (com.bravelin.whd.Location)storedValueForKey("location");
	}
	public void setLocation( com.bravelin.whd.Location value ) {
		takeStoredValueForKey( value, "location" );
	}
	
	/**
	 * Only null counts as "no change", so an empty string is still listed and copied onto tickets.
	 */
	public String room() {
		return (String)storedValueForKey( "room" );
	}
	public void setRoom( String value ) {
		takeStoredValueForKey( value, "room" );
	}
	
	
	/**
	 * Returns null unless sendEmailDuringRun is OVERRIDE_TICKET_EMAIL_SETTINGS. Otherwise it
	 * builds settings from the *Override flags, each true only when the flag equals Integer 1.
	 * Example: with only sendClientEmailOverride set to 1, just the client flag is true, and the
	 * Cc and Bcc address strings are passed as stored. The second argument is always false and the
	 * ninth always null.
	 */
	public EmailRecipientSettings emailRecipientsOverride() {
		EmailRecipientSettings result = null;
		if (TicketBulkAction.OVERRIDE_TICKET_EMAIL_SETTINGS.equals( this.sendEmailDuringRun() )) {
			result = new EmailRecipientSettings( new Integer( 1 ).equals( this.sendCarbonCopyOverride() ),
																						false,
																						new Integer( 1 ).equals( this.sendClientEmailOverride() ),
																						new Integer( 1 ).equals( this.sendTechEmailOverride() ),
																						new Integer( 1 ).equals( this.sendLevelTechEmailOverride() ),
																						new Integer( 1 ).equals( this.sendGroupMgrEmailOverride() ),
																						new Integer( 1 ).equals( this.sendBccEmailOverride() ),
																						this.ccAddressesForTechOverride(),
																						null,
																						this.bccAddressesOverride() );
		}
		else {
			result = null;
		}
		return result;
	}
	/**
	 * Value must be non-null, since its fields are read directly. Booleans become 1 or 0. This
	 * does not change sendEmailDuringRun, so the getter keeps returning null until that attribute
	 * is set to the override value.
	 */
	public void setEmailRecipientsOverride( EmailRecipientSettings value ) {
		this.setSendCarbonCopyOverride( (value.sendCarbonCopy ? new Integer( 1 ) : new Integer( 0 )) );
		this.setSendClientEmailOverride( (value.sendClientEmail ? new Integer( 1 ) : new Integer( 0 )) );
		this.setSendTechEmailOverride( (value.sendTechEmail ? new Integer( 1 ) : new Integer( 0 )) );
		this.setSendLevelTechEmailOverride( (value.sendLevelTechEmail ? new Integer( 1 ) : new Integer( 0 )) );
		this.setSendGroupMgrEmailOverride( (value.sendGroupMgrEmail ? new Integer( 1 ) : new Integer( 0 )) );
		this.setSendBccEmailOverride( (value.sendBccEmail ? new Integer( 1 ) : new Integer( 0 )) );
		this.setCcAddressesForTechOverride( value.ccAddressesForTech );
		this.setBccAddressesOverride( value.bccAddresses );
	}

	
	
	/**
	 * Holds every attachment related to this record, including ones belonging to notes.
	 * nonNoteAttachments() filters that list.
	 */
	public NSArray ticketAttachments() {
		return (NSArray)storedValueForKey("ticketAttachments");
	}
	public void setTicketAttachments( NSArray value ) {
		takeStoredValueForKey( value, "ticketAttachments" );
	}
	public void addToTicketAttachments( com.bravelin.whd.TicketAttachment object ) {
		includeObjectIntoPropertyWithKey( object, "ticketAttachments" );
	}
	public void removeFromTicketAttachments( com.bravelin.whd.TicketAttachment object ) {
		excludeObjectFromPropertyWithKey( object, "ticketAttachments" );
	}
	
	/**
	 * Keeps only attachments whose techNote and clientNote are both null. Note attachments reach
	 * tickets through the copied tech note instead, so they are not added twice.
	 */
	public NSArray<TicketAttachment> nonNoteAttachments() {
		return (NSArray<TicketAttachment>)ERXQ.filtered(
																		this.ticketAttachments(),
																		ERXQ.isNull( "techNote" )
																		.and( ERXQ.isNull( "clientNote" ) ) );
	}

	/**
	 * Sorted by upload date ascending, with a case-insensitive file-name order breaking ties
	 * between equal dates.
	 */
	public NSArray nonNoteAttachmentsSortedByDate() {
		NSMutableArray sortOrderings = new NSMutableArray();
		sortOrderings.addObject( new EOSortOrdering( "uploadDate", EOSortOrdering.CompareAscending ) );
		sortOrderings.addObject( new EOSortOrdering( "fileName", EOSortOrdering.CompareCaseInsensitiveAscending ) );
		return EOSortOrdering.sortedArrayUsingKeyOrderArray( this.nonNoteAttachments(), sortOrderings );
	}
	
	
	
	/**
	 * Lazily built, decoded view of customFields. It is transient, so it is rebuilt after
	 * deserialization, and it is reset to null by updateFromSnapshot.
	 */
	private transient NSMutableDictionary _customFieldsDict = null;
	/** Storage for data snapshots for data attributes, used for comparison for DictionaryDataAttributeUtils.updatedDataDictionary() */
	private transient NSMutableDictionary _dataSnapshots = new NSMutableDictionary();

	/**
	 * Replaces the cached dictionary. The next customFieldsDict() call still passes it through
	 * updatedDataDictionary together with the snapshots.
	 */
	public void setCustomFieldsDict( NSMutableDictionary dict ) {
		_customFieldsDict = dict;
	}

	/**
	 * Each call hands the current cache and snapshots to DictionaryDataAttributeUtils and keeps
	 * whatever it returns, so callers should always read the dictionary through this method rather
	 * than the field.
	 */
	public NSMutableDictionary customFieldsDict() {
		_customFieldsDict = DictionaryDataAttributeUtils.updatedDataDictionary(
																																	this,
																																	"customFields", 
																																	_customFieldsDict,
																																	_dataSnapshots
																																	);
		return _customFieldsDict;
	}

	
	/**
	 * Raw stored form of the custom-field values. Any non-null value lists "customFields" in
	 * modifiedAttributes, even when it decodes to no entries.
	 */
	public NSData customFields() {
		return (NSData)storedValueForKey("customFields");
	}
	public void setCustomFields(com.brimemex.foundation.NSData value) {
		takeStoredValueForKey(value, "customFields");
	}

	
	/**
	 * In-memory flags only; they are not stored attributes and are not part of the record's saved
	 * data.
	 */
	private boolean _isNew = false;
	public boolean isNew() {
		return _isNew;
	}
	public void setIsNew( boolean value ) {
		_isNew = value;
	}
	
	
	private boolean _isPlaceHolderForNewBulkAction = false;
	/**
	 * A Bulk Action with this flag set represents a place-holder for creating a new bulk action.
	 */
	public boolean isPlaceHolderForNewBulkAction() {
		return _isPlaceHolderForNewBulkAction;
	}
	public void setIsPlaceHolderForNewBulkAction( boolean value ) {
		_isPlaceHolderForNewBulkAction = value;
	}

	
	/**
	 * True only when allTechs equals Integer 1. A null value counts as not shared.
	 */
	public boolean isShared() {
		return ( new Integer( 1 ).equals( this.allTechs() ) );
	}
	
	
	/**
	 * The order of this list is the order in which _applyChangesFromBulkActionToTicket applies the
	 * changes. Every name that has no special branch there is read with valueForKey and written to
	 * the ticket under the same key. An attribute is listed only when it carries a value that
	 * means "change".
	 */
	public NSArray modifiedAttributes() {
		NSMutableArray modifiedAttributes = new NSMutableArray();
		
		// Make sure these are parallel to the names of the attributes in the data model
		if ( this.clientReporter() != null )
			modifiedAttributes.addObject( "clientReporter" );
		// The clientTech and assignCurrentTech entries are mutually exclusive. Example: clientTech
		// set and assignCurrentTech 1 lists only "assignCurrentTech", so the 1 flag is copied to
		// the ticket instead of the chosen tech.
		if ( this.clientTech() != null && !new Integer( 1 ).equals( assignCurrentTech() ))
			modifiedAttributes.addObject( "clientTech" );
		if ( new Integer( 1 ).equals( assignCurrentTech() ))
			modifiedAttributes.addObject( "assignCurrentTech" );
		if ( this.closeDate() != null )
			modifiedAttributes.addObject( "closeDate" );
		if ( this.department() != null )
			modifiedAttributes.addObject( "department" );
		// Any value other than NO_DUE_DATE_CHANGE is listed, because its handling is done by
		// _setDueDateOnTicket and not by a plain copy.
		if ( !NO_DUE_DATE_CHANGE.equals( this.dueDateSelection() ))
			modifiedAttributes.addObject( "dueDateSelection" );
		if ( this.parent() != null )
			modifiedAttributes.addObject( "parent" );
		if ( this.prioritytype() != null )
			modifiedAttributes.addObject( "prioritytype" );
		if ( this.problemtype() != null )
			modifiedAttributes.addObject( "problemtype" );
		if (this.location() != null)
			modifiedAttributes.addObject( "location" );
		if (this.room() != null)
			modifiedAttributes.addObject( "room" );
		// Unlike room, empty strings are skipped here, so a blank subject or question never
		// overwrites a ticket's text.
		if (!MDSUtils.isEmptyOrNullString( this.questionText() ))
			modifiedAttributes.addObject( "questionText" );
		if (!MDSUtils.isEmptyOrNullString( this.subject() ))
			modifiedAttributes.addObject( "subject" );
		
		// Send E-mail Preferences have to be handled specially:
		if (CHANGE_PREFS.equals( this.sendEmailPreference() )) {
			// All eight keys are added whenever CHANGE_PREFS is chosen, including null ones. A
			// null flag or address is therefore copied onto the ticket as null.
			modifiedAttributes.addObject( "sendCarbonCopy" );
			modifiedAttributes.addObject( "sendClientEmail" );
			modifiedAttributes.addObject( "sendTechEmail" );
			modifiedAttributes.addObject( "ccAddressesForTech" );
			modifiedAttributes.addObject( "sendBccEmail" );
			modifiedAttributes.addObject( "bccAddresses" );
			modifiedAttributes.addObject( "sendLevelTechEmail" );
			modifiedAttributes.addObject( "sendGroupMgrEmail" );
		}
		
		if ( this.statustype() != null )
			modifiedAttributes.addObject( "statustype" );
		// Listed when non-null, so both 0 and 1 are written to tickets.
		if ( this.isPrivate() != null )
			modifiedAttributes.addObject( "isPrivate" );

		// Tech Note stuff:
		TechNote noteFromBulkAction = this.techNote();
		// A note with nothing in it, as reported by isEmpty(), is skipped, so no empty tech notes
		// are created.
		if ( noteFromBulkAction != null && !noteFromBulkAction.isEmpty() )
			modifiedAttributes.addObject( "techNote" );
		// Only attachments outside notes are listed. Note attachments go with the "techNote"
		// entry.
		if ( !MDSUtils.isEmptyOrNullArray( this.nonNoteAttachments() ))
			modifiedAttributes.addObject( "ticketAttachments" );
		
		// Work time
		if ( this.workEndDate() != null )
			modifiedAttributes.addObject( "workEndDate" );
		// Start and end dates are listed and copied separately, so a start date alone is still
		// copied even though the description shows work time only when an end date exists.
		if ( this.workStartDate() != null )
			modifiedAttributes.addObject( "workStartDate" );
		
		// Custom fields:
		if (this.customFields() != null) {
			// Listed whenever the stored data exists. The per-field editability check happens
			// later, in _applyCustomFieldChangesToTicket.
			modifiedAttributes.addObject( "customFields" );
		}

		return modifiedAttributes;
	}
	
	
	/**
	 * Builds a plain-text summary for a user. Deletion replaces every other line; otherwise one
	 * line is added per change, in a fixed order. currentTech must be non-null, because its
	 * business zone supplies the formatter. Any exception while building the text is logged and
	 * the result becomes one fixed error line.
	 */
	public String descriptionOfChanges( Preference preference, Tech currentTech, NSDictionary translationDict ) {
		String changesStr = "";
		try {
			if ( new Integer( 1 ).equals( this.deleteTickets() ) ) {
				// The separators are the two characters backslash and n, not a newline character,
				// since the backslash is escaped in the Java literal. The consumer of this string
				// must turn them into line breaks.
				changesStr += "\\n\\n  TICKETS WILL BE DELETED";
			}
			
			else {
				// One formatter, taken from the current tech's business zone, is used for both the
				// close date and the due date.
				NSTimestampFormatter dateTimeFormatter = currentTech.resolvedBusinessZone().dateTimeFormatter();

				if ( clientReporter() != null )
					changesStr += "\\n  - Client: " + clientReporter().displayName();
				// Location, room and department labels come from translationDict; the other labels
				// are fixed English text.
				if (location() != null)
					changesStr += "\\n  - " + translationDict.objectForKey( "lbl.location" ) + ": " + location().locationName();
				if (room() != null)
					changesStr += "\\n  - " + translationDict.objectForKey( "lbl.room" ) + ": " + room();
				if ( department() != null )
					changesStr += "\\n  - " + translationDict.objectForKey( "lbl.department" ) + ": " + department().name();
				if ( closeDate() != null )
					changesStr += "\\n  - Close date: " + dateTimeFormatter.format( closeDate() );
				// Mirrors the rule in modifiedAttributes: the chosen tech is shown only when the
				// current tech is not being assigned.
				if ( clientTech() != null && !new Integer( 1 ).equals( assignCurrentTech() ) )
					changesStr += "\\n  - Tech: " + clientTech().displayName();
				if ( new Integer( 1 ).equals( assignCurrentTech() ) )
					changesStr += "\\n - Tech: " + currentTech.displayName();
				if ( problemtype() != null )
					changesStr += "\\n  - Request Type: " + problemtype().problemTypeName();

				// Helpers return an empty string when they have nothing to report, so they can be
				// appended unconditionally.
				changesStr += _ticketAttachmentChangesToString();

				if ( parent() != null)
					changesStr += "\\n  - Parent Problem Ticket: " + parent().jobTicketId();
				changesStr += _techNoteChangesToString();

				// Custom-field lines depend on the preference's definitions and on which fields
				// the current tech may edit.
				changesStr += _customFieldChangesToStr(preference, currentTech);

				if ( statustype() != null )
					changesStr += "\\n  - Status: " + statustype().statusTypeName();
				if ( prioritytype() != null )
					changesStr += "\\n  - Priority: " + prioritytype().priorityTypeName();
				if ( isPrivate() != null)
					changesStr += "\\n  - Make Private: " + ( new Integer( 1 ).equals( isPrivate() ) ? "Yes" : "No");
				changesStr += _dueDateChangesToString( dateTimeFormatter );
				changesStr += _workTimeChangesToString( currentTech.resolvedBusinessZone() );

				// Send E-mail Preferences have to be handled specially:
				if ( TicketBulkAction.CHANGE_PREFS.equals( this.sendEmailPreference() )) {
					// Only shown when the stored e-mail preferences will be rewritten, matching
					// the condition in modifiedAttributes.
					changesStr += this._emailPreferenceChangesToString();
				}

				// Always appended, so every non-delete description ends with a statement about
				// e-mail for this run.
				changesStr += sendEmailToString();
			}
			
		} catch (Exception e) {
			// The exception is logged with its stack trace, and everything built so far is
			// discarded in favour of a single placeholder line.
			_logger.warn("Unable to build description of bulk action due to the following error:", e );
			changesStr = "\\n\\n  [Unable to obtain description of bulk action - see log for details]";
		}
		
		return changesStr;
	}
	
	
	/**
	 * Convert the Send Email To.. portion of the changes string, and include override changes if 
	 * needed.
	 */
	private String sendEmailToString() {
		// Produces one of three texts, chosen by sendEmailDuringRun. Null counts as
		// DO_NOT_SEND_EMAIL.
		String changesStr = "";
		
		Number sendEmailDuringRun = this.sendEmailDuringRun();
		if ( TicketBulkAction.SEND_AS_SPECIFIED_IN_TICKET.equals( sendEmailDuringRun )) {
			changesStr += "\\n\\n  E-mail WILL be sent according to ticket settings.";
		}	
		
		else if ( TicketBulkAction.OVERRIDE_TICKET_EMAIL_SETTINGS.equals( sendEmailDuringRun )) {
			// emailRecipientsOverride() tests the same value as this branch, so it returns
			// settings here.
			EmailRecipientSettings emailOverride = this.emailRecipientsOverride();
			if ( emailOverride != null ) {
				changesStr += "\\n\\n  E-mail will be sent to the following:";
				changesStr += "\\n         Client: " + (emailOverride.sendClientEmail ? "YES" : "NO");
				changesStr += "\\n         Tech: " + (emailOverride.sendTechEmail ? "YES" : "NO");
				changesStr += "\\n         Level Techs: " + (emailOverride.sendLevelTechEmail ? "YES" : "NO");
				changesStr += "\\n         Group Manager: " + (emailOverride.sendGroupMgrEmail ? "YES" : "NO");
				String ccStr = emailOverride.ccAddressesForTech;
				// Addresses are shown in parentheses whenever a list is present, even when the
				// flag says NO. Example: sendCarbonCopy true with a stored list gives "Cc: YES ("
				// followed by the list and ")".
				changesStr += "\\n         Cc: " + (emailOverride.sendCarbonCopy ? "YES" : "NO") + (ccStr != null ? (" (" + ccStr + ")" ) : "");
				String bccStr = emailOverride.bccAddresses;
				changesStr += "\\n         Bcc: " + (emailOverride.sendBccEmail ? "YES" : "NO") + (bccStr != null ? (" (" + bccStr + ")" ) : "");
			}
		}
		
		else {
			// Reached both for DO_NOT_SEND_EMAIL and for any value that is neither 1 nor 2.
			changesStr += "\\n\\n  E-mail will NOT be sent.";
		}
		
		return changesStr;
	}
	
	
	/**
	 * Get the due date text for the string describing what changes a Bulk Action will make to a ticket.
	 */
	private String _dueDateChangesToString( NSTimestampFormatter dateTimeFormatter ) {
		// Example: selection 2 with a null override gives "Due date: Never"; selection 2 with a
		// date gives that date formatted; selection 1 gives the priority-default text; selection 0
		// or any other value gives an empty string.
		String changesStr = "";
		
		Number dueDateSelection = this.dueDateSelection();
		
		if ( !TicketBulkAction.NO_DUE_DATE_CHANGE.equals( dueDateSelection )) {
			if (TicketBulkAction.USE_DUE_DATE_OVERRIDE.equals( dueDateSelection)) {
				changesStr = "\\n  - Due date: " + ( this.dueDateOverride() == null ? "Never" : dateTimeFormatter.format( this.dueDateOverride() ));
			}
			else if (TicketBulkAction.USE_DEFAUL_FOR_PRIORITY.equals( dueDateSelection)) {
				changesStr = "\\n  - Due date: [default for ticket priority]";
			}
		}

		return changesStr;
	}
	
	
	/**
	 * Get the string that appears following "Send E-mail Preferences" in the descriptions of changes
	 * that this bulk action will make to tickets.
	 */
	private String _emailPreferenceChangesToString() {
		// Each flag shows YES only when it equals Integer 1, so null shows NO. The text appears
		// only for CHANGE_PREFS.
		String changesStr = "\\n  - E-mail settings will be changed as follows:";
		changesStr += "\\n         Client: " + ( new Integer( 1 ).equals( this.sendClientEmail() ) ? "YES" : "NO" );
		changesStr += "\\n         Tech: " + ( new Integer( 1 ).equals( this.sendTechEmail() ) ? "YES" : "NO" );
		changesStr += "\\n         Level Techs: " + ( new Integer( 1 ).equals( this.sendLevelTechEmail() ) ? "YES" : "NO" );
		changesStr += "\\n         Group Manager: " + ( new Integer( 1 ).equals( this.sendGroupMgrEmail() ) ? "YES" : "NO" );
		String ccStr = ccAddressesForTech();
		changesStr += "\\n         Cc: " + ( new Integer( 1 ).equals( this.sendCarbonCopy() ) ? "YES" : "NO" ) + (ccStr != null ? " (" + ccStr + ")" : "" );
		String bccStr = bccAddresses();
		changesStr += "\\n         Bcc: " + ( new Integer( 1 ).equals( this.sendBccEmail() ) ? "YES" : "NO" ) + (bccStr != null ? " (" + bccStr + ")" : "" );
		return changesStr;
	}
	
	
	/**
	 * Get the tech note text needed for the part of the string describing what changes a Bulk Action
	 * will make to a ticket
	 */
	private String _techNoteChangesToString() {
		// Returns an empty string when there is no template note. Otherwise it builds up to three
		// parts: the note heading, its attachments and its work minutes.
		String changesStr = "";
		
		TechNote noteFromBulkAction = this.techNote();
		if ( noteFromBulkAction != null ) {
			// The heading appears if the note has text or attachments. HIDDEN and SOLUTION are
			// added when the note reports those flags.
			if ( noteFromBulkAction.noteText() != null || !MDSUtils.isEmptyOrNullArray( noteFromBulkAction.ticketAttachments() ) ) {
				changesStr += "\\n  - A " + ( noteFromBulkAction.isHidden() ? "HIDDEN " : "" ) + ( noteFromBulkAction.isSolutionBoolean() ? "SOLUTION " : "" ) + "tech note will be added";
			}
			
			// Listed independently of the heading check, so attachments are always named when
			// present.
			changesStr += noteAttachmentChangesToString( noteFromBulkAction.ticketAttachments() );

			// Work minutes
			int billingMinutes = noteFromBulkAction.billingMinutes().intValue();
			if (billingMinutes != 0) {
				// Example: 1 gives "1 work minute will be added". 45 with a billing rate gives "45
				// work minutes (" plus the rate name and ") will be added". Zero minutes add
				// nothing.
				changesStr += "\\n  - " + billingMinutes + ( billingMinutes == 1 ? " work minute" : " work minutes" ) + 
				( noteFromBulkAction.billingRate() != null ? " (" + noteFromBulkAction.billingRate().rateName() + ")" : "" ) + " will be added";
			}
		}

		return changesStr;
	}
	
	
	/**
	 * Get the attachment text needed for the part of the string describing what changes a Bulk Action
	 * will make to a ticket's tech note.
	 */
	private String noteAttachmentChangesToString( NSArray<TicketAttachment> ticketAttachments ) {
		// Null or empty input gives an empty string. One attachment uses the singular heading and
		// more use the plural, and then each file name follows on its own line.
		String changesStr = "";
		
		if ( !MDSUtils.isEmptyOrNullArray( ticketAttachments )) {			
			String attachmentStr;
			if (ticketAttachments.count() == 1) {
				attachmentStr = "An attachment";
			}
			else {
				attachmentStr = "Attachments";
			}
			changesStr += "\\n  - " + attachmentStr + " will be added to the note:";
			for ( TicketAttachment attachment: ticketAttachments ) {
				changesStr += "\\n         " + attachment.fileName();
			}
		}
		
		return changesStr;
	}
	
	
	/**
	 * Get the ticket attachment text needed for the part of the string describing what changes a Bulk Action
	 * will make to a ticket.
	 */
	private String _ticketAttachmentChangesToString() {
		// Only attachments outside notes are listed here. Note attachments appear under the
		// tech-note section instead.
		String changesStr = "";
		
		NSArray ticketAttachments = this.nonNoteAttachments();
		
		if ( !MDSUtils.isEmptyOrNullArray( ticketAttachments ) ) {
			changesStr += "\\n  - The following attachments will be added:";
			for ( Enumeration attachmentEnum = ticketAttachments.objectEnumerator(); attachmentEnum.hasMoreElements(); ) {
				TicketAttachment anAttachment = (TicketAttachment)attachmentEnum.nextElement();
				changesStr += "\\n         " + anAttachment.fileName(); 
			}
		}
		
		return changesStr;
	}
	
	/**
	 * Get the work time text needed for the part of the string describing what changes a Bulk Action
	 * will make to a ticket.
	 */
	private String _workTimeChangesToString( BusinessZone zone ) {
		// Nothing is added without an end date. The start date is passed through as stored, even
		// if null, and JobTicket formats the pair using the given zone.
		String workTimeString = "";
		if ( this.workEndDate() != null ) {
			workTimeString = "\\n  - Work time: " + JobTicket.workTimeStringForStartAndEndTime( zone, this.workStartDate(), this.workEndDate(), true );
		}
		return workTimeString;
	}
	
	
	/**
	 * Gets the text describing what custom field changes this action includes. Lists only custom fields
	 * that have a value entered; fields not editable by the tech are marked as such.
	 */
	public String _customFieldChangesToStr( Preference preference, Tech currentTech ) {
		// Lines follow the order of the preference's ticket field definitions, not the dictionary
		// order. Definitions with no value in the dictionary are skipped.
		String changesStr = "";
		NSDictionary customFieldsDict = this.customFieldsDict();
		
		for ( CustomFieldDefinition aDef: preference.customFieldDefinitionAccessors().ticketDefsAccessor().definitions() ) {
			// Values are keyed by the definition id, the same key _applyCustomFieldChangesToTicket
			// uses.
			Object customFieldValue = customFieldsDict.objectForKey(aDef.id());
			if (customFieldValue != null) {
				if (aDef.isEditableForUser( currentTech )) {
					// The formatter depends on the current tech's time zone provider, so date-type
					// fields are shown in that tech's zone.
					Format valueFormatter = aDef.valueFormatter( currentTech.timeZoneProvider() );
					
					String formattedValue;
					
					// Values the formatter cannot handle are shown as "null"
					try {
						formattedValue = (customFieldValue == null ? "null" : valueFormatter.format( customFieldValue));
					}
					catch (IllegalArgumentException e) {
						formattedValue = "null";
					}
					changesStr += "\\n  - " + aDef.label() + ": " + formattedValue;
				}
				else {
					changesStr += "\\n  - " + aDef.label() + ": [not editable by techs]";
				}
			}
		}
		return changesStr;
	}
	
	/**
	 * Entry point for running the action. It clears the dialog message, resets progress, then
	 * deletes or modifies every ticket. The flags dictionary must be non-null, because each loop
	 * reads its "stopFlag" entry before each ticket; Boolean.TRUE there aborts with
	 * BulkActionAbortedException after the summary message is written.
	 */
	public void applyChangesToObjects(	EOEditingContext ec,
																			DialogMessage dialogMessageObject, 
																			MDSProgressStatus progressStatus, 
																			NSArray ticketsForBulkAction, 
																			Tech localTech, 
																			Preference localPreference, 
																			NSDictionary translationDict,
																			NSDictionary flags
																			) throws BulkActionAbortedException {
		dialogMessageObject.clearMessage();
		
		// A status object created here is local, so a caller that passed null cannot watch the
		// progress.
		if ( progressStatus == null ) {
			progressStatus = new MDSProgressStatus();
		}
		progressStatus.currentCount = 0;
		// stopCount is the total ticket count, and currentCount rises by one as each ticket is
		// started.
		progressStatus.stopCount = ticketsForBulkAction.count();
		
		if ( new Integer( 1 ).equals( this.deleteTickets() )) {
			_deleteTickets(
									ec,
									dialogMessageObject, 
									progressStatus, 
									ticketsForBulkAction, 
									localTech,
									flags
									);
		}		

		else {
			_applyChangesToTickets(
									ec,
									dialogMessageObject, 
									progressStatus, 
									ticketsForBulkAction, 
									localTech, 
									localPreference, 
									translationDict,
									flags
									);
		}		
	}
	
	
	private void _deleteTickets(	EOEditingContext ec, 
																DialogMessage dialogMessageObject, 
																MDSProgressStatus progressStatus, 
																NSArray ticketsForBulkAction, 
																Tech localTech, 
																NSDictionary flags
																) throws BulkActionAbortedException {
		// Successes are recorded as ticket ids, while failures are recorded as HTML strings with
		// the handler's message.
		NSMutableArray successfulDeletions = new NSMutableArray();
		NSMutableArray errorStrings = new NSMutableArray();

		int ticketsCount = ticketsForBulkAction.count();

		try {
			for ( Enumeration ticketsEnum = ticketsForBulkAction.objectEnumerator(); ticketsEnum.hasMoreElements(); ) {
				JobTicket aTicket = (JobTicket)ticketsEnum.nextElement();
				
				// If user has terminated bulk action, throw an exception
				if (Boolean.TRUE.equals( flags.objectForKey( "stopFlag" ) )) {
					String msg = "Bulk deletion of tickets terminated after " + progressStatus.currentCount + " tickets." +
					" Termination occurred before attempting to delete ticket " + aTicket.jobTicketId() + ".";
					throw new BulkActionAbortedException( msg );
				}
				
				// Tell UI which ticket we are working on:
				progressStatus.currentCount++;
				progressStatus.setStatusString( "Deleting " + progressStatus.currentCount + " of " + ticketsCount + " tickets..." );

				// Delete the ticket:
				TicketModificationHandler ticketModificationHandler = new TicketModificationHandler( ec, aTicket, localTech );
				// A fresh message per ticket keeps one ticket's result from leaking into the next.
				DialogMessage tempDialogMessage = new DialogMessage();
				try {
					ticketModificationHandler.deleteTicket( tempDialogMessage );
				}
				
				catch (TicketModificationHandler.NoTechTicketDeleteException ex) {
				}

				// The outcome is judged only by the handler's message type: 1 is a success, and
				// any other type, including one left by the caught NoTechTicketDeleteException, is
				// recorded as an error with the message text.
				if (tempDialogMessage.messageType == 1)
					successfulDeletions.addObject( aTicket.jobTicketId() );
				else
					errorStrings.addObject( "Ticket " + aTicket.jobTicketId() + ":<br>" + tempDialogMessage.message );
				
			}
		}

		finally {
			// Runs even after an abort, so the tickets handled before the stop are still reported.
			// The success line is appended with type 1 even when the list is empty, then errors
			// follow with type 2.
			String msg = "Tickets deleted successfully:<br>" + MDSUtils.arrayToPrettyCommaSeparatedList( successfulDeletions );
			dialogMessageObject.appendMessage( msg, 1, false );
			if (!MDSUtils.isEmptyOrNullArray( errorStrings ))
				dialogMessageObject.appendMessage( "<br><br>Errors:<br>" + errorStrings.componentsJoinedByString( "<br><br>" ), 2, false );
		}
	}
	
	
	private void _applyChangesToTickets(	EOEditingContext ec, 
																				DialogMessage dialogMessageObject, 
																				MDSProgressStatus progressStatus, 
																				NSArray ticketsForBulkAction, 
																				Tech localTech, 
																				Preference localPreference, 
																				NSDictionary translationDict,
																				NSDictionary flags
																				) throws BulkActionAbortedException {
		// Send email if this is explicitly specified, or if we are overriding ticket email settings
		boolean overrideEmailSettings = TicketBulkAction.OVERRIDE_TICKET_EMAIL_SETTINGS.equals( this.sendEmailDuringRun() );
		// Mail goes out for value 1 or 2. The override flag is passed separately so the handler
		// knows to use emailRecipientsOverride().
		boolean sendEmail = (TicketBulkAction.SEND_AS_SPECIFIED_IN_TICKET.equals( this.sendEmailDuringRun() ) || overrideEmailSettings );
		
		NSMutableArray ticketsSavedSuccessfully = new NSMutableArray();
		NSMutableArray warningStrings = new NSMutableArray();
		NSMutableArray errorStrings = new NSMutableArray();
		
		TicketPermission ticketPermission = localPreference.ticketPermission();

		// Computed once, because the list depends only on this record and is the same for every
		// ticket.
		NSArray modifiedAttributes = this.modifiedAttributes();

		int ticketsCount = ticketsForBulkAction.count();

		// Set in both the try and catch paths below, so it always has a value by the time the
		// result switch reads it.
		boolean ticketSavedSuccessfully;
		try {
			for ( Enumeration ticketsEnum = ticketsForBulkAction.objectEnumerator(); ticketsEnum.hasMoreElements(); ) {
				JobTicket aTicket = (JobTicket)ticketsEnum.nextElement();
				
				// Ticket handling for Quick Ticket:
				boolean isInitialCreationOfTicket = aTicket.isNew();
				
				_logger.debug( "TicketBulkAction._applyChangesToTickets(): aTicket.ec = " + aTicket.editingContext() + " aTicket.jobTicketId = " + aTicket.jobTicketId() + " aTicket.isNew = " + aTicket.isNew() );
				_logger.debug( "isInitialCreationOfTicket = " + isInitialCreationOfTicket );

				// If user has terminated bulk action, throw an exception
				if (Boolean.TRUE.equals( flags.objectForKey( "stopFlag" ) )) {
					// Example: stopping after one ticket gives "terminated after 1 ticket."; after
					// five gives "after 5 tickets."
					String msg = "Performing of bulk action '" + this.name() + "' terminated after " + progressStatus.currentCount + " ticket" + (progressStatus.currentCount == 1 ? "" : "s") + "." +
					" Termination occurred before attempting to change ticket " + aTicket.jobTicketId() + ".";
					throw new BulkActionAbortedException( msg );
				}

				// Tell UI which ticket we are working on:
				progressStatus.currentCount++;
				String status = "Applying changes to " + progressStatus.currentCount + " of " + ticketsCount + " tickets...";
				progressStatus.setStatusString( status );
				
				// Create ticket modification handler (used for both new and existing tickets):
				TicketModificationHandler ticketModificationHandler = new TicketModificationHandler( ec, aTicket, localTech );
				// Records the ticket's values before this action changes them, so the handler can
				// later compare old and new values.
				ticketModificationHandler.updatePrevValuesDict();
				
				// Apply changes from Bulk Action to Ticket:
				this._applyChangesFromBulkActionToTicket( ec, modifiedAttributes, aTicket, localTech );
				_logger.debug( "TicketBulkAction._applyChangesToTickets(): ec = " + ec );

				// Actually save and commit changes:
				DialogMessage tempDialogMessage = new DialogMessage();
				try {
					// For a ticket being created, its last tech note is passed as the initial
					// note. Existing tickets pass null.
					TechNote initialTechNote = isInitialCreationOfTicket ? (TechNote)aTicket.technotes().lastObject() : null;
					// Order matters: pre-save updating returns the child tickets it closed,
					// required values are checked, the handler saves and sends mail with those
					// results, and only then is the editing context committed. Any exception along
					// the way goes to the catch block.
					NSArray closedChildTickets = ticketModificationHandler.performPreSaveTicketUpdating( initialTechNote, tempDialogMessage, isInitialCreationOfTicket );
					ticketModificationHandler.checkForRequiredValues( ticketPermission, translationDict );
					ticketModificationHandler.saveChanges( tempDialogMessage, sendEmail, isInitialCreationOfTicket, closedChildTickets, overrideEmailSettings, this.emailRecipientsOverride() );
					MDSDatabaseUtils.saveChangesToDatabase( ec );
					ticketSavedSuccessfully = true;
					
					_logger.debug( "TicketBulkAction._applyChangesToTickets(): (After saving changes) aTicket.ec = " + aTicket.editingContext() + " aTicket.jobTicketId = " + aTicket.jobTicketId() );
					// Done only after the commit succeeds. The debug lines around it record the
					// ticket's context before and after.
					MDSDatabaseUtils.invalidateObject( aTicket );
					_logger.debug( "TicketBulkAction._applyChangesToTickets(): (After invalidation) aTicket.ec = " + aTicket.editingContext() + " aTicket.jobTicketId = " + aTicket.jobTicketId() );
				}

				catch (Exception e) {
					ticketSavedSuccessfully = false;
					String msg = "Error while attempting to save ticket" + (aTicket.jobTicketId() == null ? "" : (" " + aTicket.jobTicketId())) + ": ";
					_logger.error(  msg, e );
					// The exception's message becomes the user-visible error, prefixed by the
					// ticket id when the ticket has one.
					errorStrings.addObject( (aTicket.jobTicketId() != null ? "Ticket " + aTicket.jobTicketId() + ":<br>" : "") + e.getMessage() );
					
					// Quick Ticket doesn't revert the editing context if save fails.
					_logger.debug( "  isQuickTicket = " + this.isQuickTicket() );
					// For ordinary bulk actions the failed ticket's pending changes are discarded,
					// so they are not committed with the next ticket.
					if ( !new Integer( 1 ).equals( this.isQuickTicket() ) ) {
						ec.revert();
					}
					else {
						_logger.debug( "Error occurred while saving ticket: isInitialCreationOfTicket = " + isInitialCreationOfTicket );
						_logger.debug( "aTicket.subject = " + aTicket.subject() );
						
						// For Quick Ticket, changes are pushed up through the nested editing
						// contexts instead. The loop stops at the context whose parent is not an
						// editing context and does not save that one, so nothing is committed to
						// the database here.
						for ( EOObjectStore anEc = ec; ((EOEditingContext)anEc).parentObjectStore() instanceof EOEditingContext; anEc = ((EOEditingContext)anEc).parentObjectStore() ) {
							_logger.debug( "Saving changes to ec " + ec );
							((EOEditingContext)anEc).saveChanges();
						}

						// A ticket that failed during its first save is marked new again in this
						// context and in each parent context's local copy, so later attempts still
						// treat it as being created.
						if ( isInitialCreationOfTicket ) {
							_logger.debug( "TicketBulkAction._applyChangesToTickets(): isInitialCreationOfTicket = true; settting aTicket.isNew( true )..." );
							_logger.debug( "aTicket.subject = " + aTicket.subject() );
							_logger.debug( "Parent ec = " + ec.parentObjectStore() );
							aTicket.setIsNewIgnoringChecks( true );
							aTicket.firstTechNote();
							for ( EOObjectStore parentObjectStore = ec.parentObjectStore(); parentObjectStore instanceof EOEditingContext; parentObjectStore = ((EOEditingContext)parentObjectStore).parentObjectStore() ) {
								EOEditingContext parentEc = (EOEditingContext)parentObjectStore;
								JobTicket parentEcTicket = MDSUtils.localInstanceOfObject( parentEc, aTicket );
								_logger.debug( "parentEcTicket.subject = " + parentEcTicket.subject() );
								parentEcTicket.setIsNewIgnoringChecks( true );
							}
						}
					}
				}

				// Only saved tickets are sorted by message type: 1 is a success, 2 a warning, 3 an
				// error. Other types are not reported.
				if (ticketSavedSuccessfully) {
					switch ( tempDialogMessage.messageType ) {
					case 1:
						ticketsSavedSuccessfully.addObject( aTicket.jobTicketId() );
						break;
					case 2:
						warningStrings.addObject( "Ticket " + aTicket.jobTicketId() + ":<br>" + tempDialogMessage.message );
						break;
					case 3:
						errorStrings.addObject( "Ticket " + aTicket.jobTicketId() + ":<br>" + tempDialogMessage.message );
						break;
					}
				}	
			}
		}

		finally {
			// Runs on normal completion, on abort and on any other exception, so the user always
			// sees the results for tickets already processed.
			_addAllMessagesToDialogMessage( ticketsSavedSuccessfully, warningStrings, errorStrings, dialogMessageObject );
		}
	}
	
	
	/**
	 * Prepares final message string for changes to tickets.
	 * If all changes were successful and there are no warnings or errors, the message uses the success style.
	 * Else, the warning alert style is used.
	 */
	private void _addAllMessagesToDialogMessage( NSArray ticketsSavedSuccessfully, NSArray warningStrings, NSArray errorStrings, DialogMessage dialogMessageObject ) {
		// Example: one success gives "Ticket 42 saved successfully."; 25 give "25 tickets saved
		// successfully."; 3 give a comma-separated list. Any error or warning switches the message
		// type from 1 to 2, and errors are placed before warnings.
		NSMutableArray allMessages = new NSMutableArray();
		int messageType = 1;
		
		if ( !MDSUtils.isEmptyOrNullArray( ticketsSavedSuccessfully ) ) {
			if (ticketsSavedSuccessfully.count() == 1) {
				allMessages.addObject( "Ticket " + ticketsSavedSuccessfully.objectAtIndex( 0 ) + " saved successfully." );
			}
			
			// If there are a lot of tickets, just provide the count, not the comma separated list:
			else if ( ticketsSavedSuccessfully.count() > 20 ) {
				allMessages.addObject( "" + ticketsSavedSuccessfully.count() + " tickets saved successfully." );
			}
			
			else {
				allMessages.addObject( "Tickets saved successfully:<br>" + MDSUtils.arrayToPrettyCommaSeparatedList( ticketsSavedSuccessfully ));
			}
		}

		if ( !MDSUtils.isEmptyOrNullArray( errorStrings ) ) {
			messageType = 2;
			allMessages.addObject( "Error" + (errorStrings.count() == 1 ? "" : "s") + ":<br>" + errorStrings.componentsJoinedByString( "<br><br>" ) );
		}
		if ( !MDSUtils.isEmptyOrNullArray( warningStrings ) ) {
			messageType = 2;
			allMessages.addObject( "Warning" + (warningStrings.count() == 1 ? "" : "s" ) + ":<br>" + warningStrings.componentsJoinedByString( "<br><br>" ) );
		}
		// If all three lists are empty, an empty message is appended with type 1.
		dialogMessageObject.appendMessage( allMessages.componentsJoinedByString( "<br><br>" ), messageType, false );
	}
	
	
	/**
	 * Applies the changes from this bulk action to a ticket.
	 */
	private void _applyChangesFromBulkActionToTicket( EOEditingContext ec, NSArray modifiedAttributes, JobTicket aTicket, Tech currentTech ) {
		// Five attribute names get dedicated handlers. Every other name is copied by key-value
		// coding from this record onto the ticket, so each name must be a key valid on both
		// objects.
		for ( Enumeration changesEnum = modifiedAttributes.objectEnumerator(); changesEnum.hasMoreElements(); ) {
			String aModifiedAttribute = (String)changesEnum.nextElement();
			if ("dueDateSelection".equals( aModifiedAttribute ) ) {
				_setDueDateOnTicket( aTicket );
			}
			else if ( "techNote".equals( aModifiedAttribute ) ) {
				_addTechNoteToTicket( ec, aTicket, currentTech );
			}
			else if ( "ticketAttachments".equals( aModifiedAttribute ) ) {
				_addAttachmentsToTicket( ec, this.nonNoteAttachments(), aTicket, currentTech, null );
			}
			else if ( "customFields".equals( aModifiedAttribute) ) {
				this._applyCustomFieldChangesToTicket( aTicket, currentTech );
			}
			else if ( "parent".equals( aModifiedAttribute) ) {
				_addParentToTicket( ec, aTicket, currentTech );
			}
			else {
				Object value = this.valueForKey( aModifiedAttribute );
				
				if (value instanceof EOEnterpriseObject ) {
					// Related objects belong to this record's editing context, so they are first
					// turned into their instance in the ticket's context before being assigned.
					value = MDSUtils.localInstanceOfObject( ec, (EOEnterpriseObject)value );
				}
				aTicket.takeValueForKey( value, aModifiedAttribute );
			}
		}
		
		// Log this to the History
		aTicket.createHistoryEntry( ec, "Applied " + this.actionType() + " " + this.nameForDropdown(), currentTech );
	}
	
	
	/**
	 * Copies value of custom fields from Bulk Action to real ticket.
	 */
	private void _applyCustomFieldChangesToTicket( JobTicket aTicket, Tech currentTech ) {
		// Only fields the ticket reports as writable are considered. A field is set only when the
		// action holds a non-null value for it and the current tech may edit it, so null values
		// never clear a ticket field.
		NSDictionary customFieldsDict = this.customFieldsDict();
		
		NSArray ticketCustomFields = aTicket.customFieldHandler().writableCustomFields();
		for (Enumeration cfEnum = ticketCustomFields.objectEnumerator(); cfEnum.hasMoreElements();) {
			CustomFieldProvider aTicketCustomField = (CustomFieldProvider) cfEnum.nextElement();
			Object bulkActionCF = customFieldsDict.objectForKey( aTicketCustomField.definition().id() );
			if (bulkActionCF != null && aTicketCustomField.definition().isEditableForUser( currentTech )) {
				aTicketCustomField.setValue( bulkActionCF );
			}
		}
	}
	
	
	/** 
	 * Sets due date according to due date selection and override setting
	 */
	private void _setDueDateOnTicket( JobTicket aTicket ) {
		// Override mode writes the stored date, even if null. Priority-default mode clears the
		// override so the ticket's default applies. Other values change nothing.
		if ( TicketBulkAction.USE_DUE_DATE_OVERRIDE.equals( this.dueDateSelection() )) {
			aTicket.setUseDueDateOverride( true );
			aTicket.setDueDateOverride( this.dueDateOverride() );
		}
		else if ( TicketBulkAction.USE_DEFAUL_FOR_PRIORITY.equals( this.dueDateSelection() )) {
			aTicket.setUseDueDateOverride( false );
			aTicket.setDueDateOverride( null );
		}
	}
	
	
	/**
	 * Add tech note that is part of Bulk Action to ticket.
	 */
	private void _addTechNoteToTicket( EOEditingContext ec, JobTicket aTicket, Tech currentTech ) {
		_logger.debug( "TicketBulkAction._addTechNoteToTicket()..." );
		TechNote noteFromBulkAction = this.techNote();
		
		TechNote techNote;
		
		// If we are updating a just-created ticket that is under construction via
		// the Quick Ticket page, then the first tech note for the ticket is used.
		if (new Integer( 1 ).equals( this.isQuickTicket() ) && aTicket.firstTechNote() != null) {
			techNote = aTicket.firstTechNote();
		}
		else {
			// Otherwise a new note is inserted into the ticket's editing context and linked to the
			// ticket in both directions.
			techNote = new TechNote();
			ec.insertObject( techNote );
			techNote.addObjectToBothSidesOfRelationshipWithKey( aTicket, "jobticket" );
		}
		
		techNote.setClientTech( currentTech );
		// Both dates are set to the time of application, not copied from the template note.
		techNote.setDate( new NSTimestamp() );
		techNote.setCreationDate( new NSTimestamp() );
		techNote.setHidden( noteFromBulkAction.hidden() );
		techNote.setIsSolution( noteFromBulkAction.isSolution() );
		techNote.setNoteText( noteFromBulkAction.noteText() );
		techNote.setBillingMinutes( noteFromBulkAction.billingMinutes() );
		techNote.setBillingRate( noteFromBulkAction.billingRate() );
		
		// Called after minutes and rate are set, because the cost is derived from them.
		techNote.updateNoteCost();		
		// Note attachments are copied and linked to both the ticket and this new note.
		_addAttachmentsToTicket( ec, noteFromBulkAction.ticketAttachments(), aTicket, currentTech, techNote );
		
		// Only a ticket without a first response date gets one, so applying the action again does
		// not move it.
		if (aTicket.firstResponseDate() == null) {
			// Use the note's creation date as the first response date
			aTicket.setAndLogFirstResponseDate( techNote.creationDate() );
		}
	}
	
	/**
	 * Each source attachment becomes a new TicketAttachment in the ticket's context, with a fresh
	 * upload date and the source's data and name. Null or empty input does nothing.
	 */
	private void _addAttachmentsToTicket( EOEditingContext ec, NSArray<TicketAttachment> attachments, JobTicket aTicket, Tech currentTech, TechNote noteToAddTo ) {
		if ( !MDSUtils.isEmptyOrNullArray( attachments ) ) {
			for ( TicketAttachment aTicketAttachment: attachments ) {
				// If note is not null, the attachment is also linked to the tech note so that it shows up with the tech note.
				_logger.debug( "TicketBulkAction._addAttachmentsToTicket(): Adding attachment '" + aTicketAttachment.fileName() + "' to ticket " + aTicket.jobTicketId() + " (which is in ec: " + aTicket.editingContext() + ")..." );
				TicketAttachment newAttachment = new TicketAttachment();
				ec.insertObject( newAttachment );
				newAttachment.setUploadDate( new NSTimestamp() );
				newAttachment.setFileData( aTicketAttachment.fileData() );
				newAttachment.setFileName( aTicketAttachment.fileName() );
				newAttachment.addObjectToBothSidesOfRelationshipWithKey( aTicket, "jobticket" );
				
				if ( noteToAddTo != null ) {
					// When a note is given, the copy is also linked to it, so the attachment
					// appears with that note as well as on the ticket.
					newAttachment.addObjectToBothSidesOfRelationshipWithKey( noteToAddTo, "techNote" );					
				}
				
				// One history entry per copied attachment, written in addition to the one for the
				// whole action.
				aTicket.createHistoryEntry( ec, "Attached " + newAttachment.fileName(), currentTech );
			}
		}
	}
	
	private void _addParentToTicket( EOEditingContext ec, JobTicket aTicket, Tech currTech ) {
		// Service requests are linked to the parent and have their isHot value set to
		// JobTicket.INCIDENT. Incidents have any existing parent unlinked before the new one is
		// linked. Problem tickets are only logged. Other kinds are left unchanged.
		if ( aTicket.isServiceRequest() ) {
			aTicket.addObjectToBothSidesOfRelationshipWithKey( this.parent(), "parent" );
			aTicket.setIsHot( JobTicket.INCIDENT );
		}
		else if (aTicket.isIncident()) {
			aTicket.removeObjectFromBothSidesOfRelationshipWithKey( aTicket.parent(), "parent" );
			aTicket.addObjectToBothSidesOfRelationshipWithKey( this.parent(), "parent" );
		}
		else if (aTicket.isProblem()) {
			_logger.info( "Can't link a problem ticket to another problem" );
		}
	}
	
	/**
	 * Value 1 changes three behaviours: the first tech note is reused, a failed save is not
	 * reverted, and the history label reads "Quick Ticket".
	 */
	public Number isQuickTicket() {
		return (Number)storedValueForKey( "isQuickTicket" );
	}
	public void setIsQuickTicket( Number value ) {
		takeStoredValueForKey( value, "isQuickTicket" );
	}
	
	public Number assignCurrentTech() {
		// A null stored value reads as 0, so callers comparing with Integer 1 never see null.
		return (Number)storedValueForKey( "assignCurrentTech" ) == null ? new Integer( 0 ) : (Number)storedValueForKey( "assignCurrentTech" );
	}
	public void setAssignCurrentTech( Number value ) {
		takeStoredValueForKey( value, "assignCurrentTech" );
	}

	
	/**
	 * Subject and question text are applied only when non-empty. See modifiedAttributes.
	 */
	public String subject() {
		return (String)storedValueForKey( "subject" );
	}
	public void setSubject( String value ) {
		takeStoredValueForKey( value, "subject" );
	}

	
	public String questionText() {
		return (String)storedValueForKey( "questionText" );
	}
	public void setQuestionText( String value ) {
		takeStoredValueForKey( value, "questionText" );
	}

	
	/**
	 * Bcc flag and address list written onto tickets when sendEmailPreference is CHANGE_PREFS.
	 */
	public Number sendBccEmail() {
		return (Number)storedValueForKey( "sendBccEmail" );
	}
	public void setSendBccEmail( Number value ) {
		takeStoredValueForKey( value, "sendBccEmail" );
	}
	public void setBccAddresses( String value ) {
		takeStoredValueForKey( value, "bccAddresses" );
	}
	public String bccAddresses() {
		return (String)storedValueForKey( "bccAddresses" );
	}


	public Number sendLevelTechEmail() {
		return (Number)storedValueForKey( "sendLevelTechEmail" );
	}
	public void setSendLevelTechEmail( Number value ) {
		takeStoredValueForKey( value, "sendLevelTechEmail" );
	}
	
	
	public Number sendGroupMgrEmail() {
		return (Number)storedValueForKey( "sendGroupMgrEmail" );
	}
	public void setSendGroupMgrEmail( Number value ) {
		takeStoredValueForKey( value, "sendGroupMgrEmail" );
	}
	
	/**
	 * Override flags and addresses for group managers, Bcc and level techs. Like the others above,
	 * they feed only emailRecipientsOverride().
	 */
	public Number sendGroupMgrEmailOverride() {
		return (Number)storedValueForKey( "sendGroupMgrEmailOverride" );
	}
	public void setSendGroupMgrEmailOverride( Number value ) {
		takeStoredValueForKey( value, "sendGroupMgrEmailOverride" );
	}
	
	
	public Number sendBccEmailOverride() {
		return (Number)storedValueForKey( "sendBccEmailOverride" );
	}
	public void setSendBccEmailOverride( Number value ) {
		takeStoredValueForKey( value, "sendBccEmailOverride" );
	}
	public void setBccAddressesOverride( String value ) {
		takeStoredValueForKey( value, "bccAddressesOverride" );
	}
	public String bccAddressesOverride() {
		return (String)storedValueForKey( "bccAddressesOverride" );
	}
	


	public Number sendLevelTechEmailOverride() {
		return (Number)storedValueForKey( "sendLevelTechEmailOverride" );
	}
	public void setSendLevelTechEmailOverride( Number value ) {
		takeStoredValueForKey( value, "sendLevelTechEmailOverride" );
	}
	
	
	/**
	 * Returns "Quick Ticket" for Quick Ticket, "Bulk Action" for Bulk Action.
	 */
	public String actionType() {
		// Used as the label in the history entry written for each ticket.
		return new Integer( 1 ).equals( this.isQuickTicket() ) ? "Quick Ticket" : "Bulk Action";
	}
}
