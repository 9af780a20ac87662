/*
 * A settings panel for the help desk license key and each technician's seat type. The key field
 * starts locked; toggleLicenseLock unlocks it and loads the stored key into _licenseKeyStr.
 * saveChanges checks the entered key against the demo rules, the hosted rules, the seat counts of
 * active techs and the need for at least one active tech; it then stores the key in the
 * preference, copies the seat limits to the session and saves. The tech list, concurrent-tech list
 * and parsed license are cached per render and cleared in appendToResponse. switchToFreeLicense
 * and switchToDemoLicense replace the key directly and save through the preference's own editing
 * context.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.util.license.InvalidKeyException;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.HelpDeskLicense;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.WHDLicense;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableDictionary;

import er.extensions.eof.ERXQ;

import org.apache.commons.lang.ObjectUtils;

public class LicenseSettings extends DetailComponent {
  public boolean licenseUnlocked;
	public Tech aTechnician;
	public String _licenseKeyStr;
	public int techIndex;
	/**
	 * Reset at the start of each render so row striping starts the same way every time.
	 */
	public RowColorGenerator rowColorGenerator = new RowColorGenerator();
	
	public LicenseSettings(WOContext context) {
    super(context);
  }

  public boolean synchronizesVariablesWithBindings() {
    return false;
  }
  
  public void appendToResponse(WOResponse response, WOContext context) {
    // _licenseKeyStr is not cleared here, so text typed into the key field survives between
    // renders until it is saved, cancelled or reloaded.
    rowColorGenerator.reset();
    _techArray = null;
    _allConcurrentTechs = null;
    _licenseKey = null;
    super.appendToResponse(response, context);
  }
  
  private NSArray<Tech> _techArray = null;
  private WHDLicense _licenseKey;

  public NSArray<Tech> techArray() {
    if (_techArray == null) {
      // Techs are moved into ec(), so seat-type edits made in the table are saved by
      // ec().saveChanges().
      _techArray = MDSUtils.localInstancesOfObjects(ec(), super.techArray());
    }
    return _techArray;
  }
	
	public WOComponent saveChanges() {
    WOComponent nextPage = null;
    
    // exit if this is a (non-live) demo
    if (AppProperties.isDemo() && !AppProperties.isLiveDemo()) {
      dialogMessageObject().displayErrorMessage("Global Options cannot be changed for the demo.");
      // In a non-live demo, the edits are discarded and nothing is saved.
      ec().revert();
      
    } else {
      
      // Process the support key, make sure it's valid
      String supportKey = _licenseKeyStr;
      if (MDSUtils.isEmptyOrNullString(supportKey)) {
        dialogMessageObject().displayErrorMessage("Please enter a License Key");
        return null;
      }
      WHDLicense newLicenseKey;
      try {
        newLicenseKey = WHDLicense.licenseFromLicenseKey(supportKey);
        
        // A demo license may only be kept, not switched to another one
        if (newLicenseKey.isDemo()) {
          String savedLicenseKey = aPreference().whdLicenseKey();
          if (!ObjectUtils.equals(supportKey, savedLicenseKey)) {
            dialogMessageObject().displayErrorMessage("You cannot change your license to another demo license.");
            _licenseKeyStr = null;
            return null;
          }
          dialogMessageObject().displayInfoMessage("Preferences were saved successfully.");
          _licenseKeyStr = null;
          licenseUnlocked = false;
          return null;
        }

      } catch (InvalidKeyException e1) {
        _logger.error("Received an invalid key", e1);
        dialogMessageObject().displayErrorMessage("Invalid Key");
        return null;
      }
      
      // exit if it's a hosted license and we're not an account
      if (newLicenseKey.isHosted() && !AppProperties.isHosted() && !AppProperties.isHostedStandalone()) {
        dialogMessageObject().displayErrorMessage("Invalid Key");
        return null; 
      }
      
      Preference pref = aPreference();
      if (newLicenseKey != null) {
        
        // Seat counts are checked only for limited licenses; an unlimited license skips straight
        // to the active-tech check.
        if (newLicenseKey.isLimited()) {
          // How many named and concurrent techs do we have?  More than the license we're downgrading to?
          String errorMsgForUnlicensedTechs = errorMsgForUnlicensedTechs(newLicenseKey);
          if (errorMsgForUnlicensedTechs != null) {
            dialogMessageObject().displayErrorMessage(errorMsgForUnlicensedTechs);
            return null;
          }
        }
        
        // A tech counts as active when its inactive value is 0 or null.
        NSArray<Tech> activeTechs = ERXQ.filtered(techArray(),
                                                  ERXQ.or(ERXQ.equals("inactive", new Integer(0)),
                                                          ERXQ.isNull("inactive")));
        if (MDSUtils.isEmptyOrNullArray(activeTechs)) {
          String techLbl = (String)((Session)session()).translationDict().objectForKey("lbl.tech");
          dialogMessageObject().displayErrorMessage("You must have at least one active " + techLbl + '.');
          return null;
        }
        
        // Store the new license key unless it's a hosted license
        if (!newLicenseKey.isHosted()) {
          pref.setWhdLicenseKey(supportKey);
        }
        
        Session session = (Session)session();
        session.setMaxNamedTechs(newLicenseKey.maxNamedTechs());
        session.setMaxConcurrentTechs(newLicenseKey.maxConcurrentTechs());
        // The session is limited only when the license is limited and no demo days remain; with 3
        // demo days left, a limited key still leaves the session unlimited.
        session.setLimited(newLicenseKey.isLimited() && session.aPreference().demoDaysRemaining() <= 0);
        ec().saveChanges();
        dialogMessageObject().displayInfoMessage("Preferences were saved successfully.");
      }
      licenseUnlocked = false;
    }
    return nextPage;
	}
	
  
	public WOComponent cancel() {
    // Display the previous settings
    ec().revert();
    // The stored key is reloaded, discarding whatever was typed into the field.
    _licenseKeyStr = aPreference().whdLicenseKey();  // will be a demo key if this is a demo
    licenseUnlocked = false;
    return null;
	}
	
	
	/**
	 * 
	 * @param newLicenseKey
	 * @return
	 *   null if we're safe to proceed with the proposed license,
	 *   else error message text to display to the user indicating so
	 */
	private String errorMsgForUnlicensedTechs(WHDLicense newLicenseKey) {
    // Named techs are active techs whose seatType is NAMED_SEAT or null; concurrent techs are
    // active techs whose seatType is CONCURRENT_SEAT. With a limit of 2 named and 5 active named,
    // overcount is 3 and the text asks to inactivate 3 named accounts, adding "or convert them to"
    // concurrent accounts when the key allows any concurrent seats.
    String errorMsgForUnlicensedTechs = null;
    StringBuilder sb = null;
	  NSArray<Tech> activeNamedTechs = ERXQ.filtered(techArray(),
        ERXQ.and(ERXQ.or(ERXQ.equals("inactive", new Integer(0)),
                         ERXQ.isNull("inactive")),
                 ERXQ.or(ERXQ.equals("seatType", Tech.NAMED_SEAT),
                         ERXQ.isNull("seatType"))));
    NSArray<Tech> activeConcurrentTechs = ERXQ.filtered(techArray(),
       ERXQ.and(ERXQ.or(ERXQ.equals("inactive", new Integer(0)),
                        ERXQ.isNull("inactive")),
                ERXQ.equals("seatType", Tech.CONCURRENT_SEAT)));
    NSMutableDictionary<String,String> translationDict = ((Session)session()).translationDict();
    String namedLbl = (String)translationDict.objectForKey("lbl.named");
    String concurrentLbl = (String)translationDict.objectForKey("lbl.concurrent");
    String techLbl = (String)translationDict.objectForKey("lbl.tech");
    String techsLbl = (String)translationDict.objectForKey("lbl.techs");
    if (newLicenseKey.maxNamedTechs() < activeNamedTechs.count()) {
      sb = new StringBuilder();
      int overcount = activeNamedTechs.count() - newLicenseKey.maxNamedTechs();
      sb.append("You have too many active ").append(namedLbl).append(' ').append(techLbl).append(" accounts for this license key.");
      sb.append(" Please inactivate ");
      sb.append(overcount).append(' ').append(namedLbl);
      sb.append(" account");
      if (overcount > 1) {
        sb.append("s");
      }
      if (newLicenseKey.maxConcurrentTechs() > 0) {
        sb.append(" or convert ");
        sb.append(overcount > 1 ? ("them to " + concurrentLbl + " accounts") :
                                  ("it to a " + concurrentLbl + " account"));
      }
      sb.append('.');
    }
    // This branch only applies when the key allows zero concurrent seats, so overcount equals the
    // number of active concurrent techs; with one of them, the text names a single tech and asks
    // to inactivate "this account".
    if (newLicenseKey.maxConcurrentTechs() == 0 && !MDSUtils.isEmptyOrNullArray(activeConcurrentTechs)) {
      int overcount = activeConcurrentTechs.count() - newLicenseKey.maxConcurrentTechs();
      if (sb == null) { 
        sb = new StringBuilder(); 
      } else {
        // When both problems apply, the two paragraphs are joined with HTML line breaks.
        sb.append("<br><br>");
      }
      sb.append("This license does not support ").append(concurrentLbl).append(' ').append(techLbl).append(" accounts, but you have ").append(activeConcurrentTechs.count()).append(" active ").append(concurrentLbl).append(' ');
      if (activeConcurrentTechs.count() == 1) {
        sb.append(techLbl);
      } else {
        sb.append(techsLbl);
      }
      sb.append(". Please inactivate ");
      if (overcount > 1) {
        sb.append("all ").append(concurrentLbl).append(" accounts");
      } else {
        sb.append("this account");
      }
      if (newLicenseKey.maxNamedTechs() > 0) {
        sb.append(" or convert ");
        sb.append(overcount > 1 ? ("them to " + namedLbl + " accounts") :
                                  ("it to a " + namedLbl + " account"));
      }
      sb.append('.');
    }
    // The builder is only created when a problem was found, so null means the key is acceptable.
    if (sb != null) {
      errorMsgForUnlicensedTechs = sb.toString();
    }
    return errorMsgForUnlicensedTechs;
	}
	
	
	public WOComponent toggleLicenseLock() {
	  licenseUnlocked = !licenseUnlocked;
    if (licenseUnlocked) {
      // Unlocking clears the last support-expiry notification date and loads the stored key into
      // the field; the preference change is not saved here.
      aPreference().setLastSupportExpNotificationDate(null);  // show notification that support expired from now on
      _licenseKeyStr = aPreference().whdLicenseKey();  // yes, even for demos
    }
	  return null;
	}
	
	public WHDLicense licenseKey() {
	  if (_licenseKey == null) {
	    try {
        // Any exception leaves the field null; a null result is not cached, so the next call tries
        // again.
        _licenseKey = WHDLicense.licenseForPreference(aPreference());
      } catch (Exception e) {
        // Not much we can do about this
      }
	  }
    return _licenseKey;
  }

  public String effectiveLicenseName() {
    WHDLicense lk = aPreference().license();
    String licenseName = lk.name();
    // A free license is displayed under the single-user key name instead of its own name.
    if (lk.isFree()) {
      licenseName = HelpDeskLicense.SINGLE_USER_KEY_NAME;
    }
    return licenseName;
  }
	
	/**
	 * Applies the free key and its seat limits to the preference and session without the checks
	 * saveChanges runs, then saves the preference's own editing context rather than ec().
	 */
	public WOComponent switchToFreeLicense() {
	  WHDLicense freeLicense = WHDLicense.freeSingleUserLicense();
    Session session = (Session)session();
    aPreference().setWhdLicenseKey(freeLicense.key());
    session.setMaxNamedTechs(freeLicense.maxNamedTechs());
    session.setMaxConcurrentTechs(freeLicense.maxConcurrentTechs());
    session.setLimited(freeLicense.isLimited() && aPreference().demoDaysRemaining() <= 0);
    aPreference().editingContext().saveChanges();
    licenseUnlocked = false;
    return null;
	}
	
	public WOComponent switchToDemoLicense() {
	  if (aPreference().demoDaysRemaining() <= 0) {
	    dialogMessageObject().displayErrorMessage("We're sorry, your demo period has expired.");
	  } else {
      aPreference().setLicenseName("");
      aPreference().setLicenseKey("");
      // Clears the licenseName and licenseKey fields, then stores a generated demo key that
      // carries the remaining demo days.
      aPreference().setWhdLicenseKey(WHDLicense.generateDemoLicense(aPreference().demoDaysRemaining()).key());
      aPreference().setIsLiteTrialSelectedBoolean(false);
      aPreference().editingContext().saveChanges();
	  }
	  licenseUnlocked = false;
    return null;
  }
  
  public String switchToDemoLicenseButtonText() {
    return ((Session)session()).translationDict().valueForKey("btn.switchToDemoLicense") + " (" + aPreference().demoDaysRemaining() + " days left)";
  }
	
	public WOComponent updateDisplay() {
  	return null;
  }
	
  public String radioGroupName() {
    // Gives each tech row its own radio group, so its seat-type buttons do not interact with other
    // rows; techIndex 3 gives "techRadioGroup3".
    return "techRadioGroup" + techIndex;
  }
  
  private NSArray<Tech> _allConcurrentTechs = null;
  public NSArray<Tech> allConcurrentTechs() {
    if (_allConcurrentTechs == null) {
      _allConcurrentTechs = ERXQ.filtered(techArray(),
                                          ERXQ.equals("seatType", Tech.CONCURRENT_SEAT));
    }
    return _allConcurrentTechs;
  }
  
  public boolean hideSeatTypeColumns() {
    WHDLicense licenseKey = licenseKey();
    // A license that could not be parsed counts as allowing zero concurrent seats.
    int maxConcurrentTechs = (licenseKey == null) ? 0 : licenseKey.maxConcurrentTechs();
    // Seat columns are hidden only while the key is locked, the license allows no concurrent seats
    // and no tech, active or not, has a concurrent seat type.
    return licenseLocked() && maxConcurrentTechs == 0 && MDSUtils.isEmptyOrNullArray(allConcurrentTechs());
  }
  
  public boolean licenseLocked() {
    return !licenseUnlocked;
  }
  
  public String licenseSeatDescription() {
    WHDLicense lk = licenseKey();
    return lk == null ? null :
                        lk.licenseSeatDescription(translationDict());
  }
  
  public boolean isHostedOrDemo() {
    return AppProperties.isHosted() || AppProperties.isDemo() || AppProperties.isHostedStandalone();
  }
  
  public String licenseKeyStr() {
    // Filled from the parsed license only when empty, so text already typed into the field is
    // kept.
    if (_licenseKeyStr == null) {
      WHDLicense lk = licenseKey();
      if (lk != null) {
        _licenseKeyStr = lk.key();
      }
    }
    return _licenseKeyStr;
  }
  
  /**
   * Writes the same field that licenseKeyStr() reads and saveChanges validates.
   */
  public void setSupportKey(String supportKey) {
    _licenseKeyStr = supportKey;
  }
  
}
