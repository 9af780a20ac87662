/*
 * Edits and deletes a tech group inside the TechGroupContainer framework. appendToResponse forces
 * edit mode for unsaved groups and drops the cached email account list on every render, so
 * groupEmailAccounts refetches it. delete detaches related records in one save and removes the
 * group in a second save. save checks the required fields before committing. After a successful
 * delete or save, the session's cached group array is cleared, the subscriber's refresh flag is
 * updated and the techs are refreshed.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSSelector;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.EmailAccount;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.bravelin.whd.TechGroupLevel;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSSelector;

import er.extensions.eof.ERXQ;

import org.apache.log4j.Logger;

public class GroupDetail extends TechGroupContainer
{

  protected static Logger	_logger	= LoggerUtils.getLogger(GroupDetail.class);
  public Tech aTechnician;
  public ProblemType aProblemType;
  public EmailAccount anEmailAccount;

	public GroupDetail(WOContext aContext)
	{
		super(aContext);
	}

	public void appendToResponse(WOResponse r, WOContext c)
	{
    // A group that has never been saved opens directly in edit mode.
    if (aTechGroup().isNew()) {
      editMode = true;
    }

    // Cleared so that the list is refetched for every response and reflects changes to the group's
    // problem types.
    _groupEmailAccounts = null;

		super.appendToResponse(r, c);
	}

  private NSArray<EmailAccount> _groupEmailAccounts = null;

  public NSArray<EmailAccount> groupEmailAccounts() {
    if (_groupEmailAccounts == null) {
      // Matches accounts of this subscriber, taken as a local instance in this editing context,
      // whose problem type is one of the group's sorted problem types.
      EOQualifier qualifier = ERXQ.and(
        ERXQ.equals("subscriber", MDSUtils.localInstanceOfObject(ec(), subscriber())),
        ERXQ.in("problemType", aTechGroup().sortedProblemTypes()));
        EOFetchSpecification fetchSpec = new EOFetchSpecification("EmailAccount",
                                                                  qualifier,
                                                                  null,
                                                                  false,
                                                                  false,
                                                                  null);
      _groupEmailAccounts = ec().objectsWithFetchSpecification(fetchSpec);
    }
    return _groupEmailAccounts;
  }
  
	public WOComponent delete()
	{

		TechGroup aTechGroup = aTechGroup();

		// The group's own account is deleted outright. The accounts in emailAccounts below are
		// only unlinked and kept.
		EmailAccount aEmailAccount = aTechGroup.emailAccount();
		if (aEmailAccount != null) {
			aEmailAccount.setTechgroup(null);
			aTechGroup.setEmailAccount(null);
			ec().deleteObject(aEmailAccount);
		}

		NSArray<EmailAccount> emailAccounts = aTechGroup.emailAccounts(); 
		for (EmailAccount emailAccount : emailAccounts) {
		  emailAccount.setTechgroup(null);
		}
		
		// Delete the group's levels explicitly
		java.util.Enumeration groupLevelEnum = (aTechGroup.techGroupLevels()).objectEnumerator();
		while (groupLevelEnum.hasMoreElements()) {
			TechGroupLevel aLevel = (TechGroupLevel) groupLevelEnum.nextElement();
			if (aLevel != null)
				ec().deleteObject(aLevel);
		}

		// Remove all relationships with Problem Types
		java.util.Enumeration problemTypeEnum = (aTechGroup.problemtypes()).objectEnumerator();
		while (problemTypeEnum.hasMoreElements()) {
			ProblemType aProblemType = (ProblemType) problemTypeEnum.nextElement();
			aProblemType.setTechgroup(null);
		}

		// Links to levels, problem types and accounts are cleared and saved before the group
		// itself is deleted. A failure here reverts the changes and returns before the group is
		// touched.
		try {
			ec().saveChanges();
		} catch (Exception ex) {
			ec().revert();
			dialogMessageObject().displayErrorMessage("Problem clearing relationships: " + ex);
			return null;
		}

		// Refreshed after the first save so that the group reflects the relationships just written
		// before it is deleted.
		ec().refreshObject(aTechGroup);
		try {
			ec().deleteObject(aTechGroup);
			ec().saveChanges();
		} catch (Exception ex) {
			dialogMessageObject().displayErrorMessage("Problem deleting the Tech Group: " + ex);
			return null;
		}

    // The selection is cleared here, and cancel at the end leaves the detail view.
    detailItemDG().setSelectedObject(null);
		((Session) session())._techGroupArray = null;
		RefreshFlagHandler.updateRefreshFlagForSubscriber(subscriber(), false);
		refreshTechs();

		cancel();

		return null;
	}
	
  public WOComponent save() {
    if (aTechGroup().name() == null || aTechGroup().manager() == null) {
    	dialogMessageObject().displayErrorMessage("You must provide a Group Name and a Group Manager.");
    	return null;
    } else {
      // The info message and its link back to the parent's cancel are set before saving. A failed
      // save then calls displayErrorMessage, which saveAndNew checks.
      dialogMessageObject().displayInfoMessage("The Tech Group was saved successfully.", new MDSSelector(parent(), new NSSelector("cancel")), "Return to Tech Group list");
    	try {
    		ec().saveChanges();
    	} catch (Exception ex) {
    		dialogMessageObject().displayErrorMessage("Problem saving the Tech Group: " + ex);
    		return null;
      }
    	refreshTechs();
			((Session) session())._techGroupArray = null;
			RefreshFlagHandler.updateRefreshFlagForSubscriber(subscriber(), false);
    }
		return null;
	}

	public WOComponent saveAndNew()
	{
    save();
    // A new group is started only when save left no error message showing, which covers both the
    // missing-field check and a failed commit.
    if (!dialogMessageObject().isShowingErrorMessage()) {
      TechGroup aTechGroup = new TechGroup();
  		ec().insertObject(aTechGroup);
      aTechGroup.setSubscriber(subscriber());
      // The new group is unsaved, so appendToResponse opens it in edit mode on the next render.
      detailItemDG().setSelectedObject(aTechGroup);
      dialogMessageObject().appendInfoMessage("<br>Editing new Tech Group.");
    }
		return null;
	}
}
