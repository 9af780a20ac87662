package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.POAttachment;
import com.bravelin.whd.PurchaseOrder;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.foundation.NSTimestamp;

import org.apache.log4j.Logger;

/**
 * This class defines a component through which a file may be attached to a
 * purchase order.
 */
public class POAttachmentComponent extends TicketAttachmentComponent {
    
    /**
     * Logger for this class.
     * 
     */
    protected static Logger _logger = 
        LoggerUtils.getLogger(POAttachmentComponent.class);
    
    // Class variables
    public POAttachment aPOAttachment;
    public PurchaseOrder aPurchaseOrder;
    public boolean uploadComplete;
    public boolean defaultAction;
    public String aFilePath;
    public boolean fileTooLarge;
    
    /**
     * Public constructor.
     * 
     * @param context WO Context
     */
    public POAttachmentComponent(WOContext context) {
        super(context);
    }
    
    /**
     * Sets the POAttachment object.
     * 
     * @param newAPOAttachment POAttachment object
     */
    public void setAPOAttachment(POAttachment newAPOAttachment) {
        aPOAttachment = newAPOAttachment;
        _logger.info("file name is: " + aPOAttachment.fileName());
        _logger.info("file data is: " + aPOAttachment.fileData());
    }
    
    /**
     * Sets the PurchaseOrder object.
     * 
     * @param newAPurchaseOrder PurchaseOrder object
     */
    public void setAPurchaseOrder(PurchaseOrder newAPurchaseOrder) {
        aPurchaseOrder = newAPurchaseOrder;
    }
    
    /**
     * Uploads a file.
     * 
     * @return Null
     */
    public WOComponent uploadFile() {
        if (MDSUtils.isEmptyOrNullString(aFilePath))
            return null;
        
        if (MDSUtils.contentLengthHeaderExceedsMaximum(context().request(), 
                aPreference().maxAttachmentSize().intValue() * 1024000)) {
            fileTooLarge = true;
            return null;
        }
        
        aPOAttachment.setFileData(MDSUtils.
                dataFromInputStream(inputStream));
        
        // Keep only the file name from the decoded upload path
        aPOAttachment.setFileName(
                MDSUtils.fileNameFromPath(
                        MDSUtils.decodeHtmlUnicode(aFilePath)
                        )
                );
        
        if (aPOAttachment.fileData().length() == 0) {
            setUploadComplete(false);
            return null;
        }
        
        if (aPOAttachment.fileData().length() >
                (aPreference().maxAttachmentSize().intValue() * 1024000)) {
            fileTooLarge = true;
            return null;
        }
        
        ec().insertObject(aPOAttachment);
        
        aPOAttachment.setUploadDate(new NSTimestamp());
        
        // Link the attachment to the purchase order
        aPOAttachment.addObjectToBothSidesOfRelationshipWithKey(aPurchaseOrder, "purchaseOrder");
        
        // Close upload file box
        setUploadComplete(true);
        
        return null;
    }
    
    /**
     * Sets the upload-complete flag. This flag signals whether the user is done
     * adding files to the list of attachments.
     * 
     * @param newUploadComplete Upload-complete flag
     */
    public void setUploadComplete(boolean newUploadComplete) {
        uploadComplete = newUploadComplete;
    }
    
    /**
     * Cancels a file upload.
     * 
     * @return Null
     */
    public WOComponent cancelUpload() {
        setUploadComplete(true);
        
        return null;
    }
    
    /**
     * Sets the default-action flag. However the setter is used as an O-S bridge,
     * whereby it is used to detect when the appendToResponse cycle (or, more
     * precisely, the takeValuesFromRequest part of the cycle) has ended, and the
     * setter should then be set to false (i.e. normal data values), so that on the
     * next request, the conditionals in which the setter method is used will be
     * false.
     * 
     * @param newDefaultAction Normally false
     */
    public void setDefaultAction(boolean newDefaultAction) {
        defaultAction = newDefaultAction;
        if (defaultAction) {
            setAPOAttachment(new POAttachment());
                
            /*
             * Immediately turn off default action, so conditionals won't be reversed
             * on the next request.
             */
            defaultAction = false;
        }
    }
    
}
