/*
 * Viewer for client messages that edits them in a bound or session-default editing context and
 * reports save results through a bound or self-owned DialogMessage. The editing context is read
 * again from the binding on every render, while the dialog message object is cached for the
 * component's life. saveAction commits, and reverts and logs on failure; cancelAction reverts;
 * hideMessages marks the session's client messages as viewed.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Message;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStore;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class ClientMessageViewer
  extends ERXComponent
// -----------------------------------------------------------------------

{
  protected static Logger _logger = LoggerUtils.getLogger(ClientMessageViewer.class);

  /**
   * Stays true in this class, so saveAction commits only ec() and skips the branch for parent
   * editing contexts.
   */
  private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;


// =================================  Bindings  =======================================

  // ec - optional
  private static final String _EC_KEY = "ec";
  //
  // dialogMessageObject - optional
  private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";

  
// =========================== Instance Variables ====================================

  public Message aMessage;
	
	
// ==============================  Constructor ==========================================

	public ClientMessageViewer(WOContext context) {
		super(context);
	}
	
  
////////////////////////////////  Non-Action Methods  ///////////////////////////////
  
  public boolean synchronizesVariablesWithBindings() {return false;}
  
  
  // overrides WOComponent method
  public void appendToResponse(WOResponse aResponse,WOContext aContext) {
 
    // Clearing the cache on each render makes ec() pick up a changed ec binding on its next call.
    _ecCache = null;
    super.appendToResponse(aResponse,aContext);
    
  }


  // overrides WOComponent method
  public void takeValuesFromRequest(WORequest aRequest,WOContext aContext) {
 
		super.takeValuesFromRequest(aRequest,aContext);
    
  }
  
  
///////////////////////////  Getters & Setters  ///////////////////////////////////

	// If no "ec" binding is specified, the session default editing context
	// will be returned.
	// 
	private EOEditingContext _ecCache = null;
	public EOEditingContext ec() {
		
		if (_ecCache == null) {
			_ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
			if (_ecCache == null) {
				_logger.debug("ClientMessageViewer: No 'ec' binding provided; using session-default editing context.");
				_ecCache = session().defaultEditingContext();
			}
		}
		return _ecCache;
	}
	

	DialogMessage _dialogMessageObjectCache = null;
  public DialogMessage dialogMessageObject() {
		if (_dialogMessageObjectCache == null) {
			// Cached after the first lookup; without a binding, a DialogMessage owned by this
			// component is created.
			_dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
			if (_dialogMessageObjectCache == null) {
				_dialogMessageObjectCache = new DialogMessage(this);
			}
		}
		return _dialogMessageObjectCache;
	}

	
  
///////////////////////////////  Action Methods  ///////////////////////////////////

  
  public WOComponent saveAction() {
  
  	String msg = "";
		try {
			ec().saveChanges();
			if (!_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
				EOEditingContext ec = ec();
				EOObjectStore parentObjectStore;
				while ((parentObjectStore = ec().parentObjectStore()) instanceof EOEditingContext) {
					ec = (EOEditingContext)parentObjectStore;
					ec.saveChanges();
				}
			}
			msg = "Changes have been saved.";
		}
		catch (Exception e) {
			// Failures are logged with the stack trace and ec() is reverted, so unsaved message
			// edits are discarded; a failing revert is only logged.
			msg = "An error occurred while attempting to save changes: " +
				MDSUtils.beautifiedMessageForThrowable(e);
			_logger.error("ClientMessageViewer: " + msg, e);
			try {
				ec().revert();
			}
			catch (Exception e2) {
				_logger.error("ClientMessageViewer: An error occurred " + 
					"while attempting to revert editing context after save failure: " +
					MDSUtils.beautifiedMessageForThrowable(e2), e2);
			}
		}
		// Both the success text and the error text are shown as an info message.
		dialogMessageObject().displayInfoMessage(msg);
  	return null;
  	
  }
  
  
  public WOComponent cancelAction() {
  	// Discards every pending change in ec(), which can be the session default context shared with
  	// other components.
  	ec().revert();
  	return null;
  }
  
  
  /**
   * Only sets the session flag; the messages themselves are not changed or saved.
   */
  public WOComponent hideMessages() {
  	((Session)session()).setClientMessagesViewed(true);
  	return null;
  }
  
  
} // ClientMessageViewer
