package com.bravelin.whd.ui;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.bravelin.whd.TechGroupLevel;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;

/**
  Manages subscriber tech groups
 */
public class TechGroups extends ListComponent
{
    /**
      public constructor
     */ 
    public TechGroups(WOContext context)
    {
        super(context);
    }
    
    /**
      synchronization of aTechGroup does not occur
     */
    public boolean synchronizesVariablesWithBindings()
    {
        return false;
    }

    /**
      Initializes the list display group and list panel when the list is
      visible.
     */
    @Override
    public void appendToResponse(WOResponse res, WOContext context)
    {
        // Nothing is prepared while the detail panel is showing.
        if (listVisible()) {
            //initialize display group array if necessary
            if (MDSUtils.isEmptyOrNullArray(listDG.allObjects())) {
                // Reloaded when the display group is empty or null, which hideDetail() forces by
                // clearing the object array.
                listDG().setObjectArray(techGroupArray());
            }

            //initialize list panel if necessary
            if (listPanel == null) {
                // Built once and kept for the life of the component.
                listPanel = new ListPanel("TechGroups", currentTech(),
                    listDG(), (Session)session()); 
            }
        }
        super.appendToResponse(res, context);
    }

    /**
      Container editing context for this component
     */
    private EOEditingContext _ecCache = null;
    @Override
    public EOEditingContext ec()
    {
        // Created lazily, so the component keeps one editing context across requests.
        if (_ecCache == null) {
            _ecCache = MDSEditingContext.newEditingContext("techGroupsEc");
        }
        return _ecCache;
    }

    /**
      Transient variable representing the currently repeating tech group
     */
    public TechGroup aTechGroup;

/**
  Transient variable representing the currently repeating problem type
 */
    public ProblemType aProblemType;

    /**
      Transient variable representing the currently repeating tech
     */
    public Tech aTechnician;

    /**
      Newly created tech group to edit
     */
    public TechGroup aTechGroupToEdit;

    /**
      Transient variable representing the currently repeating tech group level
     */
    public TechGroupLevel aTechGroupLevel;

    //==========================================================================
    //  Edit/Delete Tech Group Actions
    //==========================================================================
    /**
      Action method displays the detail panel for a new tech group.
     */
    public WOComponent newGroup()
    {
        //create a new tech group
        aTechGroupToEdit = new TechGroup();
        // Inserted before the subscriber is set, so the relationship is made inside ec().
        ec().insertObject(aTechGroupToEdit);
        aTechGroupToEdit.setSubscriber(subscriber);
        // Selecting the new group is how the detail panel finds it once the list is hidden.
        listDG().setSelectedObject(aTechGroupToEdit);
        //show the editor
        setListVisible(false);
        //no navigation necessary
        return null;
    }

    /**
      Action method callback from dropdown filter popup
     */
    public WOComponent filterGroups()
    {
        listDG().qualifyDisplayGroup();
        return null;
    }

    /**
      Action method displays the detail panel for an existing tech group.
     */
    public WOComponent editGroup()
    {
        //set the selected object
        listDG().setSelectedObject(aTechGroup);
        //show the editor
        setListVisible(false);
        //no navigation necessary
        return null;
    }

    /**
      Action method hides the detail panel and shows the list again
     */
    @Override
    public WOComponent hideDetail()
    {
        setListVisible(true);
        // Clearing the array makes the next appendToResponse() reload techGroupArray(), so changes
        // made in the editor show in the list.
        listDG().setObjectArray(null);
        return null;
    }

    /**
      determines if the tickets of the current tech group are not viewable
      by the current tech
     */
    public boolean groupTksNotViewableByCurrentTech()
    {
        NSArray techGroups = currentTech().memberAndManagedTechGroups();
        // Only techs limited to their groups are restricted. A limited tech with no member or
        // managed groups can view no group's tickets.
        if (currentTech().techGroupLimitBoolean()) {
            if (MDSUtils.isEmptyOrNullArray(techGroups)) return true;
            return !techGroups.containsObject(aTechGroup);
        }
        return false;
    }
}
