package com.bravelin.util;

import com.bravelin.whd.AppProperties;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

/**
 * This abstract class can be used to automatically run data
 * updates at startup time.
 * To use this class, you create a subclass that's used to execute
 * your updates. Create instance methods named with the following
 * prototype:<br/>
 * public void updateDataToVersionA[_B[...]]() {
 *		// code goes here...
 * }<br/>
 * INSTEAD OF DOT(.) SEPARATOR, USE ONE UNDERSCORE(_). Examples:<br/>
 * 1_5<br/>
 * 1_0_1<br/>
 */
@SuppressWarnings("unchecked")
public abstract class MDSDataUpdater {
	
    protected static Logger _logger = LoggerUtils.getLogger(MDSDataUpdater.class);

	public static String appVersion() {
		return AppProperties.appVersion();
	}
	
	/**
	 * Method prefix for version update methods.
	 */
	public static final String UPDATE_METHOD_PREFIX = "updateDataToVersion";

	public abstract void logVersionUpdate(String newVersion);

	/**
	 *	Return <b><code>true</code></b> if the database is being
	 * initialized: that is, the database version passed to
	 * <tt>updateData()</tt> is lower than "1".
	 */
	private boolean _isInitializingDatabase = false;
	protected boolean isInitializingDatabase() {
		return _isInitializingDatabase;
	}

	/**
	 * Method called to perform whatever functions are required
	 * right before the process of updating data. Note this method
	 * is not called if the database is being initialized.
	 */
	public void preUpdateAction() {
		// Implemented by subclasses
	}

	/**
	 * Method called to perform whatever functions are required
	 * once data updates have finished.
	 */
	public void postUpdateAction() {
		// Implemented by subclasses
	}

	/**
	 *	Updates data to invoke all methods named with the following
	 * prototype:<br/>
	 * public void updateDataToVersionA[_B[...]]() {
	 *		// code goes here...
	 * }
	 * The update methods whose versions lie between the current version
	 * of the database and the current version of the application are
	 * invoked in ascending version order, and each version is logged
	 * through <tt>logVersionUpdate()</tt>.
	 */
	public void updateData(String currentDatabaseVersion) {
		// A missing database version counts as "0", which also marks the run as initializing a new
		// database.
		if ( currentDatabaseVersion == null )
			currentDatabaseVersion = "0";
		// A database version lower than "1" (for example "0" or "0.9") means the database is being
		// initialized, so preUpdateAction() is skipped.
		if(MDSUtils.compareVersions("1", currentDatabaseVersion) > 0)		// database older than version 1 is being initialized
			_isInitializingDatabase = true;
		if(!_isInitializingDatabase) {
			try {
				preUpdateAction();
			} catch ( Throwable t ) {
				Throwable originalException = MDSUtils.originalException(t);
				_logger.error("ERROR while attempting to execute pre-update method: " + originalException, originalException);
				throw new RuntimeException("Error while executing pre-update method: " + originalException, originalException);
			}
		}

		String appVersion = appVersion();
		// Will contain all version methods to execute,
		// eg updateDataToVersionXXX need to be performed
		Method[] methods = getClass().getDeclaredMethods();
		NSMutableArray versionsToInvoke = new  NSMutableArray();
		NSMutableDictionary versionMethodDict = new NSMutableDictionary();
		for(int i = 0; i < methods.length; i++) {
			String methodName = methods[i].getName();
			if(methodName.startsWith(UPDATE_METHOD_PREFIX)) {
				// The version comes from the method name with underscores turned into dots, so
				// updateDataToVersion1_0_1 gives "1.0.1".
				String version = methodName.substring(UPDATE_METHOD_PREFIX.length()).replace('_', '.');
				if(MDSUtils.versionIsBetweenVersions(version, currentDatabaseVersion, appVersion)) {
					versionsToInvoke.addObject(version);
					versionMethodDict.setObjectForKey(methods[i], version);
				}
			}
		}
		// Order ascendantly the versions to invoke them in order
		NSArray sortedVersions = null;
		try {
			// Declared methods come back in no fixed order, so versions must be sorted before any
			// update runs.
			sortedVersions = versionsToInvoke.sortedArrayUsingComparator(new MDSUtils.VersionStringComparator());
		} catch ( Throwable t ) {
			Throwable originalException = MDSUtils.originalException(t);
			_logger.error("INTERNAL ERROR: Failed to sort array of versions. " + originalException, originalException);
			throw new RuntimeException(originalException.toString());
		}

		// Perform the actual updates
		String latestVersion = "0";
		for ( int i = 0, iCount = sortedVersions.count(); i < iCount; i++ ) {
			String version = (String)sortedVersions.objectAtIndex(i);
			latestVersion = version;
			Method updateMethod = (Method)versionMethodDict.objectForKey(version);
			updateMethod.getName();
			try {
				updateMethod.invoke(this, (Object[])null);
			} catch ( Throwable t ) {
				Throwable originalException = MDSUtils.originalException(t);
				_logger.error("INTERNAL ERROR: " + originalException, originalException);
				throw new RuntimeException("Error while updating data to version " + version + ": " + originalException, originalException);
			}
			// A version is logged only after its method succeeds; a failure throws and stops the
			// remaining updates, leaving that version unrecorded.
			logVersionUpdate(version);
		}

		try {
			// Unlike preUpdateAction(), this runs even when the database is being initialized.
			postUpdateAction();
		} catch ( Throwable t ) {
			Throwable originalException = MDSUtils.originalException(t);
			_logger.error("ERROR while attempting to execute post-update method: " + originalException, originalException);
			throw new RuntimeException("Error while executing post-update method: " + originalException, originalException);
		}

		// Just in case the application version is greater than the
		// latest update version, make sure to save the version
		// to database
		if(MDSUtils.compareVersions(appVersion, latestVersion) > 0) {
			logVersionUpdate(appVersion);
		}
	}
}
