/*
 * Widget that lets a client cast one vote on a ticket approval step, inside an editing context of
 * its own that is created lazily. Every access to the vote reads the binding again, handles a
 * one-shot reset flag carried on the bound vote, and returns the result of
 * `MDSUtils.localInstanceOfObject` with that context. Choosing a vote shows the form. Saving
 * stamps the vote date and, for step-based votes, updates the step status through
 * `TicketApprovalHandler` and can add a client note. The whole change is then committed in one
 * save. DOM ids and names are built from the vote id so that several widgets can share a page.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TicketApprovalHandler;
import com.bravelin.util.TicketHistoryCreator;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Session;
import com.bravelin.whd.TicketApprovalStepClientVote;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.components.ERXComponent;

public class ClientApprovalVoteWidget  extends ERXComponent {

    // ------------------------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------------------------
    public ClientApprovalVoteWidget(WOContext context) {
        super(context);
    }
    
    @Override
    public void appendToResponse(WOResponse response, WOContext context) {
       super.appendToResponse(response, context);
   }
    
    @Override
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
    
    
    /**
     * Translations come from the session, which must be the application's own `Session` type for
     * this cast to work.
     */
    public NSDictionary<String, String> translationDict() {
        return ((Session)session()).translationDict();
    }
    
    // ------------------------------------------------------------------------------------
    // Variables
    // ------------------------------------------------------------------------------------
    public boolean voteFormVisible = false;
    
    /**
     * This field keeps the bound object as last read, not the instance that `aVote()` returns.
     */
    public TicketApprovalStepClientVote aVote;
    /**
     * Only a value equal to `Integer` 1 triggers the client note in `saveVote`; `resetComponent`
     * sets it back to null.
     */
    public Number visibleToRequester;

    /**
     * A new handler is built on each `saveVote` call, and only for votes with an approval step.
     */
    private TicketApprovalHandler _ticketApprovalHandler;
    private TicketHistoryCreator _ticketHistoryCreator;
    private NSMutableDictionary _prevValuesDict;
    
    // ------------------------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------------------------
    private static final String _VOTE_KEY = "aVote";
    private static final String _RESET_COMPONENT_KEY = "resetComponent";
    private static final String _ON_SUCCESS_UPDATE_CONTAINER_KEY = "onSuccessUpdateContainer";
    
    // ------------------------------------------------------------------------------------
    // Binding setters / getters
    // ------------------------------------------------------------------------------------
    public TicketApprovalStepClientVote aVote() {
        // Nothing is cached here; each call reads the binding again.
        aVote = (TicketApprovalStepClientVote)valueForBinding(_VOTE_KEY);
        
        // The reset flag is consumed once: the widget is reset and the flag cleared on the bound
        // object, so later accesses in the same cycle do not revert `ec()` again.
        if (aVote.resetComponent) {
            resetComponent();
            aVote.resetComponent = false;
        }
        
        // All accessors and actions go through this call, so they work on the object passed
        // through `ec()`, not on the bound one.
        return MDSUtils.localInstanceOfObject
                (ec(), aVote);
    }
    
    // ------------------------------------------------------------------------------------
    // ec
    // ------------------------------------------------------------------------------------
    private EOEditingContext _ec = null;
    
    public EOEditingContext ec() {
        if (_ec == null) {
         // The context is made on first use and kept for the life of the component, so the changes
         // of every action pile up in it until a save or revert.
         _ec = MDSEditingContext.newEditingContext("clientApprovalVoteWidgetEc");
        }
        
        return _ec;
    }

    
    // ------------------------------------------------------------------------------------
    // Convenience accessors
    // ------------------------------------------------------------------------------------
    public boolean allowDeferral(){
    // Returns true if a deferral choice may be offered
        if (aVote().ticketApprovalStep() != null) {
            // The step will only be null on ad hoc approvals.
            return (!aVote().ticketApprovalStep().singleApprover());
        } else {
            return false;
        }
    }
    
    public String yesRadioId(){
        // For a vote with id 42 this gives "YES_42"; the NO_ and DEFER_ ids differ only in prefix.
        return "YES_"+uniqueId();
    }

    public String noRadioId() {
        return "NO_"+uniqueId();
    }
    
    public String deferRadioId() {
        return "DEFER_"+uniqueId();
    }
    
    public String uniqueId() {
        // Every id and name below depends on the vote having a non-null id.
        return aVote().id().toString();
    }
    
    public String updateDivId() {
        // This gives the same value as `"VoteUpdateDiv_" + uniqueId()`, for example
        // "VoteUpdateDiv_42".
        return "VoteUpdateDiv_"+aVote().id();
    }
    
    public String radioButtonName() {
        return "Radio_"+uniqueId();
    }
    
    public String explanationName() {
        return "Field_"+uniqueId();
    }
    
    public String formName() {
        return "Form_"+uniqueId();
    }
    
    // -----------------------------------------------------------------------------
    // actions
    // -----------------------------------------------------------------------------
    
    public WOComponent filterVoteSelection() {
        // The form shows only after a vote value has been picked; a null vote hides it.
        voteFormVisible = aVote().vote() != null;
        return null;
    }
    
    public WOComponent cancel() {
        // Reset values, roll back edit ctx, hide the form.
        ec().revert();
        // These clears come after the revert, so they stay as pending changes in `ec()` until the
        // next save or revert.
        aVote().setVote(null);
        aVote().setExplanation(null);
        // The vote is null now, so this hides the form.
        this.filterVoteSelection();
        return null;
    }

    public WOComponent saveVote() {
        // Initialize history creator
        JobTicket aJobTicket = aVote().jobTicket();
        if (aJobTicket != null) {
            // The ticket's current status is stored under "status" before the approval handler
            // runs, so the history creator gets the value from before the vote.
            NSMutableDictionary _prevValuesDict = new NSMutableDictionary();
            _prevValuesDict.setObjectForKey(aJobTicket.statustype(), "status");
            _ticketHistoryCreator = new TicketHistoryCreator(
                   this.ec(), _prevValuesDict, aJobTicket,aJobTicket.techBusinessZone().dateTimeFormatter(), 
                   ((Session)session()).currentUser());
        }
        
        // Every saved vote gets a date, ad hoc ones included, which makes `needsVote` return false
        // from then on.
        aVote().setVoteDate(new NSTimestamp());
        
        if (aVote().ticketApprovalStep() != null) {        
            _ticketApprovalHandler = new TicketApprovalHandler(ec(), aVote().jobTicket(),
                    ((Session)session()).currentUser());
            _ticketApprovalHandler.updateTicketApprovalStepStatusWithVote(aVote());
            // Only an `Integer` equal to 1 matches here; an unset value or any other value skips
            // the note.
            if (new Integer(1).equals(this.visibleToRequester)) {
                // Create a public note in the job ticket for the vote and explanation.
                aJobTicket.createClientNote(this.ec(),
                        this.aVote().explanation(), ((Session)session()).currentClient());
            }
        } else {
            System.out.println("this is an ad hoc approval!");
        }
        
        // A single save commits the vote date, the step status change and any note made in `ec()`.
        ec().saveChanges();
        return null;
    }
    
    public boolean needsVote() {
    // use this method to filter out votes that have already been cast:
        return aVote().voteDate() == null;
    }
    
                       
    // ------------------------------------------------------------------------------------
    // Private methods
    // ------------------------------------------------------------------------------------
    private void resetComponent() {
        // Discards pending changes in `ec()`, hides the form and clears the note choice.
        ec().revert();
        voteFormVisible = false;
        visibleToRequester = null;
    }
    
 // -----------------------------------------------------------------------------
    // onSuccessUpdateContainer
    // -----------------------------------------------------------------------------
    public String onSuccessUpdateContainer() {
        return (String)valueForBinding(_ON_SUCCESS_UPDATE_CONTAINER_KEY);
    }        
    
    // -----------------------------------------------------------------------------
    // onSuccessFunction
    // -----------------------------------------------------------------------------
    public String onSuccessFunction() {
        if (onSuccessUpdateContainer() != null) {
            // For a container bound as "votes" this gives "function(e) { votesUpdate() }", which
            // calls that container's client-side update function; when unbound it gives an empty
            // string.
            return "function(e) { "+onSuccessUpdateContainer()+"Update() }";
        } else {
            return "";
        }
    }
}
