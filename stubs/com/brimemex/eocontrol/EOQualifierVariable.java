/* Stand-in for WebObjects' EOControl EOQualifierVariable (com.brimemex.eocontrol), written for this project from its callers. */
package com.brimemex.eocontrol;

import java.io.Serializable;

/**
 * A named placeholder ($name in a qualifier format) in the value of a qualifier; replaced by
 * EOQualifier.qualifierWithBindings. The key may be a key path into the bindings.
 */
public class EOQualifierVariable implements Serializable, EOKeyValueArchiving {
	private static final long serialVersionUID = 1L;

	protected String _key;

	public EOQualifierVariable(String key) {
		_key = key;
	}

	public String key() {
		return _key;
	}

	public void encodeWithKeyValueArchiver(EOKeyValueArchiver archiver) {
		archiver.encodeObject(_key, "_key");
	}

	public static Object decodeWithKeyValueUnarchiver(EOKeyValueUnarchiver unarchiver) {
		Object key = unarchiver.decodeObjectForKey("_key");
		if (key == null) {
			key = unarchiver.decodeObjectForKey("key");
		}
		return new EOQualifierVariable(key == null ? null : key.toString());
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof EOQualifierVariable && String.valueOf(_key).equals(String.valueOf(((EOQualifierVariable) other)._key));
	}

	@Override
	public int hashCode() {
		return _key == null ? 0 : _key.hashCode();
	}

	@Override
	public String toString() {
		return "$" + _key;
	}
}
