/*
 * Drives an editor for one survey that a parent page binds in, together with its editing context,
 * message object and the display group of surveys being browsed. Binding-derived values are cached
 * per render and cleared at the start of each appendToResponse. The questions are held in an
 * ordered working list, and every add or reorder renumbers their display orders from that list. A
 * single question is edited at a time: its state is snapshotted when editing starts, so a cancel
 * can copy it back. Survey-level save, cancel, new and delete work through the editing context or
 * by invoking named actions on the parent.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Survey;
import com.bravelin.whd.SurveyQuestion;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSValidation;

import er.extensions.components.ERXComponent;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class SurveyCreator
	extends ERXComponent
{
    // Static constants
	protected static Logger _logger = LoggerUtils.getLogger(SurveyCreator.class);
    
    public SurveyCreator(WOContext aContext) {
        super(aContext);
    }
    
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
    
    /**
     * For selectedQuestionNumber the value is validated as a single key and then assigned
     * directly, whatever the validation returns; every other path uses the inherited combined
     * validate-and-set.
     */
    public Object validateTakeValueForKeyPath(Object aValue, String aKeyPath) throws NSValidation.ValidationException {
        // selectedQuestionNumber is validated as a plain key and then set directly
        Object returnValue;
        if (aKeyPath.equals("selectedQuestionNumber")) {
            returnValue = super.validateValueForKey(aValue, aKeyPath);
            super.takeValueForKeyPath(aValue, aKeyPath);
        } else
            returnValue = super.validateTakeValueForKeyPath(aValue, aKeyPath);
        return returnValue;
    }
    
    public void validationFailedWithException(Throwable anException, Object aValue, String aKeyPath) {
        // The failing value is still assigned after logging, so bad input reaches the component
        // instead of being dropped; only an IllegalArgumentException from that assignment is
        // caught and logged.
        _logger.error(getClass().getName() + ".validationFailedWithException(): " + anException + " ("
              + aKeyPath + " = " + aValue + ")");
        try {
            takeValueForKeyPath(aValue, aKeyPath);
        } catch (IllegalArgumentException anIllegalArgumentException) {
            _logger.error("  " + getClass().getName()
                    + ".validationFailedWithException(): After receiving validation error, attempt to call"
                    + " takeValueForKeyPath() failed: " + anIllegalArgumentException, anIllegalArgumentException);
        }
    }
    
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Clearing these caches makes each accessor re-read its binding during this render. The
        // ordered question list is kept across renders, and display orders are renumbered before
        // the page is drawn.
        _detailItemDG = null; _dialogMessage = null; _ec = null; _survey = null;
        _syncSurveyQuestionDisplayOrders();
        super.appendToResponse(aResponse, aContext);
    }
    
    // Accessors
    // Model-related accessors
    WODisplayGroup _detailItemDG = null;
    public WODisplayGroup detailItemDG() {
        if (_detailItemDG == null) _detailItemDG = (WODisplayGroup) valueForBinding("detailItemDG");
        return _detailItemDG;
    }
    
    private DialogMessage _dialogMessage = null;
    public DialogMessage dialogMessage() {
        if (_dialogMessage == null) _dialogMessage = (DialogMessage) valueForBinding("dialogMessage");
        return _dialogMessage;
    }
    
    private EOEditingContext _ec = null;
    public EOEditingContext ec() {
        if (_ec == null) _ec = (EOEditingContext) valueForBinding("ec");
        return _ec;
    }
    
    // Non-model-related accessors
    private Survey _survey = null;
    public Survey survey() {
        if (_survey == null) _survey = (Survey) valueForBinding("survey");
        return _survey;
    }
    
    public boolean showQuestionEditor,
                   isNew;
    public SurveyQuestion aSurveyQuestion,
                          aSurveyQuestionToEdit,
                          aSurveyQuestionBeforeEdit;
    public int aSurveyQuestionNumber,
               selectedQuestionNumber,
               selectedQuestionNumberBeforeEdit;
    private NSMutableArray _orderedSurveyQuestions;
    public NSMutableArray orderedSurveyQuestions() {
        // Built once from the survey and then edited in place; it is reset to null when the survey
        // changes, is reverted or is saved.
        if (_orderedSurveyQuestions == null) _orderedSurveyQuestions = survey().createOrderedSurveyQuestionsArray();
        return _orderedSurveyQuestions;
    }
    
    public int surveyQuestionCount() {
        // Counts one extra slot while a new question is open, so the position choices include the
        // unsaved question.
        return orderedSurveyQuestions().count() + (isNew ? 1 : 0);
    }
    
    public boolean isCurrentQuestionBeingEdited() {
        // Compares by identity, so only the exact object opened by editSurveyQuestion or
        // newSurveyQuestion matches.
        return (showQuestionEditor && (aSurveyQuestion == aSurveyQuestionToEdit));
    }
    
    // Actions
    // Model-related actions
    public WOComponent nextItem() {
        detailItemDG().selectNext();
        setValueForBinding((_survey = (Survey) detailItemDG().selectedObject()), "survey");
        // Reverting the editing context discards unsaved edits to the survey being left, and
        // clearing the cached list makes it rebuild from the newly selected survey.
        _orderedSurveyQuestions = null; ec().revert();
        showQuestionEditor = false;
        return null;
    }
    
    public WOComponent previousItem() {
        detailItemDG().selectPrevious();
        setValueForBinding((_survey = (Survey) detailItemDG().selectedObject()), "survey");
        _orderedSurveyQuestions = null; ec().revert();
        showQuestionEditor = false;
        return null;
    }
    
    // Non-model-related actions
    public WOComponent editSurveyQuestion() {
        // The clone is the snapshot that cancelEditSurveyQuestion copies back. The question number
        // is 1-based: the question at index 2 gets number 3.
        aSurveyQuestionBeforeEdit = aSurveyQuestion.cloneQuestion(); aSurveyQuestionToEdit = aSurveyQuestion;
        selectedQuestionNumberBeforeEdit = selectedQuestionNumber = aSurveyQuestionNumber + 1;
        showQuestionEditor = true; aSurveyQuestionToEdit.setIsNew(false);
        return null;
    }
    
    public WOComponent newSurveyQuestion() {
        aSurveyQuestionToEdit = new SurveyQuestion(); aSurveyQuestionToEdit.setDeleted(new Integer(0));
        aSurveyQuestionToEdit.setExplanationLbl("Please explain:"); showQuestionEditor = true;
        // Called while isNew is still false, so with 3 existing questions the new one is placed at
        // number 4.
        selectedQuestionNumberBeforeEdit = selectedQuestionNumber = surveyQuestionCount() + 1;
        isNew = true;
        return null;
    }
    
    public WOComponent deleteSurveyQuestion() {
        // A new question was never inserted, so there is nothing to remove and only the editor
        // closes. An existing one is taken out of the list and flagged as deleted.
        if (!isNew) {
            _removeFromSurveyQuestions(aSurveyQuestion);
            // The soft delete is committed with the survey's own save, and its cancel undoes it.
        }
        showQuestionEditor = false; isNew = false;
        return null;
    }
    
    public WOComponent cancelEditSurveyQuestion() {
        // The snapshot's attributes and relationships are copied back onto the edited object,
        // undoing changes that were made in place.
        if (!isNew)
            MDSUtils.copyAttributesAndRelationshipsFromEntityToNewEntity(aSurveyQuestionBeforeEdit,
                                                                         aSurveyQuestionToEdit);
        showQuestionEditor = false; isNew = false;
        return null;
    }
    
    public WOComponent saveSurveyQuestionChanges() {
        if (aSurveyQuestionToEdit.isNew()) _addToSurveyQuestions(aSurveyQuestionToEdit);
        // A reorder happens only when the chosen position differs from the one captured when
        // editing began.
        if (selectedQuestionNumberBeforeEdit != selectedQuestionNumber) _reorderQuestions();
        showQuestionEditor = false; isNew = false;
        return null;
    }
    
    public WOComponent deleteSurvey() {
        survey().setDeleted(new Integer(1));
            // Each problem type that points at this survey is unlinked, so none keeps referring to
            // a deleted survey.
            ProblemType aProblemType;
            Enumeration enumerator = survey().problemTypes().objectEnumerator();
            while (enumerator.hasMoreElements()) {
                aProblemType = (ProblemType) enumerator.nextElement(); aProblemType.setSurvey(null);
            }
        // Saving before the parent's cancel action keeps the cancel from discarding the delete.
        performParentAction("saveChangesToSurvey");
        dialogMessage().displayInfoMessage("Survey has been deleted.");
        performParentAction("cancelChangesToSurvey");
        return null;
    }
    
    public WOComponent cancelEditSurvey() {
        _orderedSurveyQuestions = null; // for good measure
        performParentAction("cancelChangesToSurvey");
        return null;
    }
    
    public WOComponent saveAllChangesToSurvey() {
        if (MDSUtils.isEmptyOrNullString(survey().title())) {
            dialogMessage().displayErrorMessage("Please provide a Title.");
            return null;
        }
        // Clearing the cached list and the editor state first makes the page rebuild from the
        // saved data. The success message appears only if no error message is showing after the
        // save.
        _orderedSurveyQuestions = null; aSurveyQuestionToEdit = null; showQuestionEditor = false;
        try { ec().saveChanges(); }
        catch (Exception anException) {
            _logger.error("Error saving survey: " + anException, anException);
            dialogMessage().displayErrorMessage("Error saving the survey: " + anException);
        }
        if (!dialogMessage().isShowingErrorMessage())
            dialogMessage().displayInfoMessage("Survey saved successfully.");
        return null;
    }
    
    public WOComponent saveAndReturnToList() {
        // The return to the list runs whatever the save's outcome was.
        saveAllChangesToSurvey(); cancelEditSurvey();
        return null;
    }
    
    public WOComponent saveAndNew() {
        saveAllChangesToSurvey();
        performParentAction("newSurvey");
        // The note is appended to the message left by the save, and only when that message is not
        // an error.
        if (!dialogMessage().isShowingErrorMessage())
            dialogMessage().appendInfoMessage("<BR>Editing new Survey.");
        return null;
    }
    
    // Private Methods
    private void _addToSurveyQuestions(SurveyQuestion aSurveyQuestion) {
        ec().insertObject(aSurveyQuestion);
        survey().addObjectToBothSidesOfRelationshipWithKey(aSurveyQuestion, "surveyQuestions");
        orderedSurveyQuestions().addObject(aSurveyQuestion);
        // The editing context is saved here, so a new question is committed at once, together with
        // any other change pending in that context.
        aSurveyQuestion.setIsNew(false); ec().saveChanges();
        _syncSurveyQuestionDisplayOrders();
    }
    
    private void _removeFromSurveyQuestions(SurveyQuestion aSurveyQuestion) {
        orderedSurveyQuestions().removeObject(aSurveyQuestion);
        aSurveyQuestion.setDeleted(new Integer(1));
    }
    
    private void _reorderQuestions() {
        orderedSurveyQuestions().removeObject(aSurveyQuestionToEdit);
        // The index is 0-based. Moving the first of 4 questions to number 3 removes it, leaving 3
        // questions, and inserts it at index 2, so it becomes the third.
        orderedSurveyQuestions().insertObjectAtIndex(aSurveyQuestionToEdit, selectedQuestionNumber - 1);
        _syncSurveyQuestionDisplayOrders();
    }
    
    private void _syncSurveyQuestionDisplayOrders() {
        _logger.debug("Syncing survey question display orders...");
        // Display orders run 1..n in list order, so a list of 3 gets 1, 2 and 3, whatever values
        // the questions had before.
        for (int i = 0; i < orderedSurveyQuestions().count(); i++)
            ((SurveyQuestion) orderedSurveyQuestions().objectAtIndex(i)).setDisplayOrder(new Integer(i + 1));
    }
}
