/*
 * A preferences page that uploads an image as the custom logo of the session's preference, or
 * removes it. The first upload creates a CustomLogo, links it to the preference and saves, then
 * stores the image data and saves again. The flags uploadComplete, uploadAttempted and
 * fileTooLarge report the outcome of an upload to the next render and are reset to false right
 * after that render.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.FileUploadHandler;
import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.CustomLogo;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSData;

import er.ajax.AjaxUploadProgress;

import java.io.InputStream;

import org.apache.log4j.Logger;

public class CustomLogoPref extends DetailComponent {

	/**
	 * The preference is taken from the session once, when the component is built.
	 */
	public Preference aPreference = ((Session)session()).aPreference();
	
	private boolean defaultAction;
	
	public NSData aFileContents;
	public String aFilePath;
	public DialogMessage dialogMessage;
	public InputStream inputStream;
	public boolean uploadComplete;
	public boolean fileTooLarge;
	public AjaxUploadProgress uploadProgress;
	public boolean uploadAttempted;
	
	protected static Logger _logger = LoggerUtils.getLogger(CustomLogoPref.class);
	
	public CustomLogoPref(WOContext context) {
		super(context);
	}
	
    public boolean synchronizesVariablesWithBindings() {
    	return false;
    }
    
    public boolean defaultAction() {
    	return defaultAction;
    }
    
    /**
     * Setting true turns edit mode off and resets the flag at once. The field is only changed
     * here, so defaultAction() returns false after every call.
     */
    public void setDefaultAction(boolean newDefaultAction) {
    	defaultAction = newDefaultAction;
    	if (defaultAction) {
    		editMode = false;
    		defaultAction = false;
    	}
    }
    
    public void appendToResponse(WOResponse response, WOContext context) {
    	// The flags are reset after rendering, so each upload outcome is shown in exactly one
    	// response.
    	super.appendToResponse(response, context);
    	uploadComplete = false;
    	uploadAttempted = false;
    	fileTooLarge = false;
    }

	public WOComponent uploadFile() {
		if (((Session)session()).demoMode()) {
			dialogMessageObject().displayErrorMessage(
				"Sorry, you cannot upload files in the online demo.");
			return null;
		}
		try {
        	uploadComplete = false;
        	FileUploadHandler.UploadedFile file = FileUploadHandler.
					getDataFromStream(context(), inputStream, aFilePath, 0);
			// The logo is created and saved before the image data is set, so customLogo() below is
			// non-null.
			if (aPreference.customLogo() == null) {
				CustomLogo aCustomLogo = new CustomLogo();
				ec().insertObject(aCustomLogo);
				aPreference.addObjectToBothSidesOfRelationshipWithKey(aCustomLogo, "customLogo");
				ec().saveChanges();
			}
			aPreference.customLogo().setImageData(file.data());
			try {
				ec().saveChanges();
			} catch (Exception ex) {
				dialogMessageObject().displayErrorMessage("Problem uploading logo: " + ex);
				return null;
			}
    		uploadComplete = true;
    		uploadAttempted = true;
		} catch (FileUploadHandler.FileTooLargeException e) {
			fileTooLarge = true;
			uploadAttempted = true;
		} catch (FileUploadHandler.FileEmptyException e) {
			// An empty file changes nothing and does not set uploadAttempted.
			uploadComplete = false;
		} catch (FileUploadHandler.FileUploadException e) {
			_logger.error(e, e);
			uploadAttempted = true;
			dialogMessageObject().displayErrorMessage("Problem uploading logo: " + e);
		}
		return null;
	}

	public WOComponent clearFile() {
		// Both sides of the relationship are unlinked and the change is saved at once.
		aPreference.removeObjectFromBothSidesOfRelationshipWithKey(aPreference.customLogo(), "customLogo");
		ec().saveChanges();
		return null;
	}
}
