/*
 * Backs the editor for one Location's basic details, taking the location from the inherited detail
 * display group's selection and changing it through the inherited editing context. Its actions
 * save, save and start a new location, soft-delete, and add or remove supervisor contacts. Each
 * action returns null, so the same page redraws with the dialog message. Validation and demo-mode
 * guards stop an action early. When the location's company changes, save pushes the new company
 * back to the parent through the initialCompany binding. Successful saves and deletes clear the
 * session's cached location list and reset the subscriber's refresh flag.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.BillingRate;
import com.bravelin.whd.BusinessZone;
import com.bravelin.whd.Client;
import com.bravelin.whd.ClientAdminPermission;
import com.bravelin.whd.Company;
import com.bravelin.whd.Location;
import com.bravelin.whd.PriorityType;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.bravelin.whd.TaxRate;
import com.bravelin.whd.util.helper.ClientAdminPermissionHelper;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class LocationBasics extends DetailComponent {

    protected static Logger _logger = LoggerUtils.getLogger(LocationBasics.class);
    public String lastName;
    public Client aClient;
    public boolean clientResults;
    public BillingRate aBillingRate;
    public PriorityType aPriorityType;
    public WODisplayGroup clientListDG = new WODisplayGroup();
    public BusinessZone aBusinessZone;
    public TaxRate aTaxRate;
    public Company aCompany;    

    public LocationBasics(WOContext context) {
        super(context);
    }

    /**
     * Forces edit mode while the selected location is unsaved, so a freshly inserted location
     * opens straight into the editable form; for existing locations editMode is left as it was.
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        if (aLocation().isNew())
            editMode = true;

        super.appendToResponse(aResponse, aContext);
    }

    /**
     * With automatic binding sync off, initialCompany is read on demand through valueForBinding
     * and written back explicitly with setValueForBinding in save.
     */
    public boolean synchronizesVariablesWithBindings() { return false; }
    
    /**
     * Re-reads the display group's selection on every call, so once saveAndNew selects a new
     * location, every later call here works on that one.
     */
    public Location aLocation() {
        return (Location)detailItemDG().selectedObject();
    }

    public void setPermissionForClient(ClientAdminPermission newPermission) {
    }

    public NSArray<PriorityType> availablePriorityTypes() {
        return PriorityType.availablePriorityTypesForLocation(aLocation(), priorityTypeArray());
    }
    
    public Company initialCompany() {
        System.out.println("initialCompany is: " + (Company)valueForBinding("initialCompany"));
        return (Company)valueForBinding("initialCompany");
    }

    /**
     * An empty name is rejected before anything else. In demo mode the location named
     * Administration is protected and its pending edits are reverted.
     */
    public WOComponent save() {        
        if (aLocation().locationName().length() == 0) {
            dialogMessageObject().displayErrorMessage("You must provide a Location Name.");
            return null;
        }
        
        if (((Session)session()).demoMode() && aLocation().locationName().equals("Administration")) {
            dialogMessageObject().displayErrorMessage("You cannot edit this Demo Location.");
            ec().revert();
            return null;
        }
                
        // adjust the company in the bindings if necessary.
        if (aLocation().company() != null && !aLocation().company().equals(initialCompany())) {
            // Invalidating the company's global ID makes the editing context refetch it instead of
            // keeping its cached state. The parent's initialCompany binding is then set, so the
            // next read of initialCompany returns the new company.
            ec().invalidateObjectsWithGlobalIDs(new NSArray(ec().globalIDForObject(aLocation().company())));
            parent().setValueForBinding(aLocation().company(), "initialCompany");
        }
        else if (aLocation().company() == null && initialCompany() != null) {
            // The company was cleared. Example: initialCompany is X and the location's company is
            // now null, so X is invalidated and the binding is set to null.
            ec().invalidateObjectsWithGlobalIDs(new NSArray(ec().globalIDForObject(initialCompany())));
            parent().setValueForBinding(null, "initialCompany");
        }
        
        // Nulling the session's _locationArray after the save means a stale location list is not
        // reused.
        ec().saveChanges();
        ((Session)session())._locationArray = null;
        RefreshFlagHandler.updateRefreshFlagForSubscriber(subscriber(), false);
        dialogMessageObject().displayInfoMessage("The Location was saved successfully.");
        return null;
    }

    /**
     * Calls save, then continues only if save left no error showing. It inserts a blank Location
     * for the same subscriber, selects it so aLocation() returns it, and turns on edit mode,
     * appending its note after save's success message.
     */
    public WOComponent saveAndNew() {
        save();
        if (!dialogMessageObject().isShowingErrorMessage()) {
            Location aLocation = new Location();
            ec().insertObject(aLocation);
            aLocation.setSubscriber(subscriber());
            detailItemDG().setSelectedObject(aLocation);
            dialogMessageObject().appendInfoMessage("<br>Editing new Location.");
            setEditMode(true);
        }
        return null;
    }
    
    /**
     * Soft delete: sets the deleted flag to 1 instead of deleting the row. It then unlinks admin
     * contacts, location group and company on both sides before saving.
     */
    public WOComponent deleteLocation() {
        if (((Session)session()).demoMode() && aLocation().locationName().equals("Administration")) {
            dialogMessageObject().displayErrorMessage("You cannot delete this Demo Location.");
            return null;
        }

        aLocation().setDeleted(new Integer(1));
        NSArray adminContacts = aLocation().adminContacts();
        Enumeration adminContactEnum = adminContacts.objectEnumerator();
        while (adminContactEnum.hasMoreElements()) {
            Client aAdminContact = (Client)adminContactEnum.nextElement(); 
            aLocation().removeObjectFromBothSidesOfRelationshipWithKey(aAdminContact, "adminContacts");
        }
        if (aLocation().locationgroup() != null)
            aLocation().removeObjectFromBothSidesOfRelationshipWithKey(aLocation().locationgroup(), "locationgroup");
        if (aLocation().company() != null)
            aLocation().removeObjectFromBothSidesOfRelationshipWithKey(aLocation().company(), "company");
        
        ec().saveChanges();
        ((Session)session())._locationArray = null;
        RefreshFlagHandler.updateRefreshFlagForSubscriber(subscriber(),false);
        // The inherited cancel() runs only after the changes are saved.
        cancel();
        return null;
    }

    /**
     * aClient is the contact chosen on the page. Its permission record for this location is looked
     * up and passed with the editing context to the helper, and this method itself calls no save.
     */
    public WOComponent removeSupervisor() {
        ClientAdminPermission ADP = aLocation().permissionForClient(aClient);
        ClientAdminPermissionHelper.deletePermissionForLocationAndClient( ec(), ADP, aLocation(), aClient );
        return null;
    }
    
    /**
     * Adds aClient as an admin contact and creates a ClientAdminPermission linked to both the
     * location and the client, all in the editing context without saving, so the changes persist
     * on the next save. Any exception is shown as an error and leaves clientResults unchanged;
     * success sets it to false.
     */
    public WOComponent assignSupervisor() {
        try {
            aLocation().addObjectToBothSidesOfRelationshipWithKey(aClient,"adminContacts");
            ClientAdminPermission ADP = new ClientAdminPermission();
            ec().insertObject(ADP);
            aLocation().addObjectToBothSidesOfRelationshipWithKey(ADP, "clientAdminPermissions");
            aClient.addObjectToBothSidesOfRelationshipWithKey(ADP, "clientAdminPermissions");
        } catch (Exception ex) {
            dialogMessageObject().displayErrorMessage("Problem adding the Admin Contact: " + ex);
            return null;
        }
        clientResults = false;
        return null;
    }
    
}
