/* Stand-in for WebObjects' Foundation NSMutableData (com.brimemex.foundation), written for this project from its callers. */
package com.brimemex.foundation;

import java.util.Arrays;

/**
 * A changeable run of bytes.
 */
public class NSMutableData extends NSData {
	private static final long serialVersionUID = 1L;

	public NSMutableData() {
		super();
	}

	public NSMutableData(byte[] bytes) {
		super(bytes);
	}

	public NSMutableData(NSData data) {
		super(data);
	}

	public void appendBytes(byte[] bytes, int offset, int length) {
		int old = _bytes.length;
		_bytes = Arrays.copyOf(_bytes, old + length);
		System.arraycopy(bytes, offset, _bytes, old, length);
	}

	public void appendData(NSData data) {
		if (data != null) {
			appendBytes(data._bytes, 0, data._bytes.length);
		}
	}

	@Override
	public NSData immutableClone() {
		return new NSData(this);
	}

	@Override
	public Object clone() {
		return new NSMutableData(this);
	}
}
