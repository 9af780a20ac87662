package com.bravelin.whd.ui;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Department;
import com.bravelin.whd.DepartmentGroup;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;

/**
 * This is the class for the WebObjects interface that allows the user to manage department groups.
 */
public class DepartmentGroups extends ListComponent {
    public DepartmentGroup aDepartmentGroup;
    public Tech aTechnician;
    public Department aDepartment;
    public DepartmentGroup aDepartmentGroupToEdit;
    public boolean setupContainer;

    /**
     * This is the main constructor for the class.
     *
     * @param context The context for the WebObject.
     */
    public DepartmentGroups(WOContext context) {
        super(context);
        setListVisible(true);
    }

    /**
     * Override a super class method to always say no.
     *
     * @return false, so bindings are not synchronized automatically.
     */
    public boolean synchronizesVariablesWithBindings() {
        // Bound values are not pushed or pulled automatically; the component works only on its own
        // fields.
        return false;
    }

    /**
     * Public method to append information to the response.
     *
     * @param res     The WOResponse object for the response.
     * @param context The WOContext object for the context.
     */
    public void appendToResponse(WOResponse res, WOContext context) {
        if (listVisible()) {
            // The list is built only when it is empty, so it persists across renders until
            // refreshList rebuilds it.
            if (MDSUtils.isEmptyOrNullArray(listDG.allObjects()))
                refreshList();
            if (listPanel == null) {
                // Created once and reused, holding the tech and display group current at that
                // moment.
                listPanel = new ListPanel("DepartmentGroups", currentTech(), listDG(), (Session)session());
            }
        }
        super.appendToResponse(res, context);
    }

    private EOEditingContext _ecCache = null;
    public EOEditingContext ec() {
        // Created on first use and kept for the component's life, so unsaved edits persist across
        // requests until saved or reverted.
        if (_ecCache == null) {
            _ecCache = MDSEditingContext.newEditingContext("departmentGroupsEc");
        }
        return _ecCache;
    }

    /**
     * Public method to refresh the list of department groups.
     */
    public void refreshList() {
        buildList("DepartmentGroup", "DepartmentGroups", 25);
        // After a rebuild the first row always starts unshaded.
        this.rowColorGenerator.setStartRowShaded(false);
    }

    /**
     * Public method to add a new department group.
     *
     * @return Always null.
     */
    public WOComponent newDepartmentGroup() {
        aDepartmentGroupToEdit = new DepartmentGroup();
        // The new group is registered in ec() first, so the subscriber set next is tracked and
        // saved with it.
        ec().insertObject(aDepartmentGroupToEdit);
        aDepartmentGroupToEdit.setSubscriber(subscriber);
        listDG().setSelectedObject(aDepartmentGroupToEdit);
        setListVisible(false);
        return null;
    }

    /**
     * Public method to edit a department group.
     *
     * @return Always null.
     */
    public WOComponent edit() {
        listDG().setSelectedObject(aDepartmentGroup);
        setListVisible(false);
        return null;
    }

    public WOComponent hideDetail() {
        setListVisible(true);
        // Rebuilding here lets changes saved in the detail view appear in the list.
        refreshList();
        return null;
    }

    /**
     * Public method to filter the department group list.
     *
     * @return Always null.
     */
    public WOComponent filterGroups() {
        // The list is rebuilt before qualifying, so the filter applies to fresh data.
        refreshList();
        listDG().qualifyDisplayGroup();
        return null;
    }
}
