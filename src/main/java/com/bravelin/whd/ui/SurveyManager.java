/*
 * A page component that lists the session subscriber's active surveys and lets the user edit,
 * create, clone, save or cancel one, all within one editing context owned by the component. The
 * list display group and the preference are loaded lazily into that context. The actions switch
 * between list mode and edit mode by setting listVisible and pushing its opposite to the hideTabs
 * binding. New and cloned surveys are inserted and linked to the subscriber's local copy, but
 * reach the database only through saveChangesToSurvey, while cancel reverts every unsaved change.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Survey;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/** 
  A component that manages a selected (or new) survey.
*/
public class SurveyManager extends ERXComponent {
    
    protected static Logger _logger = LoggerUtils.getLogger(SurveyManager.class);
 

    public RowColorGenerator rowColorGenerator = new RowColorGenerator();
    public static String confirmEditSurveyMessage = "Warning: One or more clients have already taken this survey. Making changes to it may cause reported statistics to be inaccurate.\n\nYou may want to make a copy of this survey to edit instead.";

    //
    //  dialogMessageObject
    //
    private DialogMessage _dialogMessageObject = null;

    public DialogMessage dialogMessageObject()
    {
        // Resolved once and cached: a DialogMessage passed in through the binding is preferred,
        // and a component-owned one is created only when none is bound.
        if (_dialogMessageObject == null)
        {
            _dialogMessageObject = (DialogMessage)valueForBinding("dialogMessageObject");
            if (_dialogMessageObject == null)
            {
                _dialogMessageObject = new DialogMessage(this);
            }
        }

        return _dialogMessageObject;
    }
    

    /**
     * Returning false turns off automatic binding sync, so bindings are read and written only by
     * explicit valueForBinding and setValueForBinding calls, as dialogMessageObject and hideTabs
     * do.
     */
    public boolean synchronizesVariablesWithBindings() { return false; }

    // Logs the validation failure and still tries to push the value through.
    public void validationFailedWithException(Throwable t, Object value, String keyPath) {
        _logger.error(this.getClass().getName() + ".validationFailedWithException(): " + t + " (" + keyPath + " = " + value + ")");
        // Only IllegalArgumentException is caught here; anything else thrown by the assignment
        // propagates out of the validation callback.
        try {takeValueForKeyPath(value, keyPath);} catch (IllegalArgumentException e)
            {_logger.error("  " + this.getClass().getName() + ".validationFailedWithException(): After receiving validation error, attempt to call takeValueForKeyPath() failed: " + e, e);}
    }

    /**
     * True in list mode; false while aSurveyToEdit is shown in the editor. appendToResponse
     * derives hideTabs from it on every render.
     */
    public boolean listVisible = true;
    /**
     * Set by newSurvey and cloneSurvey; cleared by a successful save, by cancel, and by
     * editSurvey.
     */
    public boolean isNewSurvey = false;
    // hideTabs property.
    private static final String _HIDE_TABS_KEY = "hideTabs";

    ///////////////////////////// Variables /////////////////////////////

    // List Store
    private WODisplayGroup _surveyDG = null;

    // Default Action Properties
    public boolean defaultAction;
    public Survey aDefaultSurvey;

    /**
     * aSurvey is the survey that editSurvey and cloneSurvey act on, so it must be set before
     * either action runs; aSurveyToEdit is the survey in the editor.
     */
    public Survey aSurvey, aSurveyToEdit;

    private EOEditingContext _ec = null;

    // Editing Context
    public EOEditingContext ec()
    {
        if (_ec == null)
        {
            // Created once per component instance, so unsaved edits carry across requests until
            // saveChanges or revert.
            _ec = MDSEditingContext.newEditingContext("surveyManagerEc");
        }
        return _ec;
    }

    // A bit of lazy loading for preferences.
    private Preference _preference = null;

    public Preference preference() {
        if (_preference == null) {
             // Copied into this component's context so it can be used alongside the surveys held
             // there.
             _preference = MDSUtils.localInstanceOfObject(ec(), ((Session)session()).aPreference());
        }
        return _preference;
    }

    ///////////////////////////// End Variables /////////////////////////////


    ///////////////  Constructor  ///////////////////

    public SurveyManager(WOContext context) {super(context);}

    // Reset the row color generator
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Reset on each render so row coloring restarts from the same state for every page.
        rowColorGenerator.reset();
        if (listVisible)
            {setValueForBinding(Boolean.FALSE, "hideTabs");}
        else
            {setValueForBinding(Boolean.TRUE, "hideTabs");}
        super.appendToResponse(aResponse, aContext);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    public WODisplayGroup surveyDG()
    {
        if (_surveyDG == null)
        {
            _surveyDG = new WODisplayGroup();
            // Surveys are brought into this component's context so that edits made through the
            // list are saved or reverted by ec().
            NSArray localActiveSurveys = EOUtilities.localInstancesOfObjects
                                    (ec(), ((Session) session()).subscriber().activeSurveys());

            _surveyDG.setObjectArray(localActiveSurveys);
            // With 23 active surveys, for example, the list shows 3 batches of 10, 10 and 3.
            _surveyDG.setNumberOfObjectsPerBatch(10);
        }

        return _surveyDG;
    }



    ///////////////////////////////// editSurvey //////////////////////////////////////
    public WOComponent editSurvey()
    {
        // The editor works on the same local object shown in the list, not on a copy, so edits are
        // undone only by revert.
        aSurveyToEdit = aSurvey;
        listVisible = false;
        setValueForBinding(Boolean.TRUE, "hideTabs");
        isNewSurvey = false;
        return null;
    }


    ///////////////////////////////// newSurvey //////////////////////////////////////
    public WOComponent newSurvey()
    {
        aSurveyToEdit = new Survey();
        // Inserted before linking so the survey and the local subscriber share one editing
        // context.
        ec().insertObject(aSurveyToEdit);

        Subscriber localSubscriber = EOUtilities.localInstanceOfObject
                                                            (ec(), ((Session) session()).subscriber());

        // Updates both the subscriber's surveys and the survey's inverse relationship in memory;
        // nothing is saved yet.
        localSubscriber.addObjectToBothSidesOfRelationshipWithKey(aSurveyToEdit, "surveys");

        listVisible = false;
        // Dropping the cached group makes the next surveyDG() call rebuild it.
        _surveyDG = null;
        setValueForBinding(Boolean.TRUE, "hideTabs");
        isNewSurvey = true;
        return null;
    }

    ///////////////////////////////// saveChangesToSurvey //////////////////////////////////////
    public WOComponent saveChangesToSurvey()
    {
        _logger.debug("SurveyManager.saveChangesToSurvey()...");
        try
        {
            // On success isNewSurvey is cleared but listVisible stays false, so the editor remains
            // open.
            ec().saveChanges();
            isNewSurvey = false;
        }
        catch (Exception e)
        {
            _logger.error("Error saving survey: " + e, e);
            dialogMessageObject().displayErrorMessage("Error saving the survey: " + e);
        }

        return null;
    }

    //////////////////////////// cancelChangesToSurvey ///////////////////////////////
    public WOComponent cancelChangesToSurvey() {
        // Discards every unsaved change in the context, including surveys inserted by newSurvey or
        // cloneSurvey.
        ec().revert();
        listVisible = true;
        setValueForBinding(Boolean.FALSE, "hideTabs");
        isNewSurvey = false;
        return null;
    }


    public String confirmEditSurveyMessage()
    {
        return confirmEditSurveyMessage;
    }


    ///////////////////////////// cloneSurvey ///////////////////////////////
    public WOComponent cloneSurvey()
    {
        aSurveyToEdit = new Survey();
        ec().insertObject(aSurveyToEdit);
        // Only the title, built by titleForClone, and the three message texts are copied here; the
        // questions follow below.
        aSurveyToEdit.setTitle(aSurvey.titleForClone());
        aSurveyToEdit.setInvitationMessage(aSurvey.invitationMessage());
        aSurveyToEdit.setMessageToClient(aSurvey.messageToClient());
        aSurveyToEdit.setThankYouMessage(aSurvey.thankYouMessage());

        Subscriber localSubscriber = EOUtilities.localInstanceOfObject
                                                                (ec(), ((Session) session()).subscriber());
        localSubscriber.addObjectToBothSidesOfRelationshipWithKey(aSurveyToEdit, "surveys");
        // Questions are copied into the same context, so they are saved or reverted together with
        // the new survey.
        aSurveyToEdit.copyQuestionsFromSurvey(ec(), aSurvey);
        isNewSurvey = true;
        // hideTabs is not set here; the next appendToResponse pushes TRUE because listVisible is
        // false.
        listVisible = false;
        _surveyDG = null; // forces a reload of the survey list
        return null;
    }



} // END: class SurveyManager
