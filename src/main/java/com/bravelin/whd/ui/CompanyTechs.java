/*
 * Lets the selected company's technicians be edited and unassigned. editTechs and cancelAdd only
 * toggle showEditor. save commits whatever the editor changed in the inherited editing context,
 * then calls refreshGroupEOs and closes the editor. unassignTech removes the current row's
 * technician from the company and saves. On a failed save the error is logged and shown, and both
 * refreshGroupEOs and the editor change are skipped.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

import org.apache.log4j.Logger;

public class CompanyTechs extends CompanyContainer {

   protected static Logger _logger = LoggerUtils.getLogger(CompanyTechs.class);

   // Bindings
   public Tech aTechnician;

   public boolean showEditor;

   public CompanyTechs(WOContext context) {
      super(context);
   }

   /* (non-Javadoc)
    * @see com.brimemex.appserver.WOComponent#appendToResponse(com.brimemex.appserver.WOResponse, com.brimemex.appserver.WOContext)
    */
   @Override
   public void appendToResponse(WOResponse aResponse, WOContext aContext) {
      super.appendToResponse(aResponse, aContext);
   }

   // Actions

   public WOComponent editTechs() {
      showEditor = true;
      return null;
   }

   @Override
   public WOComponent save() {
      try {
         // Commits every pending change in the inherited editing context, not only technician
         // changes.
         ec().saveChanges();
      } catch (Exception ex) {
         _logger.error("Error adding technicians: " + ex);
         dialogMessageObject().displayErrorMessage("Error: " + ex);
         return null;
      }
      // Runs only after a successful save; the early return on failure keeps the editor open.
      refreshGroupEOs();
      showEditor = false;
      return null;
   }

   public WOComponent cancelAdd() {
      showEditor = false;
      return null;
   }

   public WOComponent unassignTech() {
      try {
         // Removes the link on both the technician side, through its "companies" key, and the
         // company side before saving.
         aTechnician.removeObjectFromBothSidesOfRelationshipWithKey(selectedCompany(), "companies");
         ec().saveChanges();
      } catch (Exception ex) {
         dialogMessageObject().displayErrorMessage("Error removing Tech from company: " + ex);
         _logger.error("Error removing Tech from the company: " + ex);
         return null;
      }
      refreshGroupEOs();
      return null;
   }
}
