package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.ClientAdminPermission;
import com.bravelin.whd.Department;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.bravelin.whd.util.helper.ClientAdminPermissionHelper;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class DepartmentDetail extends DetailComponent
{

	protected static Logger _logger = LoggerUtils.getLogger(DepartmentDetail.class);

	// ========================================
	// Variables
	// ========================================
	public String lastName;
	public boolean clientResults;   // false once an admin contact has been assigned
	public Client aClient;
	
//----------------------------------------------------------
	// Validation methods
//----------------------------------------------------------
	public DepartmentDetail(WOContext context)
	{
		super(context);
	}

	
	public void appendToResponse( WOResponse aResponse, WOContext aContext )
	{
		// activate edit mode for brand new records
		
		if ( aDepartment().isNew() )
			editMode = true;
		
		super.appendToResponse( aResponse, aContext );
	}


	public boolean synchronizesVariablesWithBindings()
	{ return false; }


//----------------------------------------------------------
	// Accessors
//----------------------------------------------------------
	// Get access to the currently selected department from the detail display group 
	public Department aDepartment()
	{
		// Null when nothing is selected. Callers below use the result without checking.
		return (Department)detailItemDG().selectedObject();
	}


//----------------------------------------------------------
	// ========================================
	// Action methods
	// ========================================
	public WOComponent save()
	{
		// Validations
		
		if (aDepartment().name() == null)
		{
			dialogMessageObject().displayErrorMessage("You must provide a Department Name.");
			return null;
		}
					
		try
		{
			// Nothing is saved unless the name check above passed.
			ec().saveChanges();
		}
		catch (Exception ex)
		{
			dialogMessageObject().displayErrorMessage("Problem saving the Department: " + ex);
			return null;
		}
		
		// Clear the session's cached department list so it is rebuilt
		Session session = (Session)session();
		// The session's cached list is cleared only after a successful save.
		session._departmentArray = null;
		RefreshFlagHandler.updateRefreshFlagForSubscriber( subscriber(), false );
		dialogMessageObject().displayInfoMessage("The Department was saved successfully.");
		return null;
	}


	public WOComponent saveAndNew()
	{
		// save signals failure only through the dialog, so the error state decides whether a new
		// department is started.
		save();
		
		if ( !dialogMessageObject().isShowingErrorMessage() )
		{
			newDepartment();
			dialogMessageObject().appendInfoMessage("<br>Editing new Department.");	
		}
		return null;
	}


//----------------------------------------------------------
	public WOComponent newDepartment()
	{
		Department aDepartmentToEdit = new Department();
		ec().insertObject(aDepartmentToEdit);
		
		// Allocate it to the current subscriber
		
		aDepartmentToEdit.setSubscriber(subscriber());
		// Selecting the new department makes appendToResponse see isNew and turn on edit mode.
		detailItemDG().setSelectedObject(aDepartmentToEdit);
		return null;
	}


//----------------------------------------------------------
	public WOComponent delete()
	{
		// Mark the department as deleted
		
		aDepartment().setDeleted(new Integer(1));
		
		// Dissassociates the Department from its Admin Contacts & Department Group (if any)
		
		NSArray adminContacts = aDepartment().adminContacts();
		// Each admin contact is unlinked on both sides of the relationship.
		for (Enumeration adminContactEnum = adminContacts.objectEnumerator();adminContactEnum.hasMoreElements();) 
		{
			Client aAdminContact = (Client) adminContactEnum.nextElement();
			aDepartment().removeObjectFromBothSidesOfRelationshipWithKey(aAdminContact,"adminContacts");
		}
	    
	    // The department group is unlinked only when one is set.
	    if (aDepartment().departmentGroup() != null)
	    {
	        aDepartment().removeObjectFromBothSidesOfRelationshipWithKey(aDepartment().departmentGroup(),"departmentGroup");
	    }
	        
		try
		{
			// The deleted flag and all unlinking are saved together in one saveChanges.
			ec().saveChanges();
		}
		catch (Exception ex)
		{
			dialogMessageObject().displayErrorMessage("Problem deleting the Department: " + ex);
			return null;
		}
	    
		// Clear the session's cached department list so it is rebuilt
		
		Session session = (Session)session();
		session._departmentArray = null;
		RefreshFlagHandler.updateRefreshFlagForSubscriber( subscriber(), false );
		
		// cancel() runs only after a successful delete.
		cancel();
		return null;
	}


//----------------------------------------------------------
	public WOComponent removeAdminContact()
	{	
		// Delete the client's admin permission for this department
		
		ClientAdminPermission permission = aDepartment().permissionForClient( aClient );
		// The permission is looked up before the helper is called, and the helper gets ec().
		// Nothing is saved here.
		ClientAdminPermissionHelper.deletePermissionForDepartmentAndClient( ec(), permission, aDepartment(), aClient );
	    return null;
	}


//----------------------------------------------------------
	public WOComponent assignAdminContact()
	{
		// The links and the new permission live only in ec() until a later save.
		try
		{
			// Relate the client and the department
			aDepartment().addObjectToBothSidesOfRelationshipWithKey(aClient,"adminContacts");
			
			// Create a ClientAdminPermission record
			ClientAdminPermission permission = new ClientAdminPermission();
			ec().insertObject(permission);
			
			// tell the permission object who it belongs to
			aDepartment().addObjectToBothSidesOfRelationshipWithKey( permission, "clientAdminPermissions" );
			// The permission is linked to both the department and the client, on both sides.
			aClient       .addObjectToBothSidesOfRelationshipWithKey( permission, "clientAdminPermissions" );
		}
		catch (Exception ex)
		{
			dialogMessageObject().displayErrorMessage("Problem adding the Admin Contact: " + ex);
			return null;
		}
		// Cleared only when every step above succeeded.
		clientResults = false;
		return null;
	}


//----------------------------------------------------------
	
	
} // End of class DepartmentDetail
