/*
 * Renders a reusable panel for picking items from a bound list into a bound selections array, and
 * saves the result through an editing context. Values come from bindings read on demand, because
 * synchronizesVariablesWithBindings returns false. Only the editing context, the dialog message
 * object and the list are cached in fields. On the first render, signalled by the isFirstView
 * binding, the cached editing context is dropped so the next ec() call re-reads its binding.
 * Actions toggle showEditor, change the selections binding, and then save or revert through ec(),
 * reporting results through the dialog message object.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.util.DisplayGroupItemHandler;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class CheckboxMatrixPanel extends ERXComponent {

    // ===========================================================
    // Class-level constants
    // ===========================================================
    /** Log4j Logger - class-level cache of this class's Logger instance. */
    protected static Logger _logger = LoggerUtils.getLogger(CheckboxMatrixPanel.class);
    
    /**
     * When true, saveAction and deleteAction commit only this editing context with saveChanges.
     * When false, both pass it to MDSDatabaseUtils.saveChangesToDatabase instead.
     */
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = false;
    /**
     * When true, ec() wraps the bound or session-default context in a new one from
     * MDSEditingContext.newEditingContext. With the current false value the resolved context is
     * used directly.
     */
    private static boolean _USE_NESTED_EC = false;
    
    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    
    /**
     * Read by _isFirstView and written back by appendToResponse, so the parent should bind it to a
     * settable value.
     */
    private static final String _IS_FIRST_VIEW_KEY = "isFirstView";
    private static final String _ITEM_KEY = "item";
    private static final String _DISPLAY_STRING_KEY = "displayString";
    private static final String _LIST_KEY = "list";
    private static final String _SELECTIONS_KEY = "selections";
    private static final String _DISPLAY_GROUP_ITEM_HANDLER_KEY = "displayGroupItemHandler";
    
    // ===========================================================
    // Instance-level methods 
    // ===========================================================
    /** Sole constructor - calls super constructor. */
    public CheckboxMatrixPanel(WOContext context) {
        super(context);
    }

    /**
     * Returning false stops automatic push and pull of bindings, so each accessor below reads or
     * writes its binding explicitly.
     */
    @Override
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }


    /**
     * Resets the editing context, if this is the component's first render.
     * This ensures there are no stale object references.
     */
    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        
        // The first-view check and the _ec reset must run before super.appendToResponse, so that
        // template calls to ec() during this render rebuild the context from the current binding.
        if (_isFirstView()) {
            // Set the value of the "isFirstView" binding to false
            if (canSetValueForBinding(_IS_FIRST_VIEW_KEY)) {
                // Writing FALSE back stops the parent's value from triggering a reset on later
                // renders. If the binding can't be set and isn't already FALSE, each render counts
                // as a first view again.
                setValueForBinding(Boolean.FALSE, _IS_FIRST_VIEW_KEY);
            }
            _onFirstView();
        }
        
        // Reset before rows are rendered, so each response's row coloring starts from the same
        // initial state.
        rowColorGenerator.reset();
        
        // Clear cached _list value (in case binding value has changed)
        _list = null;
        
        super.appendToResponse(aResponse, aContext);
    }
    
    
    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
        
    }
    

    // ===================================================================
    // ec
    // ===================================================================
    private EOEditingContext _ec = null;
    
    /**
     * Resolves lazily: the 'ec' binding if present, otherwise the session's default editing
     * context, optionally wrapped as a nested context. The result stays cached in _ec until
     * _onFirstView clears it.
     */
    public EOEditingContext ec() {
        
        if (_ec == null) {
            _ec = (EOEditingContext)valueForBinding(_EC_KEY);
            if (_ec == null) {
                _logger.debug("ReportScheduleEditor: No '"+_EC_KEY+"' binding provided; using session-default editing context.");
                _ec = session().defaultEditingContext();
            }
            
            if (_USE_NESTED_EC) {
                _ec = MDSEditingContext.newEditingContext(_ec);
            }
            
        }
        
        return _ec;
    }
    
    
    // ===================================================================
    // dialogMessageObject
    // ===================================================================
    DialogMessage _dialogMessageObjectCache = null;
    
    /**
     * Uses the parent's bound DialogMessage when one is provided, so messages appear in the
     * caller's dialog; otherwise it creates one owned by this component. The cache is never
     * cleared, so a binding supplied later is not picked up.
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
    
    
    // ===================================================================
    // item
    // ===================================================================
    public Object item() {
        return valueForBinding(_ITEM_KEY);
    }
    
    public void setItem(Object value) {
        setValueForBinding(value, _ITEM_KEY);
    }
 
    
    // ===================================================================
    // displayString
    // ===================================================================
    public Object displayString() {
        // Null becomes an empty string and anything else its toString(), so callers can safely
        // call toString() on the result.
        Object value = valueForBinding(_DISPLAY_STRING_KEY);
        
        if (value == null) {
            value = "";
        } else {
            value = value.toString();
        }
        
        return value;
    }
    
    
    // ===================================================================
    // list
    // ===================================================================
    private NSArray _list = null;
    
    /**
     * Cached only within a render, because appendToResponse clears _list before rendering and a
     * changed binding value is then seen on the next response.
     */
    public NSArray list() {
        if (_list == null) {
            _list = (NSArray)valueForBinding(_LIST_KEY);
        }
        
        return _list;
    }
 
    
    // ===================================================================
    // selections
    // ===================================================================
    public NSMutableArray selections() {
        return (NSMutableArray)valueForBinding(_SELECTIONS_KEY);
    }
    
    /**
     * Adds the incoming objects to a mutable clone of the current selections rather than replacing
     * them, then writes the merged array back. For current [a] and value [b, c] the binding
     * becomes [a, b, c]. Duplicates are not filtered, and the selections binding must already be
     * non-null.
     */
    public void setSelections(NSMutableArray value) {
        NSMutableArray totalSelections = selections().mutableClone();
        totalSelections.addObjectsFromArray(value);
        
        setValueForBinding(totalSelections, _SELECTIONS_KEY);
    }
     
    
    // ===================================================================
    // showEditor
    // ===================================================================
    public boolean showEditor;
    
    
    // ===================================================================
    // displayGroupItemHandler
    // ===================================================================
    public DisplayGroupItemHandler displayGroupItemHandler() {
        return (DisplayGroupItemHandler)valueForBinding(_DISPLAY_GROUP_ITEM_HANDLER_KEY);
    }
    
    
    // ===================================================================
    // rowColorGenerator
    // ===================================================================
    public RowColorGenerator rowColorGenerator = new RowColorGenerator();
    
    
    // ===================================================================
    // unselectedList
    // ===================================================================
    public NSArray unselectedList() {
        // Recomputed on every call from the current list and selections bindings; nothing is
        // cached here.
        return MDSUtils.eoArrayByRemovingEoArray(list(), selections());
    }
    
    
    // ===================================================================
    // saveAction
    // ===================================================================
    public WOComponent saveAction() {
        // msg ends up holding either the success text or the error text, and is shown through the
        // dialog message object after the try block either way.
        String msg = "";
        
        try {
            // Get the editing context to save its changes
            if (_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
                ec().saveChanges();
            } else {
                MDSDatabaseUtils.saveChangesToDatabase(ec());
            }
            
            // Hide the editor
            showEditor = false;
            
            // Reached only when the save did not throw; on failure showEditor keeps its previous
            // value.
            msg = "Changes have been saved.";
        } catch (Exception e) {
            msg = "An error occurred while attempting to save changes: "+
                    MDSUtils.beautifiedMessageForThrowable(e);

            _logger.error("ReportScheduleEditor: " + msg, e);

            // If anything goes wrong, revert changes in the current editing context
            // in order to leave the editing context in a consistent state.
            try {
                // A failure of the revert itself is logged separately and swallowed, so msg still
                // reports the original save error.
                ec().revert();
            } catch (Exception e2) {
                _logger.error("ReportScheduleEditor: An error occurred while attempting to revert editing " +
                               "context after save failure: " + MDSUtils.beautifiedMessageForThrowable(e2), e2);
            }
        }
        
        dialogMessageObject().displayInfoMessage(msg);
        
        return null;
    }
    
    
    // ===================================================================
    // addAction
    // ===================================================================
    public WOComponent addAction() {
        // Only shows the editor; nothing in the editing context changes until saveAction or
        // cancelAction runs.
        showEditor = true;
        return null;
    }
    
    
    // ===================================================================
    // onClickBeforeDeleteMessage
    // ===================================================================
    public String onClickBeforeDeleteMessage() {
        // Builds an inline JavaScript confirm() call for the delete link. The display string is
        // escaped first because it sits inside a single-quoted script string.
        return "confirm('Really remove \"" +
               MDSUtils.escapeJavaScriptText(displayString().toString()) +
               "\" from the list?')";
    }
    
    
    // ===================================================================
    // deleteConfirmationMessage
    // ===================================================================
    public String deleteConfirmationMessage() {
        // Same text as onClickBeforeDeleteMessage without the confirm() wrapper, still escaped for
        // JavaScript.
        return "Really remove \"" +
               MDSUtils.escapeJavaScriptText(displayString().toString()) +
               "\" from the list?";
    }
    
    
    // ===================================================================
    // deleteAction
    // ===================================================================
    public WOComponent deleteAction() {
        // Copies the current selections into a fresh array so the bound array itself is not
        // mutated. It then removes the current item and sets the copy back through the binding
        // before saving.
        NSMutableArray selections = new NSMutableArray();
        selections.addObjectsFromArray(selections());
        
        selections.removeObject(item());
        
        setValueForBinding(selections, _SELECTIONS_KEY);
        
        // On failure the error is logged and shown. The editing context is not reverted, and the
        // selections binding keeps the item removed.
        try {
            if (_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
                ec().saveChanges();
            } else {
                MDSDatabaseUtils.saveChangesToDatabase(ec());
            }
            return null;
        } catch (Exception ex) {
            _logger.error("Error while deleting problem type: "+ex);
            dialogMessageObject().displayErrorMessage("Error: "+ex);
            return null;
        }
        
    }
    
    
    // ===================================================================
    // cancelAction
    // ===================================================================
    public WOComponent cancelAction() {
        // Hides the editor and discards all unsaved changes in the current editing context, not
        // only this panel's.
        showEditor = false;
        ec().revert();
        return null;
    }
    
    
    // ===========================================================
    // First-view handling 
    // (driven by the 'isFirstView' binding; anything but FALSE counts as a first view)
    // ===========================================================   
    private boolean _isFirstView() {
        // An unbound key returns null, which is not Boolean.FALSE, so the panel resets on every
        // render unless the parent binds a settable value.
        return !Boolean.FALSE.equals(valueForBinding(_IS_FIRST_VIEW_KEY));
    }
    
    /**
     * Clearing _ec forces ec() to re-read the binding, and to rebuild a nested context if that is
     * enabled, during this render.
     */
    private void _onFirstView() {
        // Reset the editing context
        _ec = null;
    }
    
}
