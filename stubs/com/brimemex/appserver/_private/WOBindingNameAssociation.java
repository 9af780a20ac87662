/* Stand-in for WebObjects' WOBindingNameAssociation (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOAssociation;
import com.brimemex.appserver.WOComponent;
import com.brimemex.foundation.NSKeyValueCodingAdditions;

/** "^name" or "^name.more": the component's own binding "name", followed by an optional key path. */
public class WOBindingNameAssociation extends WOAssociation {
	/** The name of the parent's binding. */
	public final String _parentBindingName;
	private final String _rest;

	public WOBindingNameAssociation(String keyPath) {
		String path = keyPath.startsWith("^") ? keyPath.substring(1) : keyPath;
		int dot = path.indexOf('.');
		_parentBindingName = dot < 0 ? path : path.substring(0, dot);
		_rest = dot < 0 ? null : path.substring(dot + 1);
	}

	public Object valueInComponent(WOComponent component) {
		if (component == null)
			return null;
		Object value = component.valueForBinding(_parentBindingName);
		if (_rest != null && value != null)
			value = NSKeyValueCodingAdditions.Utility.valueForKeyPath(value, _rest);
		return value;
	}

	public void setValue(Object value, WOComponent component) {
		if (component == null)
			return;
		if (_rest == null)
			component.setValueForBinding(value, _parentBindingName);
		else {
			Object target = component.valueForBinding(_parentBindingName);
			if (target != null)
				NSKeyValueCodingAdditions.Utility.takeValueForKeyPath(target, value, _rest);
		}
	}

	public String keyPath() {
		return "^" + _parentBindingName + (_rest == null ? "" : "." + _rest);
	}

	public String toString() {
		return "<WOBindingNameAssociation: " + keyPath() + ">";
	}
}
