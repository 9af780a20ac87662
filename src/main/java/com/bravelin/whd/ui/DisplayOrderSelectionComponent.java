/*
 * Renders a bound list so items can be put in display order, and saves or reverts the editing
 * context that holds those items. Before each render, appendToResponse clears the cached binding
 * values and builds a fresh DisplayOrderHandler from the list, the order attribute name and the
 * current item, then refreshes its ordering. The accessors read their bindings on demand and cache
 * the result until the next render. When no editing context is bound, the session's default one is
 * used, and when no dialog message is bound, a new DialogMessage is created. saveAction reports
 * its outcome through that dialog message, and cancelAction discards pending changes.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.DisplayOrderHandler;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStore;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSKeyValueCoding;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class DisplayOrderSelectionComponent extends ERXComponent {

    protected static Logger _logger = LoggerUtils.getLogger(DisplayOrderSelectionComponent.class);

    /**
     * While true, saveAction saves only ec(); when false it also saves each parent editing context
     * up the chain.
     */
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    private static final String _ORDER_ATTRIBUTE_NAME_KEY = "orderAttributeName";
    private static final String _CURRENT_ITEM_KEY = "currentItem";
    private static final String _LIST_KEY = "list";

    public DisplayOrderSelectionComponent(WOContext context) {
        super(context);
    }

    /**
     * Returning false turns off automatic binding synchronisation, so each value is pulled with
     * valueForBinding inside the accessors below.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    /**
     * Clears the cached bindings and rebuilds the ordering handler before rendering
     */
    public void appendToResponse(WOResponse aResponse,WOContext aContext){
        // Clearing the caches makes the accessors re-read their bindings for this render, so
        // values cached in an earlier request are not reused; the dialog message cache is not
        // cleared here.
        _ecCache = null;
        _list = null;
        _orderAttributeName = null;
        _currentItem = null;

        // The handler is built after the caches are cleared and before super renders the template,
        // so the page sees an ordering built from the current binding values.
        handler = new DisplayOrderHandler(this.list(), this.orderAttributeName(), this.currentItem());
        handler.refreshOrdering();

        super.appendToResponse(aResponse, aContext);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext){
        _logger.debug("In DisplayOrderSelectionComponent.takeValuesFromRequest()...");
        super.takeValuesFromRequest(aRequest, aContext);
    }

    private EOEditingContext _ecCache = null;
    /**
     * The bound context is cached on first use; an unbound or null binding falls back to the
     * session's default editing context, so this never returns null while a session exists.
     */
    public EOEditingContext ec() {
        if (_ecCache == null) {
            _ecCache = (EOEditingContext)this.valueForBinding(_EC_KEY);
            if (_ecCache == null) {
                _logger.debug("DisplayOrderSelectionComponent: No '" + _EC_KEY + "' binding provided; using session-default editing context.");
                _ecCache = session().defaultEditingContext();
            }
        }
        return _ecCache;
    }

    //
    // DialogMessage object binding; a new one is created when not bound
    //
    DialogMessage _dialogMessageObjectCache = null;
    /**
     * Because this cache survives appendToResponse, a DialogMessage created here for an unbound
     * component is reused on later renders.
     */
    public DialogMessage dialogMessageObject(){
        if (_dialogMessageObjectCache == null) {
            _dialogMessageObjectCache =
                (DialogMessage)this.valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            if (_dialogMessageObjectCache == null) {
                _dialogMessageObjectCache = new DialogMessage(this);
            }
        }

        return _dialogMessageObjectCache;
    }

    //
    // Order attribute name binding
    //
    private String _orderAttributeName = null;
    public String orderAttributeName(){
        // A binding that yields null leaves the cache null, so the binding is read again on every
        // call until it returns a value.
        if (_orderAttributeName == null){
            _orderAttributeName = (String)this.valueForBinding(_ORDER_ATTRIBUTE_NAME_KEY);
        }
        return _orderAttributeName;
    }

    private NSArray _list = null;
    public NSArray list(){
        if (_list == null){
            _list = (NSArray)this.valueForBinding(_LIST_KEY);
        }
        return _list;
    }

    private NSKeyValueCoding _currentItem = null;
    public NSKeyValueCoding currentItem(){
        if (_currentItem == null){
            _currentItem = (NSKeyValueCoding)this.valueForBinding(_CURRENT_ITEM_KEY);
        }
        return _currentItem;
    }

    public Number anOrder;

    /**
     * Replaced on every appendToResponse; null until the first render.
     */
    public DisplayOrderHandler handler;


    /**
     * Returns null, so the current page is shown again with the save result message.
     */
    public WOComponent saveAction() {

        String msg = "";

        try {
            this.ec().saveChanges();

            // Optionally push the changes up through the parent editing contexts
            if (!_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
                EOEditingContext ec = this.ec();
                EOObjectStore parentObjectStore;
                // Climbs while the parent store is itself an editing context, saving each one;
                // with a child of a child of the default context, two more saves follow the first.
                while (((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext)) {
                    ec = (EOEditingContext)parentObjectStore;
                    ec.saveChanges();
                }
            }


            msg = "Changes have been saved.";
        } catch (Exception e) {
            msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e);
            _logger.error("DisplayOrderSelectionComponent: " + msg, e);

            // Revert ec
            try {
                // The revert has its own try so that a failing revert is only logged and the save
                // error message is still shown.
                this.ec().revert();
            } catch (Exception e2) {
                _logger.error("DisplayOrderSelectionComponent: An error occurred while attempting to revert editing context after save failure: " + MDSUtils.beautifiedMessageForThrowable(e2), e2);
            }
        }

        // Runs on both success and failure, with msg set by whichever branch ran.
        this.dialogMessageObject().displayInfoMessage(msg);
        
        return null;
    }

    public WOComponent cancelAction() {

        // Discards unsaved changes in ec() only; unlike saveAction, any exception from revert is
        // not caught here.
        this.ec().revert();
        return null;
    }

}//end DisplayOrderSelectionComponent.java
