/*
 * List-and-detail page for location groups that uses a single listVisible flag to switch between
 * the two views. On render in list mode, appendToResponse fills the list if it is empty and builds
 * the ListPanel once. newLocationGroup and edit select an object in listDG() and switch to the
 * detail view. hideDetail switches back and refetches the list. A private editing context is
 * created on first use and reused afterwards.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Location;
import com.bravelin.whd.LocationGroup;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;

public class LocationGroups extends ListComponent {
    public LocationGroups(WOContext context) {
        super(context);
        // The page opens in list mode, so the first render runs the fetch and panel setup in
        // appendToResponse.
        setListVisible(true);
    }
    
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
    
    public LocationGroup aLocationGroup;
    
    public Tech aTechnician;
    
    public Location aLocation;
    
    public LocationGroup aLocationGroupToEdit;
    
    public void appendToResponse(WOResponse res, WOContext context) {
        if (listVisible()) {
            // The check is for emptiness, so a fetch that finds no groups runs again on every
            // render.
            if (MDSUtils.isEmptyOrNullArray(listDG.allObjects())) refreshList();
            if (listPanel == null) listPanel = new ListPanel("LocationGroups",currentTech(),listDG(),(Session)session());
        } 
        super.appendToResponse(res, context);
    }
    private EOEditingContext _ecCache = null;
    public EOEditingContext ec() {
        // Built lazily and cached, so groups created by newLocationGroup share one context across
        // requests.
        if (_ecCache == null) _ecCache = MDSEditingContext.newEditingContext("locationGroupsEc");
        return _ecCache;
    }
    
    
    public void refreshList() {
        buildList("LocationGroup","LocationGroups",25);
    }
    public WOComponent newLocationGroup() {
        aLocationGroupToEdit = new LocationGroup();
        ec().insertObject(aLocationGroupToEdit);
        aLocationGroupToEdit.setSubscriber(subscriber);
        listDG().setSelectedObject(aLocationGroupToEdit);
        setListVisible(false);
        return null;
    }
    
    public boolean setupContainer;
    
    public WOComponent edit() {
        listDG().setSelectedObject(aLocationGroup);
        setListVisible(false);
        return null;
    }
    
    public WOComponent hideDetail() {
        setListVisible(true);
        // Refetching here makes a group added or changed in the detail view show up in the list.
        refreshList();
        return null;
    }

    public WOComponent filterGroups() {
        refreshList();
        // The list is refetched before qualification, so the filter applies to current data.
        listDG().qualifyDisplayGroup();
        return null;
    }
    
}
