/*
 * Manages the approver roles assigned to the department selected in the detail display group,
 * working in an editing context of its own. aDepartment() brings the selected department into that
 * context, fetching it again only when the selection changes, which also closes the editor. listDG
 * shows that department's role assignments. newRoleAssignment and edit open the editor on a new or
 * an existing assignment. save and delete commit the editing context, and cancelEdit reverts it.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.Department;
import com.bravelin.whd.DepartmentApproverType;
import com.bravelin.whd.DepartmentApproverTypeDepartment;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;

import org.apache.log4j.Logger;

public class DepartmentApproverRoles extends DetailComponent
{
	protected static Logger _logger = LoggerUtils.getLogger(DepartmentApproverRoles.class);

	// ========================================
	// Variables
	// ========================================
	public boolean showEditor;
	/**
	 * The assignment row currently being rendered; edit() copies it into
	 * aDepartmentApproverTypeDepartmentToEdit.
	 */
	public DepartmentApproverTypeDepartment aDepartmentApproverTypeDepartment;
	/**
	 * The assignment open in the editor. It is the target of save, assignClient and delete.
	 */
	public DepartmentApproverTypeDepartment aDepartmentApproverTypeDepartmentToEdit;
	public DepartmentApproverType aDepartmentApproverType;
	/**
	 * Holds the role chosen in the editor; it is only written onto the assignment when save runs.
	 */
	public DepartmentApproverType selectedDepartmentApproverType;
	/**
	 * When this is null, assignClient makes no change.
	 */
	public Client selectedClient;
	
//----------------------------------------------------------
	// Validation methods
//----------------------------------------------------------
	public DepartmentApproverRoles(WOContext context)
	{
		super(context);
	}


	public boolean synchronizesVariablesWithBindings()
	{ return false; }

//----------------------------------------------------------
	
	public void appendToResponse( WOResponse response, WOContext context )
	{
		super.appendToResponse( response, context );
		
	} // end of appendToResponse method


	// ========================================
	// Accessors
	// ========================================
	private EOEditingContext _ecCache = null;

	/**
	 * Created on first use and then reused, so unsaved work stays in one context across requests
	 * until it is saved or reverted.
	 */
	public EOEditingContext ec()
	{
		if ( _ecCache == null )
			_ecCache = MDSEditingContext.newEditingContext("departmentApproverRolesEc");
		return _ecCache;
	}
//----------------------------------------------------------
	private Department _selectedDepartmentLocalInstance = null;
	private Object _prevSelectedObject = null;

	// Fetches a local instance of the selected department only when the selection changes.
	public Department aDepartment()
	{
		Object selectedObject = detailItemDG().selectedObject();
		
		// Identity comparison: selecting the same department object again keeps the local instance
		// and leaves the editor open, while any other object refetches it and closes the editor.
		if ( selectedObject != _prevSelectedObject )
		{
			// The local instance lives in ec(), so relationship changes made here are committed by
			// ec().saveChanges().
			_selectedDepartmentLocalInstance = MDSUtils.localInstanceOfObject( ec(), (Department)selectedObject );
			_prevSelectedObject = selectedObject;
			
			// new department selected, so don't show editor for the previously selected one
			
			showEditor = false;
		}
		
		return _selectedDepartmentLocalInstance;
	}
//----------------------------------------------------------
	// Fills the list display group with the selected department's approver roles
	public WODisplayGroup listDG()
	{
		// The object array is reset on every call, so the list follows the department's current
		// relationship, including assignments inserted but not yet saved.
		listDG.setObjectArray( aDepartment().departmentApproverTypeDepartments() );
		return listDG;
	}


//----------------------------------------------------------
	// ========================================
	// Action methods
	// ========================================
	public WOComponent newRoleAssignment()
	{
		// When every role already has an assignment, no new record is created and the editor stays
		// closed.
		if ( aDepartment().availableDepartmentApproverTypes().count() == 0 )
		{
			dialogMessageObject().displayWarningMessage("All roles have been assigned for this Department");
			return null;
		}
		
		showEditor = true;
		aDepartmentApproverTypeDepartmentToEdit = new DepartmentApproverTypeDepartment();
		// The record is inserted into ec() before it is related to the department, so both ends of
		// the relationship are in the same context.
		ec().insertObject( aDepartmentApproverTypeDepartmentToEdit );
		aDepartmentApproverTypeDepartmentToEdit.addObjectToBothSidesOfRelationshipWithKey( aDepartment(), "department" );
		return null;
	}


	public WOComponent save()
	{

		// Set the selected departmentApproverType before saving
		aDepartmentApproverTypeDepartmentToEdit.setDepartmentApproverType( selectedDepartmentApproverType );
		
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
		showEditor = false;
		return null;
	}


//----------------------------------------------------------
	public WOComponent edit()
	{
		aDepartmentApproverTypeDepartmentToEdit = aDepartmentApproverTypeDepartment;
		// Preselects the editor's role choice with the record's current role.
		selectedDepartmentApproverType = aDepartmentApproverTypeDepartmentToEdit.departmentApproverType();
		showEditor = true;
		return null;
	}


//----------------------------------------------------------
	public WOComponent cancelEdit()
	{
		ec().revert();  // discards any unsaved changes, including new records
		showEditor = false;
		return null;
	}


//----------------------------------------------------------
	public WOComponent assignClient()
	{

		if ( selectedClient != null )
		{
			// Only the editor's record changes; nothing is saved until save runs.
			aDepartmentApproverTypeDepartmentToEdit.setClient( selectedClient );
		}
		
		return null;
	}

	public WOComponent delete()
	{
		// The record open in the editor is deleted, not the row being rendered.
		ec().deleteObject(aDepartmentApproverTypeDepartmentToEdit);

		try
		{
			ec().saveChanges();
		}
		catch (Exception ex)
		{
			dialogMessageObject().displayErrorMessage("Problem deleting the Approver Role: " + ex);
			return null;
		}

		// Invalidate the department so its approver role relationship no longer holds the deleted object

		ec().invalidateObjectsWithGlobalIDs(new NSArray( ec().globalIDForObject(aDepartment()) ));

		dialogMessageObject().displayInfoMessage("The Approver Role was deleted successfully.");
		showEditor = false;
		return null;
	}

	
//----------------------------------------------------------
} // End of class DepartmentApproverRoles
