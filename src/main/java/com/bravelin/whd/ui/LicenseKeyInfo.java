/*
 * Shows details of the license key passed in through the "licenseKey" binding. license() parses
 * the key lazily and caches the result. The cache is cleared at the start of each render and after
 * request values are taken, so an edited key is parsed again. A null, empty or invalid key gives a
 * null license and an empty seat description.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.util.license.InvalidKeyException;
import com.bravelin.whd.Session;
import com.bravelin.whd.WHDLicense;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSTimestampFormatter;

import er.extensions.components.ERXComponent;

public class LicenseKeyInfo extends ERXComponent {

	private WHDLicense _license;
	
	public LicenseKeyInfo(WOContext context) {
      super(context);
  }
	
	public void appendToResponse(WOResponse response, WOContext context) {
  	_license = null;
  	super.appendToResponse(response, context);
  }
	
	public void takeValuesFromRequest(WORequest request, WOContext context){
    super.takeValuesFromRequest(request, context);
    // Cleared after super so the next license() call parses the key value written into the binding
    // during this request.
    _license = null;
  }
	
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	public NSTimestampFormatter dateFormatter() {
		return (NSTimestampFormatter)valueForBinding("dateFormatter");
	}
	
  public String licenseKey() {
    return stringValueForBinding("licenseKey");
  }
  public void setLicenseKey(String value) {
    setValueForBinding(value, "licenseKey");
  }
  
  public boolean showDescription() {
    // Defaults to true when the binding is absent.
    return booleanValueForBinding("showDescription", true);
  }
  
  public WHDLicense license() {
    if (_license == null) {
      String licenseKey = licenseKey();
      if (!MDSUtils.isEmptyOrNullString(licenseKey)) {
        try {
          _license= WHDLicense.licenseFromLicenseKey(licenseKey);
        } catch (InvalidKeyException e) {
          // An invalid key simply yields no license
        }
      }
    }
    // A failed parse leaves the field null, so an invalid key is parsed again on each call.
    return _license;
  }
  
  public String licenseSeatDescription() {
    return (license() == null) ? "" : license().licenseSeatDescription(((Session)session()).translationDict());
  }
}
