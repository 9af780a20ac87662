/*
 * Uploads a file and attaches it to a container object. The parent sets the container, the
 * attachment entity name, the relationship key, the preference and the current user through the
 * setters, since bindings are not synchronized. actionFinishUpload reads the uploaded stream
 * within the preference's size limit and creates an Attachment of the bound entity in the
 * container's editing context. It links the attachment through the relationship key and lets the
 * container react. Nothing is saved here; committing is left to whoever owns that editing context.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.FileUploadHandler;
import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Attachment;
import com.bravelin.whd.AttachmentContainer;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Preference;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSTimestamp;

import er.ajax.AjaxUploadProgress;

import java.io.InputStream;

import org.apache.log4j.Logger;

public class AjaxAttachmentComponent extends WOComponent {
   private final static Logger _logger = LoggerUtils.getLogger(AjaxAttachmentLinks.class);
   static final long serialVersionUID = 1L;

   /*
    * Public Interface:
    *
    */
   private AttachmentContainer _attachmentContainer;

   public AttachmentContainer attachmentContainer() {
      return this._attachmentContainer;
   }

   public void setAttachmentContainer(AttachmentContainer value) {
      this._attachmentContainer = value;
   }

   private String _attachmentEntityName;

   public String attachmentEntityName() {
      return this._attachmentEntityName;
   }

   public void setAttachmentEntityName(String value) {
      this._attachmentEntityName = value;
   }

   private String _attachmentRelationshipKey;

   public String attachmentRelationshipKey() {
      return this._attachmentRelationshipKey;
   }

   public void setAttachmentRelationshipKey(String value) {
      this._attachmentRelationshipKey = value;
   }

   private Preference _preference;

   public Preference preference() {
      return this._preference;
   }

   public void setPreference(Preference value) {
      this._preference = value;
      // Sets a JVM-wide system property, so the limit applies beyond this component; for example,
      // maxAttachmentSize 5 gives 5120000. The value passed in must be non-null and have
      // maxAttachmentSize set.
      System.setProperty("er.ajax.AjaxFileRequestHandler.maxUploadSize", "" + this._preference.maxAttachmentSize().intValue() * 1024000);
   }

   private HelpdeskUser _currentUser;

   public HelpdeskUser currentUser() {
      return this._currentUser;
   }

   public void setCurrentUser(HelpdeskUser value) {
      this._currentUser = value;
   }

   public AjaxAttachmentComponent(WOContext context) {
      super(context);
   }

   public boolean synchronizesVariablesWithBindings() { 
      return false; 
   }

   public String filePath;
   public InputStream inputStream;
   public AjaxUploadProgress uploadProgress;
   public Attachment anAttachment;
   /**
    * Flags for the page: fileTooLarge after an oversize upload, uploadAttempted after a stored or
    * oversize upload, uploadComplete set by setUploadComplete.
    */
   public boolean fileTooLarge;
   public boolean uploadAttempted;
   public boolean uploadComplete;

   public WOComponent actionFinishUpload() {
      _logger.debug("AjaxAttachmentLinks.actionFinishUpload()");
      FileUploadHandler.UploadedFile file;
      this.fileTooLarge = false;

      try {
         // Uses the same limit as setPreference, maxAttachmentSize times 1024000.
         file = FileUploadHandler.getDataFromStream(context(), inputStream, this.filePath, this.preference().maxAttachmentSize().intValue() * 1024000);
         AttachmentContainer container = this.attachmentContainer();
         EOEnterpriseObject containerEo = (EOEnterpriseObject) container;
         // Creating the attachment in the container's own editing context keeps both sides of the
         // relationship in one context.
         EOEditingContext ec = container.editingContext();
         Attachment attachment = (Attachment) EOUtilities.createAndInsertInstance(ec, this.attachmentEntityName());
         attachment.setUploadDate(new NSTimestamp());
         attachment.setFileData(file.data());
         attachment.setFileName(file.filename());
         EOEnterpriseObject eo = (EOEnterpriseObject) attachment;

         containerEo.addObjectToBothSidesOfRelationshipWithKey(eo, attachmentRelationshipKey());
         container.handleAttachmentWasAdded(attachment, this.currentUser());
         this.uploadAttempted = true;
      } catch (FileUploadHandler.FileTooLargeException e) {
         this.fileTooLarge = true;
         this.uploadAttempted = true;
      } catch (FileUploadHandler.FileEmptyException e) {
         setUploadComplete(false);
      } catch (FileUploadHandler.FileUploadException e) {
      }
      return null;
   }

   public void setUploadComplete(boolean newUploadComplete) {
      this.uploadComplete = newUploadComplete;
   }

   protected void _handleAttachmentEmpty() {
   }

   protected void _handleAttachmentTooLarge() {
      this.fileTooLarge = true;
      // Requires uploadProgress to be set; it marks the progress as failed with a size message.
      this.uploadProgress.setFailure(new Exception("Attachment exceeds maximum size."));
   }

   public WOComponent cancelUpload() {
      // Cancelling marks the upload as complete rather than failed.
      setUploadComplete(true);
      return null;
   }
}
