/*
 * Lets an approver record their vote on a ticket approval. init must supply the vote and an
 * editing context before rendering or confirmVote, since both use them without checks. confirmVote
 * stores the explanation and date, optionally adds a client note to the ticket, and records the
 * ticket's previous status for history. It then passes the vote to TicketApprovalHandler, saves,
 * and shows a thank-you. The localization helpers take the charset from the voting client's
 * preference and the text from the session's translation dictionary.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.TicketApprovalHandler;
import com.bravelin.util.TicketHistoryCreator;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.TicketApprovalStepClientVote;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;

public class ApprovalResponsePage extends DetailComponent {

	private TicketApprovalStepClientVote _aVote;
	private EOEditingContext _ec;
	private TicketApprovalHandler _ticketApprovalHandler;
	private TicketHistoryCreator _ticketHistoryCreator;
	
	public boolean yesVote;
	public boolean showThankYou;
	public boolean reVoteError;
	public String explanation;
	/**
	 * This is compared with an Integer 1, so only an Integer value of 1 makes the note visible to
	 * the requester.
	 */
	public Number visibleToRequester;
	
	public ApprovalResponsePage(WOContext context) {
		super(context);
		System.out.println("constructing new ApprovalResponsePage");
	}
	
	//================== PHASES ===========================
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        // This only delegates to the superclass.
        super.takeValuesFromRequest(aRequest, aContext);
    }
	
	/**
	 * The vote is expected to belong to ec, because every change here is saved through it.
	 */
	public void init(TicketApprovalStepClientVote aVote, EOEditingContext ec){
	    _aVote = aVote;
        _ec = ec;
	}
	
	public WOComponent confirmVote() {
	    JobTicket aJobTicket = _aVote.jobTicket();
        try{
            _aVote.setExplanation(explanation);
            _aVote.setVoteDate(new NSTimestamp());
            if(aJobTicket != null && new Integer(1).equals(visibleToRequester)){
                 // if visible to requester then lets create a clientNote in the ticket too.
                 aJobTicket.createClientNote(_ec, _aVote.explanation(), _aVote.client());
            }
            if(aJobTicket != null) {
                // The ticket's status before voting is stored under "status", so the history
                // creator has the previous value to compare against.
                NSMutableDictionary<String, StatusType> _prevValuesDict = new NSMutableDictionary<String, StatusType>();
                _prevValuesDict.setObjectForKey(aJobTicket.statustype(), "status");
                // This uses the ticket's techBusinessZone date formatter, so a ticket is assumed
                // to have a business zone.
                _ticketHistoryCreator = new TicketHistoryCreator(_ec, _prevValuesDict, aJobTicket, aJobTicket.techBusinessZone().dateTimeFormatter(), _aVote.client());
            }
            // A vote with no approval step is handled as ad hoc, and only its own fields and any
            // note get saved.
            if(_aVote.ticketApprovalStep() != null){
                _ticketApprovalHandler = new TicketApprovalHandler(_ec, aJobTicket, _aVote.client());
                _ticketApprovalHandler.updateTicketApprovalStepStatusWithVote(_aVote);
            }else{
                System.out.println("this is an ad hoc approval!");
            }
        }catch(Exception ex){
            System.out.println("caught Exception in confirmVote: " + ex);
            dialogMessageObject().displayErrorMessage("Problem confirming the approval: " + ex);
            return null;
        }
        // The save sits outside the try block, so a failure here escapes the action instead of
        // showing the dialog message.
        _ec.saveChanges();
		showThankYou = true; //show the thank-you message
		return null;
	}
	
	// Localization 
    public Preference preference(){
		if(_aVote != null && _aVote.client() != null){
			return _aVote.client().preference();
		}
		return null;
    }
	
    public NSDictionary<String, String> translationDict() {
        return ((Session)session()).translationDict();
    }
    
    public String charset(){
		// UTF-8 is used when there is no vote, client or preference.
		String charset = "UTF-8";
		if(this.preference() != null){
			charset = this.preference().charset();
		}
		return charset;
    }
    
    public String voteExplanationSring(){
		// For a yes vote, the "lbl.yes" text is wrapped in strong tags and put in place of
		// variable 1 of the explanation message.
		String confStr = yesVote() ? translationDict().objectForKey("lbl.yes").toString() : translationDict().objectForKey("lbl.no").toString();
    	String voteExplanation = translationDict().objectForKey("approvalConf.msg.voteExplanation");
		voteExplanation = LocalizationUtils.replaceVar(voteExplanation, 1, "<strong>" + confStr + "</strong>");
		return voteExplanation;
	}
    
    public boolean yesVote(){
    	// A null vote counts as not yes.
    	return _aVote.vote() != null && _aVote.vote().intValue() == TicketApprovalStepClientVote._YES_VOTE;
    }
}
