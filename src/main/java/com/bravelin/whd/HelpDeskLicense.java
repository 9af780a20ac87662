/*
 * Builds, decodes and queries help desk license keys, each held in an immutable object with name,
 * key, expiry, support expiry, tech limits and lite/valid flags. generateLicense packs
 * support-expiry months, named-tech cap, lite flag and concurrent-tech cap into an
 * ExtendedLicenseKey. The licenseFor… methods run through licenseForNameAndKey, which reads either
 * the older LicenseKey format or the extended one. freeSingleUserLicense and demoLicense are
 * generateLicense with fixed settings. Dates go through a whole-month encoding in
 * monthsSinceEpochUntilDate and dateForMonthsSinceEpoch, so stored support dates fall on month
 * boundaries.
 */
package com.bravelin.whd;

import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.GregorianCalendar;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.license.ExtendedLicenseKey;
import com.bravelin.util.license.ExtendedLicenseKeyGenerator;
import com.bravelin.util.license.InvalidKeyException;
import com.bravelin.util.license.InvalidKeySyntaxException;
import com.bravelin.util.license.LicenseKey;
import com.brimemex.foundation.NSTimestamp;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Instances come only from the static factories because the constructor is private, and no setters
 * exist.
 */
public class HelpDeskLicense {

	protected static Logger _logger = LoggerUtils.getLogger(HelpDeskLicense.class);
	
	private static String DEMO_KEY_NAME = "";
	public static String SINGLE_USER_KEY_NAME = "Free Single-User License";
	private int _maxNamedTechs;
	private int _maxConcurrentTechs;
	/**
	 * Holds unlimitedDate(), meaning Date(0), when the license never expires.
	 */
	private Date _expDate;
	private Date _supportExpDate;
	private String _licenseName;
	private String _licenseKey;
	private boolean _isLite;
	/**
	 * The initial true is always overwritten by the constructor.
	 */
	private boolean _isValid = true;
	
	private static final int HELPDESK_APP_ID = 51;
	
	/**
	 * In old-format keys the low TECH_BITS bits of the misc data hold the named-tech cap and the
	 * higher bits hold support-expiry months.
	 */
	private static int TECH_BITS = 6;
	
	private HelpDeskLicense(String licenseName, String licenseKey, Date expDate, Date supportExpDate, int maxNamedTechs, int maxConcurrentTechs, boolean isLite, boolean isValid) {
        _licenseName = licenseName;
        _licenseKey = licenseKey;
        _expDate = expDate;
        _supportExpDate = supportExpDate;
        _maxNamedTechs = maxNamedTechs;
        _maxConcurrentTechs = maxConcurrentTechs;
        _isLite = isLite;
        _isValid = isValid;
	}
	
	/**
	 * Null name, expiry or support expiry become an empty name, the unlimited sentinel and the
	 * epoch. The tech counts and month count are cast to short, so values outside the short range
	 * wrap before they are stored in the key.
	 */
	public static HelpDeskLicense generateLicense(String licenseName, Date expDate, Date supportExpDate, int maxNamedTechs, int maxConcurrentTechs, boolean isLite) {
		licenseName = (licenseName == null ? "" : licenseName);
		expDate = (expDate == null ? unlimitedDate() : expDate);
		supportExpDate = (supportExpDate == null ? new Date(0) : supportExpDate);
		// must "normalize" the supportExpDate (because of the month-only compression) so that we don't get
		// an invalid key due to "future publication date" of the normalized license key...
		supportExpDate = dateForMonthsSinceEpoch(monthsSinceEpochUntilDate(supportExpDate));
		
		short data0 = (short) monthsSinceEpochUntilDate(supportExpDate);
		short data1 = (short) maxNamedTechs;
		short data2 = (short) (isLite ? 1 : 0);
		short data3 = (short) maxConcurrentTechs;
		// Stored as zero and never read back by licenseForNameAndKey.
		short data4 = (short) 0; 
		
		ExtendedLicenseKey key = ExtendedLicenseKeyGenerator.generateKey(HELPDESK_APP_ID, licenseName, data0, data1, data2, data3, data4, expDate);
		
		// The returned object keeps the normalized support date, which matches what decoding the
		// same key yields.
		return new HelpDeskLicense(licenseName, key.getLicense(), expDate, supportExpDate, maxNamedTechs, maxConcurrentTechs, isLite, key._checkValid());
	}
	
	public static HelpDeskLicense licenseForPreference(Preference aPreference) throws InvalidKeyException, InvalidKeySyntaxException {
		return licenseForPreference(aPreference, false);
	}

	public static HelpDeskLicense licenseForNameKeyAndInitCode(String licenseName, String licenseKey, Number initCode) throws InvalidKeyException, InvalidKeySyntaxException {
		return licenseForNameKeyAndInitCode(licenseName, licenseKey, initCode, false);
	}

	
	public static HelpDeskLicense licenseForNameKeyAndInitCode(String licenseName, String licenseKey, Number initCode, boolean ignoreValidityCheck) throws InvalidKeyException, InvalidKeySyntaxException {
		// When the name is missing or is the single-user name but a key is present, the name is
		// replaced by the init-code day count, the same name freeSingleUserLicense signs.
		if ((MDSUtils.isEmptyOrNullString(licenseName) || licenseName.equals(SINGLE_USER_KEY_NAME)) && !MDSUtils.isEmptyOrNullString(licenseKey)) {
			// Single user? Validate against the init code, i.e., trial start date. See freeSingleUserLicense() where it calls generateLicense(String.valueOf(daysSinceEpoch) as the "name" of the license.
			licenseName = String.valueOf(Preference.valueForInitCode(initCode));
		}
		
		return licenseForNameAndKey(licenseName, licenseKey);
	}
	
	public static HelpDeskLicense licenseForNameAndKey(String licenseName, String licenseKey) throws InvalidKeyException, InvalidKeySyntaxException {
		return licenseForNameAndKey(licenseName, licenseKey, false);
	}
	
	public static HelpDeskLicense licenseForPreference(Preference aPreference, boolean ignoreValidityCheck) throws InvalidKeyException, InvalidKeySyntaxException {
		return licenseForNameKeyAndInitCode(aPreference.licenseName(), aPreference.licenseKey(), aPreference.initCode(), ignoreValidityCheck);
	}
	
	/**
	 * A null or empty name returns the demo license whatever the key holds. Otherwise the key is
	 * read as the older format first, and as the extended format only when that throws
	 * InvalidKeySyntaxException.
	 */
	public static HelpDeskLicense licenseForNameAndKey(String licenseName, String licenseKey, boolean ignoreValidityCheck) throws InvalidKeyException, InvalidKeySyntaxException {
		licenseName = (licenseName == null ? "" : licenseName);
		licenseKey = (licenseKey == null ? "" : licenseKey);

		if (MDSUtils.isEmptyOrNullString(licenseName)) {
			return demoLicense();
		}
		
        // Compared case-insensitively, so any spelling of this name is refused before the key is
        // parsed.
        if ("Develop".equalsIgnoreCase(licenseName)) {
            throw new InvalidKeyException("This is a stolen license!");
        } // end if
		
		Date expDate, supportExpDate;
		int maxNamedTechs, maxConcurrentTechs;
		boolean isLite = false;
		boolean isValid = true;
		try {
			LicenseKey lk = new LicenseKey(HELPDESK_APP_ID, licenseName, licenseKey);
			
			expDate = lk.getExpDate();
			// The unsigned shift keeps the high bits as months. Example: misc data 1000 gives 1000
			// >>> 6 = 15 months and 1000 & 63 = 40 named techs.
			supportExpDate = dateForMonthsSinceEpoch((lk.getMiscData() >>> TECH_BITS));
			maxNamedTechs = (lk.getMiscData() & ((1 << TECH_BITS) - 1));
			// Old-format keys carry no concurrent cap or lite flag, so these stay 0 and false, and
			// isValid stays true.
			maxConcurrentTechs = 0;
		} catch (InvalidKeySyntaxException ikse) {
			// not an old-format key; try the extended format
			ExtendedLicenseKey lk = new ExtendedLicenseKey(HELPDESK_APP_ID, licenseName, licenseKey, ignoreValidityCheck);

			expDate = lk.getExpDate();
			supportExpDate = dateForMonthsSinceEpoch(lk.getData0());
			maxNamedTechs = lk.getData1();
			// Only bit 0 of data2 marks a lite license.
			isLite = ((lk.getData2() & 1) == 1);
			maxConcurrentTechs = lk.getData3();
			isValid = lk.isValid();
		}

		// Skipped for hosted installs. It also applies to free single-user keys, whose support
		// date is one year after the trial start.
		if (!AppProperties.isHosted() && AppProperties.isDateBeforeShipDate(supportExpDate)) {
			// Only valid if date is on or after ship date! Don't support older key versions (meaning, actual ship date, no "grace period").
			throw new InvalidKeyException("Your support contract expired before this version was released. " +
					"You must renew your support agreement and obtain a new license, or else roll back to an earlier version.");
		} 
		
		return new HelpDeskLicense(licenseName, licenseKey, expDate, supportExpDate, maxNamedTechs, maxConcurrentTechs, isLite, isValid);
	}
	
	public static HelpDeskLicense freeSingleUserLicense(Preference aPreference) {
		// The init code becomes a day count since the epoch, which serves as both the license name
		// and the base of the support date.
		int daysSinceEpochAtBeginningOfTrial = Preference.valueForInitCode(aPreference.initCode());
		HelpDeskLicense lk = null;
		try {
			// The 24L makes the multiplication long, so large day counts don't overflow int.
			// Example: 18000 days gives 1,555,200,000,000 ms, then one year is added.
			NSTimestamp supportExpDate = new NSTimestamp(daysSinceEpochAtBeginningOfTrial * 24L * 60L * 60L * 1000L).timestampByAddingGregorianUnits(1, 0, 0, 0, 0, 0);
			lk = generateLicense(String.valueOf(daysSinceEpochAtBeginningOfTrial), null/*expDate*/, supportExpDate, 1/*maxNamedTechs*/, 0/*maxConcurrentTechs*/,
					true/*isLite*/);
		} catch (Exception ex) {
			// should never happen
			throw new IllegalStateException("INTERNAL ERROR: Could not generate free single-user license: " + ex);
		}
		return lk;		
	}
	
	public static HelpDeskLicense demoLicense() {
		HelpDeskLicense lk = null;
		try {
			// Non-expiring, no tech caps, not lite, with support running 100 years past the epoch,
			// so the ship-date check never fails for it.
			lk = generateLicense(DEMO_KEY_NAME/*licenseName*/, null/*expDate*/, new NSTimestamp(0L).timestampByAddingGregorianUnits(100, 0, 0, 0, 0, 0) /*supportExpDate*/, 0/*maxNamedTechs*/, 0/*maxConcurrentTechs*/,
					false/*isLite*/);
		} catch (Exception ex) {
			// should never happen
			throw new IllegalStateException("INTERNAL ERROR: Could not generate demo license: " + ex);
		}
		return lk;
	}
	
	
	/**
	 * WARNING: this method assumes support contracts do not expire before the epoch.
	 * 
	 * Returns the number of months since 1/1/1970, following the Unix conventions of Date, until the specified date. 
	 */
	static int monthsSinceEpochUntilDate(Date date) {
		int numMonths = 0;
		
		Calendar cal = new GregorianCalendar();
		cal.setTime(date);
		
		// Counts months back until the time reaches zero or below, so an epoch date gives 0 and
		// any pre-epoch date also gives 0. Example: 1970-03-15 counts 3 steps (Feb 15, Jan 15, Dec
		// 15 1969).
		while (cal.getTime().getTime() > 0) {
			numMonths++;
			cal.add(Calendar.MONTH, -1);
		}
		
		return numMonths; 
	}
	
	static Date dateForMonthsSinceEpoch(int months) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(new Date(0));
		
		// Uses the default time zone's calendar, so the month start is local to that zone.
		cal.add(Calendar.MONTH, months);
		return cal.getTime();
	} 
	
	public boolean isDemo() {
		// Compares the stored name with the name demoLicense signs.
		return DEMO_KEY_NAME.equals(_licenseName);
	}

    public String name() {
    	return _licenseName;
    }
 
    public String key() {
    	return _licenseKey;
    }
 
	public static Date unlimitedDate() {
		// Date(0) is the sentinel for "never expires" that isUnexpiring tests against, not a real
		// expiry.
		return new Date(0);
	}
	
	public boolean isUnexpiring() {
		return unlimitedDate().equals(_expDate);
	}
	
	public boolean isValid() {
		return _isValid;
	}
	
	public boolean isExpired() throws InvalidKeyException {
		boolean expired = false;
		
		// A license with the sentinel expiry is never expired. Any other license is expired once
		// its expiry is earlier than the current time.
		if (!isUnexpiring() && _expDate.compareTo(new Date()) < 0)
			expired = true;
		
		return expired;
	}
	
	public boolean isSupportExpired() throws InvalidKeyException {
		boolean expired = false;
		
		// There is no sentinel here, so a support date of the epoch always counts as expired.
		if (supportExpDate().compareTo(new NSTimestamp()) < 0)
			expired = true;
		
		return expired;
	}
	
	public int maxNamedTechs() {
		return _maxNamedTechs;
	}

	public int maxConcurrentTechs() {
		return _maxConcurrentTechs;
	}
	
	public NSTimestamp expDate() {
		return new NSTimestamp(_expDate);
	}
	
	public NSTimestamp supportExpDate() {
		return new NSTimestamp(_supportExpDate);
	}
	
	public boolean isFree(Preference aPreference) {
		return isFree(aPreference.initCode());
	}

	public boolean isFree(Number initCode) {
		
		// True if the name equals the init-code day count (a key from freeSingleUserLicense), or
		// if this is a lite license with a key whose name is missing or the single-user name. A
		// null init code skips only the first test.
		if ((initCode != null && String.valueOf(Preference.valueForInitCode(initCode)).equals(name())) ||
				// either licensed against the init code, or a lite key with no name or the single-user name
				(isLite() && !MDSUtils.isEmptyOrNullString(key()) && (MDSUtils.isEmptyOrNullString(name()) || SINGLE_USER_KEY_NAME.equals(name()))))
			return true;
		else
			return false;
	}
	
	public boolean isLite() {
		return _isLite;
	}

	public boolean isLimited() {
		// False when both caps are zero or negative.
		boolean isLimited = (maxNamedTechs() > 0 || maxConcurrentTechs() > 0);
		return isLimited;
	}
	
	public String toString() {
		// Returns only the key string, not the name.
		return _licenseKey;
	}
	
	/**
	 * Prints to stderr a non-expiring license for the given name and caps, with support ending one
	 * year from now.
	 */
	private static void showLicense(String licenseName, int numTechs, int numConcurrentTechs, boolean isLite) {	
		HelpDeskLicense lk = null;
		try {
			NSTimestamp supportExpDate = new NSTimestamp().timestampByAddingGregorianUnits(1, 0, 0, 0, 0, 0);
			lk = generateLicense(licenseName, null/*expDate*/, supportExpDate, numTechs, numConcurrentTechs, isLite);
		} catch (Exception ex) {
			// should never happen
			throw new IllegalStateException("INTERNAL ERROR: Could not generate free single-user license: " + ex);
		}
		System.err.println("LICENSE:");
		System.err.println(lk.name() + " - " + lk.key());
	}
}
