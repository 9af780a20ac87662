package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ColumnSet;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.CustomFieldDefinitionAccessor;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStore;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/**
 * The column-set custom field selection editor.
 */
@SuppressWarnings("nls")
public class InlineCustomFieldSelectionEditor extends ERXComponent {
    /** logging support */
    protected static Logger _logger = LoggerUtils.getLogger(InlineCustomFieldSelectionEditor.class);
    
    /** Flag to control the behavior of the Save button. */
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
    
    /**
     * Custom field definition class used for field-selection purposes.
     */
    public static class CustomFieldSelection {
        /** Selection for current custom field definition */
        public boolean selected;
        /** The corresponding custom field definition */
        public CustomFieldDefinition fieldDef;
    }

	/** The number of columns in the embedded table. */
	private static final int _NUM_COLUMNS = 1;
    
	/** The key for the ec binding. */
    private static final String _EC_KEY = "ec";
    
    /** The key for the dialogMessageObject binding. */
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    
    /** The key for the tech binding. */
    private static final String _TECH_KEY = "tech";
    
    /** The key for the labelWidth binding. */
    private static final String _LABEL_WIDTH_KEY = "labelWidth";
    
    /** The key for the columnSet binding. */
    private static final String _COLUMN_SET_KEY = "columnSet";

    /** 
     * Default constructor.
     * 
     * @param context The current context.
     */
    public InlineCustomFieldSelectionEditor(WOContext context) { super(context); }

    /** 
     * @return Flag indicating whether the receiving object synchronizes its variables with the bindings.
     */
    public boolean synchronizesVariablesWithBindings() { return false; }

    /** @see com.brimemex.appserver.WOComponent#appendToResponse */
    public void appendToResponse(WOResponse aResponse, WOContext aContext)
    {
        /* Clear any cached instance variables: */
        _ecCache = null;
        // Dropped at the start of each render so the bindings are read afresh. The selections
        // rebuilt during this render are the ones the checkboxes fill on the next
        // takeValuesFromRequest. The dialog message and label width caches are not cleared and
        // keep their first values.
        _customFieldSelections = null;
        _tech = null;
        _defsAccessor = null;
        // Must start at 0 because isSelectionStartingRow increments it once per cell during
        // rendering.
        _selectionCount = 0;
        _columnSet = null;
        
        super.appendToResponse(aResponse, aContext);
    }

	/**
	 * Employed to put checkbox selections into the column set object.
	 * @see com.brimemex.appserver.WOComponent#takeValuesFromRequest
	 */
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext)
    {
        // Called first so the checkbox values are written into the cached CustomFieldSelection
        // objects before they are read below.
        super.takeValuesFromRequest(aRequest, aContext);

        /* Remove all currently selected custom field definitions from the column set's
         * selectedCustomFieldDefs relationship; otherwise removing existing items from
         * the column set definition will be ignored.  @todo This should be done below
         * to avoid extra work.
         */
        for (CustomFieldDefinition customFieldDef : defsAccessor().selectedColumnDefinitionsForTech(tech())) {
         	// Removing everything and re-adding the checked entries is how an unchecked box drops
         	// out. This runs on every request that reaches this component.
         	columnSet().removeObjectFromBothSidesOfRelationshipWithKey(
         	        customFieldDef, "selectedCustomFieldDefs"); 
        }
        
        /* Now process and add each selected custom field entry: */
        for (CustomFieldSelection aCustomFieldSelection : customFieldSelections()) {
            if (aCustomFieldSelection.selected) {
            	// fieldDef is brought into ec() because a relationship may only join objects in
            	// the same editing context.
            	columnSet().addObjectToBothSidesOfRelationshipWithKey(
            	        MDSUtils.localInstanceOfObject(ec(), aCustomFieldSelection.fieldDef),
            	        "selectedCustomFieldDefs");
            }
        }
    }

    /** Cached editing context */
	private EOEditingContext _ecCache = null;
	
    /** 
     * Fetches the editing context from the 'ec' binding; otherwise the session's
     * default editing context is used.
     * 
     * @return Editing context to use; cannot return null.
     */
    public EOEditingContext ec()
    {
        if (_ecCache == null) {
            _ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
            // Falls back to the session's default context, so the result is never null.
            if (_ecCache == null) {
                _logger.debug("InlineCustomFieldSelectionEditor: No 'ec' binding provided; using session-default editing context.");
                _ecCache = session().defaultEditingContext();
            }
        }
        
        return _ecCache;
    }
    
    /** Cache for 'dialogMessageObject' binding */
    DialogMessage _dialogMessageObjectCache = null;

    /** Tech assigned to the 'tech' binding */
    private Tech _tech;

    /** Accessor for custom field definitions */
    private CustomFieldDefinitionAccessor _defsAccessor;

    /** String for label width (e.g. 1"-2", 33%, etc) */
    private String _labelWidth;

    /** The column set being edited */
    private ColumnSet _columnSet;

    /** The current custom field selection repetition */
    public CustomFieldSelection aCustomFieldSelection;

    /** 
     * Null-cached accessor for the 'dialogMessageObject' binding.
     *
     * @return Component for displaying dialog messages.
     */
    public DialogMessage dialogMessageObject()
    {
        if (_dialogMessageObjectCache == null) {
            _dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            if (_dialogMessageObjectCache == null) {
                // Without a binding, a DialogMessage for this component is created and kept.
                _dialogMessageObjectCache = new DialogMessage(this);
            }
        }
        
        return _dialogMessageObjectCache;
    }

    /** 
     * Null-cached accessor for the 'tech' binding.
     *
     * @return Tech object assigned to binding with current editing context.
     */
    public Tech tech()
    {
        // If this yields null, the binding is read again on the next call.
        if (_tech == null) {
            _tech = (Tech)valueForBinding(_TECH_KEY);
            _tech = MDSUtils.localInstanceOfObject(ec(), _tech);
        }
        
        return _tech;
    }

    /** 
     * Null-cached accessor for definitions accessor object.
     *
     * @return Custom field definition accessor for the column set's custom field type.
     */
    public CustomFieldDefinitionAccessor defsAccessor()
    {
        // Needs both the tech and columnSet bindings; the accessor is chosen by the column set's
        // custom field type.
        if (_defsAccessor == null) {
            _defsAccessor = tech().preference().customFieldDefinitionAccessors()
                    .accessorForEntityType(columnSet().customFieldType());
        }
        
        return _defsAccessor;
    }

    /** 
     * Null-cached accessor for the 'labelWidth' binding.
     *
     * @return Width of label column expressed as a numeric string (e.g. "25%")
     */
	public String labelWidth()
	{
		// A null binding leaves the cache empty, and the binding is read again next time.
		if (_labelWidth == null) {
			Object binding = valueForBinding(_LABEL_WIDTH_KEY);
			if (binding != null)  _labelWidth = binding.toString();
		}
		return _labelWidth;
	}

	/**
	 * @return The column set being edited.
	 */
	public ColumnSet columnSet() {
	    if (_columnSet == null) {
            _columnSet = (ColumnSet)valueForBinding(_COLUMN_SET_KEY);
	    }
	    return _columnSet;
	}
	
	/** Cached array of CustomFieldSelection objects */
	private NSArray<CustomFieldSelection> _customFieldSelections = null;
	
	/**
	 * Base custom-fields accessor.
	 * @return An NSArray of CustomFieldSelection objects.
	 */
	public NSArray<CustomFieldSelection> customFieldSelections() {
		if (_customFieldSelections == null) {
			NSMutableArray<CustomFieldSelection> selections = new NSMutableArray<CustomFieldSelection>();
			
			// Fetched once so each definition's checkbox starts checked exactly when that
			// definition is already in the column set.
			NSArray selectedCustomFieldDefs = defsAccessor().selectedColumnDefinitionsForTech(tech());
			
			/* Iterate through each available custom field definition and set the web checkbox
			 * selection based on whether it currently exists in the list of selected custom field
			 * definitions:
			 */
			for (CustomFieldDefinition aCustomFieldDefinition : defsAccessor()
			        .definitionsFilteredForUserHandlerAndBindings(tech(), null, null)) {
				CustomFieldSelection sel = new CustomFieldSelection();
				sel.fieldDef = aCustomFieldDefinition;
				sel.selected = MDSUtils.eoArrayContainsEo(selectedCustomFieldDefs, sel.fieldDef);
				selections.addObject(sel);
			}
			_customFieldSelections = selections;
		}
		
		return _customFieldSelections;
	}
	
	/** The cumulative number in the current row. */
	private int _selectionCount = 0;
	
	/**
	 * Has a side effect: each call advances the count, so the template must call it exactly once
	 * per cell. With _NUM_COLUMNS at 1, every cell starts a row.
	 */
	public boolean isSelectionStartingRow() { return _selectionCount++ % _NUM_COLUMNS == 0; }
	public boolean isSelectionEndingRow() { return _selectionCount % _NUM_COLUMNS == 0; }
	
	/**
	 * Gives the cells needed to fill the last row. With 3 columns and 4 selections it gives (3 -
	 * 1) % 3 = 2, and with 6 selections it gives 0. With _NUM_COLUMNS at 1 it is always 0.
	 */
	public int numEmptyCells() { return (_NUM_COLUMNS - (_selectionCount % _NUM_COLUMNS)) % _NUM_COLUMNS; }
	
    /** 
     * @return Extra attributes for the label cell: its width and CSS class.
     */
    public String labelOtherTagString() {
        return labelWidthString() + " class=\"columnLabel\"";
    }

	/**
	 * @return A width attribute for the label width, or an empty string if none is set.
	 */
	public String labelWidthString() {
	    // Left empty when no width is bound, so labelOtherTagString then holds only the class
	    // attribute.
	    String widthAttribute = "";
	    
	    if (!MDSUtils.isEmptyOrNullString(labelWidth())) {
	        widthAttribute = "width=\"" + labelWidth() + "\""; }
	    
	    return widthAttribute;
	}

  	/**
	 * Saves the editing context.
     * 
     * @return Null to return to the current page.
	 */
    public WOComponent saveAction()
    {
        String msg = "";
         
        try {
            ec().saveChanges();
            
    		/* Update the rest of the object graph if configuration option allows it: */
    		if (!_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
    			// Changes in a nested context reach the database only when the root saves. Each
    			// parent context is therefore saved in turn until the parent store is no longer an
    			// editing context. This is skipped while the flag stays true.
    			EOEditingContext ec = ec();
                EOObjectStore parentObjectStore;
     			while ((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext) {
     			    ec = (EOEditingContext)parentObjectStore;
     				ec.saveChanges();
     			}
    		}
    
            msg = "Changes have been saved.";
        }
        catch (Exception e) {
            msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e);
            _logger.error("InlineCustomFieldSelectionEditor: " + msg, e);
            
            try {
                // Discards all unsaved changes in ec(), which may be the session default context.
                // A failing revert is only logged, so the message is still shown.
                ec().revert();
            }
            catch (Exception e2) {
                _logger.error("InlineCustomFieldSelectionEditor: An error occurred while attempting to revert editing context after save failure: " + MDSUtils.beautifiedMessageForThrowable(e2), e2);
            }
        }
        
        // Both the success and the error text are shown as an info message.
        dialogMessageObject().displayInfoMessage(msg);
    
        return null;
	}
		
    /**
	 * Reverts the editing context.
     * @return Null to return to the current page.
	 */
	public WOComponent cancelAction()
	{
        // Reverts every unsaved change in ec(), not only the column-set selections.
        ec().revert();
		return null;
	}

}  //end InlineCustomFieldSelectionEditor class definition
