/*
 * Detects whether the Java runtime allows unlimited-strength cryptography by trying an encryption
 * with a 256-bit AES key. The first result is cached in a static field behind a synchronized
 * accessor. A help message explains how to replace the jurisdiction policy files, and main prints
 * the result and exits with 0 when it is available and 1 when it is not.
 */
package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.ExemptionMechanism;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

public class UnlimitedStrengthCryptoDetector {
	private static Logger _logger = LoggerUtils.getLogger(UnlimitedStrengthCryptoDetector.class);

	/**
	 * Null means not yet checked; isUnlimitedStrengthCryptoAvailable fills it once and each later
	 * call reuses it.
	 */
	private static Boolean isUnlimitedStrengthEnabled = null;

	private static boolean checkCrypto() {
		try
		{
			// Create AES key; the sky is the limit with AES!
			KeyGenerator keyGen = KeyGenerator.getInstance("AES");
			keyGen.init(256);	// fails with "Illegal Key Size" if JCE policy not installed
			SecretKey skey = keyGen.generateKey();

			// Retrieve raw bytes
			byte[] raw = skey.getEncoded();

			// Create SecretKeySpec using raw bytes
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

			// Encrypt 16 bytes without padding!
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			// Under a restricted policy, init with a 256-bit key throws InvalidKeyException, which
			// the first catch turns into false.
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			// The input is exactly 16 bytes, one AES block, because NoPadding rejects any length
			// that is not a multiple of 16.
			cipher.doFinal("1234567890123456".getBytes());

			// Check to see if an ExemptionMechanism was applied
			ExemptionMechanism em = cipher.getExemptionMechanism();
			// Null indicates unlimited-strength crypto
			if (em != null)	{
				System.out.println("Cipher uses exemption mechanism " + em.getName());
				return false;
			}

			return true;
		}
		catch (InvalidKeyException ikex) {
			System.out.println("Invalid key size - unlimited strength crypto NOT installed!");
			return false;
		}
		catch (Exception ex) {
			System.out.println("Caught unexpected exception: " + ex);
			ex.printStackTrace(System.out);
			return false;
		}
	}
	
	@Deprecated
	public static boolean checkCryptoBlowfishMethod() {
		// Uses a 20-byte Blowfish key and only initializes the cipher; success means no exception
		// was thrown, and any Throwable gives false, with a short message logged when its text
		// mentions an illegal key size.
		boolean isAvail = false;

		try {
			String blowfishKey = "12345678901234567890";

			Key key = new SecretKeySpec(blowfishKey.getBytes(), "Blowfish");
			Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key);

			// If we got here, we're good!
			isAvail = true;
		}
		catch (Throwable t) {
			isAvail = false;

			if(t.getMessage() != null && t.getMessage().contains("Illegal key size")) {
				_logger.error("Unlimited-strength cryptography has not been enabled.");
			}
			else {
				_logger.error(t, t);
			}

			isAvail = false;
		}

		return isAvail;
	}

	public static synchronized boolean isUnlimitedStrengthCryptoAvailable() {
		if(isUnlimitedStrengthEnabled == null) {
			// Synchronization keeps two threads from running the check at the same time; after the
			// first call the cached value is returned.
			isUnlimitedStrengthEnabled = new Boolean(checkCrypto());
		}
		return isUnlimitedStrengthEnabled.booleanValue();
	}

	public static String unlimitedCryptoInstallationHelpMessage(boolean html) {
		String jceFolder = "java";
		// The folder is java5jce for a 1.5 runtime and java6jce for any other version.
		if(System.getProperty("java.version").startsWith("1.5")) {
			jceFolder += "5";
		}
		else {
			jceFolder += "6";
		}
		jceFolder += "jce";

		// With html true the text carries bracket markup (bold, italics, a list and a gray
		// footnote marked by the asterisk); with false it is plain text that lists the two jar
		// names inline.
		String msg = "To enable unlimited-strength cryptography," + 
		(html ? "*" : "") + 
		" replace the following jurisdiction policy files in " + 
		(html ? "[b]" : "") + 
		System.getProperty("java.home") +
		File.separator + 
		"lib" + 
		File.separator + 
		"security" + 
		File.separator + 
		(html ? "[/b]" : "") + 
		" with the unlimited-strength policy files provided in " + 
		(html ? "[b]" : "") + 
		(html ? "[i]" : "") + 
		"<WebHelpDesk>" + 
		(html ? "[/i]" : "") + 
		File.separator + 
		"conf" + 
		File.separator + 
		jceFolder + 
		File.separator + 
		(html ? "[/b]" : "") + 
		":";		
		
		if(html) {
			msg += "[list][*]US_export_policy.jar[*]local_policy.jar[/list]\n";
		}
		else {
			msg += " US_export_policy.jar, local_policy.jar. ";
		}
		msg += "Then restart the Web Help Desk.";
		if(html) {
			msg += "\n\n\n\n\n\n\n\n[color=gray]*Some countries restrict the use of strong cryptography. You are responsible for compliance with any applicable regulations.[/color]";
		}

		return msg;
	}

	/**
	 * The check runs only once; the second and third calls read the cached value.
	 */
	public static void main(String[] argv) {
		System.out.println("Unlimited strength cryptography is " +
											 (isUnlimitedStrengthCryptoAvailable() ?
																				     "" : 
																				     "NOT ") +
											 "available.");
		if(!isUnlimitedStrengthCryptoAvailable()) {
			System.out.println(unlimitedCryptoInstallationHelpMessage(false));
		}

		System.exit(isUnlimitedStrengthCryptoAvailable() ? 0 : 1);
	}

}
