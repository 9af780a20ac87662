/*
 * Shows a link for one client's admin permission and opens an editor page for it. The permission
 * comes from the bound location if one is set, and otherwise from the bound department, both for
 * the bound client. It is cached in `_permission` until the next render clears it.
 * `openPermissionEditor` sends the bound editing context, the edit mode and that permission to a
 * `ClientAdminPermissions` page. Each render also adds jQuery to the page head in no-conflict
 * mode.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.ClientAdminPermission;
import com.bravelin.whd.Department;
import com.bravelin.whd.Location;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;

import er.ajax.AjaxUtils;

public class ClientAdminPermissionPopupLink extends DetailComponent {

    // ============================================================
    // Class-level constants
    // ============================================================
    public static final String EC_KEY = "ec";
    
    /**
     * These are the binding names that the accessors below read; `EC_KEY` and `EDIT_MODE_KEY` are
     * also passed on unchanged to the editor page.
     */
    public static final String CLIENT_KEY = "client";
    public static final String LOCATION_KEY = "location";
    public static final String DEPARTMENT_KEY = "department";
    public static final String EDIT_MODE_KEY = "editMode";
    
    
    // ===========================================================
    // Member variables
    // ===========================================================
    private ClientAdminPermission _permission;
    

    // ============================================================
    // Constructors
    // ============================================================
    public ClientAdminPermissionPopupLink(WOContext context) {
        super(context);
    }

    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Clearing the cache before rendering makes `permission()` look it up again from the
        // current bindings, so a reused instance never shows the permission of an earlier client,
        // location or department.
        _permission = null;
        
        super.appendToResponse(aResponse, aContext);
        
        // `noConflict` has to run after the jQuery script has loaded; it gives up the `$` alias so
        // other scripts on the page can keep it.
        AjaxUtils.addScriptResourceInHead(aContext, aResponse, "/helpdesk/js/jquery.min.js");
        AjaxUtils.addScriptCodeInHead(aResponse, aContext, "jQuery.noConflict();");
        
    }

    
    // ============================================================
    // Binding accessors
    // ============================================================
    @Override
    public boolean synchronizesVariablesWithBindings() {
        // With automatic syncing off, each accessor reads its binding when called and nothing is
        // pushed back to the parent.
        return false;
    }

    public Client client() {
        return (Client)valueForBinding(CLIENT_KEY);
    }
    
    public Location location() {
        return (Location)valueForBinding(LOCATION_KEY);
    }
    
    public Department department() {
        return (Department)valueForBinding(DEPARTMENT_KEY);
    }
    
    @Override
    public boolean editMode() {
        // An unbound `editMode` counts as view mode.
        return booleanValueForBinding(EDIT_MODE_KEY, false);
    }
    


    public ClientAdminPermission permission() {
        // The lookup runs at most once per render, because `appendToResponse` resets the cache.
        if (_permission == null) {
            Location location = location();
            // If a location is bound, its own permission wins; if not, the department's default is
            // used, so `department` must be bound whenever `location` is not.
            if (location == null) {
                // Get default permission on department level
                _permission = department().permissionForClient(client());
            } else {
                
                // Get location-specific permission
                _permission = location.permissionForClient(client());
            }
        }
        
        return _permission;
    }
    
    
    // ============================================================
    // Convenience accessors
    // ============================================================
    public String title() {
        // For example, in edit mode with a `lbl.client` translation of "Customer" this gives "Edit
        // permissions/prefs for Customer".
        return (editMode() ? "Edit" : "View") + " permissions/prefs for " + translationDict().objectForKey("lbl.client");
    }
    
    
    // ============================================================
    // Methods and accessors necessary for use within the javascript popup framework
    // ============================================================
    public String sharedJavaScriptHasBeenWrittenFlag = "__ClientAdminPermissionPopupLink_sharedJavasScript__";
    
    /**
     * This checks the text of the response written so far for the flag string, so it stays true
     * until output containing the flag has been written to this response.
     */
    public boolean isFirstInstanceOfComponent() {
        return (context().response().contentString().indexOf(sharedJavaScriptHasBeenWrittenFlag) == -1);
    }
    
    public WOActionResults openPermissionEditor() {
        // These keys match the bindings that `ClientAdminPermissions` reads, and the permission
        // sent is the one resolved from location or department.
        ClientAdminPermissions nextPage = pageWithName(ClientAdminPermissions.class);
        NSDictionary<String, Object> bindings = new NSMutableDictionary();
        bindings.takeValueForKey(valueForBinding(EC_KEY), EC_KEY);
        bindings.takeValueForKey(valueForBinding(EDIT_MODE_KEY), EDIT_MODE_KEY);
        bindings.takeValueForKey(permission(), ClientAdminPermissions.PERMISSION_KEY);
        MDSUtils.setComponentAssociations(nextPage, bindings);
        return nextPage;
    }
}
