/*
 * Manages which locations belong to the selected company. Before each render the candidate list is
 * refetched through a named fetch specification with the container's bindings. addLocation opens
 * the editor with an empty selection, and save links every selected location to selectedCompany()
 * and commits the editing context. cancelEdit closes the editor, and deleteLocation unlinks one
 * location and saves.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.Location;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class CompanyLocations extends CompanyContainer {

   protected static Logger _logger = LoggerUtils.getLogger(CompanyLocations.class);

   // Bindings
   public Location aLocation;

   public boolean showEditor;
   public NSMutableArray selectedLocations;
   public NSArray filteredLocations;

   public CompanyLocations(WOContext context) {
      super(context);
   }

   /* (non-Javadoc)
    * @see com.brimemex.appserver.WOComponent#appendToResponse(com.brimemex.appserver.WOResponse, com.brimemex.appserver.WOContext)
    */
   @Override
   public void appendToResponse(WOResponse aResponse, WOContext aContext) {
      // The fetch runs before super so that the template renders against a list that reflects the
      // last save or delete.
      qualifyLocations();
      super.appendToResponse(aResponse, aContext);
   }

   // Actions
   public WOComponent deleteLocation() {
      // The default is cleared first so the company does not keep pointing at the location being
      // unlinked; both changes are committed by the same saveChanges.
      if ( aLocation.equals(selectedCompany().defaultLocation()) ) {
         selectedCompany().setDefaultLocation(null);
      }
      try {
         // Updates both the location's "company" relationship and its inverse on the company side.
         aLocation.removeObjectFromBothSidesOfRelationshipWithKey(selectedCompany(), "company");
         ec().saveChanges();
      } catch (Exception ex) {
         dialogMessageObject().displayErrorMessage("Error removing location from Company: " + ex);
         _logger.error("Error removing location from Company: " + ex);
      }
      return null;
   }

   @Override
   public WOComponent save() {
      try {
         // Relies on addLocation having created selectedLocations; the selection is expected to be
         // filled by the editor between the two requests.
         Enumeration enumerator = selectedLocations.objectEnumerator();
         while ( enumerator.hasMoreElements() ) {
            Location aLocation = (Location) enumerator.nextElement();
            aLocation.addObjectToBothSidesOfRelationshipWithKey(selectedCompany(), "company");
         }
         ec().saveChanges();
      } catch (Exception ex) {
         dialogMessageObject().displayErrorMessage("Error adding locations: " + ex);
         _logger.error("Error inserting locations: " + ex);
         // On failure the editor stays open, so the user can adjust the selection and retry.
         return null;
      }

      showEditor = false;
      return null;
   }

   public void qualifyLocations() {
      filteredLocations = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(),
            "Location", "UnassignedCompanyLocations", bindings());
   }

   public WOComponent cancelEdit() {
      showEditor = false;
      return null;
   }

   public WOComponent addLocation() {
      selectedLocations = new NSMutableArray();
      showEditor = true;
      return null;
   }
}
