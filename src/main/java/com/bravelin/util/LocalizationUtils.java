/*
 * Builds and caches per-locale translation dictionaries and works out which locales a web request
 * prefers. A dictionary is made by merging the Labels, CustomLabels and HelpMessages bundles, each
 * looked up first in the external label URLs and then on this class's own class loader, followed
 * by the HelpMessages bundle of every registered plugin class loader. Results live in static
 * caches that are filled on first use and never rebuilt. Locales come from a 'lang' form value and
 * the accept-language headers. Helpers expand {key} references and <varN> placeholders, and list
 * extra locales from Labels_xx files on disk.
 */
package com.bravelin.util;

import com.ibm.icu.util.ULocale;
import com.ibm.icu.util.UResourceBundle;
import com.bravelin.whd.AppProperties;
import com.brimemex.appserver.WOApplication;
import com.brimemex.appserver.WORequest;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.log4j.Logger;

public class LocalizationUtils {

	protected static Logger _logger = LoggerUtils.getLogger(LocalizationUtils.class);
	
	public static String HELP_MESSAGES_FILE_NAME = "HelpMessages";

	/**
	 * Dotted base names as ICU expects them; getResourceBundleForBaseNameAndLocale turns them into
	 * paths such as "labels/Labels.properties" only for log messages.
	 */
	public static String LABELS_BASE_NAME = "labels.Labels";
	public static String CUSTOM_LABELS_BASE_NAME = "labels.CustomLabels";
	public static String HELP_MESSAGES_BASE_NAME = "labels." + HELP_MESSAGES_FILE_NAME;

	// IMPORTANT: For _PLUGIN_ bundles, the resource files must be placed in the 'Resources' subfolder, not in 'Resources/labels'.
	public static String PLUGIN_HELP_MESSAGES_BASE_NAME = "Resources." + HELP_MESSAGES_FILE_NAME;

	/**
	 * Plugin class loaders, searched in insertion order for PLUGIN_HELP_MESSAGES_BASE_NAME; a
	 * loader must be registered before a locale's dictionary is first built, since cached
	 * dictionaries are not rebuilt.
	 */
	private static NSMutableArray<ClassLoader> _classLoaders = new NSMutableArray<ClassLoader>();
	public static void addToClassLoaders(ClassLoader classLoader)
	{
		if (!_classLoaders.containsObject(classLoader)) {
			_classLoaders.addObject(classLoader);
		}
	}
	
	/**
	 * Cache of built dictionaries keyed by ULocale.toString(), e.g. "en_US" or "fr".
	 */
	private static NSMutableDictionary<String, TranslationDictionary> _translationDictionaries = new NSMutableDictionary<String, TranslationDictionary>();
	
	public static NSDictionary<String, String> translationDictForRequest(WORequest aRequest)
	{
		return translationDictionaryForLocale(getLocaleFromRequest(aRequest)).dictWithSubstitutions();
	}
	
	public static TranslationDictionary translationDictionaryForRequest(WORequest aRequest)
	{
		return translationDictionaryForLocale(getLocaleFromRequest(aRequest));
	}
	
	/**
	 * Computed once from ULocale.getDefault() at first call; a later change of the default locale
	 * is not reflected.
	 */
	public static NSDictionary<String, String> _defaultTranslationDictionary = null;
	public static NSDictionary<String, String> defaultTranslationDictionary()
	{
		if (_defaultTranslationDictionary == null) {
			TranslationDictionary defaultTD = translationDictionaryForLocale(null);
			_defaultTranslationDictionary = defaultTD.dictWithSubstitutions();
		}
		return _defaultTranslationDictionary;
	}
	
	/**
	 * A null locale means the JVM default locale; on a cache miss the dictionary is built and
	 * stored, so later calls for the same locale return the same object.
	 */
	public static TranslationDictionary translationDictionaryForLocale(ULocale locale)
	{
		if (locale == null) {
			locale = ULocale.getDefault();
		}
		
		TranslationDictionary translationDictionary = _translationDictionaries.objectForKey(locale.toString());
		if (translationDictionary == null) {
			_logger.info("\tNo translation dictionary has been built for locale: " + locale + ".  Building . . .");
			
			translationDictionary = new TranslationDictionary(_buildTranslationDictionaryForLocale(locale));
			
			_logger.info("\tTranslation dictionary built successfully.");
			_translationDictionaries.setObjectForKey(translationDictionary, locale.toString());
		}
		return translationDictionary;
	}

	/**
	 * Returns null when neither the external URLs nor the application class loader has the bundle,
	 * because the fallback's MissingResourceException is caught by the outer handler.
	 */
	public static UResourceBundle getResourceBundleForBaseNameAndLocale(String baseName, ULocale locale)
	{
		UResourceBundle bundle = null;
		String resourceFriendlyName = baseName.replaceAll("\\.", "/") + ".properties";
		URL[] urls = AppProperties.urlsToSearchForLabels();
		try {
			_logger.info("Attempting to load '" + resourceFriendlyName + "' for locale '" + locale + "' from " + new NSArray<URL>(urls) + "...");
			// The null parent keeps the application classpath out of this first lookup, so only
			// the external label URLs are searched and bundled labels cannot shadow external ones.
			URLClassLoader externalLoader = new URLClassLoader(urls, null);
			try {
				// First try to load the labels from the external folder
				bundle = UResourceBundle.getBundleInstance(baseName, locale, externalLoader);
			}
			catch (MissingResourceException e) {
				// If no labels are available in the external labels dir, default to
				// the ones that are in the application's Contents/Resources dir
				_logger.info("Not found. Trying " + WOApplication.application().path() + File.separator + "Contents" + File.separator + "Resources...");
				// Fallback to the labels packaged with the application on this class's own loader.
				bundle = UResourceBundle.getBundleInstance(baseName, locale, LocalizationUtils.class.getClassLoader());
			}
			finally {
				try {
					// Runs after both the external lookup and the fallback, so the temporary
					// loader is closed on every path.
					externalLoader.close();
				} catch (IOException e) {
					_logger.warn("Unable to close class loader for " + new NSArray<URL>(urls) + ".", e);
				}
			}
			// Only mention the bundle locale in the log if it is set
			boolean isEmptyLocale = "".equals("" + bundle.getLocale());
			_logger.warn("Successfully loaded " + resourceFriendlyName + (isEmptyLocale ? "" : " for locale '" + bundle.getLocale() + "'") + ".");
		} catch (MissingResourceException e) {
			_logger.warn("No '" + resourceFriendlyName + "' found in " + new NSArray<URL>(urls) + ". (" + MDSUtils.beautifiedMessageForThrowable(e) + ")");
		} catch (Exception e) {
			_logger.error("Error while attempting to load resource file '" + resourceFriendlyName + "': " + MDSUtils.beautifiedMessageForThrowable(e), e);
		}
		return bundle;		
	}
	
	/**
	 * Order matters: each copy overwrites existing keys, so CustomLabels overrides Labels,
	 * HelpMessages overrides both, and plugin bundles override all of them, a later-registered
	 * plugin winning over an earlier one.
	 */
	private static NSMutableDictionary<String, String> _buildTranslationDictionaryForLocale(ULocale locale)
	{
		NSMutableDictionary<String, String> translationDict = new NSMutableDictionary<String, String>();
		
		String[] bundleBaseNames = new String[] {
			LABELS_BASE_NAME, CUSTOM_LABELS_BASE_NAME, HELP_MESSAGES_BASE_NAME
		};
		for (String bundleBaseName : bundleBaseNames) {
			UResourceBundle labelsBundle = getResourceBundleForBaseNameAndLocale(bundleBaseName, locale);
			if (labelsBundle != null) {
				_copyValuesFromResourceBundleIntoDict(labelsBundle, translationDict);
			}
		}
		
		Enumeration<ClassLoader> objEnum = _classLoaders.objectEnumerator();
		while (objEnum.hasMoreElements()) {
			ClassLoader classLoader = objEnum.nextElement();
			try {
				// A plugin without a HelpMessages bundle throws MissingResourceException, which is
				// swallowed below so the remaining plugins are still read.
				UResourceBundle pluginRes = UResourceBundle.getBundleInstance(PLUGIN_HELP_MESSAGES_BASE_NAME, locale, classLoader);
				String urlsString = null;
				URL[] urls = new URL[0];
				// Only URLClassLoader exposes its URLs; for other loaders the log line omits the
				// location.
				if (classLoader instanceof URLClassLoader) {
					urls = ((URLClassLoader)classLoader).getURLs();
					urlsString = new NSArray<URL>(urls).componentsJoinedByString(", ");
				}
				_logger.info("Successfully loaded " + PLUGIN_HELP_MESSAGES_BASE_NAME + " bundle" + (urls.length == 0 ? "" : " from  " + (urls.length == 1 ? "" : " one of the following: ") + urlsString));
				_copyValuesFromResourceBundleIntoDict(pluginRes, translationDict);
			} catch (MissingResourceException e) {
				// plugin has no help messages bundle
			}
		}
		
		return translationDict;
	}

	/**
	 * Accepts a null bundle; every key found replaces any value already stored under it in dict.
	 */
	private static void _copyValuesFromResourceBundleIntoDict(UResourceBundle res, NSMutableDictionary<String, String> dict)
	{
		if (res != null) {
			Enumeration<String> keysEnum = res.getKeys();
			while (keysEnum.hasMoreElements()) {
				String aKey = keysEnum.nextElement();
				String aValue = res.getString(aKey);
				dict.setObjectForKey(aValue, aKey);
			}
		}
	}
	
	/**
	 * Iterates over allKeys(), an array taken before the loop, so writing new values during the
	 * loop is done against that fixed list of keys.
	 */
	public static void substituteCurlyBracketsInDictWithValues(NSMutableDictionary<String, String> dict)
	{
		_logger.info("\tReplacing curly brackets in translation dictionary with actual values . . .");
		Enumeration<String> keysEnum = dict.allKeys().objectEnumerator();
		while (keysEnum.hasMoreElements()) {
			String aKey = keysEnum.nextElement();
			String aValue = dict.objectForKey(aKey);
			dict.setObjectForKey(substituteCurlyBracketsInStrWithValuesFromDict(aKey, aValue, dict), aKey);
		}
	}
	
	private static Pattern _curlyBracketsPattern = null;
	/**
	 * Repeatedly replaces the last {key} that has a closing brace, because the greedy leading ".*"
	 * backtracks from the end; e.g. with x="X" and y="{x}!", "{y}" becomes "{x}!" and then "X!".
	 * Unknown keys are removed and logged, and a value with a '{' but no later '}' is returned as
	 * substituted so far.
	 */
	public static String substituteCurlyBracketsInStrWithValuesFromDict(String aKey, String aStr, NSDictionary<String, String> dict)
	{
		if (_curlyBracketsPattern == null) {
			_curlyBracketsPattern = Pattern.compile("(?s).*\\{(.*?)\\}.*$");
		}
		String str = aStr;
		int loopCount = 0;
		while (str.indexOf("{") >= 0) {
			// A cycle such as a="{b}", b="{a}" would loop forever; after 1000 rounds it is
			// reported and thrown instead.
			if (++loopCount > 1000) {
				String msg = "ERROR: Cyclic dependency in label " + aKey + ": " + aStr;
				_logger.error(msg);
				throw new RuntimeException(msg);
			}
			Matcher matcher = _curlyBracketsPattern.matcher(str);
			if (matcher.matches()) {
				String key = matcher.group(1);
				String value = dict.objectForKey(key);
				if (value != null) {
					// quoteReplacement keeps '$' and '\' in the value literal in the result.
					str = str.replaceAll("\\{" + key + "\\}", Matcher.quoteReplacement(value));
				} else {
					_logger.error("\t\tNo replacement for {" + key + "} in dictionary value: " + str);
					str = str.replaceAll("\\{" + key + "\\}", "");
				}
			} else {
				_logger.error("\t\tNo closing bracket in dictionary value: " + str);
				break;
			}
		}
		return str;
	}

	/**
	 * Lowercases the language and uppercases everything after the first separator: "en-us" becomes
	 * "en_US", "zh-hant-tw" becomes "zh_HANT_TW"; "fr" and null are returned unchanged.
	 */
	public static String formattedLocaleStringFromAcceptedLanguageCode(String new_loc)
	{
		if (new_loc != null) {
			new_loc = new_loc.replace('-', '_');
			int sepIdx = new_loc.indexOf('_');
			if (sepIdx != -1) {
				new_loc = new_loc.substring(0, sepIdx).toLowerCase() + new_loc.substring(sepIdx).toUpperCase();
			}
		}
		return new_loc;
	}

	/**
	 * One accept-language entry: a non-blank code with an optional ";q=value"; since matches() is
	 * used, an entry that still contains whitespace does not match and is dropped.
	 */
	private static Pattern acceptLanguageParamPattern = Pattern.compile("(\\S+?)(?:;q=(\\S+))?");
	/**
	 * The fields are public and named "qualityFactor" and "position" because the sort orderings
	 * below refer to them by those key strings; renaming a field breaks the sort.
	 */
	public static class AcceptedLanguageParam {
		public float qualityFactor;
		public String langCode;
		public int position;
		public AcceptedLanguageParam(String langCode, float qualityFactor, int position)
		{
			this.langCode = langCode;
			this.qualityFactor = qualityFactor;
			this.position = position;
		}
	}

	/*
	 * Builds the list of locales acceptable to the client, in order of preference.
	 * A 'lang' form value, if present, comes first. Then the accept-language headers are parsed.
	 * Such a header looks something like:
	 * accept-language=en-us,en;q=0.5
	 * The languages the client accepts are separated by ',' and each may carry a quality factor 'q'
	 * (1.0 when missing or not a number). Languages with a quality factor of 0 are skipped, the
	 * rest are sorted by descending quality factor and then by their position in the header.
	 * If no locale could be determined, the default locale is returned.
	 */
	public static NSArray<ULocale> getLocalesFromRequest(WORequest aRequest)
	{
		NSMutableArray<ULocale> locales = new NSMutableArray<ULocale>();
		if (aRequest != null) {
			// 1. First check for the 'lang' query parameter
			String lang = aRequest.stringFormValueForKey("lang");
			if (lang != null) {
				locales.addObject(localeFromLocaleString(formattedLocaleStringFromAcceptedLanguageCode(lang)));
			}
			// 2. then check for any accept-language headers
			NSMutableArray<AcceptedLanguageParam> acceptedLanguageParams = new NSMutableArray<AcceptedLanguageParam>();
			// Example: "en-us,en;q=0.5,fr;q=0" yields en_US (q 1.0, position 1) and en (q 0.5,
			// position 2); fr is dropped.
			NSMutableArray<?> acceptLanguageHeaders = (NSMutableArray)aRequest.headers().objectForKey("accept-language");
			if (acceptLanguageHeaders != null && acceptLanguageHeaders.count() > 0) {
				// the user agent can send multiple accept-language headers
				for (Object aLanguageHeaderObject : acceptLanguageHeaders) {
					String aLanguageHeader = aLanguageHeaderObject.toString();
					if (aLanguageHeader == null) {
						continue;
					}
					// Positions count matched entries within one header and restart at 1 for each
					// header.
					int paramCount = 0;
					for (String aParam : MDSUtils.parseValuesFromDelimitedString(aLanguageHeader, ",")) {
						Matcher matcher = acceptLanguageParamPattern.matcher(aParam);
						if (matcher.matches()) {
							paramCount++;
							String aLanguageCode = matcher.group(1);
							String qualityFactorStr = matcher.group(2);
							Float qualityFactor = Float.valueOf(1f);
							if (qualityFactorStr != null) {
								try {
									qualityFactor = Float.parseFloat(qualityFactorStr);
								} catch (NumberFormatException e) {
									// keep the default quality factor
								}
							}
							// Entries with a quality factor of zero or below are skipped.
							if (qualityFactor.floatValue() > 0) {
								acceptedLanguageParams.addObject(new AcceptedLanguageParam(aLanguageCode, qualityFactor.floatValue(), paramCount));
							}
						}
					}
				}
			}
			if (acceptedLanguageParams.count() > 0) {
				// sort by quality factor
				EOSortOrdering.sortArrayUsingKeyOrderArray(
					acceptedLanguageParams,
					new NSArray<EOSortOrdering>(
						new EOSortOrdering[] {
							new EOSortOrdering("qualityFactor", EOSortOrdering.CompareDescending), // note the descending order
							new EOSortOrdering("position", EOSortOrdering.CompareAscending)
						}
					)
				);
				for (AcceptedLanguageParam aParam : acceptedLanguageParams) {
					locales.addObject(localeFromLocaleString(formattedLocaleStringFromAcceptedLanguageCode(aParam.langCode)));
				}
			}
		}
		// Guarantees a non-empty result, which getLocaleFromRequest relies on.
		if (locales.count() == 0) {
			locales.addObject(ULocale.getDefault());
		}
		return locales;
	}

	public static ULocale getLocaleFromRequest(WORequest aRequest)
	{
		return getLocalesFromRequest(aRequest).objectAtIndex(0);
	}

    /**
     * Splits at the first underscore: "en_US" gives language "en" and country "US", "en" gives an
     * empty country, and "zh_HANT_TW" gives country "HANT_TW"; localeString must not be null.
     */
    public static ULocale localeFromLocaleString(String localeString)
    {
    	String language = new String();
    	String country = new String();
      
    	int index = localeString.indexOf("_");
    	// we have a _ so we must have both a language and a country
    	if (index >= 0) {
    		language = localeString.substring(0, index);
    		country = localeString.substring(index + 1);
    	} else {
    		// otherwise we only have a language.. the rest will be empty strings
    		language = localeString;
    	}
    	return new ULocale(language, country);
    }

    /**
     * Replaces every <varN> tag for the given number, case-insensitively and allowing spaces
     * inside the brackets, e.g. replaceVar("Hi <var1>", 1, "Bob") gives "Hi Bob"; "<var10>" is
     * untouched for number 1, and a null replacement becomes the text "null".
     */
    public static String replaceVar(String str, int number, Object replacement)
    {
		if (str == null) {
			return null;
		}
    	// replaceAll treats '$' and '\' in the replacement specially, hence the escaping.
    	String replacementStr = MDSUtils.stringEscapedForRegEx("" + replacement);
    	return str.replaceAll("(?s)(?i)<\\s*var" + number + "\\s*>", replacementStr);
    }
    
    private static NSArray<ULocale> _alternateLocalesAmongResourceBundles;
    /**
     * Cached after the first call; hosted installations and a failed folder lookup both leave the
     * list empty.
     */
    public static NSArray<ULocale> alternateLocalesAmongResourceBundles()
    {
    	if (_alternateLocalesAmongResourceBundles == null) {
    		_alternateLocalesAmongResourceBundles = new NSMutableArray<ULocale>();
    		if (!AppProperties.isHosted()) {
    			NSArray<File> labelsDirs = null;
    			try {
    				labelsDirs = AppProperties.whdLabelsFolders();
    			} catch (IOException e) {
    				_logger.error("Unable to find Lables dir. Using only the default locale...", e);
    			}
    			if (!MDSUtils.isEmptyOrNullArray(labelsDirs)) {
    				for (File labelsDir : labelsDirs) {
    					labelsDir.getAbsolutePath();
    					if (labelsDir.isDirectory()) {
    						@SuppressWarnings("unchecked")
    						Collection<File> resourceBundleFiles = FileUtils.listFiles(labelsDir, FileFilterUtils.trueFileFilter(), null);
    						// Accepts names such as "Labels_fr.properties" or
    						// "CustomLabels_pt_BR.properties"; group 1 is the locale id.
    						Pattern pattern = Pattern.compile(".*?Labels_([a-z]{2}(?:_[A-Z]{2})?)\\.properties");
    						for (File resourceBundleFile : resourceBundleFiles) {
    							Matcher m = pattern.matcher(resourceBundleFile.getName());
    							if (m.matches()) {
    								String localeId = m.group(1);
    								_alternateLocalesAmongResourceBundles.add(new ULocale(localeId));
    							}
    						}
    					}
    				}
    			}
    		}
    	}
    	return _alternateLocalesAmongResourceBundles;
    }
    
    private static NSArray<NSDictionary<String, String>> _allTranslationDictionaries;
    /**
     * The default-locale dictionary comes first, then one per alternate locale in discovery order;
     * built once and cached.
     */
    public static NSArray<NSDictionary<String, String>> allTranslationDictionaries()
    {
    	if (_allTranslationDictionaries == null) {
    		_allTranslationDictionaries = new NSMutableArray<NSDictionary<String, String>>();
    		_allTranslationDictionaries.add(defaultTranslationDictionary());
        	NSArray<ULocale> alternateLocales = alternateLocalesAmongResourceBundles();
        	
        	for (ULocale locale : alternateLocales) {
        		_allTranslationDictionaries.add(translationDictionaryForLocale(locale).dictWithSubstitutions());
        	}
    	}
    	return _allTranslationDictionaries;
    }
    
}
