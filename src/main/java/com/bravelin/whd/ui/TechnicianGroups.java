/*
 * Adds and saves tech groups within a TechEditor page. addGroup opens the editor with an empty
 * selection list, save commits ec() and refreshes the groups, and cancelAdd just closes the
 * editor. ec() comes from the "ec" binding, or else from the session's default editing context,
 * and is cached for one response only.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.TechGroup;
import com.bravelin.whd.TechGroupLevel;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSMutableArray;

import org.apache.log4j.Logger;

/**
 * Edits tech groups.
 *
 */
public class TechnicianGroups extends TechEditor
{
    protected static Logger _logger = LoggerUtils.getLogger(TechnicianGroups.class);
    public TechGroup aTechGroup, aTechGroupToAdd;

    public TechnicianGroups(WOContext context) {
        super(context);
    }

    /**
     * Reset instance variables to be sure that they are not kept from a previous request.
     */
    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Clearing the cache makes ec() read the binding afresh on each response; resetEditor
        // closes the editor once and is then cleared.
        _ec = null;
        if (resetEditor) {
            showEditor = false;
            resetEditor = false;
        }
        super.appendToResponse(aResponse, aContext);
    }

    public boolean showEditor;
    public NSMutableArray filteredTechGroupLevels;
    private EOEditingContext _ec = null;
    public TechGroupLevel aTechGroupLevel;
    public NSMutableArray selectedTechGroups;

    @Override
    public EOEditingContext ec() {
        if (_ec == null) {
            _ec = (EOEditingContext) valueForBinding("ec");
            if (_ec == null) {
                _logger.debug("TechnicianGroups: No 'ec' binding provided; using session-default editing context.");
                _ec = session().defaultEditingContext();
            }
        }
        return _ec;
    }

    public WOComponent addGroup() {
        // A fresh array each time, so groups picked in an earlier add are not kept.
        selectedTechGroups = new NSMutableArray();
        showEditor = true;
        return null;
    }

    /**
     * Simply saves changes. Adding a new TechGroup is a separate function.
     */
    @Override
    public WOComponent save() {
        try {
            ec().saveChanges();
        } catch (Exception ex) {
            _logger.error("Error inserting Tech Group: " + ex);
            dialogMessageObject().displayErrorMessage("Error: " + ex);
            return null;
        }

        // Runs only when the save succeeds; on failure the editor stays open with the error shown.
        refreshTechGroups();
        showEditor = false;

        return null;
    }

    public WOComponent cancelAdd() {
        showEditor = false;
        return null;
    }
}
