/*
 * Backs list pages that fetch, sort, filter and show records, with a detail view that can be
 * toggled in place of the list. Per-request state such as the row colour generator, the editing
 * context cache and the translation dictionary is reset in appendToResponse, which also records
 * list visibility in the session so takeValuesFromRequest can restore it on backtracked pages.
 * Several values (editing context, cancel, save and delete actions, detail display group, dialog
 * message) are read lazily from bindings and cached. Search screens build qualifiers by calling
 * the add...ToArray helpers, which all append to qualifierArray, so that array must be assigned
 * before any of them is called.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.DialogMessageObjectHolder;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEODisplayGroup;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MessageDisplayer;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOOrQualifier;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSPropertyListSerialization;

import er.extensions.eof.ERXQ;
import er.extensions.qualifiers.ERXOrQualifier;

import org.apache.log4j.Logger;

public class ListComponent extends MDSDynamicBindingsComponent implements MessageDisplayer, DialogMessageObjectHolder    {
    protected static final String _EC_KEY = "ec";

    // log
    protected static Logger _logger = LoggerUtils.getLogger(ListComponent.class);

    // instance variables
    public boolean isNew;
    public String showList;
    public String cancelAction;
    private Boolean _listVisible = null;
    public boolean defaultAction;
    public boolean popupView;
    public WODisplayGroup listDG = new MDSEODisplayGroup();
    public boolean globalAdmin;
    public boolean sortDescending;
    public boolean editMode;
    public NSMutableDictionary listBindings = new NSMutableDictionary();
    public NSMutableDictionary bindings = new NSMutableDictionary();
    /**
     * Set when the component is constructed, holding the session subscriber's id under
     * "subscriberId".
     */
    public NSMutableDictionary popupBindings = new NSMutableDictionary(((Session)session()).subscriber().id(), "subscriberId");
    /**
     * Holds the session's tech as it was at construction; unlike the currentTech() method, it is
     * not moved into ec(). logoutText reads this field.
     */
    public Tech currentTech = ((Session)session()).currentTech();
    public Preference aPreference = ((Session)session()).aPreference();
    /**
     * Parsed from the current tech's subOptionPrefs property list, or from an empty dictionary
     * when the session has no tech. updatePrefsDict keeps it and the stored preferences in step.
     */
    public NSMutableDictionary prefsDict = (NSMutableDictionary)NSPropertyListSerialization.propertyListFromString((((Session)session()).currentTech() != null) ? ((Session)session()).currentTech().subOptionPrefs() : "{}");
    public Subscriber subscriber = ((Session)session()).subscriber();
    public ListPanel listPanel;
    public boolean col1;
    public boolean col2;
    public boolean col3;
    public boolean col4;
    public boolean col5;
    public boolean col6;
    public boolean col7;
    public boolean col8;
    public String message;
    public boolean showButton;
    public boolean showMessage;
    public int messageType;
    public NSMutableArray qualifierArray;

    public static final int SORT_ASCENDING = 1;
    public static final int SORT_DESCENDING = 0;

    public RowColorGenerator rowColorGenerator = new RowColorGenerator();

    public String selectedTabName;
    public int selectedTabIndex;

    protected static final String _DETAIL_ITEM_DG_KEY = "detailItemDG";
    protected static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";

    /* **************************************************
       Constructors
      ************************************************** */
    public ListComponent(WOContext context) {
        super(context);
    }

    /**
     * Filled on first use and reused for the rest of this component's life, unless
     * setDialogMessageObject replaces it.
     */
    DialogMessage _dialogMessageObjectCache = null;
    public DialogMessage dialogMessageObject()  {
        if( _dialogMessageObjectCache == null )	{
            _logger.debug("ListComponent (" + this.getClass().getName() + "): attempting to pull dialogMessageObject from binding...");
            // A bound message object takes priority; a new DialogMessage built on this component
            // is created only when the binding yields null.
            _dialogMessageObjectCache = (DialogMessage)this.valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            if( _dialogMessageObjectCache == null )	{
                _logger.debug("ListComponent (" + this.getClass().getName() + "): dialogMessageObject is null.  Creating new...");
                _dialogMessageObjectCache = new DialogMessage(this);
            }
        }
        return _dialogMessageObjectCache;
    }

    public void setDialogMessageObject(DialogMessage dialogMessage)   {
        _dialogMessageObjectCache = dialogMessage;
    }

    /* **************************************************
       Overriden auxiliary methods
      ************************************************** */
    /**
      * takeValuesFromRequest(aRequest, aContext) is overridden to restore
      * the list visibility on backtracked pages.
    */
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext)  {
        // On a backtracked page, the visibility the session recorded for that page is restored
        // before super processes the form values. Only a visible list is restored; otherwise the
        // current value is kept.
        if( ((Session)session()).isBacktrackedPage())    {
            _logger.debug("Backtracked page; checking whether list is visible...");
            if( ((Session)session()).isListVisible() )  {
                this.setListVisible(true);
                _logger.debug("  List is visible.");
            }
        }
        super.takeValuesFromRequest(aRequest, aContext);
    }


    /**
      * appendToResponse(aResponse, aContext) is overridden to empty
      * the row color array so rows will alternate colors starting with
      * the first row every time.
    */
    public void appendToResponse(WOResponse aResponse, WOContext aContext)  {
        rowColorGenerator.reset();
        // With a nested context, the cache is kept across responses so the same child context and
        // its pending changes survive. Clearing it would make ec() build a new child on the next
        // call.
        if( !usingNestedEditingContext() )  {
            _ecCache = null;
        }
        // Clearing the cache makes translationDict() fetch the session's dictionary again, so a
        // language change shows up on the next render.
        _translationDict = null;

        // Record list visibility for this context for proper back support.
        ((Session)session()).setIsListVisibleForContextId(this.listVisible(), aContext.contextID());
        super.appendToResponse(aResponse, aContext);
    }

	private EOEditingContext _ecCache = null;
    private NSDictionary<String,String> _translationDict;

    /**
     * Subclasses return true to have ec() wrap the bound or default context in a new nested
     * editing context.
     */
    protected boolean usingNestedEditingContext() {
        return false;
    }

    /**
     * @return the bound editing context, or the session-default one
     */
    public EOEditingContext ec() {
        // The cache is cleared after each response unless a nested context is in use, so the
        // binding is read again on every render cycle.
        if (_ecCache == null) {
            _ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
            if (_ecCache == null) {
                _logger.debug("ListComponent (" + this.getClass().getName() + "): No 'ec' binding provided; using" +
                        " session-default editing context.");
                _ecCache = this.session().defaultEditingContext();
            }
            if (usingNestedEditingContext()) {
               // The child context is created once per cache fill. Its parent is whichever context
               // was resolved above.
               _ecCache = MDSEditingContext.newEditingContext(_ecCache, "nested from [" + _ecCache.toString() + "]");
            }
        }
        return _ecCache;
    }

    /**
     * Accepts and ignores the value so an 'ec' binding can be pushed without error. ec() reads the
     * binding itself.
     */
    public void setEc(EOEditingContext dummy)   {
        // dummy to enable key-value binding
    }

    public Tech currentTech()  {
		// Returns the session's tech as a local instance in ec(), so changes made through it, such
		// as sort order and preferences, are saved by ec().saveChanges().
		return MDSUtils.localInstanceOfObject(ec(), ((Session)session()).currentTech());
    }

    /**
      * @return translation dictionary for selected language from session
      */
    public NSDictionary<String,String> translationDict()  {
        if( _translationDict == null )  {
            _translationDict = ((Session)session()).translationDict();
        }
        return _translationDict;
    }

    public void clearMessage()  {
        showMessage = false;
    }

    public void displayMessage(String message, int type, boolean showButton)    {
        showMessage = true;
        this.message = message;
        messageType = type;
        this.showButton = showButton;
    }


    public boolean isAdmin()    {
        return ((Session)session()).currentTech().isAdmin();
    }

    /**
     * Clears all eight column header flags.
     */
    public void resetColumnHeaders()    {
        col8 = false;
        col7 = false;
        col6 = false;
        col5 = false;
        col4 = false;
        col3 = false;
        col2 = false;
        col1 = false;
    }



    // accessors
    Boolean _defaultAction=null;
    public boolean defaultAction()  {
        return defaultAction;
    }

    /**
     * A true value is undone at once by the recursive call with false, so the field is false after
     * any call to this setter.
     */
    public void setDefaultAction(boolean newDefaultAction) {
        defaultAction = newDefaultAction;
        if( defaultAction ) {
            setDefaultAction(false);
        }
    }

    public String showList()    {
        return showList;
    }
    public void setShowList(String newShowList) {
        showList = newShowList;
    }

    /**
     * Returning null keeps the same page and shows the list again in place of the detail view.
     */
    public WOComponent hideDetail() {
        setListVisible(true);
        return null;
    }

    public WOComponent hideDeletedDetail() {
        // The selected objects are removed through the display group and the displayed list is
        // refreshed before the list is shown again.
        listDG.deleteSelection();
        listDG.updateDisplayedObjects();
        setListVisible(true);
        return null;
    }


    public boolean listVisible()    {
        // The list is visible by default until setListVisible or a backtrack restore says
        // otherwise.
        if(_listVisible == null)   {
            _listVisible = Boolean.TRUE;
        }
        return _listVisible.booleanValue();
    }

    public void setListVisible(boolean newListVisible) {
        _listVisible = new Boolean(newListVisible);
        if(_logger.isDebugEnabled() && !newListVisible)   {
            _logger.debug(this.getClass().getName() + " setListVisible("+newListVisible+")");
        }
    }

    public boolean isNew()    {
        return isNew;
    }

    public void setIsNew(boolean newIsNew)    {
        isNew = newIsNew;
    }


    public WODisplayGroup listDG()    {
        return listDG;
    }

    public void setListDG(WODisplayGroup newListDG)    {
        listDG = newListDG;
    }

    public boolean globalAdmin()    {
        return globalAdmin;
    }

    public void setGlobalAdmin(boolean newGlobalAdmin)    {
        globalAdmin = newGlobalAdmin;
    }

    /**
     * Toggles the sort direction using the current tech's stored sortOrder, or the sortDescending
     * field when there is no tech. Only key1 ever sorts descending; key2 and key3 always sort
     * ascending as tie-breakers. The opposite direction is then stored on the tech and saved, so
     * the next call reverses the order. Example: a stored value of 0 (SORT_DESCENDING) gives key1
     * descending and stores 1; the next call sorts key1 ascending and stores 0. Null keys are
     * skipped.
     */
    public void sort(WODisplayGroup aDisplayGroup, String key1, String key2, String key3)   {
        NSMutableArray orderings = new NSMutableArray();
        Tech currentTech = currentTech();
        if( (currentTech == null && sortDescending) || (currentTech != null && currentTech.sortOrder().intValue() == SORT_DESCENDING))    {
            sortDescending = true;
            if( key1 != null)   {
                EOSortOrdering s1 = new EOSortOrdering(key1, EOSortOrdering.CompareCaseInsensitiveDescending);
                orderings.addObject(s1);
            }
            if( key2 != null)   {
                EOSortOrdering s2 = new EOSortOrdering(key2, EOSortOrdering.CompareCaseInsensitiveAscending);
                orderings.addObject(s2);
            }
            if( key3 != null)   {
                EOSortOrdering s3 = new EOSortOrdering(key3, EOSortOrdering.CompareCaseInsensitiveAscending);
                orderings.addObject(s3);
            }
            if( currentTech != null )   {
                currentTech.setSortOrder(new Integer(SORT_ASCENDING));
            }
        }
        else    {
            sortDescending = false;
            if( key1 != null)   {
                EOSortOrdering s1 = new EOSortOrdering(key1, EOSortOrdering.CompareCaseInsensitiveAscending);
                orderings.addObject(s1);
            }
            if( key2 != null)   {
                EOSortOrdering s2 = new EOSortOrdering(key2, EOSortOrdering.CompareCaseInsensitiveAscending);
                orderings.addObject(s2);
            }
            if( key3 != null)   {
                EOSortOrdering s3 = new EOSortOrdering(key3, EOSortOrdering.CompareCaseInsensitiveAscending);
                orderings.addObject(s3);
            }
            if( currentTech != null )   {
                currentTech.setSortOrder(new Integer(SORT_DESCENDING));
            }
        }

        aDisplayGroup.setSortOrderings(new NSArray(orderings));
        // A batch size of 0 turns off batching, so the whole sorted list is shown on one page.
        aDisplayGroup.setNumberOfObjectsPerBatch(0);
        aDisplayGroup.updateDisplayedObjects();
        // Writes the sorted order back as the group's object array, so the order stays in place
        // even if the orderings are later changed.
        aDisplayGroup.setObjectArray(aDisplayGroup.displayedObjects());
        // Saves the sort order just written to the tech so it persists between requests.
        ec().saveChanges()	;
    }

    /**
     * Same toggle as sort, but driven only by the sortDescending field and with nothing saved.
     * Example: with sortDescending false, key1 sorts descending and the field becomes true; the
     * next call sorts ascending and sets it back to false.
     */
    public void clientSort(WODisplayGroup aDisplayGroup, String key1, String key2, String key3)    {
        NSMutableArray orderings = new NSMutableArray();

        if( !sortDescending )    {
            if( key1 != null)   {
                EOSortOrdering s1 = new EOSortOrdering(key1, EOSortOrdering.CompareCaseInsensitiveDescending);
                orderings.addObject(s1);
            }
            if( key2 != null)   {
                EOSortOrdering s2 = new EOSortOrdering(key2, EOSortOrdering.CompareCaseInsensitiveAscending);
                orderings.addObject(s2);
            }
            if( key3 != null)   {
                EOSortOrdering s3 = new EOSortOrdering(key3, EOSortOrdering.CompareCaseInsensitiveAscending);
                orderings.addObject(s3);
            }
            sortDescending = true;
        }
        else    {
            sortDescending = false;
            if( key1 != null)   {
                EOSortOrdering s1 = new EOSortOrdering(key1, EOSortOrdering.CompareCaseInsensitiveAscending);
                orderings.addObject(s1);
            }
            if( key2 != null)   {
                EOSortOrdering s2 = new EOSortOrdering(key2, EOSortOrdering.CompareCaseInsensitiveAscending);
                orderings.addObject(s2);
            }
            if( key3 != null)   {
                EOSortOrdering s3 = new EOSortOrdering(key3, EOSortOrdering.CompareCaseInsensitiveAscending);
                orderings.addObject(s3);
            }
        }

        aDisplayGroup.setSortOrderings(new NSArray(orderings));
        aDisplayGroup.setNumberOfObjectsPerBatch(0);
        aDisplayGroup.updateDisplayedObjects();
        aDisplayGroup.setObjectArray(aDisplayGroup.displayedObjects());
    }

    public NSDictionary bindings()    {
        // Builds a new dictionary on each call, binding the session subscriber's id under
        // "subscriberId". buildList passes it to the fetch specification.
        return new NSDictionary(((Session)session()).subscriber().id(), "subscriberId");
    }


    public void buildList(String entity, String fetchspec, int batchSize)    {
        // Runs the named fetch specification on the entity with the subscriber binding, replacing
        // whatever the display group held before.
        listDG.setObjectArray(MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), entity, fetchspec, bindings()));
        listDG.setNumberOfObjectsPerBatch(batchSize);
    }

    public boolean editMode()   {
        return editMode;
    }

    public void setEditMode(boolean newEditMode) {
        editMode = newEditMode;
    }

    public WOComponent toggleMode()    {
        if( editMode )  {
            setEditMode(false);
        }
        else    {
            setEditMode(true);
        }
        return null;
    }

    private String _cancelAction = null;
    /**
     * Read from the binding once and then cached. setCancelAction writes the public field, which
     * this getter does not read.
     */
    public String cancelAction()    {
        // synchronizing with bindings
        if( _cancelAction == null ) {
            _cancelAction = (String)valueForBinding("cancelAction");
        }
        return _cancelAction;
    }

    public void setCancelAction(String newCancelAction) {
        cancelAction = newCancelAction;
    }

    public WOComponent parentCancel() {
        // Unsaved edits in ec() are discarded before the parent's cancel action runs.
        ec().revert();
        performParentAction(cancelAction());
        return null;
    }

    public WOComponent parentNext() {
        performParentAction("nextItem");
        return null;
    }

    public WOComponent parentPrevious() {
        performParentAction("previousItem");
        return null;
    }

    public void updatePrefsDict(String value, String key)  {
        // Writes and saves only when the key is missing or its value differs. Example: if key "k"
        // already holds "a", calling with "a" does nothing.
        if( prefsDict.objectForKey(key) == null || !((String)prefsDict.objectForKey(key)).equals(value) ) {
            prefsDict.setObjectForKey(value,key);
            // Pushes the whole dictionary to the tech's stored preferences, then saves through
            // ec(), the context that holds that tech.
            currentTech().updateSubOptionPrefs(prefsDict);
            ec().saveChanges();
        }
    }

    public Tech currentUser()   {
        return currentTech();
    }

    public WOComponent logout() {
        LogoutPage nextPage = (LogoutPage)pageWithName("LogoutPage");
        nextPage.preference = ((Session)session()).aPreference();
        return nextPage;
    }

    public String logoutText()  {
        return "Logout " + currentTech.firstInitialAndLastName();
    }


    //    ACCESSORS -- For Enterprise Objects Which Don't Have A Well-Defined List Component
    public NSArray ldapConnectionArray()    {
        return ((Session)session()).ldapConnectionArray();
    }

    public NSArray<Tech> techArray()    {
        return ((Session)session()).techArray();
    }

    public NSArray<Tech> techOnlyArray()    {
        // Keeps only techs whose isAdmin is false.
        return ERXQ.filtered(techArray(), ERXQ.equals("isAdmin", Boolean.FALSE));
    }

    public NSArray locationArray()    {
        return ((Session)session()).locationArray();
    }

    public NSArray locationGroupArray() {
        return ((Session)session()).locationGroupArray();
    }

    public NSArray techGroupArray() {
        return ((Session)session()).techGroupArray();
    }

    public NSArray modelArray()    {
        return ((Session)session()).modelByManufacturerArray();
    }

    public NSArray manufacturerArray()    {
        return ((Session)session()).manufacturerArray();
    }

    public NSArray departmentArray()    {
        return ((Session)session()).departmentArray();
    }

    public NSArray departmentGroupArray()    {
        return ((Session)session()).departmentGroupArray();
    }

    public NSArray discoveryConnectionArray()   {
        return ((Session)session()).discoveryConnectionArray();
    }

    public NSArray assetTypeArray()    {
        return ((Session)session()).assetTypeArray();
    }

    public NSArray warrantyTypeArray()    {
        return ((Session)session()).warrantyTypeArray();
    }

    public NSArray assetStatusArray()    {
        return ((Session)session()).assetStatusArray();
    }

    public NSArray leaseTypeArray()    {
        return ((Session)session()).leaseTypeArray();
    }

    public NSArray vendorArray()    {
        return ((Session)session()).vendorArray();
    }

    public NSArray statusTypesArray()   {
        return ((Session)session()).statusTypeArray();
    }

    public NSArray priorityTypesArray() {
        return ((Session)session()).priorityTypeArray();
    }

    public NSArray problemTypeArray()   {
        return ((Session)session()).problemTypeArrayForCurrentTech();
    }

    public NSArray allProblemTypesArray() {
        return ((Session)session()).allProblemTypeArray();
    }

    public NSArray billingRateArray()   {
        return ((Session)session()).billingRateArray();
    }

    public NSArray billingTermArray()   {
        return ((Session)session()).billingTermArray();
    }

    public NSArray activeStatusTypes()  {
        return ((Session)session()).activeStatusTypes();
    }

    public NSArray listFilterStatusTypes()  {
        return ((Session)session()).listFilterStatusTypes();
    }

    public NSArray techPermissionsArray()   {
        return ((Session)session()).techPermissionsArray();
    }
    public NSArray companyArray()    {
        return ((Session)session()).companyArray();
    }


    private WODisplayGroup _detailItemDG = null;
    public WODisplayGroup detailItemDG()    {
        // synchronizing with bindings
        if( _detailItemDG == null ) {
            _detailItemDG = (WODisplayGroup)valueForBinding(_DETAIL_ITEM_DG_KEY);
        }
        return _detailItemDG;
    }

    private String _saveAction = null;
    protected static final String _SAVE_ACTION_KEY = "saveAction";
    public String saveAction()    {
        // synchronizing with bindings
        if( _saveAction == null ) {
            _saveAction = (String)valueForBinding(_SAVE_ACTION_KEY);
        }
        return _saveAction;
    }

    private String _deleteAction = null;
    protected static final String _DELETE_ACTION_KEY = "deleteAction";
    public String deleteAction()    {
        // synchronizing with bindings
        if( _deleteAction == null ) {
            _deleteAction = (String)valueForBinding(_DELETE_ACTION_KEY);
        }
        return _deleteAction;
    }
    /**
     * Runs whatever action name the "deleteAction" binding supplies.
     */
    public WOComponent parentDelete() {
        performParentAction(deleteAction());
        return null;
    }


    public void addBooleanEqualsQualilfierToArray(String searchField, boolean value)   {
        // A true value matches a stored 1. A false value matches 0 or null, so rows with no value
        // count as false.
        if( value ) {
            addEqualsQualifierToArray(searchField, new Integer(1));
        }
        else    {
            ERXOrQualifier qualifier = ERXQ.or(
                                                ERXQ.equals(searchField, new Integer(0)),
                                                ERXQ.isNull(searchField));
            qualifierArray.addObject(qualifier);
        }
    }

    public void addEqualsQualifierToArray(String searchField, Object value)   {
        // The empty marker and "-" both produce a qualifier that matches a nil field instead of a
        // literal comparison.
        if(MdsEmptyValue.instance.equals(value) || "-".equals(value))	{
            EOQualifier noValueQual = EOQualifier.qualifierWithQualifierFormat("(" + searchField + "=nil)", null);
            qualifierArray.addObject(noValueQual);
        }
        else    {
            qualifierArray.addObject(ERXQ.equals(searchField, value));
        }
    }

    public void addAsteriskedEqualsOrLikeQualifierToArray(String searchField, String value)   {
        // "-" means "no value" and becomes a nil match. Any other value goes through
        // MDSUtils.wrapWithAsterisks before the equals-or-like qualifier is built.
        if( "-".equals(value) )  {
            addEqualsQualifierToArray(searchField, MdsEmptyValue.instance);
        }
        else
        {
            qualifierArray.addObject(MDSUtils.equalsOrLikeQualifier(searchField, MDSUtils.wrapWithAsterisks(value)));
        }
    }

    public void addEqualsOrLikeQualifierToArray(String searchField, String value)   {
        // Same as addAsteriskedEqualsOrLikeQualifierToArray, except that the value goes through
        // MDSUtils.appendAsterisk.
        if( "-".equals(value) )  {
            addEqualsQualifierToArray(searchField, MdsEmptyValue.instance);
        }
        else
        {
            qualifierArray.addObject(MDSUtils.equalsOrLikeQualifier(searchField, MDSUtils.appendAsterisk(value)));
        }
    }

    /**
     * Builds one OR of equality tests, one per object, plus a test for a null attribute. Example:
     * two objects give a three-branch OR that also matches rows with no value.
     */
    public void addOrQualifierUsingArrayAndAttribute(NSArray array, String attribute)   {
        NSMutableArray qualArray = new NSMutableArray();
        for(Object aObject: array) {
            qualArray.addObject(ERXQ.equals(attribute, (EOEnterpriseObject)aObject));
        }
        qualArray.addObject(ERXQ.isNull(attribute));
        EOOrQualifier orQual = new EOOrQualifier(qualArray);
        qualifierArray.addObject(orQual);
    }

    /**
     * Same as addOrQualifierUsingArrayAndAttribute but without the null branch, so only rows
     * linked to one of the given objects match.
     */
    public void addOrQualifierUsingArrayAndAttributeWithNoNil(NSArray array, String attribute)   {
        NSMutableArray qualArray = new NSMutableArray();
        for(Object aObject: array) {
            qualArray.addObject(ERXQ.equals(attribute, (EOEnterpriseObject)aObject));
        }
        EOOrQualifier orQual = new EOOrQualifier(qualArray);
        qualifierArray.addObject(orQual);
    }
}
