/*
 * Handles a stream-based attachment upload for a job ticket, a tech or client note, or a ticket
 * bulk action, each supplied through its setter. A true defaultAction binding prepares an empty
 * TicketAttachment. uploadFile then reads inputStream into it, links it to any notes that are set,
 * and inserts it into either the bulk action's editing context or ec(). The flags uploadComplete,
 * uploadAttempted and fileTooLarge report the result to the page, and jsForUpdatingContainer
 * produces the script that refreshes the opener window's containers.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.FileUploadHandler;
import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.ClientNote;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.TicketAttachment;
import com.bravelin.whd.TicketBulkAction;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSTimestamp;

import er.ajax.AjaxUploadProgress;

import java.io.InputStream;

import org.apache.log4j.Logger;

public class TicketAttachmentComponent extends DetailComponent
{
    //===========================================================================
    //  Class Constants
    //===========================================================================
    protected static Logger _logger = LoggerUtils.getLogger(TicketAttachmentComponent.class);

    //===========================================================================
    //  Interface
    //===========================================================================
    public TicketAttachment aTicketAttachment;
        /**
         * Logs the new attachment's name and data only when info logging is enabled.
         */
        public void setATicketAttachment(TicketAttachment newATicketAttachment)
            {
                aTicketAttachment = newATicketAttachment;
                if (_logger.isInfoEnabled()) {
                    _logger.info("file name is: " + aTicketAttachment.fileName());                
                    _logger.info("file data is: " + aTicketAttachment.fileData());
                }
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

    //===========================================================================
    //  Constructor
    //===========================================================================
    public TicketAttachmentComponent(WOContext context)
    {
        super(context);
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
     * Expects aTicketAttachment to be set beforehand, for example through setDefaultAction(true);
     * it fills that object from inputStream and aFilePath, links and inserts it, and returns null
     * on every path.
     */
    public WOComponent uploadFile()
    {
        try {
          // Cleared first so that an earlier rejection does not carry over into this attempt.
          fileTooLarge = false;

          // From the uploaded file, get its data, name, and upload date.
          FileUploadHandler.UploadedFile file = FileUploadHandler.getDataFromStream(context(), 
                                                                                inputStream, 
                                                                                aFilePath, 
                                                                                aPreference().maxAttachmentSize().intValue() * 1024000);
          // The limit passed above is the preference times 1,024,000 bytes, so a preference of 2
          // allows 2,048,000 bytes.
          aTicketAttachment.setUploadDate(file.date());          
          aTicketAttachment.setFileData(file.data());
          aTicketAttachment.setFileName(file.filename());
                    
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
              // Links the attachment and the ticket in both directions under the jobticket key.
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
          // Other upload failures are logged with their cause and count as attempted but not
          // complete.
          _logger.error("File upload failed", uploadException);
          setUploadComplete(false);
          uploadAttempted = true;
        }
      
      return null;
    }

    public void setUploadComplete(boolean newUploadComplete)
    {
        // Only sets the flag; the attachment object stays in place for later reads.
        uploadComplete = newUploadComplete;
    }

    /**
     * Cancelling is reported as a completed upload.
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
