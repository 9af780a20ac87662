/* Stand-in for Project Wonder's ERXBrowserFactory (er.extensions.appserver), written for this project from its callers. */
package er.extensions.appserver;

import com.brimemex.appserver.WORequest;

import er.extensions.foundation.ERXProperties;

/**
 * Makes {@link ERXBrowser}s from User-Agent strings. The factory in use is the one set with
 * {@link #setFactory}, else an instance of the class named by the setting
 * <code>er.extensions.ERXBrowserFactory.FactoryClassName</code>, else this class.
 */
public class ERXBrowserFactory {
	private static ERXBrowserFactory _factory;

	public static synchronized ERXBrowserFactory factory() {
		if (_factory == null) {
			String className = ERXProperties.stringForKey("er.extensions.ERXBrowserFactory.FactoryClassName");
			ERXBrowserFactory factory = null;
			if (className != null) {
				try {
					factory = (ERXBrowserFactory) Class.forName(className).getDeclaredConstructor().newInstance();
				}
				catch (Exception e) {
					throw new IllegalStateException("Cannot make browser factory " + className + ": " + e, e);
				}
			}
			_factory = factory == null ? new ERXBrowserFactory() : factory;
		}
		return _factory;
	}

	public static synchronized void setFactory(ERXBrowserFactory factory) {
		_factory = factory;
	}

	public ERXBrowser browserMatchingRequest(WORequest request) {
		return browserForUserAgent(request == null ? null : request.headerForKey("user-agent"));
	}

	public ERXBrowser browserForUserAgent(String userAgent) {
		String ua = userAgent == null ? "" : userAgent;
		return new ERXBrowser(userAgent, parseBrowserName(ua), parsePlatform(ua));
	}

	/** The browser named by the User-Agent. */
	public String parseBrowserName(String ua) {
		if (ua.indexOf("Opera") > -1 || ua.indexOf("OPR/") > -1) {
			return ERXBrowser.OPERA;
		}
		if (ua.indexOf("MSIE") > -1 || ua.indexOf("Trident/") > -1) {
			return ERXBrowser.IE;
		}
		if (ua.indexOf("Firefox") > -1) {
			return ERXBrowser.FIREFOX;
		}
		if (ua.indexOf("Chrome") > -1 || ua.indexOf("CriOS") > -1) {
			return ERXBrowser.CHROME;
		}
		if (ua.indexOf("Safari") > -1 || ua.indexOf("AppleWebKit") > -1) {
			return ERXBrowser.SAFARI;
		}
		return ERXBrowser.UNKNOWN;
	}

	/** The platform named by the User-Agent: iPhone, Windows, MacOSX, Linux or "Unknown Platform". */
	public String parsePlatform(String ua) {
		if (ua.indexOf("iPhone") > -1 || ua.indexOf("iPod") > -1 || ua.indexOf("iPad") > -1) {
			return "iPhone";
		}
		if (ua.indexOf("Win") > -1) {
			return "Windows";
		}
		if (ua.indexOf("Mac") > -1) {
			return "MacOSX";
		}
		if (ua.indexOf("Linux") > -1 || ua.indexOf("X11") > -1) {
			return "Linux";
		}
		return "Unknown Platform";
	}
}
