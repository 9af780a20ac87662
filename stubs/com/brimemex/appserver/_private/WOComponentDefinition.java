/* Stand-in for WebObjects' WOComponentDefinition (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOElement;
import com.brimemex.foundation.NSArray;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * The template of a component, read once from &lt;Name&gt;.wo/&lt;Name&gt;.html and &lt;Name&gt;.wod on
 * the class path (at its root or beside the component's class) and shared by all its instances.
 */
public class WOComponentDefinition {
	private static final Logger _logger = Logger.getLogger(WOComponentDefinition.class);
	private static final ConcurrentHashMap<String, Object> _definitions = new ConcurrentHashMap<String, Object>();
	private static final Object NONE = new Object();
	private static final java.util.Set<String> _warned = ConcurrentHashMap.newKeySet();

	private final String _name;
	private final URL _path;
	private WOElement _template;
	private boolean _templateRead;

	/**
	 * In this stub the base URL, framework name and languages are ignored and only the class path
	 * is searched, whereas the library's definition uses the languages to pick a localized
	 * template.
	 */
	public WOComponentDefinition(String name, URL path, String baseURL, String frameworkName, NSArray languages) {
		_name = name;
		_path = path;
	}

	public String name() { return _name; }
	public URL pathURL() { return _path; }

	public static WOComponentDefinition definitionForComponent(WOComponent component) {
		WOComponentDefinition d = _definition(component.name(), component.getClass());
		if (d == null && _warned.add(component.name()))
			_logger.warn("No template " + component.name() + ".wo/" + component.name() + ".html on the class path for " + component.getClass().getName());
		return d;
	}

	public static WOComponentDefinition definitionForName(String name) {
		return _definition(name, null);
	}

	/** True when a template of that name is on the class path. */
	public static boolean hasTemplateNamed(String name) {
		return _definition(name, null) != null;
	}

	private static WOComponentDefinition _definition(String name, Class componentClass) {
		String key = componentClass == null ? name : componentClass.getName() + "#" + name;
		Object d = _definitions.get(key);
		if (d == null) {
			URL html = _find(name, componentClass, ".html");
			d = html == null ? NONE : new WOComponentDefinition(name, html, null, null, null);
			_definitions.put(key, d);
		}
		return d == NONE ? null : (WOComponentDefinition) d;
	}

	private static URL _find(String name, Class componentClass, String extension) {
		String file = name + ".wo/" + name + extension;
		ClassLoader loader = componentClass != null && componentClass.getClassLoader() != null ? componentClass.getClassLoader()
				: Thread.currentThread().getContextClassLoader();
		if (loader == null)
			loader = WOComponentDefinition.class.getClassLoader();
		URL url = loader.getResource(file);
		if (url == null && componentClass != null)
			url = componentClass.getResource(file);
		if (url == null && componentClass != null && componentClass.getPackage() != null)
			url = loader.getResource(componentClass.getPackage().getName().replace('.', '/') + "/" + file);
		return url;
	}

	private static String _read(URL url) {
		if (url == null)
			return "";
		try (InputStream in = url.openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read " + url + ": " + e, e);
		}
	}

	public synchronized WOElement template() {
		if (!_templateRead) {
			String html = _read(_path);
			String s = _path.toString();
			URL wod = null;
			try {
				wod = new URL(s.substring(0, s.length() - ".html".length()) + ".wod");
				wod.openStream().close();
			} catch (Exception e) {
				wod = null;
			}
			_template = WOTemplateParser.parse(html, _read(wod), null, _name);
			_templateRead = true;
		}
		return _template;
	}

	public String toString() {
		return "<WOComponentDefinition " + _name + " " + _path + ">";
	}
}
