/* Stand-in for WebObjects' WOComponentReference (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODynamicElement;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSDictionary;

/**
 * A subcomponent declared in a template. The parent component keeps one instance of it per
 * declaration (also across the rounds of a repetition); each phase runs on it with the parent's
 * bindings pulled in before and pushed back after, and a stateless one is reset after each use.
 */
public class WOComponentReference extends WODynamicElement {
	private final String _name;
	private final NSDictionary _bindings;
	private final WOElement _content;

	public WOComponentReference(String name, NSDictionary bindings, WOElement content) {
		super(name, bindings, content);
		_name = name;
		_bindings = bindings;
		_content = content;
	}

	protected String componentName(WOContext context) {
		return _name;
	}

	protected Object componentKey(WOContext context) {
		return this;
	}

	protected NSDictionary bindings(WOContext context) {
		return _bindings;
	}

	private WOComponent _enter(WOContext context) {
		WOComponent parent = context.component();
		WOComponent child = parent._subcomponentForKey(componentKey(context), componentName(context), context);
		child._setParent(parent, bindings(context), _content);
		child.ensureAwakeInContext(context);
		child._pullValuesFromParent();
		context._setCurrentComponent(child);
		return child;
	}

	private void _exit(WOComponent child, WOComponent parent, WOContext context) {
		context._setCurrentComponent(parent);
		child._pushValuesToParent();
		if (child.isStateless())
			child.reset();
	}

	public void takeValuesFromRequest(WORequest request, WOContext context) {
		WOComponent parent = context.component();
		WOComponent child = _enter(context);
		try {
			child.takeValuesFromRequest(request, context);
		} finally {
			_exit(child, parent, context);
		}
	}

	public WOActionResults invokeAction(WORequest request, WOContext context) {
		WOComponent parent = context.component();
		WOComponent child = _enter(context);
		try {
			return child.invokeAction(request, context);
		} finally {
			_exit(child, parent, context);
		}
	}

	public void appendToResponse(WOResponse response, WOContext context) {
		WOComponent parent = context.component();
		WOComponent child = _enter(context);
		try {
			child.appendToResponse(response, context);
		} finally {
			_exit(child, parent, context);
		}
	}

	public String toString() {
		return "<WOComponentReference " + _name + " " + _bindings + ">";
	}
}
