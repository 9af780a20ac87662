package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.eocontrol.EOEnterpriseObject;

import org.apache.log4j.Logger;

/**
 * Component for displaying a hyperlink to a person in the <i>whd</i>
 * application. Used to encapsulate functionality necessary to display a link
 * to a person with a "mailto:" protocol using the person's email address.
 * 
 */
public class MDSMailto extends MDSDynamicBindingsComponent
{
    // static logging setup
    protected static Logger _logger = LoggerUtils.getLogger(MDSMailto.class);

    /**
     * Constructor for MDSMailto component.
     * 
     * @param context
     *            Current context
     */
    public MDSMailto(WOContext context)
    {
        super(context);
    }

    /**
     * This component reads its bindings explicitly through valueForBinding()
     * instead of having them synchronized automatically.
     * 
     * @return false whether or not this component synchronizes values to its
     *         parent component
     */
    public boolean synchronizesVariablesWithBindings()
    {
        return false;
    }

    /**
     * Passes the request on to the superclass.
     * 
     * @param aRequest
     *            Incoming request
     * @param aContext
     *            current context
     */
    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext)
    {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    // Bindings

    /**
     * the string to display within mailto link
     * 
     * @return the string to display within mailto link
     */
    public String displayString()
    {
        return (String) valueForBinding("displayString");
    }

    /**
     * the css class name for the td used to display the link
     * 
     * @return the css class name for the td used to display the link
     */
    public String tdClass()
    {
        // An unbound or null tdClass falls back to "defaultFont".
        return ((String) valueForBinding("tdClass") != null)
                ? (String) valueForBinding("tdClass") : "defaultFont";
    }

    /**
     * The person (or any EO with a an email attribute) receiving
     * the email
     * 
     * @return the person receiving the email
     */
    public EOEnterpriseObject aPerson()
    {
        return (EOEnterpriseObject) valueForBinding("aPerson");
    }

    /**
     * The object the message is about (such as a JobTicket). Used to add a
     * subject to the link
     * 
     * @return the object the message is about (such as a JobTicket). Used
     *         to add a subject to the link
     */
    public EOEnterpriseObject aLinkedObject()
    {
        return (EOEnterpriseObject) valueForBinding("aLinkedObject");
    }

    /**
     * whether or not to gray out the link
     * 
     * @return whether or not to gray out the link
     */
    public boolean useGrayText()
    {
        // Only a Boolean TRUE turns gray text on; a string "true" or the number 1 leaves it off.
        return Boolean.TRUE.equals(valueForBinding("useGrayText"));
    }

    // Dynamic Properties

    /**
     * The email address to use for the link
     * 
     * @return the email address to use for the link
     */
    public String email()
    {
        String value = null;
        // A bound "email" always wins, even when it evaluates to null; aPerson's email attribute
        // is read only when no "email" binding exists.
        if (hasBinding("email"))
        {
            value = (String) valueForBinding("email");
        }
        else if (aPerson() != null)
            value = (String) aPerson().valueForKey("email");
        return value;
    }

    /**
     * the full mailto link, with a subject for job tickets and assets
     * 
     * @return the full mailto link, with a subject for job tickets and assets
     */
    public String mailtoLink()
    {
        String mailtoLink = "";
        String emailAddress = email();
        // With no email address, the display string itself becomes the address part of the link.
        if (emailAddress == null)
            emailAddress = displayString();

        // if we have a job ticket, append a subject automatically.
        if (aLinkedObject() != null
                && aLinkedObject().entityName().equals("JobTicket"))
        {
            if (((Integer) aLinkedObject().valueForKey("jobTicketId")) != null)
                emailAddress += "?subject=Ticket%20"
                        + ((Integer) aLinkedObject().valueForKey("jobTicketId"))
                                .toString();
        }
        else if (aLinkedObject() != null
                && aLinkedObject().entityName().equals("Asset")
                && ((String) aLinkedObject().valueForKey("assetNumber")) != null)
        {
            // Asset number "A-7" gives "?subject=Asset%20Number%20A-7"; a JobTicket with a null
            // id, or any other entity, adds no subject.
            emailAddress += "?subject=Asset%20Number%20"
                    + ((String) aLinkedObject().valueForKey("assetNumber"));
        }

        mailtoLink = "mailto:" + emailAddress;

        return mailtoLink;
    }

    /**
     * True only when an address came from the "email" binding or from aPerson, not from the
     * display-string fallback that mailtoLink uses.
     */
    public boolean hasEmail()
    {
        return email() != null;
    }
}
