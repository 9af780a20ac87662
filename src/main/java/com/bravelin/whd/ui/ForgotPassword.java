/*
 * Lets a user who forgot their password enter an email address, finds the single Tech or Client
 * account with that address, gives it a random new password and emails it to them. submitEmail
 * does the lookup and reports either no match or more than one match; a single match goes to
 * _attemptPasswordResetForUser. resetPasswordForUser sends aUser down the same path. Results reach
 * the page through showForm, showMessage and errorMessage, with text taken from the session's
 * translation dictionary.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Client;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.SmtpServer;
import com.bravelin.whd.Tech;
import com.bravelin.whd.util.EmailMessages;
import com.bravelin.whd.util.EmailResults;
import com.bravelin.whd.util.HelpdeskPasswordGenerator;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class ForgotPassword extends ERXComponent {
  protected static Logger _logger = LoggerUtils.getLogger(ForgotPassword.class);

  public boolean showForm;
  public boolean showMessage;
  public Client aClient;

  public String email;

  /**
   * Taken from the session when the component is built. A reset writes the new password here and
   * then either saves it or reverts it.
   */
  public EOEditingContext ec = ((Session)session()).defaultEditingContext();
  public Preference aPreference;
  public boolean emailNotFound;

  public String errorMessage = null;

  public boolean isLdapClient;
  public NSArray matchingUsers = NSArray.EmptyArray;
  public EOEnterpriseObject aUser;
  
  private NSDictionary _translationDict;
  
  /**
   * Cached for one render only, because appendToResponse clears it so that each response reads the
   * session's current dictionary.
   */
  public NSDictionary translationDict() {
    if (_translationDict == null) {
      _translationDict = ((Session)session()).translationDict();
    }
    return _translationDict;
  }

  public ForgotPassword(WOContext aContext) {
    super(aContext);
    setShowForm(true);
    setShowMessage(false);
  }

  public void appendToResponse(WOResponse aResponse, WOContext aContext)
  {
    _translationDict = null;
    super.appendToResponse(aResponse, aContext);
  }
  
  public boolean showForm() {
    return showForm;
  }

  public void setShowForm(boolean newShowForm) {
    showForm = newShowForm;
  }

  public boolean showMessage() {
    return showMessage;
  }

  public void setShowMessage(boolean newShowMessage) {
    showMessage = newShowMessage;
  }

  public Client aClient() {
    return aClient;
  }

  public void setAClient(Client newAClient) {
    aClient = newAClient;
  }

  public String email() {
    return email;
  }

  public void setEmail(String newEmail) {
    email = newEmail;
  }

  // ACTIONS
  public WOComponent submitEmail() {
  	// A blank or all-space entry just redisplays the page, and any earlier message stays as it
  	// was.
  	if (email == null || email.trim().equals("")) {
        return null;
      } else {
  	  errorMessage = null;
  	  showMessage = false;
  	  NSMutableDictionary bindings = new NSMutableDictionary();
      // When the session holds a subscriber id from a direct action, both searches are narrowed to
      // that subscriber.
      if (((Session)session()).subscriberIdFromDirectAction != null) {
        bindings.setObjectForKey(((Session)session()).subscriberIdFromDirectAction, "subscriberId");
      }
      // Lowercased before binding, so both searches use the lowercase form of what was typed.
      bindings.setObjectForKey(email.toLowerCase(), "email");

      matchingUsers = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Tech", "EmailSearch", bindings);
      NSArray matchingClients = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Client", "EmailSearch", bindings);

      // Tech matches come first, then Client matches. Only a combined count of exactly one leads
      // to a reset.
      matchingUsers = matchingUsers.arrayByAddingObjectsFromArray(matchingClients);

      // if there is not a matching account, show error message
      if (matchingUsers.count() == 0) {
        setShowMessage(true);
        errorMessage = (String)translationDict().objectForKey("fp.msg.noAccountFoundForAddress");
        return null;
      } else if (matchingUsers.count() > 1) {
        setShowMessage(true);
        errorMessage = (String)translationDict().objectForKey("fp.msg.moreThanOneAcctFound");
        return null;
      } else {
        _attemptPasswordResetForUser((EOEnterpriseObject)matchingUsers.objectAtIndex(0));
      }
      return null;
    }
  }
  
  public WOComponent resetPasswordForUser() {
    _attemptPasswordResetForUser(aUser);
    return null;
  }

  private void _attemptPasswordResetForUser(EOEnterpriseObject user) {
    // In a demo build, a user whose locked value equals 1 is refused before anything is changed.
    if (new Integer(1).equals((Number)user.valueForKey("locked")) && AppProperties.isDemo()) {
      showMessage = true;
      errorMessage = (String)translationDict().objectForKey("fp.msg.featureUnavailableForDemoAcct");
    } else if (user instanceof Client && ((Client)user).isLdapClient()) {
      // if it's a client, check to see if it's an LDAP account
      showMessage = true;
      errorMessage = (String)translationDict().objectForKey("fp.msg.featureUnavailableForLDAPAcct");
    } else {
      String msgEmail = (String)user.valueForKey("email");
      // This preference is also put on the session below, so charset() follows it from then on.
      Preference aPreference = (Preference)user.valueForKeyPath("subscriber.preference");

      String msgNewPassword = HelpdeskPasswordGenerator.randomPassword();
      // The new password is only set in the editing context here. It becomes permanent only
      // through the saveChanges call after the email step.
      user.takeValueForKey(msgNewPassword, "password");

      ((Session)session()).setAPreference(aPreference);

      NSMutableArray sendTo = new NSMutableArray(msgEmail);

      SmtpServer smtpServer = SmtpServer.defaultSmtpServerForSubscriber(aPreference.subscriber());
      String fromAddress = smtpServer.fromAddress();

      if (fromAddress == null) {
        fromAddress = "";
        _logger.error("Attempt to e-mail forgotten password to " + msgEmail + " without first setting the Help Desk email address.");
      }
      
      HelpdeskUser aUser;
      if (user instanceof Client) {
        aUser = (Client)user;
      } else {
        aUser = (Tech)user;
      }
      try {
        EmailResults emailResults = EmailMessages.sendPasswordResetMessage(aPreference, aUser, translationDict(), true);
        // A server that cannot be reached is reported in the results, not thrown.
        if (emailResults.encounteredErrors()) {
          // Errors that the mailer collected are rethrown as the first recorded exception, so they
          // take the same path as exceptions that were thrown.
          throw emailResults.exceptions().objectAtIndex(0).exception;
        }
      } catch (Exception e) {
        _logger.error("", e);
        // Reverting discards the new password, so the account keeps its old one when the email
        // could not be sent.
        ec.revert();
        showMessage = true;
        errorMessage = (String)translationDict().objectForKey("fp.msg.emailFailed");
        // The three placeholders receive the recipient list, the error text and the help desk
        // contact info, in that order.
        errorMessage = LocalizationUtils.replaceVar(errorMessage, 1, sendTo);
        errorMessage = LocalizationUtils.replaceVar(errorMessage, 2, e.getMessage());
        errorMessage = LocalizationUtils.replaceVar(errorMessage, 3, aPreference.helpDeskContactInfo());
      }

      // Runs on both paths. After a revert, no password change is left pending to save.
      ec.saveChanges();

      // The form is hidden after any attempt that reaches this point, whether the email went out
      // or not.
      setShowForm(false);
      matchingUsers = NSArray.EmptyArray;
    }
  }

  public Main returnToLogin() {
    return (Main) pageWithName("Main");
  }

  // ACCESSORS
  public Preference aPreference() {
    return aPreference;
  }
  public void setAPreference(Preference newAPreference) {
    aPreference = newAPreference;
  }

  public String acctInfoOnItsWayMsg() {
    // Reads the session's dictionary directly rather than the per-render cache, and puts the
    // entered email into placeholder 1.
    String msg = ((Session)session()).translationDict().objectForKey("fp.msg.acctInfoOnTheWay");
    msg = LocalizationUtils.replaceVar(msg, 1, email());
    return msg;
  }
  
  public String charset() {
    String charset = "UTF-8";
    // Falls back to UTF-8 until a preference is on the session, for example before a reset sets
    // one.
    if (((Session)session()).aPreference() != null) {
      charset = ((Session)session()).aPreference().charset();
    }
    return charset;
  }

}
