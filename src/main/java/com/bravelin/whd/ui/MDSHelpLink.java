/*
 * Wraps content as a label whose help text can open in an MDSHelpWindow page. appendToResponse
 * re-reads "dictionaryKey" and "alternateLabel" and clears the cached help text on each render.
 * helpText takes the text from the session translation dictionary when a key is bound, otherwise
 * from the "message" binding.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

import org.apache.log4j.Logger;

public class MDSHelpLink extends MDSContentWrappingComponent {
	
	private static Logger _logger = LoggerUtils.getLogger(MDSHelpLink.class);

	public MDSHelpLink(WOContext context) {
		super(context);
	}
	
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	public String dictionaryKey;
	public String alternateLabel;
	private String _helpText;

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Reset value holders so they are re-fetched.
		_helpText = null;
		dictionaryKey = (String)valueForBinding("dictionaryKey");
		alternateLabel = (String)valueForBinding("alternateLabel");
		super.appendToResponse(aResponse,aContext);
	}

	public String helpText() {
		if (_helpText == null) {
			// No empty-string default here, so a missing message or dictionary entry leaves
			// helpText null.
			if (dictionaryKey == null) {
				// Get help text bound to the "message" binding
				_helpText = (String)valueForBinding("message");
			} else {
				// Get help text from the help dictionary.
				_helpText = ((Session)session()).translationDict().
					objectForKey(dictionaryKey);
			}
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
		_logger.debug("MDSHelpLink.showInPopup(): setting MDSHelpWindow bindings"
			+ " dictionaryKey = " + nextPage.dictionaryKey
			+ " helpText = " + nextPage.helpText
			+ " editMode = " + nextPage.editMode);
		String labelName;
		if (alternateLabel != null) {
			labelName = alternateLabel;
		} else {
			try {
				// Content that cannot be read as a string gives an empty label.
				labelName = componentContentString();
			} catch (MDSContentWrappingComponent.ContentNotUsableStringException e) {
				labelName = "";
			}
		}

		// Only "<br>" in any letter case is replaced; "<br/>" and line breaks stay.
		if (labelName != null) {
			// Replace <br> tags in the label with spaces.
			labelName = labelName.replaceAll("(?i)<br>", " ");
			nextPage.labelName = labelName;
		}
		
		return nextPage;
	}
}
