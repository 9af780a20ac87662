package com.bravelin.util;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * Simple DES encryption routines based on the Java crypto libraries.
 * Encrypted strings are Base64 encoded and prefixed with {DES}.
 * Usage of this class would be something like:
 * MDSCryptString crypt = new MDSCryptString("key");
 * String encryptedstr = crypt.encryptBase64("Private Stuff");
 * String decryptedstr = crypt.decryptBase64(encryptedstr);
 */
public class MDSCryptString
{
  /** Logger. */  
  private static Logger _logger = LoggerUtils.getLogger(MDSCryptString.class);
  private Cipher encryptCipher = null;
  private Cipher decryptCipher = null;

  /**
   * Create instance with a SecretKey Object.
   */
  public MDSCryptString( SecretKey key ) throws Exception
  {
    // Get a cipher object.
    encryptCipher = Cipher.getInstance("DES");
    decryptCipher = Cipher.getInstance("DES");
    
    encryptCipher.init(Cipher.ENCRYPT_MODE, key);
    decryptCipher.init(Cipher.DECRYPT_MODE, key);
  }

  /**
   * Create instance with a Secret Key, appended to the default key.
   */
  public MDSCryptString( String secretKey ) throws Exception
  {
    this(
      SecretKeyFactory.getInstance("DES").generateSecret(
            new DESKeySpec(secretKey==null?defaultKey.getBytes():
                                           (defaultKey+secretKey).getBytes())
      )
    );
  }
  
  /**
   * The default secret key string.
   */
  public static String defaultKey = "DEFAULT_KEY_PLACEHOLDER";

  /**
   * Create an instance with the defaultKey.
   */
  public MDSCryptString () throws Exception
  {
    this(defaultKey);
  }

  /**
   * Encrypt the string. Returns String in Base64 format
   */
  public String encryptBase64(String unencryptedString) throws Exception
  {
    if (unencryptedString == null) { return unencryptedString; }

    byte[] unencryptedByteArray = unencryptedString.getBytes("UTF8");
    byte[] encryptedBytes = encryptCipher.doFinal(unencryptedByteArray);
    byte[] encodedBytes = Base64.encodeBase64(encryptedBytes);

    return "{DES}"+new String(encodedBytes);
  }

	/**
    * Decrypt the string. String to decode is assumed to be in Base64 format.
    * If a {DES} header is still present on the string, it will be stripped
    * before decryption.
    */	
  public String decryptBase64( String encryptedString) throws Exception
  {
    if ( encryptedString == null ) { return null; }

    if ( encryptedString.startsWith("{DES}") )
    {
      encryptedString = encryptedString.substring("{DES}".length());
    }
    
    byte[] decodedBytes;
    try
    {
      decodedBytes = Base64.decodeBase64( encryptedString.getBytes() );
    }
    catch (NullPointerException e)
    {
    	_logger.error("NullPointerException while attempting to base64-decode encrypted password: " + e, e);
    	throw e;
    }
    byte[] unencryptedByteArray = decryptCipher.doFinal( decodedBytes );

    return new String(unencryptedByteArray,"UTF8");
  }
  
  /**
   * Returns the decrypted string if the message is marked as encrypted
   * like {DES}blah, otherwise the message unchanged.
   */
  public static String decryptIfEncrypted( String message )
  {
    return decryptIfEncrypted( message, null );
  }
  
  public static String decryptIfEncrypted( String message, String secretKey )
  {
    if ( isEncrypted( message ) )
    {
      if (secretKey == null)
        secretKey = defaultKey;
      
      try
      {
        message = new MDSCryptString( secretKey ).decryptBase64( message );
      }
      catch (Exception e)
      {
        _logger.error("ERROR while decrypting: " + e, e);
      }
    }

    return message;
  }

  /**
   * Returns an encrypted string like {DES}blah if the message is not
   * already marked as encrypted, otherwise the message unchanged.
   */
  public static String encryptIfUnencrypted( String message )
  {
    return encryptIfUnencrypted( message, null );
  }
  
  public static String encryptIfUnencrypted( String message, String secretKey )
  {
    if ( !isEncrypted( message ) )
    {
      if (secretKey == null)
        secretKey = defaultKey;

      try
      {
        message = new MDSCryptString( secretKey ).encryptBase64( message );
      }
      catch (Exception e)
      {
        _logger.error("ERROR while encrypting: " + e, e);
      }
    }

    return message;
  }

  public static boolean isEncrypted( String message )
  {
    boolean isEncrypted = false;

    if ( message != null )
    {
      if ( message.startsWith( "{DES}" ) )
      { isEncrypted = true; }
    }

    return isEncrypted;
  }

  /**
   * Encrypts and decrypts a test string.
   */
  public static void main(String args[])
  {
    try
    {
      MDSCryptString crypt = new MDSCryptString("secretpassword");
      String unencryptedString = "This is a test.";
      String encryptedString =  crypt.encryptBase64( unencryptedString );

      System.out.println("Encrypted String:" + encryptedString );

      unencryptedString = crypt.decryptBase64( encryptedString );

      System.out.println("UnEncrypted String:" + unencryptedString );
    }
    catch (Exception e)
    {
      System.err.println("Error:"+e.toString());
    }
  }

}
