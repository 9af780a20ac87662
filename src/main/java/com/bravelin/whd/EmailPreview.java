/*
 * Renders ticket email templates to strings for preview, using the ticket given through
 * setAJobTicket. Each public string accessor builds a fresh template component in its own context
 * through helpdeskUserMessageComponent, binds either the ticket or its latest tech note, and
 * returns the generated content. The approval template also needs a vote, which dummyVote either
 * finds among the ticket's open approvals or builds from unsaved objects.
 */
package com.bravelin.whd;

import com.bravelin.util.EmbeddableResourcesManager;
import com.bravelin.util.MDSUtils;
import com.brimemex.appserver.WOApplication;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;

import er.extensions.components.ERXComponent;

public class EmailPreview extends ERXComponent {
  private JobTicket _aJobTicket;
  public TicketStatusTime aStatusTime;
  private EmbeddableResourcesManager _embeddableResourcesManager;
  private TicketApprovalStepClientVote _dummyVote;
  
  public EmailPreview(WOContext aContext) {
    super(aContext);
  }    
          
  @Override
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    super.appendToResponse(aResponse, aContext);
  }
  
  /**
   * Returning false turns off automatic binding synchronisation, so the ticket arrives only
   * through explicit setter calls.
   */
  public boolean synchronizesVariablesWithBindings() {
    return false;
  }
  
  public JobTicket aJobTicket() {
    return _aJobTicket;
  }
  
  public void setAJobTicket(JobTicket aJobTicket) {
    _aJobTicket = aJobTicket;
  }
  
  public String ticketUpdateTechMessageString() {
    return _contentStringForTicketMessageComponent("TicketUpdateTechMessage", this.aJobTicket(), false);
  }
    
  public String ticketUpdateClientMessageString2() {
    return _contentStringForTicketMessageComponent("TicketUpdateClientMessage", this.aJobTicket(), false);
  }
    
  public String clientTicketUpdateSimpleMessage() {
    return _contentStringForTicketMessageComponent("SimpleTicketUpdateClientMessage", this.aJobTicket(), false);
  }
  
  /**
   * Passes the latest tech note, so the template receives singleTicketNoteToSend instead of
   * aJobTicket. The ticket must be set and must have a latest tech note.
   */
  public String clientTicketUpdateSingleNoteMessage() {
    return _contentStringForTicketMessageComponent("SimpleTicketUpdateClientMessage", this.aJobTicket().latestTechNote(), false);
  }
  
  /**
   * The true argument marks the template as the CC variant when it is initialised.
   */
  public String ccTicketUpdateSimpleMessage() {
    return _contentStringForTicketMessageComponent("SimpleTicketUpdateClientMessage", this.aJobTicket(), true);
  }
  
  public String ccTicketUpdateSingleNoteMessage() {
    return _contentStringForTicketMessageComponent("SimpleTicketUpdateClientMessage", this.aJobTicket().latestTechNote(), true);
  }
  
  public String clientCCMessageString() {
    return _contentStringForTicketMessageComponent("ClientCCMessage", this.aJobTicket(), true);
  }

  /**
   * Binds both the vote from dummyVote and the ticket as component associations, because this
   * template reads aVote as well as the ticket.
   */
  public String ticketApprovalMessageString() {
    HelpdeskUserMessageTemplate component = this.helpdeskUserMessageComponent("TicketApprovalMessage", this.aJobTicket().preference(), false);
    NSDictionary<String, Object> extraBindings = new NSMutableDictionary<String, Object>(this.dummyVote(), "aVote");
    extraBindings.takeValueForKey(this.aJobTicket(), "aJobTicket");
    MDSUtils.setComponentAssociations(component, extraBindings);
    return component.generateResponse().contentString();
  }
    
  /**
   * Created once on first use and then reused. Templates do not use this one, because
   * helpdeskUserMessageComponent builds a separate manager on each call.
   */
  public EmbeddableResourcesManager embeddableResourcesManager() {
    if(this._embeddableResourcesManager == null) {
      this._embeddableResourcesManager = new EmbeddableResourcesManager("/helpdesk", "helpdesk", false);
    }
    return this._embeddableResourcesManager;
  }  
    
  /**
   * The two overloads share template creation and differ only in which object is bound and under
   * which key.
   */
  private String _contentStringForTicketMessageComponent(String componentName, 
      JobTicket aJobTicket, boolean isCcMessage) {
    HelpdeskUserMessageTemplate component = this.helpdeskUserMessageComponent(componentName, aJobTicket.preference(), isCcMessage);
    component.takeValueForKey(aJobTicket, "aJobTicket");
    return component.generateResponse().contentString();
  }

  private String _contentStringForTicketMessageComponent(String componentName, 
      TicketNote ticketNote, boolean isCcMessage) {
    HelpdeskUserMessageTemplate component = this.helpdeskUserMessageComponent(componentName, ticketNote.jobticket().preference(), isCcMessage);
    component.takeValueForKey(ticketNote, "singleTicketNoteToSend");
    return component.generateResponse().contentString();
  }
    
  private HelpdeskUserMessageTemplate helpdeskUserMessageComponent(String componentName, Preference preference, boolean isCcMessage) {
    // A synthetic GET request gives each template a context separate from the one rendering this
    // page.
    WOContext context = new WOContext(new WORequest("GET", "/", "HTTP/1.0", null, null, null));
    HelpdeskUserMessageTemplate component =
      (HelpdeskUserMessageTemplate)WOApplication.application().pageWithName(componentName, context);
    EmbeddableResourcesManager resourceMgr = new EmbeddableResourcesManager("/helpdesk", "helpdesk", false);
    JobTicket jobTicket = this.aJobTicket();
    // The client reporter always comes from this component's ticket, even in the TicketNote
    // overload, whose preference comes from the note's ticket.
    component.init(preference, resourceMgr, (jobTicket == null) ? null : jobTicket.clientReporter(), null, isCcMessage);
    return component;
  }

  /**
   * The result is cached after the first call. It picks the first approval that is not finalized,
   * then that approval's first step that is not approved, then the first vote on that step with no
   * value. If a lookup fails, for example because no open approval exists and ticketApproval stays
   * null, the exception is printed and the fallback below runs.
   */
  @SuppressWarnings("unchecked")
  public TicketApprovalStepClientVote dummyVote() {
    if (_dummyVote == null) {
      try {
        NSArray<TicketApproval> ticketApprovals = this.aJobTicket().filteredTicketApprovals();
        TicketApproval ticketApproval = null;
        for (TicketApproval ta : ticketApprovals) {
          if (!ta.approvalWasFinalized()) {
            ticketApproval = ta;
            break;
          }
        }
        NSArray<TicketApprovalStep> ticketApprovalSteps = ticketApproval.ticketApprovalSteps();
        TicketApprovalStep ticketApprovalStep = null;
        for (TicketApprovalStep tas : ticketApprovalSteps) {
          if (!tas.isApproved()) {
            ticketApprovalStep = tas;
            break;
          }
        }
        NSArray<TicketApprovalStepClientVote> votes = ticketApprovalStep.ticketApprovalStepClientVotes();
        for (TicketApprovalStepClientVote aVote : votes) {
          if (aVote.vote() == null)
          {
            _dummyVote = aVote;
            break;
          }
        }
      }
      catch (Exception e) {
        e.printStackTrace();
        _dummyVote = null;
      }
      // This branch also runs when a step is found but every vote on it has been cast. It chains a
      // new approval, step and vote to the ticket and its client reporter, and gives the vote id
      // 1.
      if (_dummyVote == null) {
        // a whole bunch of dummy objects
        TicketApproval dummyApproval = new TicketApproval();
        dummyApproval.setJobTicket(this.aJobTicket());
        TicketApprovalStep dummyStep = new TicketApprovalStep();
        dummyStep.setTicketApproval(dummyApproval);
        _dummyVote = new TicketApprovalStepClientVote();
        _dummyVote.setClient(this.aJobTicket().clientReporter());
        _dummyVote.setTicketApprovalStep(dummyStep);
        _dummyVote.setId(new Integer(1));
      }
    }
    return _dummyVote;
  }

}
