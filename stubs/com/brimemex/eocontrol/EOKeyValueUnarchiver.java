/* Stand-in for WebObjects' EOControl EOKeyValueUnarchiver (com.brimemex.eocontrol), written for this project from its callers. */
package com.brimemex.eocontrol;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads back what EOKeyValueArchiver wrote (and the same form in model files, e.g. .fspec): a dictionary
 * with a "class" key becomes an object of that class through its static
 * decodeWithKeyValueUnarchiver(EOKeyValueUnarchiver); class names may be short (EOKeyValueQualifier) or
 * full. Values that are neither strings, arrays nor dictionaries (enterprise objects, for example) are
 * references: the delegate's unarchiverObjectForReference gives the object to use.
 */
public class EOKeyValueUnarchiver {

	/** Resolves references found in the archive. */
	public static interface Delegate {
		/**
		 * The library's Delegate interface also declares unarchiverDidDecodeObject, which is told
		 * of each decoded object; this stub leaves it out, so its delegate is only asked to
		 * resolve references.
		 */
		public Object unarchiverObjectForReference(EOKeyValueUnarchiver unarchiver, Object reference);
	}

	private final NSDictionary<String, Object> _dictionary;
	private final EOKeyValueUnarchiver _root;
	private final EOKeyValueUnarchiver _parent;
	private Delegate _delegate;
	private final List<Object> _decodedObjects;
	private Object _parentObject;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public EOKeyValueUnarchiver(NSDictionary dictionary) {
		_dictionary = dictionary == null ? new NSDictionary<String, Object>() : dictionary;
		_root = this;
		_parent = null;
		_decodedObjects = new ArrayList<Object>();
	}

	private EOKeyValueUnarchiver(NSDictionary<String, Object> dictionary, EOKeyValueUnarchiver parent) {
		_dictionary = dictionary;
		_root = parent._root;
		_parent = parent;
		_decodedObjects = _root._decodedObjects;
	}

	public void setDelegate(Delegate delegate) {
		_root._delegate = delegate;
	}

	public Delegate delegate() {
		return _root._delegate;
	}

	public NSDictionary<String, Object> dictionary() {
		return _dictionary;
	}

	/** The object whose dictionary contains the one being decoded (null at the top). */
	public Object parent() {
		return _parent == null ? null : _parent._parentObject;
	}

	public Object decodeObjectForKey(String key) {
		return _decode(_dictionary.objectForKey(key));
	}

	public boolean decodeBoolForKey(String key) {
		Object value = decodeObjectForKey(key);
		if (value == null || value == NSKeyValueCoding.NullValue) {
			return false;
		}
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		if (value instanceof Number) {
			return ((Number) value).intValue() != 0;
		}
		String s = value.toString().trim();
		return s.equalsIgnoreCase("YES") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("Y") || s.equals("1");
	}

	public int decodeIntForKey(String key) {
		Object value = decodeObjectForKey(key);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value == null || value == NSKeyValueCoding.NullValue) {
			return 0;
		}
		try {
			return new BigDecimal(value.toString().trim()).intValue();
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Runs finishInitializationWithKeyValueUnarchiver on the decoded objects that have it. */
	public void finishInitializationOfObjects() {
		for (Object o : new ArrayList<Object>(_decodedObjects)) {
			if (o instanceof EOKeyValueArchiving.FinishInitialization) {
				((EOKeyValueArchiving.FinishInitialization) o).finishInitializationWithKeyValueUnarchiver(this);
			}
		}
	}

	/** Runs awakeFromKeyValueUnarchiver on the decoded objects that have it. */
	public void awakeObjects() {
		for (Object o : new ArrayList<Object>(_decodedObjects)) {
			if (o instanceof EOKeyValueArchiving.Awaking) {
				((EOKeyValueArchiving.Awaking) o).awakeFromKeyValueUnarchiver(this);
			}
		}
	}

	private Object _reference(Object value) {
		Delegate d = _root._delegate;
		return d == null ? value : d.unarchiverObjectForReference(this, value);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object _decode(Object value) {
		if (value == null || value instanceof String) {
			return value;
		}
		if (value instanceof NSArray) {
			NSMutableArray<Object> result = new NSMutableArray<Object>();
			for (Object o : (NSArray<?>) value) {
				Object d = _decode(o);
				result.addObject(d == null ? NSKeyValueCoding.NullValue : d);
			}
			return result;
		}
		if (value instanceof Map) {
			Map map = (Map) value;
			Object className = map.get("class");
			if (className instanceof String) {
				return _decodeObjectOfClass((String) className, new NSDictionary<String, Object>(map));
			}
			NSMutableDictionary<Object, Object> result = new NSMutableDictionary<Object, Object>();
			for (Object entryObject : map.entrySet()) {
				Map.Entry entry = (Map.Entry) entryObject;
				Object d = _decode(entry.getValue());
				if (d != null) {
					result.setObjectForKey(d, entry.getKey());
				}
			}
			return result;
		}
		return _reference(value);
	}

	private Object _decodeObjectOfClass(String className, NSDictionary<String, Object> dict) {
		String simple = className.substring(className.lastIndexOf('.') + 1);
		Object raw = dict.objectForKey("value");
		if (simple.equals("NSNull") || simple.equals("EONull") || simple.equals("Null")) {
			return NSKeyValueCoding.NullValue;
		}
		if (simple.equals("NSNumber") || simple.equals("Integer") || simple.equals("Long") || simple.equals("BigDecimal") || simple.equals("Double") || simple.equals("Number")) {
			return raw instanceof Number ? raw : _number(raw == null ? "0" : raw.toString().trim());
		}
		if (simple.equals("Boolean") || simple.equals("NSBoolean")) {
			String s = String.valueOf(raw).trim();
			return Boolean.valueOf(s.equalsIgnoreCase("true") || s.equalsIgnoreCase("YES") || s.equals("1"));
		}
		if (simple.equals("NSTimestamp") || simple.equals("Date")) {
			if (raw instanceof java.util.Date) {
				return new NSTimestamp(((java.util.Date) raw).getTime());
			}
			return new NSTimestamp(Long.parseLong(String.valueOf(raw).trim()));
		}
		Class<?> cls = _classNamed(className);
		if (cls == null) {
			throw new IllegalArgumentException("EOKeyValueUnarchiver: unknown class '" + className + "'");
		}
		EOKeyValueUnarchiver sub = new EOKeyValueUnarchiver(dict, this);
		Object object;
		try {
			Method m = cls.getMethod("decodeWithKeyValueUnarchiver", EOKeyValueUnarchiver.class);
			object = m.invoke(null, sub);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("EOKeyValueUnarchiver: class " + cls.getName() + " cannot be decoded", e);
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			}
			throw new IllegalArgumentException("EOKeyValueUnarchiver: decoding " + cls.getName() + " failed: " + t, t);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException("EOKeyValueUnarchiver: decoding " + cls.getName() + " failed: " + e, e);
		}
		sub._parentObject = object;
		if (object != null) {
			_decodedObjects.add(object);
		}
		return object;
	}

	private static Object _number(String text) {
		try {
			if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0) {
				long l = Long.parseLong(text);
				if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
					return Integer.valueOf((int) l);
				}
				return Long.valueOf(l);
			}
			return new BigDecimal(text);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("EOKeyValueUnarchiver: bad number '" + text + "'");
		}
	}

	private static Class<?> _classNamed(String name) {
		String simple = name.substring(name.lastIndexOf('.') + 1);
		String[] candidates = { name, EOKeyValueUnarchiver.class.getPackage().getName() + "." + simple, "com.brimemex.eoaccess." + simple };
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		for (String candidate : candidates) {
			try {
				return Class.forName(candidate, true, loader == null ? EOKeyValueUnarchiver.class.getClassLoader() : loader);
			} catch (ClassNotFoundException | LinkageError e) {
				try {
					return Class.forName(candidate);
				} catch (ClassNotFoundException | LinkageError e2) {
					// next candidate
				}
			}
		}
		return null;
	}
}
