package com.bravelin.whd.ui;

import com.ibm.icu.util.GregorianCalendar;
import com.ibm.icu.util.ULocale;
import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.SimpleDateFormatToStrftimeConverter;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestampFormatter;

import er.ajax.AjaxUtils;
import er.extensions.appserver.ERXResponseRewriter;
import er.extensions.appserver.ajax.ERXAjaxApplication;
import er.extensions.components.ERXComponent;
import er.extensions.foundation.ERXProperties;

import org.apache.log4j.Logger;

/**
 * Renders a date field with a DHTML calendar popup. Bindings are not synchronized, so each value
 * is read from its binding when needed.
 */
public class MDSDateSelection extends ERXComponent {
	
	private static Logger _logger =
		LoggerUtils.getLogger(MDSDateSelection.class);
		
	private String _elementId;
	
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}	

	/**
	 * Each code must have a calendar-<code>.js language file. Matching is exact and
	 * case-sensitive, and country parts are lower case, e.g. "zh-cn".
	 */
	static private NSArray supportedLangs = new NSArray(
		new String[] { "af", "sq", "bg", "br", "ca", "cs", "da", "de",
		"du", "el", "en", "es", "fi", "fr", "he",
		"hr", "hu", "it", "ja", "ko", "lt", "lv", "nl", "no", "pl",
		"pt", "ro", "ru", "si", "sk", "sv", "tr",
		"zh", "zh-cn", "zh-traditional" });

	static private NSDictionary equivalentLangs = null;

	/**
	 * Built on first use. Maps language-country codes that have no file of their own to a listed
	 * code, e.g. "zh-hk" to "zh-traditional".
	 */
	static private NSDictionary<String,String> equivalentLangs() {
		if (equivalentLangs == null) {
			NSMutableDictionary<String, String> equiv =
				new NSMutableDictionary<String, String>();
			equiv.setObjectForKey("zh-traditional", "zh-tw");
			equiv.setObjectForKey("zh-traditional", "zh-hk");
			equiv.setObjectForKey("zh-traditional", "zh-mo");
			equivalentLangs = equiv;
		}
		return equivalentLangs;
	}

	/**
	 * A code with no listed equivalent is returned unchanged.
	 */
	static private String equivalentLang(String langCode) {
		String altLang = equivalentLangs().objectForKey(langCode);
		return (altLang != null) ? altLang : langCode;
	}

	public MDSDateSelection(WOContext context) {
		super(context);
	}

	/**
	 * The element ID is stored so that inputFieldName() gives the same name during request
	 * handling as during rendering.
	 */
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		_elementId = aContext.elementID();
		 LocalizationUtils.getLocaleFromRequest(aContext.request());
		super.takeValuesFromRequest(aRequest, aContext);
	}

	/**
	 * Uses inputFieldName(), so _elementId must already be set.
	 */
	public String scriptCode() {
		return "window.addEvent('domready', function() { new Calendar({ "
			+ inputFieldName() + ": 'd/m/Y' }); });";
	}

	/**
	 * Adds a reference to a CSS stylesheet to the HEAD of the HTML response,
	 * using framework and filename to compute the reference path.
	 * 
	 * For Ajax requests with er.extensions.loadOnDemand set (the default),
	 * an inline style block with an @import is used as the fallback tag.
	 * 
	 * @param aResponse the completing response
	 * @param aContext the context for this component
	 */
	public void _addAjaxSafeStylesheetResourceInHead(WOResponse aResponse, WOContext aContext,
			String framework, String filename) {
		String fallbackStartTag, fallbackEndTag;
		if ((ERXAjaxApplication.isAjaxRequest(aContext.request()))
				&& (ERXProperties.booleanForKeyWithDefault("er.extensions.loadOnDemand", true))
		) {
			fallbackStartTag = "<style type=\"text/css\"> @import url(";
			fallbackEndTag = "); </style>";
		} else {
			fallbackStartTag = null; fallbackEndTag = null;
		}
		ERXResponseRewriter.addResourceInHead(aResponse, aContext,
				framework, filename,
				"<link rel=\"stylesheet\" type=\"text/css\" href=\"", "\"/>",
				fallbackStartTag, fallbackEndTag,
				ERXResponseRewriter.TagMissingBehavior.Inline);
	}

	/**
	 * Adds the calendar stylesheet and scripts to the HEAD, including the
	 * language file best matching the request locales, and sets the index
	 * of the first day of the week for the request locale.
	 */
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Clears the cached pattern so that each render picks up the current dateFormatter
		// binding.
		_convertedPattern = null;
		// Only in edit mode is the element ID taken at render time. A null or false editMode keeps
		// the earlier ID.
		if ((new Boolean(true)).equals((Boolean)valueForBinding("editMode"))) {
			_elementId = aContext.elementID();
		}

		// Insert includes to set up DHTML calendar if not already done.
		AjaxUtils.addStylesheetResourceInHead(aContext, aResponse,
			"/helpdesk/calendar2/calendar-metal.css");
		AjaxUtils.addScriptResourceInHead(aContext, aResponse,
			"/helpdesk/calendar2/calendar.js");

		String langCode = null;
		boolean foundSupportedLang = false;
		NSArray<ULocale> locales = LocalizationUtils.getLocalesFromRequest(aContext.request());
		// Tries the request locales in order: first "lang-country" after mapping, then the
		// language alone. For example, "pt_BR" gives "pt-br", which is not listed, so it falls
		// back to "pt". Locales with a null language are skipped.
		for (ULocale aLocale : locales) {
			langCode = aLocale.getLanguage();
			if (langCode == null)
				continue;
			String countryCode = aLocale.getCountry();
			if (!MDSUtils.isEmptyOrNullString(countryCode)) {
				langCode += "-" + countryCode.toLowerCase();
			}
			langCode = equivalentLang(langCode);
			if (supportedLangs.containsObject(langCode)) {
				foundSupportedLang = true;
				break;
			}
			if (langCode.indexOf('-') != -1) {
				langCode = langCode.substring(0, langCode.indexOf('-'));
			}
			langCode = equivalentLang(langCode);
			if (supportedLangs.containsObject(langCode)) {
				foundSupportedLang = true;
				break;
			}
		}
		// Also covers an empty locale list. In that case the "en" file is used.
		if (!foundSupportedLang) {
			langCode = "en"; // default if none found
		}

		// Get the first day of the week:
		ULocale aLocale = LocalizationUtils.getLocaleFromRequest(aContext.request());
		// ICU numbers days from 1 (Sunday) to 7. Subtracting 1 gives a 0-based index, e.g. Monday
		// 2 becomes 1.
		firstDayOfWeekIdx = new GregorianCalendar(aLocale).getFirstDayOfWeek() - 1;

		// The script tag is written out here so that a charset can be
		// specified.
		ERXResponseRewriter.addResourceInHead(aResponse, aContext,
					null, // in the application package.
					"/helpdesk/calendar2/lang/calendar-" + langCode + ".js",
					"<script src=\"", "\" charset=\"utf-8\"></script>");
		AjaxUtils.addScriptResourceInHead(aContext, aResponse,
			"/helpdesk/calendar2/calendar-setup.js");
		super.appendToResponse(aResponse, aContext);
	}	
	
	/**
	 * Dots become underscores, e.g. "0.3.1" gives "date_0_3_1", so the name works as an unquoted
	 * key in scriptCode(). _elementId must be set first.
	 */
	public String inputFieldName() {
		return "date_" + _elementId.replace('.', '_');
	}
	
	public String inputFieldId() {
		String id = stringValueForBinding("id");
		if (id == null) {
			id = inputFieldName();
		}
		return id;
	}
	
	public String popupIconName() {
		return "date_icon_" + _elementId.replace('.', '_');
	}

	private String _convertedPattern = null;

	/**
	 * @return The 'toStrftimeFormat(...)' conversion of the date pattern of
	 * the 'dateFormatter' binding.
	 */
	public String dateFormatterStrftimeConvertedFormat() {
		// Computed once per render. Throws when the dateFormatter binding is missing.
		if (_convertedPattern == null) {
			
			NSTimestampFormatter formatter =
				(NSTimestampFormatter)valueForBinding("dateFormatter");
			if (formatter == null)
				throw new RuntimeException("INTERNAL ERROR: No 'dateFormatter' "
					+ "binding provided for MDSDateSelection component.");
				
			_convertedPattern =
				SimpleDateFormatToStrftimeConverter.toStrftimeFormat(
						formatter.pattern());
			_logger.debug("dateFormatterStrftimeConvertedFormat = "
				+ _convertedPattern);
		}
		return _convertedPattern;
	}

	public Number firstDayOfWeekIdx;
}
