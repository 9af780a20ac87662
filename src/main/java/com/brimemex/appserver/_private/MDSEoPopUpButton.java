/*
 * Renders a select element whose options come from an NSArray or Vector list, and on form
 * submission writes the chosen list object back into the selection binding. The item binding is
 * shared state: rendering and the slow read-back both set it to each list object in turn before
 * evaluating displayString and value, so afterwards it holds the last object it was given. With a
 * value binding, option values are that binding's text and the request is matched by comparing
 * strings. Without one, option values are list indexes and the request is read back by parsing the
 * index. When deciding which option is selected, two enterprise objects are compared through
 * MDSUtils.eoEqualsEo and other objects through equals.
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
        // list is mandatory. value or displayString need a settable item, because each list object
        // is assigned to it. A bound selection must be settable because the read-back writes into
        // it.
        if ((this._list == null)
            || (((this._value != null) || (this._string != null)) && ((this._item == null) || !this._item.isValueSettable()))
            || (this._selection != null && !this._selection.isValueSettable())) {
            throw new WODynamicElementCreationException("<" + ((Object)this).getClass().getName() + "> : Invalid attributes: " +
                "'list' must be present. 'item' must not be a constant if 'value' is present.  Cannot " +
                "have 'displayString' or 'value' without 'item'.  'selection' must not be a constant if " +
                "present.");
        } else {
            // selection holds a list object and selectedValue holds option value text; only one of
            // them may decide which option is marked selected.
            if ((this._selection != null) && (this._selectedValue != null))
                throw new WODynamicElementCreationException("<" + ((Object)this).getClass().getName() + "> : Cannot " +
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
        // _list needs no null check because the constructor refuses a missing list.
        return "<WOPopUpButton " +
               " list: " + _list.toString() +
               " item: " + (_item == null ? "null" : _item.toString()) +
               " string: " + (_string == null ? "null" : _string.toString()) +
               " selections: " + (_selection == null ? "null" : _selection.toString()) +
               " selectedValue: " + (_selectedValue == null ? "null" : _selectedValue.toString()) +
               " NoSelectionString: " + (_noSelectionString == null ? "null" : _noSelectionString.toString())  +
               " >";
    }

    private void _slowTakeValuesFromRequest(WORequest worequest, WOContext wocontext) {
        WOComponent wocomponent = wocontext.component();
        // Nothing is written when selection is unbound, the element is disabled or no form was
        // submitted, so the selection keeps its earlier value in those cases.
        if (_selection == null || disabledInComponent(wocomponent) || !wocontext._wasFormSubmitted())
            return;
        Object obj = null;
        String s = nameInContext(wocontext, wocomponent);
        String s1 = worequest.stringFormValueForKey(s);
        // A missing form value or the no-selection marker leaves obj null, so selection is set to
        // null.
        if (s1 != null && !s1.equals("WONoSelectionString")) {
            // Each list object is put into item and value is evaluated again until its text equals
            // the submitted text, and the first match wins. With values "10" and "20" and a
            // submitted "20", the second object is chosen; with no match, selection becomes null.
            Object obj2 = _list.valueInComponent(wocomponent);
            if (obj2 != null)
                if (obj2 instanceof NSArray) {
                    NSArray nsarray = (NSArray)obj2;
                    int i = nsarray.count();
                    for (int j = 0; j < i; j++) {
                        Object obj3 = nsarray.objectAtIndex(j);
                        // item is set without a null check because this method runs only when
                        // value is bound, and in that case the constructor requires a settable
                        // item.
                        _item.setValue(obj3, wocomponent);
                        Object obj4 = _value.valueInComponent(wocomponent);
                        if (obj4 != null && s1.equals(obj4.toString())) {
                            obj = obj3;
                            break;
                        }
                    }

                } else
                if (obj2 instanceof Vector) {
                    Vector vector = (Vector)obj2;
                    int i = vector.size();
                    for (int k = 0; k < i; k++) {
                        Object obj5 = vector.elementAt(k);
                        Object obj8 = obj5;
                        // The null test lets an element be compared by its own toString when no
                        // item is bound.
                        if (_item != null) {
                            _item.setValue(obj5, wocomponent);
                            obj8 = _value.valueInComponent(wocomponent);
                        }
                        if (obj8 != null && s1.equals(obj8.toString())) {
                            obj = obj5;
                            break;
                        }
                    }

                } else {
                    throw new IllegalArgumentException("<" + ((Object)this).getClass().getName() + "> " +
                        "Evaluating 'list' binding returned a " + obj2.getClass().getName() +
                        " when it should return either a " +
                        "com.brimemex.foundation.NSArray, or a java.lang.Vector ." );
                }
        }
        _selection.setValue(obj, wocomponent);
    }

    private void _fastTakeValuesFromRequest(WORequest worequest, WOContext wocontext) {
        WOComponent wocomponent = wocontext.component();
        if (_selection == null || disabledInComponent(wocomponent) || !wocontext._wasFormSubmitted())
            return;
        Object obj = null;
        String s = nameInContext(wocontext, wocomponent);
        String s1 = worequest.stringFormValueForKey(s);
        if (s1 != null) {
            // The posted text is trimmed before parsing; text that is not an integer makes
            // Integer.parseInt throw a NumberFormatException.
            s1 = s1.trim();
            if (!s1.equals("WONoSelectionString")) {
                int i = Integer.parseInt(s1);
                Object obj2 = _list.valueInComponent(wocomponent);
                if (obj2 != null) {
                    if (obj2 instanceof NSArray) {
                        NSArray nsarray = (NSArray)obj2;
                        // An index outside 0 to count-1, such as "3" against a three-element list,
                        // leaves obj null, so selection is set to null.
                        if (i < nsarray.count() && i >= 0)
                            obj = nsarray.objectAtIndex(i);
                    } else
                    if (obj2 instanceof Vector) {
                        Vector vector = (Vector)obj2;
                        if (i < vector.size() && i >= 0)
                            obj = vector.elementAt(i);
                    } else {
                        throw new IllegalArgumentException("<" + ((Object)this).getClass().getName() + "> " +
                            "Evaluating 'list' binding returned a " + obj2.getClass().getName() +
                            " when it should return either a " +
                            "com.brimemex.foundation.NSArray, or a java.lang.Vector ." );
                    }
                }
            }
        }
        _selection.setValue(obj, wocomponent);
    }

    public void takeValuesFromRequest(WORequest worequest, WOContext wocontext) {
        // A bound value means options carry value text and need the matching slow path; otherwise
        // options carry indexes and the fast path parses them.
        if (_value != null) {
            if (!_loggedSlow) {
                _loggedSlow = true;
            }
            _slowTakeValuesFromRequest(worequest, wocontext);
        } else {
            _fastTakeValuesFromRequest(worequest, wocontext);
        }
    }

    /**
     * Left empty so this hook writes no value attribute for the select tag itself; values are
     * written on each option instead.
     */
    protected void _appendValueAttributeToResponse(WOResponse woresponse, WOContext wocontext) {
    }

    public void appendChildrenToResponse(WOResponse woresponse, WOContext wocontext) {
    	   	
    	boolean flag = false;
        NSArray nsarray = null;
        Vector vector = null;
        int i = 0;
        Object obj = null;
        boolean flag1 = false;
        Object obj1 = null;
        WOComponent wocomponent = wocontext.component();
        boolean flag2 = true;
        
        // Option text is HTML-escaped unless escapeHTML evaluates to false.
        if (_escapeHTML != null)
            flag2 = _escapeHTML.booleanValueInComponent(wocomponent);

        Object obj2 = _list.valueInComponent(wocomponent);
        // A null list renders no item options, but the no-selection option below is still written.
        if (obj2 != null)
            if (obj2 instanceof NSArray) {
                nsarray = (NSArray)obj2;
                i = nsarray.count();
            } else
            if (obj2 instanceof Vector) {
                vector = (Vector)obj2;
                i = vector.size();
            } else {
                throw new IllegalArgumentException("<" + ((Object)this).getClass().getName() + "> " +
                    "Evaluating 'list' binding returned a " + obj2.getClass().getName() +
                    " when it should return either a " +
                    "com.brimemex.foundation.NSArray, or a java.lang.Vector ." );
            }

        // The no-selection option uses the fixed value WONoSelectionString, which both read-back
        // methods recognize and turn into a null selection.
        if (_noSelectionString != null) {
            Object obj3 = _noSelectionString.valueInComponent(wocomponent);
            if (obj3 != null) {
                woresponse.appendContentString("\n<option value=\"WONoSelectionString\">");
                woresponse.appendContentHTMLString(obj3.toString());
                woresponse._appendContentAsciiString("</option>");
            }
        }
        
        // Only one of selection and selectedValue is read, since the constructor forbids binding
        // both.
        if (_selection != null)
            obj = _selection.valueInComponent(wocomponent);
        else
        if (_selectedValue != null)
            obj1 = _selectedValue.valueInComponent(wocomponent);

        for (int j = 0; j < i; j++) {
            String s = null;
            String s1 = null;
            Object obj5 = null;
            if (nsarray != null)
                obj5 = nsarray.objectAtIndex(j);
            else
                obj5 = vector.elementAt(j);
            // With displayString and value bound, the text comes from displayString and the value
            // from value. With displayString alone, both are the display text; with value alone,
            // both are the value text; with neither, both are the item's own toString. When
            // displayString evaluates to null, value is not evaluated and both stay null.
            if (_string != null || _value != null) {
                _item.setValue(obj5, wocomponent);
                if (_string != null) {
                    Object obj6 = _string.valueInComponent(wocomponent);
                    if (obj6 != null) {
                        s = obj6.toString();
                        if(_value!=null) {
                       	 obj6=_value.valueInComponent(wocomponent);
                       	 if(obj6!=null)s1=obj6.toString();
                        } else s1=s;
                    }
                } else {
                	Object obj7=_value.valueInComponent(wocomponent);
                	if(obj7!=null) {
                		s1=obj7.toString();
                		s=s1;
                	}
                }
            } else
            {
                s1 = obj5.toString();
                s = s1;
            }
            woresponse._appendContentAsciiString("\n<option");
            // flag1 is set again for every option when selection or selectedValue is bound, and
            // stays false when neither is.
            if (_selection != null) {
                boolean flag3 = false;
                if (obj != null)
                    if (obj instanceof EOEnterpriseObject && obj5 instanceof EOEnterpriseObject)
                        flag3 = MDSUtils.eoEqualsEo((EOEnterpriseObject)obj,(EOEnterpriseObject)obj5);
                    else
                        flag3 = obj.equals(obj5);
                flag1 = flag3;
            } else
            if (_selectedValue != null)
            {
                // Without a value binding, selectedValue is compared with the option index as
                // text, so a selectedValue of "2" marks the third option.
                if (_value != null)
                    flag1 = obj1 == null ? false : obj1.equals(s1);
                else
                {
                    String s2 = WOShared.unsignedIntString(j);
                    flag1 = s2.equals(obj1);
                }
            }
            if (flag1) {
                woresponse.appendContentCharacter(' ');
                woresponse._appendContentAsciiString("selected");
            }
            // The value attribute is the value binding's text or, without one, the option index
            // such as "0" for the first option, which the fast read-back later parses.
            if (_value != null)
                woresponse._appendTagAttributeAndValue("value", s1, true);
            else
            {
                String s3 = WOShared.unsignedIntString(j);
                woresponse._appendTagAttributeAndValue("value", s3, false);
            }
            woresponse.appendContentCharacter('>');
            if (flag2)
                woresponse.appendContentHTMLString(s);
            else
                woresponse.appendContentString(s);
            woresponse._appendContentAsciiString("</option>");
        }
    }

}
