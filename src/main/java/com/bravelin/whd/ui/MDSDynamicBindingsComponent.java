package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;

import er.extensions.components.ERXComponent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

/**
 * Superclass for components with bindings that can be dynamic and refresh
 * whenever the "valueForBinding" is invoked to fetch them.<br/>
 * <br/>
 * In this type of binding, place substitution keypaths inside curly braces,
 * e.g., "person.createdBy.firstName" as {person.createdBy.firstName}.
 * Option flags (b) and (i) are supported for insuring that the resulting
 * value takes on a boolean or integer type, if you are getting the
 * value of a boolean or integer keypath, for example.  Add the ! character
 * after the flag to invert (e.g., (b)! ). Substition only works on bindings
 * mentioned in the mdsDynamicBindings key.
 */
public class MDSDynamicBindingsComponent extends ERXComponent {

	protected static Logger _logger =
		LoggerUtils.getLogger(MDSDynamicBindingsComponent.class);

	public MDSDynamicBindingsComponent(WOContext context) {
		super(context);
	}

	public void appendToResponse(WOResponse aResponse, WOContext aContext)  {
		_mdsDynamicBindings = null;
		super.appendToResponse(aResponse, aContext);
	}

	private NSArray _mdsDynamicBindings;

	/**
	 * Lists the binding names named in the "mdsDynamicBindings" string. Parsed once per render.
	 * super.valueForBinding is used so that reading this list is not itself substituted.
	 */
	public NSArray mdsDynamicBindings() {
		if (_mdsDynamicBindings == null) {
			String dynamicBindingsStr =
				(String)super.valueForBinding("mdsDynamicBindings");
			_mdsDynamicBindings = MDSUtils.parseValuesFromDelimitedString(
				dynamicBindingsStr, null);
		}
		return _mdsDynamicBindings;
	}
	
	/**
	 * Only String values of listed bindings are substituted, resolved against the parent. On any
	 * error the unsubstituted binding value is returned.
	 */
	public Object valueForBinding(String binding) {
		Object valueForBinding = super.valueForBinding(binding);
		try {
			if (valueForBinding instanceof String
				&& mdsDynamicBindings().containsObject(binding)) {
				valueForBinding = replaceKeyPathsInStringUsingComponent(
					(String)valueForBinding, parent());
			}
		} catch (Exception e) {
			_logger.error(e, e);
			valueForBinding = super.valueForBinding(binding);
		}
		return valueForBinding;
	}

	/**
	 * Typed convenience wrapper for valueForBinding.
	 */
	public <T> T valueObjectForBinding(String binding) {
		return (T)valueForBinding(binding);
	}
	
	private static Pattern _pattern;

	/**
	 * Replaces the {keypath} expressions in str with their values in
	 * component. If str is a single expression, the value itself is returned.
	 * @param str
	 * @param component
	 */
	public static Object replaceKeyPathsInStringUsingComponent(
		String str, WOComponent component) {
		Object object = str;
		
		// Compiled on first use and shared by all instances.
		if (_pattern == null) {
			try {
				/* Includes an optional leading whitespace character group. */
				_pattern = Pattern.compile(
					"(?i)(\\s?)\\{\\s*(\\([bi]\\))?(!?)\\s*(.*?)\\s*\\}");
			} catch (PatternSyntaxException e) {
				throw new RuntimeException("INTERNAL ERROR: " + e, e);
			}
		}

		Matcher matcher = _pattern.matcher(str);
		boolean hasSurroundingCharacters = false;
		String outputStr = "";
		int lastIdx = 0;
		while (matcher.find()) {
			String preceedingWhitespaceChar = matcher.group(1);
			boolean makeInteger = "(i)".equals(matcher.group(2));
			boolean makeBoolean = "(b)".equals(matcher.group(2));
			boolean negate = "!".equals(matcher.group(3));
			String prop = matcher.group(4);
			int startIdx = matcher.start();
			int endIdx = matcher.end();

			// A single expression covering the whole string returns the typed value. Anything
			// else, e.g. "Hi {name}", returns the joined String.
			if (!(startIdx == 0 && endIdx == str.length())) {
				hasSurroundingCharacters = true;
			}

			outputStr += str.substring(lastIdx, startIdx);
			try {
				try {
					// A null pointer along the keypath is treated as a null value.
					object = component.valueForKeyPath(prop);
				} catch (NullPointerException e) {
					/* Treat a null pointer while resolving the key path as
					 * a null value.
					 */
					_logger.info("Null pointer while evaluating dynamic binding \"" + str + "\": " + e, e);
					object = null;
				}
				
				// Negation runs before type conversion. Booleans and "true"/"false" strings swap,
				// and null becomes TRUE. For example, "{(i)!x}" with x true gives FALSE, then 0.
				if (negate) {
					if (object == null) {
						object = Boolean.FALSE;
					}
					if (object instanceof String || object instanceof Boolean) {
						if (Boolean.TRUE.toString().equals(object.toString())) {
							object = Boolean.FALSE; 
						} else if (Boolean.FALSE.toString().equals(object.toString())) {
							object = Boolean.TRUE;
						}
					// Reversed for Integers.
					
					} else if (object instanceof String
						|| object instanceof Number) {
						if ("0".equals(object.toString())) {
							object = new Integer(1);
						} else if ("1".equals(object.toString())) {
							object = new Integer(0);
						}
					}
				}
				
				// (i): null gives 0, Booleans give 1 or 0, and unparsable Strings give 0. Other
				// Numbers are kept.
				if (makeInteger) {
					if (object == null) {
						object = new Integer(0);
					}
					if (object instanceof Boolean) {
						object = ((Boolean)object).booleanValue()
							? new Integer(1)
							: new Integer(0);
					} else if (object instanceof String) {
						try {
							object = new Integer(
								Integer.parseInt((String)object));
						} catch (Exception e) {
							object = new Integer(0);
						}
					}
				} else if (makeBoolean) {
					if (object == null) {
						object = Boolean.FALSE;
					} 
					if (object instanceof String) {
						if (Boolean.TRUE.toString().equals(object)) {
							object = Boolean.TRUE;
						} else {
							object = Boolean.FALSE;
						}
						// Treat zero as false for Numbers.
					} else if (object instanceof Number) {
						if ("0".equals(object.toString())) {
							object = Boolean.FALSE;
						} else {
							object = Boolean.TRUE;
						}
					}
				} else {
					if (object != null) {
						object = object.toString();
					}
				}
				// Null or empty values are dropped together with their leading whitespace, e.g. "a
				// {x} b" with x null gives "a b".
				if (object != null
					&& !MDSUtils.isEmptyOrNullString(object.toString())) {
					outputStr += preceedingWhitespaceChar + object;
				}
			} catch (Exception e) {
				_logger.error(e, e);
				// A failing expression leaves this marker in the joined text.
				outputStr += "[invalid dynamic binding]";
			}
			lastIdx = endIdx;
		}
		outputStr += str.substring(lastIdx, str.length());

		return hasSurroundingCharacters ? outputStr : object;
	} 
}
