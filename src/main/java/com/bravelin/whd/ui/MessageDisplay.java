/*
 * Shows one message to a tech and lets the tech mark it read, close it, or save or revert pending
 * edits. Variable synchronisation is off, so every value is read through valueForBinding. ec()
 * supplies the editing context that all actions save or revert, falling back to the session
 * default when no ec is bound. Each action returns null so the current page renders again, and
 * failures are reported through the bound DialogMessage or one owned by this component.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Message;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStore;
import com.brimemex.foundation.NSArray;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class MessageDisplay extends ERXComponent {
    ////////////////////////////// Constants ///////////////////////////////
    protected static Logger _logger = LoggerUtils.getLogger(MessageDisplay.class);

    /**
     * Because this is true, saveAction saves only the bound context and leaves any parent contexts
     * unsaved.
     */
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

    /** Bindings **/
    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    private static final String _MESSAGE_KEY = "aMessage";
    private static final String _TECH_KEY = "aTech";
    private static final String _UNREAD_TAB_SELECTED_KEY = "unreadTabSelected";
    private static final String _LIST_VIEW_KEY = "listView";

    /**
     * These public fields are not filled from bindings because synchronisation is off. The actions
     * use the aMessage() and aTech() accessors instead.
     */
    public Message aMessage;
    public Tech aTech;
    public NSArray unreadMessages;

    public MessageDisplay(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    ///////////////////////////// Overridden Methods /////////////////////////////
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Clearing the cache makes the ec binding be read again on each render. The dialog,
        // unreadTabSelected and listView caches are not cleared and keep their first values for
        // the life of the component.
        _ecCache = null;
        super.appendToResponse(aResponse, aContext);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }
    //////////////////////////// Binding Accessors ///////////////////////////////
    private EOEditingContext _ecCache = null;
    public EOEditingContext ec() {
        if(_ecCache == null) {
            _ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
            if(_ecCache == null) {
                _logger.debug("MessageDisplay: No 'ec' binding provided; using session-default editing context.");
                _ecCache = session().defaultEditingContext();
            }
        }
        return _ecCache;
    }

    DialogMessage _dialogMessageObjectCache = null;
    /**
     * With no bound dialog object, messages go to a DialogMessage owned by this component rather
     * than to the caller's.
     */
    public DialogMessage dialogMessageObject() {
        if(_dialogMessageObjectCache == null) {
            _dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            if(_dialogMessageObjectCache == null) {
                _dialogMessageObjectCache = new DialogMessage(this);
            }
        }
        return _dialogMessageObjectCache;
    }

    public Message aMessage() { return (Message) valueForBinding(_MESSAGE_KEY); }

    public Tech aTech() { return (Tech) valueForBinding(_TECH_KEY); }

    Boolean _unreadTabSelected = null;
    /**
     * The binding is cached once read. A null binding is read again on every call, because null
     * also means "not cached yet".
     */
    public Boolean unreadTabSelected() {
        if (_unreadTabSelected == null)
            _unreadTabSelected = (Boolean) valueForBinding(_UNREAD_TAB_SELECTED_KEY);

        return _unreadTabSelected;
    }
    public void setUnreadTabSelected(boolean value) { }

    Boolean _listView = null;
    public Boolean listView() {
        if (_listView == null)
            _listView = (Boolean) valueForBinding(_LIST_VIEW_KEY);

        return _listView;
    }

    ///////////////////////////////// Actions //////////////////////////////////
    public WOComponent saveAction() {
        // Success and failure both end in displayInfoMessage. On failure the context is reverted,
        // discarding every unsaved change in it, and an error during the revert is only logged.
        String msg = "";
        try {
            ec().saveChanges();
            if(!_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
                EOEditingContext ec = ec();
                EOObjectStore parentObjectStore;
                while((parentObjectStore = ec().parentObjectStore()) instanceof EOEditingContext) {
                    ec = (EOEditingContext)parentObjectStore;
                    ec.saveChanges();
                }
            }
            msg = "Changes have been saved.";
        } catch (Exception ex) {
            msg = "An error occurred while attempting to save changes: "
                    + MDSUtils.beautifiedMessageForThrowable(ex);
            _logger.error("MessageDisplay: " + msg, ex);

            try {
                ec().revert();
            } catch (Exception ex2) {
                _logger.error("MessageDisplay: An error occurred while attempting to revert editing context after"
                        + " save failure: " + MDSUtils.beautifiedMessageForThrowable(ex2), ex2);
            }
        }

        dialogMessageObject().displayInfoMessage(msg);

        return null;
    }

    public WOComponent cancelAction() {
        // Reverts the whole editing context, not just this message, so any other unsaved edits
        // sharing the context are lost too.
        ec().revert();

        return null;
    }

    /**
     * Adds the message to the tech's closedMessages, updating the inverse side as well, and saves
     * at once.
     */
    public WOComponent closeMessage() {
        // On a failed save, the error is logged and put in the dialog message, and the editing
        // context is reverted.
        aTech().addObjectToBothSidesOfRelationshipWithKey(aMessage(), "closedMessages");
        try {
            ec().saveChanges();
        } catch (Exception ex) {
            String msg = "An error occurred while attempting to save changes: "
                    + MDSUtils.beautifiedMessageForThrowable(ex);
            _logger.error("MessageDisplay: " + msg, ex);
            ec().revert();
            dialogMessageObject().displayInfoMessage(msg);
        }
        return null;
    }

    public WOComponent markRead() {
        // Records the read from the message side by adding the tech to readTechs and its inverse,
        // then saves at once.
        aMessage().addObjectToBothSidesOfRelationshipWithKey(aTech(), "readTechs");
        try {
            ec().saveChanges();
            System.out.println(aMessage().readTechs());
        } catch (Exception ex) {
            String msg = "An error occurred while attempting to save changes: "
                    + MDSUtils.beautifiedMessageForThrowable(ex);
            _logger.error("MessageDisplay: " + msg, ex);
            ec().revert();
            dialogMessageObject().displayInfoMessage(msg);
        }
        return null;
    }
}
