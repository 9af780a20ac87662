/*
 * Provides the shared base for the detail panels of list/detail pages: it reads its editing
 * context, display group, action names and dialog object from the parent's bindings, and falls
 * back to session defaults where a binding is absent. Each request cycle first resets the
 * validation error list in takeValuesFromRequest, then runs the action methods, and finally
 * appendToResponse drops the cached binding values so the next render reads them fresh. Most
 * action methods change local state (revert, edit mode, messages) and then hand control to the
 * parent through performParentAction with an action name taken from a binding. The lower half
 * builds list display groups and assembles fetch qualifiers into qualifierArray.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.DialogMessageObjectHolder;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MessageDisplayer;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.Client;
import com.bravelin.whd.Company;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOOrQualifier;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import er.extensions.eof.ERXQ;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class DetailComponent extends MDSDynamicBindingsComponent
		implements MessageDisplayer, DialogMessageObjectHolder {
	protected static Logger _logger =
		LoggerUtils.getLogger(DetailComponent.class);
	public boolean isNew;
	public String message;
	private boolean isAdmin;

	public int messageType;

	public boolean showMessage;
	public boolean showButton;
	public boolean editMode;
	public boolean globalAdmin;

	public String showList;
	public String hideDetail;
	public String saveAction;
	public String insertAction;
	public String cancelAction;
	public String deleteAction;

	public WODisplayGroup listDG = new WODisplayGroup();
	/**
	 * Both user fields are captured from the session once, when the component is built;
	 * currentTech() below instead returns a copy local to ec().
	 */
	public Tech currentUser = ((Session) session()).currentTech();
	public Tech currentTech = currentUser;
	public Client currentClient = ((Session) session()).currentClient();

	/**
	 * Cleared together with showMessage by resetTabs().
	 */
	public ListPanel listPanel;
	public boolean tab1;
	public boolean tab2;
	public boolean tab3;
	public boolean tab4;
	public boolean tab5;
	public boolean tab6;
	public boolean tab7;
	public boolean tab8;
	public boolean tab9;
	public boolean tab10;

	public boolean hasWarning;
	public boolean hasError;

	public WODisplayGroup detailItemDG;
	public boolean defaultAction;

	/**
	 * Shared accumulator for the add...QualifierToArray helpers; it has no initializer, so callers
	 * assign it before adding any qualifier.
	 */
	public NSMutableArray qualifierArray;
	public NSMutableDictionary bindings = new NSMutableDictionary();

	// Object for coloring alternating rows of WOTables.
	public RowColorGenerator rowColorGenerator = new RowColorGenerator();

	protected static final String _EC_KEY = "ec";
	protected static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
	protected static final String _DETAIL_ITEM_DG_KEY = "detailItemDG";
	protected static final String _HIDE_DETAIL_KEY = "hideDetail";
	protected static final String _SAVE_ACTION_KEY = "saveAction";
	protected static final String _CANCEL_ACTION_KEY = "cancelAction";
	protected static final String _INSERT_ACTION_KEY = "insertAction";
	protected static final String _DELETE_ACTION_KEY = "deleteAction";
	protected static final String _EDIT_MODE_KEY = "editMode";
	protected static final String _PREFERENCE_KEY = "aPreference";

	public String selectedTabName;
	public int selectedTabIndex;

	public DetailComponent(WOContext context) {
		super(context);
	}

	/*
	 * To make the detail panels "fail safe" with regard to validation
	 * exceptions, validation errors are collected for each request and
	 * validationFailedWithException() still pushes the submitted value into
	 * the key path, so the form elements keep the user's input. This also
	 * handles validation exceptions thrown during subcomponent processing.
	 */

	public NSMutableArray validationErrors = new NSMutableArray();

	@Override
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		// A fresh list per request means errors from an earlier form submission never linger into
		// the current one.
		validationErrors = new NSMutableArray();
		super.takeValuesFromRequest(aRequest, aContext);
	}

	public void validationFailedWithException(
			Throwable t,
			Object value,
			String keyPath) {
		_logger.error(
				this.getClass().getName()
						+ ".validationFailedWithException(): "
						+ t
						+ " ("
						+ keyPath
						+ " = "
						+ value
						+ ")");
		// The error is recorded before the value is pushed, so it stays in validationErrors even
		// if the push below fails.
		validationErrors.addObject(t);
		try {
			// Pushing the rejected value anyway keeps the user's input in the form instead of
			// reverting it to the stored value.
			takeValueForKeyPath(value, keyPath);
		} catch (IllegalArgumentException e) {
			_logger.error(
					"  "
							+ this.getClass().getName()
							+ ".validationFailedWithException(): After receiving validation error, attempt to call takeValueForKeyPath() failed: "
							+ e,
					e);
		}
	}

	/**
	 * Clears the cached binding values before each render.
	 */
	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// A nested context is kept across renders because ec() would otherwise build a new nested
		// context each time and lose the edits held in the old one.
		if (!usingNestedEditingContext()) {
			_ecCache = null;
		}
		_detailItemDG = null;
		_saveAction = null;
		_cancelAction = null;
		_deleteAction = null;
		_hideDetail = null;
		rowColorGenerator.reset();
		_translationDict = null;
		super.appendToResponse(aResponse, aContext);
	}

	/**
	 * Override to allow subcomponents to use nested editing context.
	 */
	protected boolean usingNestedEditingContext() {
		return false;
	}

	private EOEditingContext _ecCache = null;
	private NSDictionary<String, String> _translationDict;

	/**
	 * Resolves the context once per render: first the "ec" binding, then the session's default
	 * context; when nesting is on, the result becomes the parent of a new nested context, and that
	 * nested context is what gets cached and returned.
	 */
	public EOEditingContext ec() {
		if (_ecCache == null) {
			_ecCache = (EOEditingContext) valueForBinding(_EC_KEY);
			if (_ecCache == null) {
				_logger.debug(
						"DetailComponent ("
								+ this.getClass().getName()
								+ "): No '"
								+ _EC_KEY
								+ "' binding provided; using"
								+ " session-default editing context.");
				_ecCache = session().defaultEditingContext();
			}
			if (usingNestedEditingContext()) {
				_ecCache =
					MDSEditingContext.newEditingContext(
							_ecCache,
							"nested from [" + _ecCache.toString() + "]");
			}
		}
		return _ecCache;
	}

	/**
	 * The argument is ignored, so pushing the "ec" key leaves the cached context unchanged and
	 * ec() remains the only way it gets set.
	 */
	public void setEc(EOEditingContext dummy) {
	}

	/**
	 * Cached until appendToResponse clears it, so the session lookup runs at most once per render.
	 */
	public NSDictionary<String, String> translationDict() {
		if (_translationDict == null) {
			_translationDict = ((Session) session()).translationDict();
		}
		return _translationDict;
	}

	// DialogMessage:
	DialogMessage _dialogMessageObjectCache = null;

	/**
	 * Uses the bound dialog object if the parent supplies one, otherwise creates a new one tied to
	 * this component; appendToResponse does not clear this cache, so the object lasts as long as
	 * the component.
	 */
	public DialogMessage dialogMessageObject() {
		if (_dialogMessageObjectCache == null) {
			_dialogMessageObjectCache =
				(DialogMessage) valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
			if (_dialogMessageObjectCache == null) {
				_dialogMessageObjectCache = new DialogMessage(this);
			}
		}
		return _dialogMessageObjectCache;
	}

	public void setDialogMessageObject(DialogMessage dialogMessage) {
		_dialogMessageObjectCache = dialogMessage;
	}

	// DetailItemDG:
	private WODisplayGroup _detailItemDG = null;

	/**
	 * May return null when the parent binds no display group; nextItem and previousItem depend on
	 * it being bound.
	 */
	public WODisplayGroup detailItemDG() {
		if (_detailItemDG == null) {
			_detailItemDG =
				(WODisplayGroup) valueForBinding(_DETAIL_ITEM_DG_KEY);
		}
		return _detailItemDG;
	}

	private String _hideDetail = null;

	public String hideDetail() {
		if (_hideDetail == null) {
			_hideDetail = (String) valueForBinding(_HIDE_DETAIL_KEY);
		}
		return _hideDetail;
	}

	// SaveAction:
	private String _saveAction = null;

	public String saveAction() {
		if (_saveAction == null) {
			_saveAction = (String) valueForBinding(_SAVE_ACTION_KEY);
		}
		return _saveAction;
	}

	// CancelAction:
	private String _cancelAction = null;

	public String cancelAction() {
		if (_cancelAction == null) {
			_cancelAction = (String) valueForBinding(_CANCEL_ACTION_KEY);
		}
		return _cancelAction;
	}

	// InsertAction:
	private String _insertAction = null;

	public String insertAction() {
		if (_insertAction == null) {
			_insertAction = (String) valueForBinding(_INSERT_ACTION_KEY);
		}
		return _insertAction;
	}

	// DeleteAction:
	private String _deleteAction = null;

	public String deleteAction() {
		if (_deleteAction == null) {
			_deleteAction = (String) valueForBinding(_DELETE_ACTION_KEY);
		}
		return _deleteAction;
	}

	// Preference
	private Preference _aPreference = null;

	/**
	 * The bound preference wins; the session's preference is only the fallback. This cache is not
	 * reset per render.
	 */
	public Preference aPreference() {
		if (_aPreference == null) {
			_aPreference = (Preference) valueForBinding(_PREFERENCE_KEY);
			if (_aPreference == null) {
				_aPreference = ((Session) session()).aPreference();
			}
		}
		return _aPreference;
	}

	// /////////////////////////////////////////////////////////////////////////
	// Action methods:

	public WOComponent nextItem() {
		// dump the current editing context...
		ec().revert();
		// and move the item DG
		detailItemDG().selectNext();
		return null;
	}

	public WOComponent previousItem() {
		// dump the current editing context...
		ec().revert();
		// and move the item DG
		detailItemDG().selectPrevious();
		return null;
	}

	/**
	 * Unsaved changes are discarded, the parent runs the action named by the hideDetail binding,
	 * and the panel drops out of edit mode.
	 */
	public WOComponent cancel() {
		ec().revert();
		performParentAction(hideDetail());
		setEditMode(false);
		return null;
	}

	/**
	 * Subclasses must override this; saveAndReturnToList depends on an overriding save() reporting
	 * failures through dialogMessageObject().
	 */
	public WOComponent save() {
		throw new RuntimeException(
				"INTERNAL ERROR: Subclass does not override DetailComponent.save().");
	}

	public WOComponent saveAndReturnToList() {
		_logger.debug("in saveAndReturnToList()");
		save();
		// The panel closes only when the save left no error on the dialog object; otherwise it
		// stays open in edit mode so the error can be shown.
		if (!dialogMessageObject().isShowingErrorMessage()) {
			_logger.debug("no dialog error");
			performParentAction(hideDetail());
			setEditMode(false);
		}
		return null;
	}

	public void resetTabs() {
		showMessage = false;
		tab10 = false;
		tab9 = false;
		tab8 = false;
		tab7 = false;
		tab6 = false;
		tab5 = false;
		tab4 = false;
		tab3 = false;
		tab2 = false;
		tab1 = false;
	}

	public boolean isNew() {
		return isNew;
	}

	/**
	 * Marking an item as new forces edit mode, but clearing the flag leaves editMode as it was.
	 */
	public void setIsNew(boolean newIsNew) {
		isNew = newIsNew;
		if (isNew) {
			editMode = true;
		}
	}

	public String message() {
		return message;
	}

	public void setMessage(String newMessage) {
		message = newMessage;
	}

	/**
	 * Fetches the session's tech into ec(), so relationships set to it belong to the same context
	 * as the edited objects.
	 */
	public Tech currentTech() {
		return EOUtilities.localInstanceOfObject(
				ec(),
				((Session) session()).currentTech());
	}

	public boolean isAdmin() {
		return currentTech().isAdmin();
	}

	public int messageType() {
		return messageType;
	}

	public void setMessageType(int newMessageType) {
		messageType = newMessageType;
	}

	public boolean showMessage() {
		return showMessage;
	}

	public void setShowMessage(boolean newShowMessage) {
		showMessage = newShowMessage;
	}

	public boolean showButton() {
		return showButton;
	}

	public void setShowButton(boolean newShowButton) {
		showButton = newShowButton;
	}

	public boolean editMode() {
		return editMode;
	}

	public void setEditMode(boolean newEditMode) {
		editMode = newEditMode;
	}

	/**
	 * Only ever switches edit mode on, both locally and on the parent's editMode binding; leaving
	 * edit mode happens through cancel, save or dialogAction.
	 */
	public WOComponent toggleMode() {
		if (editMode) {
			// Already in edit mode; nothing to do.
			return null;
		} else {
			// If not already in edit mode, simply put it into edit mode.
			setEditMode(true);
			setValueForBinding(Boolean.TRUE, _EDIT_MODE_KEY);
			return null;
		}
	}

	public void clearMessage() {
		showMessage = false;
		message = "";
		// Type 1 is the same baseline value that dialogType() returns when neither warning nor
		// error is set.
		messageType = 1;
	}

	/**
	 * appendMessage Appends to the current message; the message type becomes
	 * the greater of the current and the new type.
	 */
	public void appendMessage(
			String message,
			int type,
			boolean showButton) {
		// With no earlier message and "Saved" appended at type 3 over a type of 1, the result is "
		// Saved" with type max(1, 3) = 3; the leading space comes from the separator.
		if (this.message == null) {
			this.message = "";
		}
		// The separator is added even when the current message is empty.
		setMessage(this.message + " " + message);
		setMessageType(Math.max(messageType, type));
		setShowButton(showButton);
		showMessage = true;
	}

	public void displayMessage(
			String message,
			int type,
			boolean showButton) {
		setShowMessage(true);
		setMessage(message);
		setMessageType(type);
		setShowButton(showButton);
	}

	/**
	 * Writes into the parent's bindings rather than this component's own fields, so the message
	 * appears where the parent displays it.
	 */
	public void setDisplayMessageBindings(
			String message,
			int type,
			boolean showButton) {
		setValueForBinding(new Boolean(true), "showMessage");
		setValueForBinding(message, "message");
		setValueForBinding(new Integer(type), "messageType");
		setValueForBinding(new Boolean(showButton), "showButton");
	}

	public boolean globalAdmin() {
		return globalAdmin;
	}

	public void setGlobalAdmin(boolean newGlobalAdmin) {
		globalAdmin = newGlobalAdmin;
	}

	public String showList() {
		return showList;
	}

	public void setShowList(String newShowList) {
		showList = newShowList;
	}

	/**
	 * Closes the message and the panel together, with no revert, unlike cancel().
	 */
	public WOComponent dialogAction() {
		setShowMessage(false);
		setEditMode(false);
		performParentAction(hideDetail());
		return null;
	}

	public WOComponent parentInsert() {
		performParentAction(insertAction());
		return null;
	}

	/**
	 * Reverts before passing control so the parent sees the context without this panel's unsaved
	 * changes.
	 */
	public WOComponent parentCancel() {
		ec().revert();
		performParentAction(cancelAction());
		return null;
	}

	public WOComponent parentSave() {
		performParentAction(saveAction());
		return null;
	}

	public WOComponent parentDelete() {
		performParentAction(deleteAction());
		return null;
	}

	/**
	 * These name the parent's own nextItem/previousItem actions directly instead of reading the
	 * names from a binding.
	 */
	public WOComponent parentNext() {
		performParentAction("nextItem");
		return null;
	}

	public WOComponent parentPrevious() {
		performParentAction("previousItem");
		return null;
	}

	// /////////////////////////////////////////////////////////////////////////
	// Defaults retrieval:

	public NSArray<Tech> techArray() {
		return ((Session) session()).techArray();
	}

	/**
	 * Keeps only techs whose isAdmin is false.
	 */
	public NSArray<Tech> techOnlyArray() {
		// All "Tech" objects that are not admins
		return ERXQ.filtered(
				techArray(),
				ERXQ.equals("isAdmin", Boolean.FALSE));
	}

	public NSArray locationArray() {
		return ((Session) session()).locationArray();
	}

	public NSArray locationGroupArray() {
		return ((Session) session()).locationGroupArray();
	}

	public NSArray techGroupArray() {
		return ((Session) session()).techGroupArray();
	}

	public NSArray techGroupLevelArray() {
		return ((Session) session()).techGroupLevelArray();
	}

	public NSArray modelArray() {
		return ((Session) session()).modelByManufacturerArray();
	}

	public NSArray manufacturerArray() {
		return ((Session) session()).manufacturerArray();
	}

	public NSArray departmentArray() {
		return ((Session) session()).departmentArray();
	}

	public NSArray departmentGroupArray() {
		return ((Session) session()).departmentGroupArray();
	}

	public NSArray assetTypeArray() {
		return ((Session) session()).assetTypeArray();
	}

	public NSArray warrantyTypeArray() {
		return ((Session) session()).warrantyTypeArray();
	}

	public NSArray assetStatusArray() {
		return ((Session) session()).assetStatusArray();
	}

	public NSArray leaseTypeArray() {
		return ((Session) session()).leaseTypeArray();
	}

	public NSArray vendorArray() {
		return ((Session) session()).vendorArray();
	}

	public NSArray statusTypeArray() {
		return ((Session) session()).statusTypeArray();
	}

	public NSArray noApprovalStatusTypesArray() {
		return ((Session) session()).noApprovalStatusTypesArray();
	}

	public NSArray<StatusType> notSpecialStatusTypes() {
		return ((Session) session()).notSpecialStatusTypes();
	}

	/**
	 * A status type qualifies only if both isSpecialType and
	 * promptForResolutionConfirmationBoolean are false.
	 */
	public NSArray<StatusType> availableApprovalStatusTypes() {
		return ERXQ.filtered(
				statusTypeArray(),
				ERXQ.isFalse("isSpecialType").and(
						ERXQ.isFalse("promptForResolutionConfirmationBoolean")));
	}

	public NSArray priorityTypeArray() {
		return ((Session) session()).priorityTypeArray();
	}

	public NSArray problemTypeArray() {
		return ((Session) session()).problemTypeArrayForCurrentTech();
	}

	public NSArray allProblemTypesArray() {
		return ((Session) session()).allProblemTypeArray();
	}

	public NSArray allFAQCategoriesArray() {
		return ((Session) session()).allFAQCategoriesArray();
	}

	public NSArray billingRateArray() {
		return ((Session) session()).billingRateArray();
	}

	public NSArray billingTermArray() {
		return ((Session) session()).billingTermArray();
	}

	public NSArray taxRateArray() {
		return ((Session) session()).taxRateArray();
	}

	public NSArray activeStatusTypes() {
		return ((Session) session()).activeStatusTypes();
	}

	public NSArray ldapConnectionArray() {
		return ((Session) session()).ldapConnectionArray();
	}

	/**
	 * A convenience method for getting the basic subscriberId binding.
	 */
	public NSDictionary bindings() {
		// The single key subscriberId, mapped to the current subscriber's id, is what buildList
		// passes as the fetch bindings.
		return new NSDictionary(
				((Session) session()).subscriber().id(),
				"subscriberId");
	}

	public NSArray techPermissionsArray() {
		return ((Session) session()).techPermissionsArray();
	}

	public NSArray<Company> companyArray() {
		return ((Session) session()).companyArray();
	}

	// /////////////////////////////////////////////////////////////////////////
	// Utility:
	public void buildList(NSArray objects, int batchSize) {
		listDG.setObjectArray(objects);
		listDG.setNumberOfObjectsPerBatch(batchSize);
	}

	/**
	 * Fetches through ec() using the named fetch specification, with the subscriber id filled in
	 * from bindings().
	 */
	public void buildList(String entity, String fetchspec, int batchSize) {
		listDG.setObjectArray(
				MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
						ec(),
						entity,
						fetchspec,
						bindings()));
		listDG.setNumberOfObjectsPerBatch(batchSize);
	}

	/**
	 * Sort aDisplayGroup case-insensitively ascending with respect to key1
	 * (only).
	 */
	public void sort(WODisplayGroup aDisplayGroup, String key1) {
		NSMutableArray orderings = new NSMutableArray();
		// A null key adds no ordering, so the display group is left unsorted.
		if (key1 != null) {
			EOSortOrdering s1 =
				new EOSortOrdering(
						key1,
						EOSortOrdering.CompareCaseInsensitiveAscending);
			orderings.addObject(s1);
		}
		aDisplayGroup.setSortOrderings(new NSArray(orderings));
		aDisplayGroup.updateDisplayedObjects();
	}

	public int dialogType() {
		// Warning is checked before error, so a warning with an error still gives 2, and neither
		// flag gives 1.
		if (hasWarning())
			return 2;
		if (hasError())
			return 3;
		return 1;
	}

	public void setHasWarning(boolean newHasWarning) {
		hasWarning = newHasWarning;
	}

	public boolean hasWarning() {
		return hasWarning;
	}

	public void setHasError(boolean newHasError) {
		hasError = newHasError;
	}

	public boolean hasError() {
		return hasError;
	}

	public void resetDialogType() {
		hasWarning = false;
		hasError = false;
	}

	public void setDefaultAction(boolean newDefaultAction) {
		defaultAction = newDefaultAction;
	}

	public boolean defaultAction() {
		return defaultAction;
	}

	/**
	 * Expects qualifierArray to have been assigned; this adds a qualifier of the form searchField
	 * = value.
	 */
	public void addEqualsQualifierToArray(String searchField, Object value) {
		NSMutableArray args = new NSMutableArray();
		args.addObject(searchField);
		args.addObject(value);

		EOQualifier qual =
			EOQualifier.qualifierWithQualifierFormat("%@ = %@", args);
		qualifierArray.addObject(qual);
	}

	/**
	 * The value is wrapped in asterisks on both sides so a like match finds it anywhere in the
	 * field; the next method appends one only at the end, so it matches by prefix.
	 */
	public void addAsteriskedEqualsOrLikeQualifierToArray(
			String searchField,
			String value) {
		qualifierArray.addObject(
				MDSUtils.equalsOrLikeQualifier(
						searchField,
						MDSUtils.wrapWithAsterisks(value)));
	}

	public void addEqualsOrLikeQualifierToArray(
			String searchField,
			String value) {
		qualifierArray.addObject(
				MDSUtils.equalsOrLikeQualifier(
						searchField,
						MDSUtils.appendAsterisk(value)));

	}

	/**
	 * For values [a, b] on attribute x this adds (x = a) or (x = b) or (x = nil); an empty array
	 * leaves only the nil test, which still matches rows with the attribute unset.
	 */
	public void addOrQualifierUsingArrayAndAttribute(
			NSArray array,
			String attribute) {
		// Start with the array.
		NSMutableArray qualArray = new NSMutableArray();
		EOQualifier qual;
		NSArray args;
		Object attributeObject;

		for (Enumeration enumerator = array.objectEnumerator(); enumerator
				.hasMoreElements();) {
			attributeObject = enumerator.nextElement();

			// Each value becomes its own equality qualifier so the values are combined with or.
			args = new NSArray(attributeObject);
			qual =
				EOQualifier.qualifierWithQualifierFormat(
						attribute + " = %@",
						args);
			qualArray.addObject(qual);
		}
		qual =
			EOQualifier.qualifierWithQualifierFormat(attribute + "= nil", new NSArray());
		qualArray.addObject(qual);
		EOOrQualifier orQual = new EOOrQualifier(qualArray);

		qualifierArray.addObject(orQual);
	}

	/**
	 * <p>
	 * Similar to
	 * {@link DetailComponent#addOrQualifierUsingArrayAndAttribute(NSArray, String)},
	 * but doesn't add a key == nil qualifier to the or qualifier.
	 * </p>
	 */
	public void addOrQualifierUsingArrayAndAttributeExcludeNil(
			NSArray array,
			String attribute) {
		// Start with the array.
		NSMutableArray qualArray = new NSMutableArray();
		EOQualifier qual;
		NSArray args;
		Object attributeObject;

		for (Enumeration enumerator = array.objectEnumerator(); enumerator
				.hasMoreElements();) {
			attributeObject = enumerator.nextElement();

			args = new NSArray(attributeObject);
			qual =
				EOQualifier.qualifierWithQualifierFormat(
						attribute + " = %@",
						args);
			qualArray.addObject(qual);
		}

		// With an empty array the or-qualifier has no members at all, since no nil test is added
		// here.
		EOOrQualifier orQual = new EOOrQualifier(qualArray);
		qualifierArray.addObject(orQual);
	}

	// Subscriber of the current session.
	public Subscriber subscriber() {
		return ((Session) session()).subscriber();
	}
}
