package com.bravelin.whd.ui;

import com.bravelin.util.EmbeddableResourcesManager;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/**
 * The *MethodName fields hold names of parent actions. They are copied from the bindings on each
 * render, not synchronized automatically.
 */
public class TicketHeaderRow extends ERXComponent {

	protected static Logger _logger = LoggerUtils.getLogger(TicketHeaderRow.class);
	
	public TicketHeaderRow(WOContext context) {
        super(context);
    }
	
	// Instance variables
	public String parentCancelMethodName;
	public String toggleModeMethodName;
	public String printViewMethodName;
	public String makeItHotMethodName;
	public String parentPreviousMethodName;
	public String parentNextMethodName;
	public String makeItCoolMethodName;

	public JobTicket aJobTicket;
	
    public boolean showReassignedFlag;

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// The action methods below use these fields. A request invoking them therefore uses the
		// values captured at this instance's last render.
		parentCancelMethodName = (String)valueForBinding("parentCancelMethodName");
		toggleModeMethodName = (String)valueForBinding("toggleModeMethodName");
		printViewMethodName = (String)valueForBinding("printViewMethodName");
		makeItHotMethodName = (String)valueForBinding("makeItHotMethodName");
		makeItCoolMethodName = (String)valueForBinding("makeItCoolMethodName");
		parentPreviousMethodName = (String)valueForBinding("parentPreviousMethodName");
		parentNextMethodName = (String)valueForBinding("parentNextMethodName");
		aJobTicket = (JobTicket)valueForBinding("aJobTicket");
		// Requires a non-null ticket. The flag shows only if the reassigned flag is set and the
		// session's tech is either the ticket's clientTech, or, when there is no clientTech, a
		// member of the ticket's group level.
		showReassignedFlag = aJobTicket.reassignedFlagSet() && ((aJobTicket.clientTech() != null
				&& MDSUtils.eoEqualsEo(aJobTicket.clientTech(), ((Session)session()).currentTech()))
				|| (aJobTicket.clientTech() == null && aJobTicket.techGroupLevel() != null 
				&& MDSUtils.eoArrayContainsEo(aJobTicket.techGroupLevel().techs(),
						((Session)session()).currentTech())));
		
		super.appendToResponse(aResponse, aContext);
	}
	
	/**
	 * Perform the parent action named by parentCancelMethodName
	 * @return null to stay on the same page
	 */
	public WOComponent parentCancel() {
		this.performParentAction(parentCancelMethodName);
		return null;
	}
	
	/**
	 * Toggle display mode through the parent action, and return to the current page (thus, no redirect)
	 * @return null
	 */
	public WOComponent toggleMode() {
		performParentAction(toggleModeMethodName);
		return null;
	}
	
	/**
	 * Preview a print view of the current ticket
	 * @return a new page showing the printview
	 */
	public PrintView printView() {
		PrintView nextPage = (PrintView)pageWithName("PrintView");
		// Uses the ticket captured at render time, not the live binding.
		nextPage.init(aJobTicket.preference(), new EmbeddableResourcesManager("/helpdesk", "helpdesk", false), null, null);
		nextPage.setAJobTicket(this.aJobTicket);
		return nextPage;
	}

	/**
	 * Make the current job ticket hot through the parent action
	 * @return null to remain on the same page
	 */
	public WOComponent makeItHot() {
		performParentAction(makeItHotMethodName);
		return null;

	}

	/**
	 * Make the current job ticket cool through the parent action
	 * @return null to remain on the same page
	 */
	public WOComponent makeItCool() {
		performParentAction(makeItCoolMethodName);
		return null;
	}

	public WOComponent parentPrevious() {
		performParentAction(parentPreviousMethodName);
		return null;
	}

	public WOComponent parentNext() {
		performParentAction(parentNextMethodName);
		return null;
	}
	
	public WOComponent showSurvey() {
        SurveyPopupPage nextPage = (SurveyPopupPage)this.pageWithName("SurveyPopupPage");
        nextPage.initIsTechView(new Boolean(true));
        nextPage.initTicket(aJobTicket);
        return nextPage;
	}
	  
	/**
	 * Reads the binding live, unlike the aJobTicket field, which is only refreshed in
	 * appendToResponse.
	 */
	public JobTicket jobTicket() {
		return (JobTicket)valueForBinding("aJobTicket");
	}

}
