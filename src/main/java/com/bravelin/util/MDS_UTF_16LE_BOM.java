package com.bravelin.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.StandardCharsets;

/**
 * The charset "MDS-UTF-16LE-BOM": UTF-16 little-endian with a byte-order mark. Encoding writes
 * FF FE before the text, so Excel recognises a tab-separated export as Unicode; decoding reads
 * UTF-16LE and drops a leading byte-order mark. Offered through MDSUnicodeCharsetProvider.
 */
public class MDS_UTF_16LE_BOM extends Charset {

	public static final String NAME = "MDS-UTF-16LE-BOM";

	public MDS_UTF_16LE_BOM() {
		super(NAME, new String[0]);
	}

	@Override
	public boolean contains(Charset cs) {
		return cs instanceof MDS_UTF_16LE_BOM || StandardCharsets.UTF_16LE.contains(cs);
	}

	@Override
	public CharsetDecoder newDecoder() {
		return new Decoder(this);
	}

	@Override
	public CharsetEncoder newEncoder() {
		return new Encoder(this);
	}

	/**
	 * UTF-16LE encoder that writes the byte-order mark before the first character.
	 */
	private static class Encoder extends CharsetEncoder {
		private final CharsetEncoder _utf16le = StandardCharsets.UTF_16LE.newEncoder();
		private boolean _bomWritten = false;

		Encoder(Charset cs) {
			// replacement: U+FFFD, little-endian
			super(cs, 2.0f, 4.0f, new byte[] { (byte) 0xFD, (byte) 0xFF });
		}

		@Override
		protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {
			if (!_bomWritten) {
				if (out.remaining() < 2) {
					return CoderResult.OVERFLOW;
				}
				out.put((byte) 0xFF);
				out.put((byte) 0xFE);
				_bomWritten = true;
			}
			return _utf16le.encode(in, out, false);
		}

		@Override
		public boolean canEncode(char c) {
			return _utf16le.canEncode(c);
		}

		@Override
		public boolean canEncode(CharSequence cs) {
			return StandardCharsets.UTF_16LE.newEncoder().canEncode(cs);
		}

		@Override
		protected void implReset() {
			_utf16le.reset();
			_bomWritten = false;
		}
	}

	/**
	 * UTF-16LE decoder that skips a leading byte-order mark (FF FE).
	 */
	private static class Decoder extends CharsetDecoder {
		private final CharsetDecoder _utf16le = StandardCharsets.UTF_16LE.newDecoder();
		private boolean _started = false;

		Decoder(Charset cs) {
			super(cs, 0.5f, 1.0f);
		}

		@Override
		protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
			if (!_started) {
				if (in.remaining() < 2) {
					return CoderResult.UNDERFLOW;
				}
				int pos = in.position();
				if (in.get(pos) == (byte) 0xFF && in.get(pos + 1) == (byte) 0xFE) {
					in.position(pos + 2);
				}
				_started = true;
			}
			return _utf16le.decode(in, out, false);
		}

		@Override
		protected CoderResult implFlush(CharBuffer out) {
			return CoderResult.UNDERFLOW;
		}

		@Override
		protected void implReset() {
			_utf16le.reset();
			_started = false;
		}
	}
}
