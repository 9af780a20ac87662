package com.bravelin.whd;

import com.bravelin.util.MDSUtils;
import com.bravelin.util.TagReplacementUtils;
import com.bravelin.util.TypeEntitySubscriberActionKey;
import com.bravelin.util.license.ActionKey;
import com.bravelin.whd.util.EmailMessageDescriptorUtils;
import com.bravelin.whd.util.HelpdeskUserUtils;
import com.bravelin.whd.util.helper.EmailTemplateHelper;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

/**
 * This is the email message "Ticket Approval Requested".
 */

public class TicketApprovalMessage extends TicketUpdateClientMessage {


    // ===========================================================================	
	// Class Variables
    // ===========================================================================

    /** caches the vote */
    public TicketApprovalStepClientVote _aVote;
    
    /** caches the ticket greeting */
    private String _ticketGreeting;	


    // ===========================================================================	
    // Constructor  
    // ===========================================================================

    public TicketApprovalMessage(WOContext aContext) {
        super(aContext);
    }

    // ===========================================================================	
	// Public Accessors (KVC)
    // ===========================================================================
    
    /* (non-Javadoc)
     * @see com.brimemex.appserver.WOComponent#appendToResponse(com.brimemex.appserver.WOResponse, com.brimemex.appserver.WOContext)
     */
    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        super.appendToResponse(aResponse, aContext);
    }
    
    /**
     * @return the vote, read from the "aVote" binding if not yet set
     */
    public TicketApprovalStepClientVote aVote() {
    	// The vote is read from the "aVote" binding once and then kept. A null result is not kept,
    	// so the binding is read again on the next call. setAVote() replaces the kept value
    	// directly.
    	if (_aVote == null) {
    		_aVote = (TicketApprovalStepClientVote)valueForBinding("aVote");
    	}
        return _aVote;
    }
    /**
     * @param newAVote The newAVote to set.
     */
    public void setAVote(TicketApprovalStepClientVote newAVote) {
        _aVote = newAVote;
    }
    
    /**
     * @return  True if the ticket has no email account or its email is disabled
     */
    public boolean incomingEmailDisabled() {
    	EmailAccount ticketEmailAccount = null;
    	// A vote whose ticket is null counts as having incoming email disabled. aVote() itself
    	// must not be null here.
    	if (aVote().jobTicket() != null) {
    		ticketEmailAccount = aVote().jobTicket().associatedEmailAccount();
    	}
    	return ticketEmailAccount == null || !ticketEmailAccount.emailEnabledBoolean();
    }
    
    /**
     * Voting via web is used when the client is set to approve tickets via web,
     * or when incoming email is disabled for the ticket.
     */
    public boolean approveTicketsViaWeb() {
    	Client client = aVote().client();
    	// The client's own setting wins. Otherwise web voting is offered whenever the ticket
    	// cannot take email replies, so a vote can still be cast.
    	if (client.approveTicketsViaWeb() == true) { return true; }
    	return incomingEmailDisabled();
    }
    
    /**
     * @return A web link to vote yes.
     */
    public String yesVoteLink() {
    	// The web link variants carry no explanation flag, unlike the mailto variants.
    	return voteActionUrl(true);
    }
    
    /**
     * @return A web link to vote no.
     */
    public String noVoteLink() {
    	return voteActionUrl(false);
    }
    
    /**
     * @return A mailto link to vote yes.
     */
    public String yesVoteShowExplanationMailto() {
    	return yesVoteMailtoLink(true);
    }
    /**
     * Same as the show-explanation link, but the subject carries VisibleToRequester:NO.
     */
    public String yesVoteHideExplanationMailto() {
    	return yesVoteMailtoLink(false);
    }
    
    /**
     * @return A mailto link to vote no.
     */
    public String noVoteShowExplanationMailto() {
    	return noVoteMailtoLink(true);
    }
    public String noVoteHideExplanationMailto() {
    	return noVoteMailtoLink(false);
    }	
    
	/**
	 * Builds the direct action URL used to cast this vote from the web.
	 * @param yesVote If the desire of the user is a yes vote?
	 * @return  The direct action URL with the action key and subscriber id.
	 */
	private String voteActionUrl(boolean yesVote) {
		Preference preference = preference();
		
		String licenseName = preference.whdLicenseName();
		String hostName = preference.hostAddressAndPortForLinks();
		String directActionUrl = MDSUtils.directActionURLForActionNamed(
				preference.httpProtocolStringForNonLoginPage(),
				hostName,
				preference.appUrl(),
				"ApprovalActions/" + (yesVote ? "yes" : "no") + "Vote",
				null
		);
		// The action key is built from the vote id, the subscriber id and the license name. The
		// URL ends like "...ApprovalActions/yesVote?action=<key>&id=<subscriberId>".
		int voteId = aVote().id().intValue();
		ActionKey actionKey = new TypeEntitySubscriberActionKey(0, 0, voteId, preference.subscriber().id().intValue(), licenseName);
		String url = directActionUrl + "?action=" + actionKey + "&id=" + preference.subscriberId();
		return url;
	}
	
	/**
	 * Yes vote, but may decline explanation being visible to requester based on the flag.
	 * @param explanationVisibleToRequester Can the requester see the explanation?
	 * @return A mailto url for a message that is a yes vote.
	 */
	private String yesVoteMailtoLink(boolean explanationVisibleToRequester) {
		return voteMailtoLink(EmailTemplate.Type.APPROVE_TICKET_TEMPLATE, "ApproveTicket", explanationVisibleToRequester);
	}
	
	/**
	 * No vote.  May or may not be able to see explanation.
	 * @param explanationVisibleToRequester Can the requester see the explanation?
	 * @return A mailto url for a message that is a no vote.
	 */
	private String noVoteMailtoLink(boolean explanationVisibleToRequester) {
		return voteMailtoLink(EmailTemplate.Type.DENY_TICKET_TEMPLATE, "DenyTicket", explanationVisibleToRequester);
	}
	
	/**
	 * Helper method that creates the mailto.
	 * @param emailTemplateType The template used for the message body
	 * @param action The action named in the subject
	 * @param explanationVisibleToRequester Can the requester see the explanation?
	 * @return A mailto url for the vote
	 */
	private String voteMailtoLink(EmailTemplate.Type emailTemplateType, String action, boolean explanationVisibleToRequester) {
		// Tags are replaced before encoding so the substituted values are percent-encoded too. The
		// false flag asks for non-HTML replacement, since the text becomes a mailto body.
		String msgBody = templateTextLocalizedIfPossible(emailTemplateType);		
		msgBody = TagReplacementUtils.replaceTagsForTicket(msgBody, aVote().jobTicket(), false, preference());
		msgBody = MDSUtils.urlEncodeWithPercent20ForSpaces(msgBody);
		
		
		StringBuilder mailtoBuilder = new StringBuilder();
		// ticketEmailAddress() returns null when the ticket has no email account.
		mailtoBuilder.append("mailto:").append(ticketEmailAddress());
		// The subject is assembled already encoded, with %3a for ':' and %20 for a space. Decoded,
		// it reads like "<label>:123 Action:ApproveTicket VisibleToRequester:YES VoteID:45".
		mailtoBuilder.append("?subject=").append(MDSUtils.urlEncodeWithPercent20ForSpaces(EmailMessageDescriptorUtils.defaultSubjectTicketLabel())).append("%3a").append(aVote().jobTicket().jobTicketId());
		mailtoBuilder.append("%20").append("Action").append("%3a").append(action);
		mailtoBuilder.append("%20").append("VisibleToRequester").append("%3a").append(explanationVisibleToRequester ? "YES" : "NO");
		mailtoBuilder.append("%20").append("VoteID").append("%3a").append(aVote().id());
		mailtoBuilder.append("&body=").append(msgBody);
		
		return mailtoBuilder.toString();
	}

	/**
	 * @return The ticket email address
	 */
	private String ticketEmailAddress() {
		EmailAccount ticketEmailAccount = aVote().jobTicket().associatedEmailAccount();
		return ticketEmailAccount == null ? null : ticketEmailAccount.mailTicketsEmail();
	}
	
    /**
     * @return The ticket greeting
     */
    @Override
    public String ticketGreeting() {
    	// Only a non-null greeting is kept. The approval step's own greeting takes precedence.
    	// Otherwise the localized greeting template is used, for the ticket's subscriber and the
    	// reporter's locale, with tags replaced according to this message's HTML setting.
    	if (_ticketGreeting == null) {
    		try {
    			// A null anywhere along vote, step or process step ends in the empty catch with
    			// the greeting still null. The lookup then runs again on the next call.
    			_ticketGreeting = aVote().ticketApprovalStep().approvalProcessStep().emailGreeting();
    			if (_ticketGreeting == null) {
    				Preference preference = preference();
    				_ticketGreeting = EmailTemplateHelper.templateTextLocalizedIfPossible(
    						EmailTemplate.Type.APPROVAL_REQUEST_GREETING,
    						aJobTicket.subscriber(),
    						HelpdeskUserUtils.localeForUser(aJobTicket.clientReporter())
    				);
    				if (_ticketGreeting != null) {
    					_ticketGreeting = TagReplacementUtils.replaceTagsForTicket(_ticketGreeting, aJobTicket, isHtmlMessage(), preference);
    				}
    			}
    		} catch (NullPointerException e) { }
    	}
        return _ticketGreeting;
    }


} // End TicketApprovalMessage
