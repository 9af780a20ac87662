package com.bravelin.util;

import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSMutableSet;
import com.brimemex.foundation._NSUtilities;

import er.extensions.appserver.ERXApplication;

import java.lang.reflect.Constructor;

import org.apache.log4j.Logger;

/**
 * The application class both programs (the web application and the daemon application) extend.
 * It sets up the loggers, holds information shared by all sessions and threads of the instance
 * (globalInfo), knows whether the instance was started on its own (by main) rather than inside a
 * servlet container, and creates the pages of components that plug-ins bring from their own jars.
 */
public class MDSApplication extends ERXApplication {
	private static Logger _logger = LoggerUtils.getLogger(MDSApplication.class);

	/** True once main() started the instance (a stand-alone, Monitor-style deployment). */
	private static boolean _isRunningInMonitor = false;

	/** Information shared by the whole instance, e.g. "isDbUpdateInProgress", "dbUpdateSession". */
	private final NSMutableDictionary<String, Object> _globalInfo = new NSMutableDictionary<String, Object>();

	/** Names of the components loaded from plug-in jars (full class names). */
	private final NSMutableSet<String> _externalComponentNames = new NSMutableSet<String>();

	/**
	 * Starts the application of the given class as a stand-alone instance that serves HTTP itself.
	 */
	public static void main(String[] argv, Class applicationClass) {
		_isRunningInMonitor = true;
		ERXApplication.main(argv, applicationClass);
	}

	/**
	 * True when this instance was started through main() (a stand-alone or WebObjects Monitor
	 * deployment), false inside a servlet container such as Tomcat.
	 */
	public static boolean isRunningInMonitor() {
		return _isRunningInMonitor;
	}

	public MDSApplication() {
		super();
		try {
			LoggerUtils.initLoggers();
		} catch (RuntimeException e) {
			System.err.println("Unable to initialize the loggers: " + e);
			e.printStackTrace();
		}
		_logger = LoggerUtils.getLogger(MDSApplication.class);
	}

	/**
	 * The logger above all of this application's loggers ("whd.helpdesk" or "whd.daemon", by the
	 * appName property).
	 */
	public Logger rootLogger() {
		return Logger.getLogger(LoggerInfo.appName());
	}

	/**
	 * A dictionary shared by every session and thread of this instance. Callers synchronize on it
	 * when they test and set an entry together.
	 */
	public NSMutableDictionary<String, Object> globalInfo() {
		return _globalInfo;
	}

	/**
	 * Records a component class that a plug-in brought from its own jar (its class is already
	 * registered with _NSUtilities), so that pages of it can be created by name.
	 */
	public void addExternalComponentDefinition(String componentName) {
		if (componentName == null) {
			return;
		}
		synchronized (_externalComponentNames) {
			_externalComponentNames.addObject(componentName.trim());
		}
		_logger.info("Added external component definition '" + componentName + "'.");
	}

	/**
	 * Pages of plug-in components that the usual lookup cannot make are created from their
	 * classes directly (their templates come from their own jars); every other page as usual.
	 */
	@Override
	public WOComponent pageWithName(String pageName, WOContext context) {
		boolean isExternal;
		synchronized (_externalComponentNames) {
			isExternal = pageName != null && _externalComponentNames.containsObject(pageName);
		}
		if (!isExternal) {
			return super.pageWithName(pageName, context);
		}
		RuntimeException lookupError = null;
		try {
			WOComponent page = super.pageWithName(pageName, context);
			if (page != null) {
				return page;
			}
		} catch (RuntimeException e) {
			lookupError = e;
		}
		Class componentClass = _NSUtilities.classWithName(pageName);
		if (componentClass == null) {
			if (lookupError != null) {
				throw lookupError;
			}
			return null;
		}
		try {
			Constructor constructor = componentClass.getConstructor(WOContext.class);
			return (WOComponent) constructor.newInstance(context);
		} catch (Exception e) {
			throw new RuntimeException("Unable to create plug-in component '" + pageName + "': " + e, e);
		}
	}
}
