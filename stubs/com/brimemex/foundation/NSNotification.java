/* Stand-in for WebObjects' Foundation NSNotification (com.brimemex.foundation), written for this project from its callers. */
package com.brimemex.foundation;

import java.io.Serializable;

/**
 * A named message with an optional object and user info, posted through {@link NSNotificationCenter}.
 */
public class NSNotification implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String _name;
	private final Object _object;
	private final NSDictionary<String, Object> _userInfo;

	public NSNotification(String name, Object object) {
		this(name, object, null);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public NSNotification(String name, Object object, NSDictionary userInfo) {
		if (name == null) {
			throw new IllegalArgumentException("Notification name cannot be null");
		}
		_name = name;
		_object = object;
		_userInfo = userInfo;
	}

	public String name() {
		return _name;
	}

	public Object object() {
		return _object;
	}

	public NSDictionary<String, Object> userInfo() {
		return _userInfo;
	}

	@Override
	public String toString() {
		return "<" + getClass().getName() + " name=" + _name + " object=" + _object + " userInfo=" + _userInfo + ">";
	}
}
