package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Company;
import com.bravelin.whd.Location;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * Basic information / view/edit panel for a company.
 * 
 */
public class CompanyBasics extends DetailComponent {

    /**
     * Object for obtaining logging instances.
     */
    protected static Logger _logger = LoggerUtils.getLogger(CompanyBasics.class);
    
    /**
     * Public variables for repetitions.
     */
    public Location aLocation;
    public Tech aTech;
    
    /**
     * Default constructor.
     * 
     * @param context Context this component operates within.
     */
    public CompanyBasics(WOContext context)
    { super(context); }

    
    /*===========================================================
    |  WOComponent (override) / Overriding objects lifecycle methods 
    \===========================================================*/
    
    /**
     * {@inheritDoc}
     * <p>
     * This method is overridden to set the parent class' editMode boolean to true
     * if the selected company is new.
     * 
     * @see er.extensions.components.ERXComponent#appendToResponse(com.brimemex.appserver.WOResponse, com.brimemex.appserver.WOContext)
     */
    @Override
    public void appendToResponse (WOResponse aResponse, WOContext aContext)
    {
        // A new company is always shown in edit mode.
        if (aCompany().isNew()) editMode = true;
        super.appendToResponse(aResponse, aContext);
    }
    
    public boolean synchronizesVariablesWithBindings()
    {
        return false;
    }

    /*==============================================================
    | Component-specific Accessor Methods
    \==============================================================*/

    /**
     * Helper method to cast the display group's selectedObject to correct class.
     *
     * @return Selected Company object.
     */
    public Company aCompany()
    {
        return (Company)detailItemDG().selectedObject();
    }

    
    
    
    
    
    /*==============================================================
    | Action Methods
    \==============================================================*/
    /**
     * Override of parent class method to handle saving a company.
     * 
     * @return null to stay on current page
     */
    @Override
    public WOComponent save()
    {
        // Only the name is checked. A null name blocks the save and shows an error, and saveAndNew
        // relies on that error to stop.
        if (aCompany().companyName() == null) {
            dialogMessageObject().displayErrorMessage("You must provide a company Name.");
        } else {
            ec().saveChanges();
            // CLEAR REBUILD CACHED ARRAYS
            ((Session)session())._companyArray = null;
            // Dropping the session's company array makes it rebuild after the change.
            RefreshFlagHandler.updateRefreshFlagForSubscriber(subscriber(), false);
            dialogMessageObject().displayInfoMessage("The company was saved successfully.");
        }
        return null;  // Stay
    }
    
    /**
     * Saves, then creates a new company if
     * the save was successful.
     * 
     * @return null to stay on current page.
     */
    public WOComponent saveAndNew()
    {
        save();
        // A new company is started only if save() showed no error. It is inserted in the same ec()
        // and stays unsaved until the next save.
        if (!dialogMessageObject().isShowingErrorMessage()) {
            Company aCompany = new Company();
            ec().insertObject(aCompany);
            aCompany.setSubscriber(subscriber());
            detailItemDG().setSelectedObject(aCompany);
            dialogMessageObject().appendInfoMessage("<br>Editing new Company.");
            setEditMode(true);
        }
        return null;  // Stay
    }

    
    
    /**
     * Deletes this company.
     * 
     * @return null to stay on current page.
     */
    public WOComponent deletecompany()
    {
        // This is a soft delete, marking deleted as 1. The record is not removed.
        aCompany().setDeleted(new Integer(1));
        
        // REMOVE TECHS FROM COMPANY
        Collection<Tech> companyTechs = new ArrayList<Tech>(aCompany().techs());
        for (Tech aTech : companyTechs) {
            // Removed on both sides, so each tech's companies relationship drops this company as
            // well.
            aCompany().removeObjectFromBothSidesOfRelationshipWithKey(aTech, "techs");
        }

        // CLEAR MANAGER
        aCompany().setManager(null);
        
        ec().saveChanges();
        // CLEAR REBUILD CACHED ARRAYS
        ((Session)session())._companyArray = null;
        RefreshFlagHandler.updateRefreshFlagForSubscriber(subscriber(), false);
        // Leaves the detail view once the save is done.
        cancel();
        return null;  // Stay
    }
    
    
 
}
