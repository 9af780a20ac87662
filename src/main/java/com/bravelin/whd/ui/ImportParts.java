/*
 * Runs a parts import screen. On the first render it builds a PartImporter from the session's
 * preference and current tech and keeps it. Its editing context and dialog message object come
 * from optional bindings, and the session's default editing context and a new DialogMessage are
 * used when they are absent. Save commits pending changes and reports success or the error,
 * reverting when the save fails; cancel just reverts. The editing context is looked up again after
 * each render clears it, but the dialog message object is looked up only once.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Session;
import com.bravelin.whd.importer.HelpDeskImporter;
import com.bravelin.whd.importer.PartImporter;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStore;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class ImportParts extends ERXComponent
{
    protected static Logger _logger = LoggerUtils.getLogger(ImportParts.class);


    // This value indicates whether changes should be saved only on the *current* EC, or also
    // on the chained parent ECs below the root object store.
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

    /**
     * Kept once created, so the same PartImporter instance serves every later request on this
     * component.
     */
    public HelpDeskImporter helpDeskImporter;
    
    // WOComponent bindings
    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";


    public ImportParts(WOContext context)
    {
        super(context);
    }


    public boolean synchronizesVariablesWithBindings()
    {
        return false;
    }


    // WORequest handler cycle
    public void appendToResponse(WOResponse aResponse, WOContext aContext)
    {
        // Clear cached values
        _ecCache = null;

        // Created lazily here because it needs the session, which is only available once the
        // component handles a request.
        if (helpDeskImporter == null)
        {
            helpDeskImporter = new PartImporter(((Session)session()).aPreference(), ((Session)session()).currentTech());
        }

        super.appendToResponse(aResponse, aContext);
    }


    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext)
    {
        super.takeValuesFromRequest(aRequest, aContext);
    }


    private EOEditingContext _ecCache = null;

    /**
     * Uses the ec binding when it is present; otherwise logs at debug level and uses the session's
     * default editing context, caching either until the next render.
     */
    public EOEditingContext ec()
    {
        if (_ecCache == null)
        {
            _ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
            if (_ecCache == null)
            {
                _logger.debug("ImportParts: No '" + _EC_KEY + "' binding provided; using session-default editing context.");
                _ecCache = session().defaultEditingContext();
            }
        }
        return _ecCache;
    }


    DialogMessage _dialogMessageObjectCache = null;

    /**
     * Prefers the bound dialog message object and otherwise creates one owned by this component,
     * keeping it for the life of the instance.
     */
    public DialogMessage dialogMessageObject()
    {
        if (_dialogMessageObjectCache == null)
        {
            _dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            if (_dialogMessageObjectCache == null)
            {
                _dialogMessageObjectCache = new DialogMessage(this);
            }
        }
        return _dialogMessageObjectCache;
    }


    /**
     * Commits the editing context and reports the result through the dialog message object;
     * returning null keeps the user on the current page.
     */
    public WOComponent saveAction()
    {
        String msg = "";
        EOEditingContext ec;

        try
        {
            ec().saveChanges();

            // Optionally also save changes to the chained parent ECs below the root object store
            if (_SAVE_CHANGES_TO_CURRENT_EC_ONLY == false)
            {
                ec = ec();
                EOObjectStore parentObjectStore;

                while ((parentObjectStore = ec().parentObjectStore()) instanceof EOEditingContext)
                {
                    ec = (EOEditingContext)parentObjectStore;
                    ec.saveChanges();
                }
            }

            msg = "Changes have been saved.";
        }
        catch (Exception e)
        {
            msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e); 
            _logger.error("ImportParts: " + msg, e);

            // Reverting after a failed save leaves the editing context without the rejected
            // changes; a failure while reverting is logged on its own so the error message still
            // shows.
            try
            {
                ec().revert();
            }
            catch (Exception e2)
            {
                // Error reverting changes
                _logger.error("ImportParts: An error occurred while attempting to revert editing context " +
                              "after save failure: " + MDSUtils.beautifiedMessageForThrowable(e2), e2);
            }
        }

        dialogMessageObject().displayInfoMessage(msg);
        return null;
    }


    /**
     * Throws away pending edits in the editing context and redraws the page.
     */
    public WOComponent cancelAction()
    {
        ec().revert();
        return null;
    }
}
