package com.bravelin.whd.ui;

import com.bravelin.whd.Department;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;

/**
 * Container for the department detail tabs (DepartmentDetail, DepartmentCustomFields). It edits
 * the selected object of the bound "detailItemDG"; shown on its own (DepartmentManager's
 * "new department" view) it starts a new department for the session's subscriber.
 */
public class DepartmentContainer extends DetailComponent {

	/** Display group holding the new department when no "detailItemDG" is bound. */
	private WODisplayGroup _ownDG = null;

	public DepartmentContainer(WOContext context) {
		super(context);
	}

	public boolean synchronizesVariablesWithBindings() { return false; }

	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// A new department always opens on its info tab; the other tabs need a saved record.
		if (selectedDepartment().isNew())
			selectedTabName = ((Session) session()).translationDict().objectForKey("lbl.departmentInfo");
		super.appendToResponse(aResponse, aContext);
	}

	/**
	 * The bound display group when it has a selection; otherwise one of its own holding a new
	 * department, inserted into ec() for the session's subscriber.
	 */
	@Override
	public WODisplayGroup detailItemDG() {
		WODisplayGroup boundDG = super.detailItemDG();
		if (boundDG != null && boundDG.selectedObject() != null) {
			return boundDG;
		}
		if (_ownDG == null) {
			Department aDepartment = new Department();
			ec().insertObject(aDepartment);
			aDepartment.setSubscriber(((Session) session()).subscriber());
			_ownDG = new WODisplayGroup();
			_ownDG.setObjectArray(new NSArray(aDepartment));
			_ownDG.setSelectedObject(aDepartment);
		}
		return _ownDG;
	}

	public Department selectedDepartment() {
		return (Department) detailItemDG().selectedObject();
	}

	/** The custom fields tab needs a saved department. */
	public boolean customFieldsDisabled() {
		return selectedDepartment() == null || selectedDepartment().isNew();
	}
}
