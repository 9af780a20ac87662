/* Stand-in for the EWS Java connector's jec.EWSConnectorInterface, written for this project from its callers (util/exchange). */
package jec;

import java.util.ArrayList;

import jec.dto.AttachmentDTO;
import jec.dto.EWSEmailDTO;
import jec.dto.EWSFolderDTO;
import jec.dto.ExchangeEmailShallowDTO;

/**
 * A connection to one Exchange mailbox: its folders, the e-mails of the current folder, their
 * attachments, and deleting. Ids are opaque strings handed out by the connector.
 */
public interface EWSConnectorInterface {

	/**
	 * The folders at the top of the mailbox (Inbox, Deleted Items, ...).
	 */
	public ArrayList<EWSFolderDTO> getAllFolders() throws ExchangeGeneralException;

	/**
	 * The folders inside the given folder; with <code>recursive</code> their subfolders too.
	 */
	public ArrayList<EWSFolderDTO> getAllSubFoldersByParentFolderId(String parentFolderId, boolean recursive) throws ExchangeGeneralException;

	/**
	 * Selects the folder that getEmailsShallow reads.
	 */
	public void setFolder(String folderId);

	/**
	 * The e-mails of the current folder (id and subject), oldest first.
	 */
	public ArrayList<ExchangeEmailShallowDTO> getEmailsShallow() throws ExchangeGeneralException;

	/**
	 * The whole e-mail: addresses, body and the list of its attachments.
	 */
	public EWSEmailDTO getFullEmail(String emailId) throws ExchangeGeneralException;

	/**
	 * One attachment with its content.
	 */
	public AttachmentDTO getFullAttachment(String attachmentId) throws ExchangeGeneralException;

	/**
	 * Deletes an item. <code>deleteType</code> is "HardDelete", "SoftDelete" or
	 * "MoveToDeletedItems"; <code>changeKey</code> must be the item's current change key.
	 */
	public void deleteItem(String itemId, String changeKey, String deleteType) throws ExchangeGeneralException;
}
