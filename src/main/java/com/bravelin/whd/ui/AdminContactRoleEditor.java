/*
 * Detail editor for admin contact roles, each taken from the detail display group or created when
 * nothing is selected. The chosen problem types are held in selectedProblemTypes, which is loaded
 * from the role whenever the resetEditor binding is true. save() replaces the role's problemTypes
 * with that set before committing. Deleting a role first detaches it from every client that uses
 * it.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.AdminContactRole;
import com.bravelin.whd.Client;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

public class AdminContactRoleEditor extends DetailComponent {
   public ProblemType aProblemType;
   /**
    * Working selection of problem types; the resetEditor binding reloads it from the role.
    */
   public NSMutableArray<ProblemType> selectedProblemTypes = new NSMutableArray<>();

   public AdminContactRoleEditor(WOContext context) {
      super(context);
   }

   public void appendToResponse(WOResponse aResponse, WOContext aContext) {
      super.appendToResponse(aResponse, aContext);
   }

   public WOComponent previous() {
      // previous() and next() revert unsaved edits before moving the selection, so changes to one
      // role never carry over to another.
      this.ec().revert();
      this.detailItemDG().selectPrevious();
      return null;
   }

   public WOContext next() {
      this.ec().revert();
      this.detailItemDG().selectNext();
      return null;
   }

   public boolean synchronizesVariablesWithBindings() {
      return false;
   }

   public AdminContactRole aAdminContactRole() {
      AdminContactRole aAdminContactRole = (AdminContactRole) this.detailItemDG().selectedObject();
      // When the display group has no selection, a new role is created with the session's
      // subscriber brought into this editing context. It is placed first in the display group and
      // the editor switches to edit mode.
      if (aAdminContactRole == null) {
         aAdminContactRole = new AdminContactRole();
         this.ec().insertObject(aAdminContactRole);
         aAdminContactRole.setSubscriber(EOUtilities.localInstanceOfObject(this.ec(), ((Session) this.session()).subscriber()));
         this.detailItemDG().insertObjectAtIndex(aAdminContactRole, 0);
         this.editMode = true;
      }
      return aAdminContactRole;
   }

   public WOComponent deleteRole() {
      // Disconnect all clients with this role
      NSArray<Client> clients = aAdminContactRole().clients();
      // Clients are detached first so none keeps pointing at the deleted role. The loop walks an
      // immutable copy because the live clients array may change as each client's role is cleared.
      for (Client aClient : clients.immutableClone()) {
         aClient.setAdminContactRole(null);
      }
      // Remove and save the Role
      this.ec().deleteObject(this.aAdminContactRole());
      try {
         this.ec().saveChanges();
      } catch (Exception ex) {
         // On failure the role stays selected in the display group and only the error message is
         // shown.
         this.dialogMessageObject().displayErrorMessage("Problem deleting the Role: " + ex.getMessage());
         return null;
      }
      this.dialogMessageObject().displayInfoMessage("The Role was deleted successfully.");
      // The role leaves the display group only after the delete has been saved.
      this.detailItemDG().deleteSelection();
      this.cancel();
      return null;
   }

   public WOComponent save() {
      NSArray<ProblemType> problemTypes = aAdminContactRole().problemTypes();
      // Remove all currently assigned problems
      for (ProblemType aProblemType : problemTypes.immutableClone()) {
         this.aAdminContactRole().removeObjectFromBothSidesOfRelationshipWithKey(aProblemType, "problemTypes");
      }
      // Add all selected problems to the role
      for (ProblemType aProblemType : selectedProblemTypes) {
         this.aAdminContactRole().addObjectToBothSidesOfRelationshipWithKey(aProblemType, "problemTypes");
      }
      // Save
      try {
         this.ec().saveChanges();
      } catch (Exception ex) {
         this.dialogMessageObject().displayErrorMessage("Problem saving the Role: " + ex.getMessage());
         return null;
      }
      this.dialogMessageObject().displayInfoMessage("The Role was saved successfully.");
      return null;
   }

   public WOComponent saveAndNew() {
      save();
      // Changes still pending mean save() failed, so the editor stays on the current role.
      if (this.ec().hasChanges()) {
         return null;
      }
      // Clearing the selection makes the next aAdminContactRole() call create a fresh role, and
      // resetEditor makes selectedProblemTypes reload from that role.
      this.detailItemDG().setSelectedObject(null);
      this.dialogMessageObject().appendInfoMessage(" Editing new Role.");
      this.setValueForBinding(Boolean.TRUE, "resetEditor");
      return null;
   }

   /** The request types to choose from, in this editor's editing context (the role's). */
   public NSArray problemTypeArray() {
      return EOUtilities.localInstancesOfObjects(this.ec(), super.problemTypeArray());
   }

   public NSMutableArray selectedProblemTypes() {
      // The flag is cleared right after the reload, so later calls during the same edit return the
      // user's selection instead of overwriting it.
      if ((Boolean) this.valueForBinding("resetEditor")) {
         selectedProblemTypes = aAdminContactRole().problemTypes().mutableClone();
         this.setValueForBinding(Boolean.FALSE, "resetEditor");
      }
      return selectedProblemTypes;
   }

}
