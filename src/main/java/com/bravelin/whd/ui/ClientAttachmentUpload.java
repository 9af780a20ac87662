package com.bravelin.whd.ui;

import com.bravelin.util.FileUploadHandler;
import com.bravelin.whd.Client;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;

/**
 * Component used by clients to upload a file attachment. This component extends <code>AssetAttachmentUpload</code>.
 */
public class ClientAttachmentUpload extends AssetAttachmentUpload
{
	/** Client convenience ivar */
	protected Client aClient;

	/**
	 * Public constructor.
	 * 
	 * @param context the context
	 */
	public ClientAttachmentUpload(WOContext context)
	{
		super(context);
	}

	/**
	 * Getter for instance of client.
	 * 
	 * @return client instance.
	 */
	public Client aClient()
	{
		return aClient;
	}

	/**
	 * Setter for instance of client.
	 * 
	 * @param newAClient the new client
	 */
	public void setAClient(Client newAClient)
	{
		aClient = newAClient;
	}

	/**
	 * Attempt to upload the file attachment.
	 * 
	 * @return null
	 */
	@Override
	public WOComponent uploadFile()
	{
		try
		{
			// Reset the file too large flag.
			fileTooLarge = false;

			// Get the data for the file.
			FileUploadHandler.UploadedFile file = FileUploadHandler.getDataFromStream(context(), inputStream, aFilePath, aPreference().maxAttachmentSize()
					.intValue() * 1024000);

			// Insert the generic attachment into this editing context.
			ec().insertObject(aGenericAttachment);

			// Add the file data.
			aGenericAttachment.setFileData(file.data());

			// Add the file name and upload date.
			aGenericAttachment.setFileName(file.filename());
			aGenericAttachment.setUploadDate(file.date());

			// Add the attachment to the bulk action if necessary.
			if(usingBulkAction)
			{
				bulkAction.addToGenericAttachments(aGenericAttachment);
			}
			else
			{
				aGenericAttachment.addObjectToBothSidesOfRelationshipWithKey(aClient, "clients");
			}

			// Upload complete.
			setUploadComplete(true);
			uploadAttempted = true;
		}
		catch(FileUploadHandler.FileTooLargeException e)
		{
			fileTooLarge = true;
			uploadAttempted = true;
		}
		catch(FileUploadHandler.FileEmptyException e)
		{
			// An empty file clears the completion flag but does not mark the upload as attempted.
			setUploadComplete(false);
		}
		catch(FileUploadHandler.FileUploadException e)
		{
			// Other upload errors leave the upload incomplete but mark it as attempted.
			setUploadComplete(false);
			uploadAttempted = true;
		}

		// Stay on this page so the user can see the status of the file uploading.
		return null;
	}
}
