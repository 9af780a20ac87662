/*
 * Maps the appName property to an application name and log name, accepting "helpdesk" (the
 * default) or "daemon" in any case.
 */
package com.bravelin.util;

import com.brimemex.foundation.NSProperties;

public class LoggerInfo {
	
	private static String _appName = null;
	private static String _logName = null;
	private static volatile boolean _initialized = false;

	/**
	 * Throws for any other value; _initialized is set only when the property was present, so a
	 * missing property is looked up again on every call.
	 */
	private static void _init()
	{
		String name = NSProperties.getProperty("appName");
		boolean found = name != null;
		if (name == null) {
			name = "helpdesk";
		}
		if ("helpdesk".equalsIgnoreCase(name)) {
			_appName = "whd.helpdesk";
			_logName = "helpdesk";
		} else if ("daemon".equalsIgnoreCase(name)) {
			_appName = "whd.daemon";
			_logName = "daemon";
		} else {
			throw new RuntimeException("Unrecognized value for appName property: " + name);
		}
		if (found) {
			_initialized = true;
		}
	}

	public static String appName()
	{
		if (!_initialized) {
			_init();
		}
		return _appName;
	}
	
	public static String logName()
	{
		if (!_initialized) {
			_init();
		}
		return _logName;
	}
	
}
