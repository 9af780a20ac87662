package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSBlowfishCrypter;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.license.InvalidKeyException;
import com.bravelin.util.license.InvalidKeySyntaxException;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSPropertyListSerialization;
import com.brimemex.foundation.NSTimestamp;

import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * License information with encoding to and decoding from encrypted license keys.
 */
public class WHDLicense {

  protected static Logger _logger = LoggerUtils.getLogger(WHDLicense.class);

  // DEMO generation
  private static String DEMO_KEY_NAME = "";

  /** Name of the free single-user license. */
  public static String SINGLE_USER_KEY_NAME = "Free Single-User License";

  private static final String _LICENSE_VERSION = "1";

  private final String _version;

  private final int _maxNamedTechs;

  private final int _maxConcurrentTechs;

  private final NSTimestamp _expDate;

  private final NSTimestamp _supportExpDate;

  private final String _licenseName;

  private final String _licenseKey;

  private final boolean _isLite;

  private final boolean _isFree;

  private final boolean _isHosted;

  private final boolean _isDemo;

  private final boolean _isValid;

  private static final int HELPDESK_APP_ID = 51;

  // Keys for license info dictionary
  private static final String _LICENSE_VERSION_KEY = "lv";
  private static final String _LICENSE_NAME_KEY = "n";
  private static final String _EXP_DATE_KEY = "e";
  private static final String _SUPPORT_EXP_DATE_KEY = "se";
  private static final String _MAX_NAMED_TECHS_KEY = "nt";
  private static final String _MAX_CONCURRENT_TECHS_KEY = "ct";
  private static final String _IS_LITE_KEY = "l";
  private static final String _IS_FREE_KEY = "f";
  private static final String _IS_DEMO_KEY = "d";
  private static final String _IS_HOSTED_KEY = "h";
  private static final String _IS_VALID_KEY = "v";


  /* cached pointer to the old license */
  private HelpDeskLicense _helpDeskLicense;

  // ************************************************************
  // ****** License Info Accessors
  // ************************************************************

  private WHDLicense(String version, String licenseName, Date expDate, Date supportExpDate, 
                     int maxNamedTechs, int maxConcurrentTechs, boolean isLite, boolean isFree, boolean isDemo, 
                     boolean isValid, boolean isHosted)
  {
    _version = version;

    _licenseName = licenseName;
    _expDate = new NSTimestamp(expDate);
    _supportExpDate = new NSTimestamp(supportExpDate);
    _maxNamedTechs = maxNamedTechs;
    _maxConcurrentTechs = maxConcurrentTechs;
    _isLite = isLite;
    _isFree = isFree;
    _isDemo = isDemo;
    _isValid = isValid;
    _isHosted = isHosted;
    _licenseKey = 
      licenseKeyFromLicenseInfo(_LICENSE_VERSION, _licenseName, _expDate, _supportExpDate,
                                _maxNamedTechs, _maxConcurrentTechs, _isLite, _isFree, _isDemo, _isValid, _isHosted);
  }

  public String name() {
    return _licenseName;
  }

  public String key() {
    return _licenseKey;
  }


  /** Returns expiration date of the main license **/
  public NSTimestamp expDate() {
    return _expDate;
  }
  
  /** Returns the boolean value of whether the license has expired.  Based 
    * on comparison against the current date and the license expiration date. */
  public boolean isExpired() {
    boolean result = false;
    if (!isUnexpiring() && (_expDate.compareTo(new Date()) < 0)) {
      result = true;
    }
    return result;
  }

  public boolean isUnexpiring() {
    return isHosted() || unlimitedDate().equals(_expDate);
  }

  /** Returns the Date used to mark a license that never expires. */
  public static Date unlimitedDate() {
    return new Date(0);
  }

  /** Returns support expiration date of the main license.  */
  public NSTimestamp supportExpDate() {
    return _supportExpDate;
  }

  /** Returns the boolean value of whether the support has expired.  Based 
    * on comparison with the current date. 
    * @throws InvalidKeyException 
    * */
  public boolean isSupportExpired() throws InvalidKeyException 
  {
    boolean result = false;
    // hosted support never expires
    if (isHosted()) {
      result = false;
    } else if (supportExpDate().compareTo(new NSTimestamp()) < 0) {
      result = true;
    }
    return result;
  }

  /** Returns the Boolean value of whether the support is unexpiring. */
  public boolean isSupportUnexpiring() {
    return isHosted() || new Date(0).equals(supportExpDate());
  }


  /** Returns maximum number of named techs allowed by this license,
    * 0 if unlimited. */
  public int maxNamedTechs() {
    return _maxNamedTechs;
  }

  /** Returns maximum number of concurrent techs allowed by this license,
    * 0 if unlimited. */
  public int maxConcurrentTechs() {
    return _maxConcurrentTechs;
  }

  public boolean isLite() {
    return _isLite;
  }

  /** Returns true if this is the free single-user license. */
  public boolean isFree() {
    return _isFree;
  }

  /** Returns true if this is a DEMO. */
  public boolean isDemo() {
    return _isDemo;
  }

  /** Returns days remaining for demo usage.  Returns 0 if this is 
           * not a DEMO, expired, or cannot determine number of days remaining. */
  public int demoDaysRemaining() {
    if (!isDemo()) return 0;
    NSTimestamp expDate = expDate();
    if (expDate == null) return 0;

    // Calculate day difference (86400000 ms in a day)
    int daysSinceEpoch = (int)(new NSTimestamp().getTime() / 86400000L);
    int expDaysSinceEpoch=   (int)(expDate.getTime() / 86400000L);
    int daysRemaining = Math.max(0, expDaysSinceEpoch - daysSinceEpoch);
    return daysRemaining;
  }

  public boolean isValid() {
    return _isValid;
  }

  public boolean isHosted() {
    return _isHosted;
  }
  
  public boolean isLimited() {
    boolean isLimited = (maxNamedTechs() > 0 || maxConcurrentTechs() > 0);
    return isLimited;
  }

  public String toString() {
    return "name: " + name() 
    + ", lite: " + isLite()
    + ", expiration: " + expDate() 
    + ", support expiration: " + supportExpDate() 
    + ", named techs: " + maxNamedTechs() 
    + ", concurrent techs: " + maxConcurrentTechs()
    + ", is free: " + isFree()
    + ", is demo: " + isDemo()
    + ", is valid: " + isValid()
    + ", isHosted: " + isHosted();
  }

  // ************************************************************
  // ****** License Generation
  // ************************************************************

  /** Synthesizes the encrypted license key from the given license information. 
    * Null dates and boolean values equal to their defaults are left out of the key.
    */

  private String 
    licenseKeyFromLicenseInfo(String licenseVersion, String licenseName, NSTimestamp expDate, NSTimestamp supportExpDate, 
                              int maxNamedTechs, int maxConcurrentTechs, boolean isLite, boolean isFree, boolean isDemo, 
                              boolean isValid, boolean isHosted)
  {
    if (licenseName == null) {
      throw new RuntimeException("licenseName is required");
    }

    NSDictionary licenseInfo = new NSMutableDictionary();
    licenseInfo.put(_LICENSE_VERSION_KEY, licenseVersion);
    licenseInfo.put(_LICENSE_NAME_KEY, licenseName);
    if (expDate != null)
      licenseInfo.put(_EXP_DATE_KEY, String.valueOf(expDate.getTime()));
    if (supportExpDate != null)
      licenseInfo.put(_SUPPORT_EXP_DATE_KEY, String.valueOf(supportExpDate.getTime()));
    licenseInfo.put(_MAX_NAMED_TECHS_KEY, String.valueOf(maxNamedTechs));
    licenseInfo.put(_MAX_CONCURRENT_TECHS_KEY, String.valueOf(maxConcurrentTechs));
    if (isLite) 
      licenseInfo.put(_IS_LITE_KEY, String.valueOf(isLite));
    if (!isFree) 
      licenseInfo.put(_IS_FREE_KEY, String.valueOf(isFree));
    if (!isDemo) 
      licenseInfo.put(_IS_DEMO_KEY, String.valueOf(isDemo));
    if (!isValid) 
      licenseInfo.put(_IS_VALID_KEY, String.valueOf(isValid));
    if (isHosted) 
      licenseInfo.put(_IS_HOSTED_KEY, String.valueOf(isHosted));

    String serializedInfo = NSPropertyListSerialization.stringFromPropertyList(licenseInfo); 

    MDSBlowfishCrypter cc = new MDSBlowfishCrypter();
    String licenseKey = cc.encryptBase64(serializedInfo);
    return licenseKey;
  }

  /** Returns the WHDLicense instance corresponding to the given license key.  
    * If supportKey is null, returns null.
    * If the key cannot be decoded or the license cannot be reconstructed, throws an
    * InvalidKeyException. */
  public static WHDLicense licenseFromLicenseKey(String supportKey) throws InvalidKeyException {
    return licenseFromLicenseKey(supportKey, null);
  }
  
  /** Support method that allows setting isHosted to a specific value. */
  public static WHDLicense licenseFromLicenseKey(String supportKey, Boolean isHostedOverride) throws InvalidKeyException {
    WHDLicense license = null;
    Date supportExpDate;
    if (supportKey == null)  {
      return license;
    } 

    try { 
      // decrypt
      MDSBlowfishCrypter cryptor = new MDSBlowfishCrypter();
      String serializedInfo = cryptor.decryptBase64(supportKey);
      NSDictionary info = (NSDictionary)NSPropertyListSerialization.propertyListFromString(serializedInfo);
            
      // unpack
      String licenseVersion = (String) info.get(_LICENSE_VERSION_KEY);
      String licenseName = (String) info.get(_LICENSE_NAME_KEY);
      String expDateStr = (String) info.get(_EXP_DATE_KEY);
      String supportExpDateStr = (String) info.get(_SUPPORT_EXP_DATE_KEY);
      String maxNamedTechsStr = (String) info.get(_MAX_NAMED_TECHS_KEY);
      String maxConcurrentTechsStr = (String) info.get(_MAX_CONCURRENT_TECHS_KEY);
      String isLiteStr = (String) info.get(_IS_LITE_KEY);
      String isFreeStr = (String) info.get(_IS_FREE_KEY);
      String isDemoStr = (String) info.get(_IS_DEMO_KEY);
      String isValidStr = (String) info.get(_IS_VALID_KEY);
      String isHostedStr = (String) info.get(_IS_HOSTED_KEY);

      // do conversions
      Date expDate = (expDateStr == null) ? null : new Date(Long.parseLong(expDateStr));
      supportExpDate = (supportExpDateStr == null) ? null : new Date(Long.parseLong(supportExpDateStr));
      Integer maxNamedTechs = (maxNamedTechsStr == null) ? null : Integer.parseInt(maxNamedTechsStr);
      Integer maxConcurrentTechs = (maxConcurrentTechsStr == null) ? null : Integer.parseInt(maxConcurrentTechsStr);
      boolean isLite = "true".equals(isLiteStr);
      boolean isFree = !"false".equals(isFreeStr);
      boolean isDemo = !"false".equals(isDemoStr);
      boolean isValid = !"false".equals(isValidStr);
      boolean isHosted = (isHostedOverride != null) ? isHostedOverride.booleanValue() : "true".equals(isHostedStr); // default

      // build license object
      license = generateLicense(licenseVersion, licenseName, expDate, supportExpDate, maxNamedTechs, 
                                maxConcurrentTechs, isLite, isFree, isDemo, isValid, isHosted);
    } catch (Exception e) {
      // the key could not be decoded into a license
      throw new InvalidKeyException("Invalid key - Unable to extract information.", e);
    }

    // forces renewal if support expired before this version shipped
    if (!AppProperties.isSupportApp() && !AppProperties.isHosted()
        && !isUnlimitedSupport(supportExpDate)
        && AppProperties.isDateBeforeShipDate(supportExpDate))
    {
      throw new InvalidKeyException("Your support contract expired before this version was released. "
                                    + "You must renew your support agreement and obtain a new license, "
                                    + "or else roll back to an earlier version.");
    }
    return license;
  }


  private static boolean isUnlimitedSupport(Date supportExpDate) {
    final Date DEFAULT_SUPPORT_DATE = new Date(0);
    return DEFAULT_SUPPORT_DATE.equals(supportExpDate);
  }

  /** Returns the WHDLicense instance corresponding to the given license 
    * information.  The license is marked free if it carries the single-user license name. */
  public static WHDLicense generateLicense(String licenseName, Date expDate, Date supportExpDate, int maxNamedTechs,
                                           int maxConcurrentTechs, boolean isLite) 
  {
    boolean isFree = HelpDeskLicense.SINGLE_USER_KEY_NAME.equals(licenseName);
    return WHDLicense.generateLicense(licenseName, expDate, supportExpDate, maxNamedTechs, maxConcurrentTechs, isLite, isFree, false, true, false);
  }
  
  public static WHDLicense generateLicense(String licenseName, Date expDate, Date supportExpDate,  int maxNamedTechs,
                                           int maxConcurrentTechs, boolean isLite, boolean isFree, boolean isDemo, 
                                           boolean isValid, boolean isHosted) 
  {
    return WHDLicense.generateLicense(_LICENSE_VERSION, licenseName, expDate, supportExpDate, 
                                      maxNamedTechs, maxConcurrentTechs, isLite, isFree, isDemo, isValid, isHosted);
  }


  private static WHDLicense 
    generateLicense(String licenseVersion, String licenseName, Date expDate, Date supportExpDate,  
                    int maxNamedTechs, int maxConcurrentTechs, boolean isLite, boolean isFree, boolean isDemo, 
                    boolean isValid, boolean isHosted) 
  {
    // sanity checks on name, expiration dates
    licenseName = licenseName == null ? "" : licenseName;
    expDate = expDate == null ? HelpDeskLicense.unlimitedDate() : expDate;
    supportExpDate = supportExpDate == null ? unlimitedDate() : supportExpDate;

    // Align the support expiration date to a month
    supportExpDate = HelpDeskLicense.dateForMonthsSinceEpoch(HelpDeskLicense.monthsSinceEpochUntilDate(supportExpDate));
    return new WHDLicense(licenseVersion, licenseName, expDate, supportExpDate, maxNamedTechs, maxConcurrentTechs, isLite, isFree, isDemo, isValid, isHosted);
  }

  /** Converts the given HelpDeskLicense to a WHDLicense */
  public static WHDLicense whdLicenseFromHelpDeskLicense(HelpDeskLicense license, boolean isFree) {
    if (license == null) {
      return null;
    }
    String name = isFree ? HelpDeskLicense.SINGLE_USER_KEY_NAME : license.name();
    NSTimestamp expDate = license.expDate();
    NSTimestamp supportExpDate = license.supportExpDate();
    int maxNamedTechs = license.maxNamedTechs();
    int maxConcurrentTechs = license.maxConcurrentTechs();
    boolean isLite = license.isLite();
    boolean isDemo = license.isDemo();
    boolean isValid = license.isValid();
    WHDLicense whdLicense = new WHDLicense(_LICENSE_VERSION, name, expDate, supportExpDate, 
                                           maxNamedTechs, maxConcurrentTechs, isLite, 
                                           isFree, isDemo, isValid, false);
    whdLicense._helpDeskLicense = license;
    return whdLicense;
  }

  public HelpDeskLicense helpDeskLicense() {
    // instantiates and caches helpdesk license if not
    // already cached
    if (_helpDeskLicense == null) {
      _helpDeskLicense = HelpDeskLicense.generateLicense(name(), expDate(), supportExpDate(), 
                                                         maxNamedTechs(), maxConcurrentTechs(), isLite());
    } 
    return _helpDeskLicense;
  }

  /**
   * Returns the WHDLicense for the given preference, attempting
   * to convert an old-style license (name and key) if no newstyle key is
   * present.
   * @throws InvalidKeyException
   */
  public static WHDLicense licenseForPreference(Preference preference) throws InvalidKeyException 
  {
    WHDLicense whdLicense = null;
    String whdLicenseKey = preference.whdLicenseKey();
    if (MDSUtils.isEmptyOrNullString(whdLicenseKey)) {
      // try to generate one from the old-style stuff
      try {
        String licenseName = preference.licenseName();
        String licenseKey = preference.licenseKey();
        HelpDeskLicense helpDeskLicense = HelpDeskLicense.licenseForNameKeyAndInitCode(licenseName, licenseKey, preference.initCode());
        if (helpDeskLicense.isDemo()) {
          whdLicense = WHDLicense.generateDemoLicense(preference.demoDaysRemaining());
        } else {
          whdLicense = whdLicenseFromHelpDeskLicense(helpDeskLicense, helpDeskLicense.isFree(preference));
        }
      } catch (InvalidKeySyntaxException hdLicenseException) {
        String msgString = "Unable to generate whdLicenseKey from old license name and key.";        
        throw new InvalidKeyException(msgString, hdLicenseException);
      }
    } else {
      whdLicense = licenseFromLicenseKey(whdLicenseKey);
    }

    return whdLicense;
  }

  public static WHDLicense freeSingleUserLicense() {
    WHDLicense lk = null;
    try {
      NSTimestamp supportExpDate = (new NSTimestamp()).timestampByAddingGregorianUnits(100, 0, 0, 0, 0, 0);
      lk = WHDLicense.generateLicense(HelpDeskLicense.SINGLE_USER_KEY_NAME, null, supportExpDate, 1, 0, true, true, false, true, false);
    } catch (Exception e) {
      // blow up -- this is really not good
      throw new IllegalStateException("INTERNAL ERROR: Could not generate free single-user license: " + e);
    }

    return lk;
  }

  /**
   * Useful for DEMO-ing the product.  Returns a DEMO
   * license for the given number of days.
   */
  public static WHDLicense generateDemoLicense(int demoDaysRemaining) {
    WHDLicense lk = null;
    try {
      Calendar cal = Calendar.getInstance();
      cal.add(Calendar.DAY_OF_YEAR, demoDaysRemaining);
      lk = WHDLicense.generateLicense(DEMO_KEY_NAME, cal.getTime(), (new NSTimestamp(0)).timestampByAddingGregorianUnits(100, 0, 0, 0, 0, 0),
                                      0, 0, false, false, true, true, false);
    } catch (Exception e) {
      // blow up -- this is really not good
      throw new IllegalStateException("INTERNAL ERROR: Could not generate demo license: " + e);
    }

    return lk;
  }


  /**
   * Returns a seat description of the given license, used to describe
   * the license to the end user.
   */
  public String licenseSeatDescription(NSDictionary<String, String> translationDict) {
    String namedLbl;
    String concurrentLbl;
    String techLbl;
    String techsLbl;
    if (translationDict == null) {
      namedLbl = "Named";
      concurrentLbl = "Concurrent";
      techLbl = "Tech";
      techsLbl = "Techs";
    } else {
      namedLbl = (String)translationDict.objectForKey("lbl.named");
      concurrentLbl = (String)translationDict.objectForKey("lbl.concurrent");
      techLbl = (String)translationDict.objectForKey("lbl.tech");
      techsLbl = (String)translationDict.objectForKey("lbl.techs");
    }
    
    int maxNamedTechs = maxNamedTechs();
    int maxConcurrentTechs = maxConcurrentTechs();
    
    NSMutableArray seatTypeDescriptions = new NSMutableArray();
    
    String namedSeatDescription;
    namedSeatDescription = seatTypeDescription(maxNamedTechs, (maxConcurrentTechs > 0) ? namedLbl : null, techLbl, techsLbl);
    if (namedSeatDescription != null) {
      seatTypeDescriptions.addObject(namedSeatDescription);
    }

    String concurrentSeatDescription = seatTypeDescription(maxConcurrentTechs, concurrentLbl, techLbl, techsLbl);
    if (concurrentSeatDescription != null) {
      seatTypeDescriptions.addObject(concurrentSeatDescription);
    }
    
    String description = seatTypeDescriptions.componentsJoinedByString(", ");
    return description;
  }
  
  private String seatTypeDescription(int seatTypeCount, String seatTypeLbl, 
  		                               String techLbl, String techsLbl) 
  {
    String description;

    if (seatTypeCount > 0) {
      StringBuilder sb = new StringBuilder();
      sb.append(seatTypeCount);
      if (seatTypeLbl != null) {
      	sb.append(' ').append(seatTypeLbl);
      }
      sb.append(' ');
      if (seatTypeCount == 1) {
        sb.append(techLbl);
      } else {
        sb.append(techsLbl);
      }
      description = sb.toString();
    } else {
      description = null;
    }
    return description;
  }
  

}
