/* Stand-in for WebObjects' WOEncodingDetector (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.foundation.NSData;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/** Guesses the encoding of form data: UTF-8 when the bytes are valid UTF-8 with non-ASCII in them. */
public class WOEncodingDetector {
	public static String detectEncodingWithDefaultEncoding(NSData data, String defaultEncoding) {
		byte[] bytes = data == null ? new byte[0] : data.bytes();
		boolean ascii = true;
		for (byte b : bytes)
			if (b < 0) {
				ascii = false;
				break;
			}
		if (ascii)
			return defaultEncoding;
		try {
			StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes));
			return "UTF-8";
		} catch (CharacterCodingException e) {
			return defaultEncoding;
		}
	}
}
