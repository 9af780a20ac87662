/*
 * An editor page component that works in its own editing context, built on the bound or session
 * context, and reports save results through a dialog message. ec() builds that context lazily and
 * caches it. saveAction commits it, optionally saving up through each parent editing context, and
 * reverts when the save fails; cancelAction reverts. When the "isFirstView" binding is true at
 * render time, the binding is cleared and the cached context dropped, so the next ec() call builds
 * a fresh one from the current binding.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStore;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class LdapConnectionEditor extends ERXComponent {
	protected static Logger _logger = LoggerUtils.getLogger(LdapConnectionEditor.class);
	
	/**
	 * When true, saveAction saves only the component's own context and leaves its parents unsaved;
	 * the field is static and not final, so one value applies to every instance.
	 */
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
	
	private static final String _EC_KEY = "ec";
	private	static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
	private	static final String _IS_FIRST_VIEW_KEY = "isFirstView";
	
  private WOComponent _drawerComponent;
	
	public LdapConnectionEditor(WOContext context) {
    super(context);
  }

  /**
   * Returning false turns off automatic two-way binding sync, so bindings are read and written
   * only through explicit valueForBinding and setValueForBinding calls.
   */
  public boolean synchronizesVariablesWithBindings() {
    return false;
  }
  
  /**
   * The TestComponent is created on first access and then reused for the life of this component
   * instance.
   */
  public WOComponent drawerComponent() {
    if (_drawerComponent == null) {
      _drawerComponent = new TestComponent(context());
    }
    return _drawerComponent;
  }
  
  
  /***********************************************************************************
   *
   * High Level Stuff
   * 
   ***********************************************************************************
   */

   public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    // Boolean.TRUE.equals treats an unbound, null or non-Boolean value as false, so the reset only
    // runs on an explicit true.
    if (Boolean.TRUE.equals(valueForBinding(_IS_FIRST_VIEW_KEY))) {
      // Writing false back makes the reset happen once per view; without it, every render would
      // drop the cached context and abandon edits made in it.
      setValueForBinding(false, _IS_FIRST_VIEW_KEY);
      _onFirstView();
    }
    super.appendToResponse(aResponse, aContext);
  }
  
  public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
    super.takeValuesFromRequest(aRequest, aContext);
  }
  

  /***********************************************************************************
   *
   * Support
   * 
   ***********************************************************************************
   */
  
  private EOEditingContext _ecCache = null;
  /**
   * The context from the binding, or the session default when unbound, is passed to
   * MDSEditingContext.newEditingContext, and the result is what saveAction saves and then walks
   * upward from through parentObjectStore.
   */
  public EOEditingContext ec() {
    if (_ecCache == null) {
      _ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
      if (_ecCache == null) {
        _logger.debug("LdapConnectionEditor: No 'ec' binding provided; using session-default editing context.");
        _ecCache = session().defaultEditingContext();
      }
      _ecCache = MDSEditingContext.newEditingContext(_ecCache);
    }
    return _ecCache;
  }
  
  
  DialogMessage _dialogMessageObjectCache = null;
  /**
   * A bound DialogMessage lets the enclosing page show this component's messages; otherwise a
   * private one tied to this component is created once and cached.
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


  
  /***********************************************************************************
   *
   * Action Methods
   * 
   ***********************************************************************************
   */

  public String selectedTabName;
	public int selectedTabIndex;
	public boolean switchedTabs;
	
	public WOComponent switchedTabsAction() {
    switchedTabs = true;
		return null;
	}
	
	public WOComponent updatePanelLayout() {
    return null;
  }
	
	
  public WOComponent saveAction() {
    String msg = "";
    try {
      ec().saveChanges();
      if (!_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
        EOEditingContext ec = ec();
        EOObjectStore parentObjectStore;
        // Each parent is saved after its child, so the child's changes have already been pushed
        // into it; the loop stops at the first parent store that is not an EOEditingContext.
        while ((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext) {
          ec = (EOEditingContext) parentObjectStore;
          ec.saveChanges();
        }
      }
      msg = "Changes have been saved.";
    } catch (Exception e) {
      msg = "An error occurred while attempting to save changes: " +
            MDSUtils.beautifiedMessageForThrowable(e);
      _logger.error("LdapConnectionEditor: " + msg, e);
      try {
        // Reverting drops the failed edits from this context; a failure here is only logged, so
        // the error message below is still shown.
        ec().revert();
      } catch (Exception e2) {
        _logger.error("LdapConnectionEditor: An error occurred while attempting to revert editing context after save failure: " +
                      MDSUtils.beautifiedMessageForThrowable(e2),
                      e2);
      }
    }
    // The info display is used for both the success text and the error text built above.
    dialogMessageObject().displayInfoMessage(msg);
    return null;
  }
	
	
	
	public WOComponent cancelAction() {
	  ec().revert();
		return null;
	}
	
	
  
  /***********************************************************************************
   *
   * Private Helpers
   * 
   ***********************************************************************************
   */

  private void _onFirstView() {
    // Re-evaluate this binding with each new view
    _ecCache = null;
  }

}
