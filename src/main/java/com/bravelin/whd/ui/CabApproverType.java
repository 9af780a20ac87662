package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.CAB;
import com.bravelin.whd.Client;
import com.bravelin.whd.Department;
import com.bravelin.whd.Location;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.appserver.ERXWOContext;

public class CabApproverType extends DetailComponent {
	/** holds the current CAB in the repetition */
	public CAB  aCab;
	/** holds the show dialog state */
	public boolean 	showEditor;
	/** holds the CAB to edit */
	public CAB  aCabToEdit;
	/** holds the current client in the repetition */
	public Client aClient;
	/** holds the member for which options are currently being edited */
	public Client clientForOptionEditor;
	/** holds the id of the editor dialog */
	private String _dialogId;

	/**
	 * Constructor
	 */
	public CabApproverType(WOContext aContext) {
		super(aContext);
	}

	/**********************
	 * Override
	 *********************/
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	public void appendToResponse( WOResponse response, WOContext context )
	{
		if( MDSUtils.isEmptyOrNullArray(listDG.allObjects()) ){
			buildList("CAB","CABs",10);
		}
		if (listPanel == null){
			listPanel = new ListPanel("CabApproverTypes",currentTech(),listDG,(Session)session());
		}
		super.appendToResponse(response, context);
	}

	/**
	 * Takes the chosen CAB and sets aCabToEdit.
	 * @param newACabToEdit
	 */
	public void setACabToEdit(CAB newACabToEdit)
	{
		aCabToEdit = newACabToEdit;
	}

	/**
	 * Generates or returns the ID of the editor dialog.
	 * @return
	 */
	public String dialogId()
	{
		if( _dialogId == null ) {
			_dialogId = ERXWOContext.safeIdentifierName(context(), false) + "_dialog";
		}
		return _dialogId;
	}

	/**
	 * Sets the form up for editing the currently chosen CAB.
	 * @return
	 */
	public WOComponent edit()
	{
		aCabToEdit = aCab;
		showEditor = true;
		return null;
	}

	/**
	 * Inserts a new CAB and start its edition.
	 * @return
	 */
	public WOComponent newCab()
	{
		aCabToEdit = new CAB();
		ec().insertObject( aCabToEdit );
		aCabToEdit.setSubscriber(subscriber());
		showEditor = true;
		return null;
	}

	/**
	 * Tells whether the CAB is a new CAB, one not yet in the database.
	 * @return
	 */
	public boolean isNew()
	{
		return aCabToEdit.isNew();
	}

	/**
	 * Builds the tooltip listing the CAB locations and departments of the current client.
	 * @return
	 */
	public String clientCabLocationsTip(){
		String msg = "";
		msg += translationDict().objectForKey( "lbl.cabLocations" ) + ":";
		if( //Subscriber wants to allow all
			!new Integer(1).equals(aClient.useSpecificCabLocations()) &&
			//And the client belongs to the Subscriber
			aClient.company() == null ){
			//Display: All
			msg += " All<br><br>";
		}else{
			NSArray<Location> cabLocations = aClient.cabLocations();
			if( !MDSUtils.isEmptyOrNullArray(cabLocations) ){
				msg += "<ul>";
				for( Location location : cabLocations ){
					msg += "<li>"+MDSUtils.escapeHTML(location.locationName())+"</li>";
				}
				msg += "</ul>";
			}else{
				msg += " None<br><br>";
			}
		}
		if( aPreference().useDepartmentsBoolean() ){
			msg += translationDict().objectForKey( "lbl.cabDepartments" ) + ":";
			if( new Integer(1).equals(aClient.useSpecificCabDepartments()) ){
				NSArray<Department> cabDepartments = aClient.cabDepartments();
				if( !MDSUtils.isEmptyOrNullArray(cabDepartments) ){
					msg += "<ul>";
					for( Department department : cabDepartments ){
						msg += "<li>"+MDSUtils.escapeHTML(department.name())+"</li>";
					}
					msg += "</ul>";
				}else{
					msg += " None<br><br>";
				}
			}else{
				msg += " All<br><br>";
			}
		}
		String clientsLbl = translationDict().objectForKey( "lbl.clients" );
		String clientInfoLbl = translationDict().objectForKey( "lbl.clientInfo" );
		msg += "See [b]" + clientsLbl + " > " + MDSUtils.escapeHTML(aClient.displayName()) + " > " + clientInfoLbl + "[/b] to change these settings.";
		return msg;
	}

	/**
	 * Saves the changes that were made to the currently selected CAB.
	 * @return
	 */
	public WOComponent save()
	{
		if( aCabToEdit.name() == null ) {
			dialogMessageObject().displayErrorMessage("You must give the CAB a name.");
			return null;
		}
		try
		{
			ec().saveChanges();
		}
		catch (Exception ex)
		{
			_logger.error("Problem saving the CAB: " + ex, ex);
			dialogMessageObject().displayErrorMessage("Problem saving the CAB: " + ex);
			return null;
		}
		dialogMessageObject().displayInfoMessage("The CAB was saved successfully.");
		setShowEditor(false);
		buildList("CAB","CABs",10);
		return null;
	}

	/**
	 * Saves the edits currently being made to the CAB and then creates a new one.
	 * @return
	 */
	public WOComponent saveAndNew()
	{
		save();
		if( !dialogMessageObject().isShowingErrorMessage() ) {
			newCab();
			dialogMessageObject().appendInfoMessage("<br>Editing new CAB.");
		}
		return null;
	}

	/**
	 * Deletes the selected CAB by marking it as deleted.
	 * @return
	 */
	public WOComponent delete()
	{
		try {
			aCabToEdit.setDeleted( new Integer(1) );
			ec().saveChanges();
		}
		catch (Exception ex)
		{
			_logger.error("Problem deleting the CAB: " + ex, ex);
			dialogMessageObject().displayErrorMessage("Problem deleting the CAB: " + ex);
			return null;
		}
		dialogMessageObject().displayInfoMessage("The CAB was deleted successfully.");
		setShowEditor(false);
		buildList("CAB","CABs",10);
		return null;
	}

	/**
	 * Cancels the edits being made to the selected CAB and closes the edit dialog.
	 * @return
	 */
	public WOComponent cancel()
	{
		ec().revert();
		showEditor = false;
		return null;
	}

	/**
	 * Removes the current client from the CAB members.
	 * @return
	 */
	public WOComponent removeMember(){
		aCabToEdit.removeObjectFromBothSidesOfRelationshipWithKey(aClient,"clients");
		return null;
	}

	/**
	 * Adds the current client to the CAB members if not already there.
	 * @return
	 */
	public WOComponent assignMember(){
		if( !aCabToEdit.clients().containsObject(aClient) ){
			try{
				aCabToEdit.addObjectToBothSidesOfRelationshipWithKey(aClient,"clients");
			}catch(Exception ex){
				dialogMessageObject().displayErrorMessage("Problem adding the CAB Member: " + ex);
			}
		}
		return null;
	}

	/**
	 * @param newShowEditor the showEditor to set
	 */
	public void setShowEditor(boolean newShowEditor) {
		this.showEditor = newShowEditor;
	}

	/**
	 * @return the counts from 1 up to the number of CAB members
	 */
	public NSArray minimumApproverCountArray() {
		int count = aCabToEdit.clients().count();
		NSMutableArray countArray = new NSMutableArray();
		for( int i = 0; i < count; i++ ){
			countArray.addObject( new Integer(i+1) );
		}
		return countArray;
	}

	/**
	 * Opens the option editor for the current member.
	 * @return
	 */
	public WOComponent editMemberOptions(){
		this.clientForOptionEditor = aClient;
		return null;
	}

	/**
	 * Closes the member option editor.
	 * @return
	 */
	public WOComponent closeMemberOptionsWindow(){
		this.clientForOptionEditor = null;
		return null;
	}
}
