/*
 * Backs a login-preferences page: it offers the available charsets, commits preference edits held
 * in the session's editing context, and reports whether the license has concurrent technician
 * seats.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.WHDLicense;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.foundation.NSArray;

import org.apache.log4j.Logger;

public class LoginPref extends DetailComponent
{
	protected static Logger _logger = LoggerUtils.getLogger(LoginPref.class);

	/**
	 * Computed once per component instance and used as the page's charset choice list.
	 */
	public NSArray charsets = MDSUtils.availableCharsets();
	public String aCharset;
	public boolean defaultAction;
	public String selfEnrollString;

	@Override
	public boolean synchronizesVariablesWithBindings()
	{
		return false;
	}

	public LoginPref(WOContext context)
	{
		super(context);
	}
	
	@Override
	public boolean defaultAction() { return defaultAction; }
	
	/**
	 * A true value is cleared at once, so defaultAction() reads false after any call.
	 */
	@Override
	public void setDefaultAction(boolean newDefaultAction)
	{
		defaultAction = newDefaultAction;
		if(defaultAction) {
			defaultAction = false;
		}
	}

	/**
	 * Commits every pending change in the session's default editing context; any failure is logged
	 * and shown as an error message, and returning null keeps the current page.
	 */
	public WOComponent saveChanges()
	{
		try {
			session().defaultEditingContext().saveChanges();
			dialogMessageObject().displayInfoMessage("Preferences saved successfully.");
		}
		catch (Exception e) {
			_logger.error(e, e);
			dialogMessageObject().displayErrorMessage("Error while saving: " + e);
		}
		return null;
	}

	public WOComponent updateDisplay()
	{
		return null;
	}
	
	public boolean licenseHasConcurrentSeats()
	{
		WHDLicense license = aPreference().license();
		// Zero or a negative seat count yields false.
		return license.maxConcurrentTechs() > 0;
	}
}
