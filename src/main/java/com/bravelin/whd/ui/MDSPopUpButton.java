package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.components.ERXComponent;

/**
 * <p>Our own pop up button component, wrapping the standard selection
 * elements with some additional bindings.</p>
 * 
 * <p>MDSPopUpButton supports these bindings:</p>
 * <ul>
 * <li><tt>list</tt>: Items to choose from. Either an NSArray or a string of
 *   values delimited by ';' or ','.</li>
 * <li><tt>selection</tt>: Currently selected object. If unbound and no
 *   'noSelectionString' is given, the first item of 'list' is displayed.</li>
 * <li><tt>item</tt>: Current list item. If unbound it is kept in an instance
 *   variable.</li> 
 * <li><tt>onChange</tt>: Provide the means for MDSPopUpButton users to bind to an
 *   onChange javascript event.</li>
 * <li><tt>displayString</tt>: Label shown for an item. If left unbound the
 *   item.toString() result is the default label.</li>
 * <li><tt>noSelectionString</tt>: Label for the "no selection" option.</li>
 * <li><tt>editMode</tt>: Whether the selection can be edited. Defaults to
 *   TRUE.</li>
 * <li><tt>additionalListItems</tt>: Extra items added to those from 'list'.
 *   Same forms as 'list'.</li>
 * <li><tt>prependAdditionalItems</tt>: Set to 'TRUE' to show additional items
 *   before 'list' items. Defaults to 'FALSE' (additional items after 'list'
 *   items).</li>
 * <li><tt>lateBinding</tt>: If TRUE, values are taken from the request when
 *   the action is invoked instead of during takeValuesFromRequest.</li>
 * <li><tt>id</tt>: Id attribute used directly in the html.</li>
 * <li><tt>filterAction</tt>: Name of the parent action performed by
 *   parentFilterAction().</li> 
 * </ul>
 */
public class MDSPopUpButton extends ERXComponent {
    /**
     * Key used to return and set actual list item object.
     */
    public static final String ItemKey = "item";

    /**
     * Key used to return list item display label. If not present item.toString()
     * is used.
     */
    public static final String DisplayStringKey = "displayString";

    /**
     * Key used to indicate when to use MDSSelectionList instead of
     * WOPopUpButton works for lists larger than count.
     */
    public static final String UseLargeListIfMoreThanKey =
            "useLargeListIfMoreThan";

    /**
     * Default threshold over which to use MDSSelectionList if unset.
     */
    public static final Integer DefaultLargeListThreshold = new Integer(1);

    /**
     * Key used to return string to display when no selection is done.
     */
    public static final String NoSelectionStringKey = "noSelectionString";

    /**
     * Key used to return string used for onChange javascript event.
     */
    public static final String OnChangeKey = "onChange";

    /**
     * Whether the selection can be edited. Defaults to true.
     */
    public static final String EditModeKey = "editMode";

    /**
     * Selected object.
     */
    public static final String SelectionKey = "selection";

    /**
     * List of items.
     */
    public static final String ListKey = "list";

    /**
     * Key to use to get lateBinding (boolean value), defaults to false.
     */
    public static final String _LATE_BINDING_KEY = "lateBinding";

    /**
     * Id attribute set directly on html select tag.
     */
    public static final String _IdKey = "id";

    /**
     * Action string used in javascript when filtering on select list changes.
     */
    public static final String _FILTER_ACTION_KEY = "filterAction"; 

    /**
     * Additional items added to list.
     */
    public static final String AdditionalListItemsKey = "additionalListItems";

    /**
     * Binding key read by prependAdditionalItems(). An unbound key reads as false, so additional
     * items are appended after 'list'.
     */
    public static final String PrependAdditionalItems =
            "prependAdditionalItems";
    
    /**
     * Storage for item instance variable.
     */
    private Object _item;

    /**
     * Standard constructor.
     * 
     * @param context
     */
    public MDSPopUpButton(WOContext context) {
        super(context);
    }

    /**
     * We do our own updating of bindings after computing our contents.
     */
    public boolean synchronizesVariablesWithBindings() {
        // Returning false stops automatic pushing and pulling of bindings. Every accessor reads
        // valueForBinding itself, and _item is used only when 'item' is unbound.
        return false;
    }

    /**
     * Takes values from the request normally if no 'lateBinding'is checked.
     */
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        // Only a Boolean TRUE value turns on late binding. Null, unbound or any other value keeps
        // the normal early push during takeValuesFromRequest.
        boolean lateBinding = Boolean.TRUE.equals(valueForBinding(
            _LATE_BINDING_KEY));

        /*
         * If don't have late binding then read new value from request now.
         * Otherwise will be done on action invokation.
         */
        if (!lateBinding) {
            super.takeValuesFromRequest(aRequest, aContext);
        }
    }

    /**
     * Takes values from the request if have late binding and then
     * invokes the action.
     */
    public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
        boolean lateBinding = Boolean.TRUE.equals(valueForBinding(
            _LATE_BINDING_KEY));

        /*
         * If must do late binding then set value correctly. Otherwise 
         * early binding set before calling action.
         */
        if (lateBinding) {
            // Values are pushed to the parent here, just before super.invokeAction, so the action
            // sees the new selection. Swapping these two steps would run the action against the
            // old value.
            super.takeValuesFromRequest(aRequest, aContext); 
        }

        return super.invokeAction(aRequest, aContext);
    }

    /**
     * True unless the 'editMode' binding is explicitly FALSE.
     * 
     * @return
     */
    public boolean editMode() {
        // Only an explicit Boolean FALSE disables editing. Unbound or null means editable.
        boolean editMode = !Boolean.FALSE.equals(
                valueForBinding(EditModeKey));
        return editMode;
    }

    /**
     * Returns binding value for currently selected object.
     * 
     * @return
     */
    public Object selection() {
        return valueForBinding(SelectionKey);
    }

    /**
     * Array of complete set of option list values.
     * 
     * @return
     */
    public NSArray list() {

        /*
         * Simple case, normal list binding.
         */
        NSArray list = getListBinding(ListKey);

        /*
         * If additional item list binding then add its value to current list.
         * and return expanded array. We must convert to mutable array.
         */
        NSArray additionalListItems = getListBinding(AdditionalListItemsKey);
        // With neither 'list' nor 'additionalListItems' bound, this returns null rather than an
        // empty array. Otherwise a new mutable array is built on every call, so the bound arrays
        // themselves are never changed. Duplicates are kept. For example, list "a;b" and
        // additional "x" give a, b, x, or x, a, b when prepending.
        if (list != null || additionalListItems != null) {
            NSMutableArray combinedList = new NSMutableArray();

            /*
             * Optional binding decides whether to prepend.
             */
            if (this.prependAdditionalItems()) {
                if (additionalListItems != null) {
                    combinedList.addAll(additionalListItems);
                }
                if (list != null) {
                    combinedList.addAll(list);
                }
            } else {

                /*
                 * Standard default is to append any additional list.
                 */
                if (list != null) {
                    combinedList.addAll(list);                    
                }
                if (additionalListItems != null) {
                    combinedList.addAll(additionalListItems);
                }
            }

            /*
             * Ensure that we return the full list from now on.
             */
            list = combinedList;
        }

        return list;
    }
    
    /**
     * Check if should prefix additional item list before list items.
     * 
     * @return
     */
    public boolean prependAdditionalItems() {
        return booleanValueForBinding(PrependAdditionalItems);
    }
    
    /**
     * Convenience wrapper. We currently handle two forms of 'list' binding
     * String or NSArray.
     * 
     * @return
     */
    private NSArray getListBinding(String bindingKey) {
        // A null binding yields null. A String value is split on either ';' or ',', so "a;b,c" is
        // taken as three values.
        NSArray list = null;

        Object listObj = valueForBinding(bindingKey);

        if (listObj != null) {
            if (listObj instanceof NSArray) {
                list = (NSArray) listObj;
            } else if (listObj instanceof String) {
                list = MDSUtils.parseValuesFromDelimitedString(
                        (String) listObj, ";,");
            } else {
                // Any type other than NSArray or String fails at once, and the message names the
                // binding key and the class found.
                throw new RuntimeException("INTERNAL ERROR: Unrecognized '" +
                    bindingKey + "' binding type for MDSPopUpButton: " +
                    listObj.getClass().getName());
            }
        }

        return list;        
    }

    /**
     * Return true if should use MDSSelectionList instead of WOPopUpButton.
     * The threshold is currently fixed at -1, so this always returns false.
     * 
     * @return
     */
    public boolean useLargeList() {
        boolean useLargeList = false;

        /*
         * Return true if list size exceeds threshold. -1 means no large lists.
         */
        Number useLargeListIfMoreThanValue = new Integer(-1);
        if (useLargeListIfMoreThanValue == null) {
            useLargeListIfMoreThanValue = DefaultLargeListThreshold;
        }

        // -1 means large lists are never used. The method returns before list() is built.
        if (useLargeListIfMoreThanValue.equals(new Integer(-1))) {
            return false;
        }

        int largeListThreshold = useLargeListIfMoreThanValue.intValue();

        NSArray list = list();
        if (list != null) {
            // The list counts as large only when it has strictly more items than the threshold.
            if (list.count() > largeListThreshold) {
                useLargeList = true;
            }
        }
        return useLargeList;
    }

    /**
     * Returns current item either stored in instance variable or in 'item'
     * binding.
     * 
     * @return
     */
    public Object item() {
        // A bound 'item' always takes precedence. The instance variable only holds the current
        // item when the parent supplies no binding.
        Object itemBinding = _item;

        if (this.hasBinding(ItemKey)) {
            itemBinding = valueForBinding(ItemKey);
        }

        return itemBinding;
    }

    /**
     * Sets item either in instance variable or 'item' binding.
     * 
     * @param item
     */
    public void setItem(Object item) {
        // This mirrors item(), so reads and writes always go to the same storage.
        if (this.hasBinding(ItemKey)) {
            setValueForBinding(item, ItemKey);
        } else {
            _item = item;
        }
    }

    /**
     * Returns either the 'noSelectionString' binding or the
     * currently selected displayString from the item instance variable.
     * 
     * @return
     */
    public Object displayStringForSelection() {
        // The side effect is that item() is left pointing at the selection, or at the first list
        // entry. With 'item' bound, this also writes that object back to the parent's binding.
        Object displayString = "";

        /*
         * If no 'selection' defined then use noSelectionString
         * binding or default to first item on list.
         */
        Object selection = selection();

        if (selection == null) {

            /*
             * If 'noSelectionString' present use it for display.
             */
            if (this.hasBinding(NoSelectionStringKey)) {
                // A bound 'noSelectionString' wins even if its value is null, and null is then
                // returned as the label.
                displayString = valueForBinding(NoSelectionStringKey);
            } else {

                /*
                 * Otherwise use first list object.
                 */
                NSArray list = this.list();
                if (list != null && list.count() > 0) {
                    // displayString() reads item(), so the item must be set before the label is
                    // computed. An empty or null list leaves the label as "".
                    this.setItem(list().objectAtIndex(0));
                    displayString = displayString();
                }
            }
        } else {
            /*
             * Set item binding for benefit of 'displayString'
             * method.
             */
            this.setItem(selection());
            displayString = this.displayString();
        }

        return displayString;
    }

    /**
     * Returns either the displayString binding or the
     * currently set item instance variable.
     * 
     * @return
     */
    public Object displayString() {
        // A 'displayString' binding that yields null falls back in the same way as an unbound one.
        // With no item, the label is "".
        Object displayString = valueForBinding(DisplayStringKey);

        if (displayString == null) {
            if (this.item() == null) {
                displayString = "";
            } else {
                /*
                 * Default is the item's 'toString' method.
                 */
                displayString = this.item().toString();
            }
        }

        return displayString;
    }

    /**
     * Returns binding value for onChange key or null if key not found.
     * 
     * @return
     */
    public String onChange() {
        /*
         * Check 'onChange', 'onchange' and 'OnChange' binding names.
         */
        if (hasBinding(OnChangeKey)) {
            // The three spellings are checked in this order. The first one bound wins even if its
            // value is null, and a non-String value fails the cast.
            return (String) valueForBinding(OnChangeKey);
        } else if (hasBinding(OnChangeKey.toLowerCase())) {
            return (String) valueForBinding(OnChangeKey.toLowerCase());
        } else if (hasBinding("OnChange")) {
            return (String) valueForBinding("OnChange");
        } else {
            return null;
        }
    }
    
    /**
     * True if a 'noSelectionString' binding is present.
     * 
     * @return
     */ 
    public boolean hasNoSelectionBinding() {
        return hasBinding(NoSelectionStringKey);
    }

    /**
     * Return binding for 'id' attribute.
     * 
     * @return
     */
    public String id () {
        return (String) valueForBinding(_IdKey);
    }

    /**
     * Return binding for 'filterAction' attribute.
     * 
     * @return
     */
    public String filterAction () {
        return (String) valueForBinding(_FILTER_ACTION_KEY);
    }

    /**
     * We need this so we can send different action when onChange event called.
     * 
     * @return
     */
    public WOComponent parentFilterAction() {
        String action = filterAction();
        // Returning null from the action redisplays the current page after the parent's action has
        // run.
        performParentAction(action);
        return null;
    }

}
