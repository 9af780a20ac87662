/*
 * Lets a user turn a license name and key into a support key, passed in and out through the
 * "supportKey" binding. Each render reads the current support key from the binding, resets the
 * name and key fields from it, and then clears the success flag and error message. It also adds
 * jQuery scripts, a modal dialog setup and a stylesheet to the page head. generateKey checks the
 * name and key, converts the resulting HelpDeskLicense into a WHDLicense and writes its key to the
 * binding. cancel resets the fields from the binding and writes the same value back.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.license.InvalidKeyException;
import com.bravelin.whd.HelpDeskLicense;
import com.bravelin.whd.WHDLicense;
import com.bravelin.whd.util.helper.ClientHelper;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

import er.ajax.AjaxUtils;
import er.extensions.components.ERXComponent;

public class SupportKeyGenerator extends ERXComponent {
	/**
	 * Name of the binding that both supplies the current support key and receives a newly
	 * generated one.
	 */
	public static final String SUPPORT_KEY_KEY = "supportKey";

	private String _licenseName;
	private String _licenseKey;
	
	public String errorMsg;
	
	public SupportKeyGenerator(WOContext context) {
		super(context);
	}

	/** 
	 * Overridden to ensure this always starts fresh on each appendToResponse.
	 */
	@Override
	public void appendToResponse(WOResponse response, WOContext context) {
		String supportKey = (String)this.stringValueForBinding(SUPPORT_KEY_KEY);
		// The fields are rebuilt from the bound key on every render, so a name or key typed in an
		// earlier cycle is replaced by the name derived from the key, and the key field is
		// emptied.
		this.initWithKey(supportKey);

		super.appendToResponse(response, context);
		// These are cleared only after the page is rendered, so a success state or error message
		// set by an action shows in exactly one render.
		validLicenseEntered = false;
		errorMsg = null;
		
		AjaxUtils.addScriptResourceInHead(context, response, "/helpdesk/js/jquery.min.js");
		AjaxUtils.addScriptResourceInHead(context, response, "/helpdesk/js/jquery-ui-1.7.2.min.js");
		// noConflict hands the $ name back to any other library, so the script uses the full
		// jQuery name.
		StringBuilder js = new StringBuilder("jQuery.noConflict();");
		js.append("jQuery().ready(function() {");
		
		// With autoOpen false, the #licenseKeyGenerator element is turned into a hidden modal
		// dialog that shows only when it is opened explicitly.
		js.append("\tjQuery(\"#licenseKeyGenerator\").dialog({");
		js.append("\t\tbgiframe: true,");
		js.append("\t\theight: 'auto',");
		js.append("\t\twidth: 'auto',");
		js.append("\t\tautoOpen: false,");
		js.append("\t\tresizable: false,");
		js.append("\t\tmodal: true");
		js.append("\t});");
		
		js.append("});");
		AjaxUtils.addScriptCodeInHead(response, context, js.toString());
		AjaxUtils.addStylesheetResourceInHead(context, response, "/helpdesk/css/modalDialog.css");

	}
	
	/**
	 * Sets the license name from a String support key and clears the license key.
	 * If the key is invalid, both fields are cleared; a null key changes nothing.
	 */
	public void initWithKey(String supportKey) {
		// A null key, or a key that parses to a null license, leaves both fields unchanged.
		if (supportKey != null) {
			try {
				WHDLicense licenseInfo = WHDLicense.licenseFromLicenseKey(supportKey);
				if (licenseInfo != null) {
					setLicenseName(licenseInfo.name());
					setLicenseKey(null);
				}
			}
			catch(InvalidKeyException e) {
				setLicenseName(null);
				setLicenseKey(null);
			}
		}
	}

	/**
	 * Returning false stops automatic pushing and pulling of binding values; this class reads and
	 * writes "supportKey" itself.
	 */
	public boolean synchronizesVariablesWithBindings() {return false;}

	public boolean validLicenseEntered = false;

	public WOActionResults cancel() {
		// Restores the fields from the parent's current key and writes that same key back, so the
		// bound value comes out unchanged.
		String origSupportKey = (String)this.stringValueForBinding(SUPPORT_KEY_KEY);
		this.initWithKey(origSupportKey);
		this.setValueForBinding(origSupportKey, SUPPORT_KEY_KEY);
		
		return null;
	}
	
	
	
	public WOActionResults generateKey() {
		// A non-null message means the name or key failed validation; freeLicenseIsInvalid is
		// passed along as a further rule for the check.
		errorMsg = ClientHelper.errorMessageForInvalidLicenseNameAndKey(licenseName(), licenseKey(), freeLicenseIsInvalid());
		if (errorMsg != null) {
			//Null out the output binding
			this.setValueForBinding(null, SUPPORT_KEY_KEY);
			validLicenseEntered = false;
			return null;
		}
		
		try {
			HelpDeskLicense lk = HelpDeskLicense.licenseForNameAndKey(licenseName(), licenseKey());
			// The output is the key string of the WHDLicense converted from the validated license.
			String supportKey = WHDLicense.whdLicenseFromHelpDeskLicense(lk, false).key();
			this.setValueForBinding(supportKey, SUPPORT_KEY_KEY);
			validLicenseEntered = true;
		}
		catch (Exception e) {
			this.errorMsg = "Invalid License Name or Key";
			this.setValueForBinding(null, SUPPORT_KEY_KEY);
			validLicenseEntered = false;
		}
		
		
		return null;
	}
	
	/**
	 * @return the licenseName
	 */
	public String licenseName() {
		return _licenseName;
	}

	/**
	 * @param licenseName the licenseName to set
	 */
	public void setLicenseName(String licenseName) {
		_licenseName = licenseName;
	}

	/**
	 * @return the licenseKey
	 */
	public String licenseKey() {
		return _licenseKey;
	}

	/**
	 * @param licenseKey the licenseKey to set
	 */
	public void setLicenseKey(String licenseKey) {
		_licenseKey = licenseKey;
	}

	public boolean freeLicenseIsInvalid() {
		return booleanValueForBinding("freeLicenseIsInvalid");
	}

	
	
}
