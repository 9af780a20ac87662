package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.Department;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * The DepartmentGroupDepartments class manages the UI for displaying 
 * the Departments associated with a Department Group.
 * 
 *  @see DepartmentGroupBasics
 */
public class DepartmentGroupDepartments extends DepartmentGroupContainer {

    protected static Logger _logger = LoggerUtils.getLogger(DepartmentGroupDepartments.class);

    /**
     * aDepartment repetition object is declared in this class.
     */
    public Department aDepartment;

    /**
     * Boolean to indicate whether the user chose the Edit action.
     */
    public boolean showEditor;

    /**
     * Array of the currently selected Departments from the in-line pick-list.
     */
    public NSMutableArray selectedDepartments;

    /**
     * Contains an array of all the Departments that are not yet assigned
     * to any Department Group.
     */
    public NSArray filteredDepartments;

    /**
     * Constructor that simply calls the super.
     */
    public DepartmentGroupDepartments(WOContext context) {
        super(context);
    }

    /**
     * This is an override of appendToResponse() from the superclass.
     *  The code re-fetches the unassigned Departments before rendering,
     *  so the pick-list always reflects the latest data in the database.
     */
    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
            // The pick-list is fetched on every render, so departments just added to any group
            // drop out of it.
            qualifyDepartments();
            super.appendToResponse(aResponse, aContext);
    }

    /**
     * Disassociates an existing Department from its Department Group.
     */
    public WOComponent deleteDepartment() {
        try {
            // Removing from both sides keeps the in-memory objects consistent before the save.
            aDepartment.removeObjectFromBothSidesOfRelationshipWithKey(
            aDepartmentGroup(),"departmentGroup");
            ec().saveChanges();
        } catch (Exception ex) {
            dialogMessageObject().displayErrorMessage(
            "Error removing department from group: " + ex);
            _logger.error(
            "Error removing department from the group: " + ex);
            return null;
        }
        // Group objects are refreshed only after the removal has been committed.
        refreshGroupEOs();
        return null;
    }

    /**
     * Associates the array of selected Departments with the current
     * Department Group.
     */
    @Override
    public WOComponent save() {
        try {
            // Each department is committed on its own. If one fails, the departments before it
            // stay saved, and the editor stays open because showEditor is not reset.
            Enumeration enumerator = selectedDepartments.objectEnumerator();
            while(enumerator.hasMoreElements()) {
                Department aDepartment = (Department)enumerator.nextElement();
                aDepartment.addObjectToBothSidesOfRelationshipWithKey(
                aDepartmentGroup(),"departmentGroup");
                ec().saveChanges();
            }
        } catch (Exception ex) {
            dialogMessageObject().displayErrorMessage(
            "Error adding departments: " + ex);
            _logger.error("Error inserting departments: " + ex);
            return null;
        }
        refreshGroupEOs();
        showEditor = false;
        return null;
    }

    /**
     * Filter the Departments that already belong to a Department Group
     * so that they aren't eligible for selection
     * in the pick-list that is used to add new Departments to
     * a Department Group.
     */
    public void qualifyDepartments() {
        // The result of the "UnassignedDepartments" fetch replaces the whole list each time, using
        // the current bindings().
        filteredDepartments =
        MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(),
        "Department", "UnassignedDepartments", bindings());
    }


    /**
     * Cancel the editing action and hide the in-line Editor.
     */
    public WOComponent cancelEdit() {
        showEditor = false;
        return null;
    }

    /**
     * Initialize the Editor UI by clearing the selection, then
     * activating the Editor.
     */
    public WOComponent addDepartment() {
        // A fresh empty array means earlier picks never carry into a new add.
        selectedDepartments = new NSMutableArray();
        showEditor = true;
        return null;
    }
}
