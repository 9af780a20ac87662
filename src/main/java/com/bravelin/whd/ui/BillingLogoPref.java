/*
 * Uploads the billing logo image and removes it again for the current preference. uploadFile reads
 * the posted stream through FileUploadHandler, creates and links a BillingLogo when none exists
 * yet, stores the image bytes and saves. The uploadComplete, uploadAttempted and fileTooLarge
 * flags record the outcome for the page. clearFile unlinks and deletes the existing logo.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.FileUploadHandler;
import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.BillingLogo;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

import er.ajax.AjaxUploadProgress;

import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Part of the preferences/settings system. Handles uploading and clearing the billing logo.
 */

public class BillingLogoPref extends BillingPref {
    private static Logger _logger = LoggerUtils.getLogger(BillingLogoPref.class);

    public InputStream inputStream;
    public String aFilePath;
    public boolean uploadComplete;
    public boolean defaultAction;
    public boolean fileTooLarge;
    public AjaxUploadProgress uploadProgress;
	public boolean uploadAttempted;

    public BillingLogoPref(WOContext context) {
        super(context);
    }

    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        super.appendToResponse(aResponse, aContext);
    }

    public WOComponent uploadFile() {
		// In demo mode no upload is attempted and none of the flags change.
		if (((Session) session()).demoMode()) {
            dialogMessageObject().displayErrorMessage("Sorry, you cannot upload files in the online demo.");
            return null;
        }

        try {
            uploadComplete = false;
            FileUploadHandler.UploadedFile file = FileUploadHandler.getDataFromStream(context(), inputStream, aFilePath,
                    0);
            // The new logo is inserted, linked to the preference on both sides and saved first, so
            // billingLogo() is not null on the next line.
            if (aPreference().billingLogo() == null) {
                // no logo has been uploaded before
                BillingLogo aBillingLogo = new BillingLogo();
                ec().insertObject(aBillingLogo);
                aPreference().addObjectToBothSidesOfRelationshipWithKey(aBillingLogo, "billingLogo");
                ec().saveChanges();
            }

            aPreference().billingLogo().setImageData(file.data());

            try {
                ec().saveChanges();
            } catch (Exception ex) {
                _logger.error(ex, ex);
                dialogMessageObject().displayErrorMessage("Problem uploading logo: " + ex);
    
				return null;
            }
            uploadComplete = true;
            uploadAttempted = true;
        } catch (FileUploadHandler.FileTooLargeException e) {
            // An oversized file sets fileTooLarge and uploadAttempted but leaves uploadComplete
            // false.
            fileTooLarge = true;
            uploadAttempted = true;
        } catch (FileUploadHandler.FileEmptyException e) {
            // An empty file shows no message and leaves uploadAttempted unchanged.
            uploadComplete = false;
        } catch (FileUploadHandler.FileUploadException e) {
			// other upload problems are logged and shown
            _logger.error(e, e);
            dialogMessageObject().displayErrorMessage("Problem uploading logo: " + e);
        }

        return null;
    }

    public WOComponent clearFile() {
        _logger.debug("BillingLogoPref.clearFile()...");
        BillingLogo logo = aPreference().billingLogo();
        _logger.debug("logo is null?" + (logo == null));
        if (logo != null) {
            // The logo is unlinked from both sides of the relationship before it is deleted, then
            // the change is saved.
            aPreference().removeObjectFromBothSidesOfRelationshipWithKey(logo, "billingLogo");
            ec().deleteObject(logo);
            ec().saveChanges();
            _logger.debug("Saving changes to " + ec());
        }
        return null;
    }


}
