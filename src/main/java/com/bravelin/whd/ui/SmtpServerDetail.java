/*
 * Edits one SMTP server record taken from the detail display group, creating and inserting a new
 * server into the editing context when nothing is selected. The server, the subscriber's email
 * accounts and the default incoming account are cached in fields that appendToResponse clears
 * before each render, and nextItem/previousItem clear the server after moving the selection, so
 * the next smtpServer() call reads the current selection. The save, cancel, delete and makeDefault
 * actions all work on smtpServer(); save and delete commit through ec().saveChanges() and report
 * their outcome through the dialog message object.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.EmailAccount;
import com.bravelin.whd.Session;
import com.bravelin.whd.SmtpServer;
import com.bravelin.whd.util.EmailUtils;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableDictionary;

public class SmtpServerDetail extends DetailComponent {

    /**
     * Labels and values are index-aligned, so "Anonymous" maps to SMTP_ANONYMOUS and "Simple" to
     * SMTP_SIMPLE; keep both arrays in the same order.
     */
    public NSArray<String> smtpAuthenticationLabels = new NSArray<String>(new String[] { "Anonymous", "Simple" });
    public NSArray<Integer> smtpAuthenticationValues =
        new NSArray<Integer>(new Integer[] { SmtpServer.SMTP_ANONYMOUS, SmtpServer.SMTP_SIMPLE });
    public EmailAccount anEmailAccount;
    public EmailAccount selectedEmailAccount;
    
    public EmailAccount selectedEmailAccount() {
        return selectedEmailAccount;
    }

    public void setSelectedEmailAccount(EmailAccount selectedEmailAccount) {
        this.selectedEmailAccount = selectedEmailAccount;
    }
    
    public SmtpServerDetail(WOContext context) {
        super(context);
    }

    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Clear the cached values for each request so they are
        // fetched again for the current selection.
        _smtpServer = null;
        _availableEmailAccounts = null;
        _defaultIncomingAccount = null;
        // The caches are cleared before the superclass renders, so the lazy getters refetch during
        // this render.
        super.appendToResponse(aResponse, aContext);
    }

    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    /**
     * Uses the given DialogMessage object as this component's
     * cached message object.
     */
    @Override
    public void setDialogMessageObject(DialogMessage aMessageObject) {
        _dialogMessageObjectCache = aMessageObject;
    }

    private SmtpServer _smtpServer;

    public SmtpServer smtpServer() {
        // Lazily resolves the server once per request cycle; if the display group has no
        // selection, a new server is created and appended so it becomes the edited item.
        if (_smtpServer == null) {
            _smtpServer = (SmtpServer) detailItemDG().selectedObject();

            if (_smtpServer == null) {
                _smtpServer = new SmtpServer();
                // The isNew flag lets cancel() remove this unsaved object and is cleared by
                // save().
                _smtpServer.setIsNew(true);
                ec().insertObject(_smtpServer);
                // The subscriber is converted into ec() so the relationship joins objects from the
                // same editing context.
                _smtpServer.setSubscriber(MDSUtils.localInstanceOfObject(ec(), subscriber()));

                // Add the object to the list
                detailItemDG().insertObjectAtIndex(_smtpServer,
                        detailItemDG().displayedObjects().count());
            }
        }

        return _smtpServer;
    }

    private NSArray<EmailAccount> _availableEmailAccounts = null;

    // returns a local array of the available email accounts
    public NSArray<EmailAccount> availableEmailAccounts() {
        if (_availableEmailAccounts == null) {
            // Local instances keep the account list in ec(), the same context as the server being
            // edited.
            _availableEmailAccounts = MDSUtils.localInstancesOfObjects(ec(), subscriber().emailAccounts());
        }
        return _availableEmailAccounts;
    }
    
    private EmailAccount _defaultIncomingAccount = null;
    
    public EmailAccount defaultIncomingAccount() {
        if (_defaultIncomingAccount == null) {
            _defaultIncomingAccount = EmailAccount.defaultEmailAccountForSubscriber(subscriber());
        }
        return _defaultIncomingAccount;
    }
    
    public boolean defaultIncomingAccountHasAddress() {
        EmailAccount ea = defaultIncomingAccount();
        // False when no default account exists or when its mailTicketsEmail is null or empty.
        return (ea != null && !MDSUtils.isEmptyOrNullString(ea.mailTicketsEmail()));
    }

    public WOActionResults makeDefault() {
        SmtpServer smtpServer = smtpServer();
        // Marks this server as default and clears the flag on every other server of the
        // subscriber; nothing is saved here, so the change waits for save(), and returning null
        // redisplays the page.
        smtpServer.setIsDefault(1);

        NSArray<SmtpServer> allServers = SmtpServer.smtpServersForSubscriber(smtpServer.subscriber());

        for (SmtpServer server : allServers) {
            // The current server is skipped so it keeps the value 1 set above.
            if (!MDSUtils.eoEqualsEo(smtpServer, server)) {
                server.setIsDefault(0);
            }
        }
        return null;
    }

    @Override
    public WOComponent save() {
        SmtpServer smtpServer = smtpServer();
        // Without a host nothing is saved and the error is shown.
        if (MDSUtils.isEmptyOrNullString(smtpServer.host())) {
            dialogMessageObject().displayErrorMessage("You must enter a server name or IP address.");
            return null;
        }

        // This is a safety to make sure clear-text passwords
        // do not get saved in the database.
        smtpServer().encryptPasswordIfNecessary();

        boolean testOK = false;
        // A null message means the connection check passed.
        String msg = EmailUtils.messageForSmtpValidationFailure(smtpServer);
        boolean hostedUsingDefaultSmtp = isHostedUsingDefaultSmtp();
        // Servers on the hosted relay count as passing whatever the check reports.
        if (msg != null && !hostedUsingDefaultSmtp) {
            testOK = false;
        } else {
            testOK = true;
        }

        // On a failed check the record is still saved below, but edit mode stays on so the user
        // can correct it.
        if (!testOK && !hostedUsingDefaultSmtp) {
            if (!hostedUsingDefaultSmtp)
                dialogMessageObject().displayWarningMessage("Preferences were updated successfully. However, the following error occurred while attempting a connection with the SMTP server: <br><br><font color=\"red\">" + msg + "</font>");
        } else {
            dialogMessageObject().displayInfoMessage("Preferences were updated successfully.");
            setEditMode(false);
        }

        // If this is a new SmtpServer object, mark it as not new.
        if (smtpServer.isNew()) {
            // Cleared before saving so a later cancel() no longer deletes this committed server.
            smtpServer.setIsNew(false);
        }

        ec().saveChanges();

        return null;
    }

    @Override
    public WOComponent cancel() {
        if (smtpServer().isNew()) {
            // An unsaved new server is removed from the display group so it does not stay in the
            // list.
            detailItemDG().deleteSelection();
        }
        return super.cancel();
    }

    public WOComponent delete() {
        NSMutableDictionary<String, String> translationDict = ((Session) session()).translationDict();
        // The localized label is used in the log and user messages below.
        String smtpServerLbl = translationDict.objectForKey("lbl.smtpServer");

        try {
            SmtpServer smtpServer = smtpServer();
            // Accounts are detached and saved first, so no account still refers to the server when
            // it is deleted.
            for (EmailAccount account : smtpServer.emailAccounts()) {
                account.setSmtpServer(null);
            }
            ec().saveChanges();
            // The server is refreshed from the saved state before being deleted in a second save.
            ec().refreshObject(smtpServer);
            ec().deleteObject(smtpServer);
            ec().saveChanges();
            detailItemDG().deleteSelection();
        } catch (Exception ex) {
            _logger.error("ERROR while deleting " + smtpServerLbl + ": ", ex);
            dialogMessageObject().displayErrorMessage("There was a problem deleting the " + smtpServerLbl + ": " + ex);
            // revert() only discards unsaved changes; if the failure came after the first
            // saveChanges(), the detached accounts stay committed.
            ec().revert();
            return null;
        }

        // Leaves edit mode through cancel() only after both saves succeeded.
        cancel();

        dialogMessageObject().displayInfoMessage(smtpServerLbl + " was deleted successfully.");

        return null;
    }

    private boolean isHostedUsingDefaultSmtp() {
        boolean isHostedUsingDefaultSmtp = false;
        
        if (AppProperties.isHosted()) {
            String smtpHost = smtpServer().host();
            if (smtpHost != null) {
                // True only in hosted mode with a host name containing the hosted relay name; a
                // null host gives false.
                isHostedUsingDefaultSmtp = smtpHost.contains("smtp.mailrelay.example");
            }
        }
        
        return isHostedUsingDefaultSmtp;
    }
    
    public WOActionResults updateDisplay() {
        // Returning null redisplays the page with the values just taken from the form.
        return null;
    }

    @Override
    public WOComponent nextItem() {
        super.nextItem();
        // Cleared after moving so smtpServer() reads the newly selected item.
        _smtpServer = null;
        return null;
    }

    @Override
    public WOComponent previousItem() {
        super.previousItem();
        _smtpServer = null;
        return null;
    }
}
