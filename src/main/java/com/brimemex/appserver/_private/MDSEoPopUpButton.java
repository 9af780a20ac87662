/*
 * Renders an HTML select from a 'list' binding that must yield an NSArray or a Vector, writing one
 * option per element plus an optional leading no-selection option, and stores the submitted choice
 * into the 'selection' binding. Each option's value is either the string from the inherited
 * 'value' binding, evaluated after 'item' is set to the element, or the element's index in the
 * list. takeValuesFromRequest reads the submission the same way it was written: the slow path
 * scans the list for the element whose value string matches, and the fast path parses the
 * submitted index. The 'item' binding is shared state, set for each element visited during
 * rendering and during the slow scan. When rendering, a selection matches enterprise objects
 * through MDSUtils.eoEqualsEo and other objects through equals.
 */
package com.brimemex.appserver._private;

import com.bravelin.util.MDSUtils;
import com.brimemex.appserver.WOAssociation;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

import java.util.Vector;

public class MDSEoPopUpButton extends WOInput {

	WOAssociation _list;

	WOAssociation _item;

	WOAssociation _string;

	WOAssociation _selection;

	WOAssociation _selectedValue;

	WOAssociation _noSelectionString;

	WOAssociation _escapeHTML;

	private boolean _loggedSlow = false;

	public MDSEoPopUpButton(String name, NSDictionary associations, WOElement children) {
		
        super("select", associations, children);
        this._list = (WOAssociation)this._associations.removeObjectForKey("list");
        this._item = (WOAssociation)this._associations.removeObjectForKey("item");
        this._string = (WOAssociation)this._associations.removeObjectForKey("displayString");
        this._selection = (WOAssociation)this._associations.removeObjectForKey("selection");
        this._noSelectionString = (WOAssociation)this._associations.removeObjectForKey("noSelectionString");
        this._selectedValue = (WOAssociation)this._associations.removeObjectForKey("selectedValue");
        this._escapeHTML = (WOAssociation)this._associations.removeObjectForKey("escapeHTML");
        // 'list' is always required; binding 'value' or 'displayString' requires a settable
        // 'item', because rendering and the slow path push each element into it; a bound
        // 'selection' must be settable so the submitted choice can be stored.
        if ((this._list == null)
            || (((this._value != null) || (this._string != null)) && ((this._item == null) || !this._item.isValueSettable()))
            || (this._selection != null && !this._selection.isValueSettable())) {
            throw new WODynamicElementCreationException("<" + getClass().getName() + "> : Invalid attributes: " +
                "'list' must be present. 'item' must not be a constant if 'value' is present.  Cannot " +
                "have 'displayString' or 'value' without 'item'.  'selection' must not be a constant if " +
                "present.");
        } else {
            // 'selection' and 'selectedValue' are mutually exclusive ways of marking the selected
            // option.
            if ((this._selection != null) && (this._selectedValue != null))
                throw new WODynamicElementCreationException("<" + getClass().getName() + "> : Cannot " +
                    "have both selections and selectedValues.");
            return;
        }
	}

    protected NSMutableArray additionalAttributes() {
        return new NSMutableArray(new Object[] {
            "disabled", "type", "value", "name", "id", "style"
        });
    }

    public String toString() {
        return "<WOPopUpButton " +
               " list: " + _list.toString() +
               " item: " + (_item == null ? "null" : _item.toString()) +
               " string: " + (_string == null ? "null" : _string.toString()) +
               " selections: " + (_selection == null ? "null" : _selection.toString()) +
               " selectedValue: " + (_selectedValue == null ? "null" : _selectedValue.toString()) +
               " NoSelectionString: " + (_noSelectionString == null ? "null" : _noSelectionString.toString())  +
               " >";
    }

    /**
     * Returns without touching 'selection' when it is unbound, the control is disabled or no form
     * was submitted. A missing value or the "WONoSelectionString" sentinel stores null.
     */
    private void _slowTakeValuesFromRequest(WORequest request, WOContext context) {
        WOComponent component = context.component();
        if (_selection == null || disabledInComponent(component) || !context._wasFormSubmitted())
            return;
        Object selected = null;
        String name = nameInContext(context, component);
        String submitted = request.stringFormValueForKey(name);
        if (submitted != null && !submitted.equals("WONoSelectionString")) {
            Object list = _list.valueInComponent(component);
            if (list != null)
                if (list instanceof NSArray) {
                    NSArray array = (NSArray)list;
                    int count = array.count();
                    for (int j = 0; j < count; j++) {
                        Object element = array.objectAtIndex(j);
                        _item.setValue(element, component);
                        Object value = _value.valueInComponent(component);
                        // Values are compared as strings and the first match wins; if no element
                        // matches, null is stored.
                        if (value != null && submitted.equals(value.toString())) {
                            selected = element;
                            break;
                        }
                    }

                } else
                if (list instanceof Vector) {
                    Vector vector = (Vector)list;
                    int count = vector.size();
                    for (int k = 0; k < count; k++) {
                        Object element = vector.elementAt(k);
                        Object value = element;
                        // In the Vector branch, an unset 'item' binding falls back to comparing
                        // each element's own string form.
                        if (_item != null) {
                            _item.setValue(element, component);
                            value = _value.valueInComponent(component);
                        }
                        if (value != null && submitted.equals(value.toString())) {
                            selected = element;
                            break;
                        }
                    }

                } else {
                    throw new IllegalArgumentException("<" + getClass().getName() + "> " +
                        "Evaluating 'list' binding returned a " + list.getClass().getName() +
                        " when it should return either a " +
                        "com.brimemex.foundation.NSArray, or a java.lang.Vector ." );
                }
        }
        _selection.setValue(selected, component);
    }

    /**
     * Option values are list indexes here. The submitted text is trimmed and parsed, so " 2 "
     * selects the third element; non-numeric text makes Integer.parseInt throw
     * NumberFormatException, and an index outside the list stores null.
     */
    private void _fastTakeValuesFromRequest(WORequest request, WOContext context) {
        WOComponent component = context.component();
        if (_selection == null || disabledInComponent(component) || !context._wasFormSubmitted())
            return;
        Object selected = null;
        String name = nameInContext(context, component);
        String submitted = request.stringFormValueForKey(name);
        if (submitted != null) {
            submitted = submitted.trim();
            if (!submitted.equals("WONoSelectionString")) {
                int index = Integer.parseInt(submitted);
                Object list = _list.valueInComponent(component);
                if (list != null) {
                    if (list instanceof NSArray) {
                        NSArray array = (NSArray)list;
                        if (index < array.count() && index >= 0)
                            selected = array.objectAtIndex(index);
                    } else
                    if (list instanceof Vector) {
                        Vector vector = (Vector)list;
                        if (index < vector.size() && index >= 0)
                            selected = vector.elementAt(index);
                    } else {
                        throw new IllegalArgumentException("<" + getClass().getName() + "> " +
                            "Evaluating 'list' binding returned a " + list.getClass().getName() +
                            " when it should return either a " +
                            "com.brimemex.foundation.NSArray, or a java.lang.Vector ." );
                    }
                }
            }
        }
        _selection.setValue(selected, component);
    }

    /**
     * The path follows how appendChildrenToResponse wrote the option values: bound 'value' strings
     * need the slow scan, and indexes allow direct lookup.
     */
    public void takeValuesFromRequest(WORequest request, WOContext context) {
        if (_value != null) {
            if (!_loggedSlow) {
                _loggedSlow = true;
            }
            _slowTakeValuesFromRequest(request, context);
        } else {
            _fastTakeValuesFromRequest(request, context);
        }
    }

    /**
     * The select tag itself gets no value attribute; each option carries its own.
     */
    protected void _appendValueAttributeToResponse(WOResponse response, WOContext context) {
    }

    public void appendChildrenToResponse(WOResponse response, WOContext context) {
    	   	
        NSArray array = null;
        Vector vector = null;
        int count = 0;
        Object selection = null;
        boolean selected = false;
        Object selectedValue = null;
        WOComponent component = context.component();
        boolean escapeHTML = true;
        
        if (_escapeHTML != null)
            escapeHTML = _escapeHTML.booleanValueInComponent(component);

        // A null list leaves count at zero, so only the no-selection option, if any, is written.
        Object list = _list.valueInComponent(component);
        if (list != null)
            if (list instanceof NSArray) {
                array = (NSArray)list;
                count = array.count();
            } else
            if (list instanceof Vector) {
                vector = (Vector)list;
                count = vector.size();
            } else {
                throw new IllegalArgumentException("<" + getClass().getName() + "> " +
                    "Evaluating 'list' binding returned a " + list.getClass().getName() +
                    " when it should return either a " +
                    "com.brimemex.foundation.NSArray, or a java.lang.Vector ." );
            }

        if (_noSelectionString != null) {
            Object noSelectionString = _noSelectionString.valueInComponent(component);
            if (noSelectionString != null) {
                // This sentinel value is what both take-values paths treat as "no selection".
                response.appendContentString("\n<option value=\"WONoSelectionString\">");
                response.appendContentHTMLString(noSelectionString.toString());
                response._appendContentAsciiString("</option>");
            }
        }
        
        // selection takes priority. When neither binding is present, selected stays false for every
        // option.
        if (_selection != null)
            selection = _selection.valueInComponent(component);
        else
        if (_selectedValue != null)
            selectedValue = _selectedValue.valueInComponent(component);

        for (int j = 0; j < count; j++) {
            String displayString = null;
            String valueString = null;
            Object element = null;
            if (array != null)
                element = array.objectAtIndex(j);
            else
                element = vector.elementAt(j);
            // With 'displayString' bound, a null display value leaves both strings null, and the
            // value string comes from 'value' if bound, otherwise it equals the display text.
            // Example: display "Red" with value "r" gives value="r" and the text Red. With only
            // 'value' bound, its string serves as both.
            if (_string != null || _value != null) {
                _item.setValue(element, component);
                if (_string != null) {
                    Object bindingValue = _string.valueInComponent(component);
                    if (bindingValue != null) {
                        displayString = bindingValue.toString();
                        if(_value!=null) {
                       	 bindingValue=_value.valueInComponent(component);
                       	 if(bindingValue!=null)valueString=bindingValue.toString();
                        } else valueString=displayString;
                    }
                } else {
                	Object value=_value.valueInComponent(component);
                	if(value!=null) {
                		valueString=value.toString();
                		displayString=valueString;
                	}
                }
            } else
            {
                // With neither binding, the element's own toString() is used for both the value
                // and the text.
                valueString = element.toString();
                displayString = valueString;
            }
            response._appendContentAsciiString("\n<option");
            if (_selection != null) {
                boolean matches = false;
                if (selection != null)
                    if (selection instanceof EOEnterpriseObject && element instanceof EOEnterpriseObject)
                        matches = MDSUtils.eoEqualsEo((EOEnterpriseObject)selection,(EOEnterpriseObject)element);
                    else
                        matches = selection.equals(element);
                selected = matches;
            } else
            if (_selectedValue != null)
            {
                // With 'value' bound, selectedValue must equal the option's value string; without
                // it, selectedValue is compared to the index string, so "0" marks the first
                // option.
                if (_value != null)
                    selected = selectedValue == null ? false : selectedValue.equals(valueString);
                else
                {
                    String indexString = WOShared.unsignedIntString(j);
                    selected = indexString.equals(selectedValue);
                }
            }
            if (selected) {
                response.appendContentCharacter(' ');
                response._appendContentAsciiString("selected");
            }
            // Bound values are escaped as attribute text; an index is written unescaped, since it
            // contains only digits.
            if (_value != null)
                response._appendTagAttributeAndValue("value", valueString, true);
            else
            {
                String indexString = WOShared.unsignedIntString(j);
                response._appendTagAttributeAndValue("value", indexString, false);
            }
            response.appendContentCharacter('>');
            // escapeHTML defaults to true and is turned off only by an explicit false binding.
            if (escapeHTML)
                response.appendContentHTMLString(displayString);
            else
                response.appendContentString(displayString);
            response._appendContentAsciiString("</option>");
        }
    }

}
