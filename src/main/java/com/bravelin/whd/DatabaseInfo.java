package com.bravelin.whd;

import com.bravelin.util.FetchCounting;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.license.InvalidKeyException;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.eof.ERXObjectStoreCoordinator;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * One row per data version the database has been brought to (HelpDeskDataUpdater.logVersionUpdate),
 * plus static access to the database's state and to the licence data of the installation, which
 * is held in the system-wide Preference (subscriber 1). The static methods take an editing context;
 * with null they work in a private one on a fresh coordinator, with the model pointed at the
 * currently configured database, so they also serve the set-up screens before any session
 * context exists.
 */
public class DatabaseInfo extends MDSGenericRecord {
	private static Logger _logger = LoggerUtils.getLogger(DatabaseInfo.class);

	/** Subscriber whose Preference holds the licence of the installation. */
	private static final Integer _SYSTEM_SUBSCRIBER_ID = new Integer(1);

	/**
	 * Number of tickets a demo (trial) licence may hold; beyond it UserAuthenticator refuses the
	 * log-in with login.msg.maxTicketsForDemo.
	 */
	public static final int DEMO_MAX_TICKETS = 1000;

	/**
	 * Licence entered on the set-up screen before the database held a Preference; written to the
	 * Preference by applyPendingLicense() once the database has been created.
	 */
	private static String _pendingWhdLicenseKey = null;
	private static String _pendingLicenseName = null;
	private static String _pendingLicenseKey = null;

	public DatabaseInfo() {
		super();
	}

	public Number id() {
		return (Number) storedValueForKey("id");
	}

	public void setId(Number value) {
		takeStoredValueForKey(value, "id");
	}

	/** The data version, e.g. "9.1.0". */
	public String version() {
		return (String) storedValueForKey("version");
	}

	public void setVersion(String value) {
		takeStoredValueForKey(value, "version");
	}

	public NSTimestamp updateDate() {
		return (NSTimestamp) storedValueForKey("updateDate");
	}

	public void setUpdateDate(NSTimestamp value) {
		takeStoredValueForKey(value, "updateDate");
	}


	// __________________________________________________
	// Database state

	/**
	 * The row with the highest version (the later update date among equal versions), or null when
	 * the table is empty.
	 */
	public static DatabaseInfo latestDatabaseInfo(EOEditingContext ec) {
		NSArray rows = EOUtilities.objectsForEntityNamed(ec, "DatabaseInfo");
		DatabaseInfo latest = null;
		Enumeration rowEnum = rows.objectEnumerator();
		while (rowEnum.hasMoreElements()) {
			DatabaseInfo aRow = (DatabaseInfo) rowEnum.nextElement();
			if (latest == null) {
				latest = aRow;
				continue;
			}
			int comparison = MDSUtils.compareVersions(aRow.version(), latest.version());
			if (comparison > 0 || (comparison == 0 && _isAfter(aRow.updateDate(), latest.updateDate()))) {
				latest = aRow;
			}
		}
		return latest;
	}

	private static boolean _isAfter(NSTimestamp date, NSTimestamp otherDate) {
		return date != null && (otherDate == null || date.after(otherDate));
	}

	/**
	 * True when the database has been brought to the version of this application (or a later
	 * one). A database that cannot be read (no tables yet, no connection) is not up to date.
	 */
	public static boolean dbIsUpToDate() {
		return new PrivateContextWork<Boolean>() {
			Boolean work(EOEditingContext ec) {
				DatabaseInfo latest = latestDatabaseInfo(ec);
				boolean isUpToDate = latest != null && latest.version() != null
						&& MDSUtils.compareVersions(latest.version(), AppProperties.appVersion()) >= 0;
				_logger.info("Database version " + (latest == null ? "none" : latest.version()) + ", application version "
						+ AppProperties.appVersion() + ": " + (isUpToDate ? "up to date" : "needs updating"));
				return Boolean.valueOf(isUpToDate);
			}
		}.run(Boolean.FALSE).booleanValue();
	}

	/**
	 * True when the database holds neither a version record nor any preference, i.e. the help desk
	 * has never been set up in it (also when its tables do not exist yet).
	 */
	public static boolean isUninitializedDatabase() {
		return new PrivateContextWork<Boolean>() {
			Boolean work(EOEditingContext ec) {
				boolean hasVersion = latestDatabaseInfo(ec) != null;
				boolean hasPreference = EOUtilities.objectsForEntityNamed(ec, "Preference").count() > 0;
				return Boolean.valueOf(!hasVersion && !hasPreference);
			}
		}.run(Boolean.TRUE).booleanValue();
	}


	// __________________________________________________
	// Licence data of the installation

	/** The licence key (new format), or a key entered before the database existed. */
	public static String whdLicenseKey(EOEditingContext ec) {
		String key = new PreferenceWork<String>() {
			String work(Preference preference) { return preference.whdLicenseKey(); }
		}.run(ec, null);
		return (key == null) ? _pendingWhdLicenseKey : key;
	}

	/** The licensee's name of an old-format licence. */
	public static String licenseName(EOEditingContext ec) {
		String name = new PreferenceWork<String>() {
			String work(Preference preference) { return preference.licenseName(); }
		}.run(ec, null);
		return (name == null) ? _pendingLicenseName : name;
	}

	/** The key of an old-format licence. */
	public static String licenseKey(EOEditingContext ec) {
		String key = new PreferenceWork<String>() {
			String work(Preference preference) { return preference.licenseKey(); }
		}.run(ec, null);
		return (key == null) ? _pendingLicenseKey : key;
	}

	/** The encoded first day of the trial (see Preference.newInitCode). */
	public static Number initCode(EOEditingContext ec) {
		return new PreferenceWork<Number>() {
			Number work(Preference preference) { return preference.initCode(); }
		}.run(ec, null);
	}

	/**
	 * The installation's licence, read from the system-wide Preference.
	 * With a null editing context it reads in a private one.
	 * @throws InvalidKeyException when the stored licence does not validate
	 * @throws IllegalStateException when the database holds no system-wide Preference
	 */
	public static WHDLicense licenseKeyObject(EOEditingContext ec) throws InvalidKeyException {
		if (ec == null) {
			// In a private context; the checked exception is carried out of the work and rethrown.
			final InvalidKeyException[] failure = new InvalidKeyException[1];
			WHDLicense license = new PrivateContextWork<WHDLicense>() {
				WHDLicense work(EOEditingContext privateEc) {
					try {
						return licenseKeyObject(privateEc);
					} catch (InvalidKeyException e) {
						failure[0] = e;
						return null;
					}
				}
			}.runOrThrow();
			if (failure[0] != null) {
				throw failure[0];
			}
			return license;
		}
		Preference preference = systemPreference(ec);
		if (preference == null) {
			throw new IllegalStateException("No system-wide preference record (subscriber " + _SYSTEM_SUBSCRIBER_ID + ") found.");
		}
		return WHDLicense.licenseForPreference(preference);
	}

	/**
	 * Stores a licence key (new format) in the system-wide Preference. Without such a record (the
	 * database is still to be created) the key is kept until applyPendingLicense().
	 * @throws InvalidKeyException when the key is not a valid licence key (nothing is stored)
	 */
	public static void setLicenseKey(final String whdLicenseKey) throws InvalidKeyException {
		WHDLicense.licenseFromLicenseKey(whdLicenseKey);
		boolean stored = new PreferenceWork<Boolean>() {
			Boolean work(Preference preference) {
				preference.setWhdLicenseKey(whdLicenseKey);
				preference.editingContext().saveChanges();
				return Boolean.TRUE;
			}
		}.runOrThrow();
		if (!stored) {
			_pendingWhdLicenseKey = whdLicenseKey;
		}
	}

	/**
	 * Stores an old-format licence (name and key) in the system-wide Preference, clearing the
	 * new-format key so that the licence is derived from them (WHDLicense.licenseForPreference).
	 * Without such a record the values are kept until applyPendingLicense().
	 */
	public static void setLicenseNameAndKey(final String licenseName, final String licenseKey) {
		boolean stored = new PreferenceWork<Boolean>() {
			Boolean work(Preference preference) {
				preference.setLicenseName(licenseName);
				preference.setLicenseKey(licenseKey);
				preference.setWhdLicenseKey(null);
				preference.editingContext().saveChanges();
				return Boolean.TRUE;
			}
		}.runOrThrow();
		if (!stored) {
			_pendingWhdLicenseKey = null;
			_pendingLicenseName = licenseName;
			_pendingLicenseKey = licenseKey;
		}
	}

	/**
	 * Writes a licence entered before the database existed into the newly created system-wide
	 * Preference (called by HelpDeskDBLoader after creating the database).
	 */
	public static void applyPendingLicense() {
		if (_pendingWhdLicenseKey != null) {
			String key = _pendingWhdLicenseKey;
			try {
				setLicenseKey(key);
			} catch (InvalidKeyException e) {
				_logger.error("The license key entered before the database was created is not valid: " + e.getMessage());
			}
			if (systemPreferenceExists()) _pendingWhdLicenseKey = null;
		}
		else if (_pendingLicenseName != null || _pendingLicenseKey != null) {
			setLicenseNameAndKey(_pendingLicenseName, _pendingLicenseKey);
			if (systemPreferenceExists()) {
				_pendingLicenseName = null;
				_pendingLicenseKey = null;
			}
		}
	}

	private static boolean systemPreferenceExists() {
		return new PreferenceWork<Boolean>() {
			Boolean work(Preference preference) { return Boolean.TRUE; }
		}.run(null, Boolean.FALSE).booleanValue();
	}

	/**
	 * True when the database holds more tickets than a demo licence allows (DEMO_MAX_TICKETS). The
	 * caller asks only for demo licences.
	 */
	public static boolean isDemoExceeded(EOEditingContext ec) {
		int ticketCount = FetchCounting.objectCountWithFetchSpecification(ec, new EOFetchSpecification("JobTicket", null, null));
		return ticketCount > DEMO_MAX_TICKETS;
	}

	/** The Preference of subscriber 1, or null when there is none. */
	private static Preference systemPreference(EOEditingContext ec) {
		NSArray preferences = EOUtilities.objectsMatchingKeyAndValue(ec, "Preference", "subscriberId", _SYSTEM_SUBSCRIBER_ID);
		return (preferences.count() > 0) ? (Preference) preferences.objectAtIndex(0) : null;
	}


	// __________________________________________________
	// Private editing contexts

	/**
	 * Work done in a locked editing context of a fresh coordinator, disposed afterwards, so that
	 * what is read is the database's current content.
	 */
	private static abstract class PrivateContextWork<T> {
		abstract T work(EOEditingContext ec);

		/** Returns the fallback when the work throws (e.g. the tables do not exist yet). */
		T run(T fallback) {
			try {
				return runOrThrow();
			} catch (RuntimeException e) {
				_logger.info("Database could not be read: " + e);
				_logger.debug(e, e);
				return fallback;
			}
		}

		T runOrThrow() {
			// The model must point at the database configured now (the set-up screen may just
			// have changed it).
			HelpDeskDBLoader.loadModelsWithPrototypeReplacement();
			EOObjectStoreCoordinator osc = new ERXObjectStoreCoordinator(true);
			osc.lock();
			try {
				EOEditingContext ec = MDSEditingContext.newEditingContext(osc, "databaseInfoEc");
				ec.lock();
				try {
					return work(ec);
				} finally {
					ec.unlock();
				}
			} finally {
				osc.unlock();
				osc.dispose();
			}
		}
	}

	/**
	 * Work on the system-wide Preference, in the given editing context or in a private one.
	 */
	private static abstract class PreferenceWork<T> {
		abstract T work(Preference preference);

		/** Returns the fallback when there is no preference or the database cannot be read. */
		T run(final EOEditingContext ec, final T fallback) {
			if (ec != null) {
				Preference preference = systemPreference(ec);
				return (preference == null) ? fallback : work(preference);
			}
			return new PrivateContextWork<T>() {
				T work(EOEditingContext privateEc) {
					Preference preference = systemPreference(privateEc);
					return (preference == null) ? fallback : PreferenceWork.this.work(preference);
				}
			}.run(fallback);
		}

		/**
		 * Looks for the Preference in a private context, then works on it in a context of the
		 * application's coordinator; a missing Preference table or record gives false, other
		 * failures (e.g. a failed save) are thrown.
		 */
		boolean runOrThrow() {
			NSArray found;
			try {
				found = new PrivateContextWork<NSArray>() {
					NSArray work(EOEditingContext privateEc) {
						return EOUtilities.objectsMatchingKeyAndValue(privateEc, "Preference", "subscriberId", _SYSTEM_SUBSCRIBER_ID);
					}
				}.runOrThrow();
			} catch (RuntimeException e) {
				_logger.info("No preference table to store the licence in yet: " + e);
				return false;
			}
			if (found.count() == 0) {
				return false;
			}
			// The change is saved through the application's coordinator, so that its sessions see
			// the new licence at once.
			EOEditingContext ec = MDSEditingContext.newEditingContext("databaseInfoLicenseEc");
			ec.lock();
			try {
				Preference preference = systemPreference(ec);
				return preference != null && Boolean.TRUE.equals(PreferenceWork.this.work(preference));
			} finally {
				ec.unlock();
				ec.dispose();
			}
		}
	}
}
