package com.bravelin.util;

import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;

public class ResourceBundleUtils {
	/** Determines whether the given object represents a 'true' value.  The following cases will cause an object to be
	 *  evaluated as true:
	 *  <ul><li>Boolean instance with a value of true</li>
	 *  <li>String instance matching one of:  "true", "1", "yes", "y" (case-insensitive)</li>
	 *  <li>Number instance with a non-zero int value</li></ul>
	 *  @return Returns <b>true</b> if the object represents a true value, <b>false</b> otherwise.
	 */
	public static boolean isObjectTrue(Object obj) {
		boolean isTrue = false;
		if (obj != null) {
			if (obj instanceof Boolean) {
				isTrue = Boolean.TRUE.equals(obj);
			} else if (obj instanceof String) {
				String str = (String) obj;
				isTrue = "true".equalsIgnoreCase(str) || "yes".equalsIgnoreCase(str) ||
				         "y".equalsIgnoreCase(str) || "1".equalsIgnoreCase(str);
			} else if (obj instanceof Number) {
				isTrue = (((Number) obj).intValue() != 0);
			}
		}
		return isTrue; 
	}

	/** Pulls a String object from the bundle for the given key.  If the bundle does not
	 *  contain a value for the key, the specified default value will be returned instead.
	 *  @param bundle
	 *  @param key
	 *  @param defaultValue
	 *  @return String from resource bundle, or <b>defaultValue</b>.
	 */
	public static String getStringUsingDefault(PropertyResourceBundle bundle, String key, String defaultValue) {
		Object obj = getObjectUsingDefault(bundle, key, defaultValue);
		return (String) obj;
	}

	/** Pulls a boolean value from the resource bundle, and returns the default value,
	 *  if one is not present in the bundle.  See the isObjectTrue method for the cases
	 *  where an object will be considered 'true'.
	 *  @see #isObjectTrue(Object)
	 */
	public static boolean getBooleanUsingDefault(PropertyResourceBundle bundle, String key, boolean defaultValue) {
		boolean value = defaultValue;
		Object obj = getObjectUsingDefault(bundle, key, null); // Pass null so we can determine if we need to use defaultValue.
		if (obj != null) {
			value = isObjectTrue(obj);
		}
		return value;
	}

	/** Pulls an Object from the given resource bundle using the supplied key.  If the bundle 
	 *  does not contain an entry for the specified key, the defaultObject is returned instead.
	 *  @param bundle
	 *  @param key
	 *  @param defaultObject
	 *  @return Object from resource bundle, or <b>defaultObject</b>
	 */
	public static Object getObjectUsingDefault(PropertyResourceBundle bundle, String key, Object defaultObject) {
		Object object = null;
		try {
			object = bundle.getObject(key);
			if (object == null) {
				object = defaultObject;
			}
		} catch (MissingResourceException e) {
			object = defaultObject;
		}
		return object;
	}
}
