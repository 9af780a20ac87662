/* Stand-in for Project Wonder's ERXLocalizer (er.extensions.localization), written for this project from its callers. */
package er.extensions.localization;

import java.util.Locale;

/** The language of a session and its locale. */
public class ERXLocalizer {
	private final String _language;
	private final Locale _locale;

	/**
	 * @param language the language name as WebObjects gives it (e.g. "English", "German")
	 * @param locale the locale, or null to take the language's own
	 */
	public ERXLocalizer(String language, Locale locale) {
		_language = language == null ? "English" : language;
		_locale = locale != null ? locale : localeForLanguage(_language);
	}

	/** The locale of a language name ("German" gives de); English for an unknown name. */
	public static Locale localeForLanguage(String language) {
		for (String code : Locale.getISOLanguages()) {
			if (new Locale(code).getDisplayLanguage(Locale.ENGLISH).equalsIgnoreCase(language)) {
				return new Locale(code);
			}
		}
		return Locale.ENGLISH;
	}

	public String language() {
		return _language;
	}

	public Locale locale() {
		return _locale;
	}
}
