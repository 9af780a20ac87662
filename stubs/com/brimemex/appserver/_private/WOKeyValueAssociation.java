/* Stand-in for WebObjects' WOKeyValueAssociation (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOAssociation;
import com.brimemex.appserver.WOComponent;

/** A binding to a key path of the component, read and set through key-value coding. */
public class WOKeyValueAssociation extends WOAssociation {
	private final String _keyPath;

	public WOKeyValueAssociation(String keyPath) {
		_keyPath = keyPath;
	}

	public Object valueInComponent(WOComponent component) {
		return component == null ? null : component.valueForKeyPath(_keyPath);
	}

	public void setValue(Object value, WOComponent component) {
		if (component != null)
			component.takeValueForKeyPath(value, _keyPath);
	}

	public String keyPath() {
		return _keyPath;
	}

	public String toString() {
		return "<WOKeyValueAssociation: keyPath=" + _keyPath + ">";
	}
}
