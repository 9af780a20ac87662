/*
 * Shows a list of attachments taken from bindings, with private and public toggles for ticket
 * attachments. The list and the current item are cached for one response and cleared in
 * appendToResponse, so each render reads the bindings again. When anAttachment is bound,
 * setAnAttachment pushes the current item back to the parent as well. The toggles set techOnly to
 * 1 or 0 on the current ticket attachment.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Attachment;
import com.bravelin.whd.TicketAttachment;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;

public class AttachmentList extends MDSDynamicBindingsComponent {

  public static final String ATTACHMENT_LIST_KEY = "attachmentList";
  public static final String UPDATE_CONTAINER_ID_KEY = "updateContainerId";
  public static final String AN_ATTACHMENT_KEY = "anAttachment";
  public static final String DELETE_ATTACHMENT_ACTION = "deleteAttachmentAction";
   
  private NSArray<Attachment> _attachmentList;
  private Attachment _anAttachment;

  public AttachmentList(WOContext aContext) {
    super(aContext);
  }

  @Override
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    // Clear the cached values so they are read from the bindings again for this response.
    _attachmentList = null;
    _anAttachment = null;
    super.appendToResponse(aResponse, aContext);
  }

	@Override
	public boolean synchronizesVariablesWithBindings() { return false; }

  @SuppressWarnings("unchecked")
  public NSArray<Attachment> attachmentList() { 
    // The binding is read once per response and then served from the cache until appendToResponse
    // clears it.
    if(_attachmentList == null) {
      _attachmentList = (NSArray<Attachment>)valueObjectForBinding(ATTACHMENT_LIST_KEY);
    }
    return _attachmentList; 
  }

  public boolean deleteActionBound() {
    return hasBinding(DELETE_ATTACHMENT_ACTION);
  }

  public Attachment anAttachment() {
    // When anAttachment is unbound, the value comes only from setAnAttachment.
    if(_anAttachment == null && hasBinding(AN_ATTACHMENT_KEY)) {
      _anAttachment = (Attachment)valueObjectForBinding(AN_ATTACHMENT_KEY);
    }
    return _anAttachment;
  }
  
  public void setAnAttachment(Attachment value) {
    if(hasBinding(AN_ATTACHMENT_KEY)) {
      setValueForBinding(value, AN_ATTACHMENT_KEY);
    }
    _anAttachment = value;
  }

  public boolean isTicketAttachment() {
    return (anAttachment() instanceof TicketAttachment);
  }
    
  public TicketAttachment ticketAttachment() {
    // Returns null for any attachment that is not a TicketAttachment.
    if(isTicketAttachment()) {
      return (TicketAttachment)anAttachment();
    }
    return null;
  }

  public WOComponent makeAttachmentPrivate() {
    // This needs the current item to be a TicketAttachment. The change is made only on the object
    // and is not saved here.
    ticketAttachment().setTechOnly(new Integer(1));
    return null;
  }

  public WOComponent makeAttachmentPublic() {
    ticketAttachment().setTechOnly(new Integer(0));
    return null;
  }

}
