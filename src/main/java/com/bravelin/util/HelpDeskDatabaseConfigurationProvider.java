package com.bravelin.util;

import com.bravelin.util.MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor;
import com.bravelin.whd.AppProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

/**
 *	Provides an implementation of
 *	{@link MDSDatabaseConnectionDescriptorConfigurationProvider} that obtains its
 *	information from a standard Java properties file.<br>
 *
 */
public class HelpDeskDatabaseConfigurationProvider
	implements MDSDatabaseConnectionDescriptorConfigurationProvider {

	private static Logger _logger = LoggerUtils.getLogger (HelpDeskDatabaseConfigurationProvider.class);
	/**
	 * Shared by every block that reads or writes the properties file, so threads in this JVM never
	 * interleave a load with a store on it.
	 */
	private static final Object _propertiesFileLock = new Object ();

	/* ------------------------------------------------------------------------
	 * 	Class Implementation
	 * ------------------------------------------------------------------------ */

	private static HelpDeskDatabaseConfigurationProvider provider = null;


	/* ------------------------------------------------------------------------
	 * 	Class Interface
	 * ------------------------------------------------------------------------ */

	/**
	 *	Returns the default database configuration provider for web help desk,
	 *	creating the singleton on first use.
	 *
	 *	@return the default database configuration provider for web help desk.
	 */
	public static HelpDeskDatabaseConfigurationProvider getDefaultProvider () {

		if (provider == null)
			provider = new HelpDeskDatabaseConfigurationProvider ();

		return provider;
	}

	/**
	 * Built on the first call to databaseConnectionDescriptors and reused after that;
	 * saveDescriptorSettings changes its active descriptor instead of rebuilding it.
	 */
	private static MDSDatabaseConnectionDescriptors connectionDescriptors = null;

	/**
	 *	Get database connection descriptors, all known descriptors, and active
	 *	descriptor for help desk's configuration.
	 * 	
	 * 	@return the database connection descriptors containing the active database
	 * 		connection descriptor.
	 */
	public static synchronized MDSDatabaseConnectionDescriptors databaseConnectionDescriptors () {

		if (connectionDescriptors == null) {
			// On the first call this also constructs the provider, whose constructor reads the
			// configuration file.
			connectionDescriptors = MDSDatabaseConnectionDescriptors.allDescriptors(getDefaultProvider (), true);
		}

		return connectionDescriptors;
	}

	/**
	 *	Get the currently selected connection descriptor.
	 * 	
	 * 	@return the currently selected connection descriptor.
	 */
	public static MDSDatabaseConnectionDescriptor currentDescriptor () {
		return databaseConnectionDescriptors ().activeDescriptor ();
	}


	/* ------------------------------------------------------------------------
	 * 	Instance Interface
	 * ------------------------------------------------------------------------ */

	/**
	 * <p>Member Fields</p>
	 */
	private Properties descriptorProperties;

	/**
	 * <p>Setup Methods</p>
	 */
	private HelpDeskDatabaseConfigurationProvider () {

		// descriptorProperties holds the file contents as of this call; a later call to init
		// reloads them.
		init ();
	}

	/**
	 *	Save the settings for the specified connection descriptor.
	 *
	 *	@param descriptor the connection descriptor to save.
	 *
	 *	@throws IOException Exception thrown if error attempting to write properties
	 *		file to disk.
	 */
	public void saveDescriptorSettings (MDSDatabaseConnectionDescriptor descriptor) throws IOException {

		// Order matters. File values are loaded first, descriptor values replace them, and system
		// properties then win over both, so a system override is what gets written to disk. File
		// keys the descriptor does not set are kept.
		File propertiesFile = AppProperties.propertiesFile ();
		MDSProperties props = new MDSProperties ();

		// load current properties file in order to add to them
		try {
			synchronized (_propertiesFileLock) {
				FileInputStream fis = null;
				FileLock configFileLock = new FileLock (propertiesFile);
				try {
					configFileLock.getLock ();
					// warning : util.Properties extends Hashtable - which is not synchronized
					props.load (fis = new FileInputStream (propertiesFile));
				} finally {
					try {
						if (fis != null) fis.close ();
						configFileLock.releaseLock ();
					} catch (Exception e) {
						_logger.error ("Error attempting to close file input stream while updating database config file: " + e, e);
					}
				}
			}
		} catch (Exception e) {
			// A missing or unreadable file does not stop the save. Only descriptor and system
			// values are then written.
			_logger.warn ("Unable to load properties file '" + propertiesFile + "'; using default values. [" + e + "]");
		}

		// the set the property keys from db connection descriptors
		setPropsFromDescriptor (props, descriptor);

		// before saving to file, overwrite the properties with values from the System
		_overwritePropertiesWithSystemProperties (props);

		// be sure to blank out the old (deprecated) URL property
		if (props.getProperty ("whd.db.url") != null) props.setProperty ("whd.db.url", "");

		// (re)encrypt the password if it is not already encrypted
		props.setProperty ("whd.db.password",
			MDSCryptString.encryptIfUnencrypted (props.getProperty ("whd.db.password")));

		// write properties to config file for persistence
		try {
			synchronized (_propertiesFileLock) {
				FileOutputStream fos = null;
				FileLock configFileLock = new FileLock (propertiesFile);
				try {
					configFileLock.getLock ();
					// warning : util.Properties extends Hashtable - which is not synchronized
					props.store (fos = new FileOutputStream (propertiesFile), "Web Help Desk configuration file");
				} finally {
					try {
						if (fos != null) fos.close ();
						configFileLock.releaseLock ();
					} catch (Exception e) {
						_logger.error ("Error attempting to close file output stream while updating database config file: " + e, e);
					}
				}
			}
		} catch (Exception e) {
			// A write failure is logged and passed to the caller. The descriptor below then does
			// not become active.
			_logger.error ("ERROR: Unable to save properties file '" + propertiesFile + "'. Check path & permissions.");
			throw (e instanceof IOException) ? (IOException) e : new IOException ("Unable to save properties file '" + propertiesFile + "': " + e);
		}

		// Side effect: the saved descriptor becomes the active one.
		databaseConnectionDescriptors ().setActiveDescriptor (descriptor);
	}

	private void _setPropertyFromSystemPropertyNamed (Properties props, String systemPropertyName) {
		String value;
		// Unset or empty system properties are skipped, so an empty system property cannot blank
		// out a file value.
		if (! MDSUtils.isEmptyOrNullString (value = System.getProperty (systemPropertyName))) {
			props.setProperty (systemPropertyName, value);
		}
	}

	/**
	 * 	Allows overwriting the one-true-source file properties with values provided
	 * 	on the running system.
	 *
	 * 	@param props properties to overwrite
	 */
	private void _overwritePropertiesWithSystemProperties (Properties props) {
		// Called after the file and descriptor values are applied, so these keys always take
		// precedence when set on the running system.
		_setPropertyFromSystemPropertyNamed (props, "whd.db.subprotocol");   // "mysql"
		_setPropertyFromSystemPropertyNamed (props, "whd.db.host");          // "127.0.0.1"
		_setPropertyFromSystemPropertyNamed (props, "whd.db.embedded");      // "YES"|"NO"
		_setPropertyFromSystemPropertyNamed (props, "whd.db.name");          // "whd"
		_setPropertyFromSystemPropertyNamed (props, "whd.db.username");      // "whd"
		// A password given here still passes through encryptIfUnencrypted in
		// saveDescriptorSettings, because that step runs after this overwrite.
		_setPropertyFromSystemPropertyNamed (props, "whd.db.password");      // "whd"
		_setPropertyFromSystemPropertyNamed (props, "whd.db.port");          // 0-65535
		_setPropertyFromSystemPropertyNamed (props, "whd.db.sid");
		_setPropertyFromSystemPropertyNamed (props, "whd.db.useCustomUrl");  // "YES"|"NO"
		_setPropertyFromSystemPropertyNamed (props, "whd.db.customUrl");     // "?jdbc:?://foo:baz/bar?"
	}

	/**
	 * 	Read properties from a standard configuration file, if present. Initialize
	 * 	the instance in preparation for use. Hierarchy of configuration:
	 * 		<ol>
	 * 			<li>System Properties</li>
	 * 			<li>Configuration Properties File</li>
	 * 			<li>Default values</li>
	 * </ol>
	 * 	Falls back to the default values if the properties cannot be loaded.
	 */
	public void init () {

		// If the read throws, the defaults are used as they are, without the system property
		// overrides.
		try {
			descriptorProperties = getPropertiesFromConfigFile ();
		} catch (IOException e) {
			_logger.error ("Error while loading database connection properties: " + e, e);
			descriptorProperties = defaultProperties ();
		}
	}

	/**
	 * Port and SID have no defaults here. initDescriptorWithProps then keeps the descriptor's own
	 * sid and uses its defaultPort.
	 */
	private Properties defaultProperties () {

		Properties props = new Properties ();

		props.setProperty ("whd.db.subprotocol", "FrontBase");
		props.setProperty ("whd.db.host", "127.0.0.1");
		props.setProperty ("whd.db.embedded", "YES");
		props.setProperty ("whd.db.name", "whd");
		props.setProperty ("whd.db.username", "whd");

		// Uses encryptIfUnencrypted so the default matches the form that saveDescriptorSettings
		// writes to the file.
		props.setProperty ("whd.db.password", MDSCryptString.encryptIfUnencrypted ("whd")); // encrypted "whd"

		props.setProperty ("whd.db.useCustomUrl", "NO");
		props.setProperty ("whd.db.customUrl", "");

		return props;
	}

	/**
	 * Layering, each step overriding the one before: defaults, then file values, then the split
	 * legacy whd.db.url, then system properties.
	 */
	private Properties getPropertiesFromConfigFile () throws IOException {

		// Note: 'createNewConfigFileIfNecessary' and generally
		// introspection/investigation of the properties file is not thread-safe,
		// though making it so is likely more trouble than reasonable.

		// Copy a legacy configuration file into place if there is no config file yet.
		createNewConfigFileIfNecessary ();

		// Acquire the properties file based on the (optional) provided override, or
		// the normal properties file for the running appliance embodiment.
		File propertiesFile = AppProperties.propertiesFile ();

		// Hash in the default values as fall-back if there is no properties file
		// and to provide placeholder values for any values that are not defined
		// in the properties files that may be acquired below.
		Properties props = defaultProperties ();

		// load properties from config file
		try {
			synchronized (_propertiesFileLock) {
				FileInputStream fis = null;
				FileLock configFileLock = new FileLock (propertiesFile);
				try {
					configFileLock.getLock ();
					props.load (fis = new FileInputStream (propertiesFile));
				} finally {
					try {
						if (fis != null) fis.close ();
						configFileLock.releaseLock ();
					} catch (Exception e) {
						_logger.error ("Error attempting to close file input stream while" +
							" loading database config file: " + e, e);
					}
				}
			}
		} catch (Exception e) {
			// With no file, the defaults stay in place. This happens on first start when no legacy
			// file was copied.
			_logger.warn ("Unable to load properties file '" + propertiesFile + "'; using default values. [" + e + "]");
		}

		//  **** NOTE: THIS SECTION IS FOR BACKWARD COMPATIBILITY ONLY. *****

		// Old versions may have been using the deprecated format for the DB
		// connection URL (e.g. 'whd.db.url') for the database configuration.
		// It is blanked out and its components are split into the individual
		// database settings.
		String urlProp = props.getProperty ("whd.db.url");
		// Only the in-memory copy is blanked here; the file keeps its value until
		// saveDescriptorSettings writes an empty one. An already blanked value matches no pattern
		// below, so it changes nothing.
		if (urlProp != null) {
			props.setProperty ("whd.db.url", "");

			RE urlRE;
			urlProp = urlProp.trim ();

			class MDSInvalidUrlPropException extends Exception {
				private static final long serialVersionUID = 1L;
				public MDSInvalidUrlPropException () {};
				public MDSInvalidUrlPropException (String msg) { super (msg); }
			};

			try {
				urlRE = new RE ("jdbc:(\\S*?):.*");
				if (urlRE.match (urlProp)) {
					String subprotocol = urlRE.getParen (1);
					if (subprotocol.equals ("openbase") ||
						subprotocol.equals ("FrontBase") ||
						subprotocol.equals ("mysql")) {
						urlRE = new RE ("jdbc:(\\S*?)://(\\S*?)/(\\S*)");
						if (urlRE.match (urlProp)) {
							props.setProperty ("whd.db.subprotocol", urlRE.getParen (1));
							props.setProperty ("whd.db.host", urlRE.getParen (2));
							props.setProperty ("whd.db.name", urlRE.getParen (3));
						} else {
							throw new MDSInvalidUrlPropException ();
						}
					} else if (subprotocol.equals ("oracle")) {
						urlRE = new RE ("jdbc:oracle:thin:@(\\S*?):(\\d*?):(\\w*)");
						if (urlRE.match (urlProp)) {
							props.setProperty ("whd.db.subprotocol", "oracle");
							props.setProperty ("whd.db.host", urlRE.getParen (1));
							props.setProperty ("whd.db.port", urlRE.getParen (2));
							props.setProperty ("whd.db.sid", urlRE.getParen (3));
						} else {
							throw new MDSInvalidUrlPropException ();
						}
					} else if (subprotocol.equals ("microsoft")) {
						// '\w' stands in for the first letter of 'databasename'.
						urlRE = new RE ("jdbc:microsoft:sqlserver://(\\S*?):(\\d*?);\\watabasename=(\\w*)");
						if (urlRE.match (urlProp)) {
							props.setProperty ("whd.db.subprotocol", "microsoft");
							props.setProperty ("whd.db.host", urlRE.getParen (1));
							props.setProperty ("whd.db.port", urlRE.getParen (2));
							props.setProperty ("whd.db.name", urlRE.getParen (3));
						} else {
							throw new MDSInvalidUrlPropException ();
						}
					} else {
						// Values from the defaults and the file remain, and whd.db.url is still
						// blanked.
						_logger.error ("Unrecognized subprotocol specified in deprecated 'whd.db.url' property with value '" + urlProp + "'." + " Reverting to default database arguments.");
					}
				}
			} catch (RESyntaxException e) {
				_logger.error ("INTERNAL ERROR: Syntax exception error processing 'whd.db.url' property with value '" + urlProp + "': " + e.toString () + "\nReverting to defaults.");
			} catch (MDSInvalidUrlPropException ex) {
				_logger.error ("Couldn't parse needed components of 'whd.db.url' property with value '" + urlProp + "'. Reverting to defaults.");
			}
		}

		// finally, overwrite the properties with values from the System
		_overwritePropertiesWithSystemProperties (props);

		return props;
	}

	public String getSubprotocol () {

		return descriptorProperties.getProperty ("whd.db.subprotocol");
	}

	public void initializeDescriptor (MDSDatabaseConnectionDescriptor descriptor) {

		initDescriptorWithProps (descriptor, descriptorProperties);
	}

	/**
	 *	Initializes the specified connection descriptor's attributes from the
	 *	specified properties.
	 *
	 *	@param descriptor the connection descriptor to initialize its internal
	 *		attributes with the connection properties in <code>props</code>.
	 *	@param props properties from which the specified <code>descriptor</code>
	 *		attributes are initialized.
	 */
	private void initDescriptorWithProps (MDSDatabaseConnectionDescriptor descriptor, Properties props) {

		// An absent key keeps the descriptor's current value. Port is the exception and resets to
		// defaultPort. customUrl is copied even when absent.
		descriptor.host = props.getProperty ("whd.db.host") == null ? descriptor.host : props.getProperty ("whd.db.host");
		// When present, whd.db.port must parse as an int. An empty or non-numeric value throws
		// NumberFormatException here.
		descriptor.port = props.getProperty ("whd.db.port") == null ? descriptor.defaultPort () : Integer.parseInt (props.getProperty ("whd.db.port"));
		descriptor.username = props.getProperty ("whd.db.username") == null ? descriptor.username : props.getProperty ("whd.db.username");
		descriptor.password = props.getProperty ("whd.db.password") == null ? descriptor.password : props.getProperty ("whd.db.password");
		descriptor.sid = props.getProperty ("whd.db.sid") == null ? descriptor.sid : props.getProperty ("whd.db.sid");
		descriptor.dbName = props.getProperty ("whd.db.name") == null ? descriptor.dbName : props.getProperty ("whd.db.name");
		// Any value other than YES, in any case, means false. The same applies to whd.db.embedded
		// below.
		descriptor.isCustomUrl = props.getProperty ("whd.db.useCustomUrl") == null ? descriptor.isCustomUrl : props.getProperty ("whd.db.useCustomUrl").equalsIgnoreCase("YES");
		descriptor.customUrl = props.getProperty ("whd.db.customUrl");
		descriptor.isEmbedded = props.getProperty ("whd.db.embedded") == null ? descriptor.isEmbedded : props.getProperty ("whd.db.embedded").equalsIgnoreCase("YES");
	}

	/**
	 *	Sets the specified properties from the specified connection descriptor.
	 *
	 *	@param props properties to set from the specified connection descriptor.
	 *	@param descriptor database connection descriptor properties from which
	 *		to set the specified properties.
	 */
	private void setPropsFromDescriptor (MDSProperties props, MDSDatabaseConnectionDescriptor descriptor) {

		props.setProperty ("whd.db.subprotocol", descriptor.subprotocol);
		props.setProperty ("whd.db.host", descriptor.host);
		props.setProperty ("whd.db.port", String.valueOf (descriptor.validPort ()));
		props.setProperty ("whd.db.sid", descriptor.sid);
		props.setProperty ("whd.db.name", descriptor.dbName);
		props.setProperty ("whd.db.username", descriptor.username);
		props.setProperty ("whd.db.password", descriptor.password);
		props.setProperty ("whd.db.embedded", (descriptor.isEmbedded ? "YES" : "NO"));
		props.setProperty ("whd.db.useCustomUrl", (descriptor.isCustomUrl ? "YES" : "NO"));
		props.setProperty ("whd.db.customUrl", descriptor.customUrl);
	}

	/**
	 *	If no configuration file exists, attempts to create one by copying an
	 *	older configuration file: the special deployment properties file, the
	 *	file named by the "WHDconfig" system property, or an OS-dependent
	 *	legacy default path.
	 */
	private void createNewConfigFileIfNecessary ()
		throws IOException {

		// Runs only when the target file is absent. An existing file is never replaced.
		File configFile = AppProperties.propertiesFile ();
		String configFilePath = configFile.getPath ();

		// If config file not found, copy old one
		if (! configFile.exists ()) {
			_logger.info ("Configuration file '" + configFilePath + "' not found. Creating.");

			String oldConfigFilePath = null;

			// Prefer the special deployment properties file when present.
			if (AppProperties.isStandardDeployment ()) {
				oldConfigFilePath = AppProperties.specialDeploymentPropertiesFile ().getPath ();
				if (! (new File (oldConfigFilePath)).exists ())
					oldConfigFilePath = null;
			}

			// Java system property for specifying the legacy web help desk
			// configuration property file.
			if (oldConfigFilePath == null)
				oldConfigFilePath = System.getProperty ("WHDconfig");

			// Default path information for legacy properties files based on what OS
			// embodiment is currently running.
			if (oldConfigFilePath == null) {
				// os.name is compared exactly, so any name other than these two falls through to
				// the last path.
				String osName = System.getProperty ("os.name");

				if (osName.equals("Mac OS X"))
					oldConfigFilePath = "/Library/WebHelpDesk/WebHelpDesk.properties";
				else if (osName.equals("Windows 2000"))
					oldConfigFilePath = "\\Apple\\Local\\Library\\WebHelpDesk\\WebHelpDesk.properties";
				else
					oldConfigFilePath = "/opt/Apple/Library/WebHelpDesk/WebHelpDesk.properties";
			}

			// If the chosen source does not exist, nothing is created, and the caller's load falls
			// back to defaults.
			File oldConfigFile = new File (oldConfigFilePath);

			// Acquire data from old configuration file
			if (oldConfigFile.exists ()) {
				_logger.info ("Attempting to copy configuration parameters from '" + oldConfigFilePath + "'.");

				try {
					Properties props = new Properties ();
					// warning : util.Properties extends Hashtable - which is not synchronized
					synchronized (_propertiesFileLock) {
						FileInputStream fis = null;
						FileOutputStream fos = null;
						FileLock oldConfigFileLock = new FileLock (oldConfigFile);
						// Both files are locked, source first, before the copy. Because the copy
						// goes through Properties, the old file's comments and key order are not
						// kept.
						FileLock configFileLock = new FileLock (configFile);
						try {
							oldConfigFileLock.getLock ();
							configFileLock.getLock ();
							props.load (fis = new FileInputStream (oldConfigFile));
							props.store (fos = new FileOutputStream (configFile), "Web Help Desk configuration file");
						} finally {
							try {
								if (fis != null) fis.close ();
								oldConfigFileLock.releaseLock ();
								configFileLock.releaseLock ();
							} catch (Exception e) {
								_logger.error ("Error attempting to close file input stream while creating new database config file: " + e, e);
							}
							// The output stream is closed in a separate try, so an exception in
							// the block above does not skip this close.
							try {
								if (fos != null) fos.close ();
							} catch (Exception e) {
								_logger.error ("Error attempting to close file output stream while creating new database config file: " + e, e);
							}
						}
					}
				} catch (Exception e) {
					_logger.error ("Error attempting to copy old properties file '" + oldConfigFilePath + "' to '" + configFilePath + "'; using default values. [" + e + "]", e);
				}
			}
		}
	}
}
