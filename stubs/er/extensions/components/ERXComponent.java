/* Stand-in for Project Wonder's ERXComponent (er.extensions.components), written for this project from its callers. */
package er.extensions.components;

import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;

/** The base class of the application's components, with typed binding helpers. */
public class ERXComponent extends WOComponent {
	private static final long serialVersionUID = 1L;

	public ERXComponent(WOContext context) {
		super(context);
	}

	/** The binding's value, or null when it is not bound. */
	public Object objectValueForBinding(String binding) {
		return objectValueForBinding(binding, null);
	}

	/** The binding's value, or the default when it is unbound or null. */
	public Object objectValueForBinding(String binding, Object defaultValue) {
		Object value = valueForBinding(binding);
		return value == null ? defaultValue : value;
	}

	/** The binding's value as a string (toString of a non-string), or null. */
	public String stringValueForBinding(String binding) {
		return stringValueForBinding(binding, null);
	}

	/** The binding's value as a string, or the default when it is unbound or null. */
	public String stringValueForBinding(String binding, String defaultValue) {
		Object value = objectValueForBinding(binding, null);
		return value == null ? defaultValue : value.toString();
	}

	/** The binding's value as a boolean, false when unbound or null. */
	public boolean booleanValueForBinding(String binding) {
		return booleanValueForBinding(binding, false);
	}

	/**
	 * The binding's value as a boolean: a Boolean as it is, a number is true unless 0, a string is
	 * false for "false", "no", "0" and "" (any case), anything else non-null is true; the default
	 * when unbound or null.
	 */
	public boolean booleanValueForBinding(String binding, boolean defaultValue) {
		return booleanValue(objectValueForBinding(binding, null), defaultValue);
	}

	/** The value as a boolean, as {@link #booleanValueForBinding(String, boolean)} reads it. */
	public static boolean booleanValue(Object value, boolean defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue() != 0;
		}
		if (value instanceof String) {
			String s = ((String) value).trim().toLowerCase();
			return !(s.length() == 0 || s.equals("false") || s.equals("no") || s.equals("0"));
		}
		return true;
	}
}
