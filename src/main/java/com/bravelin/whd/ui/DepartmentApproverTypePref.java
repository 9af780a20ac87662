/*
 * Maintains the subscriber's department approver types, shown as Approver Roles, with an inline
 * editor. appendToResponse fills listDG through buildList when it is empty, and save and delete
 * rebuild the list after committing. New types are inserted into ec() and assigned to the
 * subscriber. save requires a name. After a save or delete, the subscriber's refresh flag is
 * updated with false.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.DepartmentApproverType;
import com.bravelin.whd.RefreshFlagHandler;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

import org.apache.log4j.Logger;

public class DepartmentApproverTypePref extends DetailComponent
{
	protected static Logger _logger = LoggerUtils.getLogger(DepartmentApproverTypePref.class);
	// ========================================
	// Variables
	// ========================================
	public DepartmentApproverType aDepartmentApproverTypeToEdit;
	public DepartmentApproverType aDepartmentApproverType;
	public boolean showEditor;

//----------------------------------------------------------
	// Validation methods
//----------------------------------------------------------
	public DepartmentApproverTypePref(WOContext context)
	{
		super(context);
	}


	public boolean synchronizesVariablesWithBindings()
	{ return false; }


//----------------------------------------------------------
	
	public void appendToResponse( WOResponse response, WOContext context )
	{
		// Building only when the list is empty avoids refetching on every render.
		if ( MDSUtils.isEmptyOrNullArray( listDG.allObjects()) )
			buildList("DepartmentApproverType","DepartmentApproverTypes", 10);
		
		super.appendToResponse( response, context );
		
	} // end of appendToResponse method

	
//----------------------------------------------------------
	public void setADepartmentApproverTypeToEdit( DepartmentApproverType newADepartmentApproverTypeToEdit )
	{
		this.aDepartmentApproverTypeToEdit = newADepartmentApproverTypeToEdit;
	}


	public WOComponent edit()
	{
		// The editor works directly on the listed object, so its edits stay pending in ec() until
		// saved or reverted.
		aDepartmentApproverTypeToEdit = aDepartmentApproverType;
		showEditor = true;
		return null;
	}


//----------------------------------------------------------
	public WOComponent newDepartmentApproverType()
	{
		aDepartmentApproverTypeToEdit = new DepartmentApproverType();
		// Inserted into ec() before the subscriber is set, so the new record is tracked by the
		// context that saves it.
		ec().insertObject(aDepartmentApproverTypeToEdit);
		aDepartmentApproverTypeToEdit.setSubscriber(subscriber());
		showEditor = true;
		return null;
	}


	public boolean isNew()
	{
		// Reports whether the edited type has not yet been saved.
		return aDepartmentApproverTypeToEdit.isNew();
	}


//----------------------------------------------------------
	public WOComponent save()
	{		
		// Only a null name is rejected here; any other value goes on to the save.
		if (aDepartmentApproverTypeToEdit.name() == null)
		{
			dialogMessageObject().displayErrorMessage("You must give the Approver Role a name.");
			return null;
		}

		try
		{
			ec().saveChanges();
		}
		catch (Exception ex)
		{
			_logger.error("Problem saving the Approver Role: " + ex, ex);
			dialogMessageObject().displayErrorMessage("Problem saving the Approver Role: " + ex);
			return null;
		}
		
		dialogMessageObject().displayInfoMessage("The Approver Role was saved successfully.");
		setShowEditor(false);
		RefreshFlagHandler.updateRefreshFlagForSubscriber( subscriber(), false );
		// Rebuilt after the save so that added or renamed types appear in the list.
		buildList("DepartmentApproverType","DepartmentApproverTypes", 10);
		return null;
	}


	public WOComponent saveAndNew()
	{
		// save returns null on both success and failure, so the only sign of failure is the error
		// message it shows.
		save();
		if (!dialogMessageObject().isShowingErrorMessage())
		{
			newDepartmentApproverType();
			// Appended after save's success message, so the two appear together.
			dialogMessageObject().appendInfoMessage("<br>Editing new Approver Role.");
		}
		return null;
	}


//----------------------------------------------------------
	public WOComponent delete()
	{
		try
		{
			// The delete and the save share one try block, so a failure in either shows the same
			// error and leaves the editor open.
			ec().deleteObject(aDepartmentApproverTypeToEdit);
			ec().saveChanges();
		}
		catch (Exception ex)
		{
			_logger.error("Problem deleting the Department Approver Type: " + ex, ex);
			dialogMessageObject().displayErrorMessage("Problem deleting the Approver Role: " + ex);
			return null;
		}
		
		dialogMessageObject().displayInfoMessage("The Approver Role was deleted successfully.");
		setShowEditor(false);
		RefreshFlagHandler.updateRefreshFlagForSubscriber( subscriber(), false );
		buildList("DepartmentApproverType","DepartmentApproverTypes", 10);
		return null;
	}


//----------------------------------------------------------
	public WOComponent cancel()
	{
		// Reverting also discards a newly inserted type that has not been saved.
		ec().revert();  // discards any unsaved changes, including new records
		showEditor = false;
		return null;
	}
	

//----------------------------------------------------------
    // Accessors
	public void setShowEditor(boolean newShowEditor)
	{
		this.showEditor = newShowEditor;
	}

	
//----------------------------------------------------------
} // End of class DepartmentApproverTypePref
