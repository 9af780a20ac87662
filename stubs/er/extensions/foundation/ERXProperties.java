/* Stand-in for Project Wonder's ERXProperties (er.extensions.foundation), written for this project from its callers. */
package er.extensions.foundation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Settings of the application: the <code>Properties</code> file on the class path, overridden by
 * the system properties (which also receive the values set here).
 */
public class ERXProperties {
	private static final Logger _logger = Logger.getLogger(ERXProperties.class);
	private static Properties _fileProperties;

	/** The application's <code>Properties</code> file from the class path, read once. */
	public static synchronized Properties applicationProperties() {
		if (_fileProperties == null) {
			Properties p = new Properties();
			for (String name : new String[] { "Properties", "Resources/Properties" }) {
				InputStream in = ERXProperties.class.getClassLoader() == null ? null : ERXProperties.class.getClassLoader().getResourceAsStream(name);
				if (in != null) {
					try {
						p.load(in);
					}
					catch (IOException e) {
						_logger.warn("Could not read " + name + ": " + e);
					}
					finally {
						try { in.close(); } catch (IOException e) { /* ignored */ }
					}
					break;
				}
			}
			_fileProperties = p;
		}
		return _fileProperties;
	}

	/** System properties override the application's file; copies the file's keys into the system properties once. */
	public static synchronized void loadIntoSystemProperties() {
		Properties p = applicationProperties();
		for (String key : p.stringPropertyNames()) {
			if (System.getProperty(key) == null) {
				System.setProperty(key, p.getProperty(key));
			}
		}
	}

	public static String stringForKey(String key) {
		String value = System.getProperty(key);
		if (value == null) {
			value = applicationProperties().getProperty(key);
		}
		return value;
	}

	public static void setStringForKey(String value, String key) {
		if (value == null) {
			System.clearProperty(key);
		}
		else {
			System.setProperty(key, value);
		}
	}

	public static boolean booleanForKeyWithDefault(String key, boolean defaultValue) {
		String value = stringForKey(key);
		if (value == null || value.trim().length() == 0) {
			return defaultValue;
		}
		value = value.trim().toLowerCase();
		return value.equals("true") || value.equals("yes") || value.equals("y") || value.equals("1");
	}
}
