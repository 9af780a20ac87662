/* Stand-in for WebObjects' EOControl EOKeyValueArchiver (com.brimemex.eocontrol), written for this project from its callers. */
package com.brimemex.eocontrol;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.util.Date;
import java.util.Map;

/**
 * Writes objects into a property-list dictionary that EOKeyValueUnarchiver reads back:
 * an EOKeyValueArchiving object becomes a dictionary with a "class" key (the short name for this
 * package's classes, e.g. EOKeyValueQualifier, else the full class name) and the keys it encodes;
 * strings, arrays and dictionaries stay as they are; numbers, booleans, dates and nil become small
 * dictionaries ({class = NSNumber; value = 5;}, {class = NSTimestamp; value = millis;}, {class = NSNull;})
 * so they survive the text form. Enterprise objects are left in place for the caller to convert.
 */
public class EOKeyValueArchiver {

	private final NSMutableDictionary<String, Object> _dictionary = new NSMutableDictionary<String, Object>();

	public EOKeyValueArchiver() {
	}

	/** The archive (raw type: callers read it as the dictionary type they need). */
	@SuppressWarnings("rawtypes")
	public NSDictionary dictionary() {
		return _dictionary;
	}

	public void encodeObject(Object object, String key) {
		Object encoded = _encode(object);
		if (encoded != null) {
			_dictionary.setObjectForKey(encoded, key);
		}
	}

	public void encodeInt(int value, String key) {
		_dictionary.setObjectForKey(Integer.toString(value), key);
	}

	public void encodeBool(boolean value, String key) {
		_dictionary.setObjectForKey(value ? "YES" : "NO", key);
	}

	static String _classNameForArchive(Class<?> cls) {
		String name = cls.getName();
		String pkg = EOKeyValueArchiver.class.getPackage().getName() + ".";
		if (name.startsWith(pkg) && name.indexOf('.', pkg.length()) < 0 && name.indexOf('$') < 0) {
			return name.substring(pkg.length());
		}
		return name;
	}

	@SuppressWarnings({ "rawtypes" })
	static Object _encode(Object object) {
		if (object == null) {
			return null;
		}
		if (object instanceof String || object instanceof NSData || object instanceof EOEnterpriseObject) {
			return object;
		}
		if (object == NSKeyValueCoding.NullValue) {
			return new NSDictionary<String, Object>("NSNull", "class");
		}
		if (object instanceof EOKeyValueArchiving) {
			EOKeyValueArchiver sub = new EOKeyValueArchiver();
			((EOKeyValueArchiving) object).encodeWithKeyValueArchiver(sub);
			sub._dictionary.setObjectForKey(_classNameForArchive(object.getClass()), "class");
			return sub._dictionary;
		}
		if (object instanceof Boolean) {
			NSMutableDictionary<String, Object> d = new NSMutableDictionary<String, Object>();
			d.setObjectForKey("java.lang.Boolean", "class");
			d.setObjectForKey(object.toString(), "value");
			return d;
		}
		if (object instanceof Number) {
			NSMutableDictionary<String, Object> d = new NSMutableDictionary<String, Object>();
			d.setObjectForKey("NSNumber", "class");
			d.setObjectForKey(object.toString(), "value");
			return d;
		}
		if (object instanceof Date) {
			NSMutableDictionary<String, Object> d = new NSMutableDictionary<String, Object>();
			d.setObjectForKey("NSTimestamp", "class");
			d.setObjectForKey(Long.toString(((Date) object).getTime()), "value");
			return d;
		}
		if (object instanceof NSArray) {
			NSMutableArray<Object> a = new NSMutableArray<Object>();
			for (Object o : (NSArray<?>) object) {
				Object e = _encode(o);
				a.addObject(e == null ? _encode(NSKeyValueCoding.NullValue) : e);
			}
			return a;
		}
		if (object instanceof Map) {
			NSMutableDictionary<Object, Object> d = new NSMutableDictionary<Object, Object>();
			for (Object entryObject : ((Map) object).entrySet()) {
				Map.Entry entry = (Map.Entry) entryObject;
				Object e = _encode(entry.getValue());
				if (e != null) {
					d.setObjectForKey(e, entry.getKey());
				}
			}
			return d;
		}
		return object;
	}
}
