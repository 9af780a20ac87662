/*
 * Computes an MD5 digest of a string, Base64-encodes it through Base64OutputStream and prefixes it
 * with "{MD5}". isEncrypted recognizes such values by shape, and encryptIfUnencrypted uses that
 * check to avoid digesting a value twice.
 */
package com.bravelin.util;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

public class MD5 {

	public static String encrypt(String message) {
		String digest;
		// A null message is digested as the empty string.
		if (message == null) {
			message = "";
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			ByteArrayOutputStream bos = new ByteArrayOutputStream(24);
			Base64OutputStream b64os = new Base64OutputStream(bos, true);
			// getBytes() uses the platform default charset, so the digest of non-ASCII text
			// depends on it.
			b64os.write(md.digest(message.getBytes()));
			b64os.flush();
			digest = "{MD5}" + new String(bos.toString("US-ASCII"));
		}
		catch (Exception e) {
			// Any failure returns this fixed value instead of throwing.
			digest = "{MD5}AAAAAAAAAAAAAAAAAAAAAAA==";
		}

		return digest;
	}

	public static String encryptIfUnencrypted(String message) {
		String encryptedMessage = message;
		if (!isEncrypted(message)) {
			encryptedMessage = encrypt(message);
		}

		return encryptedMessage;
	}

	public static boolean isEncrypted(String message) {
		boolean isEncrypted = false;

		// Checks only the "{MD5}" prefix plus length 29, that is 5 prefix characters and 24 more;
		// the characters themselves are not checked.
		if (message != null && message.length() == 29 && message.startsWith("{MD5}")) {
			isEncrypted = true;
		}

		return isEncrypted;
	}
}
