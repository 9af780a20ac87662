/*
 * Renders, for one job ticket, an HTML anchor for each of its subscriber's status types that is
 * not an approval type, with hrefs built by EmailUtils. Bindings are read lazily and cached, since
 * synchronizesVariablesWithBindings returns false. appendToResponse empties every cache first, so
 * a reused instance reads them again. aStatusTypeLinkIsLastItem checks the externally set
 * statusTypeLinkIndex against the built links.
 */
package com.bravelin.whd;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.util.EmailUtils;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.components.ERXComponent;
import er.extensions.eof.ERXQ;

/**
 * Component for producing an Email message detailing possible links. Used in EmailTemplates.
 */
public class EmailStatusLinks extends ERXComponent
{
    public static final String JOB_TICKET_KEY = "aJobTicket";
    public static final String PREFERENCE_KEY = "preference";
    public static final String TRANSLATION_DICT_KEY = "translationDict";
    public static final String IS_PLAIN_HTML_KEY = "isPlainHtml";
    
    /**
     * Current link and its zero-based position, both set from outside this class.
     */
    public String aStatusTypeLink;
    public int statusTypeLinkIndex;
    
    /**
     * Null means not yet read, so a ticket or translation binding that resolves to null is read
     * again on each call.
     */
    private JobTicket _aJobTicket;
    private Preference _preference;
    private NSDictionary<String, String> _translationDict;
    private Boolean _isPlainHtml;
    
    public EmailStatusLinks(final WOContext context)
    {
        super(context);
    }
    
    @Override
    public boolean synchronizesVariablesWithBindings()
    {
        // Returning false means bindings are only read through the lazy accessors below.
        return false;
    }

    @Override
    public void appendToResponse(WOResponse response, WOContext context)
    {
        // Clear our ivars so they'll be re-bound (important for repeated usage).
        _aJobTicket = null;
        _preference = null;
        _translationDict = null;
        _isPlainHtml = null;
        _statusTypeLinks = null;
        _statusTypesList = null;
        // Clearing, including the link and status-type caches, must come before super, because
        // rendering reads through the accessors.
        super.appendToResponse(response, context);
    }

    public JobTicket aJobTicket()
    {
        if (_aJobTicket == null) {
            _aJobTicket = (JobTicket)valueForBinding(JOB_TICKET_KEY);
        }
        return _aJobTicket;
    }
    
    public Preference preference()
    {
        if (_preference == null) {
            _preference = (Preference)valueForBinding(PREFERENCE_KEY);
            // A missing preference is fatal here rather than cached as null.
            if (_preference == null) {
                throw new RuntimeException("INTERNAL ERROR: No preference set for EmailStatusLinks.");
            }
        }
        return _preference;
    }
    
    public NSDictionary<String, String> translationDict()
    {
        if (_translationDict == null) {
            _translationDict = (NSDictionary<String, String>)valueForBinding(TRANSLATION_DICT_KEY);
        }
        return _translationDict;
    }

    public Boolean isPlainHtml()
    {
        if (_isPlainHtml == null) {
            _isPlainHtml = booleanValueForBinding(IS_PLAIN_HTML_KEY, false);
        }
        return _isPlainHtml;
    }
    
    public String emailTicketAddress()
    {
        EmailAccount ticketEmailAccount = aJobTicket().associatedEmailAccount();
        // Null when the ticket has no associated email account; that null is still passed to
        // EmailUtils for every link.
        return (ticketEmailAccount == null) ? null : ticketEmailAccount.mailTicketsEmail();
    }
    
    private NSArray<String> _statusTypeLinks = null;
    public NSArray<String> statusTypeLinks()
    {
        if (_statusTypeLinks == null) {
            JobTicket aJobTicket = aJobTicket();
            Preference preference = preference();
            String emailTicketAddress = emailTicketAddress();
            NSMutableArray<String> links = new NSMutableArray<String>();
            NSArray<StatusType> stList = statusTypesList();
            // Links follow statusTypesList order; a type named Closed gives <a
            // href="...">Closed</a>.
            for (StatusType st : stList) {
                String link = "<a href=\"" + 
                        EmailUtils.hrefForAddingTechNoteWithStatusType(st, false, aJobTicket, preference, emailTicketAddress) + 
                        "\">" + st.statusTypeName() + "</a>";
                links.addObject(link);
            }
            _statusTypeLinks = links;
        }
        return _statusTypeLinks;
    }

    private NSArray<StatusType> _statusTypesList;
    
    /**
     * Returns the subscriber's StatusTypes, excluding approval status types.
     * 
     * @return The StatusTypes that are not approval types.
     */
    public NSArray<StatusType> statusTypesList() 
    {
        if (_statusTypesList == null) {
            // A single entry maps subscriberId to the subscriber id of the ticket's preference and
            // binds the fetch specification named StatusTypes.
            NSDictionary<String, Number> bindings = 
                    new NSDictionary<String, Number>(aJobTicket().preference().subscriberId(), "subscriberId");
            _statusTypesList = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
                    aJobTicket().editingContext(), StatusType.class, "StatusTypes", bindings);
        }
        // The cache keeps the unfiltered fetch, so the query runs once per render, but the
        // isApprovalType filter runs again on each call.
        return ERXQ.filtered(_statusTypesList, ERXQ.isFalse("isApprovalType"));
    }

    public boolean aStatusTypeLinkIsLastItem()
    {
        // With 3 links, only index 2 is last.
        return (statusTypeLinks().count() == (statusTypeLinkIndex + 1));
    }
}
