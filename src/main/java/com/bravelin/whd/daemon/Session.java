package com.bravelin.whd.daemon;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.TranslationDictionary;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSMutableDictionary;

import er.extensions.appserver.ERXSession;

/**
 * The Class Session
 */
public class Session extends ERXSession {
	/**
	 * Instantiates a new session.
	 */
	public Session() {
		super();
		
		// disable undo management in sessions
		defaultEditingContext().setUndoManager(null);
	}
	
	/**
	 * This initializer runs after super() returns, so a context created during the superclass
	 * constructor would be reset to null.
	 */
	private EOEditingContext _defaultEditingContext = null;
	
	private TranslationDictionary _translationDictionary;
	
	/**
	 * gets the default editing context for this session.
	 * @return the default editing context for this session.
	 */
	public EOEditingContext defaultEditingContext() {
		// Created lazily, once per session.
		if (_defaultEditingContext == null) {
			_defaultEditingContext = MDSEditingContext.newEditingContext("daemonSessionEc");
		}
		return _defaultEditingContext;
	}
	
	public TranslationDictionary translationDictionary() {
		if (_translationDictionary == null) {
			// Built lazily without a request. Calling setTranslationDictionary replaces it.
			_translationDictionary = LocalizationUtils.translationDictionaryForRequest(null);
		}
		return _translationDictionary;
	}
	
	public void setTranslationDictionary(TranslationDictionary newDictionary) {
		_translationDictionary = newDictionary;
	}
	
	public NSMutableDictionary translationDict() {
		return translationDictionary().dictWithSubstitutions();
	}
}
