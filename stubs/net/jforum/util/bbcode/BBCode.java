/* Stand-in for JForum's net.jforum.util.bbcode.BBCode, written for this project from its callers (util/BBCodeRenderer and its subclasses). */
package net.jforum.util.bbcode;

import java.io.Serializable;

/**
 * One BBCode definition read from a bb_config*.xml file: a tag name, a regular expression and the
 * replacement text (String.replaceAll syntax, "$1" for groups).
 */
public class BBCode implements Serializable {

	private static final long serialVersionUID = 1L;

	private String _tagName = "";
	private String _regex = "";
	private String _replace = "";
	private boolean _alwaysProcess = false;

	public BBCode() {
	}

	public BBCode(String tagName, String regex, String replace) {
		setTagName(tagName);
		setRegex(regex);
		setReplace(replace);
	}

	public String getTagName() {
		return _tagName;
	}

	public void setTagName(String tagName) {
		_tagName = (tagName == null) ? "" : tagName;
	}

	public String getRegex() {
		return _regex;
	}

	public void setRegex(String regex) {
		_regex = (regex == null) ? "" : regex;
	}

	public String getReplace() {
		return _replace;
	}

	public void setReplace(String replace) {
		_replace = (replace == null) ? "" : replace;
	}

	/**
	 * Whether the definition applies to all the text before the tag pass (e.g. escaping,
	 * linking bare URLs), rather than in the tag pass.
	 */
	public boolean alwaysProcess() {
		return _alwaysProcess;
	}

	public void enableAlwaysProcess() {
		_alwaysProcess = true;
	}

	@Override
	public String toString() {
		return "BBCode[" + _tagName + ": " + _regex + " -> " + _replace + "]";
	}
}
