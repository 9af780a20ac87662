/*
 * Renders a link or text for one ticket attachment. The attachment is cached from the binding at
 * render time, and href then builds a download URL whose id parameter comes from an ActionKey.
 * That key is built from the attachment's primary key and the license name of the owning ticket's
 * preference.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.license.ActionKey;
import com.bravelin.whd.Preference;
import com.bravelin.whd.TicketAttachment;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

import er.extensions.components.ERXComponent;

public class TicketAttachmentLink extends ERXComponent
{
    //===========================================================================
    //  Instance Variables
    //===========================================================================
    private TicketAttachment _ticketAttachment = null;
    
    //===========================================================================
    //  Initialization
    //===========================================================================
    public TicketAttachmentLink(WOContext context) { super(context); }

    public boolean synchronizesVariablesWithBindings()  {  return false; }

    //===========================================================================
    //  Overrides
    //===========================================================================
    public void appendToResponse(WOResponse aResponse, WOContext aContext)
    {
        // The attachment is cached before super renders, so href and string can read it during the
        // same render.
        _ticketAttachment = (TicketAttachment)valueForBinding("ticketAttachment");
        super.appendToResponse(aResponse, aContext);
    }
    
    
    //===========================================================================
    //  Accessors
    //===========================================================================
    public Boolean noHtml()
    {
        Boolean noHtml = (Boolean)valueForBinding("noHtml");
        // A missing "noHtml" binding is treated as false.
        if (noHtml == null) noHtml = new Boolean(false);
        return noHtml;
    }
    public String href()
    {
        // An attachment that has no primary key, such as one not yet saved, cannot be linked, so
        // href throws.
        Integer entityId = MDSDatabaseUtils.primaryKeyForObject(_ticketAttachment);
        
        if (entityId == null)
            throw new RuntimeException("INTERNAL ERROR: Null primary key value for enterprise _ticketAttachmentect.");
        
        Preference aPreference = _ticketAttachment.jobticket().preference();

        String licenseName = aPreference.whdLicenseName();
        String hostName = aPreference.hostAddressAndPortForLinks();
        
        // The host, protocol and app path all come from the preference of the ticket that owns the
        // attachment.
        String downloadHref = MDSUtils.directActionURLForActionNamed(aPreference.httpProtocolStringForNonLoginPage(), hostName, aPreference.appUrl(), "CommonActions/download", null);
        ActionKey actionKey = new ActionKey();
        actionKey.setAction(entityId.intValue(), licenseName);
        
        // The ActionKey's string form becomes the id query parameter of the download URL.
        downloadHref += "?id="+actionKey;
        
        return downloadHref;
    }
    
    public String string()
    {
        String string = (String)valueForBinding("string");
        // Fallback order is the bound string first, then the attachment's file name, then an error
        // text if no attachment was bound.
        if (MDSUtils.isEmptyOrNullString(string))
        {
            if (_ticketAttachment == null) string = "<<INTERNAL ERROR: Could not get attachment binding.>>";
            else string = _ticketAttachment.fileName();
        }
        return string;
    }
}
