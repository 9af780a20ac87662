/*
 * Detail editor for one FAQ, the object selected in the inherited detail display group.
 * appendToResponse decides edit mode from the current user's permissions before rendering. save
 * checks the required fields, clears location, model and company links when the FAQ is not limited
 * to specific ones, saves the editing context and invalidates the FAQ so it is refetched. The
 * other actions create, soft-delete, attach, download and remove attachments, all on the same
 * selected FAQ and the shared editing context.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Company;
import com.bravelin.whd.Department;
import com.bravelin.whd.FAQ;
import com.bravelin.whd.FAQAttachment;
import com.bravelin.whd.Location;
import com.bravelin.whd.Model;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.TechGroup;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOGlobalID;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.foundation.ERXArrayUtilities;

import java.util.Enumeration;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class FAQEntry extends DetailComponent {
    private static Logger _logger = LoggerUtils.getLogger(FAQEntry.class);
    
    public ProblemType aProblemType;
    public FAQAttachment aFAQAttachment;
    public Model aModel;
    public Location aLocation;
    public TechGroup aTechGroup;
    public Department aDepartment;
    public Company aCompany;

    public FAQEntry(WOContext context) {
        super(context);
    }

    /**
     * The two checks run in this order, so a new FAQ is always editable even when the user lacks
     * edit permission. When the user has permission, editMode keeps whatever value it already had.
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        if (userDoesNotHavePermissionToEdit()) {
            editMode = false;
        } if (aFAQ().isNew()) {
            editMode = true;
        } super.appendToResponse(aResponse, aContext);
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    /**
     * Returns true unless the user is an admin, may edit approved FAQs, or may edit unapproved
     * FAQs and this FAQ's approved flag is not 1. A null flag counts as unapproved.
     */
    public boolean userDoesNotHavePermissionToEdit() {
        boolean noPermission = true;

        if (currentUser.isAdmin()) {
            noPermission = false;
        } else if (currentUser.canEditApprovedFaqs() || 
                   ((currentUser.canEditUnapprovedFaqs()) && (!new Integer(1).equals(aFAQ().approved())))) {
            noPermission = false;
        } return noPermission;
    }

    /**
     * The selection is read on every call instead of being cached. After newFAQ or a change of
     * selection, every action therefore works on the newly selected object.
     */
    public FAQ aFAQ() {
        return (FAQ)detailItemDG().selectedObject();
    }

    /**
     * Both approvedFaqEdit and faqApprove must equal 1; null or any other value gives false.
     */
    public boolean currentTechCanApproveFaqs() {
        return (new Integer(1).equals(currentTech().approvedFaqEdit()) && (new Integer(1).equals(currentTech().faqApprove())));
    }

    /**
     * Validation stops at the first missing field and shows a single message, and nothing is saved
     * in that case. The method always returns null, so the same page is shown again.
     */
    public WOComponent save() {
        if (aFAQ().problemtype() == null) {
            dialogMessageObject().displayErrorMessage("Please select a category");
            return null;
        } if (aFAQ().question() == null) {
            dialogMessageObject().displayErrorMessage("A FAQ requires a question.");
            return null;
        } if (aFAQ().answer() == null) {
            dialogMessageObject().displayErrorMessage("A FAQ requires an answer.");
            return null;
        } if (aFAQ().specificLocations().intValue() == 0) {
            Location location;
            for (Enumeration enumerator = aFAQ().locations().objectEnumerator(); enumerator.hasMoreElements(); location.removeObjectFromPropertyWithKey((EOEnterpriseObject)aFAQ(), "faqs")) {
                location = (Location)enumerator.nextElement();
            }
        } if (aFAQ().specificModels().intValue() == 0) {
            Model model;
            for (Enumeration enumerator = aFAQ().models().objectEnumerator(); enumerator.hasMoreElements(); model.removeObjectFromPropertyWithKey((EOEnterpriseObject)aFAQ(), "faqs")) {
                model = (Model)enumerator.nextElement();
            }
        } if (aFAQ().specificCompanies().intValue() == 0) {
            Company aCompany;
            for (Iterator iter = aFAQ().companies().iterator(); iter.hasNext(); aCompany.removeObjectFromPropertyWithKey((EOEnterpriseObject)aFAQ(), "faqs")) {
                aCompany = (Company)iter.next();
            } } aFAQ().setTechUpdater(currentUser);
            // The current user is recorded as updater before saving. If the save fails, the error
            // is logged and shown and the method returns before invalidation.
            try {
                ec().saveChanges();
            } catch (Exception ex) {
                _logger.error("ERROR while saving FAQ: " + ex, ex);
                dialogMessageObject().displayErrorMessage((new StringBuilder()).append("There was a problem saving the FAQ: ").append(ex).toString());
                return null;
            } NSMutableArray faqToInvalidate = new NSMutableArray();
            // Invalidating the FAQ's global ID makes the editing context refetch it, so the page
            // shows the stored values. With no global ID the array stays empty and nothing is
            // invalidated.
            EOGlobalID faqId = ec().globalIDForObject((EOEnterpriseObject)aFAQ());
            if (faqId != null) {
                faqToInvalidate.addObject(faqId);
            } ec().invalidateObjectsWithGlobalIDs(faqToInvalidate);
            dialogMessageObject().displayInfoMessage("The FAQ was saved successfully.");
            return null;
        }

    /**
     * The new FAQ is inserted into the editing context and selected but not saved until save runs.
     * This is why appendToResponse forces edit mode for a new FAQ.
     */
    public WOComponent newFAQ() {
        FAQ aFAQToEdit = new FAQ();
        ec().insertObject(aFAQToEdit);
        aFAQToEdit.setSubscriber(subscriber());
        aFAQToEdit.setTechCreator(currentTech());
        detailItemDG().setSelectedObject(aFAQToEdit);
        return null;
    }

    /**
     * save reports failure only through the dialog message, so its error flag decides whether a
     * new FAQ is started. The info text is appended to save's success message.
     */
    public WOComponent saveAndNew() {
        save();
        if (!dialogMessageObject().isShowingErrorMessage()) {
            newFAQ();
            dialogMessageObject().appendInfoMessage("<br>Editing new FAQ.");
        } return null;
    }

    /**
     * Deletion is soft: the deleted flag is set to 1 and saved. Only after a successful save is
     * the selection removed from the display group and the detail closed through cancel.
     */
    public WOComponent delete() {
        aFAQ().setDeleted(new Integer(1));
        try {
            ec().saveChanges();
        } catch (Exception ex) {
            dialogMessageObject().displayErrorMessage((new StringBuilder()).append("There was a problem deleting the FAQ: ").append(ex).toString());
            return null;
        } detailItemDG().deleteSelection();
        cancel();
        return null;
    }

    /**
     * The upload page receives this editing context under the key ec, so attachments are added in
     * the same context as this FAQ.
     */
    public WOComponent showAttchmentWindow() {
        FileUpload nextPage = (FileUpload)pageWithName("FileUpload");
        nextPage.setAFAQ(aFAQ());
        nextPage.setUploadComplete(false);
        nextPage.setDefaultAction(true);
        MDSUtils.setComponentAssociations(nextPage, new NSDictionary(ec(), "ec"));
        return (WOComponent)nextPage;
    }

    /**
     * Unlinks the attachment on both sides and marks it deleted in the editing context. The change
     * is stored only when save runs.
     */
    public WOComponent deleteAttachment() {
        aFAQ().removeObjectFromBothSidesOfRelationshipWithKey((EOEnterpriseObject)aFAQAttachment, "attachments");
        ec().deleteObject((EOEnterpriseObject)aFAQAttachment);
        return null;
    }

    public DownloadFile downloadAttachment() {
        DownloadFile nextPage = (DownloadFile)pageWithName("DownloadFile");
        nextPage.setFilename(aFAQAttachment.fileName());
        nextPage.setData(aFAQAttachment.fileData());
        return nextPage;
    }

    /**
     * When the FAQ is limited to specific companies, the result is the union of their locations
     * with duplicates dropped, starting from the first company. For example, companies with
     * locations {A,B} and {B,C} give {A,B,C}. Otherwise the inherited location list is used.
     */
    public NSArray<Location> locationArray() {
        if (new Integer(1).equals(aFAQ().specificCompanies()) && aFAQ().companies().count() > 0) {
            NSArray locations = ((Company)ERXArrayUtilities.firstObject(aFAQ().companies())).locations();
            Company aCompany;
            for (Iterator iter = aFAQ().companies().iterator(); iter.hasNext(); locations = ERXArrayUtilities.arrayByAddingObjectsFromArrayWithoutDuplicates(locations, aCompany.locations())) {
                aCompany = (Company)iter.next();
            }

            return locations;
        } else {
            return super.locationArray();
        }
    }
}
