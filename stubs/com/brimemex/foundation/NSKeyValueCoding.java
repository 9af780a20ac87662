/* Stand-in for WebObjects' Foundation NSKeyValueCoding (com.brimemex.foundation), written for this project from its callers. */
package com.brimemex.foundation;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Key-value coding: reading and writing an object's properties by name.
 */
public interface NSKeyValueCoding {

	/** The stand-in for null inside collections. */
	public static final Null NullValue = new Null();

	public Object valueForKey(String key);

	public void takeValueForKey(Object value, String key);

	/** The class of {@link #NullValue}. */
	public static final class Null implements Serializable, Cloneable {
		private static final long serialVersionUID = 1L;

		private Null() {
		}

		@Override
		public Object clone() {
			return this;
		}

		@Override
		public String toString() {
			return "<null>";
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof Null;
		}

		@Override
		public int hashCode() {
			return 17;
		}

		private Object readResolve() {
			return NullValue;
		}
	}

	/** Objects that handle keys they have no property for. */
	public static interface ErrorHandling {
		public Object handleQueryWithUnboundKey(String key);

		public void handleTakeValueForUnboundKey(Object value, String key);

		public void unableToSetNullForKey(String key);
	}

	/** Thrown when an object has no property for a key. */
	public static class UnknownKeyException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		private final transient Object _object;
		private final String _key;

		public UnknownKeyException(String message, Object object, String key) {
			super(message);
			_object = object;
			_key = key;
		}

		public Object object() {
			return _object;
		}

		public String key() {
			return _key;
		}
	}

	/** Key-value coding on any object: uses the object's own implementation where it has one. */
	public static class Utility {
		public static Object valueForKey(Object object, String key) {
			if (object == null) {
				return null;
			}
			if (object instanceof NSKeyValueCoding) {
				return ((NSKeyValueCoding) object).valueForKey(key);
			}
			if (object instanceof Map) {
				// a plain map: its entry, else a property of the map itself, else null
				Object value = ((Map<?, ?>) object).get(key);
				if (value != null || ((Map<?, ?>) object).containsKey(key)) {
					return value;
				}
				try {
					return DefaultImplementation.valueForKey(object, key);
				} catch (UnknownKeyException e) {
					return null;
				}
			}
			return DefaultImplementation.valueForKey(object, key);
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		public static void takeValueForKey(Object object, Object value, String key) {
			if (object == null) {
				return;
			}
			if (object instanceof NSKeyValueCoding) {
				((NSKeyValueCoding) object).takeValueForKey(value, key);
			} else if (object instanceof Map) {
				if (value == null) {
					((Map) object).remove(key);
				} else {
					((Map) object).put(key, value);
				}
			} else {
				DefaultImplementation.takeValueForKey(object, value, key);
			}
		}

		public static Object handleQueryWithUnboundKey(Object object, String key) {
			if (object instanceof ErrorHandling) {
				return ((ErrorHandling) object).handleQueryWithUnboundKey(key);
			}
			return DefaultImplementation.handleQueryWithUnboundKey(object, key);
		}

		public static void handleTakeValueForUnboundKey(Object object, Object value, String key) {
			if (object instanceof ErrorHandling) {
				((ErrorHandling) object).handleTakeValueForUnboundKey(value, key);
			} else {
				DefaultImplementation.handleTakeValueForUnboundKey(object, value, key);
			}
		}

		public static void unableToSetNullForKey(Object object, String key) {
			if (object instanceof ErrorHandling) {
				((ErrorHandling) object).unableToSetNullForKey(key);
			} else {
				DefaultImplementation.unableToSetNullForKey(object, key);
			}
		}
	}

	/**
	 * The reflective implementation: accessor methods key(), getKey(), isKey(), _key(), _getKey(), _isKey(),
	 * then fields key, _key, isKey, _isKey, then a method key() returning void; setKey(..), _setKey(..), then the same fields.
	 */
	public static class DefaultImplementation {
		private static final Object NONE = new Object();
		private static final Map<String, Object> _getters = new ConcurrentHashMap<String, Object>();
		private static final Map<String, Object> _setters = new ConcurrentHashMap<String, Object>();

		public static Object valueForKey(Object object, String key) {
			if (object == null) {
				return null;
			}
			if (key == null) {
				throw new IllegalArgumentException("Key cannot be null");
			}
			Object accessor = _getter(object.getClass(), key);
			if (accessor == NONE) {
				return Utility.handleQueryWithUnboundKey(object, key);
			}
			try {
				if (accessor instanceof Method) {
					return ((Method) accessor).invoke(object);
				}
				return ((Field) accessor).get(object);
			} catch (InvocationTargetException e) {
				throw NSForwardException._runtimeExceptionForThrowable(e.getTargetException());
			} catch (IllegalAccessException e) {
				throw NSForwardException._runtimeExceptionForThrowable(e);
			}
		}

		public static void takeValueForKey(Object object, Object value, String key) {
			if (object == null) {
				return;
			}
			if (key == null) {
				throw new IllegalArgumentException("Key cannot be null");
			}
			Object accessor = _setter(object.getClass(), key);
			if (accessor == NONE) {
				Utility.handleTakeValueForUnboundKey(object, value, key);
				return;
			}
			Class<?> type = (accessor instanceof Method) ? ((Method) accessor).getParameterTypes()[0] : ((Field) accessor).getType();
			if (value == null && type.isPrimitive()) {
				Utility.unableToSetNullForKey(object, key);
				return;
			}
			Object converted = _convert(value, type);
			try {
				if (accessor instanceof Method) {
					((Method) accessor).invoke(object, converted);
				} else {
					((Field) accessor).set(object, converted);
				}
			} catch (InvocationTargetException e) {
				throw NSForwardException._runtimeExceptionForThrowable(e.getTargetException());
			} catch (IllegalAccessException e) {
				throw NSForwardException._runtimeExceptionForThrowable(e);
			}
		}

		public static Object handleQueryWithUnboundKey(Object object, String key) {
			throw new UnknownKeyException("valueForKey(): lookup of unknown key: '" + key + "'. This " + (object == null ? "null" : object.getClass().getName()) + " object does not have a method or field for this key.", object, key);
		}

		public static void handleTakeValueForUnboundKey(Object object, Object value, String key) {
			throw new UnknownKeyException("takeValueForKey(): attempt to assign value to unknown key: '" + key + "'. This " + (object == null ? "null" : object.getClass().getName()) + " object does not have a set method or field for this key.", object, key);
		}

		public static void unableToSetNullForKey(Object object, String key) {
			throw new IllegalArgumentException("takeValueForKey(): attempt to assign null to the key '" + key + "' of a primitive type in " + (object == null ? "null" : object.getClass().getName()));
		}

		static String _capitalized(String key) {
			if (key.length() == 0) {
				return key;
			}
			return Character.toUpperCase(key.charAt(0)) + key.substring(1);
		}

		private static Object _getter(Class<?> cls, String key) {
			String cacheKey = cls.getName() + "#" + key;
			Object found = _getters.get(cacheKey);
			if (found == null) {
				String cap = _capitalized(key);
				// The method order here is key, getKey, isKey, then _key, _getKey, _isKey, and a
				// method of any visibility counts. WebObjects looks for public getKey, key, isKey
				// first, then for the underscored _getKey, _key, _isKey. So when a class has both
				// key() and getKey(), this stub calls key(), while WebObjects calls getKey().
				found = _method(cls, new String[] { key, "get" + cap, "is" + cap, "_" + key, "_get" + cap, "_is" + cap }, 0);
				if (found == null) {
					// Fields are tried as key before _key, and always, unlike WebObjects, which
					// reads _key before key and only when canAccessFieldsDirectly allows direct
					// field access.
					found = _field(cls, new String[] { key, "_" + key, "is" + cap, "_is" + cap });
				}
				for (Method m : found == null ? cls.getMethods() : new Method[0]) {
					// last, a public method key() that returns nothing (an action bound as a value): it runs, the value is null
					if (m.getName().equals(key) && m.getParameterCount() == 0 && !Modifier.isStatic(m.getModifiers())) {
						found = _accessible(m);
					}
				}
				if (found == null) {
					found = NONE;
				}
				_getters.put(cacheKey, found);
			}
			return found;
		}

		private static Object _setter(Class<?> cls, String key) {
			String cacheKey = cls.getName() + "#" + key;
			Object found = _setters.get(cacheKey);
			if (found == null) {
				String cap = _capitalized(key);
				found = _method(cls, new String[] { "set" + cap, "_set" + cap }, 1);
				if (found == null) {
					// As with reading, the field key is tried before _key and
					// canAccessFieldsDirectly is never consulted, unlike WebObjects, which assigns
					// _key before key and only when direct field access is allowed.
					found = _field(cls, new String[] { key, "_" + key, "is" + cap, "_is" + cap });
					if (found != null && Modifier.isFinal(((Field) found).getModifiers())) {
						found = null;
					}
				}
				if (found == null) {
					found = NONE;
				}
				_setters.put(cacheKey, found);
			}
			return found;
		}

		/** The first method by the names in order with the given argument count: public ones first, then declared ones up the hierarchy. */
		private static Method _method(Class<?> cls, String[] names, int argCount) {
			for (String name : names) {
				Method publicMethod = null;
				for (Method m : cls.getMethods()) {
					if (m.getName().equals(name) && m.getParameterCount() == argCount && !Modifier.isStatic(m.getModifiers()) && (argCount > 0 || m.getReturnType() != Void.TYPE)) {
						if (publicMethod == null || publicMethod.isBridge()) {
							publicMethod = m;
						}
					}
				}
				if (publicMethod != null) {
					return _accessible(publicMethod);
				}
				for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
					for (Method m : c.getDeclaredMethods()) {
						if (m.getName().equals(name) && m.getParameterCount() == argCount && !Modifier.isStatic(m.getModifiers()) && (argCount > 0 || m.getReturnType() != Void.TYPE)) {
							return _accessible(m);
						}
					}
				}
			}
			return null;
		}

		private static Field _field(Class<?> cls, String[] names) {
			for (String name : names) {
				for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
					try {
						Field f = c.getDeclaredField(name);
						if (!Modifier.isStatic(f.getModifiers())) {
							return f.trySetAccessible() || Modifier.isPublic(f.getModifiers()) ? f : null;
						}
					} catch (NoSuchFieldException e) {
						// next
					}
				}
			}
			return null;
		}

		private static Method _accessible(Method m) {
			if (!Modifier.isPublic(m.getDeclaringClass().getModifiers()) || !Modifier.isPublic(m.getModifiers())) {
				Method pub = _publicDeclaration(m.getDeclaringClass(), m);
				if (pub != null) {
					return pub;
				}
				m.trySetAccessible();
			}
			return m;
		}

		/** A public declaration of the same method in a public supertype, usable without reflection access. */
		private static Method _publicDeclaration(Class<?> cls, Method m) {
			if (!Modifier.isPublic(m.getModifiers())) {
				return null;
			}
			for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
				if (Modifier.isPublic(c.getModifiers())) {
					try {
						return c.getMethod(m.getName(), m.getParameterTypes());
					} catch (NoSuchMethodException e) {
						// next
					}
				}
				for (Class<?> i : c.getInterfaces()) {
					if (Modifier.isPublic(i.getModifiers())) {
						try {
							return i.getMethod(m.getName(), m.getParameterTypes());
						} catch (NoSuchMethodException e) {
							// next
						}
					}
				}
			}
			return null;
		}

		/** Converts numbers and strings to the type a setter or field takes. */
		static Object _convert(Object value, Class<?> type) {
			if (value == null || type.isInstance(value)) {
				return value;
			}
			Class<?> t = type;
			if (value instanceof Number) {
				Number n = (Number) value;
				if (t == Integer.TYPE || t == Integer.class) {
					return Integer.valueOf(n.intValue());
				}
				if (t == Long.TYPE || t == Long.class) {
					return Long.valueOf(n.longValue());
				}
				if (t == Double.TYPE || t == Double.class) {
					return Double.valueOf(n.doubleValue());
				}
				if (t == Float.TYPE || t == Float.class) {
					return Float.valueOf(n.floatValue());
				}
				if (t == Short.TYPE || t == Short.class) {
					return Short.valueOf(n.shortValue());
				}
				if (t == Byte.TYPE || t == Byte.class) {
					return Byte.valueOf(n.byteValue());
				}
				if (t == Boolean.TYPE || t == Boolean.class) {
					return Boolean.valueOf(n.intValue() != 0);
				}
				if (t == BigDecimal.class) {
					return new BigDecimal(n.toString());
				}
				if (t == BigInteger.class) {
					return BigInteger.valueOf(n.longValue());
				}
				if (t == String.class) {
					return n.toString();
				}
			} else if (value instanceof Boolean && (t == Boolean.TYPE)) {
				return value;
			} else if (value instanceof Boolean && (t == Integer.TYPE || t == Integer.class)) {
				return Integer.valueOf(((Boolean) value).booleanValue() ? 1 : 0);
			} else if (value instanceof String && t != Object.class) {
				String s = ((String) value).trim();
				try {
					if (t == Integer.TYPE || t == Integer.class) {
						return Integer.valueOf(s);
					}
					if (t == Long.TYPE || t == Long.class) {
						return Long.valueOf(s);
					}
					if (t == Double.TYPE || t == Double.class) {
						return Double.valueOf(s);
					}
					if (t == Float.TYPE || t == Float.class) {
						return Float.valueOf(s);
					}
					if (t == BigDecimal.class) {
						return new BigDecimal(s);
					}
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException("Cannot convert '" + value + "' to " + t.getName(), e);
				}
				if (t == Boolean.TYPE || t == Boolean.class) {
					return Boolean.valueOf(s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1"));
				}
			} else if (value instanceof java.util.Date && t == NSTimestamp.class) {
				return new NSTimestamp((java.util.Date) value);
			}
			return value;
		}
	}
}
