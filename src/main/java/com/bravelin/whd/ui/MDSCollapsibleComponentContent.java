/*
 * Collapsible section whose open or closed state lives in the parent's "condition" binding.
 * actionToggle writes the negated condition back to that binding and returns null, so the current
 * page is shown again. Open and closed labels come from bindings, with "Hide" and "Show" as
 * defaults. The condition and both labels are cached, and the cache is cleared in appendToResponse
 * before super renders, so each render pass reads fresh binding values. An "isFirstView" binding
 * counts as true unless it is Boolean.FALSE; on such a render it is set to FALSE when it can be
 * written, and the first-view hook runs.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/**
 * <b>MDSCollapsibleComponentContent</b> 
 */
public class MDSCollapsibleComponentContent extends ERXComponent {
  
  //------------------------------------------------------------------------------------------
  //  Constants
  //------------------------------------------------------------------------------------------
  private static final String _IS_FIRST_VIEW_KEY = "isFirstView";
  private static final String _CONDITION_KEY = "condition";
  private static final String _CLOSED_LABEL_KEY = "closedLabel";
  private static final String _OPENED_LABEL_KEY = "openedLabel";

  //------------------------------------------------------------------------------------------
  //  Class Attributes
  //------------------------------------------------------------------------------------------
  protected static Logger _logger = LoggerUtils.getLogger(MDSCollapsibleComponentContent.class); 
  
  //------------------------------------------------------------------------------------------
  //  Instances Attributes
  //------------------------------------------------------------------------------------------
  private Boolean _condition;
  private String _openedLabel;
  private String _closedLabel;
  
  //------------------------------------------------------------------------------------------
  //  Constructor
  //------------------------------------------------------------------------------------------
  public MDSCollapsibleComponentContent(WOContext aContext) {
    super(aContext);
  }

  //------------------------------------------------------------------------------------------
  //  Overridden Methods
  //------------------------------------------------------------------------------------------
  @Override
  public boolean synchronizesVariablesWithBindings() {
    // Binding values are fetched by the accessors below, not copied into fields by the framework.
    return false;
  }

  @Override
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    // Process first view behaviors
    if (_isFirstView()) {
      // The flag is written back only if the binding is settable. When it is unbound or cannot be
      // written, _isFirstView() stays true, so this branch runs on every render.
      if (canSetValueForBinding(_IS_FIRST_VIEW_KEY)) {
        setValueForBinding(Boolean.FALSE, _IS_FIRST_VIEW_KEY); 
      }
      // The hook's body is empty, so only the flag write above has an effect.
      _onFirstView();  
    }
    
    // Clear cached objects
    _condition = null;
    // Cleared before super.appendToResponse, so the template's calls during this render re-read
    // the bindings; a toggle done in the previous request is therefore picked up here.
    _openedLabel = null;
    _closedLabel = null;
    
    // Super
    super.appendToResponse(aResponse, aContext);
  }

  @Override
  public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
    super.takeValuesFromRequest(aRequest, aContext);
  }

  //------------------------------------------------------------------------------------------
  //  Properties KVC
  //------------------------------------------------------------------------------------------
  public Boolean condition() {
    if (_condition == null) {
      // Only a non-null value is cached; a non-Boolean binding value fails the cast with a
      // ClassCastException.
      _condition = (Boolean)valueForBinding(_CONDITION_KEY);
    }
    return _condition;
  }

  public String openedLabel() {
    if (_openedLabel == null) {
      _openedLabel = (String)valueForBinding(_OPENED_LABEL_KEY);
      if (_openedLabel == null) {
        // Default when the binding yields null: an unbound openedLabel renders as "Hide".
        _openedLabel = "Hide"; 
      }
    }
    return _openedLabel;
  }
 
  public String closedLabel() {
    if (_closedLabel == null) {
      _closedLabel = (String)valueForBinding(_CLOSED_LABEL_KEY);
      if (_closedLabel == null) {
        // Default when the binding yields null: an unbound closedLabel renders as "Show".
        _closedLabel = "Show"; 
      }
    }
    return _closedLabel;
  }
  
  //------------------------------------------------------------------------------------------
  //  Actions
  //------------------------------------------------------------------------------------------
  public WOComponent actionToggle() {
    // Requires a non-null condition, because a null binding fails on booleanValue(). For example,
    // TRUE is written back as FALSE. The cached _condition keeps the old value until the next
    // appendToResponse clears it.
    setValueForBinding((condition().booleanValue() ? Boolean.FALSE : Boolean.TRUE), _CONDITION_KEY); 
    // Null keeps the current page as the action result.
    return null;
  }
  

  //------------------------------------------------------------------------------------------
  //  Private & Protected 
  //------------------------------------------------------------------------------------------
  private boolean _isFirstView() {
    // A null value (unbound) counts as a first view; only an explicit Boolean.FALSE marks the view
    // as already seen.
    return !Boolean.FALSE.equals(valueForBinding(_IS_FIRST_VIEW_KEY));  
  }

  private void _onFirstView() {
  }

} // End of MDSCollapsibleComponentContent class declaration
