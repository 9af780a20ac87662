package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ColumnSet;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStore;
import com.brimemex.foundation.NSMutableDictionary;

import er.extensions.components.ERXComponent;

import java.util.ArrayList;
import java.util.NoSuchElementException;

import org.apache.log4j.Logger;

/**
 * Provides interface/controls for ColumnSet user preference 
 * customization.
 * 
 */
public class ColumnSelectorPopupWindow extends ERXComponent 
{

    /**
     * Object for obtaining logging instances.
     */
    private static Logger _logger = LoggerUtils.getLogger(ColumnSelectorPopupWindow.class);
    
    /**
     * Controls whether changes saved by this component are saved just to the current EC, or to all MDS editing contexts.
     */
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = false;
     
    /**
     * Parameter key for the EC. 
     */
    private static final String _EC_KEY = "ec";
    
    /**
     * Parameter key for the dialog message object. 
     */
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    
    /**
     * Parameter key for the Tech who owns the ColumnSet.
     */
    private static final String _TECH_KEY = "tech";

    /**
     * Parameter key for the ColumnSet.
     */
    private static final String _COLUMN_SET_KEY = "columnSet";

    /**
     * Parameter key for the ColumnSet's columnSetType.
     */
    private static final String _COLUMN_SET_TYPE_KEY = "columnSetType";

        
    
    /**
     * Default constructor.
     * 
     * @param context Context this component operates within.
     */
    public ColumnSelectorPopupWindow(WOContext context)
    { super(context); }

    
    /*===========================================================
    |  WOComponent (override) / Overriding objects lifecycle methods 
    \===========================================================*/    
    /**
     * {@inheritDoc}
     * <p>
     * This method simply calls the parent class method.
     *
     * @see er.extensions.components.ERXComponent#appendToResponse(com.brimemex.appserver.WOResponse, com.brimemex.appserver.WOContext)
     */
    @Override
    public void appendToResponse (WOResponse aResponse, WOContext aContext)
    {
        super.appendToResponse(aResponse, aContext);
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * This method simply calls the parent class method.
     *
     * @see er.extensions.components.ERXComponent#takeValuesFromRequest(com.brimemex.appserver.WORequest, com.brimemex.appserver.WOContext)
     */
    @Override
    public void takeValuesFromRequest (WORequest aRequest, WOContext aContext)
    {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    /*==============================================================
    | Accessor Methods
    \==============================================================*/
    

    /**
     * Caches the editing context this component uses.
     */
    private EOEditingContext _ec = null;
    
    /**
     * Obtains the editing context this component uses.
     *
     * @return Editing context this component uses.
     */
    public EOEditingContext ec()
    {
    	if (_ec == null) {
    		// Created on first use and kept for the life of this component. The tech, the column
    		// set and every object this popup edits are moved into it, so saveAction and
    		// cancelAction act on this context alone.
    		_ec = MDSEditingContext.newEditingContext("columnSelectorEc");
    	}
    	return _ec;
    }
    
   
    /**
     * Caches the dialog message object used for this component.
     */
    DialogMessage _dialogMessageObjectCache = null;

    /**
     * Obtains the major message object used for this component.
     *
     * @return Major message object used for this component.
     */
    public DialogMessage dialogMessageObject()
    {
        if (_dialogMessageObjectCache == null) {
            // The parent's message object is preferred, so the save result appears wherever the
            // parent shows its messages. A private one is made only when the binding is unbound or
            // null.
            _dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            if (_dialogMessageObjectCache == null) {
                _dialogMessageObjectCache = new DialogMessage(this);
            }
        }
        return _dialogMessageObjectCache;
    }

    
    /**
     * Variable for tech cache.
     */
    private Tech _tech;
    
    /**
     * Sets the tech value we're tied to... Used by takeValuesFromRequest() methods
     * to set up correct variable bindings.
     * 
     * @param aTech Tech we're bound to in takeValuesFromRequest().
     */
    public void setTech(Tech aTech)
    {
        // A bound tech may belong to another editing context. It is swapped for its instance in
        // ec(), so the relationship changes saveAction makes are saved by ec(). Null stays null.
        _tech = aTech;
        if (_tech != null) {
            _tech = MDSUtils.localInstanceOfObject(ec(),_tech);
        }
    }
    
    /**
     * Obtains the tech who owns the ColumnSet we're working with.
     *
     * @return Tech who owns the ColumnSet we're working with.
     */
    public Tech tech()
    {
        if (_tech == null) {
            // The binding is read only while the cache is empty, so a tech already set through
            // setTech wins over the binding.
            _tech = (Tech)valueForBinding(_TECH_KEY);
            _tech = MDSUtils.localInstanceOfObject(ec(),_tech);
        }
        return _tech;
    }
    
    
    /**
     * Variable for columnSet cache.
     */
    private ColumnSet _columnSet;
    
    /**
     * Sets the ColumnSet we're tied to... Used by takeValuesFromRequest() methods
     * to set up correct variable bindings.
     * 
     * @param aColumnSet ColumnSet we're bound to in takeValuesFromRequest().
     */
    public void setColumnSet(ColumnSet aColumnSet)
    {
        _columnSet = aColumnSet;
        if (_columnSet != null) {
            _columnSet = MDSUtils.localInstanceOfObject(ec(),_columnSet);
        }
    }

    /**
     * Obtains the ColumnSet we're working on.
     * 
     * @return ColumnSet we're working on.
     */
    public ColumnSet columnSet()
    {
        if (_columnSet == null) {
            // With no bound column set, a new one is inserted into ec() and filled from the tech's
            // current column preferences for columnSetType(). This needs both the tech and
            // columnSetType bindings. Its isNew() state later decides whether saveAction flags the
            // session.
            _columnSet = (ColumnSet)valueForBinding(_COLUMN_SET_KEY);
            if (_columnSet == null) {
                _columnSet = new ColumnSet();
                ec().insertObject(_columnSet);
                _columnSet.setSubscriber(tech().subscriber());
                _columnSet.setColumnSetName("New Column Set");
                _columnSet.setColumnSetType(columnSetType());
                _columnSet.setTech(tech());
                _columnSet.setSelections(tech().columnPrefsForType(columnSetType().intValue()));
            } else {
                // A bound set is moved into ec() so its edits are saved or reverted with the rest.
                _columnSet = MDSUtils.localInstanceOfObject(ec(),_columnSet);
            }
        }
        return _columnSet;
    }
    
    
    /**
     * Variable for columnSetType cache.
     */
    private Number _columnSetType;
    
    /**
     * Sets the ColumnSet's columnSetType we work on... Used by takeValuesFromRequest() methods
     * to set up correct variable bindings.
     * 
     * @param aType Value we're bound to in takeValuesFromRequest().
     */
    public void setColumnSetType(Number aType)
    {
        _columnSetType = aType;
    }

    /**
     * Obtains the ColumnSet's columnSetType we work on.
     *
     * @return columnSetType we're working on.
     */
    public Number columnSetType()
    {
        if (_columnSetType == null) {
            // The cache is only filled by a non-null result, so an unbound type is read again on
            // every call.
            _columnSetType = (Number)valueForBinding(_COLUMN_SET_TYPE_KEY);
        }
        return _columnSetType;
    }

   
    
    
    /**
     * Variable to cache the prefs dict needed for display group.
     */
    private NSMutableDictionary _prefsDict;

    /**
     * Gets the columnSet's prefsDict needed for display group.
     *
     * @return The columnSet's prefsDict needed for display group.
     */
    public NSMutableDictionary prefsDict()
    {
        if (_prefsDict == null) {
            // Built once. Checkbox edits land only in this dictionary and reach the column set
            // when saveAction writes it back, so rebuilding it would drop unsaved changes.
            _prefsDict = columnSet().dictionaryFromSelectionsString();
        }
        return _prefsDict;
    }
    
    /*==============================================================
    | Repetition/Control objects
    \==============================================================*/
    
    /**
     * Object required for repetition(s).
     */
    public int checkboxIndex;

    /**
     * Return the count of checkbox names.
     */
    public int checkboxCount()
    {
        // Each row of columnSelectionsArray is [label, preference key, optional visibility
        // expression]. The count is the number of rows.
        return columnSelectionsArray().length;
    }
    
    /**
     * Relays the checkbox's value. Part of the checkbox repetition.
     *
     * @return current checkbox's value.
     */
    public Object checkboxValue()
    {
        // The row's element [1] is the key into prefsDict.
        return prefsDict().objectForKey(columnSelectionsArray()[checkboxIndex][1]);
    }

    /**
     * Indicates whether this checkbox should be visible
     * (based on any optional binding in element [2]).
     */
    public boolean isCheckboxVisible()
    {
        boolean isVisible = true;
        if (columnSelectionsArray()[checkboxIndex].length > 2) {
            // Element [2] has its key paths resolved against this component, and the result must
            // be a Boolean for the cast. A null result hides the row. Rows with only two elements
            // are always shown.
            Boolean value = (Boolean)MDSDynamicBindingsComponent.replaceKeyPathsInStringUsingComponent(
                        columnSelectionsArray()[checkboxIndex][2],
                        this);
            isVisible = ( (value == null) ? false : value.booleanValue());
        }
        return isVisible;
    }
    
    
    
    
    
    /**
     * Sets the current checkbox's value. Part of the checkbox repetition.
     */
    public void setCheckboxValue(Object value)
    {
        _logger.debug("Setting " + columnSelectionsArray()[checkboxIndex][1] + " (\"" + columnSelectionsArray()[checkboxIndex][0] + "\") = " + value);
        // This changes only the cached dictionary, not the column set itself.
        prefsDict().setObjectForKey(value, columnSelectionsArray()[checkboxIndex][1]);
    }
    
    /**
     * Relays the checkbox's name/label. Part of the checkbox repetition.
     *
     * @return current checkbox's name.
     */
    public String checkboxName()
    {
        return columnSelectionsArray()[checkboxIndex][0];
    }


    /**
     * Variable to hold the column selections array.
     */
    private String[][] _columnSelectionsArray;
    
    /**
     * Obtain the columnSelectionsArray.
     * 
     * @return columnSelections array.
     */
    public String[][] columnSelectionsArray()
    {
        if (_columnSelectionsArray == null) {
            // Cached once per instance. Reading it calls columnSet(), so it can create the new
            // column set when none is bound.
            _columnSelectionsArray = columnSet().columnSelectionsArray();
        }
        return _columnSelectionsArray;
    }
    
    
    
    /**
     * Part of binding var to tell parent to hide us.
     */
    public boolean hideWindow;

    
    
    
    
    
    
    
    /*==============================================================
    | Action methods
    \==============================================================*/

    /**
     * Saves the changes made to the column set.
     * 
     * @return null to stay on current page.
     */
    public WOComponent saveAction()
    {
        _logger.debug("ColumnSelectorPopupWindow.saveAction()...");
        _logger.debug("  colummnSet.columnSetType = " + columnSet().columnSetType());

        String msg = "";
        // The checkbox state is written back into the column set before the relationship is set
        // and the save runs, so the saved record carries it.
        columnSet().setSelectionsStringFromDictionary(prefsDict());
        
        /*=====================================
        | (Re)Establish relationship, if necessary.
        \=====================================*/
        switch(columnSet().columnSetType().intValue()) {
        // Type 1 maps to the tech's ticket column set, 2 to asset and 3 to client. Any other type
        // throws before anything is saved.
        case ColumnSet.TICKET_TYPE:
            tech().setTicketColumnSet(columnSet());
            break;
        case ColumnSet.ASSET_TYPE:
            tech().setAssetColumnSet(columnSet());
            break;
        case ColumnSet.CLIENT_TYPE:
            tech().setClientColumnSet(columnSet());
            break;
        default:
            throw new RuntimeException("INTERNAL ERROR: Unrecognized column set type: " + columnSetType());
        }


        /*=====================================
        | Save.
        \=====================================*/
        EOEditingContext ec;
        EOObjectStore parentObjectStore;

        try {
            // Read before saveChanges, since the object is no longer new after it. This value
            // decides whether the session is flagged, and the flag makes ColumnSetSelector skip
            // taking values on the next request.
            boolean isNew = columnSet().isNew();
            ec().saveChanges();

            // SAVE CHANGES TO PARENT ECs
            if (!_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
                ec = ec();
                // Saving a nested context only pushes its changes into its parent. Walking up and
                // saving each parent editing context carries them to the first parent store that
                // isn't an editing context.
                while ((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext) {
                    ec = (EOEditingContext)parentObjectStore;
                    ec.saveChanges();
                }
            }
            
            // REFRESH columnSets in session
            if (isNew) {
                ((Session)session()).setColumnSetAddedByLastHttpRequest(true);
            }
            ((Session)session()).refreshColumnSets();

            msg = "Changes have been saved.";
        } catch (Exception e) {
            // A failure at any level reverts only ec(). Parent contexts are left as they are.
            msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e);
            _logger.error("InlineCustomFieldSelectionEditor: " + msg, e);
            // ATTEMPT TO REVERT CHANGES
            try {
                // A failed revert is only logged, so the user still gets the save message.
                ec().revert();
            } catch (Exception e2) {
                _logger.error("InlineCustomFieldSelectionEditor: An error occurred while attempting to revert editing context after save failure: " + MDSUtils.beautifiedMessageForThrowable(e2), e2);
            }
        }

        // The message is shown and the window hidden whether or not the save succeeded.
        dialogMessageObject().displayInfoMessage(msg);
        
        hideWindow = true;  // Hide
        
        return null;  // Stay
    }
    
    /**
     * Cancels the changes made to this column set.
     * 
     * @return null to stay on current page.
     */
    public WOComponent cancelAction()
    {
        // Discards everything in ec(), including a column set inserted by columnSet(), so nothing
        // from this popup persists.
        ec().revert();
        hideWindow = true;  // Hide
        return null;  // Stay
    }
    
    /**
     * Deletes this column set.
     * 
     * @return null to stay on current page.
     */
    public WOComponent deleteAction()
    {
        /*=====================================
        | Remove relationship, if necessary.
        \=====================================*/
        switch(columnSet().columnSetType().intValue()) {
        // The tech's link for this type is cleared first, using the same 1/2/3 mapping as
        // saveAction. Other types throw before anything is deleted.
        case ColumnSet.TICKET_TYPE:
            tech().setTicketColumnSet(null);
            break;
        case ColumnSet.ASSET_TYPE:
            tech().setAssetColumnSet(null);
            break;
        case ColumnSet.CLIENT_TYPE:
            tech().setClientColumnSet(null);
            break;
        default:
            throw new RuntimeException("INTERNAL ERROR: Unrecognized column set type: " + columnSetType());
        }
        
        // CLEANUP the column selections
        try {
            // Links to the selected custom field definitions are removed before the delete. A
            // NoSuchElementException here is only logged, and the delete still goes ahead.
            for (CustomFieldDefinition aCustomFieldDef : new ArrayList<CustomFieldDefinition>(columnSet().selectedCustomFieldDefs())) {
                columnSet().removeFromSelectedCustomFieldDefs(aCustomFieldDef);
            }
        } catch (NoSuchElementException ex) {
            //this should never happen, but wrapped for diagnostics
            _logger.error("caught exception removing selected customFieldDefinition:" + ex, ex);
        }
        
        /*=====================================
        | Delete
        \=====================================*/
        ec().deleteObject(columnSet());
        // Only ec() is saved here. saveAction, by contrast, also saves the parent contexts.
        ec().saveChanges();
        ((Session)session()).refreshColumnSets();

        /*=====================================
        | Stay
        \=====================================*/
        hideWindow = true;
        return null;
    }

}
