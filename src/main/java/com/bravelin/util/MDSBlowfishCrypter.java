package com.bravelin.util;

import com.brimemex.foundation.NSForwardException;

import er.extensions.crypting.ERXBlowfishCrypter;
import er.extensions.foundation.ERXStringUtilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

public class MDSBlowfishCrypter extends ERXBlowfishCrypter {
	private static Logger _logger = LoggerUtils.getLogger(MDSBlowfishCrypter.class);

	public MDSBlowfishCrypter() {
		this(MDSCryptString.defaultKey);
	}
	public MDSBlowfishCrypter(String key) {
		super(key);
	}

	/**
	 * Encrypt clearText and return encrypted data as a Base64 string.
	 * 
	 * @param clearText String
	 * @return encrypted data as base64-encoded string
	 */
	public String encryptBase64(final String clearText) {
		if (clearText == null) {
			return null;
		}

		final int blockSize = blockSize();
		final byte[] clearTextBytes = ERXStringUtilities.toUTF8Bytes(clearText);

		final ByteArrayOutputStream result = new ByteArrayOutputStream();
		int pos = 0;
		final int length = clearTextBytes.length;

		final byte[] bytesToEncrypt = new byte[blockSize];
		byte[] encryptedBytes = null;

		while (pos < length) {
			int k = 0;
			for (int j = pos; j < length && j < pos + blockSize; j++) {
				bytesToEncrypt[k] = clearTextBytes[j];
				k++;
			}
			if (k < blockSize) {
				// this happens for the final block
				// pad right with zeros
				for (int l = k; l < blockSize; l++) {
					bytesToEncrypt[l] = 0;
				}
			}
			
			try {
				encryptedBytes = encryptCipher().doFinal(bytesToEncrypt);
			} catch (Exception e) {
				throw new NSForwardException(e);
			}
			try {
				result.write(encryptedBytes);
				pos += blockSize;
			} catch (IOException e) {
				throw new RuntimeException(e); // this should never happen, so no sense in doing anything but throwing a runtime exception
			}
		}
		
		byte[] encodedBytes = Base64.encodeBase64(result.toByteArray()); // this encodes the full encrypted data to base64
		
		return new String(encodedBytes);
	}

	/**
	 * Decrypt cryptedText (a string containing blowfish-encrypted data which has then been base64-encoded).
	 * 
	 * @param cryptedText a string containing encrypted data in base64 encoding
	 * @return the decrypted data interpreted as a UTF-8-encoded String
	 */
	public String decryptBase64(final String cryptedText) {
		if (cryptedText == null) {
			return null;
		}
		byte[] encryptedBytes;
		try {
			final byte[] bytes = cryptedText.getBytes();
			encryptedBytes = Base64.decodeBase64(bytes);
		} catch (NullPointerException e) {
			_logger.error("NullPointerException while attempting to base64-decode encrypted text '" + cryptedText + "': " + e, e);
			throw e;
		}

		final int blockSize = blockSize();


		final ByteArrayOutputStream result = new ByteArrayOutputStream();
		int pos = 0;
		final int length = encryptedBytes.length;

		final byte[] bytesToDecrypt = new byte[blockSize];
		byte[] clearTextBytes = null;

		while (pos < length) {
			int k = 0;
			for (int j = pos; j < length && j < pos + blockSize; j++) {
				bytesToDecrypt[k] = encryptedBytes[j];
				k++;
			}
			if (k < blockSize) {
				// this happens for the final block
				// pad right with zeros like we do when encrypting
				for (int l = k; l < blockSize; l++) {
					bytesToDecrypt[l] = 0;
				}
			}
			try {
				clearTextBytes = decryptCipher().doFinal(bytesToDecrypt);
			} catch (Exception e) {
				throw new NSForwardException(e);
			}
			try {
				// drop the 0 bytes of the final block (padding added when encrypting)
				if (pos + blockSize == length) {
					for (int i = 0; i < clearTextBytes.length; i++) {
						final byte b = clearTextBytes[i];
						if (b != (byte) 0) {
							result.write(b);
						}
					}
				} else {
					result.write(clearTextBytes);
				}
				pos += blockSize;
			} catch (IOException e) {
				throw new RuntimeException(e); // this should never happen, so no sense in doing anything but throwing a runtime exception
			}
		}
		final String clearText = ERXStringUtilities.fromUTF8Bytes(result.toByteArray());

		return clearText;
	}

}
