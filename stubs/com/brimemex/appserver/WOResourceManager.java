/* Stand-in for WebObjects' WOResourceManager (com.brimemex.appserver), written for this project from its callers. */
package com.brimemex.appserver;

import com.brimemex.foundation.NSArray;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

/**
 * Finds the application's resources on the class path (src/main/resources): plain resources at its
 * root ("models/JDBCInfo.plist", "fonts/x.ttf"), web server resources under WebServerResources
 * ("helpdesk/css/x.css", served as /helpdesk/css/x.css; a framework's under WebServerResources/&lt;framework&gt;/,
 * "Ajax.framework" read as "Ajax"). A web server resource named in WebServerResources/webjars.properties
 * ("helpdesk/js/jquery.min.js = jquery/jquery.min.js") comes from that WebJar on the class path
 * (META-INF/resources/webjars/jquery/&lt;its version&gt;/jquery.min.js).
 */
public class WOResourceManager {
	public static final String WEB_SERVER_RESOURCES = "WebServerResources/";

	private ClassLoader _loader() {
		ClassLoader l = Thread.currentThread().getContextClassLoader();
		return l != null ? l : WOResourceManager.class.getClassLoader();
	}

	private static String _strip(String name) {
		return name.startsWith("/") ? name.substring(1) : name;
	}

	public URL pathURLForResourceNamed(String name, String framework, NSArray languages) {
		if (name == null)
			return null;
		String n = _strip(name);
		URL url = _loader().getResource(n);
		if (url == null)
			url = _loader().getResource("Resources/" + n);
		if (url == null)
			url = _loader().getResource(WEB_SERVER_RESOURCES + n);
		return url;
	}

	public InputStream inputStreamForResourceNamed(String name, String framework, NSArray languages) {
		URL url = pathURLForResourceNamed(name, framework, languages);
		try {
			return url == null ? null : url.openStream();
		} catch (IOException e) {
			return null;
		}
	}

	public byte[] bytesForResourceNamed(String name, String framework, NSArray languages) {
		try (InputStream in = inputStreamForResourceNamed(name, framework, languages)) {
			return in == null ? null : in.readAllBytes();
		} catch (IOException e) {
			return null;
		}
	}

	private Properties _properties(String name) {
		Properties p = new Properties();
		try (InputStream in = _loader().getResourceAsStream(name)) {
			if (in != null)
				p.load(in);
		} catch (IOException e) {
			// none
		}
		return p;
	}

	/** The web server resource of that name: a file under WebServerResources or a WebJar's file. */
	private URL _webServerResourceURL(String name) {
		URL url = _loader().getResource(WEB_SERVER_RESOURCES + name);
		String webJarFile = url == null ? _properties(WEB_SERVER_RESOURCES + "webjars.properties").getProperty(name) : null;
		if (webJarFile == null)
			return url;
		String webJar = webJarFile.substring(0, webJarFile.indexOf('/'));
		String version = _properties("META-INF/maven/org.webjars/" + webJar + "/pom.properties").getProperty("version");
		return _loader().getResource("META-INF/resources/webjars/" + webJar + "/" + version + webJarFile.substring(webJar.length()));
	}

	public byte[] _webServerResourceBytes(String name) {
		URL url = _webServerResourceURL(_strip(name));
		try (InputStream in = url == null ? null : url.openStream()) {
			return in == null ? null : in.readAllBytes();
		} catch (IOException e) {
			return null;
		}
	}

	/** The URL of a resource for a page: "/name" for a web server resource, the "wr" URL for another one, or null. */
	public String urlForResourceNamed(String name, String framework, NSArray languages, WORequest request) {
		if (name == null)
			return null;
		String n = _strip(name);
		if (framework != null)
			framework = framework.replaceFirst("\\.framework$", "");
		if (framework != null && !"app".equalsIgnoreCase(framework) && _webServerResourceURL(framework + "/" + n) != null)
			return webServerResourcesURL() + "/" + framework + "/" + n;
		if (_webServerResourceURL(n) != null)
			return webServerResourcesURL() + "/" + n;
		if (_loader().getResource(n) != null)
			return WOApplication.application().baseURL() + "/" + WOApplication.application().resourceRequestHandlerKey() + "/" + n;
		return null;
	}

	public String webServerResourcesURL() {
		return "";
	}

	public String contentTypeForResourceNamed(String name) {
		if (name == null)
			return null;
		String n = name.toLowerCase();
		if (n.endsWith(".css"))
			return "text/css";
		if (n.endsWith(".js"))
			return "text/javascript";
		if (n.endsWith(".html") || n.endsWith(".htm"))
			return "text/html";
		if (n.endsWith(".svg"))
			return "image/svg+xml";
		if (n.endsWith(".ico"))
			return "image/x-icon";
		if (n.endsWith(".json"))
			return "application/json";
		if (n.endsWith(".xls"))
			return "application/vnd.ms-excel";
		if (n.endsWith(".csv"))
			return "text/csv";
		if (n.endsWith(".woff"))
			return "font/woff";
		if (n.endsWith(".ttf"))
			return "font/ttf";
		String t = URLConnection.guessContentTypeFromName(n);
		return t != null ? t : "application/octet-stream";
	}
}
