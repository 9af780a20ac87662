/*
 * Renders an image with hover help: each render resets the cached help text and records the
 * element ID that divId turns into the popup element's id, while helpText resolves the
 * dictionaryKey binding through the session's translationDict.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSMutableDictionary;

import er.extensions.components.ERXComponent;

public class MDSActiveImage extends ERXComponent
{
	public String dictionaryKey;
	private String _helpText;
	private String _eltId;
	
	public boolean synchronizesVariablesWithBindings()
	{
		return false;
	}

	public MDSActiveImage(WOContext context) { super(context); }
	
    public String sharedJavaScriptHasBeenWrittenFlag = "__MDSActiveImage_sharedJavaScript__";
	
	public void appendToResponse(WOResponse aResponse, WOContext aContext)
	{
		// Cleared per render so helpText looks up the current dictionaryKey, which is re-read here
		// because bindings are not synchronized.
		_helpText = null;
		_eltId = context().elementID();
		dictionaryKey = (String)valueForBinding("dictionaryKey");
		super.appendToResponse(aResponse,aContext);
	}
	
	public boolean isHrefUsedInsteadOfAction()
	{
		return (valueForBinding("href") != null);
	}

	public String helpText()
	{
		if (_helpText == null) {
			NSMutableDictionary translationDict = (NSMutableDictionary)session().valueForKey("translationDict");
			if (translationDict != null) {
				// A key missing from the dictionary leaves _helpText null, so the lookup repeats
				// on the next call.
				_helpText = (String)translationDict.objectForKey(dictionaryKey);
			} else {
				_helpText = "";
			}
		}
		return _helpText;
	}

	public WOComponent showInPopup()
	{
		MDSHelpWindow nextPage = (MDSHelpWindow)pageWithName("MDSHelpWindow");
		nextPage.dictionaryKey = dictionaryKey;
		// The popup page gets the same key and resolved text, opened read-only.
		nextPage.helpText = helpText();
		nextPage.editMode = false;
		return nextPage;
	}

	public String divId()
	{
		// Dots become underscores, e.g. element ID "0.3.1" gives "MDSActiveImage0_3_1"; _eltId
		// must already be set by appendToResponse.
		return "MDSActiveImage" + _eltId.replace('.','_');
	}
	
	public String onMouseOverString()
	{
		return "return !showPopup('" + divId() + "', event);";
	}
	
	public String onMouseOutString()
	{
		return "hideCurrentPopup(); return false;";
	}
}
