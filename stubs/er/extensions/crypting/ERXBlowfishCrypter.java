/* Stand-in for Project Wonder's ERXBlowfishCrypter (er.extensions.crypting), written for this project from its callers. */
package er.extensions.crypting;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.brimemex.foundation.NSForwardException;

/**
 * Blowfish through javax.crypto. The ciphers work block by block (ECB, no padding); subclasses
 * cut the data into {@link #blockSize()} blocks and pad the last one themselves.
 */
public class ERXBlowfishCrypter {
	private final SecretKeySpec _secretKey;
	private Cipher _encryptCipher;
	private Cipher _decryptCipher;

	/** A crypter with the given key (its UTF-8 bytes are the Blowfish key). */
	public ERXBlowfishCrypter(String key) {
		if (key == null || key.length() == 0) {
			throw new IllegalArgumentException("A Blowfish key is required.");
		}
		_secretKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "Blowfish");
	}

	private Cipher newCipher(int mode) {
		try {
			Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
			cipher.init(mode, _secretKey);
			return cipher;
		}
		catch (GeneralSecurityException e) {
			throw new NSForwardException(e);
		}
	}

	/** The cipher that encrypts one block at a time. */
	protected synchronized Cipher encryptCipher() {
		if (_encryptCipher == null) {
			_encryptCipher = newCipher(Cipher.ENCRYPT_MODE);
		}
		return _encryptCipher;
	}

	/** The cipher that decrypts one block at a time. */
	protected synchronized Cipher decryptCipher() {
		if (_decryptCipher == null) {
			_decryptCipher = newCipher(Cipher.DECRYPT_MODE);
		}
		return _decryptCipher;
	}

	/** The cipher's block size in bytes (8 for Blowfish). */
	protected int blockSize() {
		return encryptCipher().getBlockSize();
	}
}
