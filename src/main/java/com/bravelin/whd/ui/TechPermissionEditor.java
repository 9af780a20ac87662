package com.bravelin.whd.ui;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechPermission;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

import java.util.Collection;
import java.util.Enumeration;

/**
 * Edits tech permissions; saving or deleting a permission reassigns techs
 * without a permission to the default one and refreshes cached permissions and techs.
 */
public class TechPermissionEditor extends DetailComponent
{

    public TechPermissionEditor(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    /**
     * With no selection, this inserts a new unsaved permission into the editing context and the
     * display group. Every caller, delete included, can therefore create one just by asking for
     * the current permission.
     */
    public TechPermission aTechPermission() {
        TechPermission aTechPermission = (TechPermission) detailItemDG().selectedObject();
        // If nothing is selected, we need to create a TechPermission object here.
        if (aTechPermission == null) {
            aTechPermission = new TechPermission();
            ec().insertObject(aTechPermission);
            aTechPermission.setSubscriber(EOUtilities.localInstanceOfObject(ec(), ((Session) session()).subscriber()));
            detailItemDG().insertObjectAtIndex(aTechPermission, 1);	// Show the added permission as the selected item
            selectedTabIndex = 1;	// Set the selected tab index accordingly
            // Also ensure that the selected tab NAME is `Permissions`
            selectedTabName = ((Session) session()).translationDict().objectForKey("lbl.permissions");
        }
        return aTechPermission;
    }


    public WOComponent saveChanges() {
        try {
            // Save first. The null-permission fetch and the cache invalidation below must see the
            // committed state, including techs whose permission was just removed.
            ec().saveChanges();
            assignTechsWithNullPermissionToDefault();
            refreshTechPermissions();
            refreshTechs();
        } catch (Exception ex) {
            _logger.error("ERROR while saving permission: " + ex, ex);
            dialogMessageObject().displayErrorMessage("There was a problem saving the permission: " + ex);
            return null;
        }
        ((Session) session())._techPermissionArray = null;
        dialogMessageObject().displayInfoMessage("Permission was saved successfully.");
        return null;
    }

    public WOComponent delete() {
        try {
            // Delete the permission
            ec().deleteObject(aTechPermission());
            ec().saveChanges();
            assignTechsWithNullPermissionToDefault();
            refreshTechPermissions();
            refreshTechs();
        } catch (Exception ex) {
            _logger.error("ERROR while deleting permission: " + ex, ex);
            dialogMessageObject().displayErrorMessage("There was a problem deleting the permission: " + ex);
            return null;
        }
        ((Session) session())._techPermissionArray = null;
        cancel();
        dialogMessageObject().displayInfoMessage("Permission was deleted successfully.");
        return null;
    }

    /**
     * Invalidates the shared coordinator's snapshots of every permission, so other editing
     * contexts refetch them instead of using cached values.
     */
    public void refreshTechPermissions() {
        EOObjectStoreCoordinator coordinator = EOObjectStoreCoordinator.defaultCoordinator();
        NSMutableArray globalIds = new NSMutableArray();

        java.util.Collection<TechPermission> techPermissions = techPermissionsArray();

        for (TechPermission aPermission : techPermissions) {
            aPermission = EOUtilities.localInstanceOfObject(ec(), aPermission);
            // Permissions with no global ID in this editing context are skipped. NSMutableArray
            // does not accept null.
            if (ec().globalIDForObject(aPermission) != null) {
                globalIds.addObject(ec().globalIDForObject(aPermission));
            }
        }
        coordinator.invalidateObjectsWithGlobalIDs(globalIds);
    }


    public void refreshTechs() {
        EOObjectStoreCoordinator coordinator = (EOObjectStoreCoordinator) ec().rootObjectStore();
        NSMutableArray globalIds = new NSMutableArray();
        Enumeration enumerator = techArray().objectEnumerator();
        // The lock is held only while collecting IDs and invalidating. The finally block releases
        // it even when a cast or lookup throws.
        coordinator.lock();
        try {
            while (enumerator.hasMoreElements()) {
                Tech aTech = (Tech) enumerator.nextElement();
                globalIds.addObject(ec().globalIDForObject(EOUtilities.localInstanceOfObject(ec(), aTech)));
            }
            coordinator.invalidateObjectsWithGlobalIDs(globalIds);
        } finally {
            coordinator.unlock();
        }
    }


    /**
     * Gives every tech of this subscriber that has no permission the subscriber's default
     * permission. A save failure here is logged and shown, the pending changes are reverted and
     * the failure is rethrown to the caller.
     */
    public void assignTechsWithNullPermissionToDefault() {
        TechPermission _defaultTechPermission = (TechPermission) MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(
                ec(), "TechPermission", "defaultPermission", new NSDictionary(subscriber(), "subscriber"));
        NSArray<Tech> techArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
                ec(), "Tech", "TechsWithNullPermission", new NSDictionary(subscriber(), "subscriber"));
        Enumeration enumerator = techArray.objectEnumerator();
        while (enumerator.hasMoreElements()) {
            Tech aTech = (Tech) enumerator.nextElement();
            aTech.setTechPermission(_defaultTechPermission);
        }
        try {
            ec().saveChanges();
        } catch (Exception ex) {
            _logger.error("ERROR while assigning techs to the Default Permission: " + ex, ex);
            dialogMessageObject().displayErrorMessage("There was a problem assigning techs to the Default Permission: " + ex);
            ec().revert();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Reverts unsaved changes, then selects the next item.
     *
     * @return <code>null</code>
     */
    @Override
    public WOComponent nextItem() {
        // Reverting first discards unsaved edits, so they do not carry over to the newly selected
        // item.
        ec().revert();
        detailItemDG().selectNext();
        return null;
    }

    /**
     * Reverts unsaved changes, then selects the previous item.
     *
     * @return <code>null</code>
     */
    @Override
    public WOComponent previousItem() {
        ec().revert();
        detailItemDG().selectPrevious();
        return null;
    }

}
