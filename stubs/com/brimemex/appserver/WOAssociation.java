/* Stand-in for WebObjects' WOAssociation (com.brimemex.appserver), written for this project from its callers. */
package com.brimemex.appserver;

import com.brimemex.appserver._private.WOBindingNameAssociation;
import com.brimemex.appserver._private.WOConstantValueAssociation;
import com.brimemex.appserver._private.WOKeyValueAssociation;

/**
 * The value of one binding of an element or a component: a constant, a key path on the component
 * ("person.name"), or a binding of the component's own parent ("^value").
 */
public abstract class WOAssociation {

	public static WOAssociation associationWithValue(Object value) {
		return new WOConstantValueAssociation(value);
	}

	public static WOAssociation associationWithKeyPath(String keyPath) {
		if (keyPath.startsWith("^"))
			return new WOBindingNameAssociation(keyPath);
		return new WOKeyValueAssociation(keyPath);
	}

	public abstract Object valueInComponent(WOComponent component);

	public void setValue(Object value, WOComponent component) {
		throw new IllegalStateException("<" + getClass().getName() + "> cannot set value: " + this);
	}

	public boolean isValueConstant() {
		return false;
	}

	public boolean isValueSettable() {
		return !isValueConstant();
	}

	public boolean isValueSettableInComponent(WOComponent component) {
		return isValueSettable();
	}

	public String keyPath() {
		return null;
	}

	public String bindingInComponent(WOComponent component) {
		return keyPath();
	}

	/** false for null, Boolean.FALSE, a zero number and the strings "false", "no", "0" and ""; true otherwise. */
	public boolean booleanValueInComponent(WOComponent component) {
		return _booleanValue(valueInComponent(component));
	}

	public static boolean _booleanValue(Object value) {
		if (value == null)
			return false;
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue();
		if (value instanceof Number)
			return ((Number) value).doubleValue() != 0;
		if (value instanceof String) {
			String s = ((String) value).trim();
			return !(s.length() == 0 || s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no") || s.equals("0"));
		}
		return true;
	}
}
