/* Stand-in for WebObjects' WODynamicGroup (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODynamicElement;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

/**
 * An element with child elements. Each child runs under its own element ID: the group appends a
 * component to the context's element ID for its children and counts it up per child.
 */
public class WODynamicGroup extends WODynamicElement {
	protected NSMutableArray _children;

	public WODynamicGroup(String name, NSDictionary associations, WOElement template) {
		super(name, associations, template);
		_children = new NSMutableArray();
		if (template instanceof WODynamicGroup && template.getClass() == WODynamicGroup.class)
			_children.addObjectsFromArray(((WODynamicGroup) template).childrenElements());
		else if (template != null)
			_children.addObject(template);
	}

	public WODynamicGroup(String name, NSDictionary associations, NSMutableArray children) {
		super(name, associations, null);
		_children = children == null ? new NSMutableArray() : children;
	}

	public WODynamicGroup() {
		this(null, null, (NSMutableArray) null);
	}

	private static final WODynamicGroup _emptyGroup = new WODynamicGroup();

	/** The shared group without children. */
	public static WODynamicGroup EmptyGroup() {
		return _emptyGroup;
	}

	public NSArray childrenElements() {
		return _children;
	}

	public boolean hasChildrenElements() {
		return _children != null && _children.count() > 0;
	}

	public void addChildElement(WOElement element) {
		_children.addObject(element);
	}

	public void takeChildrenValuesFromRequest(WORequest request, WOContext context) {
		if (!hasChildrenElements())
			return;
		context.appendZeroElementIDComponent();
		for (int i = 0; i < _children.count(); i++) {
			((WOElement) _children.objectAtIndex(i)).takeValuesFromRequest(request, context);
			context.incrementLastElementIDComponent();
		}
		context.deleteLastElementIDComponent();
	}

	public WOActionResults invokeChildrenAction(WORequest request, WOContext context) {
		if (!hasChildrenElements())
			return null;
		WOActionResults result = null;
		context.appendZeroElementIDComponent();
		for (int i = 0; i < _children.count() && result == null; i++) {
			result = ((WOElement) _children.objectAtIndex(i)).invokeAction(request, context);
			context.incrementLastElementIDComponent();
		}
		context.deleteLastElementIDComponent();
		return result;
	}

	public void appendChildrenToResponse(WOResponse response, WOContext context) {
		if (!hasChildrenElements())
			return;
		context.appendZeroElementIDComponent();
		for (int i = 0; i < _children.count(); i++) {
			((WOElement) _children.objectAtIndex(i)).appendToResponse(response, context);
			context.incrementLastElementIDComponent();
		}
		context.deleteLastElementIDComponent();
	}

	public void takeValuesFromRequest(WORequest request, WOContext context) {
		takeChildrenValuesFromRequest(request, context);
	}

	public WOActionResults invokeAction(WORequest request, WOContext context) {
		return invokeChildrenAction(request, context);
	}

	public void appendToResponse(WOResponse response, WOContext context) {
		appendChildrenToResponse(response, context);
	}
}
