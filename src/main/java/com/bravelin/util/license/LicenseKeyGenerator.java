package com.bravelin.util.license;

import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.GregorianCalendar;
import com.brimemex.foundation.NSTimestamp;

import java.util.Date;

public class LicenseKeyGenerator
{
  private static final int TECH_BITS = 6;

  // Convenience generator for keys that include no expiration date.
  public static LicenseKey generateKey(int appKey, String licensee, short miscData)
  {
    return generateKey(appKey, licensee, miscData, (Date)null);
  }

  /**
   * Generate key with specified expiration date. If expDate is null, use
   * LicenseKey.unlimitedDate(), which is used for unexpiring licenses.
   */
  public static LicenseKey generateKey(int appKey, String licensee, short miscData, Date expDate)
  {
    short expDays;

    if (expDate == null)
      expDate = LicenseKey.unlimitedDate();

    long sinceEpoch = expDate.getTime();
    expDays =  (short)(sinceEpoch / (24*60*60*1000));  //  days since 1970 epoch

    LicenseKey unmungedKey = new LicenseKey( appKey
                                           , licensee
                                           , LicenseKey.shortToHexStr(expDays)
                                           , LicenseKey.shortToHexStr(miscData)
                                           , ""
                                           , "");
    unmungedKey.setCrcField(unmungedKey.calcCrcField());
    unmungedKey.setKeyCrcField(unmungedKey.calcKeyCrcField());
    unmungedKey.scramble();
    return unmungedKey;
  }

  // Generates a key whose expiration date is monthsValid months from now,
  // with the support months in miscData and zero techs.
  public static LicenseKey generateLegacyKey(String licenseName, int monthsValid)
  {
    NSTimestamp supportExpDate = new NSTimestamp().timestampByAddingGregorianUnits(0, monthsValid, 0, 0, 0, 0);
    short supportMonths = (short)monthsSinceEpochUntilDate(supportExpDate);
    short miscData = (short)((supportMonths<<TECH_BITS) | (0));  // zero techs
    return generateKey(51, licenseName, miscData, supportExpDate);
  }

  // Return the number of months since 1970 to the month that contains date.
  private static int monthsSinceEpochUntilDate(Date date)
  {
    int numMonths = 0;
    Calendar cal = new GregorianCalendar();
    cal.setTime(date);

    while (cal.getTime().getTime() > 0)
    {
      numMonths++;
      cal.add(Calendar.MONTH, -1);
    }
    return numMonths;
  }

} // class
