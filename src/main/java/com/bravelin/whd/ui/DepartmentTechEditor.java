package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

import org.apache.log4j.Logger;

/**
 * The DepartmentTechEditor class manages the UI for displaying 
 * and managing the Technicians associated with a Department Group.
 * 
 *  @see DepartmentGroupBasics
 */
public class DepartmentTechEditor extends DepartmentGroupContainer {

    protected static Logger _logger = LoggerUtils.getLogger(DepartmentTechEditor.class);
    
    /**
     * aTechnician repetition object is declared in this class.
     */
    public Tech aTechnician;

    /**
     * Boolean to indicate whether the user chose the Edit action.
     */
    public boolean showEditor;


    public DepartmentTechEditor(WOContext context) {
        super(context);
    }


    /**
     * Obligatory appendToResponse().
     * We don't need to make any changes, so just call the super.
     */
    @Override
    public void appendToResponse(WOResponse aResponse,WOContext aContext)
    {
        super.appendToResponse(aResponse, aContext);
    }

    /**
     * Edit the set of technicians in the UI and enable the in-line
     * Editor widget.
     */
    public WOComponent editTechs() {
        showEditor = true;
        return null;
    }

    /**
     * Saves the modified array of Technicians.
     */
    @Override
    public WOComponent save() {
        try {
            // This commits every pending change in the shared editing context, not only changes to
            // technicians.
            ec().saveChanges();
        } catch (Exception ex) {
            _logger.error("Error adding technicians: " + ex);
            // On failure the editor stays open and the unsaved changes remain in the editing
            // context.
            dialogMessageObject().displayErrorMessage(
            "Error: " + ex);
            return null;
        }
        // Group objects are refreshed only after a successful commit.
        refreshGroupEOs();
        showEditor = false;
        return null;
    }

    /**
     * Cancel any changes made to the Technician array, and hide the
     * Editor.
     */
    public WOComponent cancelAdd() {
        ec().revert();
        showEditor = false;
        return null;
    }
}
