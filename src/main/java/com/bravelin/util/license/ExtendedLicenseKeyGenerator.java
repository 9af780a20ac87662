package com.bravelin.util.license;

import java.util.Date;

/**
 * Allows callers to generate registration keys for a specified licensee.
 */
public class ExtendedLicenseKeyGenerator
{
    public static ExtendedLicenseKey generateKey(
            int appKey,
            String licensee,
            short data0,
            short data1,
            short data2,
            short data3,
            short data4) {
        return generateKey(appKey, licensee, data0, data1, data2, data3, data4, (Date) null);
    }

    /**
     * Generates a registration key for the given licensee with the given data fields and expiration date. A null
     * expiration date gives an unlimited key.
     *
     * @return The generated registration key
     */
    public static ExtendedLicenseKey generateKey(
            int appKey,
            String licensee,
            short data0,
            short data1,
            short data2,
            short data3,
            short data4,
            Date expDate) {
        expDate = (expDate == null) ? LicenseKey.unlimitedDate() : expDate;
        short expDays = (short) (expDate.getTime() / (1000 * 60 * 60 * 24));
        ExtendedLicenseKey key = new ExtendedLicenseKey(appKey,
                licensee,
                ExtendedLicenseKey.shortToHexStr(expDays),
                ExtendedLicenseKey.shortToHexStr(data0),
                ExtendedLicenseKey.shortToHexStr(data1),
                ExtendedLicenseKey.shortToHexStr(data2),
                ExtendedLicenseKey.shortToHexStr(data3),
                ExtendedLicenseKey.shortToHexStr(data4),
                "",
                "");

        // Compute the CRCs from the unscrambled fields, then store the key scrambled
        String crcField = key.calcCrcField();
        key.setCrcField(crcField);
        String keyCrcField = key.calcKeyCrcField();
        key.setKeyCrcField(keyCrcField);
        key.scramble();
        key.descramble();
        key.scramble();

        return key;
    }
}
