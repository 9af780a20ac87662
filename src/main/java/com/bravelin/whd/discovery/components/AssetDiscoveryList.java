/*
 * Lists the session's discovery connections in a private editing context and hosts an overlay
 * editor for one of them. Connections are copied into that context and shown through a display
 * group sorted by name, 20 per batch, which stays cached until performRefresh. Actions save or
 * revert the context, revalidate connection status, open sync pages and create new connections.
 * The showEditor, isEditMode and isFirstEditorView fields steer the overlay: opening an item
 * selects it in the display group, and the callbacks save, revert or close.
 */
package com.bravelin.whd.discovery.components;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.DiscoveryConnection;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.ui.SyncWithDiscovery;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class AssetDiscoveryList extends ERXComponent
{    
	private static Logger _logger = LoggerUtils.getLogger(AssetDiscoveryList.class);
	
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY=true;
	
	private static final String _EC_KEY = "ec";
	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
	private static final String _PREFERENCE_KEY = "aPreference";
	
    public AssetDiscoveryList(WOContext context)
    {
        super(context);
        
        showEditor = false;
    }
    
    /**
     * Returning false turns off automatic binding sync, so bindings are read only by explicit
     * valueForBinding calls such as those in dialogMessageObject() and preference().
     */
    public boolean synchronizesVariablesWithBindings()
    { return false; }
    
    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) 
    {
    	// Connections and preference are refetched every render, but the display group keeps its
    	// own array until performRefresh() drops it.
    	_activeDiscoveryConnections = null;
    	_preference = null;
    	// Resetting the generator makes row colours start from the same point on every render.
    	rowColorGenerator.reset();
    	super.appendToResponse(aResponse, aContext);
    }
    
    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) 
    {
        super.takeValuesFromRequest(aRequest, aContext);
    }
    
    private EOEditingContext _ecCache = null; 
    public EOEditingContext ec()
    {
    	// One editing context is created per component instance and reused for all of its
    	// connections and saves.
    	if (_ecCache == null)
    	{    		
    		_ecCache = MDSEditingContext.newEditingContext("assetDiscoveryEc");
    	}
    	
    	return _ecCache;
    }
    
    DialogMessage _dialogMessageObjectCache = null;
    
    public String selectedTabName;
    public Number selectedTabIndex;
    
    public DialogMessage dialogMessageObject()
    {
    	if (_dialogMessageObjectCache == null)
    	{
    		// A bound DialogMessage is shared with the parent; without one, a private instance is
    		// created and kept.
    		_dialogMessageObjectCache = 
    			(DialogMessage) valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
    		
    		if (_dialogMessageObjectCache == null)
    		{
    			_dialogMessageObjectCache = new DialogMessage(this);
    		}
    	}
    	
    	return _dialogMessageObjectCache;
    }

    private Preference _preference;
    public Preference preference()
    {
    	if (_preference == null)
    	{
    		// The bound preference wins; the session's preference is the fallback.
    		_preference = (Preference) valueForBinding(_PREFERENCE_KEY);
    		
    		if (_preference == null)
    		{
    			_preference = ((Session)session()).aPreference();
    		}
    	}
    	
    	return _preference;
    }
    
	public RowColorGenerator rowColorGenerator = new RowColorGenerator();
    
    public boolean showEditor;
    
    public boolean showSyncAll()
    { return activeDiscoveryConnections().count() > 1; }
    
    private NSArray _activeDiscoveryConnections = null;
    public NSArray activeDiscoveryConnections()
    {
    	if (_activeDiscoveryConnections == null)
    	{
    		// Copies the session's connection array into this component's editing context, so
    		// edits stay there until saved.
    		_activeDiscoveryConnections =
    			MDSUtils.localInstancesOfObjects(
    				ec(), 
    				((Session)session()).discoveryConnectionArray());
    	}
    	return _activeDiscoveryConnections;
    }
    
    private WODisplayGroup _listDG = null;
    public WODisplayGroup listDG()
    {
    	if (_listDG == null)
    	{
    		NSArray activeDiscoveryConnections = activeDiscoveryConnections();
    		_listDG = new WODisplayGroup();
    		_listDG.setObjectArray(activeDiscoveryConnections);
    		_listDG.setSortOrderings(
    				new NSArray(
    					new EOSortOrdering("name", EOSortOrdering.CompareAscending)
    					));
    		_listDG.setNumberOfObjectsPerBatch(20);        		
    	}
    	
    	return _listDG;
    }
    
    public void performRefresh()
    {
    	_logger.debug("Clearing listDG cache...");
    	_listDG = null;
    }
    
    public String totalStatusIcon()
    {
    	boolean allOkay = true;
    	
    	// The first connection without SUCCESS status gives the red icon; an empty list keeps the
    	// green one.
    	for (DiscoveryConnection aDiscoveryConnection: (NSArray<DiscoveryConnection>)
    		listDG().allObjects())
    	{
    		if (!DiscoveryConnection.SUCCESS.equals(aDiscoveryConnection.connectionStatus()))
    		{
    			allOkay = false;
    			break;
    		}
    	}
    	
    	String icon = 
    		allOkay ?
    			"/helpdesk/status_green.gif" :
    			"/helpdesk/status_red.gif";
    	
    	return icon;
    }
    
    
    public WOComponent updatePanelLayout()
    {
    	return null;
    }  
    
    public WOComponent saveAction()
    {
    	return saveAction("Changes have been saved.");
    }
    
    public WOComponent saveAction(String msg)
    {
    	try 
    	{
    		_logger.debug("AssetDiscoveryList.saveAction(): Saving changes to ec " + ec());
    		ec().saveChanges();
    		// The extra database-level save runs only when the flag is false.
    		if (_SAVE_CHANGES_TO_CURRENT_EC_ONLY != true)
    		{
    			MDSDatabaseUtils.saveChangesToDatabase(ec());
    		}
    	}
    	catch (Exception e)
    	{
    		// On failure the success text is replaced by the error, the context is reverted, and
    		// the message is still shown through displayInfoMessage.
    		msg = "An error occurred while attempting to save changes: " +
    			MDSUtils.beautifiedMessageForThrowable(e);
    		_logger.error("AssetDiscoveryList: " + msg, e);
    		
    		try
    		{
    			ec().revert();
    		}
    		catch (Exception e2)
    		{
    			_logger.error("AssetDiscoveryList: An error occurred while attempting " +
    					"to revert editing context after save failure: " +
    					MDSUtils.beautifiedMessageForThrowable(e2), e2);
    		}
    	}
    	
    	dialogMessageObject().displayInfoMessage(msg);
    	
    	return null;
    }
    
    public WOComponent refreshAllStatus()
    {
    	// Validation updates each connection's status; the single save afterwards stores all of
    	// them, and its exceptions are not caught here.
    	for (DiscoveryConnection aConnection: (NSArray<DiscoveryConnection>)
    		listDG().allObjects())
    	{
    		aConnection.validateConnectionAndReturnFailureMessage();
    	}
    	
    	ec().saveChanges();
    	
    	return null;
    }

    public WOComponent refreshStatus()
    {
    	aDiscoveryConnection.validateConnectionAndReturnFailureMessage();
    	ec().saveChanges();
    	
    	return null;
    }
    
    public WOComponent cancelAction()
    {
    	ec().revert();
    	return null;
    }
    
    public boolean isFirstEditorView = true;
    
    public DiscoveryConnection aDiscoveryConnection;
    
    public WOComponent edit()
    {
        // Opens the overlay in view mode on the clicked row; the first-view flag lets the editor
        // clear its caches.
        listDG().setSelectedObject(aDiscoveryConnection);
        
    	setIsEditMode(false);
    	showEditor = true;
    	isFirstEditorView = true;
    	return null;
    }
    
    //< START - Managing just overlay editing popup
    private boolean _isEditMode;
    public void setIsEditMode(boolean value)
    { _isEditMode = value; }
    public boolean isEditMode()
    { return _isEditMode; }
    
    
    public WOComponent saveCallback()
    { 
    	// Keeps the overlay open after saving so the result can be seen in the editor.
    	saveAction();
    	
    	showEditor = true;
    	return null;
    }
    
    public WOComponent cancelCallback()
    { 
    	// Reverting discards every unsaved change in the shared context, not only those of the
    	// current connection.
    	cancelAction();
    	
    	showEditor = false;
    	return null;
    }
    
    public WOComponent deleteCallback()
    { 
    	// Saves whatever deletion the editor recorded and closes the overlay.
    	saveAction("The Discovery Connection was successfully deleted.");
    	
    	showEditor = false;
    	return null;
    }
    //> END - Managing just overlay editing popup
    
    public String syncNowConfirmMessage()
    {
    	return "Really sync assets with " + 
    		aDiscoveryConnection.displayName() + " now?";
    }
    
    public String syncAllNowConfirmMessage()
    {
    	return "Really sync assets with ALL discovery connections now?";
    }
    
    public WOComponent syncAll()
    {
    	SyncWithDiscovery syncPage =
            (SyncWithDiscovery) pageWithName(SyncWithDiscovery.class.getSimpleName());
        
        syncPage.setCallingComponent(this);
        syncPage.setDialogMessage(dialogMessageObject());
        
        // A null connection asks the sync page to sync every connection, and it returns to this
        // component.
        syncPage.setDiscoveryConnection(null); //all
        
        return syncPage; 
    }  
    
    public WOComponent sync()
    {
        SyncWithDiscovery syncPage =
            (SyncWithDiscovery) pageWithName(SyncWithDiscovery.class.getSimpleName());
        // Unlike syncAll, the single-connection sync page returns to the parent component.
        syncPage.setCallingComponent(parent());
        syncPage.setDialogMessage(dialogMessageObject());
        
        syncPage.setDiscoveryConnection(aDiscoveryConnection);
        
        return syncPage;        
    }

    public WOComponent newDiscoveryConnection()
    {
    	DiscoveryConnection newConnection =
    		(DiscoveryConnection) EOUtilities.createAndInsertInstance(ec(),
    			"DiscoveryConnection");
    	
    	// Both the subscriber relationship and its id are set, and the deleted flag starts at 0.
    	newConnection.setSubscriber(_subscriber());
    	newConnection.setSubscriberId(_subscriber().id());
    	newConnection.setDeleted(new Integer(0));
    	
    	_logger.debug("AssetDiscoveryList.newDiscoveryConnection: newConnection ec = " +
    			newConnection.editingContext());
    	
    	// Inserting at the current count appends the new connection to the end of the display
    	// group before selecting it.
    	listDG().insertObjectAtIndex(newConnection, listDG().allObjects().count());
    	listDG().setSelectedObject(newConnection);
    	
    	// A new connection opens straight in edit mode.
    	setIsEditMode(true);
    	showEditor = true;
    	isFirstEditorView = true;
        
        return null;
    }
    
    private Subscriber _subscriber()
    { return preference().subscriber(); }
}
