/*
 * Component holding an edit-mode flag and a parent action name, both set through accessors, that
 * hands the mode switch to its parent by that name.
 */
package com.bravelin.widgets;

import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;

public class ViewToggle extends WOComponent {

	protected boolean editMode;
	protected String parentAction;

	public ViewToggle(WOContext context) {
		super(context);
	}

	public boolean editMode() {
		return editMode;
	}
	public void setEditMode(boolean newEditMode) {
		editMode = newEditMode;
	}
	/**
	 * The flag is not flipped here; the stored parentAction name goes to the inherited
	 * performParentAction, and null is returned.
	 */
	public WOComponent toggleMode() {
		
		performParentAction( parentAction );
		
		return null;
	}

	public String parentAction() {
		return parentAction;
	}
	public void setParentAction(String newParentAction) {
		parentAction = newParentAction;
	}
}
