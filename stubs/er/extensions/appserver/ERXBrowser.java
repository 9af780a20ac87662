/* Stand-in for Project Wonder's ERXBrowser (er.extensions.appserver), written for this project from its callers. */
package er.extensions.appserver;

/** What a request's User-Agent says about the browser; made by {@link ERXBrowserFactory}. */
public class ERXBrowser {
	public static final String SAFARI = "Safari";
	public static final String CHROME = "Chrome";
	public static final String FIREFOX = "Firefox";
	public static final String IE = "IE";
	public static final String OPERA = "Opera";
	public static final String UNKNOWN = "Unknown";

	private final String _userAgent;
	private final String _browserName;
	private final String _platform;

	public ERXBrowser(String userAgent, String browserName, String platform) {
		_userAgent = userAgent;
		_browserName = browserName;
		_platform = platform;
	}

	public String userAgent() {
		return _userAgent;
	}

	/** One of SAFARI, CHROME, FIREFOX, IE, OPERA, UNKNOWN. */
	public String browserName() {
		return _browserName;
	}

	public String platform() {
		return _platform;
	}

	public boolean isSafari() {
		return SAFARI.equals(_browserName);
	}
}
