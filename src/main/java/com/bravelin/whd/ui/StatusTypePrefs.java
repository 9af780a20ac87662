package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.Preference;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.bravelin.whd.StatusType;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOObjectNotAvailableException;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

public class StatusTypePrefs extends DetailComponent {

    static protected Logger _logger = LoggerUtils.getLogger(StatusTypePrefs.class);

    /*------------------------------------------------------------
    |   Bindings
    ------------------------------------------------------------*/
    public StatusType aStatusTypeToEdit;
    public StatusType aStatusType;                  // iterator for dgStatusTypeLoop
    public boolean showEditor; // Use to hide the empty table cell row when there's no selected object.

    public Number aDisplayOrder;

    public boolean showReminderOption;
    public boolean showCountTimeOption;

    public NSMutableArray reopenStatusTypeList;

    public Preference aPreference;

    public CustomFieldDefinition aCustomFieldDef;           // iterator

    private NSArray<CustomFieldDefinition> _customFieldDefArray;

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public StatusTypePrefs (WOContext context) {
        super(context);
    }

    /**
     * Override appendToResponse so we can fetch the list.
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {

        // The list is built only when the display group is empty, so later renders reuse the list
        // already there.
        if ( MDSUtils.isEmptyOrNullArray(listDG.allObjects()) ) {
            buildList("StatusType", "StatusTypes", 10);
        }
        // Drops the cached custom field definitions on every render, so customFieldDefArray
        // fetches them once per response and reuses them within it.
        _customFieldDefArray = null;
        super.appendToResponse(aResponse, aContext);
    }

    /*------------------------------------------------
    |   Utility Methods
    ------------------------------------------------*/

    /**
     *
     * @return The number of columns in the Status Types table.
     */
    public int colspan() {

        return 5;
    }


    /**
     *
     * @return an array of numbers for setting the display order of a status type.
     */
    public NSArray displayOrders() {

        // Numbers are 1-based and there is one per existing status type. While a new type is being
        // added there is one more, so it can take the last place. For example, with 4 types and
        // isNew() true the result is 1, 2, 3, 4, 5.
        int count = statusTypeArray().count();
        if ( isNew() ) count++;

        NSMutableArray  displayOrders = new NSMutableArray();
        for (int i=0; i<count; i++) {
            displayOrders.addObject( new Integer( i+1 ) );
        }
        return displayOrders;
    }


    /*------------------------------------------------
    |   STATUS TYPE
    ------------------------------------------------*/
    /**
     * Setters and getters reference the aStatusTypeToEdit;
     */
    public StatusType aStatusTypeToEdit() {
        return aStatusTypeToEdit;
    }
    public void setAStatusTypeToEdit (StatusType newAStatusTypeToEdit) {
        aStatusTypeToEdit = newAStatusTypeToEdit;
    }

    /**
     *
     * @return the ticket CustomFieldDefinition objects, local to this editing context.
     */
    public NSArray<CustomFieldDefinition> customFieldDefArray() {

        // Fetched lazily and cached until the next appendToResponse clears it.
        if (_customFieldDefArray == null) {
            _customFieldDefArray = aPreference().customFieldDefinitionAccessors().ticketDefsAccessor().definitions();
            // The definitions are turned into local instances in ec() so they can be used with the
            // status type edited here. A null or empty result is returned as it is, without
            // conversion.
            if (! MDSUtils.isEmptyOrNullArray(_customFieldDefArray)){
                _customFieldDefArray = EOUtilities.localInstancesOfObjects(ec(), _customFieldDefArray);
            }
        }
        return _customFieldDefArray;
    }

    /*------------------------------------------------
    |   Actions
    ------------------------------------------------*/
    /**
     * The "edit" button in the list.
     */
    public WOComponent edit() {

        // The status type is edited as a local instance in ec(), so save, revert and cancel in
        // this component all act on the same object.
        setAStatusTypeToEdit( MDSUtils.localInstanceOfObject(ec(), aStatusType));

        // Closed and cancelled types hide both the reminder and the count-time options. Every
        // other type shows both.
        if ( aStatusTypeToEdit.isClosedStatusType() || aStatusTypeToEdit.isCancelledStatusType() ) {
            showReminderOption = false;
        } else {
            showReminderOption = true;
        }

        if ( aStatusTypeToEdit.isClosedStatusType() || aStatusTypeToEdit.isCancelledStatusType() ) {
            showCountTimeOption = false;
        } else {
            showCountTimeOption = true;
        }

        setShowEditor(true);
        setIsNew(false);

        return null;
    }

    /**
     * Inserts a new Status Type. Verify that the status type name is unique.
     */
    public WOComponent insert() {

        // Only a null name is rejected here.
        if ( aStatusTypeToEdit.statusTypeName() == null) {
            dialogMessageObject().displayErrorMessage("You must give the Status Type a name.");
            return null;  // STAY ON PAGE
        }
        NSMutableDictionary stBindings = new NSMutableDictionary();
        // Uniqueness is checked by name only among this subscriber's status types.
        stBindings.setObjectForKey ((( Session)session()).subscriber().id(), "subscriberId");
        stBindings.setObjectForKey ( aStatusTypeToEdit.statusTypeName()                    , "statusTypeName");
        try {
            StatusType type = ( StatusType )
                    MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(
                            ec()
                            , "StatusType"
                            , "StatusTypeWithName"
                            , stBindings );
            // A match with the same id is the edited type itself, so it passes. A match with any
            // other id means the name is taken.
            if ( !type.statusTypeId().equals(aStatusTypeToEdit.statusTypeId()) ) {
                dialogMessageObject().displayErrorMessage("Another Status Type already has this name.");
                return null;  // STAY ON PAGE
            }
        } catch ( EOObjectNotAvailableException e) { }

        try {

            ec().saveChanges();
            // The new type is refreshed after the save so later reads come from the stored row.
            ec().refreshObject(aStatusTypeToEdit);

        } catch ( Exception ex ) {
            _logger.error ("Problem inserting new Status Type: " + ex, ex);
            dialogMessageObject().displayErrorMessage("Problem inserting new Status Type: " + ex );
            return null;  // STAY ON PAGE
        }

        (( Session)session())._statusTypeArray = null;  // Refetch on next use.
        (( Session)session())._listFilterStatusTypesArray = null;  // Refetch on next use.
        // The session caches are cleared only after a successful save. A failed save returns
        // earlier and leaves them as they were.
        RefreshFlagHandler.updateRefreshFlagForSubscriber(subscriber(), false );   // Signal that the display needs refreshing.
        dialogMessageObject().displayInfoMessage("The Status Type was added successfully.");
        setShowEditor(false);

        // Rebuilt so the new type appears as saved.
        buildList("StatusType", "StatusTypes", 10);   // Rebuild the list.

        return null;  // STAY ON PAGE
    }

    /**
     * The "Add Status Type" button.
     */
    public WOComponent newStatusType() {

        // Reverting first makes the new type the only pending change. Any unsaved edits to another
        // type are lost.
        ec().revert();               // Discard any pending edits

        StatusType newType = new StatusType();
        ec().insertObject( newType );
        newType.setSubscriber( (( Session)session()).subscriber() );

        // The new type goes last. For example, with 4 existing types it gets display order 5 and
        // is inserted at index 4.
        int maxDisplayOrder = statusTypeArray().count();
        newType.setDisplayOrder( new Integer(maxDisplayOrder + 1) );

        listDG.insertObjectAtIndex(newType, maxDisplayOrder);
        listDG.setSelectedObject( newType );
        setAStatusTypeToEdit( newType );

        // A new type is neither closed nor cancelled, so both options are shown, as in edit().
        showReminderOption = true;
        showCountTimeOption = true;

        setShowEditor(true);

        return null;
    }


    /**
     * Saves the prefs.
     */
    public WOComponent savePrefs() {

        System.out.println("savePrefs");
        try {

            // On failure the message is shown, nothing is logged, and the edits remain pending.
            ec().saveChanges();

        } catch (Exception ex) {
            dialogMessageObject().displayErrorMessage("Problem saving the preferences: " + ex );
            return null;
        }
        dialogMessageObject().displayInfoMessage("Preferences saved successfully");
        return null;
    }

    /**
     * Saves the edited Status Type. Verify that the status type name is unique.
     */
    public WOComponent save() {

        if ( aStatusTypeToEdit.statusTypeName() == null) {
            dialogMessageObject().displayErrorMessage("You must give the Status Type a name.");
            return null;  // STAY ON PAGE
        }

        NSMutableDictionary stBindings = new NSMutableDictionary();
        stBindings.setObjectForKey ((( Session)session()).subscriber().id(), "subscriberId");
        stBindings.setObjectForKey ( aStatusTypeToEdit.statusTypeName()                    , "statusTypeName");
        try {
            StatusType type = ( StatusType )
                    MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(
                            ec()
                            , "StatusType"
                            , "StatusTypeWithName"
                            , stBindings );
            // A match with the same id is the type being edited. Any other id means the name is
            // already in use.
            if ( !type.statusTypeId().equals(aStatusTypeToEdit.statusTypeId()) ) {
                dialogMessageObject().displayErrorMessage("Another Status Type already has this name.");
                return null;  // STAY ON PAGE
            }
        } catch ( EOObjectNotAvailableException e) { }

        try {

            ec().saveChanges();

        } catch ( Exception ex ) {
            _logger.error ("Problem saving the Status Type: " + ex, ex);
            dialogMessageObject().displayErrorMessage("Problem saving the Status Type: " + ex );
            return null;  // STAY ON PAGE
        }

        (( Session)session())._statusTypeArray = null;  // Refetch on next use.
        (( Session)session())._listFilterStatusTypesArray = null;  // Refetch on next use.
        RefreshFlagHandler.updateRefreshFlagForSubscriber(subscriber(), false );   // Signal that the display needs refreshing.
        dialogMessageObject().displayInfoMessage("The Status Type was saved successfully.");
        setShowEditor(false);

        buildList("StatusType", "StatusTypes", 10);   // Rebuild the list.

        return null;  // STAY ON PAGE
    }


    public boolean showEditor() {
        return showEditor;
    }
    public void setShowEditor(boolean newShowEditor) {
        showEditor = newShowEditor;
    }

    /**
     * Flags the Status Type as deleted rather than removing it.
     */
    public WOComponent delete() {

        try {
            // This is a soft delete: the row stays and is only flagged with 1. If the save fails,
            // the flag stays set in ec() until a revert.
            aStatusTypeToEdit.setDeleted(new Integer(1));
            ec().saveChanges();
        } catch (Exception ex) {
            _logger.error("Problem deleing the Status Type: " + ex, ex);
            dialogMessageObject().displayErrorMessage("Problem deleting the Status Type: " + ex);
            return null;
        }
        dialogMessageObject().displayInfoMessage("The Status Type was deleted successfully.");
        setShowEditor(false);

        (( Session)session())._statusTypeArray = null;  // Refetch on next use.
        (( Session)session())._listFilterStatusTypesArray = null;  // Refetch on next use.
        RefreshFlagHandler.updateRefreshFlagForSubscriber(subscriber(), false);   // Signal that the display needs refreshing.
        buildList("StatusType", "StatusTypes", 10);

        return null;  // STAY ON PAGE
    }

    /**
     * Cancels the action and undoes any edits.
     */
    public WOComponent cancel() {

        // newStatusType put the unsaved type into listDG and selected it. It has to be removed
        // from the list here because revert only discards it from the editing context.
        if ( aStatusTypeToEdit.isNew() ) {
            listDG.deleteSelection();
        }

        ec().revert();
        setShowEditor(false);
        return null;  // STAY ON PAGE
    }

    /**
     * Bindings for the resolution confirmation message of the edited Status Type.
     * The getter returns the stored message or the default translated one.
     */
    public String resolutionConfirmationMsg() {
        // The getter never stores anything. A default message that is shown and then submitted
        // unchanged is stored through the setter as the type's own message.
        return aStatusTypeToEdit.resolutionConfirmationMsgOrDefault( translationDict() );
    }
    public void setResolutionConfirmationMsg(String value) {
        aStatusTypeToEdit.setResolutionConfirmationMsg(value);
    }

}
