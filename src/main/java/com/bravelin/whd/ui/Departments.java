package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.Department;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;

import org.apache.log4j.Logger;

/**
 * This is the class for the WebObject interface that allows the user to manage departments at the highest level.
 */
public class Departments extends ListComponent {
    private Logger _logger = LoggerUtils.getLogger(Departments.class);
    public Department aDepartment;
    public Tech aTechnician;
    public Department aDepartmentToEdit;
    public Client aClient;
    public int colspan;

    public Departments(WOContext context) {
        super(context);
        setListVisible(true);
    }

    /**
     * Override a super class method to always say no.
     *
     * @return false, so bindings are not synchronized automatically.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    /**
     * Public method to append to the response.
     *
     * @param r The WOResponse object representing the response to the request.
     * @param c A context object representing the context for this request.
     */
    public void appendToResponse(WOResponse r, WOContext c) {
        if (listVisible()) {
            // The list is built only when it is empty, so it persists across renders until
            // refreshList rebuilds it.
            if (MDSUtils.isEmptyOrNullArray(listDG.allObjects()))
                refreshList();
            if (listPanel == null) {
                // Created once and reused, holding the tech and display group current at that
                // moment.
                listPanel = new ListPanel("Departments", currentTech(), listDG(), (Session)session());
            }
        }
        // Reset on every render before widening; otherwise the span would grow with each request.
        // With 3 department custom field definitions, colspan is 4 + 3 = 7.
        this.colspan = 4;
        // Widen the column span by the number of department custom field definitions.
        this.colspan += ((Session)session()).aPreference().customFieldDefinitionAccessors().departmentDefsAccessor().definitions().count();
        super.appendToResponse(r, c);
    }

    private EOEditingContext _ecCache = null;
    public EOEditingContext ec() {
        // Created on first use and kept for the component's life, so unsaved edits persist across
        // requests.
        if (_ecCache == null) {
            _ecCache = MDSEditingContext.newEditingContext("departmentsEc");
        }
        return _ecCache;
    }

    /**
     * Public method to update the department list.
     *
     * @return Always null.
     */
    public WOComponent refreshList() {
        this.buildList("Department", "Departments", 25);
        // After a rebuild the first row always starts unshaded.
        this.rowColorGenerator.setStartRowShaded(false);
        return null;
    }

    /**
     * Public method to edit the department.
     *
     * @return Always null.
     */
    public WOComponent editDepartment() {
        // The selected object drives the detail view shown once the list is hidden.
        listDG().setSelectedObject(aDepartment);
        setListVisible(false);
        return null;
    }

    /**
     * Overridden public method to hide the details.
     *
     * @return Always null.
     */
    public WOComponent hideDetail() {
        setListVisible(true);
        // Rebuilding here lets changes saved in the detail view appear in the list.
        refreshList();
        return null;
    }

    /**
     * Public method to filter the departments.
     *
     * @return Always null.
     */
    public WOComponent filterDepartments() {
        // The list is rebuilt before qualifying, so the filter applies to fresh data.
        this.refreshList();
        listDG().qualifyDisplayGroup();
        return null;
    }

    /**
     * Public method to add a new department.
     *
     * @return Always null.
     */
    public WOComponent newDepartment() {
        // Discards edits left from an earlier edit, so they are not saved along with the new
        // department.
        ec().revert();
        aDepartmentToEdit = new Department();
        ec().insertObject(aDepartmentToEdit);
        aDepartmentToEdit.setSubscriber(this.subscriber);
        listDG.setSelectedObject(aDepartmentToEdit);
        setListVisible(false);
        return null;
    }
}
