/*
 * Produces the link URLs for attachments on mobile pages, building on the href of the parent link
 * component. Ticket attachments get extra mobile-app parameters, and the name used in links falls
 * back to a default when missing.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.TicketAttachment;
import com.brimemex.appserver.WOContext;

/** Mobile version of AttachmentLinkComponent
 * 
 */
public class MobileAttachmentLink extends AttachmentLinkComponent {
    
	public MobileAttachmentLink(WOContext context) {
        super(context);
    }
    
    public String mobileAppHref() {
    	//  ticket attachments get extra parameters for the mobile app
    	String href = href();
    	if (isTicketAttachment()) {
    		TicketAttachment ticketAttachment = (TicketAttachment)attachmentObj();
    		// Appends the owning ticket's id and the URL-encoded file name as three extra query
    		// parameters joined with "&".
    		href += "&mobileAppIsAttachmentUrl=1&mobileAppTicketId="+ticketAttachment.jobticket().jobTicketId()+"&mobileAppFilename="+MDSUtils.urlEncode(attachmentObj().fileName());
    	}
     	return href;
    }
    
	public boolean isTicketAttachment() {
		return (attachmentObj() instanceof TicketAttachment);
	}
    
	public String urlEncodedAttachmentName() {
		// An empty or null file name becomes "Attachment" before encoding, so the result is never
		// built from a blank name.
		return MDSUtils.urlEncode(MDSUtils.isEmptyOrNullString(attachmentObj().fileName())?"Attachment":attachmentObj().fileName());
	}
}
