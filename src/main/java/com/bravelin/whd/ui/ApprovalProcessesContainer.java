/*
 * List component for approval processes that creates its own editing context on first use. Before
 * rendering, it rebuilds the list when it is empty. It switches to the detail view by selecting an
 * object in the display group and hiding the list, and it switches back by showing and rebuilding
 * the list.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ApprovalProcess;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;

public class ApprovalProcessesContainer extends ListComponent {
	
	public ApprovalProcess aApprovalProcess;
	public ApprovalProcess aApprovalProcessToEdit;
	public ProblemType aProblemType;
	
	public ApprovalProcessesContainer(WOContext context) {
		super(context);
	}
	
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	private EOEditingContext _ec = null;
	/**
	 * The context is created on first use and then reused, so processes inserted by
	 * newApprovalProcess share it.
	 */
	public EOEditingContext ec() {
		if (_ec == null) {
			_ec = MDSEditingContext.newEditingContext("approvalProcessesContainerEc");
		}
		return _ec;
	}
	
	public void appendToResponse(WOResponse res, WOContext context) {
		if (listVisible()) {
			// The list is rebuilt only when it holds no objects. The list panel is created once
			// and reused afterwards.
			if (MDSUtils.isEmptyOrNullArray(listDG.allObjects())) {
				rebuildList();
			}
			if (listPanel == null) {
				listPanel = new ListPanel("ApprovalProcesses", currentTech(), listDG(), (Session)session());
			}
		}
		super.appendToResponse(res, context);
	}
	
	public WOComponent editApprovalProcess() {
		listDG.setSelectedObject(aApprovalProcess);
		setListVisible(false);
		return null;
	}
	
	public WOComponent hideDetail() {
		setListVisible(true);
		rebuildList();
		return null;
	}
	
	public WOComponent newApprovalProcess() {
		// The new process is inserted into this component's editing context and selected, so the
		// detail view edits it.
		aApprovalProcessToEdit = new ApprovalProcess();
		ec().insertObject(aApprovalProcessToEdit);
		aApprovalProcessToEdit.setSubscriber(subscriber);
		listDG().setSelectedObject(aApprovalProcessToEdit);
		setListVisible(false);
		return null;
	}
	
	public void rebuildList() {
		buildList("ApprovalProcess", "ApprovalProcesses", 25);
		rowColorGenerator.setStartRowShaded(false);
	}
	
	public WOComponent filterApprovalProcesses() {
		rebuildList();
		listDG().qualifyDisplayGroup();
		// Shading is reset after filtering so row colors restart from an unshaded row.
		rowColorGenerator.setStartRowShaded(false);
		return null;
	}
	
}
