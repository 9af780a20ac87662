/* Stand-in for WebObjects' Foundation NSRange (com.brimemex.foundation), written for this project from its callers. */
package com.brimemex.foundation;

import java.io.Serializable;

/**
 * A range of indexes: a start location and a length.
 */
public class NSRange implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int _location;
	private final int _length;

	public NSRange(int location, int length) {
		if (location < 0 || length < 0) {
			throw new IllegalArgumentException("Range location and length must not be negative: " + location + ", " + length);
		}
		_location = location;
		_length = length;
	}

	public int location() {
		return _location;
	}

	public int length() {
		return _length;
	}

	/** The index just after the range. */
	public int maxRange() {
		return _location + _length;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof NSRange && ((NSRange) other)._location == _location && ((NSRange) other)._length == _length;
	}

	@Override
	public int hashCode() {
		return _location * 31 + _length;
	}

	@Override
	public String toString() {
		return "{" + _location + ", " + _length + "}";
	}
}
