/* Stand-in for WebObjects' WORepetition (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOAssociation;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSDictionary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Repeats its content for each object of list (setting item and index) or count times. */
public class WORepetition extends WODynamicGroup {
	private final WOAssociation _list;
	private final WOAssociation _item;
	private final WOAssociation _index;
	private final WOAssociation _count;

	public WORepetition(String name, NSDictionary associations, WOElement template) {
		super(name, associations, template);
		_list = (WOAssociation) associations.objectForKey("list");
		_item = (WOAssociation) associations.objectForKey("item");
		_index = (WOAssociation) associations.objectForKey("index");
		_count = (WOAssociation) associations.objectForKey("count");
		if (_list == null && _count == null)
			throw new WODynamicElementCreationException("<WORepetition> 'list' or 'count' binding is needed");
	}

	private List<Object> _objects(WOComponent component) {
		List<Object> result = new ArrayList<Object>();
		if (_list != null) {
			Object l = _list.valueInComponent(component);
			if (l instanceof Collection)
				result.addAll((Collection) l);
			else if (l instanceof Object[])
				for (Object o : (Object[]) l)
					result.add(o);
			else if (l != null)
				result.add(l);
		} else {
			Object c = _count.valueInComponent(component);
			int n = c instanceof Number ? ((Number) c).intValue() : c == null ? 0 : Integer.parseInt(c.toString().trim());
			for (int i = 0; i < n; i++)
				result.add(null);
		}
		return result;
	}

	private void _set(WOComponent component, Object item, int i) {
		if (_item != null && _list != null)
			_item.setValue(item, component);
		if (_index != null)
			_index.setValue(Integer.valueOf(i), component);
	}

	public void takeValuesFromRequest(WORequest request, WOContext context) {
		WOComponent component = context.component();
		List<Object> objects = _objects(component);
		context.appendZeroElementIDComponent();
		for (int i = 0; i < objects.size(); i++) {
			_set(component, objects.get(i), i);
			takeChildrenValuesFromRequest(request, context);
			context.incrementLastElementIDComponent();
		}
		context.deleteLastElementIDComponent();
	}

	public WOActionResults invokeAction(WORequest request, WOContext context) {
		WOComponent component = context.component();
		List<Object> objects = _objects(component);
		String sender = context.senderID();
		WOActionResults result = null;
		context.appendZeroElementIDComponent();
		for (int i = 0; i < objects.size() && result == null; i++) {
			String prefix = context.elementID();
			if (sender == null || sender.equals(prefix) || sender.startsWith(prefix + ".") || context.isInForm()) {
				_set(component, objects.get(i), i);
				result = invokeChildrenAction(request, context);
			}
			context.incrementLastElementIDComponent();
		}
		context.deleteLastElementIDComponent();
		return result;
	}

	public void appendToResponse(WOResponse response, WOContext context) {
		WOComponent component = context.component();
		List<Object> objects = _objects(component);
		context.appendZeroElementIDComponent();
		for (int i = 0; i < objects.size(); i++) {
			_set(component, objects.get(i), i);
			appendChildrenToResponse(response, context);
			context.incrementLastElementIDComponent();
		}
		context.deleteLastElementIDComponent();
	}
}
