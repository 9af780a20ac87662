/* Stand-in for JForum's net.jforum.util.bbcode.BBCodeHandler, written for this project from its callers (util/BBCodeRenderer). */
package net.jforum.util.bbcode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a set of BBCode definitions from an XML config (the project's bb_config*.xml files):
 *
 * <pre>
 * &lt;bbcodes&gt;
 *   &lt;bbcode name="b"&gt;
 *     &lt;regex&gt;(?is)\[b\](.*?)\[/b\]&lt;/regex&gt;
 *     &lt;replace&gt;&lt;![CDATA[&lt;b&gt;$1&lt;/b&gt;]]&gt;&lt;/replace&gt;
 *   &lt;/bbcode&gt;
 *   &lt;bbcode name="escapeAmp" always-process="true"&gt;...&lt;/bbcode&gt;
 * &lt;/bbcodes&gt;
 * </pre>
 *
 * Definitions marked <code>always-process="true"</code> go to the always-process list, the others
 * to the tag list; each list keeps the order of the file. Every regular expression is compiled
 * while parsing, so a bad config fails at once.
 */
public class BBCodeHandler {

	private final List<BBCode> _bbList = new ArrayList<BBCode>();
	private final List<BBCode> _alwaysProcessList = new ArrayList<BBCode>();

	public BBCodeHandler() {
	}

	/**
	 * Parses the config. The stream is closed afterwards.
	 *
	 * @throws Exception
	 *             if the stream is null, the XML is not well formed, a definition lacks its regex
	 *             or the regex does not compile
	 */
	public static BBCodeHandler parse(InputStream bbCodeConfigXml) throws Exception {
		if (bbCodeConfigXml == null) {
			throw new IOException("No BBCode configuration to read (resource not found).");
		}
		Document doc;
		try {
			// the JDK's own parser: an old XML parser on the class path must not be picked up
			DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
			factory.setNamespaceAware(false);
			factory.setValidating(false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(bbCodeConfigXml);
		} finally {
			bbCodeConfigXml.close();
		}
		BBCodeHandler handler = new BBCodeHandler();
		NodeList nodes = doc.getDocumentElement().getElementsByTagName("bbcode");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element el = (Element) nodes.item(i);
			BBCode bb = new BBCode();
			bb.setTagName(el.getAttribute("name"));
			String regex = _childText(el, "regex");
			if (regex == null || regex.length() == 0) {
				throw new IllegalArgumentException("BBCode '" + bb.getTagName() + "' has no regex.");
			}
			Pattern.compile(regex);
			bb.setRegex(regex);
			String replace = _childText(el, "replace");
			bb.setReplace(replace == null ? "" : replace);
			if ("true".equalsIgnoreCase(el.getAttribute("always-process"))) {
				bb.enableAlwaysProcess();
			}
			handler.addBb(bb);
		}
		return handler;
	}

	private static String _childText(Element parent, String childName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && childName.equals(n.getNodeName())) {
				return n.getTextContent();
			}
		}
		return null;
	}

	/**
	 * Adds a definition to the list its always-process flag names.
	 */
	public void addBb(BBCode bb) {
		if (bb.alwaysProcess()) {
			_alwaysProcessList.add(bb);
		} else {
			_bbList.add(bb);
		}
	}

	/**
	 * The tag definitions, in file order.
	 */
	public Collection<BBCode> getBbList() {
		return Collections.unmodifiableList(_bbList);
	}

	/**
	 * The definitions applied to all the text before the tag pass, in file order.
	 */
	public Collection<BBCode> getAlwaysProcessList() {
		return Collections.unmodifiableList(_alwaysProcessList);
	}
}
