/*
 * Lets a page pick a country-level locale from a sorted list and writes the choice back to the
 * "locale" binding. Rendering records the edit-mode binding and looks up the descriptor that
 * matches the bound locale; a locale with no country is first expanded to a country via its
 * language. On the next request, once the superclass has taken form values, the selected
 * descriptor's locale is pushed to the binding, but only if edit mode was on at render. The
 * descriptor list is built once per JVM from ICU's available locales, grouped by country and named
 * in each locale's own language, with a translation into the default locale when it differs. A
 * standalone main prints currency formatting for every available locale.
 */
package com.bravelin.whd.ui;

import com.ibm.icu.text.DecimalFormat;
import com.ibm.icu.text.NumberFormat;
import com.ibm.icu.util.ULocale;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.LocaleUtils;
import org.apache.log4j.Logger;

public class LocaleSelection extends WOComponent {

    // ********************************************************************
    // * <span> Class Specifics </span>
    // ********************************************************************

    public static class LocaleDescriptor {
        /**
         * Label shown in the list; also the sort key and map key used to build the descriptor
         * list.
         */
        public String name;
        public ULocale locale;

        public LocaleDescriptor(String name, ULocale locale) {
            this.name = name;
            this.locale = locale;
        }

        public String displayName() {
            return name;
        }

        /**
         * Built lazily by localeDescriptors() and then shared by all components.
         */
        private static NSArray<LocaleDescriptor> localeDescriptors = null;

        /**
         * Linear search by ULocale equality; returns null when no descriptor has that exact
         * locale, for example a language-only locale that locale() could not expand to a country.
         */
        public static LocaleDescriptor localeDescriptorForLocale(ULocale locale) {
            LocaleDescriptor localeDescriptor = null;

            for (LocaleDescriptor aDescriptor : LocaleDescriptor.localeDescriptors()) {
                if (aDescriptor.locale.equals(locale)) {
                    localeDescriptor = aDescriptor;
                    break;
                }
            }

            return localeDescriptor;
        }

        /**
         * Descriptors are ordered by plain String comparison of their names; because names are map
         * keys, two locales producing the same name leave only one descriptor.
         */
        public static NSArray<LocaleDescriptor> localeDescriptors() {
            if (localeDescriptors == null) {
                NSMutableArray<LocaleDescriptor> descriptors = new NSMutableArray<LocaleDescriptor>();
                HashMap<String, ULocale> localeMap = getLocaleMap();
                ArrayList<String> sortedCountriesList = new ArrayList<String>(localeMap.keySet());
                Collections.sort(sortedCountriesList);

                for (String displayCountry : sortedCountriesList) {
                    descriptors.add(new LocaleDescriptor(displayCountry, localeMap.get(displayCountry)));
                }
                localeDescriptors = descriptors;
            }
            return localeDescriptors;
        }

        /**
         * getLocaleMap builds a Map where the key is the regional name and the value is the ULocale that produces the name. The way a name is generated depends on how
         * many languages exist for that region.
         */
        private static HashMap<String, ULocale> getLocaleMap() {
            // Locales without a country are skipped; the rest are grouped by country, then by
            // language, and a later locale with the same country and language replaces the earlier
            // one.
            ULocale locales[] = ULocale.getAvailableLocales();

            _logger.debug("Default locale: " + ULocale.getDefault().getName() + " " + ULocale.getDefault().getDisplayName());

            HashMap<String, HashMap<String, ULocale>> map = new HashMap<String, HashMap<String, ULocale>>();
            for (int i = 0; i < locales.length; i++) {
                if ("".equals(locales[i].getCountry())) {
                    continue;
                }
                HashMap<String, ULocale> hm = map.get(locales[i].getCountry());
                if (hm == null) {
                    hm = new HashMap<String, ULocale>();
                    map.put(locales[i].getCountry(), hm);
                }
                hm.put(locales[i].getLanguage(), locales[i]);
            }

            HashMap<String, ULocale> localeMap = new HashMap<String, ULocale>();
            for (String country : map.keySet()) {
                HashMap<String, ULocale> languages = map.get(country);
                // The language is added to names only when a country has more than one language,
                // so a single-language country shows just its country name.
                boolean includeLanguageInName = languages.keySet().size() > 1;
                for (String language : languages.keySet()) {
                    ULocale locale = languages.get(language);
                    localeMap.put(displayNameForLocale(locale, includeLanguageInName), locale);
                }

            }
            return localeMap;
        }

        /*
         * Presumes language, country, and script are part of locale.
         */
        public static String displayNameForLocale(ULocale locale, boolean includeLanguage) {

            // Each name is rendered twice, in the locale's own language and in the default
            // locale's language, and the two are compared to decide whether a translation is
            // needed.
            String country = locale.getDisplayCountry(locale);
            String language = locale.getDisplayLanguage(locale);
            String script = locale.getDisplayScript(locale);
            String localCountry = locale.getDisplayCountry(ULocale.getDefault());
            String localLanguage = locale.getDisplayLanguage(ULocale.getDefault());
            String localScript = locale.getDisplayScript(ULocale.getDefault());
            String displayName = country;
            String translation = "";

            // The translation starts with the country as named in the default locale, but only if
            // it differs from the locale's own name.
            if (!country.equals(localCountry)) {
                translation = localCountry;
            }
            // When the language is included and differs, the default-locale language name is
            // appended after " - ", with any script name attached directly after it.
            if (includeLanguage && !language.equals(localLanguage)) {
                if (!MDSUtils.isEmptyOrNullString(translation)) {
                    translation += " - ";
                }
                translation += localLanguage;
                if (!MDSUtils.isEmptyOrNullString(localScript)) {
                    translation += localScript;
                }
            }
            // The result is "translation (own-language country name)", or just the own-language
            // country name when no translation was built.
            if (!MDSUtils.isEmptyOrNullString(translation)) {
                displayName = translation + " (" + displayName + ")";
            }
            return displayName;

        }
    }

    // ********************************************************************
    // Static Initializers
    // ********************************************************************
    private static Logger _logger;
    static {
        _logger = LoggerUtils.getLogger(LocaleSelection.class);
    }

    // ********************************************************************
    // * <span> Constructor(s) </span>
    // ********************************************************************

    public LocaleSelection(WOContext context) {
        super(context);
    }

    // ********************************************************************
    // * <span> Booleans </span>
    // ********************************************************************

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    // ********************************************************************
    // * <span> Handling Overrides </span>
    // ********************************************************************

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Edit mode and the matching descriptor are captured at render so that the following
        // takeValuesFromRequest works from the same state.
        isEditMode = isEditMode();
        selectedLocaleDescriptor = LocaleDescriptor.localeDescriptorForLocale(locale());
        super.appendToResponse(aResponse, aContext);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
        // The binding is only written in edit mode and when a descriptor is selected; a null
        // selection leaves the bound locale unchanged.
        if (isEditMode && selectedLocaleDescriptor != null) {
            _logger.debug("Setting '" + localeKey + "' binding to " + selectedLocaleDescriptor.locale);
            setValueForBinding(selectedLocaleDescriptor.locale, localeKey);
        }
    }

    // ********************************************************************
    // * <span> Public Generated Setters / Getters </span>
    // ********************************************************************

    public static String localeKey = "locale";
    public static String isEditModeKey = "isEditMode";

    public boolean isEditMode() {
        // Only a Boolean TRUE counts; a missing or non-Boolean binding means read-only.
        return Boolean.TRUE.equals(valueForBinding(isEditModeKey));
    }

    /**
     * Falls back to the default locale when unbound; a locale without a country is replaced by the
     * first country that commons-lang lists for its language, and is returned unchanged if none is
     * listed.
     */
    public ULocale locale() {
        ULocale value = (ULocale) valueForBinding(localeKey);
        if (value == null) {
            value = ULocale.getDefault();
        }
        // We only support entire countries, not individual locales
        String country = value.getCountry();
        if (MDSUtils.isEmptyOrNullString(country)) {
            List<Locale> countriesByLanguage = LocaleUtils.countriesByLanguage(value.getLanguage());
            if (countriesByLanguage.size() > 0) {
                value = new ULocale(countriesByLanguage.get(0).toString());
            }
        }
        return value;
    }

    public NSArray<LocaleDescriptor> localeDescriptors() {
        return LocaleDescriptor.localeDescriptors();
    }

    // ********************************************************************
    // * <span> WOComponent OID Bindings & Variables </span>
    // ********************************************************************

    /**
     * Public bindings used by the component.
     */
    public boolean isEditMode = false;

    /**
     * The selected locale and a temporary variable holding an individual item from the locale list.
     */
    public LocaleDescriptor selectedLocaleDescriptor;
    /**
     * Per-row variable used while iterating the descriptor list.
     */
    public LocaleDescriptor aLocaleDescriptor;

    /**
     * Prints, for each available locale, a sample amount formatted as currency and the localized
     * pattern.
     */
    public static void main(String[] args) {

        for (ULocale aLocale : ULocale.getAvailableLocales()) {
            NumberFormat numberFormat = NumberFormat.getCurrencyInstance(aLocale);
			DecimalFormat formatter = (DecimalFormat) numberFormat;
			String pattern = formatter.toLocalizedPattern();
            // Non-breaking spaces in the pattern are shown as underscores so they are visible in
            // the output.
            pattern = pattern.replaceAll("\\u00a0", "_");
			System.out.println(aLocale.getName() +  ": " + formatter.format(123456.789) + " -- " + pattern);
        }
    }
}
