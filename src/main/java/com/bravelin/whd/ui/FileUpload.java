/*
 * Stores a file posted through the page's upload stream as an attachment of an FAQ.
 * setDefaultAction creates a fresh FAQAttachment, and setAFAQ supplies the FAQ that owns it.
 * uploadFile reads the stream under a size limit, then fills in and links the attachment,
 * recording the outcome in the inherited upload flags.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.FileUploadHandler;
import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.FAQ;
import com.bravelin.whd.FAQAttachment;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;

import java.io.InputStream;

import org.apache.log4j.Logger;

public class FileUpload extends TicketAttachmentComponent {
  private static final Logger _logger = LoggerUtils.getLogger(FileUpload.class);

  public FAQAttachment aFAQAttachment;
  public FAQ aFAQ;
  public InputStream inputStream;

  public FileUpload(WOContext aContext) {
    super(aContext);
  }
  
  public void setAFAQAttachment(FAQAttachment newFAQAttachment) {
    aFAQAttachment = newFAQAttachment;
  }
  
  // ACTION METHODS
  public WOComponent uploadFile() {
    try {
      // Cleared first so that a too-large result from an earlier try does not survive a retry that
      // succeeds.
      fileTooLarge = false;
      FileUploadHandler.UploadedFile file = FileUploadHandler.getDataFromStream(
                            context(),
                            inputStream,
                            aFilePath,
                            aPreference().maxAttachmentSize().intValue()*1024000);

      // The attachment is inserted only after the stream read succeeds, so a rejected file leaves
      // nothing new in the editing context.
      ec().insertObject(aFAQAttachment);
      aFAQAttachment.setFileName(file.filename());
      aFAQAttachment.setFileData(file.data());
      aFAQAttachment.setUploadDate(file.date());
      aFAQAttachment.addObjectToBothSidesOfRelationshipWithKey(aFAQ, "faq");
      setUploadComplete(true);
      uploadAttempted = true;
    } catch (FileUploadHandler.FileTooLargeException e) {
      fileTooLarge = true;
      uploadAttempted = true;
    } catch (FileUploadHandler.FileEmptyException e) {
      setUploadComplete(false);
    } catch (FileUploadHandler.FileUploadException e) {
      // other upload exceptions are logged and reported as a failed upload
      _logger.error("File upload failed", e);
      setUploadComplete(false);
      uploadAttempted = true;
    }
    return null;
  }
  
  public void setAFAQ(FAQ newAFAQ) {
    aFAQ = newAFAQ;
  }

  public void setDefaultAction(boolean newDefaultAction) {
    defaultAction = newDefaultAction;
    // A true value creates one new attachment and then clears the flag.
    if (defaultAction) {
      setAFAQAttachment(new FAQAttachment());
      defaultAction = false;
    }
  }
}
