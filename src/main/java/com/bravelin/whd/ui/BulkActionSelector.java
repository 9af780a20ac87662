package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSSelector;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.BulkAction;
import com.bravelin.whd.BulkActionTarget;
import com.bravelin.whd.ClientBulkAction;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import er.extensions.components.ERXComponent;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * This component lists the available bulk actions and lets the user run them on the
 * checked entities, or edit, create and delete them.
 * 
 * Binding values are read on demand and cached until the next appendToResponse();
 * synchronizesVariablesWithBindings() is false.
 * 
 * @binding ec the editing context to use. REQUIRED
 * @binding dialogMessageObject the dialog message object to use for displaying messages.
 * @binding displayedEntities an NSArray of the displayed entities that can be bulk action targets. If not bound, an array
 *          containing only the entityBeingEdited is used.
 * @binding allEntities an NSArray of all entities that can be bulk action targets; used when the toggle-all checkbox was shift-clicked.
 * @binding bulkActionDG a WODisplayGroup containing the bulk actions.
 * @binding entitiesForBulkAction An NSMutableArray that receives the entities selected for the bulk action being edited.  Required if editing is allowed.
 * @binding showBulkActionEditorAction The action returning the bulk action editor page.
 * @binding bulkActionSelectorInstance Receives this component instance so it can be referenced by other page components.
 * @binding formSubmitActionMethodName The method to be invoked when a form containing this component is submitted
 * @binding entityBeingEdited The only entity to be acted on in bulk--used if this widget is being used in an entity editor.  May be null.
 * @binding allowEditing If true, editing bulk actions will be possible -- otherwise, only running them. Defaults to true.
 * @binding label An optional string to appear on the buttons identifying this bulk action. Defaults to "Bulk Action" if not set
 * @binding progressCompleteAction the action to take in the associated component when the bulk action progress has completed.  May be null.
 * @binding labelHelpMessageKey String message key for WizardHelp link in label.  Defaults to "helpMsg.searchResults.bulkAction"
 * 
 */
public class BulkActionSelector extends ERXComponent {

    protected static Logger _logger = LoggerUtils.getLogger(BulkActionSelector.class);

    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

    /*
     * Binding keys
     */
    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    private static final String _DISPLAYED_ENTITIES_KEY = "displayedEntities";
    private static final String _ALL_ENTITIES_KEY = "allEntities";
    private static final String _ENTITY_BEING_EDITED_KEY = "entityBeingEdited";
    private static final String _BULK_ACTION_DG_KEY = "bulkActionDG";
    private static final String _SHOW_BULK_ACTION_EDITOR_KEY = "showBulkActionEditorAction";
    private static final String _BULK_ACTION_SELECTOR_INSTANCE_KEY = "bulkActionSelectorInstance";
    private static final String _FORM_SUBMIT_ACTION_KEY = "formSubmitActionMethodName";
    private static final String _ENTITIES_FOR_BULK_ACTION_KEY = "entitiesForBulkAction";
    private static final String _ALLOW_EDITING_KEY = "allowEditing";
    private static final String _LABEL_KEY = "label";
    private static final String _PROGRESS_COMPLETE_ACTION_KEY = "progressCompleteAction";
    private static final String _LABEL_HELP_MESSAGE_KEY_KEY = "labelHelpMessageKey";


    private String _labelHelpMessageKey;
    private Boolean _allowEditing;
    private String _label;

    public BulkActionSelector(WOContext context) {

        super(context);
    }

    /**
     * With automatic synchronization off, bindings are read only through valueForBinding and
     * written only through setValueForBinding.
     */
    public boolean synchronizesVariablesWithBindings() {

        return false;
    }

    // ---------------------------
    // Overrides
    // ---------------------------

    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {

        // Caching variables:
        _ecCache = null;
        _dialogMessageObjectCache = null;
        _label = null;

        _displayedEntities = null;
        _allEntities = null;
        _bulkActionDG = null;
        _bulkActions = null;
        _entityBeingEdited = null;
        _allowEditing = null;
        _entitiesForBulkAction = null;
        _labelHelpMessageKey = null;

        NSMutableDictionary keyAssociations = _keyAssociations;
        Object showEditorAssociation = keyAssociations.objectForKey(_SHOW_BULK_ACTION_EDITOR_KEY);
        _logger.debug("BulkActionSelector.appendToResponse(): WOAssociation for 'showBulkActionEditorAction' = " + showEditorAssociation);

        // Expose this instance through its binding so other page components can reference it.
        setValueForBinding(this, _BULK_ACTION_SELECTOR_INSTANCE_KEY);

        _logger.debug("BulkActionSelector.appendToRespone(): displayedEntities.hashCode() = " + displayedEntities().hashCode()
                        + " displayedEntities.count = " + displayedEntities().count());

        // Before rendering, clear any checkbox selections from the last time it was rendered.
        _clearCheckboxSelections();

        _logger.debug("BulkActionSelector.appendToRespone(): (after clearing checkbox selections) displayedEntities.hashCode() = "
                        + displayedEntities().hashCode() + " displayedEntities.count = " + displayedEntities().count());
        _logger.debug("  _entitiesSelectedForBulkAction.count() = " + entitiesSelectedForBulkAction().count());

        // Let the superclass handle the rest of appending to the response.
        super.appendToResponse(aResponse, aContext);
    }

    private void _clearCheckboxSelections() {

        NSArray BulkActionTargets = displayedEntities();
        if (!MDSUtils.isEmptyOrNullArray(BulkActionTargets)) {
            Enumeration baProviderEnum = BulkActionTargets.objectEnumerator();
            while (baProviderEnum.hasMoreElements()) {
                BulkActionTarget aBulkActionTarget = (BulkActionTarget) baProviderEnum.nextElement();
                aBulkActionTarget.setSelectedForBulkAction(false);
            }
        }
    }

    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {

        super.takeValuesFromRequest(aRequest, aContext);
    }

    // ----------
    // Component API
    // ----------

    public String labelHelpMessageKey() {

        // The binding is read again on every call, and the "helpMsg.searchResults.bulkAction" key
        // is used when it yields null.
        _labelHelpMessageKey = (String) valueForBinding(_LABEL_HELP_MESSAGE_KEY_KEY);
        if (_labelHelpMessageKey == null) {
            _labelHelpMessageKey = "helpMsg.searchResults.bulkAction"; // default
        }
        return _labelHelpMessageKey;
    }

    public Boolean allowEditing() {

        // An explicit false from the binding is kept, and only a null result falls back to true.
        if (_allowEditing == null) {
            _allowEditing = (Boolean) valueForBinding(_ALLOW_EDITING_KEY);
            if (_allowEditing == null) {
                _allowEditing = Boolean.TRUE;
            }
        }
        return _allowEditing;
    }

    public String label() {

        if (_label == null) {
            _label = (String) valueForBinding(_LABEL_KEY);
            if (_label == null) {
                _label = "Bulk Action"; // default
            }
        }
        return _label;
    }

    // Standard component bindings:-----------

    private EOEditingContext _ecCache = null;

    public EOEditingContext ec() {

        if (_ecCache == null) {
            _ecCache = (EOEditingContext) valueForBinding(_EC_KEY);
            if (_ecCache == null) {
                _logger.error("BulkActionSelector: No '" + _EC_KEY + "' binding provided.");
            }
        }
        return _ecCache;
    }

    DialogMessage _dialogMessageObjectCache = null;
    private BulkActionTarget _entityBeingEdited;

    public DialogMessage dialogMessageObject() {

        if (_dialogMessageObjectCache == null) {
            _dialogMessageObjectCache = (DialogMessage) valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            if (_dialogMessageObjectCache == null) {
                _logger.error("BulkActionSelector.dialogMessageObject(): No dialog message object provided.");
            }
        }
        return _dialogMessageObjectCache;
    }

    public BulkActionTarget entityBeingEdited() {

        // A null result is not remembered, so an unbound entityBeingEdited is queried again on
        // every call.
        if (_entityBeingEdited == null) {
            _entityBeingEdited = (BulkActionTarget) valueForBinding(_ENTITY_BEING_EDITED_KEY);
        }
        return _entityBeingEdited;
    }

    private NSArray _displayedEntities = null;

    public NSArray displayedEntities() {

        if (_displayedEntities == null) {
            _displayedEntities = (NSArray) valueForBinding(_DISPLAYED_ENTITIES_KEY);
            if (_displayedEntities == null) {
                // When displayedEntities is unbound, the array holds just the value of the
                // entityBeingEdited binding, read here directly and not through the cache.
                _displayedEntities = new NSArray(valueForBinding(_ENTITY_BEING_EDITED_KEY));
            }
        }
        return _displayedEntities;
    }

    private NSArray _allEntities = null;

    public NSArray allEntities() {

        if (_allEntities == null) {
            _allEntities = (NSArray) valueForBinding(_ALL_ENTITIES_KEY);
        }
        return _allEntities;
    }

    private WODisplayGroup _bulkActionDG = null;
    private NSMutableArray _entitiesForBulkAction;

    public WODisplayGroup bulkActionDG() {

        if (_bulkActionDG == null) {
            _bulkActionDG = (WODisplayGroup) valueForBinding(_BULK_ACTION_DG_KEY);
        }
        return _bulkActionDG;
    }

    public NSMutableArray entitiesForBulkAction() {

        if (_entitiesForBulkAction == null) {
            _entitiesForBulkAction = (NSMutableArray) valueForBinding(_ENTITIES_FOR_BULK_ACTION_KEY);
            if (_entitiesForBulkAction == null) {
                // This is reached only from the edit and new actions. Pages that only run actions
                // may leave this binding unbound.
                throw new RuntimeException("BulkActionSelector: 'entitiesForBulkAction' binding to "
                                + "an NSMutableArray is required if editing is allowed.");
            }
        }
        return _entitiesForBulkAction;
    }

    // -----------------------------------------------

    public boolean inEntityEditor() {

        // This is true whenever the entityBeingEdited binding yields a non-null value, and that
        // decides both the targets and the run-button wording.
        return entityBeingEdited() != null;
    }

    // Form submit action binding:
    public String formSubmitActionMethodName = "";

    public String messageEditBulkAction() {

        return "Edit " + label();
    }

    public String messageNewBulkAction() {

        return "New " + label();
    }

    public String messageRunBulkAction() {

        return "Run " + label() + " on " + (inEntityEditor() ? "this item" : "checked items");
    }

    private NSMutableArray _bulkActions = null;

    public NSArray bulkActions() {

        if (_bulkActions == null) {
            // The sort works on a mutable copy, so the display group's own order is left
            // unchanged. Shared actions come first because isShared is compared descending, and
            // ties are ordered by name without regard to case. The result is cached until the next
            // render.
            _bulkActions = bulkActionDG().displayedObjects().mutableClone();

            NSArray sortOrderings = new NSArray(new EOSortOrdering[] {
                    new EOSortOrdering("isShared", EOSortOrdering.CompareDescending),
                    new EOSortOrdering("name", EOSortOrdering.CompareCaseInsensitiveAscending)
            });
            EOSortOrdering.sortArrayUsingKeyOrderArray(_bulkActions, sortOrderings);
        }
        return _bulkActions;
    }

    public void setFormSubmitActionMethodName(String value) {

        _logger.debug("BulkActionSelector.setFormSubmitActionMethodName(): Setting submit action to " + value);
        // The new method name is pushed to the parent through the binding. The public field of the
        // same name is not changed here.
        setValueForBinding(value, _FORM_SUBMIT_ACTION_KEY);

    }

    // Repetition item and index
    public BulkAction aBulkAction;
    public int bulkActionIndex;

    public String aBulkActionDescription() {

        // Show a placeholder text for blank descriptions
        String changes = aBulkAction.descriptionOfChanges(((Session) session()).aPreference(), ((Session) session()).currentTech(),
                        ((Session) session()).translationDict());

        if (MDSUtils.isEmptyOrNullString(changes)) {
            // The doubled backslashes put the literal two-character sequence \n into the text
            // twice, not newline characters.
            changes = "\\n\\n[No changes]";
        }
        return changes;
    }

    public WOComponent performBulkActionOnCheckedItems() {

        _logger.debug("BulkActionSelector.performBulkActionOnCheckedItems()...");

        BulkAction selectedBulkAction = (BulkAction) bulkActionDG().selectedObject();
        _logger.debug("  selectedBulkAction = " + selectedBulkAction);

        // In an entity editor, the entity being edited is the target:
        if (inEntityEditor()) {
            // entitiesSelectedForBulkAction already returns the entity being edited regardless of
            // this flag. Setting it marks the entity itself as selected.
            entityBeingEdited().setSelectedForBulkAction(true);
        }

        // If a progress-complete action is bound, have the progress page notify it:
        BulkActionProgressComponent nextPage = (BulkActionProgressComponent) pageWithName("BulkActionProgressComponent");
        // A progress-complete listener is set only when that binding exists. Otherwise the
        // progress page gets none.
        if (hasBinding(_PROGRESS_COMPLETE_ACTION_KEY)) {
            nextPage.setProgressCompleteListener(MDSSelector.selectorForBinding(this, _PROGRESS_COMPLETE_ACTION_KEY));
        }
        // The parent editing context is set before nextPageForBulkAction is called.
        nextPage.setParentEditingContext(ec());

        WOComponent page = nextPage.nextPageForBulkAction(this, dialogMessageObject(), entitiesSelectedForBulkAction(), selectedBulkAction);

        return page;
    }

    public WOComponent editSelectedBulkAction() {

        _logger.debug("BulkActionSelector.editSelectedBulkAction(): Editing selected " + label() + " . . .");
        BulkAction selectedBulkAction = (BulkAction) bulkActionDG().selectedObject();

        // If not admin or creator, cannot access:
        if (!selectedBulkAction.isPlaceHolderForNewBulkAction() && !((Session) session()).currentTech().isAdmin()
                        && !MDSUtils.eoEqualsEo(((Session) session()).currentTech(), selectedBulkAction.bulkActionCreator())) {

            dialogMessageObject().displayErrorMessage("You cannot edit a " + label() + " you did not create.");

        }
        else {

            // If the "New Bulk Action" placeholder is selected, clear the display group selection:
            if (selectedBulkAction.isPlaceHolderForNewBulkAction()) {
                // For the placeholder, the display group is left with no selected object when the
                // editor page is returned.
                bulkActionDG().clearSelection();
            }

            // setArray replaces the contents of the bound array in place, so the component holding
            // that binding sees the selection. This must happen before the editor action is
            // evaluated.
            entitiesForBulkAction().setArray(entitiesSelectedForBulkAction());

            // Reading this binding evaluates the bound action, and its page is returned.
            return (WOComponent) valueForBinding(_SHOW_BULK_ACTION_EDITOR_KEY);

        }

        // Returning null redisplays the current page, so the error message set above is shown.
        return null;
    }

    public WOComponent newBulkAction() {

        _logger.debug("BulkActionSelector.newBulkAction()...");
        _logger.debug("  displayedEntities.hashCode() = " + displayedEntities().hashCode() + " displayedEntities.count() = "
                        + displayedEntities().count());
        _logger.debug("  _entitiesSelectedForBulkAction().count = " + entitiesSelectedForBulkAction().count());

        // Clear any selections in the DG:
        bulkActionDG().clearSelection();

        _logger.debug("  (after bulkActionDG.clearSelection(): _entitiesSelectedForBulkAction().count = "
                        + entitiesSelectedForBulkAction().count());
        _logger.debug("  _entitiesSelectedForBulkAction().count = " + entitiesSelectedForBulkAction().count());

        _logger.debug("BulkActionSelector.newBulkAction(): entitesForBulkAction = " + entitiesForBulkAction().hashCode() + " count = "
                        + entitiesForBulkAction().count());

        // Just in case bulk action is in an entity editor, set the flag that makes this object treated
        // as selected for bulk action:
        if (inEntityEditor()) {
            // entitiesSelectedForBulkAction returns the entity being edited whether or not this
            // flag is set.
            entityBeingEdited().setSelectedForBulkAction(true);
        }

        // Fill the bound array with the currently selected items:
        entitiesForBulkAction().setArray(entitiesSelectedForBulkAction());

        return (WOComponent) valueForBinding(_SHOW_BULK_ACTION_EDITOR_KEY);
    }

    public WOComponent deleteSelectedBulkAction() {

        BulkAction selectedBulkAction = (BulkAction) bulkActionDG().selectedObject();
        // If not admin or creator, cannot access:
        if (!((Session) session()).currentTech().isAdmin()
                        && !MDSUtils.eoEqualsEo(((Session) session()).currentTech(), selectedBulkAction.bulkActionCreator())) {

            dialogMessageObject().displayErrorMessage("You cannot delete a " + label() + " you did not create.");

        }
        else {

            WODisplayGroup bulkActionDG = bulkActionDG();

            // The selection is removed from the display group before the object is deleted in the
            // editing context and saved. If saveChanges throws, the exception propagates and the
            // success message is not shown.
            bulkActionDG.deleteSelection();
            ec().deleteObject((EOEnterpriseObject) selectedBulkAction);
            ec().saveChanges();

            // Clearing the selection and refreshing afterwards keeps the deleted object from being
            // selected or listed.
            bulkActionDG.setSelectedObject(null);
            bulkActionDG.updateDisplayedObjects(); // so the deleted object is removed from the list
            dialogMessageObject().displayInfoMessage(label() + " was deleted successfully.");
        }

        return null;
    }

    public NSArray entitiesSelectedForBulkAction() {

        // A fresh array is built on every call, so the result reflects the checkbox flags at the
        // moment of the call. In the shift-click case the bound allEntities value is returned as
        // it is, not copied into this new array.
        NSArray entitiesSelectedForBulkAction = new NSMutableArray();

        // When an entity is being edited, that entity is the only target, and the shift-click form
        // field and the checkboxes are ignored.
        if (entityBeingEdited() != null) {
            ((NSMutableArray) entitiesSelectedForBulkAction).addObject(entityBeingEdited());

        }
        else {

            // If the toggle-all checkbox was shift-clicked, act on all entities, not only the displayed ones:
            String shiftClickedToggleAll = context().request().stringFormValueForKey("ShiftClickedToggleAll");
            _logger.debug("shiftClickedToggleAll = " + shiftClickedToggleAll);

            // Only the exact form value "1" selects every entity. A missing field or any other
            // value falls back to the checked displayed entities.
            if ("1".equals(shiftClickedToggleAll)) {
                entitiesSelectedForBulkAction = allEntities();


            }
            else {

                // Collect the displayed entities whose checkbox is checked:
                NSArray displayedEntities = displayedEntities();
                if (!MDSUtils.isEmptyOrNullArray(displayedEntities)) {

                    Enumeration baProviderEnum = displayedEntities.objectEnumerator();
                    while (baProviderEnum.hasMoreElements()) {
                        BulkActionTarget aBulkActionTarget = (BulkActionTarget) baProviderEnum.nextElement();
                        if (aBulkActionTarget.selectedForBulkAction()) {
                            ((NSMutableArray) entitiesSelectedForBulkAction).addObject(aBulkActionTarget);
                        }
                    }
                }
            }
        }

        return entitiesSelectedForBulkAction;
    }

    /**
     * Placeholder bulk action standing for "New ...", created on demand.
     */

    private ClientBulkAction _dummyBulkActionCache = null;

    private ClientBulkAction _dummyBulkAction() {

        if (_dummyBulkActionCache == null) {
            _dummyBulkActionCache = new ClientBulkAction();
            _dummyBulkActionCache.setIsPlaceHolderForNewBulkAction(true);
            _dummyBulkActionCache.setName("New " + label() + "...");
        }
        return _dummyBulkActionCache;
    }

}
