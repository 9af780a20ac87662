/* Stand-in for Project Wonder's ERXSession (er.extensions.appserver), written for this project from its callers. */
package er.extensions.appserver;

import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOSession;
import com.brimemex.foundation.NSArray;

import er.extensions.localization.ERXLocalizer;

import java.util.Locale;

/** The base class of the application's sessions. */
public class ERXSession extends WOSession {
	private static final long serialVersionUID = 1L;

	private ERXBrowser _browser;

	public ERXSession() {
		super();
	}

	/**
	 * The localizer of the session's first language; its locale keeps the country of the
	 * request's matching Accept-Language entry (e.g. en-GB), when there is one.
	 */
	public ERXLocalizer localizer() {
		NSArray<?> languages = languages();
		String language = languages == null || languages.count() == 0 ? "English" : String.valueOf(languages.objectAtIndex(0));
		Locale base = ERXLocalizer.localeForLanguage(language);
		Locale locale = null;
		WOContext context = context();
		String header = context == null || context.request() == null ? null : context.request().headerForKey("accept-language");
		if (header != null) {
			for (String part : header.split(",")) {
				String tag = part.trim();
				if (tag.indexOf(';') >= 0) {
					tag = tag.substring(0, tag.indexOf(';'));
				}
				Locale candidate = Locale.forLanguageTag(tag.trim());
				if (candidate.getLanguage().equals(base.getLanguage())) {
					locale = candidate;
					break;
				}
			}
		}
		return new ERXLocalizer(language, locale);
	}

	/** The browser of the current request (from its User-Agent). */
	public ERXBrowser browser() {
		WOContext context = context();
		if (context != null && context.request() != null) {
			_browser = ERXBrowserFactory.factory().browserMatchingRequest(context.request());
		}
		else if (_browser == null) {
			_browser = ERXBrowserFactory.factory().browserForUserAgent(null);
		}
		return _browser;
	}
}
