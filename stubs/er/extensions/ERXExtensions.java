/* Stand-in for Project Wonder's ERXExtensions (er.extensions), written for this project from its callers. */
package er.extensions;

import com.brimemex.appserver.WOApplication;

import er.extensions.foundation.ERXProperties;

/** Start-up of the extensions: settings, and an application made without serving requests (for tests). */
public class ERXExtensions {
	private static boolean _settingsLoaded = false;

	/**
	 * Loads the settings once: the application's <code>Properties</code> file (system properties
	 * win) and the <code>-Dkey=value</code> / <code>-key value</code> arguments.
	 */
	public static synchronized void setUpSettings(String[] argv) {
		if (!_settingsLoaded) {
			ERXProperties.loadIntoSystemProperties();
			_settingsLoaded = true;
		}
		for (int i = 0; argv != null && i < argv.length; i++) {
			String arg = argv[i];
			if (arg.startsWith("-D") && arg.indexOf('=') > 2) {
				System.setProperty(arg.substring(2, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
			}
			else if (arg.startsWith("-") && arg.length() > 1 && i + 1 < argv.length && !argv[i + 1].startsWith("-")) {
				System.setProperty(arg.substring(1), argv[++i]);
			}
		}
	}

	/**
	 * Makes the application of the given class (its constructor makes it WOApplication.application()) without
	 * starting to serve requests, so that components, contexts and sessions can be made in tests.
	 */
	public static synchronized void initApp(Class<? extends WOApplication> applicationClass, String[] argv) {
		setUpSettings(argv);
		if (WOApplication.application() != null && applicationClass.isInstance(WOApplication.application())) {
			return;
		}
		try {
			applicationClass.getDeclaredConstructor().newInstance();
		}
		catch (Exception e) {
			throw new IllegalStateException("Cannot make application " + applicationClass.getName() + ": " + e, e);
		}
	}
}
