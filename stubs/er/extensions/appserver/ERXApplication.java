/* Stand-in for Project Wonder's ERXApplication (er.extensions.appserver), written for this project from its callers. */
package er.extensions.appserver;

import com.brimemex.appserver.WOApplication;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSNotification;

import er.extensions.ERXExtensions;
import er.extensions.appserver.ajax.ERXAjaxApplication;
import er.extensions.eof.ERXEC;
import er.extensions.foundation.ERXProperties;

/**
 * The base of the application classes. Start-up: {@link #main(String[], Class)} loads the
 * settings (the application's <code>Properties</code> file and the system properties) and runs
 * the application; when it has finished launching, {@link #didFinishLaunching} and then
 * {@link #applicationDidFinishLaunching} are called, for the programs to override.
 */
public class ERXApplication extends ERXAjaxApplication {
	/** The name of the notification handed to {@link #applicationDidFinishLaunching(NSNotification)}. */
	public static final String ApplicationDidFinishLaunchingNotification = "ApplicationDidFinishLaunchingNotification";

	/** Loads the settings and runs the application of the given class. */
	public static void main(String[] argv, Class applicationClass) {
		ERXExtensions.setUpSettings(argv);
		WOApplication.main(argv, applicationClass);
	}

	public ERXApplication() {
		super();
	}

	/** Called by WOApplication once launched; calls {@link #applicationDidFinishLaunching(NSNotification)}. */
	@Override
	public void didFinishLaunching() {
		super.didFinishLaunching();
		applicationDidFinishLaunching(new NSNotification(ApplicationDidFinishLaunchingNotification, this));
	}

	/** Hook for the programs, called once the application has launched; does nothing here. */
	public void applicationDidFinishLaunching(NSNotification notification) {
	}

	/** Whether the application runs in development mode (setting <code>er.extensions.ERXApplication.developmentMode</code>); never throws. */
	public static boolean isDevelopmentModeSafe() {
		try {
			return ERXProperties.booleanForKeyWithDefault("er.extensions.ERXApplication.developmentMode", false);
		}
		catch (RuntimeException e) {
			return false;
		}
	}

	/** Handles the request; the per-request context dictionary is cleared and the editing contexts locked for it are unlocked afterwards. */
	@Override
	public WOResponse dispatchRequest(WORequest request) {
		ERXWOContext.clearContextDictionary();
		ERXEC._startAutoLocking();
		try {
			return super.dispatchRequest(request);
		}
		finally {
			ERXEC.unlockAllContextsForCurrentThread();
			ERXWOContext.clearContextDictionary();
		}
	}
}
