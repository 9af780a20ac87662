/*
 * Popup page for viewing or editing one `ClientAdminPermission` through the editing context that
 * `ec()` returns. The bound permission is read once, passed with `ec()` to
 * `MDSUtils.localInstanceOfObject`, and cached together with the edit-mode flag until the next
 * render clears both. Cancel reverts `ec()` and Save commits it. Either action then sets
 * `closeWindow` and stays on the page.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ClientAdminPermission;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;

public class ClientAdminPermissions extends DetailComponent {

    // =======================================================================
    // Class-level constants
    // =======================================================================
    public static final String EC_KEY = "ec";
    
    /**
     * These names match the keys `ClientAdminPermissionPopupLink.openPermissionEditor` fills, so
     * the permission it resolved arrives under `PERMISSION_KEY`.
     */
    public static final String EDIT_MODE_KEY = "editMode";
    public static final String PERMISSION_KEY = "permission";
    
    
    // =======================================================================
    // Member variables
    // =======================================================================
    public boolean closeWindow =  false;

    
    // =======================================================================
    // Constructors
    // =======================================================================
    public ClientAdminPermissions(WOContext context) {
        super(context);
    }

    
    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext)
    {
        // Both caches are cleared before each render, so the permission and the edit mode are read
        // again from the bindings at that time.
        _permission = null;
        _editMode = null;
        
        super.appendToResponse(aResponse, aContext);
        
    }

    
    @Override
	public void takeValuesFromRequest(WORequest request, WOContext context)
	{
		// Only delegates to the superclass; request handling is the same as the base class's.
		super.takeValuesFromRequest(request, context);
    
	}
    
    
    @Override
    public boolean synchronizesVariablesWithBindings() {
        // Bindings are read on demand through `valueForBinding` and never synced automatically.
        return false;
    }
    
    
    @Override
    public boolean usingNestedEditingContext() {
        // This overrides the base class hook to report true.
        return true;
    }

    
    // ==========================================================
    // Binding setters/getters
    // ==========================================================
    public ClientAdminPermission _permission;
    
    public ClientAdminPermission permission() {
        if (_permission == null) {
            // The bound object is replaced by the result of `MDSUtils.localInstanceOfObject` with
            // `ec()`, so the edits made here are the ones that `cancel` reverts and `saveChanges`
            // commits in that context.
            _permission = (ClientAdminPermission)valueForBinding(PERMISSION_KEY);
            _permission = MDSUtils.localInstanceOfObject(ec(), _permission);
        }
        
        return _permission;
    }
    
    
    // ============================================================
    // _editMode
    // ============================================================
    private Boolean _editMode;
    
    @Override
    public boolean editMode() {
        // A null `Boolean` means the binding has not been read yet; an unbound `editMode` gives
        // false.
        if (_editMode == null) {
            _editMode = booleanValueForBinding(EDIT_MODE_KEY, false);
        }
        
        return _editMode;
    }

    
    // ============================================================
    // Convenience accessors
    // ============================================================
    public String pageTitle() {
        String clientLbl = translationDict().objectForKey("lbl.client");
        // For example, a `lbl.client` translation of "Customer" gives "Customer Permissions".
        return clientLbl + " Permissions";
    }
    
    // ====================================================================
    // cancel()
    // ====================================================================
    /**
     * Action method invoked from "Cancel" button.
     * Reverts changes and flags the popup window to be closed.
     * @return component instance to display next, or <code>null</code> to remain on the current page.
     */
    @Override
    public WOComponent cancel() {
        
        // Unsaved edits in `ec()` are discarded before the window is flagged, and returning null
        // re-renders this page with `closeWindow` set.
        ec().revert();
        
        closeWindow = true;
        
        return null;
    }
    
    
    // ====================================================================
    // saveChanges()
    // ====================================================================
    /**
     * Action method invoked from "Save" button.
     * Saves changes and flags the popup window to be closed.
     * @return component instance to display next, or <code>null</code> to remain on the current page.
     */
    public WOActionResults saveChanges() {
        
        // If `saveChanges` throws, the next line is never reached and `closeWindow` stays false.
        ec().saveChanges();
        
        closeWindow = true;
        
        return null;
    }
    
}
