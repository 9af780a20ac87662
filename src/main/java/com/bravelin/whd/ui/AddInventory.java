/*
 * Backs an inventory page where a tech enters counts per part and location, then records them as
 * stock changes. Parts come from a display group read from the listDG binding. save() checks every
 * entry first; then, for each nonzero count, it writes a PartAdd log entry, updates the matching
 * PartLocationPart stock record and commits the editing context once. A location can also be
 * emptied in one step, logging a zeroing PartAdd per stocked part. The listed parts can be
 * exported as a spreadsheet through temporary PartAdd rows that are reverted afterwards.
 * newPart(), edit() and hideDetail() switch between the list and a detail view through the
 * hideTabs binding.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.importer.ExporterException;
import com.bravelin.util.importer.SpreadsheetExporter;
import com.bravelin.whd.Location;
import com.bravelin.whd.Part;
import com.bravelin.whd.PartAdd;
import com.bravelin.whd.PartLocationPart;
import com.bravelin.whd.Session;
import com.bravelin.whd.importer.InventoryImporter;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;

import java.util.Enumeration;

public class AddInventory extends ListComponent {
   public Location aLocation;
   /**
    * Locations fetched with the PartLocations fetch specification; appendToResponse reloads them
    * on every render.
    */
   public NSArray partLocationArray;
   public Part aPart;
   /**
    * The part shown in the detail view after newPart(); edit() instead selects aPart, the row
    * whose edit action was used.
    */
   public Part aPartToEdit;
   /**
    * Location chosen for removeInventoryForSelectedLocationToZero; while it is null that action
    * does nothing.
    */
   public Location selectedLocationToZero;
   /**
    * Refreshed from each incoming request in takeValuesFromRequest, before the form values are
    * applied.
    */
   public MDSUtils.BrowserInfo browserInfo;
   private static final String _LIST_DG_KEY = "listDG";
   private static final String _SEARCH_INITIATED_KEY = "searchInitiated";
   private static final String _HIDE_TABS_KEY = "hideTabs";

   public AddInventory(WOContext context) {
      super(context);
   }

   /**
    * Returning false turns off automatic binding sync, so bindings such as listDG and hideTabs are
    * read and written only through explicit valueForBinding and setValueForBinding calls.
    */
   public boolean synchronizesVariablesWithBindings() {
      return false;
   }

   public void appendToResponse(WOResponse response, WOContext context) {
      // Refetched before the superclass writes the page, so the location list reflects the
      // database at render time.
      this.partLocationArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
         this.ec(), "Location", "PartLocations", this.bindings());
      super.appendToResponse(response, context);
   }

   public void takeValuesFromRequest(WORequest req, WOContext c) {
      this.browserInfo = MDSUtils.browserInfo(req);
      super.takeValuesFromRequest(req, c);
   }

   public WOComponent newPart() {
      // Reverting first drops any unsaved edits in the shared editing context, so they are not
      // committed together with the new part.
      this.ec().revert();
      this.aPartToEdit = new Part();
      this.ec().insertObject(this.aPartToEdit);
      this.aPartToEdit.setSubscriber(this.subscriber);
      // Placed at index 0 and selected so the detail view opens on the new part; hideDetail()
      // removes it again if it is still unsaved.
      this.listDG().insertObjectAtIndex(this.aPartToEdit, 0);
      this.listDG().setSelectedObject(this.aPartToEdit);
      this.setValueForBinding(Boolean.TRUE, "hideTabs");
      this.setListVisible(false);
      return null;
   }

   public WOComponent hideDetail() {
      // Only an unsaved part is taken out of the list; an existing part stays, so cancelling a new
      // part leaves no empty row behind.
      if (this.listDG().selectedObject() != null && ((Part)this.listDG().selectedObject()).isNew())
         this.listDG().deleteSelection();
      this.setListVisible(true);
      this.setValueForBinding(Boolean.FALSE, "hideTabs");
      return null;
   }

   public WOComponent edit() {
      this.listDG().setSelectedObject(this.aPart);
      this.setValueForBinding(Boolean.TRUE, "hideTabs");
      this.setListVisible(false);
      return null;
   }

   ListPanel _listPanel = null;

   public ListPanel listPanel() {
      // Created on first use and cached, so later calls reuse the same panel and display group.
      if (this._listPanel == null)
         this._listPanel = new ListPanel("Inventory", this.currentTech(), this.listDG(), (Session)this.session());
      return this._listPanel;
   }

   public WODisplayGroup listDG() {
      return (WODisplayGroup) this.valueForBinding(_LIST_DG_KEY);
   }

   public WOComponent save() {
      int partCounter = 0;
      // First pass: a nonzero count without a location aborts before any object is inserted, so
      // the editing context gets no partial PartAdd records. A null or zero count passes without a
      // location.
      Enumeration checkEnumerator = listDG().allObjects().objectEnumerator();
      while (checkEnumerator.hasMoreElements()) {
         Part checkPart = (Part) checkEnumerator.nextElement();
         if (checkPart.addPartCount != null && checkPart.addPartCount.intValue() != 0 && checkPart.addPartLocation == null) {
            dialogMessageObject().displayErrorMessage("You must define at least one Location to store parts.");
            return null;
         }
      }
      Enumeration enumerator = listDG().allObjects().objectEnumerator();
      while (enumerator.hasMoreElements()) {
         Part addPart = (Part) enumerator.nextElement();
         // Any nonzero count passes, negative included; each such part yields one PartAdd and one
         // stock update.
         if (addPart.addPartCount != null && addPart.addPartCount.intValue() != 0) {

            if (addPart.addPartLocation == null) {
               dialogMessageObject().displayErrorMessage("You must define at least one Location to store parts.");
               return null;
            }
            // The PartAdd logs the entry with the part, the location, the entered count, the
            // current timestamp and the current tech.
            PartAdd aPartAdd = new PartAdd();
            ec().insertObject(aPartAdd);
            aPartAdd.addObjectToBothSidesOfRelationshipWithKey(addPart, "part");
            aPartAdd.addObjectToBothSidesOfRelationshipWithKey(addPart.addPartLocation, "location");
            aPartAdd.setCount(addPart.addPartCount);
            aPartAdd.setAddDate(new NSTimestamp());
            aPartAdd.addObjectToBothSidesOfRelationshipWithKey(currentTech(), "tech");

            // Look up the existing stock record for this part at this location;
            // create one if none can be fetched
            NSMutableDictionary bindings = new NSMutableDictionary();
            bindings.setObjectForKey(addPart, "part");
            bindings.setObjectForKey(addPart.addPartLocation, "partLocation");
            PartLocationPart aPartLocationPart = null;
            try {
               aPartLocationPart = (PartLocationPart) MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec(),
                     "PartLocationPart", "PartLocationPartToUpdate", bindings);
            } catch (Exception ex) {
               // Any exception from the fetch leads here: a new stock record for this part and
               // location starts at count 0, and the entered count is then applied to it.
               aPartLocationPart = new PartLocationPart();
               ec().insertObject(aPartLocationPart);
               aPartLocationPart.addObjectToBothSidesOfRelationshipWithKey(addPart, "part");
               aPartLocationPart.addObjectToBothSidesOfRelationshipWithKey(addPart.addPartLocation, "partLocation");
               aPartLocationPart.setCount(new Integer(0));
            }
            partCounter++;
            // The entered count is passed to addCount on the stock record. The entry field is then
            // reset to 0, so a second save() skips this part.
            aPartLocationPart.addCount(addPart.addPartCount.intValue());
            addPart.addPartCount = new Integer(0);
            // Runs after the count change, so the threshold check sees the new stock level.
            resetInventoryAlertsIfAboveThreshold(aPartLocationPart);
         }
      }
      // Nothing is committed when no part had a nonzero count; otherwise all inserts and updates
      // go out in one saveChanges.
      if (partCounter == 0) {
         dialogMessageObject().displayWarningMessage("No part counts specified.");
      } else {
         ec().saveChanges();
         dialogMessageObject().displayInfoMessage("The inventory was added successfully.");
      }
      return null;
   }

   /**
    * Clears the latest alert date once stock reaches the part's alert threshold. With a threshold
    * of 10, a count of 10 or 12 clears it and a count of 8 leaves it. Nothing happens if either
    * value is null.
    */
   private void resetInventoryAlertsIfAboveThreshold(PartLocationPart partLocationPart) {
      Number inventoryAlertThreshold = partLocationPart.part().inventoryAlertThreshold();
      Number currentCount = partLocationPart.count();
      if (inventoryAlertThreshold != null && currentCount != null && currentCount.intValue() >= inventoryAlertThreshold.intValue())
         partLocationPart.setLatestInventoryAlertDate(null);
   }

   public WOComponent removeInventoryForSelectedLocationToZero() {
      _logger.debug("AddInventory.removeInventoryForSelectedLocationToZero()");
      // With no location selected, the action returns without any message.
      if (this.selectedLocationToZero != null) {
         // Get all PartLocationParts that make up the current inventory at this
         // location
         NSMutableDictionary bindings = new NSMutableDictionary();
         bindings.setObjectForKey(this.selectedLocationToZero, "partLocation");
         NSArray partLocationParts = null;
         try {
            // A failed fetch shows the error and returns before anything is inserted or changed.
            partLocationParts = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), "PartLocationPart",
               "PartLocationPartToUpdate", bindings);
         } catch (Exception ex) {
            dialogMessageObject().displayErrorMessage("Error while attempting to remove parts from location '" + this.selectedLocationToZero.locationName() + "': "
               + MDSUtils.beautifiedMessageForThrowable(ex));
            return null;
         }
         if (MDSUtils.isEmptyOrNullArray(partLocationParts)) {
            dialogMessageObject().displayWarningMessage("There is currently no inventory at location '" + this.selectedLocationToZero.locationName() + "'.");
         } else {
            // Record a zeroing PartAdd for each part and reset its count
            Enumeration partLocationPartEnum = partLocationParts.objectEnumerator();
            while (partLocationPartEnum.hasMoreElements()) {
               PartLocationPart aPartLocationPart = (PartLocationPart) partLocationPartEnum.nextElement();
               PartAdd aPartAdd = new PartAdd();
               this.ec().insertObject(aPartAdd);
               aPartAdd.addObjectToBothSidesOfRelationshipWithKey(aPartLocationPart.part(), "part");
               aPartAdd.addObjectToBothSidesOfRelationshipWithKey(aPartLocationPart.partLocation(), "location");
               // Each stocked part gets a log entry with count 0 and the zeroed flag, and its
               // stock record is set to 0.
               aPartAdd.setCount(new Integer(0));
               aPartAdd.setAddDate(new NSTimestamp());
               aPartAdd.addObjectToBothSidesOfRelationshipWithKey(currentTech(), "tech");
               aPartAdd.setWasInventoryZeroedBoolean(true);
               aPartLocationPart.setCount(new Integer(0));
            }
            try {
               ec().saveChanges();
               dialogMessageObject().displayInfoMessage("All inventory was successfully removed from location '" + this.selectedLocationToZero.locationName() + "'.");
            } catch (Exception e) {
               // Revert discards every unsaved change in the editing context, including the
               // PartAdds and zeroed counts made in the loop above.
               this.ec().revert();
               dialogMessageObject().displayErrorMessage("Error while attempting to remove parts from location '" + this.selectedLocationToZero.locationName() + "': "
                  + MDSUtils.beautifiedMessageForThrowable(e));
            }
         }
      }
      return null;
   }

   public WOActionResults makeSpreadsheet() {
      // Both export actions build the exporter from InventoryImporter with the preference and the
      // session's current tech; the Excel action takes its excelExporter variant.
      SpreadsheetExporter exporter = new InventoryImporter(this.aPreference, ((Session) this.session()).currentTech()).exporter();
      return this.makeSpreadsheetWithExporter(exporter);
   }

   public WOActionResults makeExcelSpreadsheet() {
      SpreadsheetExporter exporter = new InventoryImporter(this.aPreference, ((Session) this.session()).currentTech()).exporter().excelExporter();
      return this.makeSpreadsheetWithExporter(exporter);
   }

   public WOActionResults makeSpreadsheetWithExporter(SpreadsheetExporter exporter) {
      WOActionResults nextPage = null;
      try {
         // Each listed part, in sorted order, is wrapped in a new PartAdd because the exporter
         // receives PartAdd rows; these are inserted into the editing context only to feed the
         // export.
         NSMutableArray<PartAdd> partAddArray = new NSMutableArray<>();
         NSArray<Part> parts = MDSUtils.allObjectsSorted(this.listDG()); 
         for (Part part : parts) {
            PartAdd aPartAdd = new PartAdd();
            this.ec().insertObject(aPartAdd);
            aPartAdd.addObjectToBothSidesOfRelationshipWithKey(part, "part");
            partAddArray.addObject(aPartAdd);
         }
         nextPage = exporter.performExport(partAddArray, this.context(), this.aPreference.exporterCharset());
      } catch (ExporterException e) {
         // On ExporterException the error is logged and null is returned, so the current page is
         // shown again.
         _logger.error("Error while exporting data: " + e);
         nextPage = null;
      }
      // Runs on success and failure alike. It discards the temporary PartAdds, along with any
      // other unsaved changes in the editing context, so none of them is ever saved.
      this.ec().revert();
      return nextPage;
   }
}
