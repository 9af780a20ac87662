/*
 * Lists the problem types fetched for the session's subscriber that belong to no tech group, and
 * lets the user attach chosen ones to the current tech group or detach one from it. Each render
 * re-filters that list and closes the editor when the container sets resetEditor. addProblem opens
 * the editor with an empty selection, and save links each selected type to the group.
 * deleteProblem unlinks one type and clears the tech group on matching email accounts before
 * saving. Each successful change calls refreshTechs and re-filters.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.EmailAccount;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.eof.ERXQ;

import org.apache.log4j.Logger;

public class GroupProblems extends TechGroupContainer {

	/** static logger reference */
	protected static Logger _logger = LoggerUtils.getLogger(GroupProblems.class);
	
	public ProblemType aProblemType;
	public ProblemType aProblemTypeToAdd;
	public boolean showEditor; 
	public NSArray filteredProblems;
	public NSMutableArray<ProblemType> selectedProblemTypes;

    public GroupProblems(WOContext context) {
        super(context);
    }

	
	/**
	 * Append to response.
	 *
	 * @param aResponse the response
	 * @param aContext the context
	 */
	public void appendToResponse (WOResponse aResponse, WOContext aContext) {
		// Filtering on every render keeps the candidate list current after adds and deletes made
		// in earlier requests.
		this.qualifyProblems();
		if (this.resetEditor) {
			this.showEditor = false;
			this.resetEditor = false;
		}
		super.appendToResponse(aResponse, aContext);
	}
	
	public void qualifyProblems() {
		NSArray<ProblemType> leafChildrenProblemTypes = ProblemType.problemTypeArrayForSubscriberId(this.ec(), ((Session) this.session()).subscriber().id(), false, null);
		// Only types whose techgroup is null stay, so a type already in any group cannot be
		// offered twice.
		this.filteredProblems = ERXQ.filtered(leafChildrenProblemTypes, ERXQ.isNull("techgroup"));
	}

	
	///////////////////////////////////////////
	//	 actions
	///////////////////////////////////////////
	
	public WOComponent addProblem() {
		this.showEditor = true;
		// save iterates this array, so addProblem must run before save to give it a non-null,
		// initially empty selection.
		this.selectedProblemTypes = new NSMutableArray();
		return null;
	}

	public WOComponent save() {
		try {
			for (ProblemType aProblemType : this.selectedProblemTypes) {
				aProblemType.addObjectToBothSidesOfRelationshipWithKey(this.aTechGroup(), "techgroup");
			}
			this.ec().saveChanges();
		} catch(Exception ex) {
			_logger.error("Error inserting problemtype: " + ex);
			this.dialogMessageObject().displayErrorMessage("Error: " + ex);
			return null;
		}
		this.refreshTechs();
		this.showEditor = false;
		this.qualifyProblems();
		return null;
	}

	public WOComponent deleteProblem() {
		String requestTypeLbl = this.translationDict().objectForKey("lbl.requestType");
		this.aProblemType.removeObjectFromBothSidesOfRelationshipWithKey(this.aTechGroup(), "techgroup");
		// This runs before saveChanges so the email account updates are saved in the same commit
		// as the unlinked type.
		this.removeTechGroupFromEmailAccountsIfNecessary();
		try {
			this.ec().saveChanges();
		} catch(Exception ex) {
			_logger.error("Error while deleting " + requestTypeLbl + ": " + ex);
			this.dialogMessageObject().displayErrorMessage("Error: " + ex);
			return null;
		}
		this.refreshTechs();
		this.qualifyProblems();
		return null;
	}
	
	private void removeTechGroupFromEmailAccountsIfNecessary() {
		NSArray<EmailAccount> emailAccounts = EmailAccount.accountsForTechGroupAndProblemType(this.ec(), this.aTechGroup(), this.aProblemType);
		// A null result is tolerated and means no accounts need changing.
		if (emailAccounts != null) {
			for (EmailAccount emailAccount : emailAccounts) {
				emailAccount.setTechgroup(null);
			}
		}
	}

	public WOComponent cancelAdd() {
		this.showEditor = false;
		return null;
	}
}
