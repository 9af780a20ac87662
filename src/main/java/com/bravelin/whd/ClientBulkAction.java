/*
 * Holds one saved bulk action for help-desk clients and applies it to many clients at once, with
 * each attribute it stores being either a value to copy onto every client or null or NO_CHANGE for
 * "leave as is". modifiedAttributes() turns the set fields into a list of keys, and
 * applyChangesToObjects() walks the chosen clients in order, copying those keys, validating and
 * saving each client through ClientModificationHandler, and optionally resetting passwords. The
 * delete flag switches the run to a delete path instead. descriptionOfChanges() builds a readable
 * summary from the same fields. Both run paths report progress through MDSProgressStatus, honour a
 * stop flag before each client, and write their success, warning and error lists into the caller's
 * DialogMessage even when the run is aborted.
 */
package com.bravelin.whd;

import com.bravelin.util.ClientModificationHandler;
import com.bravelin.util.DialogMessage;
import com.bravelin.util.DictionaryDataAttributeUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.util.HelpdeskPasswordGenerator;
import com.bravelin.whd.util.helper.NumberHelper;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import er.extensions.eof.ERXQ;

import java.text.Format;
import java.util.Enumeration;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

@SuppressWarnings("unchecked")
public class ClientBulkAction extends MDSGenericRecord implements BulkAction {
    private static final Logger _logger = LoggerUtils.getLogger(ClientBulkAction.class);

    
    /**
     * Runs the superclass validation first, then asks DictionaryDataAttributeUtils to update the
     * stored "customFields" data from the "customFieldsDict" values, using this instance's
     * snapshot cache.
     */
    public void validateForSave() {
        super.validateForSave();
        DictionaryDataAttributeUtils.updateDictionaryData(this, "customFields", "customFieldsDict", _dataSnapshots);
    }
    
    /**
     * Drops the cached custom-field dictionary after a snapshot refresh, so the next
     * customFieldsDict() call rebuilds it from the refreshed stored data.
     */
    public void updateFromSnapshot(NSDictionary snapshot) {
        super.updateFromSnapshot(snapshot);
        _customFieldsDict = null;
    }
    
    
    /**
     * Values stored in passwordResetAttribute; they are compared with equals, so a stored Number
     * only matches when it is an Integer with the same value.
     */
    public static final Number NO_PASSWORD_RESET = new Integer(0);
    public static final Number AUTOMATIC_PASSWORD_RESET = new Integer(1);
    public static final Number MANUAL_PASSWORD_RESET = new Integer(2);
    
    // attribute accessors
    public Number allTechs() { return (Number)storedValueForKey ("allTechs"); }
    public void setAllTechs (Number value) { takeStoredValueForKey (value, "allTechs"); }

    public Number isForOneTimeUse() { return (Number)storedValueForKey ("isForOneTimeUse"); }
    public void setIsForOneTimeUse (Number value) { takeStoredValueForKey (value, "isForOneTimeUse"); }

    /**
     * True only when allTechs holds the Integer 1; null, 0 or any other value means not shared.
     */
    public boolean isShared() {
        return new Integer(1).equals(allTechs());
    }

    public String name() { return (String)storedValueForKey ("name"); }
    /**
     * Marks shared actions in a dropdown, e.g. a shared action named "Reset" shows as "Reset*".
     */
    public String nameForDropdown() {
    	if (isShared()) {
    		return name() + '*';
    	}
    	return name();
    }
    public void setName (String value) { takeStoredValueForKey (value, "name"); }

    // relationship accessors

    public Tech bulkActionCreator() {
        return (Tech)storedValueForKey("bulkActionCreator");
    }

    public void setBulkActionCreator(Tech value) {
        takeStoredValueForKey(value, "bulkActionCreator");
    }

    public Subscriber subscriber() {
        return (Subscriber)storedValueForKey("subscriber");
    }

    public void setSubscriber(Subscriber value) {
        takeStoredValueForKey(value, "subscriber");
    }

    /**
     * When this holds Integer 1, running the action deletes the clients and the description
     * reports only the deletion, ignoring every other field.
     */
    public Number deleteClient() { return (Number)storedValueForKey ("deleteClient"); }
    public void setDeleteClient (Number value) { takeStoredValueForKey (value, "deleteClient"); }

    public String address() { return (String)storedValueForKey ("address"); }
    public void setAddress (String value) { takeStoredValueForKey (value, "address"); }

    public String city() { return (String)storedValueForKey ("city"); }
    public void setCity (String value) { takeStoredValueForKey (value, "city"); }

    public String state() { return (String)storedValueForKey ("state"); }
    public void setState (String value) { takeStoredValueForKey (value, "state"); }

    public String zip() { return (String)storedValueForKey ("zip"); }
    public void setZip (String value) { takeStoredValueForKey (value, "zip"); }

    public String phone() { return (String)storedValueForKey ("phone"); }
    public void setPhone (String value) { takeStoredValueForKey (value, "phone"); }

    public String phone2() { return (String)storedValueForKey ("phone2"); }
    public void setPhone2 (String value) { takeStoredValueForKey (value, "phone2"); }

    /**
     * Integer 1 makes _resetClientPassword ask for the reset email to be sent; any other value,
     * null included, sends false.
     */
    public Number sendClientPasswordResetEmail() { return (Number)storedValueForKey ("sendClientPasswordResetEmail"); }
    public void setSendClientPasswordResetEmail (Number value) { takeStoredValueForKey (value, "sendClientPasswordResetEmail"); }

    public Number passwordResetAttribute() { return (Number)storedValueForKey ("passwordResetAttribute"); }
    public void setPasswordResetAttribute (Number value) { takeStoredValueForKey (value, "passwordResetAttribute"); }

    /**
     * Read only by the password reset and the description, and only when passwordResetAttribute is
     * MANUAL_PASSWORD_RESET; it is not in modifiedAttributes, so it is never copied onto clients
     * as a plain attribute.
     */
    public String password() { return (String)storedValueForKey ("password"); }
    public void setPassword (String value) { takeStoredValueForKey (value, "password"); }

    public Location location() { return (Location)storedValueForKey ("location"); }
    public void setLocation (Location value) { takeStoredValueForKey (value, "location"); }

    public Room room() { return (Room)storedValueForKey ("room"); }
    public void setRoom (Room value) { takeStoredValueForKey (value, "room"); }

    public Department department() {
        return (Department) storedValueForKey("department");
    }

    public void setDepartment(Department value) {
        takeStoredValueForKey(value, "department");
    }

    /**
     * Rooms to add to each client as secondary rooms; a non-empty list puts "secondaryRooms" into
     * modifiedAttributes.
     */
    public NSArray secondaryRooms() { return (NSArray)storedValueForKey ("secondaryRooms"); }
    public void setSecondaryRooms (NSArray value) { takeStoredValueForKey (value, "secondaryRooms"); }
    public void addToSecondaryRooms (Room object) { includeObjectIntoPropertyWithKey (object, "secondaryRooms"); }
    public void removeFromSecondaryRooms (Room object) { excludeObjectFromPropertyWithKey (object, "secondaryRooms"); }

    /**
     * Cache of the decoded custom-field values keyed by definition id; null means it must be
     * rebuilt on the next customFieldsDict() call.
     */
    private transient NSMutableDictionary _customFieldsDict = null;  // cached values from CFs
    /**
     * Snapshot state shared with DictionaryDataAttributeUtils by customFieldsDict() and
     * validateForSave(); transient, so it is not serialized with the object.
     */
    private transient NSMutableDictionary _dataSnapshots = new NSMutableDictionary();

    public void setCustomFieldsDict (NSMutableDictionary dict) {  _customFieldsDict = dict; }


    /**
     * Each call passes the current cache and snapshots to DictionaryDataAttributeUtils and keeps
     * whatever dictionary it returns, so callers always see the value tied to the current
     * "customFields" data.
     */
    public NSMutableDictionary customFieldsDict() {
        _customFieldsDict = DictionaryDataAttributeUtils.updatedDataDictionary
        (this, "customFields", _customFieldsDict, _dataSnapshots);
        return _customFieldsDict;
    }

    public NSData customFields() { return (NSData) storedValueForKey ("customFields"); }
    public void setCustomFields (NSData value) { takeStoredValueForKey (value, "customFields"); }


    // cabLocations
    public final static Number NO_CHANGE = Integer.valueOf(-1);
    /**
     * A null stored value reads as NO_CHANGE (-1), so -1 and unset both mean "leave the client's
     * CAB locations alone"; 1 means use the listed locations, and any other value, e.g. 0, means
     * all locations.
     */
    public Number useSpecificCabLocations() {
        Number useSpecificCabLocations = (Number) storedValueForKey ("useSpecificCabLocations");
        return (useSpecificCabLocations == null) ? NO_CHANGE : useSpecificCabLocations;
    }
    public void setUseSpecificCabLocations (Number value) { takeStoredValueForKey (value, "useSpecificCabLocations"); }
    /**
     * Candidate locations for the value 1 case; entries whose deleted flag is 1 are skipped both
     * when describing and when applying.
     */
    public NSArray<Location> cabLocations() { return (NSArray<Location>) storedObjectForKey ("cabLocations"); }
    public void setCabLocations (NSArray<Location> locations) { takeStoredValueForKey (locations, "cabLocations"); }
    public void addToCabLocations(Location location) { includeObjectIntoPropertyWithKey (location, "cabLocations"); }
    public void removeFromCabLocations(Location location) { excludeObjectFromPropertyWithKey (location, "cabLocations"); }

    // cabDepartments
    public Number useSpecificCabDepartments() {
        // Same rule as useSpecificCabLocations: null reads as NO_CHANGE, 1 means use the listed
        // departments, and any other value means all.
        Number useSpecificCabDepartments = (Number) storedValueForKey ("useSpecificCabDepartments");
        return (useSpecificCabDepartments == null) ? NO_CHANGE : useSpecificCabDepartments;
    }
    public void setUseSpecificCabDepartments (Number value) { takeStoredValueForKey (value, "useSpecificCabDepartments"); }
    public NSArray<Department> cabDepartments() { return (NSArray<Department>) storedObjectForKey ("cabDepartments"); }
    public void setCabDepartments (NSArray<Department> departments) { takeStoredValueForKey (departments, "cabDepartments"); }
    public void addToCabDepartments(Department department) { includeObjectIntoPropertyWithKey (department, "cabDepartments"); }
    public void removeFromCabDepartments(Department department) { excludeObjectFromPropertyWithKey (department, "cabDepartments"); }


    // controller action accessors

    private boolean _isNew = false;
    /**
     * Plain in-memory flags for the controller; they are not stored attributes, so they are not
     * saved and revert to false in a fresh instance.
     */
    public boolean isNew() { return _isNew; }
    public void setIsNew(boolean value) { _isNew = value; }

    private boolean _isPlaceHolderForNewBulkAction = false;
    public boolean isPlaceHolderForNewBulkAction() { return _isPlaceHolderForNewBulkAction; }
    public void setIsPlaceHolderForNewBulkAction(boolean value) { _isPlaceHolderForNewBulkAction = value; }

    /**
     * Builds the summary text by appending one entry per field that has a change, in a fixed
     * order, each entry prefixed by a literal backslash followed by n rather than a real line
     * break. Labels come from translationDict, so a missing key prints as "null". If anything
     * throws, such as a relationship without a subscriber, the partial text is discarded, a
     * warning is logged and a fixed notice is returned instead.
     */
    public String descriptionOfChanges(Preference preference, Tech currentTech, NSDictionary translationDict) {
		String changesStr = "";
		try {
			// A delete action lists nothing else, matching applyChangesToObjects, which also skips
			// every field update when deleting.
			if (new Integer(1).equals(deleteClient())) {
				changesStr += "\\n\\n  CLIENTS WILL BE DELETED";
			} else {
				// generate list of changes for inclusion in bulk action description
				Number passwordResetAttr = passwordResetAttribute();
				// AUTOMATIC shows only the preference's reset label, never a password; MANUAL
				// shows the typed password and is skipped while it is still null.
				if (AUTOMATIC_PASSWORD_RESET.equals(passwordResetAttr)) {
					changesStr += "\\n  - "
						+ translationDict.objectForKey ("lbl.password")
						+ ": [reset to " + preference.passwordResetAttributeLabel() + ']';
				} else if (MANUAL_PASSWORD_RESET.equals(passwordResetAttr)
						&& password() != null) {
					changesStr += "\\n  - "
						+ translationDict.objectForKey ("lbl.password")
						+ ": " + password();
				}
				// Integer 1 prints the inactive label; any other non-null value, e.g. 0, prints
				// the active label.
				if (inactive() != null) {
					changesStr += "\\n - "
						+ translationDict.objectForKey ("lbl.accountStatus")
						+ ": ";
					changesStr += new Integer(1).equals(inactive()) ?
							translationDict.objectForKey ("lbl.inactive")
							: translationDict.objectForKey ("lbl.active");
				}
				if (phone() != null) {
					changesStr += "\\n  - "
						+ translationDict.objectForKey ("lbl.phone")
						+ ": " + phone();
				}
				if (phone2() != null) {
					changesStr += "\\n  - "
						+ translationDict.objectForKey ("lbl.phone2")
						+ ": " + phone2();
				}
				// Only the values 0 and 1 produce an entry, and the yes/no text follows
				// blockWhdEmailToClientBoolean, so 1 prints yes and 0 prints no.
				if (NumberUtils.INTEGER_ONE.equals(blockWhdEmailToClient())
						|| NumberUtils.INTEGER_ZERO.equals(blockWhdEmailToClient())) {
					changesStr += "\\n  - "
						+ translationDict.objectForKey("lbl.blockWhdEmailToClient")
						+ ": " + (blockWhdEmailToClientBoolean() ? translationDict.objectForKey("lbl.yes")
								: translationDict.objectForKey("lbl.no"));
				}
				// Custom-field entries come from the preference's client definitions, so their
				// labels are not translated through translationDict.
				changesStr += _customFieldChangesToStr(preference, currentTech);
				if (location() != null) {
					changesStr += "\\n  - "
						+ translationDict.objectForKey ("lbl.location")
						+ ": " + location().locationName();
				}
				// The room entry depends on the subscriber's rooms preference, but
				// modifiedAttributes still lists "room" whenever a room is set, so the room is
				// applied even when it is not shown here.
				if (room() != null && subscriber().preference().useRoomsBoolean()) {
					changesStr += "\\n  - "
						+ translationDict.objectForKey ("lbl.room")
						+ ": " + room().roomName();
				}
				changesStr += _secondaryRoomsChangesToString();
				changesStr += _companyLocationChangesToString();
				// For NO_CHANGE nothing is printed; otherwise the label is printed, then either
				// each non-deleted location on its own tab-indented entry (value 1) or the "all"
				// label (any other value).
				if (!NO_CHANGE.equals(useSpecificCabLocations())) {
					changesStr += "\\n  - "
						+ translationDict.objectForKey("lbl.cabLocations") + ": ";
					if (new Integer(1).equals(useSpecificCabLocations())) {
						for (Location location: cabLocations()) {
							if (!NumberHelper.booleanValue(location.deleted())) {
								changesStr += "\\n\\t" + location.locationName();
							}
						}
					} else {
						changesStr += translationDict.objectForKey("lbl.all");
					}
				}
				if (department() != null) {
					changesStr += "\\n  - "
						+ translationDict.objectForKey ("lbl.department")
						+ ": " + department().name();
				}
				// Departments follow the same three-way rule as CAB locations above.
				if (!NO_CHANGE.equals(useSpecificCabDepartments())) {
					changesStr += "\\n  - "
						+ translationDict.objectForKey("lbl.cabDepartments") + ": ";
					if (new Integer(1).equals(useSpecificCabDepartments())) {
						for (Department dept: cabDepartments()) {
							if (!NumberHelper.booleanValue(dept.deleted())) {
								changesStr += "\\n\\t" + dept.name();
							}
						}
					} else {
						changesStr += translationDict.objectForKey("lbl.all");
					}
				}
				if (address() != null) {
					changesStr += "\\n  - "
						+ translationDict.objectForKey ("lbl.address")
						+ ": " + address();
				}
				if (city() != null) {
					changesStr += "\\n  - "
						+ translationDict.objectForKey ("lbl.city")
						+ ": " + city();
				}
				if (state() != null) {
					changesStr += "\\n  - "
						+ translationDict.objectForKey ("lbl.state")
						+ ": " + state();
				}
				if (zip() != null) {
					changesStr += "\\n  - "
						+ translationDict.objectForKey ("lbl.zip")
						+ ": " + zip();
				}
			}
		} catch (Exception e) {
			_logger.warn("Unable to build description of bulk action due to "
					+ "the following error:", e);
			// This fixed text replaces everything built so far, so a failure anywhere in the
			// summary yields only this notice.
			changesStr = "\\n\\n  [Unable to obtain description of bulk action "
				+ "- see log for details]";
		}
		return changesStr;
    }

    /**
     * Lists one entry for each client custom-field definition that has a value in this action's
     * dictionary; definitions without a value are skipped entirely.
     */
    public String _customFieldChangesToStr(Preference preference, Tech currentTech) {
        String changesStr = "";
        NSDictionary customFieldsDict = customFieldsDict();

        // iterate through all client custom fields to see if there are any changes
        for (CustomFieldDefinition aDef : preference.customFieldDefinitionAccessors().clientDefsAccessor().definitions()) {
            // Values are keyed by the definition id, the same key _applyCustomFieldChangesToClient
            // uses when copying them onto clients.
            Object customFieldValue = customFieldsDict.objectForKey(aDef.id());
            if (customFieldValue != null) {
                // Editable fields show the value through the definition's formatter in the current
                // tech's time zone; other fields show a placeholder, so values hidden from this
                // tech are not printed.
                if (aDef.isEditableForUser(currentTech)) {
                    Format valueFormatter = aDef.valueFormatter(currentTech.timeZoneProvider());
                    String formattedValue = (customFieldValue == null) ? "null" : valueFormatter.format(customFieldValue);
                    changesStr += "\\n  - " + aDef.label() + ": " + formattedValue;
                } else {
                    changesStr += "\\n  - " + aDef.label() + ": [not editable by techs]";
                }
            }
        }

        return changesStr;
    }

    /**
     * Each room is printed with its location in parentheses, which needs every listed room to have
     * a location.
     */
    private String _secondaryRoomsChangesToString() {
        String changesStr = "";
        NSArray secondaryRooms = secondaryRooms();
        if (!MDSUtils.isEmptyOrNullArray(secondaryRooms)) {
            changesStr += "\\n  - The following secondary rooms will be added:";
            Enumeration roomEnum = secondaryRooms.objectEnumerator();
            while (roomEnum.hasMoreElements()) {
                Room aRoom = (Room) roomEnum.nextElement();
                changesStr += "\\n         " + aRoom.roomName()
                    + " (" + aRoom.location().locationName() + ')';
            }
        }
        return changesStr;
    }

    /**
     * Lists the company locations this action will add to each client; an empty or null list
     * yields an empty string.
     */
    private String _companyLocationChangesToString() {
        String changesStr = "";
        NSArray companyLocations = companyLocations();
        if (!MDSUtils.isEmptyOrNullArray(companyLocations())) {
            changesStr += "\\n  - The following secondary locations will be added:";
            Enumeration locationEnum = companyLocations.objectEnumerator();
            while (locationEnum.hasMoreElements()) {
                Location aLocation = (Location) locationEnum.nextElement();
                changesStr += "\\n         " + aLocation.locationName();
            }
        }
        return changesStr;
    }

    /**
     * The returned keys drive _applyChangesFromBulkActionToClient: a key is listed when its value
     * is non-null, or for the CAB settings when it is not NO_CHANGE, or for the two lists when
     * they are non-empty. The order of the checks is the order in which changes are applied to
     * each client. Password, name, deleteClient and the reset settings are never listed.
     */
    public NSArray modifiedAttributes() {
        NSMutableArray modifiedAttributes = new NSMutableArray();
        if (inactive() != null) {
            modifiedAttributes.addObject("inactive");
        }
        if (address() != null) {
            modifiedAttributes.addObject("address");
        }
        if (city() != null) {
            modifiedAttributes.addObject("city");
        }
        if (state() != null) {
            modifiedAttributes.addObject("state");
        }
        if (zip() != null) {
            modifiedAttributes.addObject("zip");
        }
        if (phone() != null) {
            modifiedAttributes.addObject("phone");
        }
        if (phone2() != null) {
            modifiedAttributes.addObject("phone2");
        }
        if (blockWhdEmailToClient() != null) {
            modifiedAttributes.addObject("blockWhdEmailToClient");
        }
        if (customFields() != null) {
            modifiedAttributes.addObject("customFields");
        }
        if (location() != null) {
            modifiedAttributes.addObject("location");
        }
        // CAB locations are listed whenever the setting differs from NO_CHANGE, even when the
        // location list is empty, so "all" (e.g. 0) still updates clients.
        if (!NO_CHANGE.equals(useSpecificCabLocations())) {
            modifiedAttributes.addObject("cabLocations");
        }
        if (room() != null) {
            modifiedAttributes.addObject("room");
        }
        if (department() != null) {
            modifiedAttributes.addObject("department");
        }
        if (!NO_CHANGE.equals(useSpecificCabDepartments())) {
            modifiedAttributes.addObject("cabDepartments");
        }
        if (!MDSUtils.isEmptyOrNullArray(secondaryRooms())) {
            modifiedAttributes.addObject("secondaryRooms");
        }
        // Any non-null value, 0 included, is copied onto clients, so 0 actively sets the client
        // value rather than leaving it.
        if (allowedToUpdateAnyTicket() != null) {
        	modifiedAttributes.addObject("allowedToUpdateAnyTicket");
        }
        if (company() != null){
        	modifiedAttributes.addObject("company");
        }
        if (!MDSUtils.isEmptyOrNullArray(companyLocations())){
        	modifiedAttributes.addObject("companyLocations");
        }
        return modifiedAttributes;
    }

    /**
     * Entry point for running the action: it resets the caller's progress counters and message,
     * then takes the delete path or the update path for every client in clientsForBulkAction.
     */
    public void applyChangesToObjects (EOEditingContext ec, DialogMessage dialogMessageObject, MDSProgressStatus progressStatus, NSArray clientsForBulkAction, Tech localCurrentTech, Preference localPreference, NSDictionary translationDict, NSDictionary flags) 
        throws BulkActionAbortedException {
		// Callers may pass no progress object; a local one is created so the shared counting code
		// below never meets null.
		if (progressStatus == null) {
			progressStatus = new MDSProgressStatus();
		}

		dialogMessageObject.clearMessage();
		// stopCount is the total client count, so callers can show progress as currentCount of
		// stopCount.
		progressStatus.currentCount = 0;
		progressStatus.stopCount = clientsForBulkAction.count();

		if (new Integer(1).equals(deleteClient())) {
			_deleteClients(ec, dialogMessageObject, progressStatus,
					clientsForBulkAction, localCurrentTech, flags);
		} else {
			_applyChangesToClients(ec, dialogMessageObject, progressStatus,
					clientsForBulkAction, localCurrentTech, localPreference, 
					translationDict, flags);
		}
	}

	/**
	 * Deletes each client through ClientModificationHandler, counting each attempt and collecting
	 * names of deleted clients and per-client error texts. A failure on one client does not stop
	 * the loop; only the stop flag does.
	 */
	private void _deleteClients(EOEditingContext ec,
			DialogMessage dialogMessageObject, MDSProgressStatus progressStatus,
			NSArray clientsForBulkAction, Tech localCurrentTech, NSDictionary flags) 
		throws BulkActionAbortedException {
		NSMutableArray successfulDeletions = new NSMutableArray();
		NSMutableArray errorStrings = new NSMutableArray();
		String msg;
		int clientsCount = clientsForBulkAction.count();
		// are we operating in demo mode?
		boolean demoMode = !Boolean.FALSE.equals(flags.objectForKey("demoModeFlag"));

		// take action for each client
		try {
			// demoMode above is true unless the "demoModeFlag" entry is exactly Boolean.FALSE, so
			// a missing flag counts as demo mode.
			Enumeration clientsEnum = clientsForBulkAction.objectEnumerator();
			while (clientsEnum.hasMoreElements()) {
				Client aClient = (Client) clientsEnum.nextElement();

				// check if the stopFlag has been set indicating we should terminate this operation
				if (Boolean.TRUE.equals(flags.objectForKey("stopFlag"))) {
					// The stop flag is read before each client, so clients already handled stay
					// deleted and the abort message reports how many were processed.
					msg = "Bulk deletion of clients terminated after " 
						+ progressStatus.currentCount + " clients."
						+ " Termination occurred before attempting to delete " 
						+ aClient.displayName() + ".";
					throw new BulkActionAbortedException(msg);
				}

				// update status string
				progressStatus.currentCount++;
				// The count is raised before the attempt, so it counts attempts, e.g. 2 of 5 while
				// the second client is being deleted.
				progressStatus.setStatusString("Deleting " + progressStatus.currentCount
						+ " of " + clientsCount + " clients...");

				ClientModificationHandler clientModificationHandler = 
					new ClientModificationHandler(ec, aClient, localCurrentTech, demoMode);

				// Both the handler's own deletion exception and any other exception are caught, so
				// one failing client is recorded and the loop moves on.
				try {
					clientModificationHandler.deleteClient();
					successfulDeletions.addObject(aClient.displayName());
				} catch (ClientModificationHandler.ErrorWhileDeletingClientException e) {
					errorStrings.addObject(aClient.displayName() + ":<br>" 
							+ e.getMessage());
				} catch (Exception ex) {
					errorStrings.addObject(aClient.displayName() + ":<br>" 
							+ MDSUtils.beautifiedMessageForThrowable(ex));
				}
			}
		} finally {
			// add all messages to dialogMessageObject

			// list clients deleted successfully (message type 1)
			msg = "Clients deleted successfully:<br>";
			// Runs in finally, so results are still reported after an abort or unexpected error;
			// the success line is added even when no client was deleted.
			msg += MDSUtils.arrayToPrettyCommaSeparatedList(successfulDeletions);
			dialogMessageObject.appendMessage(msg, 1, false);

			// list errors (message type 2)
			if (!MDSUtils.isEmptyOrNullArray(errorStrings)) {
				// Errors are appended as type 2 only when at least one exists, each client's text
				// separated by a blank line.
				msg = "<br><br>Errors:<br>"
					+ errorStrings.componentsJoinedByString("<br><br>");
				dialogMessageObject.appendMessage(msg, 2, false);
			}
		}
	}

	/**
	 * Sorts one client's outcome by message type: 1 adds the name to the successes, 2 and 3 add
	 * "name:<br>message" to warnings or errors, and any other type is dropped without a trace.
	 */
	private void _updateInfoStrings(DialogMessage tempDialogMessage,
			NSMutableArray clientsSavedSuccessfully, NSMutableArray warningStrings,
			NSMutableArray errorStrings, Client aClient) {
		// message types: 1 = success, 2 = warning, 3 = error
		switch (tempDialogMessage.messageType) {
			case 1:
				clientsSavedSuccessfully.addObject(aClient.displayName());
				break;
			case 2:
				warningStrings.addObject(aClient.displayName() + ":<br>"
						+ tempDialogMessage.message);
				break;
			case 3:
				errorStrings.addObject(aClient.displayName() + ":<br>"
						+ tempDialogMessage.message);
				break;
		}
	}

	/**
	 * For each client in turn: copy the modified attributes, check required values, validate,
	 * save, then optionally reset the password and file the outcome. A ClientModificationException
	 * rolls the editing context back and records an error, then continues with the next client;
	 * other exceptions end the loop, but the finally block still reports what was collected.
	 */
	private void _applyChangesToClients(EOEditingContext ec, 
			DialogMessage dialogMessageObject, MDSProgressStatus progressStatus,
			NSArray clientsForBulkAction, Tech localCurrentTech, 
			Preference localPreference, NSDictionary translationDict, 
			NSDictionary flags) 
		throws BulkActionAbortedException {
		// used for generating lists
		NSMutableArray clientsSavedSuccessfully = new NSMutableArray();
		NSMutableArray warningStrings = new NSMutableArray();
		NSMutableArray errorStrings = new NSMutableArray();
		String msg;
		DialogMessage tempDialogMessage;
		boolean clientValidatedSuccessfully, changesAppliedSuccessfully;

		// used for looping
		Enumeration clientsEnum;

		// cache bulk action modified attributes
		NSArray modifiedAttributes = modifiedAttributes();

		// take action for each client
		int clientCount = clientsForBulkAction.count();
		Object demoModeFlag = flags.objectForKey("demoModeFlag");
		// As in _deleteClients, a missing "demoModeFlag" entry counts as demo mode.
		boolean demoMode = !Boolean.FALSE.equals(demoModeFlag);
		try {
			clientsEnum = clientsForBulkAction.objectEnumerator();
			while (clientsEnum.hasMoreElements()) {
				Client aClient = (Client) clientsEnum.nextElement();

				// check if the stopFlag has been set indicating we should terminate this operation
				if (Boolean.TRUE.equals(flags.objectForKey("stopFlag"))) {
					// Uses the singular "client" only when exactly one client was processed, e.g.
					// "terminated after 1 client." but "after 3 clients."
					msg = "Performing of bulk action '" + name()
						+ "' terminated after " + progressStatus.currentCount
						+ " client" + (progressStatus.currentCount == 1 ? "" : "s") + "."
						+ " Termination occurred before attempting to change "
						+ aClient.displayName() + ".";
					throw new BulkActionAbortedException(msg);
				}

				// update status string
				progressStatus.currentCount++;
				String status = "Applying changes to " + progressStatus.currentCount
					+ " of " + clientCount + " clients...";
				progressStatus.setStatusString(status);

				// A fresh handler per client, built on the shared editing context, so every client
				// is saved through that one context.
				ClientModificationHandler clientModificationHandler = 
					new ClientModificationHandler(ec, aClient, localCurrentTech, demoMode);

				// A fresh message per client collects errors from applying changes and validation
				// before it is sorted into the lists.
				tempDialogMessage = new DialogMessage();

				clientValidatedSuccessfully = false;
				changesAppliedSuccessfully = false;
				try {
					_applyChangesFromBulkActionToClient(ec, modifiedAttributes, 
							aClient, tempDialogMessage, localCurrentTech);

					// now make sure all necessary data is present for this Client
					clientModificationHandler.checkForRequiredValues(translationDict);

					// validate Client information
					if (clientModificationHandler.isErrorWhileValidatingClient(tempDialogMessage, 
								translationDict)) {
						// A validation failure is turned into the same exception type as a save
						// failure, so both reach the one catch block below.
						throw new ClientModificationHandler.ClientModificationException(tempDialogMessage.message);
					} else {
						clientValidatedSuccessfully = true;

						// save changes to Client
						clientModificationHandler.saveChanges();
						// clientValidatedSuccessfully is set before saveChanges runs, so the
						// password reset below depends on validation passing, not on the save
						// succeeding.
						changesAppliedSuccessfully = true;
					}
				} catch (ClientModificationHandler.ClientModificationException e) {
					msg = "Error while attempting to save " 
						+ aClient.displayName() + ": ";
					_logger.error(msg, e);
					errorStrings.addObject(
							aClient.displayName() + ":<br>" + e.getMessage());
					// Revert discards this client's unsaved changes in the shared context so they
					// are not saved with the next client; the null message keeps the outcome from
					// being filed twice, since the error is already in errorStrings.
					ec.revert();
					tempDialogMessage = null;
				}

				// reset password if specified
				if (clientValidatedSuccessfully &&
						passwordResetAttribute() != null
						// password reset means something other than NO_PASSWORD_RESET
						&& !NO_PASSWORD_RESET.equals(passwordResetAttribute())) {
					// The reset gets its own new message, replacing the earlier one, so when a
					// reset runs, the outcome filed for this client is the reset's result.
					tempDialogMessage = new DialogMessage();
					_resetClientPassword(aClient, localPreference, clientModificationHandler,
							tempDialogMessage);
				}

				// update group messages with new info
				if (tempDialogMessage != null) {
					// Files the per-client outcome by message type; a null message means the error
					// was already recorded in the catch block.
					_updateInfoStrings(tempDialogMessage, clientsSavedSuccessfully, 
									warningStrings, errorStrings, aClient);
				}
			}
		} finally {
			// add all messages to dialogMessageObject
			_addAllMessagesToDialogMessage(clientsSavedSuccessfully, warningStrings,
					errorStrings, dialogMessageObject);
		}
	}

	/**
	 * Joins the collected lists into one message: successes first, then errors, then warnings,
	 * separated by blank lines. The type stays 1 unless any error or warning exists, in which case
	 * it becomes 2.
	 */
	private void _addAllMessagesToDialogMessage(NSArray clientsSavedSuccessfully, 
			NSArray warningStrings, NSArray errorStrings, 
			DialogMessage dialogMessageObject) {
		NSMutableArray allMessages = new NSMutableArray();
		String msg;
		// 1 = success, 2 = warning
		int messageType = 1;

		// list clients saved (or modified) successfully
		if (!MDSUtils.isEmptyOrNullArray(clientsSavedSuccessfully)) {
			// One name gets its own sentence, more than 20 collapse to a count, e.g. 25 names give
			// "25 clients saved successfully.", and 2 to 20 are listed.
			if (clientsSavedSuccessfully.count() == 1) {
				allMessages.addObject("Client "
						+ clientsSavedSuccessfully.objectAtIndex(0)
						+ " saved successfully.");
			} else if (clientsSavedSuccessfully.count() > 20) {
				allMessages.addObject(clientsSavedSuccessfully.count()
						+ " clients saved successfully.");
			} else {
				msg = "Clients saved successfully:<br>";
				msg += MDSUtils.arrayToPrettyCommaSeparatedList(clientsSavedSuccessfully);
				allMessages.addObject(msg);
			}
		}

		// list errors
		if (!MDSUtils.isEmptyOrNullArray(errorStrings)) {
			messageType = 2;
			msg = "Errors:<br>"
				+ errorStrings.componentsJoinedByString("<br><br>");
			allMessages.addObject(msg);
		}

		// list warnings
		if (!MDSUtils.isEmptyOrNullArray(warningStrings)) {
			messageType = 2;
			msg = "Warnings:<br>"
				+ warningStrings.componentsJoinedByString("<br><br>");
			// With all three lists empty, an empty string is still appended with type 1.
			allMessages.addObject(msg);
		}

		// set dialogMessageObject message
		dialogMessageObject.appendMessage(
				allMessages.componentsJoinedByString("<br><br>"), messageType, false);
	}

	/**
	 * Applies each modified key in list order. Lists and custom fields use special handling; every
	 * other key is read from this action and written onto the client under the same key, so each
	 * plain key must exist as a property on both objects.
	 */
	private void _applyChangesFromBulkActionToClient(EOEditingContext ec,
			NSArray modifiedAttributes, Client aClient, 
			DialogMessage tempDialogMessage, Tech currentTech) {
		Enumeration changesEnum = modifiedAttributes.objectEnumerator();
		while (changesEnum.hasMoreElements()) {
			String aModifiedAttribute = (String) changesEnum.nextElement();
			// Secondary rooms are added to the client's existing ones rather than replacing them.
			if ("secondaryRooms".equals(aModifiedAttribute)) {	// secondary rooms are handled differently from other properties
				_addSecondaryRoomsToClient(ec, aClient, tempDialogMessage);
			} else if ("customFields".equals(aModifiedAttribute)) {
				_applyCustomFieldChangesToClient(aClient, currentTech);
			} else if ("cabLocations".equals(aModifiedAttribute)) {
				// The client gets the same setting value; with 1 its CAB locations are replaced by
				// the non-deleted listed ones, otherwise they are cleared, e.g. value 0 with three
				// listed locations still leaves the client with an empty list.
				aClient.setUseSpecificCabLocations(useSpecificCabLocations());
				if (new Integer(1).equals(useSpecificCabLocations())) {
					NSArray<Location> locationsToAdd = ERXQ.filtered(cabLocations(),
							ERXQ.not(ERXQ.equals(
									"deleted", Integer.valueOf(1))));
					aClient.setCabLocations(locationsToAdd);
				} else {
					aClient.setCabLocations(new NSArray<Location>());
				}
			} else if ("cabDepartments".equals(aModifiedAttribute)) {
				aClient.setUseSpecificCabDepartments(useSpecificCabDepartments());
				if (new Integer(1).equals(useSpecificCabDepartments())) {
					NSArray<Department> deptsToAdd = ERXQ.filtered(cabDepartments(),
							ERXQ.not(ERXQ.equals(
									"deleted", Integer.valueOf(1))));
					aClient.setCabDepartments(deptsToAdd);
				} else {
					aClient.setCabDepartments(new NSArray<Department>());
				}
			} else if ("companyLocations".equals(aModifiedAttribute)) {
				_addCompanyLocationsToClient(ec, aClient, tempDialogMessage);
			} else {			// all regular properties
				// Values are read through key-value coding, so this covers any non-null attribute
				// listed by modifiedAttributes, such as inactive, phone, location, room or
				// company.
				Object value = valueForKey(aModifiedAttribute);
				// make sure that the value belongs to the given editing context
				if (value instanceof EOEnterpriseObject) {
					// Related objects are moved into the client's editing context first, because a
					// relationship cannot point to an object from another context.
					value = MDSUtils.localInstanceOfObject(ec, (EOEnterpriseObject)value);
				}
				aClient.takeValueForKey(value, aModifiedAttribute);
			}
		}
	}

	/**
	 * Copies each value from this action's custom-field dictionary onto the client's matching
	 * writable field; fields with no value here keep their current client value.
	 */
	private void _applyCustomFieldChangesToClient(Client aClient, Tech currentTech) {
		NSDictionary customFieldsDict = customFieldsDict();

		for (CustomField aClientCustomField :
			aClient.customFieldHandler().writableCustomFieldsFilteredForUser(currentTech)) {
			// Matched by definition id, the same key used when the summary is built.
			Object bulkActionCF = customFieldsDict.objectForKey(aClientCustomField.definition().id());

			// Editability is checked again per definition even though the list is already filtered
			// for the user, so only fields passing both checks are written.
			if (bulkActionCF != null && aClientCustomField.definition().isEditableForUser(currentTech)) {
				aClientCustomField.setValue(bulkActionCF);
			}
		}
	}

	/**
	 * Adds every listed room to the client as a secondary room, in the client's editing context
	 * and on both sides of the relationship.
	 */
	private void _addSecondaryRoomsToClient(EOEditingContext ec, Client aClient, DialogMessage tempDialogMessage) {
		Enumeration roomEnum = secondaryRooms().objectEnumerator();
		while (roomEnum.hasMoreElements()) {
			Room aRoom = (Room) roomEnum.nextElement();
			// A room equal to the client's primary room is skipped with an error on this client's
			// message; the remaining rooms are still added.
			if (aClient.room() != null && MDSUtils.eoEqualsEo(aClient.room(), aRoom)) {
				tempDialogMessage.appendErrorMessage(
						"A secondary room cannot duplicate the primary room.");
			} else {
				aClient.addObjectToBothSidesOfRelationshipWithKey(
						MDSUtils.localInstanceOfObject(ec, aRoom),
						"secondaryRooms");
			}
		}
	}

	/**
	 * Adds each company location to the client's "secondaryLocations", skipping with an error any
	 * that equals the client's primary location.
	 */
	private void _addCompanyLocationsToClient(EOEditingContext ec, Client aClient, DialogMessage tempDialogMessage) {
		Enumeration locationEnum = companyLocations().objectEnumerator();
		while (locationEnum.hasMoreElements()) {
			Location aLocation = (Location)locationEnum.nextElement();
			if (aClient.location() != null && MDSUtils.eoEqualsEo(aClient.location(), aLocation)) {
				tempDialogMessage.appendErrorMessage(
						"A secondary location cannot duplicate the primary location.");
			} else {
				aClient.addObjectToBothSidesOfRelationshipWithKey(
						MDSUtils.localInstanceOfObject(ec, aLocation),
						"secondaryLocations");
			}
		}
	}

	/**
	 * Chooses the new password, then hands it to the handler together with the email choice;
	 * outcomes go to tempDialogMessage.
	 */
	private void _resetClientPassword(Client aClient, Preference localPreference,
			ClientModificationHandler clientModificationHandler,
			DialogMessage tempDialogMessage) {
		String newPassword = password();
		Number resetAttr = passwordResetAttribute();
		// MANUAL uses the typed password and stops with an error when it is null or empty, so no
		// reset is attempted; any other non-zero value generates a password for this client from
		// the preference.
		if (MANUAL_PASSWORD_RESET.equals(resetAttr)) {
			if (MDSUtils.isEmptyOrNullString(newPassword)) {
				tempDialogMessage.appendErrorMessage(
						"Cannot reset password to an empty value.");
				return;
			}
		} else {
			newPassword = HelpdeskPasswordGenerator.passwordForUserAndPreference(
					aClient, localPreference);
		}

		// The email is requested only when sendClientPasswordResetEmail holds Integer 1.
		clientModificationHandler.resetPasswordTo(newPassword,
				new Integer(1).equals(sendClientPasswordResetEmail()),
				localPreference, tempDialogMessage);
	}

	/**
	 * Null means "leave the client's status alone"; any non-null value is copied onto each client.
	 */
	public Number inactive() {
		return (Number) storedValueForKey("inactive");
	}

	public void setInactive(Number value) {
		takeStoredValueForKey(value, "inactive");
	}
	
	/**
	 * Null means no change; any non-null value, including values other than 0 and 1, is copied
	 * onto clients, but only 0 and 1 appear in the summary.
	 */
	public Number blockWhdEmailToClient() {
		return (Number) storedObjectForKey("blockWhdEmailToClient");
	}
	
	/**
	 * @return true if blockWhdEmailToClient equals 1
	 */
	public boolean blockWhdEmailToClientBoolean() {
		return NumberUtils.INTEGER_ONE.equals(blockWhdEmailToClient());
	}
	
	public void setBlockWhdEmailToClient(Number value) {
		takeStoredValueForKey(value, "blockWhdEmailToClient");
	}
	
	/**
	 * True only for the Integer 1; null, 0 and other values all read as false.
	 */
	public boolean allowedToUpdateAnyTicketBoolean(){
		return NumberUtils.INTEGER_ONE.equals(allowedToUpdateAnyTicket());
	}
	
	public Number allowedToUpdateAnyTicket(){
		return (Number) storedObjectForKey("allowedToUpdateAnyTicket");
	}
	
	
	public void setAllowedToUpdateAnyTicket(Number value) {
		takeStoredValueForKey(value, "allowedToUpdateAnyTicket");
	}
					
	/**
	 * Locations added to each client's secondary locations; a non-empty list puts
	 * "companyLocations" into modifiedAttributes.
	 */
	public NSArray<Location> companyLocations() {
		return (NSArray<Location>) storedObjectForKey("companyLocations");
	}
	public void setCompanyLocations(NSArray<Location> locations) {
		takeStoredValueForKey(locations, "companyLocations");		
	}

	public void addToCompanyLocations(Location location) {
		includeObjectIntoPropertyWithKey(location, "companyLocations");		
	}
				
	public void removeFromCompanyLocations(Location location) {		
		excludeObjectFromPropertyWithKey(location, "companyLocations");		
	}

	/**
	 * A non-null company is copied onto each client through the generic key-value branch, after
	 * being moved into the client's editing context.
	 */
	public Company company() {
		return (Company) storedObjectForKey("company");
	}
	public void setCompany(Company value) {
		takeStoredValueForKey(value, "company");
	}
}
