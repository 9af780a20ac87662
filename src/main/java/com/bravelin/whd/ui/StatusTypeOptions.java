package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Preference;
import com.bravelin.whd.StatusType;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.eof.ERXQ;

import org.apache.log4j.Logger;

public class StatusTypeOptions extends DetailComponent {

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

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public StatusTypeOptions (WOContext context) {
        super(context);
    }

    /**
     * Override appendToResponse so we can fetch the list.
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {

        // The list is built only when the display group holds nothing, so later renders of this
        // page reuse the list that is already there instead of fetching it again.
        if ( MDSUtils.isEmptyOrNullArray(listDG.allObjects()) ) {
            buildList("StatusType", "StatusTypes", 10);
        }
        super.appendToResponse(aResponse, aContext);
    }

    /**
     *
     * @return  a list of Status Type objects available to reopen an object with a closed or cancelled status.
     *          These status types cannot:
     *
     *              // Cannot be a closed type.
     *              // Cannot be a cancelled type.
     *              // Cannot prompt for resolution.
     */
    public NSArray reopenStatusTypeList() {
        // Filtered in memory from the superclass array. A status type is offered for reopening
        // only when all three flags are false, so one closed, cancelled or resolution-prompting
        // flag excludes it.
        return ERXQ.filtered( super.noApprovalStatusTypesArray(),
                              ERXQ.and( new EOQualifier [] {
                                  ERXQ.isFalse("isClosedStatusType"),
                                  ERXQ.isFalse("isCancelledStatusType"),
                                  ERXQ.isFalse("promptForResolutionConfirmationBoolean")
                              }));
    }

    /*------------------------------------------------
    |   Utility Methods
    ------------------------------------------------*/

    /**
     *
     * @return The number of columns in the Status Types table.
     */
    public int colspan() {

        // The value is fixed at 5 and does not depend on which options are shown, so change it
        // together with the table's columns.
        return 5;
    }


    /*------------------------------------------------
    |   Actions
    ------------------------------------------------*/

    /**
     * Saves the prefs.
     */
    public WOComponent savePrefs() {

        try {
            // A failed save shows the error and leaves the edits pending in the editing context.
            // Either way the page is redisplayed.
            ec().saveChanges();
            dialogMessageObject().displayInfoMessage("Preferences saved successfully.");

        } catch (Exception ex) {

            dialogMessageObject().displayErrorMessage("Problem saving the preferences: " + ex );
        }
        return null;
    }

}
