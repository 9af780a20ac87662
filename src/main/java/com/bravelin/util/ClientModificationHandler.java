/*
 * Carries out validation, saving, soft deletion and password resets for one client on behalf of
 * one tech, all through the editing context given at construction. Changes made to the client stay
 * pending in that context until saveChanges, deleteClient or resetPasswordTo saves it. Failures
 * meant for the user come back as ClientModificationException subclasses whose message is written
 * for a dialog. The validation and password reset methods write their results into a DialogMessage
 * instead. In demo mode, a client whose locked value is 1 can be neither edited nor deleted.
 */
package com.bravelin.util;

import com.bravelin.whd.Client;
import com.bravelin.whd.ClientPermission;
import com.bravelin.whd.ClientValidator;
import com.bravelin.whd.Permission;
import com.bravelin.whd.Preference;
import com.bravelin.whd.SmtpServer;
import com.bravelin.whd.Tech;
import com.bravelin.whd.util.EmailMessages;
import com.bravelin.whd.util.EmailResults;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSDictionary;

import org.apache.log4j.Logger;

public class ClientModificationHandler {
    protected static Logger _logger = LoggerUtils.getLogger(ClientModificationHandler.class);

    private EOEditingContext _ec;
    private Client _client;
    private Tech _currentTech;
    /**
     * When true, any client whose locked() equals 1 is treated as a demo account.
     */
    private boolean _demoMode;

    public ClientModificationHandler(EOEditingContext ec, Client client, Tech currentTech, boolean demoMode) {
        _ec = ec;
        _client = client;
        _currentTech = currentTech;
        _demoMode = demoMode;
    }

    /**
     * Common base for the checked exceptions thrown here. A caller can catch this one type and
     * show getMessage() in a dialog.
     */
    public static class ClientModificationException extends Exception {
        public ClientModificationException( String msgForDialogMessageObj ) {
            super( msgForDialogMessageObj );
        }
    }

    public static class RequiredValueException extends ClientModificationException {
        public RequiredValueException( String msgForDialogMessageObj ) {
            super( msgForDialogMessageObj );
        }
    }

    /**
     * The demo check runs before field validation. Comparing with new Integer(1).equals(...)
     * treats a null locked() as unlocked instead of failing.
     */
    public void checkForRequiredValues(NSDictionary translationDict) throws RequiredValueException {
        // Check the demo
        if (_demoMode && new Integer( 1 ).equals( _client.locked() )) {
            // Reverting drops the pending edits in the editing context, so a later save through
            // the same context does not store the rejected changes.
            _ec.revert(  );
            throw new RequiredValueException ("Sorry, you cannot edit a Demo account.  Feel free to create a new Client if you like.");
        }

        // Check the user-defined fields
        ClientPermission clientPermission = _client.subscriber().preference().clientPermission();
        try {
            // The rules for required user-defined fields come from the subscriber's preferences. A
            // missing value is rethrown as RequiredValueException with the same message.
            clientPermission.validateRequiredFields( _currentTech, _client, translationDict );
        } catch (Permission.RequiredAttributeNotProvidedException e) {
            throw new RequiredValueException (e.getMessage());
        }
    }

    public boolean isErrorWhileValidatingClient( DialogMessage dialogMessageObject,
                                                 NSDictionary translationDict ) {
        // Delegates to ClientValidator with this client, the dialog object and the translation
        // dictionary, and returns its boolean unchanged.
        return ClientValidator.isErrorWhileHandlingUserValidation( _client,
                                                                   dialogMessageObject,
                                                                   translationDict );
    }

    public static class ErrorWhileSavingChangesException extends ClientModificationException {
        public ErrorWhileSavingChangesException( String msgForDialogMessageObj ) {
            super( msgForDialogMessageObj );
        }
    }

    public void saveChanges() throws ErrorWhileSavingChangesException {
        try {
            // Any failure is logged with its stack trace and rethrown as a checked exception whose
            // message includes the original exception's text.
            MDSDatabaseUtils.saveChangesToDatabase( _ec );
        } catch (Exception ex) {
            _logger.error( "Problem saving client: " + ex, ex );
            throw new ErrorWhileSavingChangesException("There was a problem saving the record " + ex);
        }
    }

    public static class ErrorWhileDeletingClientException extends ClientModificationException {
        public ErrorWhileDeletingClientException( String msgForDialogMessageObj ) {
            super( msgForDialogMessageObj );
        }
    }

    /**
     * This is a soft delete: the record is flagged with deleted = 1 and saved, not removed. The
     * demo check runs first, then the tech's clientDelete flag, which must equal 1. A null flag
     * denies the delete.
     */
    public void deleteClient() throws ErrorWhileDeletingClientException {
        // Do not allow delete if demo mode and it's a Demo account
        if (_demoMode && new Integer( 1 ).equals( _client.locked() )) {
            throw new ErrorWhileDeletingClientException(
                    "Sorry, you cannot delete a Demo account.");
        }

        // Check for permission
        if (!new Integer( 1 ).equals( _currentTech.clientDelete() )) {
            throw new ErrorWhileDeletingClientException(
                    "Sorry, you do not have permission to delete clients.");
        }

        // Delete the client
        _client.setDeleted(new Integer( 1 ));
        // Unlike saveChanges, this save is not wrapped, so any unchecked exception it throws
        // reaches the caller directly.
        MDSDatabaseUtils.saveChangesToDatabase( _ec );

    }

    /**
     * Stores an MD5 hash as the password. For plain-text input, it keeps the text in newPassword
     * so the confirmation message can show it. It saves at once and then, if asked, mails the
     * client.
     */
    public void resetPasswordTo(String newPassword,
                                boolean sendClientEmail,
                                Preference aPreference,
                                DialogMessage dialogMessageObject) {
        // If the password value has not been encrypted, do so here
        if (!MD5.isEncrypted( newPassword )) {
            // And store the original text password in newPassword for including in mail app
            _client.setNewPassword( newPassword );

            // And the encrypted one in the password field of the account
            String md5Password = MD5.encrypt( newPassword );
            _client.setPassword( md5Password );
        } else {
            // For some reason, an encrypted password was sent to this method.
            // The text password is unknown, so clear any earlier one.
            _client.setNewPassword( null );
            _client.setPassword( newPassword );
        }

        // The reset is saved before any mail is attempted, so a mail failure below never undoes
        // it.
        MDSDatabaseUtils.saveChangesToDatabase( _ec );
        dialogMessageObject.appendInfoMessage( "The client's password has been reset to \"" +
                _client.newPassword() +
                "\"." +
                "<br>" );

        // Send the client the new login info if requested
        if (sendClientEmail) {
            // See if an email address has been configured
            SmtpServer smtpServer = SmtpServer.defaultSmtpServerForSubscriber( aPreference.subscriber() );
            String fromAddress = smtpServer.fromAddress();
            // A null from address stops the mail step: the error goes to both the log and the
            // dialog, and nothing is sent.
            if (fromAddress == null) {
                fromAddress = "";
                String msg = "New login information could not be mailed to " +
                        _client.email() +
                        " because the Web Help Desk email address has not been specified. " +
                        "(See Setup > E-Mail > Incoming Mail Account > E-Mail Address and " +
                        "Setup > E-Mail > Outgoing Mail Account > Help Desk E-Mail Address.)";
                _logger.error( "Attempt to e-mail password to " + _client.email() + " without first setting the Help Desk email address." );
                dialogMessageObject.appendErrorMessage( msg );
            } else {
                try {
                    // The mail uses the translation dictionary from the client's last login, not
                    // one supplied by the caller.
                    EmailResults emailResults = EmailMessages.sendPasswordResetMessage( aPreference, _client, _client.translationDictionaryFromLastLogin(), false );
                    // An empty or null exceptions array counts as success. Otherwise the results
                    // object writes its own messages into the dialog.
                    if( MDSUtils.isEmptyOrNullArray( emailResults.exceptions() ) ) {
                        String msg = "New login information has been sent to " + _client.email() + ".";
                        dialogMessageObject.appendMessage( msg, 1, false );
                    } else {
                        emailResults.addResultsToDialogMessage( dialogMessageObject );
                    }
                } catch (Exception mailException) {
                    // Mail errors are caught and reported in the dialog, so a mail failure leaves
                    // the reset saved and does not escape this method.
                    _logger.error( mailException, mailException );
                    dialogMessageObject.appendMessage( "An error occurred while attempting to e-mail new password " +
                            "to " + _client.email() +
                            ": " + mailException.toString(),
                            2,
                            false );
                }
            }
        }
    }
}
