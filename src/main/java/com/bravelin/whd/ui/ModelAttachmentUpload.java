/*
 * Uploads a file as an attachment for the model in aModel, or for a bulk action when
 * usingBulkAction is set. uploadFile turns away an empty path, an oversized request and empty
 * data, then inserts the attachment into the editing context. The outcome is reported through
 * fileTooLarge, uploadAttempted and the upload-complete flag, never through a returned page.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Model;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.foundation.NSTimestamp;

public class ModelAttachmentUpload extends AssetAttachmentUpload {

    protected Model aModel;

    public ModelAttachmentUpload(WOContext context) {
        super(context);
    }

    public Model aModel() {
        return this.aModel;
    }

    public void setAModel(Model newAModel) {
        this.aModel = newAModel;
    }


    @Override
    public WOComponent uploadFile() {
        if (MDSUtils.isEmptyOrNullString(aFilePath)) {
            return null;
        }
        // The limit is maxAttachmentSize times 1024000 bytes, so a setting of 5 allows 5,120,000;
        // the Content-Length header is checked before the stream is read.
        if (MDSUtils.contentLengthHeaderExceedsMaximum(context().request(), (aPreference().maxAttachmentSize().intValue() * 1024000))) {
            fileTooLarge = true;
            return null;
        }
        aGenericAttachment.setFileData(MDSUtils.dataFromInputStream(inputStream));
        aGenericAttachment.setFileName(MDSUtils.fileNameFromPath(MDSUtils.decodeHtmlUnicode(aFilePath)));
        /*
         * Return nothing if the uploaded data is empty.
         */
        if (aGenericAttachment.fileData().length() == 0) {
            // Unlike the other exits, this one leaves uploadAttempted unchanged.
            setUploadComplete(false);
            return null;
        }
        /*
         * Make sure the file size doesn't exceed the maximum attachment size.
         */
        if (aGenericAttachment.fileData().length() > (aPreference().maxAttachmentSize().intValue() * 1024000)) {
            fileTooLarge = true;
            uploadAttempted = true;
            return null;
        }
        ec().insertObject(aGenericAttachment);
        aGenericAttachment.setUploadDate(new NSTimestamp());
        if (usingBulkAction) {
            bulkAction.addToGenericAttachments(aGenericAttachment);
        }
        else {
            /*
             * Link the attachment to the model on both sides of the relationship.
             */
            aGenericAttachment.addObjectToBothSidesOfRelationshipWithKey(aModel, "models");
        }
        setUploadComplete(true);
        // Only a stored attachment reaches this point with the upload marked complete.
        uploadAttempted = true;
        return null;
    }


}
