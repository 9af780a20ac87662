/* Stand-in for WebObjects' WOPopUpButton (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOAssociation;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOGlobalID;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A select of the objects of list (item set to each; displayString and value drawn from it). The
 * chosen object goes into selection, its value string into selectedValue. Options carry the value
 * string when value is bound, the index otherwise. WOBrowser is the multiple-choice form.
 */
public class WOPopUpButton extends WOInput {
	public static final String NO_SELECTION = "WONoSelectionString";
	protected final WOAssociation _list;
	protected final WOAssociation _item;
	protected final WOAssociation _displayString;
	protected final WOAssociation _selection;
	protected final WOAssociation _selectedValue;
	protected final WOAssociation _noSelectionString;
	protected final WOAssociation _escapeHTML;

	public WOPopUpButton(String name, NSDictionary associations, WOElement template) {
		super("select", associations, template);
		_list = (WOAssociation) _associations.removeObjectForKey("list");
		_item = (WOAssociation) _associations.removeObjectForKey("item");
		WOAssociation d = (WOAssociation) _associations.removeObjectForKey("displayString");
		WOAssociation s = (WOAssociation) _associations.removeObjectForKey("string");
		_displayString = d != null ? d : s;
		WOAssociation sel = (WOAssociation) _associations.removeObjectForKey("selection");
		WOAssociation sels = (WOAssociation) _associations.removeObjectForKey("selections");
		_selection = sel != null ? sel : sels;
		WOAssociation sv = (WOAssociation) _associations.removeObjectForKey("selectedValue");
		WOAssociation svs = (WOAssociation) _associations.removeObjectForKey("selectedValues");
		_selectedValue = sv != null ? sv : svs;
		_noSelectionString = (WOAssociation) _associations.removeObjectForKey("noSelectionString");
		_escapeHTML = (WOAssociation) _associations.removeObjectForKey("escapeHTML");
		if (_list == null)
			throw new WODynamicElementCreationException("<" + getClass().getName() + "> 'list' binding is missing");
	}

	protected boolean _isMultiple(WOContext context) {
		return false;
	}

	protected List<Object> _objects(WOComponent component) {
		Object l = _list.valueInComponent(component);
		List<Object> r = new ArrayList<Object>();
		if (l instanceof Collection)
			r.addAll((Collection) l);
		else if (l instanceof Object[])
			for (Object o : (Object[]) l)
				r.add(o);
		return r;
	}

	protected void _appendValueAttributeToResponse(WOResponse response, WOContext context) {
		if (_isMultiple(context))
			response._appendContentAsciiString(" multiple");
	}

	private String _valueOf(Object o, int i, WOComponent component) {
		if (_value == null)
			return String.valueOf(i);
		Object v = _value.valueInComponent(component);
		return v == null ? "" : v.toString();
	}

	private static boolean _same(Object a, Object b) {
		if (a == null || b == null)
			return false;
		if (a == b || a.equals(b))
			return true;
		// the same record fetched into another editing context (a list of the session's context, a selection of the editor's)
		if (!(a instanceof EOEnterpriseObject) || !(b instanceof EOEnterpriseObject))
			return false;
		EOEditingContext ea = ((EOEnterpriseObject) a).editingContext(), eb = ((EOEnterpriseObject) b).editingContext();
		if (ea == null || eb == null || ea == eb)
			return false;
		EOGlobalID ga = ea.globalIDForObject((EOEnterpriseObject) a);
		return ga != null && !ga.isTemporary() && ga.equals(eb.globalIDForObject((EOEnterpriseObject) b));
	}

	public void appendChildrenToResponse(WOResponse response, WOContext context) {
		WOComponent component = context.component();
		boolean escape = _escapeHTML == null || _escapeHTML.booleanValueInComponent(component);
		List<Object> objects = _objects(component);
		if (_noSelectionString != null) {
			Object n = _noSelectionString.valueInComponent(component);
			if (n != null) {
				response._appendContentAsciiString("\n<option value=\"" + NO_SELECTION + "\">");
				if (escape)
					response.appendContentHTMLString(n.toString());
				else
					response.appendContentString(n.toString());
				response._appendContentAsciiString("</option>");
			}
		}
		Object selection = _selection == null ? null : _selection.valueInComponent(component);
		Object selectedValue = _selectedValue == null ? null : _selectedValue.valueInComponent(component);
		for (int i = 0; i < objects.size(); i++) {
			Object o = objects.get(i);
			if (_item != null)
				_item.setValue(o, component);
			String value = _valueOf(o, i, component);
			Object label = _displayString != null ? _displayString.valueInComponent(component) : _value != null ? value : o;
			boolean selected;
			if (selection instanceof Collection && _isMultiple(context)) {
				selected = false;
				for (Object s : (Collection) selection)
					selected |= _same(s, o);
			} else if (selection != null)
				selected = _same(selection, o);
			else if (selectedValue instanceof Collection && _isMultiple(context))
				selected = ((Collection) selectedValue).contains(value);
			else
				selected = selectedValue != null && selectedValue.toString().equals(value);
			response._appendContentAsciiString("\n<option");
			if (selected)
				response._appendContentAsciiString(" selected");
			response._appendTagAttributeAndValue("value", value, true);
			response.appendContentCharacter('>');
			String text = label == null ? "" : label.toString();
			if (escape)
				response.appendContentHTMLString(text);
			else
				response.appendContentString(text);
			response._appendContentAsciiString("</option>");
		}
	}

	public void appendToResponse(WOResponse response, WOContext context) {
		_appendOpenTagToResponse(response, context);
		appendChildrenToResponse(response, context);
		_appendCloseTagToResponse(response, context);
	}

	public void takeValuesFromRequest(WORequest request, WOContext context) {
		WOComponent component = context.component();
		if (disabledInComponent(component) || !context._wasFormSubmitted())
			return;
		NSArray submitted = request.formValuesForKey(nameInContext(context, component));
		List<String> chosen = new ArrayList<String>();
		if (submitted != null)
			for (Object s : submitted)
				if (!NO_SELECTION.equals(String.valueOf(s)))
					chosen.add(String.valueOf(s).trim());
		List<Object> objects = _objects(component);
		NSMutableArray selected = new NSMutableArray();
		NSMutableArray values = new NSMutableArray();
		for (int i = 0; i < objects.size(); i++) {
			Object o = objects.get(i);
			if (_value != null && _item != null)
				_item.setValue(o, component);
			String value = _valueOf(o, i, component);
			if (chosen.contains(value)) {
				selected.addObject(o);
				values.addObject(value);
			}
		}
		boolean multiple = _isMultiple(context);
		if (_selection != null && _selection.isValueSettable())
			_selection.setValue(multiple ? selected : selected.count() > 0 ? selected.objectAtIndex(0) : null, component);
		if (_selectedValue != null && _selectedValue.isValueSettable())
			_selectedValue.setValue(multiple ? values : values.count() > 0 ? values.objectAtIndex(0) : null, component);
	}
}
