/*
 * Renders wrapped content as a label with help text that can be opened in a popup.
 * appendToResponse reads the bindings into fields on each render and adds popup.js to the page
 * head. helpText comes from the session "translationDict" when a dictionary key is bound,
 * otherwise from the "message" binding. showInPopup passes the key, text and cleaned label to an
 * MDSHelpWindow page.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSMutableDictionary;

import er.ajax.AjaxUtils;

import org.apache.log4j.Logger;

public class MDSDivHelpLink extends MDSContentWrappingComponent {

	public MDSDivHelpLink(WOContext context) {
		super(context);
	}

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	private static Logger _logger =
		LoggerUtils.getLogger(MDSContentWrappingComponent.class);

	public String dictionaryKey;
	public String alternateLabel;
	private String _helpText;
	private String _eltId;
	private Boolean _required;

	public WOActionResults invokeAction(WORequest request, WOContext context) {
		return super.invokeAction(request, context);
	}	

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Reset value holders so they are re-fetched.
		_helpText = null;
		// divId builds its default from this value, so it is only set once appendToResponse has
		// run.
		_eltId = context().elementID();
		_required = (Boolean)valueForBinding("required");
		if (_required == null)
			_required = new Boolean(false);
		dictionaryKey = (String)valueForBinding("dictionaryKey");
		if (dictionaryKey == null) {
			// The "key" binding is a fallback used only when "dictionaryKey" is unbound.
			dictionaryKey = (String)valueForBinding("key");
		}
		alternateLabel = (String)valueForBinding("alternateLabel");
		super.appendToResponse(aResponse,aContext);
		AjaxUtils.addScriptResourceInHead(aContext, aResponse,
			"/helpdesk/js/popup.js");
	}
	
	public Boolean required() {
		return _required;
	}
	
	public String helpText() {
		if (_helpText == null) {
			// When a key is bound, the "message" binding is never read, even if the dictionary has
			// no entry for the key.
			if (dictionaryKey != null) {
				// Get help text from the help dictionary.
				NSMutableDictionary<String, String> translationDict =
						(NSMutableDictionary<String,String>)session().valueForKey("translationDict");
				if (translationDict != null) {
					_helpText = translationDict.objectForKey(
							dictionaryKey);
				}
			} else {
				// Get help text from the message binding.
				_helpText = (String)valueForBinding("message");
			}
			// A missing dictionary, key or message gives "", so callers never get null.
			if (_helpText == null)
				_helpText = "";
		}
		return _helpText;
	}

	//
	// pop help:
	//
	public WOComponent showInPopup() {
		MDSHelpWindow nextPage = (MDSHelpWindow)pageWithName("MDSHelpWindow");
		nextPage.dictionaryKey = dictionaryKey;
		nextPage.helpText = helpText();
		nextPage.editMode = false;
		// The test uses labelName(), but the value set is unbrokenLabelText(), which computes
		// labelName() again.
		if (labelName() != null)
			nextPage.labelName = unbrokenLabelText();
		return nextPage;
	}
	
	public String labelName() {
		String labelName;
		if (alternateLabel != null) {
			labelName = alternateLabel;
		} else {
			try {
				labelName = componentContentString();
				if (!MDSUtils.isEmptyOrNullString(labelName)) {
					labelName = labelName.trim();
					// only remove the last character if it is a colon:
					if (labelName.length() > 1
							&& (labelName.charAt(labelName.length() - 1) == ':')) {
						labelName = labelName.substring(0,
								labelName.length() - 1);
					}
				}
			} catch (MDSContentWrappingComponent.ContentNotUsableStringException e) {
				// Content that cannot be read as a string gives an empty label instead of an
				// error.
				labelName = "";
			}
		}
		return labelName;
	}

	public String divId() {
		String alternateId = stringValueForBinding("id");
		// Example: element ID "0.1.3" gives "MDSDivHelpLink0_1_3" unless an "id" binding overrides
		// it.
		return (alternateId == null)
			? "MDSDivHelpLink" + _eltId.replace('.', '_')
			: alternateId;
	}
	
	/*
	 * Returns the label with line breaks replaced, followed by a <br> when
	 * the label is not empty.
	 */
	public String unbrokenLabelText() {
		// Example: "A<BR/>b\r\n" becomes "A b" and then "A b<br>"; both tag forms match regardless
		// of case.
		String str = labelName().
			replaceAll("(?s)(?i)<br>|<br/>", " ").
			replaceAll("(?s)(?i)\n", "").
			replaceAll("(?s)(?i)\r", "");
		if (!MDSUtils.isEmptyOrNullString(str)) {
			str += "<br>"; // Don't add line break only when
							// no label.
		}
		return str;
	}
	
	public String labelTagOtherTagString() {
		String str = null;
		String formElementId = stringValueForBinding("formElementId");
		if (formElementId != null) {
			// Returns null without "formElementId", so the tag gets no extra attribute.
			str = "for=\"" + formElementId + "\"";
		}
		return str;
	}
	
	public String labelTagElementName() {
		String str = "span";
		String formElementId = stringValueForBinding("formElementId");
		if (formElementId != null) {
			// A bound form element turns the tag into a label so the "for" attribute has an
			// effect.
			str = "label";
		}
		return str;
	}
}
