/*
 * Uploads one file as a GenericAttachment and links it either to a single asset or to a bulk
 * action, depending on which setter ran last. setDefaultAction(true) creates the attachment object
 * that uploadFile later inserts, so it must run before an upload. The editing context comes from
 * the "ec" binding on first use unless setEc supplied one. uploadFile reports its outcome through
 * fileTooLarge, uploadAttempted and the upload-complete flag, and always returns null so the
 * current page stays.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.FileUploadHandler;
import com.bravelin.whd.Asset;
import com.bravelin.whd.AssetBulkAction;
import com.bravelin.whd.GenericAttachment;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSTimestamp;

public class AssetAttachmentUpload extends TicketAttachmentComponent {
    
	public GenericAttachment aGenericAttachment;
	public Asset aAsset;
	public AssetBulkAction bulkAction;
	public boolean usingBulkAction;
	
    public boolean uploadAttempted;
    public EOEditingContext ec;

    @Override
    public EOEditingContext ec() {
    	// The binding is consulted only while the field is null, so a context passed to setEc
    	// takes precedence.
    	if(ec == null)
    		ec = (EOEditingContext)valueForBinding("ec");
    	return ec;
    }

    @Override
    public void setEc(EOEditingContext newEc) {
        ec = newEc;
    }

    public AssetAttachmentUpload(WOContext aContext) {
        super(aContext);
    }
    
    public void setAAsset(Asset newAAsset) {
    	aAsset = newAAsset;
    	// Choosing a single asset switches linking away from any bulk action.
    	usingBulkAction = false;
    }
    
    public void setAssetBulkAction(AssetBulkAction assetBulkAction) {
    	this.bulkAction = assetBulkAction;
    	usingBulkAction = true;
    }

    @Override
    public void setDefaultAction(boolean newDefaultAction) {
        defaultAction = newDefaultAction;
        if (defaultAction) {
            aGenericAttachment = new GenericAttachment();
            // Resetting the flag means each true value creates exactly one new attachment.
            defaultAction = false;
        }
    }

    @Override
    public WOComponent uploadFile() {
        try {
            fileTooLarge = false;
            // The limit is the preference times 1000*1024; a preference of 5 gives 5,120,000.
            FileUploadHandler.UploadedFile file = FileUploadHandler.getDataFromStream(
            		context(), inputStream, aFilePath,
            		aPreference().maxAttachmentSize().intValue()*1000*1024);
            
    		ec().insertObject(aGenericAttachment);
    		aGenericAttachment.setUploadDate(new NSTimestamp());
    		aGenericAttachment.setFileData(file.data());
    		aGenericAttachment.setFileName(file.filename());
    		if(usingBulkAction) {
    			bulkAction.addToGenericAttachments(aGenericAttachment);
    		}
    		else {
    			aGenericAttachment.addObjectToBothSidesOfRelationshipWithKey(aAsset,"assets");
    		}
            setUploadComplete(true);
            uploadAttempted = true;
        }
        catch (FileUploadHandler.FileTooLargeException e) {
            fileTooLarge = true;
            uploadAttempted = true;
        }
        catch (FileUploadHandler.FileEmptyException e) {
            // An empty file clears the complete flag but leaves uploadAttempted unchanged.
            setUploadComplete(false);
        }
        catch (FileUploadHandler.FileUploadException e) {
        }
        return null;
    }
}
