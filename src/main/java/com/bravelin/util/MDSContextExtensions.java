/*
 * Declares a secure-login override query key with its two values, and the call that pins
 * complete-URL scheme and port.
 */
package com.bravelin.util;

public interface MDSContextExtensions {

  public static String  secureLoginOnlyOverrideKey   = "slogin"; // Secure LogIn
  public static String  secureLoginOnlyCanceledValue = "0";      // override, canceled
  public static String  secureLoginOnlyEnabledValue  = "1";      // override, enabled

  public void           forceCompleteURLs            (boolean isSecure, int port);

}
