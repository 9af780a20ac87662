/* Stand-in for WebObjects' Foundation NSKeyValueCodingAdditions (com.brimemex.foundation), written for this project from its callers. */
package com.brimemex.foundation;

/**
 * Key paths: keys joined by dots, followed through to-one relationships and arrays.
 */
public interface NSKeyValueCodingAdditions extends NSKeyValueCoding {

	public Object valueForKeyPath(String keyPath);

	public void takeValueForKeyPath(Object value, String keyPath);

	/** Key paths on any object: uses the object's own implementation where it has one. */
	public static class Utility {
		public static Object valueForKeyPath(Object object, String keyPath) {
			if (object == null) {
				return null;
			}
			if (object instanceof NSKeyValueCodingAdditions) {
				return ((NSKeyValueCodingAdditions) object).valueForKeyPath(keyPath);
			}
			return DefaultImplementation.valueForKeyPath(object, keyPath);
		}

		public static void takeValueForKeyPath(Object object, Object value, String keyPath) {
			if (object == null) {
				return;
			}
			if (object instanceof NSKeyValueCodingAdditions) {
				((NSKeyValueCodingAdditions) object).takeValueForKeyPath(value, keyPath);
			} else {
				DefaultImplementation.takeValueForKeyPath(object, value, keyPath);
			}
		}
	}

	/** Follows a key path one key at a time. */
	public static class DefaultImplementation {
		public static Object valueForKeyPath(Object object, String keyPath) {
			if (keyPath == null) {
				throw new IllegalArgumentException("Key path cannot be null");
			}
			int dot = keyPath.indexOf('.');
			if (dot < 0) {
				return NSKeyValueCoding.Utility.valueForKey(object, keyPath);
			}
			Object value = NSKeyValueCoding.Utility.valueForKey(object, keyPath.substring(0, dot));
			if (value == null || value == NSKeyValueCoding.NullValue) {
				return null;
			}
			return Utility.valueForKeyPath(value, keyPath.substring(dot + 1));
		}

		public static void takeValueForKeyPath(Object object, Object value, String keyPath) {
			if (keyPath == null) {
				throw new IllegalArgumentException("Key path cannot be null");
			}
			int dot = keyPath.lastIndexOf('.');
			if (dot < 0) {
				NSKeyValueCoding.Utility.takeValueForKey(object, value, keyPath);
				return;
			}
			Object target = Utility.valueForKeyPath(object, keyPath.substring(0, dot));
			if (target != null && target != NSKeyValueCoding.NullValue) {
				NSKeyValueCoding.Utility.takeValueForKey(target, value, keyPath.substring(dot + 1));
			}
		}
	}
}
