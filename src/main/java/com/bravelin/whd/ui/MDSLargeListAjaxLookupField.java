package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.components.ERXComponent;

public class MDSLargeListAjaxLookupField extends ERXComponent {
  private static final long serialVersionUID = 1L;

  public boolean synchronizesVariablesWithBindings() { return false; }
  
  public MDSLargeListAjaxLookupField(WOContext context) {
    super(context);
  }
  
  /**
   * Sync the value of the selection binding to the value we get from the text field.
   */
  @Override
  public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
    super.takeValuesFromRequest(aRequest, aContext);
    // After the text field is read, an exact display-string match becomes the selection; no match
    // sets the selection binding to null.
    setValueForBinding(selectedItem(), "selection");
  }
  
  /**
   * Set the textFieldString to the value of displayString for the selection.
   */
  @Override
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    // Only when no text has been entered does the field show the current selection; text the user
    // typed is kept.
    if (textFieldString == null) {
      Object selection = selection();
      if (selection != null) {
        setItem(selection);
        textFieldString = displayString();
        // Run the parent's filter action for the restored text.
        if (filterAction() != null) {
          // Runs the action named by the filterAction binding on the parent, so the parent can
          // filter for the restored text.
          performParentAction(filterAction());
        }
      }
    }
    super.appendToResponse(aResponse, aContext);
  }
  
  /**
   * @return the value of the selection binding
   */
  public Object selection() {
    return valueForBinding("selection");
  }
  
  public void setItem(Object value) {
    setValueForBinding(value, "item");
  }
  
  /**
   * Uses the displayString binding if bound, evaluated against whatever the item binding currently
   * holds.
   */
  public String displayString() {
    String str;
    if (hasBinding("displayString")) {
      str = stringValueForBinding("displayString");
    }
    else {
      Object item = valueForBinding("item");
      // Without a displayString binding, the item's toString() is used and a null item shows as
      // the text "null".
      str = (item == null) ? "null" : item.toString();
    }
    return str;
  }
  
  public NSArray<Object> list() {
    return (NSArray<Object>)valueForBinding("list");
  }
  
  public String filterAction() {
    return (String) valueForBinding("filterAction");
  }
  
  public String textFieldString = null;
  
  public NSArray<Object> ajaxSearchValues() {
    NSMutableArray<Object> filteredValues = new NSMutableArray<Object>();
    for (Object anItem : list()) {
      // Each item is pushed into the parent's item binding so displayString() is evaluated for it;
      // the binding ends on the last item checked.
      setItem(anItem);
      String itemDisplayString = displayString();
      // Case-insensitive substring match, and null text matches every item. The count is checked
      // after adding, so at most 11 items are returned.
      if (textFieldString == null || (itemDisplayString != null && itemDisplayString.toLowerCase().indexOf(textFieldString.toLowerCase()) >= 0)) {
        filteredValues.addObject(anItem);
        if (filteredValues.count() > 10)
          break;
      }
    }
    return filteredValues;
  }
  
  /**
   * Given the current value of textFieldString, loop over all of the values in the list and
   * return the one that matches. This returned value will be the new selection value.
   * 
   * @return the matching item, or null if none matches
   */
  Object selectedItem() {
    Object selectedItem = null;
    // Null or empty text never matches. The match is exact and case-sensitive, and the first
    // matching item wins.
    if (!MDSUtils.isEmptyOrNullString(textFieldString)) {
      for (Object anItem : list()) {
        setItem(anItem);
        String displayString = displayString();
        if (textFieldString.equals(displayString)) {
          selectedItem = anItem;
          break;
        }
      }
    }
    return selectedItem;
  }
}
