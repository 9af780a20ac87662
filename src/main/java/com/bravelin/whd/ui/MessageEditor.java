/*
 * Edits one bound message: its text, audience, tech groups and deleted flag, saving through the
 * bound or session-default editing context. The audience is stored as three integer flags on the
 * message and exposed as a single number through messageAudience and setMessageAudience.
 * saveAction checks the text, stamps the date, marks the creator as a reader and forces techs-only
 * audience when the current tech lacks public-create permission. It then saves, invalidates the
 * subscriber and sets the updateList binding. Cancel and delete both hide the editor by setting
 * the editorVisible binding to false.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Message;
import com.bravelin.whd.Session;
import com.bravelin.whd.TechGroup;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStore;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class MessageEditor extends ERXComponent {
    ////////////////////////////// Constants ///////////////////////////////
    protected static Logger _logger = LoggerUtils.getLogger(MessageEditor.class);

    /**
     * Being true, saveAction skips the loop that saves parent editing contexts.
     */
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

    /** Bindings **/
    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    private static final String _MESSAGE_OBJECT_KEY = "aMessage";
    private static final String _IS_NEW_KEY = "isNew";
    private static final String _EDITOR_VISIBLE_KEY = "editorVisible";
    private static final String _TECH_GROUP_KEY = "techGroupArray";

    public TechGroup aTechGroup;

    public MessageEditor(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {
        // False means no automatic field sync; every value comes from valueForBinding through the
        // accessors below.
        return false;
    }

    ///////////////////////////// Overridden Methods /////////////////////////////
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Make sure to reset our editing context cache so we don't use
        // a stale context if self is reused for a different context...
        _ecCache = null;
        // isNew is read again on each render, like the ec cache. The techGroupArray and dialog
        // caches are not reset here.
        _isNew = null;

        super.appendToResponse(aResponse, aContext);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }
    //////////////////////////// Binding Accessor Methods ///////////////////////////////
    private EOEditingContext _ecCache = null;
    public EOEditingContext ec() {
        if(_ecCache == null) {
            _ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
            if(_ecCache == null) {
                _logger.debug("MessageEditor: No 'ec' binding provided; using session-default editing context.");
                _ecCache = session().defaultEditingContext();
            }
        }
        return _ecCache;
    }

    DialogMessage _dialogMessageObjectCache = null;
    public DialogMessage dialogMessageObject() {
        if(_dialogMessageObjectCache == null) {
            _dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            if(_dialogMessageObjectCache == null) {
                _dialogMessageObjectCache = new DialogMessage(this);
            }
        }
        return _dialogMessageObjectCache;
    }

    Message _aMessage = null;
    public Message aMessage() {
        // The binding is read again on every call, so each aMessage() use in an action sees the
        // currently bound message.
        _aMessage = (Message) valueForBinding(_MESSAGE_OBJECT_KEY);

        return _aMessage;
    }

    Boolean _isNew = null;
    public Boolean isNew() {
        if (_isNew == null) _isNew = (Boolean) valueForBinding(_IS_NEW_KEY);
        return _isNew;
    }

    NSArray _techGroupArray = null;
    public NSArray techGroupArray() {
        if (_techGroupArray == null)
            _techGroupArray = (NSArray) valueForBinding(_TECH_GROUP_KEY);

        return _techGroupArray;
    }


    /**
     * Each flag counts only when it equals 1: techs adds 1, clients adds 2, public adds 1.
     * Example: techs and clients gives 3, and all three give 4. A total of 0 is reported as 1,
     * techs only.
     */
    public Number messageAudience() {
        int showTechs = 0;
        int showClients = 0;
        int showPublic = 0;
        int value = 0;

        showTechs = (new Integer(1).equals(aMessage().showTechs())) ? 1 : 0;
        showClients = (new Integer(1).equals(aMessage().showClients())) ? 2 : 0;
        showPublic = (new Integer(1).equals(aMessage().showPublic())) ? 1 : 0;

        value = showTechs + showClients + showPublic;
        if(value == 0) { value = 1;}

        return new Integer(value);
    }

    public void setMessageAudience(Number value) {
        int intValue = value.intValue();

        // Clearing every flag first stops settings from an earlier choice from remaining set
        // alongside the new one.
        aMessage().resetMessageAudience();

        switch (intValue) {
            case 1:  aMessage().setShowTechs(new Integer(1));
                        break;
            case 2:  aMessage().setShowClients(new Integer(1));
                        break;
            case 3:  aMessage().setShowTechs(new Integer(1));
                         aMessage().setShowClients(new Integer(1));
                        break;
            case 4:  aMessage().setShowTechs(new Integer(1));
                         aMessage().setShowClients(new Integer(1));
                         aMessage().setShowPublic(new Integer(1));
            default: aMessage().setShowTechs(new Integer(1));
                        break;
        }
    }

    /**
     * Tech-group options apply only when the audience value is 1 (techs) or 3 (techs and clients).
     */
    public boolean showTechGroupOptions() {
        return ((messageAudience().intValue() == 1) || (messageAudience().intValue() == 3));
    }

    ///////////////////////////////// Actions //////////////////////////////////
    public WOComponent saveAction() {

        // Text that is null, or only whitespace after trimming, stops the save before anything is
        // changed.
        if ((aMessage().text() == null) || (aMessage().text().trim().equalsIgnoreCase(""))) {
            dialogMessageObject().displayErrorMessage("Please add a message.");

            return null;
        }

        String msg = "";
        // The date is reset to the current time on every save, not only when the message is
        // created.
        aMessage().setDate(new NSTimestamp());

        //make sure the message creator has read the message
        if (aMessage().creator() != null) {
            // Adds the message to the creator's readMessages so the author does not see their own
            // message as unread.
            aMessage().creator().addObjectToBothSidesOfRelationshipWithKey(aMessage(), "readMessages");
        }

        //if the messageAudience is empty or public messages aren't allowed for the tech, setMessageAudience to be techs only!
        if (new Integer(0).equals(messageAudience()) ||
                !new Integer(1).equals(((Session)session()).currentTech().publicMessageCreate())) {
            // Called here, setMessageAudience clears all three flags and leaves only showTechs
            // set.
            setMessageAudience(new Integer(1));
        }

        // Save changes
        try {
            ec().saveChanges();
            if(!_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
                EOEditingContext ec = ec();
                EOObjectStore parentObjectStore;
                // Walks up the chain while each parent object store is an editing context, saving
                // each one in turn until the root store is reached.
                while((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext) {
                    ec = (EOEditingContext)parentObjectStore;
                    ec.saveChanges();
                }
            }
            msg = "Changes have been saved.";
        } catch (Exception ex) {
            msg = "An error occurred while attempting to save changes: "
                    + MDSUtils.beautifiedMessageForThrowable(ex);
            _logger.error("MessageEditor: " + msg, ex);
            dialogMessageObject().displayErrorMessage(msg);

            try {
                ec().revert();
            } catch (Exception ex2) {
                _logger.error("MessageEditor: An error occurred while attempting to revert editing context after"
                        + " save failure: " + MDSUtils.beautifiedMessageForThrowable(ex2), ex2);
            }
        }

        // Invalidate cached data:
        NSArray objectToInvalidate = new NSArray(
                ec().globalIDForObject(aMessage().subscriber()));
        // Invalidating the subscriber makes its cached state be fetched again from the database on
        // next access.
        ec().invalidateObjectsWithGlobalIDs(objectToInvalidate);

        // Inform user and do final component cleanup
        dialogMessageObject().displayInfoMessage(msg);
        // Appended after the info or error text, so a message with no start date carries the
        // warning whether or not the save succeeded.
        if(aMessage().scheduledStartDate() == null) {
            dialogMessageObject().appendWarningMessage("<br><br>WARNING: Message will not be visible until it is"
                    + " given a start date.");
        }

        //update the message list in the table
        setValueForBinding(Boolean.TRUE, "updateList");

        return null;
    }

    public WOComponent cancelAction() {
        // Reverts every unsaved change in the context, including a new message that was never
        // saved, then asks the parent to hide the editor.
        ec().revert();

        setValueForBinding(Boolean.FALSE, _EDITOR_VISIBLE_KEY);

        return null;
    }

    public WOComponent deleteAction() {
        // The flag is saved through saveAction, so the text check still applies. With blank text
        // the method returns before saving, and the flag stays only in the editing context while
        // the editor is already hidden.
        aMessage().setDeleted(new Integer(1));

        setValueForBinding(Boolean.FALSE, _EDITOR_VISIBLE_KEY);

        saveAction();

        return null;
    }

}
