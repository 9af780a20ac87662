package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * DaysSelection component.
 * Displays a row of day-buttons, one for each label in the "labels" binding
 * (labels separated by ";").
 *
 * The "selectionsString" binding is a String of item indexes separated by ";".
 * Each index refers to a label in the same order as the "labels" binding,
 * starting with 0.
 */
public class DaysSelection extends WOComponent {

    private static Logger _logger = LoggerUtils.getLogger(DaysSelection.class);

    public DaysSelection(WOContext context)
    {
	super(context);
    }

	private static final String _IS_EDIT_MODE_KEY = "isEditMode";
	private static final String _LABELS_KEY = "labels";
	private static final String _SELECTIONS_STRING_KEY = "selectionsString";

	// A single day button: its label and its index key
	public static class Item
	{
	    public String label;
	    public Object key;
	    
	    public Item(String label, Object key)
	    {
			super();
			this.label = label;
			this.key = key;
	    }
	    
	    public boolean equals(Object obj) {
			// Equality uses only the key, so containsObject in isSelectedItem matches items by
			// index whatever their labels.
			return ((obj instanceof Item) && key.equals(((Item)obj).key));
	    }

	    /**
	     * Returns the first item whose key equals the given one, or null. Keys are Strings, so "2"
	     * matches but Integer 2 does not.
	     */
	    public static Item itemMatchingKey(Object key, NSArray items) {
			Item item = null;
			for (Item anItem: (NSArray<Item>)items) {
			    if (anItem.key.equals(key)) {
					item = anItem;
					break;
			    }
			}
			return item;
	    }
	    
	    public String toString() {
			return label + ": " + key;
	    }
	}

	private boolean _isEditMode;

	public void appendToResponse(WOResponse aResponse, WOContext aContext)
	{
		// reset the cached values so they are read again from the bindings
		_labels = null;
		_selectionsString = null;
		_selectedItems = null;
		_selectionsHiddenField = "";

		// Edit mode is captured at render time. That value decides, during the following request,
		// whether a submitted hidden-field value is accepted.
		_isEditMode = isEditMode();

		// The element ID makes hiddenFieldName unique for each instance on the page, e.g.
		// "DaysSelectionHiddenField0.3.1".
		_elementId = aContext.elementID();

		_logger.debug("DaysSelection.appendToResponse(): selectionsString = " + selectionsString());

		super.appendToResponse(aResponse, aContext);
	}

	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext)
	{

		_logger.debug("DaysSelecgtion.takeValuesFromRequest(): formValues = " + aRequest.formValues());
	   
		super.takeValuesFromRequest(aRequest, aContext);
	}



	public boolean synchronizesVariablesWithBindings() 
	{ return false; }

	public boolean isEditMode()
	{
		// Only an explicit Boolean.FALSE turns edit mode off. An unbound or null value means edit
		// mode.
		return ! Boolean.FALSE.equals( valueForBinding(_IS_EDIT_MODE_KEY) );
	}


	// selectionsString

	private String _selectionsString = null;


	public String selectionsString() 
	{
		if (_selectionsString == null) {
			_selectionsString = (String) valueForBinding(_SELECTIONS_STRING_KEY);
		}
		return _selectionsString;
	}


	// labels

	private Object _prevLabels = null;

	private String _labels = null;
    public Item anItem;


	public String labels()
	{
		if (_labels == null) {
			_labels = (String) valueForBinding(_LABELS_KEY);
		}
		return _labels;
	}


	// items

	private NSArray _items = null;

	// Builds one item per label, keyed by its index
	public NSArray items() {
		// Rebuilt whenever the labels binding differs from the labels the items were built from.
		String currentLabels = labels();
		if (_items == null || !(currentLabels == null ? _prevLabels == null : currentLabels.equals(_prevLabels))) {
			NSMutableArray items = new NSMutableArray();
			int i = 0;

			// Labels "Mon;Tue;Wed" give the items Mon:0, Tue:1 and Wed:2, with String keys.
			for (Iterator iterator = NSArray.componentsSeparatedByString(labels(), ";").iterator();iterator.hasNext();) {
				Object label = iterator.next();
				items.addObject(new Item((String)label, String.valueOf(i++)));
			}

			_items = items;
			_prevLabels = currentLabels;
		}
		return _items;
	}

	// selectedItems

	private NSMutableArray _selectedItems = null;
	private String _selectionsHiddenField;

	public NSMutableArray selectedItems() {
	if (_selectedItems == null) {
	    NSMutableArray selectedItems = new NSMutableArray();
	    
	    // "0;2" selects Mon and Wed. Indexes that match no item are skipped.
	    NSArray itemKeys = NSArray.componentsSeparatedByString(selectionsString(), ";");
	    for (Object key: itemKeys) {
		Item item = Item.itemMatchingKey(key, items());
		if (item != null) {
				selectedItems.addObject(item);
		}
	    }
	    _selectedItems = selectedItems;
	}
	return _selectedItems;
    }

    public void setSelectedItems(NSMutableArray items) {
	// Keys are joined in list order, so [Mon:0, Wed:2] becomes "0;2".
	NSArray keys = (NSArray) items.valueForKey("key");
	String dsStr = keys.componentsJoinedByString(";");
	setValueForBinding(dsStr, _SELECTIONS_STRING_KEY);
    }

    
    public String daysSelectionString() {
	// Selected labels are joined for display, e.g. "Mon, Wed".
	return ((NSArray)selectedItems().valueForKey("label")).componentsJoinedByString(", ");
    }
    
    public String selectionsHiddenField() {
		return _selectionsHiddenField;
	}


	// Only pushes the submitted selections to the binding when in edit mode
	public void setSelectionsHiddenField(String value) {
	   _logger.debug("DaysSelection.setSelectionsHiddenField( '" + value + "' )");

		// Outside edit mode, a submitted value is ignored and the binding is left unchanged.
		if ( _isEditMode ) {
			_selectionsHiddenField = value;
			// A null value leaves the binding as it is.
			if (_selectionsHiddenField != null) {
				setValueForBinding(_selectionsHiddenField, _SELECTIONS_STRING_KEY);
			}
		}
    }

    private String _elementId;

    public String hiddenFieldName() {
	   return "DaysSelectionHiddenField"+_elementId;
    }

    public boolean isSelectedItem() {
	return selectedItems().containsObject(anItem);
    }

    public String itemDivClass() {
	return "daysSelectionButton " +(isSelectedItem()? "buttonDown":"buttonUp");
    }

} // End of class DaysSelection
