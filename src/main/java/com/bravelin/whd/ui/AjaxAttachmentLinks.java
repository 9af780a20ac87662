/*
 * Lists the attachments held by a bound container and lets the user delete one or open an upload
 * window for more. Because synchronizesVariablesWithBindings returns false, the accessors below
 * read each binding fresh through valueForBinding on every call. The attachment list is pulled
 * from the container's relationship named by the attachmentRelationshipKey binding. Deleting
 * unlinks the current attachment, notifies the container, then deletes it in the container's
 * editing context. Opening the window hands all five bindings to a new AjaxAttachmentComponent.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Attachment;
import com.bravelin.whd.AttachmentContainer;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Preference;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;

import er.ajax.AjaxUploadProgress;
import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/**
 * Ajax attachment links component
 */
public class AjaxAttachmentLinks extends ERXComponent {

	private static final Logger _logger = LoggerUtils
			.getLogger(AjaxAttachmentLinks.class);

	static final long serialVersionUID = 1L;

	// BINDING KEYS
	public static final String ATTACHMENT_CONTAINER_KEY = "attachmentContainer";

	public static final String ATTACHMENT_ENTITY_NAME_KEY = "attachmentEntityName";

	public static final String ATTACHMENT_RELATIONSHIP_KEY_KEY = 
		"attachmentRelationshipKey";

	public static final String PREFERENCE_KEY = "preference";

	public static final String CURRENT_USER_KEY = "currentUser";

	// PUBLIC VARIABLES
	public String filePath;
	public NSData fileData;

	public AjaxUploadProgress uploadProgress;

	public Attachment anAttachment;

	public AjaxAttachmentLinks(WOContext context) {
		super(context);
	}

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	/*
	 * BINDING ACCESSORS
	 */
	/**
	 * Binding accessor for the attachmentContainer binding
	 * 
	 * @return attachmentContainer binding
	 */
	public AttachmentContainer attachmentContainer() {
		return (AttachmentContainer) valueForBinding(ATTACHMENT_CONTAINER_KEY);
	}

	/**
	 * Binding accessor for the attachmentEntityName binding
	 * 
	 * @return attachmentEntityName binding
	 */
	public String attachmentEntityName() {
		return (String) valueForBinding(ATTACHMENT_ENTITY_NAME_KEY);
	}

	/**
	 * Binding accessor for the attachmentRelationshipKey binding
	 * 
	 * @return attachmentRelationshipKey binding
	 */
	public String attachmentRelationshipKey() {
		return (String) valueForBinding(ATTACHMENT_RELATIONSHIP_KEY_KEY);
	}

	/**
	 * Binding accessor for the preference binding
	 * 
	 * @return preference binding
	 */
	public Preference preference() {
		return (Preference) valueForBinding(PREFERENCE_KEY);
	}

	/**
	 * Binding accessor for the currentUser binding
	 * 
	 * @return currentUser binding
	 */
	public HelpdeskUser currentUser() {
		return (HelpdeskUser) valueForBinding(CURRENT_USER_KEY);
	}

	/*
	 * END BINDING ACCESSORS
	 */

	public NSArray attachments() {
		// The bound container must also be an EOEnterpriseObject, or this cast throws
		// ClassCastException.
		return (NSArray) ((EOEnterpriseObject)attachmentContainer())
				.storedValueForKey(attachmentRelationshipKey());
	}

	/**
	 * Acts on anAttachment, the row currently set by the page. Returning null redisplays the same
	 * page. Nothing is saved here, so the changes stay pending in the editing context.
	 */
	public WOComponent actionDeleteAttachment() {
		final EOEnterpriseObject eo = (EOEnterpriseObject) attachmentContainer();
		
		// Unlinking from both sides first keeps the container's relationship array and the
		// attachment's back-reference consistent before the object is deleted.
		eo.removeObjectFromBothSidesOfRelationshipWithKey(
				(EOEnterpriseObject) anAttachment,
				attachmentRelationshipKey());

		// The container is told about the deletion after the unlink but before deleteObject, while
		// the attachment still exists in the editing context.
		attachmentContainer().handleAttachmentWillBeDeleted(anAttachment,
				currentUser());

		eo.editingContext().deleteObject(
				(EOEnterpriseObject) anAttachment);

		return null;
	}

	public WOComponent showAttachmentWindow() {
		// The cast assumes the page named "AjaxAttachmentComponent" is that class. Each binding is
		// copied so the window works on the same container and relationship.
		final AjaxAttachmentComponent nextPage = (AjaxAttachmentComponent) pageWithName("AjaxAttachmentComponent");

		nextPage.setPreference(preference());
		nextPage.setCurrentUser(currentUser());
		nextPage.setAttachmentContainer(attachmentContainer());
		nextPage.setAttachmentEntityName(attachmentEntityName());
		nextPage.setAttachmentRelationshipKey(attachmentRelationshipKey());

		return nextPage;

	}
}
