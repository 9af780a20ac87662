/*
 * Renders and handles an Ajax attachment upload for a job ticket, a tech or client note, or a
 * ticket bulk action, whose targets arrive through setters and bindings. Before each render,
 * appendToResponse writes the size cap derived from the preference into a global upload property.
 * uploadFile then turns the posted NSData into a TicketAttachment, links it to whichever notes are
 * set, and inserts it into either the bulk action's editing context or ec(). The flags
 * uploadComplete, uploadAttempted and fileTooLarge record the outcome for the page, and
 * jsForUpdatingContainer builds the script that refreshes containers in the opener window.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.FileUploadHandler;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ClientNote;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.TicketAttachment;
import com.bravelin.whd.TicketBulkAction;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSTimestamp;

import er.ajax.AjaxUploadProgress;
import er.extensions.foundation.ERXProperties;

import java.io.InputStream;

import org.apache.log4j.Logger;

public class TicketAjaxFlexibleAttachmentComponent extends DetailComponent
{
    //===========================================================================
    //  Class Constants
    //===========================================================================
    protected static Logger _logger = LoggerUtils.getLogger(TicketAttachmentComponent.class);

    //===========================================================================
    //  Interface
    //===========================================================================
    private TicketAttachment aTicketAttachment;
        /**
         * Logs the new attachment's name and data only when info logging is enabled, so the
         * strings are not built otherwise.
         */
        public void setATicketAttachment(TicketAttachment newATicketAttachment)
            {
                aTicketAttachment = newATicketAttachment;
                if (_logger.isInfoEnabled()) {
                    _logger.info("file name is: " + aTicketAttachment.fileName());                
                    _logger.info("file data is: " + aTicketAttachment.fileData());
                }
            }
        /**
         * Lazily creates an empty TicketAttachment so uploadFile always has an object to fill;
         * setUploadComplete nulls the field, so each upload after it starts with a fresh object.
         */
        public TicketAttachment aTicketAttachment()
            {
                if (aTicketAttachment == null) aTicketAttachment = new TicketAttachment();
                return aTicketAttachment;
            }

    public JobTicket aJobTicket;
        /**
         * Choosing a job ticket switches bulk mode off and setTicketBulkAction switches it on, so
         * whichever of the two setters ran last decides where uploadFile inserts the attachment.
         */
        public void setAJobTicket(JobTicket newAJobTicket)
            {
                aJobTicket = newAJobTicket;
                usingTicketBulkAction = false;
            }
        /**
         * Reads the ticket from the component binding rather than from the field, and uploadFile
         * uses this value.
         */
        public JobTicket aJobTicket()
            {
                return (JobTicket) valueForBinding("aJobTicket");
            }
    public TechNote techNote;
        public void setTechNote(TechNote note)
            {
                techNote = note;
            }        
    public ClientNote clientNote;
        public void setClientNote(ClientNote note)
            {
                clientNote = note;
            }            
            
    public TicketBulkAction bulkTicket;
        public void setTicketBulkAction(TicketBulkAction newBulkTicket)
            {
                bulkTicket = newBulkTicket;
                usingTicketBulkAction = true;
            }
        
    public HelpdeskUser currentUser;
        public void setCurrentUser(HelpdeskUser user)
            {
                currentUser = user;
            }   
        /**
         * Like aJobTicket(), the value comes from the binding, not from the currentUser field.
         */
        public HelpdeskUser currentUser()
            {
                return (HelpdeskUser) valueForBinding("currentUser");
            }
                
    public String[] updateContainerIds;
        public void setUpdateContainerIds(String... value)
            {
                updateContainerIds = value;
            }    

    public boolean uploadComplete;
    public boolean defaultAction;
    public String aFilePath;
    private NSDictionary _translationDict = null;

    // Upload items
    public boolean fileTooLarge;
    /**
     * Selects the bulk branch of uploadFile.
     */
    public boolean usingTicketBulkAction;
    public InputStream inputStream;
    public AjaxUploadProgress uploadProgress;
    public boolean uploadAttempted;
    public String contentType;
    public NSData fileData;


    //===========================================================================
    //  Constructor
    //===========================================================================
    public TicketAjaxFlexibleAttachmentComponent(WOContext context)
    {
        super(context);
    }

    /**
     * The limit is set before rendering so the upload request handler works from the current
     * preference value.
     */
    public void appendToResponse(WOResponse response, WOContext context) {
        setMaxFileSize();
        super.appendToResponse(response, context);
    }

    /**
     * Converts the preference, counted in units of 1,024,000 bytes, to bytes: 5 gives 5,120,000,
     * while 0 becomes -1, meaning no limit. The value goes into a global property, so it applies
     * to every later upload read through that key, not only to this component.
     */
    private void setMaxFileSize() {
        // -1 = for no limit
        long maxFileSizeInBytes = aPreference().maxAttachmentSize().longValue() * 1024000L;
        if (maxFileSizeInBytes == 0) {
            maxFileSizeInBytes = -1;
        }
        ERXProperties.setStringForKey(String.valueOf(maxFileSizeInBytes), "er.ajax.AjaxFileRequestHandler.maxUploadSize");
    }

    //===========================================================================
    //  Methods
    //===========================================================================
    public NSDictionary translationDict()
    {
        return _translationDict;
    }

    public void setTranslationDict(NSDictionary newDictionary)
    {
        _translationDict = newDictionary;
    }

    /**
     * Only logs the failure; returning null yields no new page.
     */
    public WOComponent failedAction() {
        _logger.error("Failure occurred while uploading attachment.");        
        return null;
    }
    
    /**
     * Builds, links and inserts an attachment from fileData and aFilePath, then records the
     * outcome in the flags; every path returns null.
     */
    public WOComponent uploadFile()
    {
        try {
          fileTooLarge = false;
          TicketAttachment aTicketAttachment = aTicketAttachment();
          JobTicket aJobTicket = aJobTicket();
          HelpdeskUser currentUser = currentUser();
        
          // Takes the user's instance in ec(), so the history entry created in ec() below refers
          // to an object from the same editing context.
          currentUser = MDSUtils.localInstanceOfObject(ec(), currentUser);

          // From the uploaded file, get its data, name, and upload date.
          FileUploadHandler.UploadedFile file = FileUploadHandler.getDataFromStream(context(), 
                                                                                fileData, 
                                                                                aFilePath, 
                                                                                aPreference().maxAttachmentSize().intValue() * 1024000);
          aTicketAttachment.setUploadDate(file.date());          
          aTicketAttachment.setFileData(file.data());
          aTicketAttachment.setFileName(file.filename());
          // The content type comes from the bound field, not from the handler's result.
          aTicketAttachment.setContentType(contentType);
                    
          // Each note that is set gets the attachment on both sides of the relationship, and both
          // notes can be set at once.
          if(techNote != null)
          {
              techNote.addToTicketAttachments(aTicketAttachment);
              aTicketAttachment.setTechNote(techNote);
          }           
          if(clientNote != null)
          {
              clientNote.addToTicketAttachments(aTicketAttachment);
              aTicketAttachment.setClientNote(clientNote);
          }           

          // Bulk uploads go into the bulk action's own editing context and skip the history entry,
          // email date and tech flag that a single ticket receives.
          if(usingTicketBulkAction)
          {
              bulkTicket.editingContext().insertObject(aTicketAttachment);
              bulkTicket.addToTicketAttachments(aTicketAttachment);              
          }
          else
          {
              ec().insertObject(aTicketAttachment);
              aTicketAttachment.addObjectToBothSidesOfRelationshipWithKey(aJobTicket,"jobticket");
              aJobTicket.createHistoryEntry(ec(), "Attached " + aTicketAttachment.fileName(), currentUser);

              // If no email send date is set yet, set it to just before the upload date.
              if (aJobTicket.lastEmailSendDate() == null)
              {
                  // Example: an upload date of 1,000,000 ms stores 999,999 ms, one millisecond
                  // earlier.
                  if (aTicketAttachment.uploadDate() != null)
                      aJobTicket.setLastEmailSendDate(new NSTimestamp(aTicketAttachment.uploadDate().getTime()-1));
              }

              // Set the updated by tech flag if this user isn't a client user
              if (currentUser != null && !currentUser.isClientUser())
                   aJobTicket.setUpdatedByTechFlag(new Integer(1));
              _logger.debug("Attached file " + aTicketAttachment.fileName() + " (" + aTicketAttachment.fileData().length() +  ")");
          }

          // setUploadComplete also clears the attachment field, so the next aTicketAttachment()
          // call hands out a new object.
          setUploadComplete(true);
          uploadAttempted = true;
        }
        catch (FileUploadHandler.FileTooLargeException tooLarge) {
          // A file that is too large leaves uploadComplete unchanged and marks the attempt so the
          // page can show the size error.
          fileTooLarge = true;
          uploadAttempted = true;
        }
        catch (FileUploadHandler.FileEmptyException empty) {
          // An empty file does not count as an attempt, so uploadAttempted keeps its previous
          // value.
          setUploadComplete(false);
        }
        catch (FileUploadHandler.FileUploadException uploadException) {
          _logger.error("Failure occurred while uploading attachment.", uploadException);
          setUploadComplete(false);
      }
      return null;
    }

    public void setUploadComplete(boolean newUploadComplete)
    {
        uploadComplete = newUploadComplete;
        // Dropping the reference makes aTicketAttachment() create a new attachment on its next
        // call, whether the upload succeeded, failed or was cancelled.
        aTicketAttachment = null;
    }

    /**
     * Cancelling counts as complete, which also discards the pending attachment.
     */
    public WOComponent cancelUpload()
    {
        setUploadComplete(true);
        return null;
    }

    /**
     * Acts as a one-shot trigger: a true value replaces the attachment with a new empty one and
     * immediately resets the flag to false, so defaultAction does not stay true.
     */
    public void setDefaultAction(boolean newDefaultAction)
    {
        defaultAction = newDefaultAction;
        if (defaultAction)
        {
            setATicketAttachment(new TicketAttachment());
            defaultAction = false;
        }
    }
    
    /**
     * Each id becomes a call to a function named id plus Update on the opener window; ids Notes
     * and Files yield window.opener.NotesUpdate();window.opener.FilesUpdate();. A null or empty
     * array calls the default container's update function instead.
     */
    public String jsForUpdatingContainer()
    {
        String js;
        if (updateContainerIds != null && updateContainerIds.length > 0)
        {
            js = "";
            for (String id : updateContainerIds)
            {
                js += "window.opener."+id+"Update();";
            }
        }
        else js = "window.opener.AttachmentUpdateContainerDivUpdate();";
        
        return js;
    }
      
}
