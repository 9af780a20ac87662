package com.bravelin.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that writes the Base64 encoding (RFC 2045 alphabet, "=" padding) of the bytes
 * written to it onto the underlying stream.
 * <p>
 * Bytes are encoded in groups of three. <code>flush()</code> (and <code>close()</code>) ends the
 * encoded block: any one or two bytes still pending are written with padding, so a digest written
 * and flushed is complete, e.g. 16 bytes give 24 characters.
 */
public class Base64OutputStream extends FilterOutputStream {

	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	/**
	 * Characters per line when line breaks are written (as MIME requires).
	 */
	private static final int LINE_LENGTH = 76;

	private final boolean _singleLine;
	private final int[] _pending = new int[3];
	private int _pendingCount = 0;
	private int _lineLength = 0;

	/**
	 * @param out
	 *            the stream that receives the Base64 text (ASCII bytes)
	 * @param singleLine
	 *            <code>true</code> writes all the text on one line; <code>false</code> breaks it
	 *            with CRLF every 76 characters
	 */
	public Base64OutputStream(OutputStream out, boolean singleLine) {
		super(out);
		_singleLine = singleLine;
	}

	@Override
	public void write(int b) throws IOException {
		_pending[_pendingCount++] = b & 0xff;
		if (_pendingCount == 3) {
			_encodePending();
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		for (int i = off; i < off + len; i++) {
			write(b[i]);
		}
	}

	/**
	 * Writes the pending bytes with padding, then flushes the underlying stream.
	 */
	@Override
	public void flush() throws IOException {
		if (_pendingCount > 0) {
			_encodePending();
		}
		out.flush();
	}

	@Override
	public void close() throws IOException {
		flush();
		out.close();
	}

	private void _encodePending() throws IOException {
		int count = _pendingCount;
		int b0 = _pending[0];
		int b1 = count > 1 ? _pending[1] : 0;
		int b2 = count > 2 ? _pending[2] : 0;
		_put(ALPHABET[b0 >>> 2]);
		_put(ALPHABET[((b0 & 0x03) << 4) | (b1 >>> 4)]);
		_put(count > 1 ? ALPHABET[((b1 & 0x0f) << 2) | (b2 >>> 6)] : '=');
		_put(count > 2 ? ALPHABET[b2 & 0x3f] : '=');
		_pendingCount = 0;
	}

	private void _put(char c) throws IOException {
		if (!_singleLine && _lineLength == LINE_LENGTH) {
			out.write('\r');
			out.write('\n');
			_lineLength = 0;
		}
		out.write(c);
		_lineLength++;
	}
}
