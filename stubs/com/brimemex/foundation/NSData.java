/* Stand-in for WebObjects' Foundation NSData (com.brimemex.foundation), written for this project from its callers. */
package com.brimemex.foundation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * An immutable run of bytes; {@link NSMutableData} is the mutable one.
 */
public class NSData implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	protected byte[] _bytes;

	public NSData() {
		_bytes = new byte[0];
	}

	public NSData(byte[] bytes) {
		_bytes = bytes == null ? new byte[0] : bytes.clone();
	}

	public NSData(NSData data) {
		_bytes = data == null ? new byte[0] : data._bytes.clone();
	}

	/** The bytes of a string in the named encoding. */
	public NSData(String value, String encoding) {
		try {
			_bytes = value == null ? new byte[0] : value.getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException("Unsupported encoding: " + encoding, e);
		}
	}

	/** Everything the stream holds (read to its end; the chunk size is a reading hint). */
	public NSData(InputStream stream, int chunkSize) throws IOException {
		_bytes = _readAll(stream, chunkSize);
	}

	static byte[] _readAll(InputStream stream, int chunkSize) throws IOException {
		if (stream == null) {
			throw new IllegalArgumentException("Input stream cannot be null");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(chunkSize, 32));
		byte[] buffer = new byte[Math.max(chunkSize, 4096)];
		int n;
		while ((n = stream.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public int length() {
		return _bytes.length;
	}

	public byte[] bytes() {
		return _bytes.clone();
	}

	/** The bytes themselves, not a copy: not to be changed. */
	public byte[] _bytesNoCopy() {
		return _bytes;
	}

	public InputStream stream() {
		return new ByteArrayInputStream(_bytes);
	}

	public void writeToStream(OutputStream stream) throws IOException {
		stream.write(_bytes);
	}

	public NSData immutableClone() {
		return getClass() == NSData.class ? this : new NSData(this);
	}

	public NSMutableData mutableClone() {
		return new NSMutableData(this);
	}

	@Override
	public Object clone() {
		return immutableClone();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof NSData && Arrays.equals(_bytes, ((NSData) other)._bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(_bytes);
	}

	/** The property-list form: hex digits in angle brackets. */
	@Override
	public String toString() {
		return NSPropertyListSerialization._compactString(this);
	}
}
