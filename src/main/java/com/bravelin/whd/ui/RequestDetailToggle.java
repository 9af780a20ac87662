/*
 * Shows an approval vote's ticket with a link that expands or collapses its details. The vote
 * comes from the aVote binding on every access, toggleView flips showDetail, and updateContainerId
 * gives each vote its own update container id. The ticket's non-note attachments are fetched on
 * first use and then kept in a field.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.TicketApprovalStepClientVote;
import com.bravelin.whd.TicketAttachment;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;

import er.extensions.components.ERXComponent;

public class RequestDetailToggle extends ERXComponent {	
	public boolean showDetail;

	public TicketAttachment aTicketAttachment;


	private static final String _VOTE_KEY = "aVote";	
	
	private NSArray<TicketAttachment> _nonNoteTicketAttachments;

	public RequestDetailToggle(WOContext context) {
		super(context);
	}

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	public void appendToResponse(WOResponse response, WOContext context){
		super.appendToResponse(response,context);
	}



	public TicketApprovalStepClientVote aVote() {
		return (TicketApprovalStepClientVote)valueForBinding(_VOTE_KEY);	
	}

	public WOComponent toggleView() {
		// Returning null keeps the current page, which re-renders with the flipped flag.
		showDetail = !showDetail;
		return null;
	}

	public String updateContainerId() {
		// Prefixing the vote id gives each vote's detail area a distinct container id on a page
		// that lists several votes.
		return "DETAIL_" + aVote().id();
	}

	public boolean showMoreLink() {
		// The more link appears only when the short description ends with an ellipsis.
		return (aVote().jobTicket().shortDescription().endsWith("..."));
	}
	
	public NSArray<TicketAttachment> nonNoteTicketAttachments() {
		// The first result is kept for the component's life, so later changes to the bound vote do
		// not change this list.
		if (_nonNoteTicketAttachments == null) {
			_nonNoteTicketAttachments = aVote().jobTicket().nonNoteAttachmentsSortedByDate();
		}
		return _nonNoteTicketAttachments;
	}
}
