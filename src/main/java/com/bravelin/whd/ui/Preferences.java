/*
 * Web page component that edits the session's preference through its own lazily created editing
 * context. The cached local copy is dropped before each render, so it is fetched again from the
 * session.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;

import er.extensions.components.ERXComponent;

public class Preferences extends ERXComponent {
	public Preferences(WOContext context) {
		super(context);
	}
	
	/**
	 * Returning false turns off automatic pushing and pulling of binding values for this
	 * component.
	 */
	public boolean synchronizesVariablesWithBindings() { return false; }
	
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Clearing the cache makes preferenceLocalInstance fetch a fresh copy on every render.
		_preference = null;
		super.appendToResponse(aResponse, aContext);
	}
	
	private EOEditingContext _ecCache = null;
	public EOEditingContext ec() {
		if (_ecCache == null) {
			_ecCache = MDSEditingContext.newEditingContext("preferencesEc");
		}
		return _ecCache;
	}
	
	
	private Preference _preference = null;
	/**
	 * Copies the session's preference into ec() on first use and reuses that copy until the next
	 * render.
	 */
	public Preference preferenceLocalInstance() {
		if (_preference == null) {
			_preference = MDSUtils.localInstanceOfObject(ec(), ((Session)session()).aPreference());
		}
		return _preference;
	}
	
	
	public String selectedTabName;
	public int selectedTabIndex;
	
	
	public boolean isFirstView = true;
	
	/**
	 * Returning null keeps the current page and only resets isFirstView.
	 */
	public WOComponent onTabSwitch() {
		isFirstView = true;
		return null;
	}
	
}
