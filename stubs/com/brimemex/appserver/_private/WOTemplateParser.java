/* Stand-in for WebObjects' template parser (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOApplication;
import com.brimemex.appserver.WOAssociation;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WODynamicElement;
import com.brimemex.appserver.WOElement;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a template into elements. The HTML marks elements with
 * &lt;webobject name="X"&gt;...&lt;/webobject&gt; (X declared in the .wod as
 * <code>X: WOString { value = someKey; escapeHTML = false; }</code>) or inline with
 * &lt;wo:WOString value="$someKey" escapeHTML="false"/&gt; ("$" marks a key path). Values in the .wod
 * are quoted strings, numbers, YES/NO/true/false/nil, or key paths ("^name" for a binding of the
 * component).
 */
public class WOTemplateParser {
	private static final String[] PACKAGES = { "com.brimemex.appserver._private.", "com.brimemex.woextensions.", "er.ajax.",
			"er.extensions.components.", "er.extensions.components._private.", "er.extensions.appserver." };
	private static final Map<String, Class> _classCache = new HashMap<String, Class>();
	/** Short lower-case names for inline tags (&lt;wo:if condition="$x"&gt;). */
	private static final Map<String, String> _aliases = new HashMap<String, String>();
	static {
		String[][] a = { { "str", "WOString" }, { "string", "WOString" }, { "if", "WOConditional" }, { "conditional", "WOConditional" },
				{ "loop", "WORepetition" }, { "repetition", "WORepetition" }, { "link", "WOHyperlink" }, { "hyperlink", "WOHyperlink" },
				{ "form", "WOForm" }, { "textfield", "WOTextField" }, { "text", "WOText" }, { "password", "WOPasswordField" },
				{ "hidden", "WOHiddenField" }, { "checkbox", "WOCheckBox" }, { "radio", "WORadioButton" }, { "popup", "WOPopUpButton" },
				{ "browser", "WOBrowser" }, { "submit", "WOSubmitButton" }, { "imagebutton", "WOImageButton" }, { "img", "WOImage" },
				{ "image", "WOImage" }, { "activeimage", "WOActiveImage" }, { "content", "WOComponentContent" },
				{ "switch", "WOSwitchComponent" }, { "container", "WOGenericContainer" }, { "genericcontainer", "WOGenericContainer" },
				{ "element", "WOGenericElement" }, { "upload", "WOFileUpload" }, { "resourceurl", "WOResourceURL" },
				{ "actionurl", "WOActionURL" }, { "script", "WOJavaScript" }, { "javascript", "WOJavaScript" } };
		for (String[] e : a)
			_aliases.put(e[0], e[1]);
	}
	private static final Pattern TAG = Pattern.compile(
			"<(/?)(webobject|wo:[A-Za-z0-9_.]+)((?:\\s+[^\\s=/>]+(?:\\s*=\\s*(?:\"[^\"]*\"|'[^']*'|[^\\s>]+))?)*)\\s*(/?)>",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern ATTR = Pattern.compile("([^\\s=/>]+)(?:\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+))?");

	/** A declaration of the .wod. */
	static class Declaration {
		String name;
		String type;
		LinkedHashMap<String, WOAssociation> bindings = new LinkedHashMap<String, WOAssociation>();
	}

	private static class Node {
		String tagName;
		Declaration declaration;
		List<WOElement> children = new ArrayList<WOElement>();
		StringBuilder text = new StringBuilder();
	}

	public static WOElement parse(String html, String wod, NSArray languages) {
		return parse(html, wod, languages, null);
	}

	public static WOElement parse(String html, String wod, NSArray languages, String componentName) {
		Map<String, Declaration> declarations = parseDeclarations(wod == null ? "" : wod, componentName);
		if (html == null)
			html = "";
		List<Node> stack = new ArrayList<Node>();
		Node root = new Node();
		stack.add(root);
		Matcher m = TAG.matcher(html);
		int pos = 0;
		int anonymous = 0;
		while (m.find()) {
			Node current = stack.get(stack.size() - 1);
			current.text.append(html, pos, m.start());
			pos = m.end();
			boolean closing = m.group(1).length() > 0;
			String tag = m.group(2);
			boolean selfClosing = m.group(4).length() > 0;
			if (closing) {
				if (stack.size() == 1)
					throw new IllegalStateException("<WOTemplateParser> " + componentName + ": unexpected </" + tag + ">");
				_flushText(current);
				stack.remove(stack.size() - 1);
				Node parent = stack.get(stack.size() - 1);
				parent.children.add(_element(current.declaration, current.children, componentName));
				continue;
			}
			Map<String, String> attrs = _attributes(m.group(3));
			Declaration d;
			if (tag.equalsIgnoreCase("webobject")) {
				String name = null;
				for (Map.Entry<String, String> a : attrs.entrySet())
					if (a.getKey().equalsIgnoreCase("name"))
						name = a.getValue();
				if (name == null)
					throw new IllegalStateException("<WOTemplateParser> " + componentName + ": webobject tag without name");
				d = declarations.get(name);
				if (d == null)
					throw new IllegalStateException("<WOTemplateParser> " + componentName + ": no declaration for '" + name + "' in the .wod");
			} else {
				String type = tag.substring(3);
				Declaration declared = declarations.get(type);
				d = new Declaration();
				if (declared != null) {
					d.name = declared.name;
					d.type = declared.type;
					d.bindings.putAll(declared.bindings);
				} else {
					d.name = "_inline" + (anonymous++);
					d.type = type;
				}
				for (Map.Entry<String, String> a : attrs.entrySet())
					d.bindings.put(a.getKey(), _inlineAssociation(a.getValue()));
			}
			_flushText(current);
			Node node = new Node();
			node.tagName = tag;
			node.declaration = d;
			if (selfClosing)
				current.children.add(_element(d, node.children, componentName));
			else
				stack.add(node);
		}
		Node last = stack.get(stack.size() - 1);
		last.text.append(html.substring(pos));
		if (stack.size() > 1)
			throw new IllegalStateException("<WOTemplateParser> " + componentName + ": unclosed <" + last.tagName + ">");
		_flushText(root);
		if (root.children.size() == 1)
			return root.children.get(0);
		return new WODynamicGroup(null, null, _array(root.children));
	}

	private static void _flushText(Node node) {
		if (node.text.length() > 0) {
			node.children.add(new WOHTMLBareString(node.text.toString()));
			node.text.setLength(0);
		}
	}

	private static NSMutableArray _array(List<WOElement> list) {
		NSMutableArray a = new NSMutableArray();
		for (WOElement e : list)
			a.addObject(e);
		return a;
	}

	private static Map<String, String> _attributes(String s) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (s == null)
			return result;
		Matcher m = ATTR.matcher(s);
		while (m.find()) {
			String v = m.group(2);
			if (v != null && v.length() >= 2 && (v.startsWith("\"") || v.startsWith("'")))
				v = v.substring(1, v.length() - 1);
			result.put(m.group(1), v == null ? "true" : _unescapeEntities(v));
		}
		return result;
	}

	private static String _unescapeEntities(String v) {
		return v.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	private static WOAssociation _inlineAssociation(String v) {
		if (v.startsWith("$"))
			return WOAssociation.associationWithKeyPath(v.substring(1));
		if (v.startsWith("[") && v.endsWith("]"))
			return WOAssociation.associationWithKeyPath(v.substring(1, v.length() - 1));
		return WOAssociation.associationWithValue(v);
	}

	// ---- .wod

	public static Map<String, Declaration> parseDeclarations(String wod, String componentName) {
		Map<String, Declaration> result = new LinkedHashMap<String, Declaration>();
		WodReader r = new WodReader(wod, componentName);
		while (true) {
			r.skipSpace();
			if (r.atEnd())
				break;
			Declaration d = new Declaration();
			d.name = r.identifier();
			r.expect(':');
			d.type = r.identifier();
			r.expect('{');
			while (true) {
				r.skipSpace();
				if (r.peek() == '}') {
					r.pos++;
					break;
				}
				String key = r.peek() == '"' ? r.quoted() : r.identifier();
				r.expect('=');
				WOAssociation value = r.value();
				d.bindings.put(key, value);
				r.skipSpace();
				if (r.peek() == ';')
					r.pos++;
			}
			r.skipSpace();
			if (!r.atEnd() && r.peek() == ';')
				r.pos++;
			result.put(d.name, d);
		}
		return result;
	}

	private static class WodReader {
		final String s;
		final String component;
		int pos;

		WodReader(String s, String component) {
			this.s = s;
			this.component = component;
		}

		boolean atEnd() {
			return pos >= s.length();
		}

		char peek() {
			if (atEnd())
				throw error("unexpected end");
			return s.charAt(pos);
		}

		IllegalStateException error(String what) {
			int line = 1;
			for (int i = 0; i < Math.min(pos, s.length()); i++)
				if (s.charAt(i) == '\n')
					line++;
			return new IllegalStateException("<WOTemplateParser> " + component + ".wod line " + line + ": " + what);
		}

		void skipSpace() {
			while (!atEnd()) {
				char c = s.charAt(pos);
				if (Character.isWhitespace(c))
					pos++;
				else if (s.startsWith("//", pos)) {
					int e = s.indexOf('\n', pos);
					pos = e < 0 ? s.length() : e + 1;
				} else if (s.startsWith("/*", pos)) {
					int e = s.indexOf("*/", pos + 2);
					pos = e < 0 ? s.length() : e + 2;
				} else
					break;
			}
		}

		void expect(char c) {
			skipSpace();
			if (peek() != c)
				throw error("expected '" + c + "' but found '" + peek() + "'");
			pos++;
		}

		String identifier() {
			skipSpace();
			int start = pos;
			while (!atEnd()) {
				char c = s.charAt(pos);
				if (Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '?' || c == '-' || c == '@' || c == '^' || c == '$' || c == '#')
					pos++;
				else
					break;
			}
			if (start == pos)
				throw error("expected a name but found '" + peek() + "'");
			return s.substring(start, pos);
		}

		String quoted() {
			skipSpace();
			char q = peek();
			pos++;
			StringBuilder sb = new StringBuilder();
			while (true) {
				char c = peek();
				pos++;
				if (c == q)
					break;
				if (c == '\\') {
					char n = peek();
					pos++;
					switch (n) {
					case 'n': sb.append('\n'); break;
					case 't': sb.append('\t'); break;
					case 'r': sb.append('\r'); break;
					default: sb.append(n);
					}
				} else
					sb.append(c);
			}
			return sb.toString();
		}

		WOAssociation value() {
			skipSpace();
			char c = peek();
			if (c == '"' || c == '\'')
				return WOAssociation.associationWithValue(quoted());
			int start = pos;
			while (!atEnd()) {
				char d = s.charAt(pos);
				if (d == ';' || d == '}' || Character.isWhitespace(d))
					break;
				pos++;
			}
			String v = s.substring(start, pos);
			if (v.length() == 0)
				throw error("expected a value");
			if (v.equals("YES") || v.equals("true"))
				return WOAssociation.associationWithValue(Boolean.TRUE);
			if (v.equals("NO") || v.equals("false"))
				return WOAssociation.associationWithValue(Boolean.FALSE);
			if (v.equals("nil") || v.equals("null"))
				return WOAssociation.associationWithValue(null);
			if (v.matches("-?\\d+"))
				return WOAssociation.associationWithValue(Integer.valueOf(v));
			if (v.matches("-?\\d*\\.\\d+"))
				return WOAssociation.associationWithValue(new BigDecimal(v));
			return WOAssociation.associationWithKeyPath(v);
		}
	}

	// ---- elements

	private static WOElement _element(Declaration d, List<WOElement> children, String componentName) {
		WOElement content = children.isEmpty() ? null
				: children.size() == 1 ? children.get(0) : new WODynamicGroup(null, null, _array(children));
		NSMutableDictionary associations = new NSMutableDictionary();
		for (Map.Entry<String, WOAssociation> e : d.bindings.entrySet())
			associations.setObjectForKey(e.getValue(), e.getKey());
		Class c = classForElementNamed(d.type);
		if (c != null && WODynamicElement.class.isAssignableFrom(c)) {
			try {
				Constructor k = c.getConstructor(String.class, NSDictionary.class, WOElement.class);
				return (WOElement) k.newInstance(d.name, associations, content);
			} catch (InvocationTargetException e) {
				Throwable t = e.getTargetException();
				if (t instanceof RuntimeException)
					throw (RuntimeException) t;
				throw new IllegalStateException(t);
			} catch (ReflectiveOperationException e) {
				throw new WODynamicElementCreationException("<WOTemplateParser> " + componentName + ": cannot make " + d.type + " for '" + d.name + "': " + e);
			}
		}
		if ((c != null && WOComponent.class.isAssignableFrom(c)) || WOComponentDefinition.hasTemplateNamed(d.type))
			return new WOComponentReference(d.type, associations, content);
		throw new WODynamicElementCreationException("<WOTemplateParser> " + componentName + ": no element or component named '" + d.type + "' (declaration '" + d.name + "')");
	}

	/** The class of an element or component named in a template, or null. */
	public static synchronized Class classForElementNamed(String type) {
		if (_classCache.containsKey(type))
			return _classCache.get(type);
		Class found = null;
		String alias = Character.isLowerCase(type.charAt(0)) ? _aliases.get(type.toLowerCase()) : null;
		if (alias != null && !alias.equals(type)) {
			found = classForElementNamed(alias);
			_classCache.put(type, found);
			return found;
		}
		List<String> candidates = new ArrayList<String>();
		if (type.indexOf('.') > 0)
			candidates.add(type);
		for (String p : PACKAGES) {
			candidates.add(p + type);
			if (!type.startsWith("WO"))
				candidates.add(p + "WO" + type);
		}
		for (String name : candidates) {
			try {
				found = Class.forName(name, true, Thread.currentThread().getContextClassLoader() != null ? Thread.currentThread().getContextClassLoader() : WOTemplateParser.class.getClassLoader());
				if (WOElement.class.isAssignableFrom(found))
					break;
				found = null;
			} catch (ClassNotFoundException | LinkageError e) {
				found = null;
			}
		}
		if (found == null)
			found = WOApplication._classWithSimpleName(type, WOElement.class);
		if (found == null) {
			// classes registered by name (components of plug-in jars)
			Class c = com.brimemex.foundation._NSUtilities.classWithName(type);
			found = c != null && WOElement.class.isAssignableFrom(c) ? c : null;
		}
		if (found != null)
			_classCache.put(type, found);
		return found;
	}
}
