/* Stand-in for WebObjects' WOInputStreamData (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSMutableData;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** Request content that can also be read as a stream. */
public class WOInputStreamData extends NSMutableData {
	private final InputStream _stream;

	public WOInputStreamData(NSData data) {
		super();
		if (data != null)
			appendData(data);
		_stream = null;
	}

	public WOInputStreamData(InputStream stream) {
		super();
		_stream = stream;
	}

	public InputStream inputStream() {
		return _stream != null ? _stream : new ByteArrayInputStream(bytes());
	}
}
