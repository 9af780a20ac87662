package com.bravelin.whd.ui;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.ResettableComponent;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSTimestamp;

/**
 * Shows and edits the logged-in technician's own record.
 */
public class MyAccount extends DetailComponent implements ResettableComponent {
    
    private EOEditingContext _ecCache = null;
    
    private WODisplayGroup _detailItemDG;
    
    public String host;
    public Number id, calendarType, subscriberId;
    public NSTimestamp currentDate;
    
    public MyAccount(WOContext context) {
        super(context);
    }
    
    /** @see com.brimemex.appserver.WOComponent#appendToResponse(com.brimemex.appserver.WOResponse, com.brimemex.appserver.WOContext) */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Caches are dropped on every render so the technician and display group are re-read from
        // the current tech.
        _aTechnician = null;
        _detailItemDG = null;
        
        // let our parent know about us
        if (hasBinding("currentResettableComponent")) {
            // Registers with the parent so it can call resetComponent later.
            setValueForBinding(this, "currentResettableComponent");
        }
        super.appendToResponse(aResponse, aContext);
    }
    
    
    /**
     * Ensure that no variables are synchronized.
     * @return false
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
    
    /**
     * Editing context for editing Tech properties, created on first use.
     * @return editing context
     */
    public EOEditingContext ec() {
        if (_ecCache == null) {
            // A separate editing context, kept for the component's lifetime, so account edits stay
            // apart from other pages' changes.
            _ecCache = MDSEditingContext.newEditingContext("myAccountEc");
        }
        return _ecCache;
    }
    
    /**
     * Calculate and cache a display group with the current technician as the only selected object.
     */
    public WODisplayGroup detailItemDG() {
        if (_detailItemDG == null) {
            _detailItemDG = new WODisplayGroup();
            _detailItemDG.setObjectArray(new NSArray(aTechnician()));
            _detailItemDG.setSelectedObject(aTechnician());
        }
        return _detailItemDG;
    }
    
    // cache of technician record
    private Tech _aTechnician = null;
    
    public Tech aTechnician() {
        if (_aTechnician == null) {
            _aTechnician = currentTech();
        }
        return _aTechnician;
    }
    
    /**
     * reset component, for ResettableComponent interface
     * @return null
     */
    public WOComponent resetComponent() {
        // Discards unsaved edits and leaves edit mode.
        cancel();
        setEditMode(false);
        return null;
    }
}
