/*
 * Admin contact role page that toggles between a list of roles and an editor. appendToResponse
 * loads the roles into the list display group only while the list is showing. It uses the page's
 * own editing context and builds the list panel on the first such render. newRole and editRole set
 * the selection, switch to the editor and raise resetEditor. hideDetail returns to the list and
 * empties the group so the roles are fetched again. Each action returns null, so the same page is
 * redrawn.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.AdminContactRole;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;

public class AdminContactRoles extends ListComponent {
    public AdminContactRole aAdminContactRoleToEdit;
    public AdminContactRole aAdminContactRole;
    public ProblemType aProblemType;
    public boolean resetEditor;
    
    public AdminContactRoles(WOContext context) {
        super(context);
    }
    
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
    
    public void appendToResponse(WOResponse res, WOContext context) {
        if (listVisible()) {
            // Fetches only when the group holds no objects, so a loaded list is reused across
            // renders and a list emptied by hideDetail is reloaded.
            if (MDSUtils.isEmptyOrNullArray(listDG.allObjects())) {
                listDG().setObjectArray(
                    MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
                        ec(),
                        "AdminContactRole",
                        "adminContactRoles",
                        bindings()));
            }
            
            // Built once and then kept, so later renders reuse the same panel.
            if (listPanel == null) {
                listPanel = new ListPanel("AdminContactRoles", currentTech(), listDG(), (Session)session());
            }
        }
        
        super.appendToResponse(res, context);
    }

    private EOEditingContext _ecCache = null;
    
    /**
     * Overrides the superclass method ec() in order to provide
     * a private EditingContext for this page only.
     * @return EOEditingContext
     */
    public EOEditingContext ec() {
        // Made lazily on first call and held in the field, so every fetch from this page shares
        // the same named context.
        if (_ecCache == null) {
            _ecCache = MDSEditingContext.newEditingContext("adminContactRolesEc");
        }
        
        return _ecCache;
    }

    /**
     * Action method to take place when a new Role is added.
     * @return <code>WOComponent</code>
     */
    public WOComponent newRole() {
        // Clearing the selection means no existing role is handed to the editor.
        listDG().setSelectedObject(null);
        
        setListVisible(false);
        // Raised on both entry paths into the editor, new and edit.
        resetEditor = true;
        
        return null;
    }
    
    /**
     * Allows us to perform in memory filtering of the list display group.
     * @return The current component
     */
    public WOComponent filterGroups() {
        listDG().qualifyDisplayGroup();
        
        return null;
    }
    
    public WOComponent editRole() {
        listDG().setSelectedObject(aAdminContactRole);
        setListVisible(false);
        resetEditor = true;
        
        return null;
    }

    /**
     * @see com.bravelin.whd.ui.ListComponent#hideDetail()
     */
    public WOComponent hideDetail() {
        setListVisible(true);
        // Emptying the array is what makes the next render fetch the roles again instead of
        // showing the old list.
        listDG().setObjectArray(null);
        return null;
    }
}
