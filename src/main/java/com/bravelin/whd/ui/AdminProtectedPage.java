/*
 * Login gate for admin-only pages. authenticate() looks up a Tech by subscriber and user name,
 * compares the MD5 of the entered password with the stored value and accepts only admins. On
 * success it passes the tech and its preference back through the currentUser and preference
 * bindings and sets isSuccessfullyAuthenticated, which logout() clears again. Messages go to the
 * dialog message object from the dialogMessageObject binding, or to a default one owned by this
 * component.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MD5;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableDictionary;

import er.ajax.AjaxUtils;
import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class AdminProtectedPage extends ERXComponent {
   private static final long serialVersionUID = 1L;
   protected static Logger _logger = LoggerUtils.getLogger(LoggerLevels.class);
   public Preference aPreference;
   /**
    * Set by authenticate() and cleared by logout(), each only when its didAuthenticate or
    * willLogout binding is true or unbound.
    */
   public boolean isSuccessfullyAuthenticated = false;

   public String dialogMessage;
   public int messageType;
   public boolean showMessage;
   public boolean showButton;

   public AdminProtectedPage(WOContext context) {
      super(context);
   }

   public void appendToResponse(WOResponse aResponse, WOContext aContext) {
      super.appendToResponse(aResponse, aContext);
      // Adds the prototype.js script to the page head after the superclass renders the component.
      AjaxUtils.addScriptResourceInHead(aContext, aResponse, "prototype.js");
   }

   public boolean synchronizesVariablesWithBindings() {
      return false;
   }

   public String pageLabel() {
      return this.stringValueForBinding("pageLabel", "");
   }

   private DialogMessage defaultDialogMessageObject = new DialogMessage(this);

   public DialogMessage dialogMessageObject() {
      // The parent can supply a shared message object; without one, this component uses its own.
      return (DialogMessage) objectValueForBinding("dialogMessageObject", this.defaultDialogMessageObject);
   }

   public String username;
   public String password;

   public static class NoUserFoundException extends Exception {
      private static final long serialVersionUID = 1L;
      // Thrown when there is no user account in the database with the given name
   }

   public static class MoreThanOneUserFoundException extends Exception {
      private static final long serialVersionUID = 1L;
      // Thrown when there is more than one user account in the database with the given name
   }

   public WOComponent authenticate() {
      EOEditingContext ec = session().defaultEditingContext();
      // Missing input returns early with a message, before any database fetch.
      if (this.username == null) {
         _logger.debug("Did not enter a user name");
         this.dialogMessageObject().displayErrorMessage("Please enter a user name.");
         return null;
      }

      if (this.password == null) {
         _logger.debug("Did not enter a password");
         this.dialogMessageObject().displayErrorMessage("Please enter a password.");
         return null;
      }

      Tech aTech = null;
      try {
         NSMutableDictionary<String, Object> bindings = new NSMutableDictionary<>();
         bindings.setObjectForKey(this.subscriberId(), "subscriberId");
         bindings.setObjectForKey(this.username, "userName");

         // The name is looked up within the subscriber. More than one match, or none, is turned
         // into an exception so both cases end in the same generic message with aTech left null.
         NSArray<Tech> techArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Tech", "EmailSearch", bindings);
         if (techArray.count() > 1)
            throw new MoreThanOneUserFoundException();
         if (techArray.count() == 0)
            throw new NoUserFoundException();

         aTech = techArray.objectAtIndex(0);
      } catch (MoreThanOneUserFoundException ex) {
         _logger.error("More than one match found for technician '" + this.username + ".", ex);
         this.dialogMessageObject().displayErrorMessage("Incorrect username or password.  Please try again.");
      } catch (NoUserFoundException ex) {
         _logger.debug("Could not find Tech: " + this.username + " in database.");
         this.dialogMessageObject().displayErrorMessage("Incorrect username or password.  Please try again.");
      }

      if (aTech != null) {
         // The password is checked for admins and non-admins alike, so a wrong password always
         // yields the same generic message whatever the account's role.
         if (aTech.isAdmin()) {
            if (!aTech.password().equals(MD5.encrypt(password))) {
               _logger.debug("Incorrect username or password.");
               this.dialogMessageObject().displayErrorMessage("Incorrect username or password.  Please try again.");
               return null;
            }
            this.aPreference = aTech.preference();

            // Hand the authenticated tech (currentUser) and its preference
            // back to the parent component through the bindings.
            if (this.hasBinding("currentUser"))
               this.setValueForBinding(aTech, "currentUser");
            if (this.hasBinding("preference"))
               this.setValueForBinding(aPreference, "preference");
            // didAuthenticate defaults to true when unbound; on acceptance the entered credentials
            // are cleared from the fields.
            if (this.booleanValueForBinding("didAuthenticate", true)) {
               this.isSuccessfullyAuthenticated = true;
               this.username = null;
               this.password = null;
            }

         } else {
            if (!aTech.password().equals(MD5.encrypt(this.password))) {
               _logger.debug("Incorrect username or password.");
               this.dialogMessageObject().displayErrorMessage("Incorrect username or password.  Please try again.");
               return null;
            }
            // A non-admin with the right password gets the administrator message and is not
            // authenticated.
            _logger.debug("You must be an administrator to access this page.");
            this.dialogMessageObject().displayErrorMessage("You must be an administrator to access this page.");
         }
      }
      return null;
   }

   public Number subscriberId() {
      Number id = (Number) valueForBinding("subscriberId");
      // A missing or zero subscriberId binding falls back to subscriber 1.
      if (MDSUtils.isZeroOrNull(id))
         id = new Integer(1);
      return id;

   }

   public WOComponent logout() {
      WOComponent nextPage = null;
      // willLogout defaults to true; nextPage stays null, so the same page is shown again.
      if (this.booleanValueForBinding("willLogout", true)) {
         this.isSuccessfullyAuthenticated = false;
         this.username = null;
         this.password = null;
      }
      return nextPage;
   }

}
