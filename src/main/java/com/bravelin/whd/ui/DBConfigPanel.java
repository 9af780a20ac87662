/*
 * Drives a multi-step database setup component: step 1 edits, saves and tests connection settings
 * for the active connection descriptor, the license steps accept or derive a license key, and step
 * 3 hands off to a database update page. The parent page and this component share state through
 * the bindings "currentStep", "isValidConnection" and "configMessage", each read once and cached,
 * then written back through setters. Within a request, takeValuesFromRequest copies submitted form
 * fields into the working fields, and appendToResponse copies them back and runs the license
 * handling for steps -1 and -2. Actions such as step1Submit, step2Register and step3Continue pick
 * the next step or page from the outcome.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.FrontBaseBackupAgent;
import com.bravelin.util.HelpDeskDatabaseConfigurationProvider;
import com.bravelin.util.Keyboard;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseConnectionDescriptors;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.ShellCommandBackupAgent;
import com.bravelin.util.SystemDefaultTimeZoneProvider;
import com.bravelin.util.license.InvalidKeyException;
import com.bravelin.util.license.InvalidKeySyntaxException;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.DatabaseInfo;
import com.bravelin.whd.HelpDeskLicense;
import com.bravelin.whd.Preference;
import com.bravelin.whd.TimeZoneProvider;
import com.bravelin.whd.WHDLicense;
import com.bravelin.whd.util.UnlimitedStrengthCryptoDetector;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOApplication;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOModelGroup;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;

import er.extensions.components.ERXComponent;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class DBConfigPanel  extends ERXComponent {

    protected static Logger _logger=LoggerUtils.getLogger(DBConfigPanel.class);

    public String message = null;

    public boolean isSysParamTableVisible = false;

    private DialogMessage dialogMessageObject;
    
    /**
     * Resolved lazily: the "dialogMessageObject" binding wins, otherwise a new DialogMessage tied
     * to this component is created. The result is cached, so a later change to the binding is not
     * seen.
     */
    public DialogMessage dialogMessageObject() {
        if (dialogMessageObject == null) {
            dialogMessageObject = (DialogMessage)valueForBinding("dialogMessageObject");
            if (dialogMessageObject == null)
                dialogMessageObject = new DialogMessage(this);
        }
        return dialogMessageObject;
    }

    /**
     * Every assignment in this component sets it to false.
     */
    public boolean step2CannotContinue = false;

    protected static final String _EC_KEY="ec";
    
    public MDSDatabaseConnectionDescriptors descriptorsObj;
    public NSArray descriptors;
    public MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor aDescriptor;
    /**
     * The descriptor chosen in the form; it becomes selectedDescriptor only when
     * step1UpdateFormForDBVendor runs.
     */
    public MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor requestedDescriptor;
    public MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor selectedDescriptor;    

    /**
     * values are bound to the model awaiting submission
     */
    public String host;
    /**
     * Each "a" field is the form-facing copy of the working field before it; step1SaveBindings and
     * step1SetBindings move values between the two sets.
     */
    public String aHost;
    public String dbName;
    public String aDBName;
    public String username;
    public String aUsername;
    public String password;
    public String aPassword;
    public String whdLicenseKey;
    /**
     * Cleared by _resetDescriptors; when true, step3Continue asks for a schema-only
     * initialization.
     */
    public boolean schemaOnly;

    /**
     * Reloads descriptors from the configuration provider and points both requested and selected
     * at the active one, then fills working and form fields from it, with the password taken from
     * passwordDES(). Because it runs after every save, selectedDescriptor afterwards is the
     * reloaded active descriptor, not the object that was just edited.
     */
    private void _resetDescriptors() {
        descriptorsObj = HelpDeskDatabaseConfigurationProvider.databaseConnectionDescriptors();
        descriptors = descriptorsObj.descriptors();
        requestedDescriptor = selectedDescriptor = descriptorsObj.activeDescriptor();
        host = selectedDescriptor.host;
        aHost = host;
        dbName = selectedDescriptor.dbName;
        aDBName = dbName;
        username = selectedDescriptor.username;
        aUsername = username;
        password = selectedDescriptor.passwordDES(); 
        aPassword = password;
        schemaOnly = false;        
    }
    
    public DBConfigPanel(WOContext context) {
        super(context);
        _resetDescriptors();
    }

  /**
   * Returning false stops automatic pushing and pulling of bindings; every binding this component
   * uses is read or written explicitly in its accessors.
   */
  public boolean synchronizesVariablesWithBindings() {
    return false;
  }

  public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
    // super must run first so the "a" fields already hold the submitted values before step 1
    // copies them into the working fields.
    super.takeValuesFromRequest(aRequest,aContext);
    if (currentStep().equals("1")) {
      step1SaveBindings();
    }
  }


  /**
   * Step 1 refreshes the form copies from the working values. Steps -1 and -2 first fill
   * whdLicenseKey; -1 then validates it, which moves the step to 2 or 3 or marks the connection
   * valid, while -2 simply moves to step 2. Any configMessage or error is shown before rendering.
   */
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
      String errorMessage = null;
      if (currentStep().equals("1")) {
        step1SetBindings();
      } else if (currentStep().equals("-1") || currentStep().equals("-2")) {
    	  
    	  // Without unlimited-strength cryptography the key is blanked and a help message is used,
    	  // skipping derivation entirely.
    	  if (UnlimitedStrengthCryptoDetector.isUnlimitedStrengthCryptoAvailable() == false) {
    		  errorMessage = UnlimitedStrengthCryptoDetector.unlimitedCryptoInstallationHelpMessage(true);
    		  whdLicenseKey = "";
    	  } else {
		      try {
			      whdLicenseKey = getOrDeriveWhdLicenseKey();
		      } catch (Throwable e) {
		          _logger.error(e, e);
		          whdLicenseKey = "";
		    	  
		    	  // The error text depends on the failure: a message containing the key-size
		    	  // phrase gets the policy-files hint, a runtime version starting with "1.5" gets
		    	  // the raw error plus that hint, and anything else gets only the raw error.
		    	  if (e.getMessage() != null && e.getMessage().contains("Illegal key size or default parameters"))
		    		  errorMessage = "ERROR: You need to install the [url=http://support.vendor.example/cgi-bin/WebObjects/Support.woa/wa/FaqActions/view?faqId=59]Unlimited Strength Java Cryptography Extension Policy files[/url].";
		    	  else if (System.getProperty("java.version").startsWith("1.5"))
		    		  errorMessage = "ERROR: " + e + " -- You probably need to install the [url=http://support.vendor.example/cgi-bin/WebObjects/Support.woa/wa/FaqActions/view?faqId=59]Unlimited Strength Java Cryptography Extension Policy files[/url].";
		    	  else	    		  
		    		  errorMessage = "ERROR: " + e;
		      }
    	  }

        // An empty key here ends up in handleLicenseSubmission's "Please provide a valid license
        // key." path.
        if (currentStep().equals("-1")) {
          handleLicenseSubmission(whdLicenseKey);
        } else if (currentStep().equals("-2")) {
          setCurrentStep("2");
        }
      }

      // A non-empty configMessage from the parent is shown as a warning and the binding is
      // cleared, so it appears only once; any license error is appended after it instead of
      // replacing it.
      if (!MDSUtils.isEmptyOrNullString(configMessage())) {
        dialogMessageObject().displayWarningMessage(configMessage());
        if (canSetValueForBinding("configMessage"))
          setValueForBinding("","configMessage");
        
        if (errorMessage != null)
        	dialogMessageObject().appendErrorMessage("\n\n" + errorMessage);        
      } else if (errorMessage != null) {
        dialogMessageObject().displayErrorMessage(errorMessage);
      }

    // Dropping the cached editing context makes the next request cycle read the "ec" binding
    // again.
    _ecCache = null;
    super.appendToResponse(aResponse,aContext);
  }


  /**
   * A stored key is returned as is. Otherwise a HelpDeskLicense is built from the stored name and
   * key plus an init code, taken from the preference when one exists and from the stored value
   * when not, and converted to a WHDLicense. The free check always uses the stored init code.
   * Exceptions reach the caller, which in appendToResponse turns them into an error message.
   */
  public String getOrDeriveWhdLicenseKey() throws InvalidKeySyntaxException, 
                                                  InvalidKeyException, 
                                                  java.security.InvalidKeyException {
    // figure out how the license key was provided
    String aLicenseKey = DatabaseInfo.whdLicenseKey(null);
    if (MDSUtils.isEmptyOrNullString(aLicenseKey)) {
      String licenseName = DatabaseInfo.licenseName(null);
      String licenseKey = DatabaseInfo.licenseKey(null);
      Number initCode = DatabaseInfo.initCode(null);
      HelpDeskLicense lk = HelpDeskLicense.licenseForNameKeyAndInitCode(licenseName,licenseKey,aPreference() == null ? DatabaseInfo.initCode(null) : aPreference().initCode());
      WHDLicense whdLicense = WHDLicense.whdLicenseFromHelpDeskLicense(lk,lk.isFree(initCode));
      aLicenseKey = whdLicense.key();
    }
    return aLicenseKey;
  }


    /**
     * A null page name makes step1Cancel return null, which keeps the current page.
     */
    public String cancelPage() {
        return stringValueForBinding("cancelPage");
    }

    public String continuePage() {
        return stringValueForBinding("continuePage");
    }

    /**
     * Reads the binding once, defaulting to false, and serves the cached value afterwards.
     */
    public boolean isValidConnection() {
      if (isValidConnection == null) {
        isValidConnection = booleanValueForBinding("isValidConnection",false);
      }
      return isValidConnection;
    }

    private Boolean isValidConnection = null;

    /**
     * Updates the parent binding when it is settable and always updates the local cache, so
     * isValidConnection() reflects the new value either way.
     */
    public void setIsValidConnection(boolean value) {
      if (canSetValueForBinding("isValidConnection")) {
        setValueForBinding(new Boolean(value),"isValidConnection");
      }
      isValidConnection = new Boolean(value);
    }

  private String _currentStep = null;
  /**
   * Cached after the first read; without a "currentStep" binding the wizard starts at step 1.
   */
  public String currentStep() {
    if (_currentStep == null) {
      /**
       * 1 = print only the connection settings
       * 2 = print connection settings and license key form
       * 3 = continue connection settings with upgrade fields
       * 4 = print simple form (for currently logged in, authorized user)
       * -1 = print license key form (simply hands off to step 2, after handling submitted license key)
       * -2 = print continuation form, to get back to step 2
       */     
      _currentStep = stringValueForBinding("currentStep", "1");
    }
    return _currentStep;
  }

  /**
   * Keeps the parent binding and the cache in sync, so later reads within the same request see the
   * new step.
   */
  public void setCurrentStep(String value) {
    if (canSetValueForBinding("currentStep")) 
      setValueForBinding(value, "currentStep");
    _currentStep = value;
  }

    public String onSuccessfulSaveCallbackAction() {
        // Defaults to an empty string, which performComponentSuccessActions treats as no callback.
        return stringValueForBinding("onSuccessfulSaveCallbackAction","");
    }


    public boolean isInPreferencePane() {
        // Defaults to true, so without the binding step1Submit takes the backup-folder and save
        // path.
        return booleanValueForBinding("isInPreferencePane",true);
    }

    public String configMessage() {
      return stringValueForBinding("configMessage", "");
    }

    private Preference aPreference;

    /**
     * Looks first at the "aPreference" binding and then at the session's "aPreference" key; the
     * result can still be null, which timeZoneProvider and getOrDeriveWhdLicenseKey check for.
     */
    public Preference aPreference() {
      if (aPreference == null) {
        aPreference = (Preference)valueForBinding("aPreference");
        if (aPreference == null)
          aPreference = (Preference)session().valueForKey("aPreference");
      }
      return aPreference;
    }

    private EOEditingContext _ecCache = null;

    /**
     * Prefers the "ec" binding and falls back to the session's default editing context;
     * appendToResponse clears the cache after each cycle.
     */
    public EOEditingContext ec() {
      if (_ecCache == null) {
        _ecCache = (EOEditingContext) valueForBinding(_EC_KEY);
        if (_ecCache == null) {
          _logger.debug("DBConfigPanel: No 'ec' binding provided; using session-default editing context.");
          _ecCache = session().defaultEditingContext();
        }
      }
      return _ecCache;
    }

    public void setEc(EOEditingContext ec) {
    }

    /**
     * Copies form values into the working fields, the direction used after a submission.
     */
    private void step1SaveBindings() {
        _logger.info("In step1SaveBindings.. aHost = " + aHost);
        host = aHost;
        dbName = aDBName;
        username = aUsername;
        password = aPassword;
    }

    /**
     * Copies working values back into the form fields, the opposite direction from
     * step1SaveBindings.
     */
    private void step1SetBindings() {
        aHost = host;
        aDBName = dbName;
        aUsername = username;
        aPassword = password;
    }


      public WOComponent step1UpdateFormForDBVendor() {
	  // Returning null redisplays this page, now built from the newly chosen descriptor.
	  selectedDescriptor = requestedDescriptor;
	  return null;
      }


    /** Message shown when the support contract has expired and the database needs an upgrade. */
    private String errorMessageForExpiredSupport() {
      String licenseError = "Your support contract has expired. It must be renewed in order to upgrade to version "+AppProperties.appVersion()+".";
      licenseError += "  Please contact billing@vendor.example to request a renewal quote.";
      return licenseError;
    }



    /**
     * Checks run in a fixed order: missing or unparsable key, expired key, a hosted-only key on a
     * non-hosted install, then an out-of-date database. Each failure shows a message and returns
     * to step 2, except the out-of-date database with current support, which moves to step 3. Only
     * a key passing every check marks the connection valid. An InvalidKeyException shows its own
     * message; any other exception shows the generic one.
     */
    private void handleLicenseSubmission(String whdLicenseKey) {
        _logger.info("Handling license submission.");
        WHDLicense lk = null;
        boolean obtainedKey = false;
        boolean isKeyExpired = false;
        boolean isSupportExpired = false;
        String errorMessage = null;

        if (MDSUtils.isEmptyOrNullString(whdLicenseKey)) {
          errorMessage = "Please provide a valid license key.";
        } else {
          try {
            lk = WHDLicense.licenseFromLicenseKey(whdLicenseKey);
            obtainedKey = true;
            isKeyExpired = lk.isExpired();
            isSupportExpired = lk.isSupportExpired();
          } catch (InvalidKeyException e) {
            errorMessage = e.getMessage();
          } catch (Exception e) {
            errorMessage = "Please provide a valid license key.";
          }
        }


        // If parsing succeeded but isExpired or isSupportExpired threw, obtainedKey is also true,
        // so both this block and the next one run.
        if (errorMessage != null) {
          dialogMessageObject().displayErrorMessage(errorMessage+"<br><br>For assistance, contact "+"<a href=\"mailto:sales@vendor.example?subject=Web%20Help%20Desk%20license\">sales@vendor.example</a>"+".");
          setIsValidConnection(false);
          setCurrentStep("2");
          step2CannotContinue = false;
        }

      if (obtainedKey) {
        if (isKeyExpired) {
          dialogMessageObject().displayErrorMessage("Your license key has expired. Please contact <a href=\"mailto:billing@vendor.example?subject=Web%20Help%20Desk%20license%20renewal\">billing@vendor.example</a> to renew your license.");
          setIsValidConnection(false);
          setCurrentStep("2");
          step2CannotContinue = false;
        } else if (!AppProperties.isHosted() && !AppProperties.isHostedStandalone() && lk.isHosted()) {
          _logger.warn("Provided license is a hosted-account support key. Cannot be used as a license.");
          dialogMessageObject().displayErrorMessage("License key is invalid.");
          setIsValidConnection(false);
          setCurrentStep("2");
          step2CannotContinue = false;
        } else if (!DatabaseInfo.dbIsUpToDate()) {
          // An expired support contract blocks the upgrade, so the wizard stays on step 2 instead
          // of offering step 3.
          if (isSupportExpired) {
            dialogMessageObject().displayWarningMessage(errorMessageForExpiredSupport());
            setIsValidConnection(false);
            setCurrentStep("2");
            step2CannotContinue = false;
          } else {
            dialogMessageObject().displayWarningMessage(selectedDescriptor.databaseDescription()+" is not up to date with Web&nbsp;Help&nbsp;Desk&nbsp;"+AppProperties.appVersion()+".<br><br>Click 'Continue' to update the database.");
            setIsValidConnection(false);
            setCurrentStep("3");
            step2CannotContinue = false;
          }
        } else {
          // The current step is left unchanged on success; callers act on isValidConnection()
          // instead.
          dialogMessageObject().displayInfoMessage("Connection settings have been saved and will take effect<br>" +
                                        "when the application is restarted. Backup settings apply to the<br>" +
                                        "current database and take effect immediately.");
          setIsValidConnection(true);
        }
      }
    }


    public Main returnToLogin() {
        return (Main) pageWithName("Main");
    }


  /**
   * Saves and tests the settings through step1Submit first and attempts the backup only if that
   * left no error showing. The page from step1Submit is returned even when the backup fails.
   */
  public WOComponent performBackupNow() {
    WOComponent nextPage = step1Submit();
    if (!dialogMessageObject().isShowingErrorMessage()) {
      try {
        if (selectedDescriptor.isEmbedded) { // TODO fix hardcoded dbvendor test
          FrontBaseBackupAgent backupAgent = new FrontBaseBackupAgent();
          backupAgent.setBackupFolder(aPreference().dbBackupFolder());
          backupAgent.performBackup();
          // The configured folder is used only for the message; when it is empty, the message
          // shows defaultBackupFolder() instead.
          String backupFile = aPreference().dbBackupFolder();

          if (MDSUtils.isEmptyOrNullString(backupFile))
            backupFile = defaultBackupFolder();

          dialogMessageObject().displayInfoMessage("Database was backed up to '"
                                                                                +backupFile
                                                                                +"'.");

        } else {
          // Non-embedded databases are backed up only with a user-supplied shell command; without
          // one the backup is refused.
          if (MDSUtils.isEmptyOrNullString(aPreference().dbBackupCommand())) {
            dialogMessageObject().displayErrorMessage("Cannot backup database because no Backup Command has been provided.");
          } else {
            ShellCommandBackupAgent backupAgent = new ShellCommandBackupAgent(aPreference().dbBackupCommand());
            backupAgent.performBackup();
            dialogMessageObject().displayInfoMessage("Backup Command executed successfully.");
          }
        }
      } catch (Exception e) {
        dialogMessageObject().displayErrorMessage(MDSUtils.beautifiedMessageForThrowable(e));
      }
    }
    return nextPage;
  }
    
    /**
     * Saves the connection credentials and parameters and tests the connection.
     * @return the success page if the connection is valid, otherwise null
     */
    public WOComponent step1Submit() {
      // Order matters: the demo check, copying the form into the descriptor, persisting and
      // reloading, the database-name check, the connection test, and then the preference save.
      _logger.info("In step1submit()");
      _logger.info("In submitButton()");
      if(((Application)application()).isDemoMode())	{
          dialogMessageObject().displayErrorMessage("Sorry, you cannot save the database settings in the online demo.");
      	// Discards pending edits in the session's default editing context so nothing from the demo
      	// session is saved later.
      	session().defaultEditingContext().revert();
          return null;
      }

      step1SaveBindings();
      _logger.info("DBConfigPanel.step1Submit(): dbName = " + dbName);

    // store the values in the model/defaults database
      selectedDescriptor.dbName = dbName;
      selectedDescriptor.host = host;
      selectedDescriptor.username = username;
      selectedDescriptor.setPasswordDES(password);
      
      try {
          HelpDeskDatabaseConfigurationProvider.getDefaultProvider().saveDescriptorSettings(selectedDescriptor);
          // The descriptors are reloaded on both success and IOException, so the form shows what
          // was actually persisted.
          _resetDescriptors();
      } catch (IOException e) {
          _resetDescriptors();
          _logger.error(e, e);
          dialogMessageObject().displayErrorMessage(e);
          return null;
      }
      
      WOActionResults nextPageComponent = null;
      // Cleared before testing so that any failure below leaves the connection marked invalid.
      setIsValidConnection(false);
      boolean validConnectionSettings = false;
      // This check runs on the reloaded descriptor, after the settings were already persisted.
      if (selectedDescriptor.requiresDBName() && MDSUtils.isEmptyOrNullString(selectedDescriptor.dbName)) {
          dialogMessageObject().displayErrorMessage("Please provide the database name.");
          return null;
      }

      // Now test the connection
      try {
        // Exceptions report their message; other throwables, such as errors, report toString(),
        // since their message may be absent.
        selectedDescriptor.assertConnection();
        validConnectionSettings = true;
        setIsValidConnection(true);
        _logger.info("Established connection with database.");
      } catch (Exception e) {
        _logger.debug(e, e);
            dialogMessageObject().displayErrorMessage("Unable to establish connection:<br>"+MDSUtils.escapeHTML(e.getMessage()));
      } catch (Throwable e) {
        _logger.debug(e, e);
            dialogMessageObject().displayErrorMessage("Unable to establish connection:<br>"+MDSUtils.escapeHTML(e.toString()));
      }
      _logger.info ("DBConfigPanel.java.step1Submit(): isValidConnection = " + isValidConnection());
      if (validConnectionSettings) {

        _logger.info("DBConfigPanel.step1submit(): default mg = "+EOModelGroup.defaultGroup());
        if (isInPreferencePane()) {

          boolean backupFolderWriteError = false;

          // Unless the folder is already flagged as the default (1), an empty folder is switched
          // to the default, and a non-empty one must be an existing writable directory. A bad
          // folder only adds a warning and does not block the save.
          if (!new Integer(1).equals(aPreference().dbBackupFolderIsDefault())) {
            if (MDSUtils.isEmptyOrNullString(aPreference().dbBackupFolder())) {
              aPreference().setDbBackupFolderIsDefault(new Integer(1));
            } else {
              File aFile = new File(aPreference().dbBackupFolder());
              if (!aFile.canWrite() || !aFile.isDirectory()) {
                backupFolderWriteError = true;
              }
            }
          }
        
          // Persists preference changes, including any default-folder flag set just above.
          ec().saveChanges();
          String msg = "Connection settings have been saved and will take effect when " +
            "the application is restarted. Backup settings apply to database currently in use " +
            "and take effect immediately.";
        dialogMessageObject().displayInfoMessage(msg);
        if (backupFolderWriteError) {
          dialogMessageObject().appendErrorMessage("<br><br>The backup folder '"+aPreference().dbBackupFolder()+"' is not writeable. Please verify that the folder exists and that the Web Help Desk has write permission.");
        }
      } else {
        // Outside the preference pane nothing is saved through the editing context; the user is
        // only told to restart.
        String msg = "Connection settings have been saved and will take effect when " +
          "the application is restarted. Please restart the Web Help Desk now.";
		  dialogMessageObject().displayInfoMessage(msg);
      }
    }

    Keyboard.in.pause("About to leave DBConfigPanel::step1Submit...");
    // Moves on only when the connection test succeeded; otherwise the same page shows the
    // messages.
    if (isValidConnection()) {
      return performComponentSuccessActions();
    } else {
      return null;
    }

  } // step1Submit()


    /**
     * Returns null to stay on the page when no "cancelPage" binding is set.
     */
    public WOComponent step1Cancel() {
        if (cancelPage() != null) {
            return pageWithName(cancelPage());
        } else {
            return null;
        }
    }


    /**
     * Stores the submitted key and validates it. If that throws, the key is parsed to get its
     * underlying license name and key, those are stored instead, and validation runs again with
     * the parsed license's key. An unparsable key ends on step 2 with an error.
     */
    public WOComponent step2Register() {    
      try {
        DatabaseInfo.setLicenseKey(whdLicenseKey);
        handleLicenseSubmission(whdLicenseKey);        
      } catch (Exception e) {
        WHDLicense license;
        try {
          license = WHDLicense.licenseFromLicenseKey(whdLicenseKey);
        } catch (InvalidKeyException e1) {
          dialogMessageObject().displayErrorMessage("Please provide a valid license key." +
                                                                             "<br><br>" +
                                                                             "For assistance, contact <a href=\"mailto:sales@vendor.example?subject=Web%20Help%20Desk%20license\">sales@vendor.example</a>.");
                setIsValidConnection(false);
                setCurrentStep("2");
          step2CannotContinue = false;
          return null;
        }
        String licenseName = license.helpDeskLicense().name();
        String licenseKey = license.helpDeskLicense().key();
        DatabaseInfo.setLicenseNameAndKey(licenseName,licenseKey);        
        handleLicenseSubmission(license.key());
      }
      if (isValidConnection()) {
        return performComponentSuccessActions();
      }
      return null;
    }

    /**
     * Returning null with step 1 redisplays this component on the connection settings form.
     */
    public WOComponent step2Cancel() {
        setCurrentStep("1");
        return null;
    }

    public WOComponent step2DatabaseSettings() {
        return step2Cancel();
    }


    /**
     * Delegates directly to DatabaseInfo, so the answer reflects the currently connected database.
     */
    public boolean isUninitializedDatabase() {
        return DatabaseInfo.isUninitializedDatabase();
    }


    /**
     * A system clock before the ship date aborts with an exception after resetting to step 2.
     * Otherwise the update progress page is returned with this component as its
     * "callingComponent".
     */
    public WOComponent step3Continue() {
      if (!AppProperties.isClockAfterShipDate()) {
        setCurrentStep("2");
        throw new RuntimeException("System clock must be current in order to perform an update.");
      }
      if (schemaOnly) {
        AppProperties.setIsInitSchemaOnlySelected(true);
      }
        WOComponent progressPage = pageWithName("DBUpdateProgress");
        progressPage.takeValueForKey(this, "callingComponent");
      return progressPage;
    }

    public WOComponent step3Cancel() {
      setCurrentStep("1");
      return null;
    }

    
    /**
     * The parent action named by the binding runs first, and only if it is non-blank; then the
     * "continuePage" binding, when set, chooses the next page.
     */
    public WOComponent performComponentSuccessActions() {
      // evaluate the onSuccessfulSaveCallbackAction method
      if ((onSuccessfulSaveCallbackAction() != null) &&
          !onSuccessfulSaveCallbackAction().trim().equals("")) {
        performParentAction(onSuccessfulSaveCallbackAction());
      }

      if (continuePage() != null) {
        return pageWithName(continuePage());
      } else {
        return null;
      }
    }

    // TODO This is FrontBase-specific
    public String defaultBackupFolder() {
        // The literal placeholder is returned when an IOException stops path resolution.
        String path, whdDir;
        File appFile;
        String folder = "<WebHelpDesk>/FrontBase4/Backups/whd.fb";
        try {
            path = WOApplication.application().path();
            appFile = new File(path);
            appFile = new File(appFile.getCanonicalPath());
            // Go up several directory levels from the application path
            // to reach the installation directory.
            whdDir = appFile.getParentFile().getParentFile().getParentFile().getParentFile().getParent();
            folder = (new File(whdDir+File.separator+"FrontBase4"+File.separator+"Backups"+File.separator+"whd.fb")).getCanonicalPath();
        } catch (IOException e) {
            _logger.error("Error while attempting to determine default backup location: "+e,e);
        }
        return folder;
    }

    /**
     * Always true in this component, whatever the session state.
     */
    public boolean authenticated() {
        return true;
    }
    
    
    /**
     * A logged-in user's own provider wins; otherwise the preference's default business zone is
     * used, and the system default is used only when there is no preference.
     */
    public TimeZoneProvider timeZoneProvider() {
      TimeZoneProvider provider;
      if (((HelpdeskSession)session()).currentUser() == null) {
        if (aPreference() == null)
        provider = SystemDefaultTimeZoneProvider.getDefaultInstance();
        else 
          provider = aPreference().defaultBusinessZone();
      } else {
        provider = ((HelpdeskSession)session()).currentUser().timeZoneProvider();
      }
      return provider;
    }

    
    
}
