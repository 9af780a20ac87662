/*
 * Shows the current tech's messages in a data grid of ten per page and opens an editor for an
 * existing or a new message. The list loads in the constructor and loads again before rendering
 * when needed. New messages are created in a private editing context that is made once and reused.
 * Deleting only sets a deleted flag, saves that context and reloads the list.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Message;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;

import org.apache.log4j.Logger;

public class MessageList extends ListComponent {

	/**
	 * 			MDS LOGGER
	 * 
	 */	
	protected static Logger _logger = LoggerUtils.getLogger(MessageList.class);

	/**
	 * 			SAVE SCOPE TOGGLE
	 * 
	 */
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
	
	/**
	 * 			EDITING CONTEXT
	 * 
	 */
	private static final String _EC_KEY = "ec";						// EOEditingContext

	public Message aMessage;
	public Message aMessageToEdit;
	public Tech aTech;
	public TechGroup aTechGroup;
	
	public String audienceString;
	
	public boolean updateList;

	public MessageList (WOContext context) {
		super(context);
		updateMessageList();
	}
	
	/**
	 * Returning false turns off automatic syncing of variables with bindings, so no binding values
	 * are pushed in or pulled out by the framework.
	 */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}	

	public void appendToResponse(WOResponse aResponse,WOContext aContext){				
		// Reloads only while the list is visible and either the grid holds no objects or
		// updateList asks for a refresh, so an empty list is queried again on every render.
		if (listVisible() && (MDSUtils.isEmptyOrNullArray(listDG.allObjects()) || updateList)) {
			updateMessageList();
		}
		super.appendToResponse(aResponse,aContext);
	}


	public void takeValuesFromRequest(WORequest aRequest,WOContext aContext){				
		super.takeValuesFromRequest(aRequest,aContext);		
	}

	// ec
	private EOEditingContext _ecCache = null;
	public EOEditingContext ec() {
		// Made on the first call and cached for the component's life, so newMessage and
		// deleteMessage work in the same context.
		if (_ecCache == null) {
			_ecCache = MDSEditingContext.newEditingContext("messageListEc");
		}
		return _ecCache;
	}

	public NSArray localTechGroupArray() {
		return MDSUtils.localInstancesOfObjects(ec(),techGroupArray());
	}


/*******************************************************************************************************************************************
 ACCESSORS   
/*******************************************************************************************************************************************/	

// INTERFACE STATE ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

/** MessageList state */
	public Boolean editorVisible = null;

/*********************************************************************************************************************************************
	ACTIONS
/********************************************************************************************************************************************/

	public WOComponent updateMessageList() {
		// update data grids
		int currentBatchIndex = listDG.currentBatchIndex();
		listDG.setNumberOfObjectsPerBatch(0);
		listDG.setObjectArray(currentTech().messageList().immutableClone());
		listDG.setNumberOfObjectsPerBatch(10);
		// Reapplying the batch index saved before the reload keeps the user on the page they were
		// viewing; for example, page 3 stays on page 3.
		listDG.setCurrentBatchIndex(currentBatchIndex);
		// reset row colors
		rowColorGenerator.setStartRowShaded(false);
		// set update flag to false
		updateList = false;
		return null;
	}	
	
	public WOComponent editMessage() {
		// set editor visible
		editorVisible = Boolean.TRUE;
		// Points the editor at the row's own message; it is not copied into ec().
		aMessageToEdit = aMessage;
		return null;
	}	

	public WOComponent newMessage() {
		// set editor visible
		editorVisible = Boolean.TRUE;
		// Reverting first drops any unsaved edits left in the shared context, such as an earlier
		// new message that was never saved.
		ec().revert();		
		aMessageToEdit = new Message();
		ec().insertObject(aMessageToEdit);
		// Related objects are first brought into ec() as local instances, because enterprise
		// objects can only be related within one editing context.
		aMessageToEdit.addObjectToBothSidesOfRelationshipWithKey(MDSUtils.localInstanceOfObject(ec(),currentTech()),"creator");
		aMessageToEdit.addObjectToBothSidesOfRelationshipWithKey(MDSUtils.localInstanceOfObject(ec(),subscriber),"subscriber");
		return null;
	}	
	
	public WOComponent deleteMessage() {
		// mark the message as deleted
		aMessage.setDeleted(new Integer(1));
		ec().saveChanges();
		updateMessageList();
		return null;
	}
	
	
}
// end class
