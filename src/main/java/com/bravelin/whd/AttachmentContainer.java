/*
 * Lets an object that holds attachments react when a user adds one or is about to delete one, and
 * exposes its editing context.
 */
package com.bravelin.whd;

import com.brimemex.eocontrol.EOEditingContext;

public interface AttachmentContainer {

	public void handleAttachmentWasAdded(Attachment attachment, HelpdeskUser aUser);

	public EOEditingContext editingContext();

	public void handleAttachmentWillBeDeleted(Attachment attachment, HelpdeskUser aUser);
	
}
// END public interface AttachmentContainer
