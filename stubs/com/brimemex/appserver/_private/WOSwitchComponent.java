/* Stand-in for WebObjects' WOSwitchComponent (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOAssociation;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;

import java.util.Arrays;

/** A subcomponent whose name comes from the WOComponentName binding; the other bindings go to it. */
public class WOSwitchComponent extends WOComponentReference {
	private final WOAssociation _componentName;
	private final NSMutableDictionary _rest;

	public WOSwitchComponent(String name, NSDictionary associations, WOElement template) {
		super(name, associations, template);
		_rest = associations.mutableClone();
		_componentName = (WOAssociation) _rest.removeObjectForKey("WOComponentName");
		if (_componentName == null)
			throw new WODynamicElementCreationException("<WOSwitchComponent> 'WOComponentName' binding is missing");
	}

	protected String componentName(WOContext context) {
		Object n = _componentName.valueInComponent(context.component());
		if (n == null)
			throw new IllegalStateException("<WOSwitchComponent> WOComponentName evaluated to null in " + context.component());
		return n.toString();
	}

	protected Object componentKey(WOContext context) {
		return Arrays.asList(this, componentName(context));
	}

	protected NSDictionary bindings(WOContext context) {
		return _rest;
	}
}
