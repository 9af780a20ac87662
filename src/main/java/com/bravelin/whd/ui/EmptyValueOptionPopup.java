package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;
import com.brimemex.foundation.NSArray;

import er.extensions.components.ERXComponent;

/**
 *
 * This is a helper component used in the rendering of
 * popups that offer an empty value. The EmptyValue instance
 * is rendered using its own string; when it is selected
 * (i.e., on form submission), null is pushed to the 'item'
 * binding instead.
 *
 * Bindings:
 * 1. (optional) item
 *    Receives the selected item, or null for the EmptyValue instance.
 * 2. (optional) displayString::String
 *    A string that will be rendered for all non-EmptyValue objects
 *    in the list. Defaults to the item's toString().
 *    
 * 
 */
public class EmptyValueOptionPopup
	extends ERXComponent {
	
	public static final String ITEM_KEY = "item";
    private static final String DISPLAY_STRING_KEY = "displayString";   
	
	public MdsEmptyValue emptyValueItem;
	public NSArray<MdsEmptyValue> emptyValueItemList;
	
	private Object item;
	
    /**
     * Public constructor
     */
    public EmptyValueOptionPopup(WOContext context) {
	  super(context);
	  // The empty option is always MdsEmptyValue.instance, and the equals tests below rely on that
	  // to recognise it.
	  this.emptyValueItem = MdsEmptyValue.instance;
	  this.emptyValueItemList = new NSArray<MdsEmptyValue>(this.emptyValueItem);
    }
    
    
    /**
     * Override synchronizesVariablesWithBindings().  Do not synchronize;
     * the 'item' binding is pushed manually in setItem().
     */
    @Override
    public boolean synchronizesVariablesWithBindings() {
    	return false;
    }
    
    
    public Object item() {
    	return this.item;
    }
    /**
     * The raw item is kept locally for displayString. The parent receives null instead of the
     * empty value, and the parent is updated only when 'item' is bound.
     */
    public void setItem(Object item) {
    	this.item = item;
    	
    	if(this.hasBinding(ITEM_KEY)) {
    		if(!this.emptyValueItem.equals(item)) {
    			this.setValueForBinding(item, ITEM_KEY);
    		}
    		else {
        		this.setValueForBinding(null, ITEM_KEY);    			
    		}
    	}
    }
    

	public String displayString() {
		String displayString;
		
		// The empty value always shows its own text and never uses the displayString binding.
		if(this.emptyValueItem.equals(this.item)) {
			displayString = this.emptyValueItem.toString();
		}
		else {
			displayString = this.stringValueForBinding(DISPLAY_STRING_KEY);
			if(displayString == null) {
				displayString = this.item.toString();
			}
		}
		
		return displayString;
	}
}
