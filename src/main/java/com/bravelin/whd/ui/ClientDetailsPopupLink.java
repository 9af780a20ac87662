/*
 * Link component that opens ClientDetailsPopup. openDetailPopup reads this component's bindings
 * and hides the list views of the two preceding request contexts in the session. It then copies
 * the detail item, parent object, target type, reservable flag and dialog message object straight
 * into the new page's fields. Edit mode starts on and firstView is set, so the popup refreshes on
 * its first render. hasContent reports whether the link wraps any non-empty content.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.eocontrol.EOEnterpriseObject;

import org.apache.log4j.Logger;

public class ClientDetailsPopupLink
	extends MDSContentWrappingComponent

// ----------------------------------------------------------------------------------

{
	
  private Logger _logger = LoggerUtils.getLogger(ClientDetailsPopupLink.class);

	// Bindings
	//
	public EOEnterpriseObject detailItem;	// optional
	/**
	 * Owned by this link and handed to the popup, so the object selected here decides which object
	 * the popup shows.
	 */
	public WODisplayGroup detailItemDG = new WODisplayGroup();
	public boolean isNewItem;			// optional
	public boolean editingNew;			// optional
	public EOEnterpriseObject parentObject;
	public int targetType;
	public final static int CLIENT_TARGET = 1;
	public final static int ASSET_TARGET = 2;
	public int popupWidth;
	private static final String _PARENT_OBJECT_KEY = "parentObject";
	private static final String _TARGET_TYPE_KEY = "targetType";
	private static final String _DETAIL_ITEM_KEY = "detailItem";
	private static final String _FORCE_ASSETS_TO_BE_RESERVABLE_KEY = "forceAssetsToBeReservable";
	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";

  
 ///////////////////////////////////  Constructor  //////////////////////////////////////

	public ClientDetailsPopupLink(WOContext context) {
		super(context);
	}

 
//////////////////////////		Overrides		/////////////////////////////////
	
	// Overrides method in WOComponent
	public boolean synchronizesVariablesWithBindings() {return false;}
	
	
 ///////////////////////////////  Action Methods  ///////////////////////////////////

  
  // This action method returns a new component with certain bindings instantiated
  // for later use when the component is displayed.
  public WOComponent openDetailPopup() {
    
      //// Hide the lists of the two previous contexts.
    int currentContextId = Integer.parseInt(context().contextID());
	// Context ids are parsed as integers; with a current id of 12, the lists for contexts 11 and
	// 10 are hidden.
	_logger.debug("ClientDetailsPopupLink.openDetailPopup(): Setting previous context " + 
		(currentContextId-1) + " listVisible to false...");
    ((Session)session()).setIsListVisibleForContextId(false,Integer.toString(currentContextId-1));
    ((Session)session()).setIsListVisibleForContextId(false,Integer.toString(currentContextId-2));
  	ClientDetailsPopup nextPage = 
	    (ClientDetailsPopup)pageWithName("ClientDetailsPopup");
   
	  // Initialize bindings on the newly allocated component
	  detailItemDG.setSelectedObject(detailItem());
	  // The selection is set on the shared display group just before it is passed on, so a null
	  // detailItem binding leaves nothing selected.
	  nextPage.detailItemDG = detailItemDG;
   	nextPage.parentObject = parentObject();
  	nextPage.targetType = targetType().intValue();
	  nextPage.editMode = true;
	  nextPage.firstView = true;
    nextPage.forceAssetsToBeReservable = forceAssetsToBeReservable();
    nextPage.dialogMessageObject = dialogMessageObject();
		return nextPage;
  	
	}

  
	DialogMessage _dialogMessageObjectCache = null;
  /**
   * The binding is read once; if it is absent, a DialogMessage owned by this component is created.
   * Either way the same object is returned for the component's life and handed to the popup.
   */
  public DialogMessage dialogMessageObject() {
		if (_dialogMessageObjectCache == null) {
			_dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
			if (_dialogMessageObjectCache == null) {
				_dialogMessageObjectCache = new DialogMessage(this);
			}
		}
		return _dialogMessageObjectCache;
	}

	
	// Bindings accessors
	public EOEnterpriseObject detailItem() {
  	return (EOEnterpriseObject)(valueForBinding(_DETAIL_ITEM_KEY));
  }
  
	public EOEnterpriseObject parentObject() {
  	return (EOEnterpriseObject)(valueForBinding(_PARENT_OBJECT_KEY));
  }
	
  public Number targetType() {
  	return (Number)valueForBinding(_TARGET_TYPE_KEY);
  }

  
  public boolean forceAssetsToBeReservable() {
  	boolean forceReservable = booleanValueForBinding(
  		_FORCE_ASSETS_TO_BE_RESERVABLE_KEY);
  	return forceReservable;
  }

  
 ////////////////////////////// Utilities /////////////////////////////////////////
  
  public boolean hasContent() {
  	
    // Starts false, so both unusable content (the caught exception) and empty or null content
    // report no content.
    boolean hasComponentContent = false;
    try {
			String content = componentContentString();
			hasComponentContent = !MDSUtils.isEmptyOrNullString(content);
		}
		catch (ContentNotUsableStringException e) {}
		return hasComponentContent;
		
	}
  

}
