/*
 * Backs an editing page for one e-mail account of the subscriber, taken from the detail display
 * group, or created and inserted into ec() when nothing is selected. emailAccount() and the three
 * available-* accessors cache their results, and appendToResponse clears every cache, so each
 * render re-reads the current data. takeValuesFromRequest puts the port back to its default when a
 * submit changes the protocol or the SSL flag. The action methods check input, adjust
 * relationships on both sides and commit through ec(). The request-type choices leave out types
 * already used by the subscriber's other accounts.
 */
package com.bravelin.whd.ui;

import com.google.common.base.Predicate;
import com.bravelin.util.CollectionUtils;
import com.bravelin.util.DialogMessage;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.EmailAccount;
import com.bravelin.whd.Preference;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.bravelin.whd.SmtpServer;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.TechGroup;
import com.bravelin.whd.util.EmailUtils;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.util.Enumeration;

import org.apache.commons.lang.ObjectUtils;

public class EmailAccountDetail extends DetailComponent {

	public final int IMAP     = EmailAccount.MailProtocol.IMAP.id;
	public final int POP3     = EmailAccount.MailProtocol.POP3.id;
	public final int EXCHANGE = EmailAccount.MailProtocol.EXCHANGE_WEB_SERVICES.id;

	public SmtpServer anSmtpServer;
	public TechGroup aTechGroup;
	public ProblemType aProblemType;

	/**
	 * Set back to false before each render and on each validation failure in saveChanges.
	 */
	public boolean disabled;
	
	private EmailAccount _emailAccount;
	
	public EmailAccountDetail(WOContext context) {
		super(context);
	}

	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Clearing the caches makes emailAccount() and the option lists recompute on this render,
		// so changes made by an earlier action in the same request are shown.
		disabled = false;
		_emailAccount = null;
		_availableTechGroups = null;
		_availableSmtpServers = null;
		_availableProblemTypes = null;
		super.appendToResponse(aResponse, aContext);
	}
	
	@Override
	public void takeValuesFromRequest(WORequest request, WOContext context) {
		// Protocol and SSL flag are captured before the submitted values are bound, so a change
		// made by this submit can be detected.
		EmailAccount accountBeforeSubmit = this.emailAccount();
		EmailAccount.MailProtocol protocolBeforeSubmit = (accountBeforeSubmit == null) ? null : accountBeforeSubmit.mailTicketsProtocolObj();
		boolean useSslBeforeSubmit        = (accountBeforeSubmit == null) ? false : accountBeforeSubmit.useSslBoolean();
		
		super.takeValuesFromRequest(request, context);
		
		EmailAccount accountAfterSubmit = this.emailAccount();
		EmailAccount.MailProtocol protocolAfterSubmit = (accountAfterSubmit == null) ? null : accountAfterSubmit.mailTicketsProtocolObj();
		boolean useSslAfterSubmit        = (accountAfterSubmit == null) ? false : accountAfterSubmit.useSslBoolean();
		
		// Example: switching POP3 to IMAP, or toggling SSL on an unchanged protocol, sets
		// portNeedsReset; two null accounts count as no protocol change.
		boolean portNeedsReset = !ObjectUtils.equals(protocolBeforeSubmit, protocolAfterSubmit) ||
		                          (useSslBeforeSubmit != useSslAfterSubmit);
		
		if (portNeedsReset && accountAfterSubmit != null) {
			// The port becomes the protocol's default for the new SSL setting, replacing any port
			// typed in the same submit.
			accountAfterSubmit.setPort(protocolAfterSubmit.getDefaultPort(useSslAfterSubmit));
		}
	}

	
	@Override
	public void setDialogMessageObject(DialogMessage dialogMessage) {
		// Stores the message object straight into the inherited cache field instead of calling the
		// superclass setter.
		_dialogMessageObjectCache = dialogMessage;
	}

	/**
	 * Uses the display group's selection when there is one; otherwise it builds a new account
	 * marked new, inserts it into ec() and appends it at the end of the displayed objects. The
	 * result is kept until the next render.
	 */
	public EmailAccount emailAccount() {
		if (_emailAccount == null) {
			_emailAccount = (EmailAccount)detailItemDG().selectedObject();
			if (_emailAccount == null) {
				_emailAccount = new EmailAccount();
				_emailAccount.setIsNew(true);
				ec().insertObject(_emailAccount);
				// The subscriber is re-fetched into ec(), because EOF relationships may only link
				// objects of the same editing context.
				_emailAccount.setSubscriber(MDSUtils.localInstanceOfObject(ec(),this.subscriber()));
				detailItemDG().insertObjectAtIndex(_emailAccount, detailItemDG().displayedObjects().count());		
			}
		}
		return _emailAccount;
	}
	
	private NSArray<TechGroup> _availableTechGroups = null;
	
	public NSArray<TechGroup> availableTechGroups() {
		if (_availableTechGroups == null) {
			 // Tech groups are made local to ec() so they can be assigned to the account's
			 // relationships.
			 _availableTechGroups = MDSUtils.localInstancesOfObjects(this.ec(),this.techGroupArray());
		}
		return _availableTechGroups;
	}
	
	private NSArray<SmtpServer> _availableSmtpServers = null;
	
	public NSArray<SmtpServer> availableSmtpServers() {
		if (_availableSmtpServers == null) {
			 NSArray<SmtpServer> smtpServers = SmtpServer.smtpServersForSubscriber(MDSUtils.localInstanceOfObject(this.ec(),this.subscriber()));
			 _availableSmtpServers = smtpServers;
		}
		return _availableSmtpServers;
	}
	
	private NSArray<ProblemType> _availableProblemTypes = null;

	/**
	 * The base list is the selected tech group's sorted problem types, or all of the subscriber's
	 * types when no group is set. Types used by other accounts are then removed, but the account's
	 * own type stays. Example: account A uses X and account B uses Y; editing A lists X but not Y.
	 */
	public NSArray<ProblemType> availableProblemTypes() {
		if (_availableProblemTypes == null) {
			ProblemType currentProblemType = emailAccount().problemType();
			TechGroup selectedTechGroup = selectedTechGroup();
			if (selectedTechGroup != null) {
				_availableProblemTypes = selectedTechGroup.sortedProblemTypes();
			} else {
				_availableProblemTypes = ProblemType.problemTypeArrayForSubscriberId(this.ec(), ((Session)session()).subscriber().id(), false, null);
			}
			
			NSArray<ProblemType> usedProblemTypes = usedProblemTypes();
			CollectionUtils.remove(_availableProblemTypes, isUsedPredicate(currentProblemType, usedProblemTypes));
		}
		
		return _availableProblemTypes;
	}

	public Number emailEnabled() {
		EmailAccount account = emailAccount();
		return (account == null) ? null : account.emailEnabled();
	}
	
	/**
	 * Setting the flag to 1 on an account that is not already enabled is refused while
	 * settingsNeedConfirmation() holds: the flag is forced to 0 and an error is shown. Any other
	 * value is stored as given.
	 */
	public void setEmailEnabled(Number emailEnabled) {
		EmailAccount account = emailAccount();
		if (account != null) {
			if (new Integer(1).equals(emailEnabled) &&       // enabling and…
					!emailEnabled.equals(account.emailEnabled()) && // not previously enabled, and
					settingsNeedConfirmation()) {                        // previously found to need confirmation
				account.setEmailEnabled(new Integer(0));
				String msg = "It was previously detected that the inbox for this e-mail account was not empty. " +
				             "You must confirm the account settings below before this account can be enabled.";
				dialogMessageObject().displayErrorMessage(msg);
			} else {
				account.setEmailEnabled(emailEnabled);
			}
		}
	}
	
	/**
	 * True only when an address is set, confirmationNeededToEnable is 1 and the account reports
	 * its settings as unconfirmed.
	 */
	public boolean settingsNeedConfirmation() {
		EmailAccount account = emailAccount();
		if (account.mailTicketsEmail() != null &&
				new Integer(1).equals(account.confirmationNeededToEnable())) {
			return !account.settingsAreConfirmed();
		} else {
			return false;
		}
	}

	public TechGroup selectedTechGroup() {
		return emailAccount().techgroup();
	}
	
	/**
	 * A real change of group clears the problem type, because availableProblemTypes draws on the
	 * selected group. The account is also moved between the two groups' emailAccounts, and the old
	 * group's single emailAccount link is nulled.
	 */
	public void setSelectedTechGroup(TechGroup selectedTechGroup) {
		EmailAccount emailAccount = emailAccount();
		TechGroup currentTechGroup = emailAccount.techgroup();
		if (!MDSUtils.eoEqualsEo(currentTechGroup, selectedTechGroup)) {
			emailAccount.setProblemType(null);
			if (currentTechGroup != null) {
				currentTechGroup.setEmailAccount(null);
				currentTechGroup.removeFromEmailAccounts(emailAccount);
			}
			if (selectedTechGroup != null) {
				selectedTechGroup.addToEmailAccounts(emailAccount);
			}
			emailAccount.setTechgroup(selectedTechGroup);
		}
	}
	

	/**
	 * Marks this email account as "default", sets all other email accounts
	 * for this subscriber as not default.
	 */
	public WOActionResults makeDefault() {
		// Other accounts are matched by eoEqualsEo and set to 0. Nothing is saved here; the flags
		// stay pending in ec() until saveChanges.
		EmailAccount emailAccount = emailAccount();
		emailAccount.setIsDefault(1);
		NSArray<EmailAccount> emailAccounts = EmailAccount.emailAccountsForSubscriber(ec(), subscriber());
		for (EmailAccount account : emailAccounts) {
			if (!MDSUtils.eoEqualsEo(emailAccount, account)) {
				account.setIsDefault(0);
			}
		}
		return null;
	}

	/**
	 * Saves the changes to the EmailAccount.
	 */
	public WOComponent saveChanges() {
		// The demo check comes first, then three checks: a unique address, an incoming host, and a
		// request type when enabled. Each failure stops with an error and a timeout counter of 1.
		// If all pass, the method encrypts the password, may test the connection, links a new
		// account, then commits and refreshes.
		NSDictionary<String,String> translationDict = translationDict();
		String emailAccountLbl = translationDict.objectForKey("lbl.emailAccount");
		
		if (((Session)session()).demoMode()) {
			this.dialogMessageObject().displayErrorMessage("Settings cannot be changed in the online demo.");
			// revert discards every pending change in ec(), not just this account's.
			ec().revert();
			return null;
		}

		EmailAccount emailAccount = emailAccount();
		
		if (duplicateMailBox()) {
			this.dialogMessageObject().displayErrorMessage(emailAccount.mailTicketsEmail()+" is already in use. Please choose a unique e-mail address.");
			emailAccount.setEmailDaemonTimeoutCounter(new Integer(1));
			this.disabled = false;
			return null;
		}

		if (MDSUtils.isEmptyOrNullString(emailAccount.emailHost())) {
			String incomingServerLbl = translationDict.objectForKey("lbl.incomingMailServer");
			this.dialogMessageObject().displayErrorMessage("You must enter a value for "+incomingServerLbl+".");
			emailAccount.setEmailDaemonTimeoutCounter(new Integer(1));
			this.disabled = false;
			return null;
		}
		
		if (emailAccount.emailEnabledBoolean() && emailAccount.problemType() == null) {
			String requestTypeLbl = translationDict.objectForKey("lbl.requestType");
			this.dialogMessageObject().displayErrorMessage("You must select a "+requestTypeLbl+".");
			emailAccount.setEmailDaemonTimeoutCounter(new Integer(1));
			this.disabled = false;
			return null;
		}
		
		// The counter is set to 0 here and raised back to 1 below if the connection test fails, so
		// the committed value reflects that outcome.
		emailAccount.setEmailDaemonTimeoutCounter(new Integer(0));  // reset
		
		emailAccount().encryptPasswordIfNecessary();
		
		String acctSettingErrorMsg = null;
		// The server is tested only when the account is enabled or awaits confirmation. A non-null
		// message marks a failure, but the save still goes ahead with a warning.
		if (emailAccount.emailEnabledBoolean() || settingsNeedConfirmation()) {
			acctSettingErrorMsg = EmailUtils.messageForAccountValidationFailure(emailAccount);
		}
		if (acctSettingErrorMsg == null) {
			this.dialogMessageObject().displayInfoMessage(emailAccountLbl+" was updated successfully.");
		} else {
			this.dialogMessageObject().displayWarningMessage(emailAccountLbl+" was updated successfully. However, the following error occurred while " +
					"attempting a connection with the mail server:" +
					"<br><br><font color=\"red\">" + acctSettingErrorMsg + "</font>");
			emailAccount.setEmailDaemonTimeoutCounter(new Integer(1));
		}
		
		if (emailAccount.isNew()) {
			Subscriber subscriber = emailAccount.subscriber();
			// The contains check keeps a new account from being added twice to the subscriber's
			// emailAccounts.
			if (!MDSUtils.eoArrayContainsEo(subscriber.emailAccounts(), emailAccount)) {
				subscriber.addToEmailAccounts(emailAccount);
			}
			emailAccount.setIsNew(false);
		}
		ec().saveChanges();
		// Refreshing after the commit re-reads the account and the subscriber's SMTP servers from
		// their stored state.
		ec().refreshObject(emailAccount());
		
		NSArray<SmtpServer> smtpServers = SmtpServer.smtpServersForSubscriber(MDSUtils.localInstanceOfObject(this.ec(),this.subscriber()));
		if (smtpServers != null) {
			for (SmtpServer smtpServer : smtpServers) {
				ec().refreshObject(smtpServer);
			}
		}
		return null;
	}
	
	@Override
	public WOComponent cancel() {
		// An unsaved new account was appended to the display group by emailAccount(), so the
		// selection is removed before the inherited cancel.
		if (emailAccount().isNew()) {
			detailItemDG().deleteSelection();
		}
		return super.cancel();
	}
	
	public WOComponent delete() {
	    NSMutableDictionary<String,String> translationDict = ((Session)session()).translationDict();
	    String emailAccountLbl = translationDict.objectForKey("lbl.emailAccount");
	    
	    EmailAccount emailAccount = emailAccount();
		// The default account can never be deleted.
		if (emailAccount.isDefaultBoolean()) {
			this.dialogMessageObject().displayErrorMessage("You cannot delete the default " + emailAccountLbl);
			return null;
		}
		try {
			// remove the techgroup relationship/inverse
			TechGroup techGroup = emailAccount.techgroup();
			if (techGroup != null) {
				techGroup.setEmailAccount(null);
				techGroup.removeFromEmailAccounts(emailAccount);
			}
			
			// remove preference relationship if necessary (needed for old deprecated mechanism)
			Preference preference = emailAccount.subscriber().preference();
			if (preference != null) {
				EmailAccount oldDeprecatedAcct = preference.emailAccount();
				if (oldDeprecatedAcct != null) {
					if (MDSUtils.eoEqualsEo(oldDeprecatedAcct, emailAccount)) {
						preference.setEmailAccount(null);
					}
				}
			}
			
			// delete the email account
			this.ec().saveChanges();
			ec().refreshObject(emailAccount);
			ec().deleteObject(emailAccount);
			ec().saveChanges();
			detailItemDG().deleteSelection();
        } catch (Exception ex) {
        	_logger.error("ERROR while deleting "+emailAccountLbl+": ", ex);
        	this.dialogMessageObject().displayErrorMessage("There was a problem deleting the "+emailAccountLbl+": " + ex);
        	this.ec().revert();
        	return null;
        }
		cancel();
		this.dialogMessageObject().displayInfoMessage(emailAccountLbl+" was deleted successfully.");
		return null;
	}
	
	public WOActionResults confirmEmailSettings() {
		EmailAccount account = emailAccount();
		// Records the current settings string as confirmed and sets enabled directly on the
		// account, bypassing setEmailEnabled's confirmation check. The full saveChanges, with its
		// checks and connection test, then runs.
		account.setConfirmedAccountSettings(account.accountSettingsStr());
		account.setEmailEnabled(new Integer(1));
		return saveChanges();
	}
	
    /** 
     * Compares the <code>mailTicketsEmail</code> for the email account
     * against the other email addresses used as mailboxes for the
     * subscriber.
     */
    private boolean duplicateMailBox() {
        // The subscriber is reached through aPreference(). A null address is never a duplicate,
        // and the match uses exact String.equals, so addresses that differ only in case pass.
        if (this.emailAccount().mailTicketsEmail() != null) {
            Enumeration<EmailAccount> enumerator = this.aPreference().subscriber().emailAccounts().objectEnumerator();
            while (enumerator.hasMoreElements()) {
                EmailAccount emailAccount = enumerator.nextElement();
                if (emailAccount.mailTicketsEmail() != null && 
                        emailAccount.mailTicketsEmail().equals(this.emailAccount().mailTicketsEmail()) &&
                        !MDSUtils.eoEqualsEo(emailAccount,this.emailAccount())) {
                    return true;
                }
            }
        }
        return false;
    }

	// ============================================================================================
	//                                     Inner helper methods
	// ============================================================================================
    
    /**
	 * Creates a predicate that detects whether a given ProblemType
	 * is being used by another email account of this subscriber.
	 * @param currentProblemType - may be null
	 * @return the predicate
	 */
	private Predicate<ProblemType> isUsedPredicate(final ProblemType currentProblemType,
			final NSArray<ProblemType> usedProblemTypes) {
		
		Predicate<ProblemType> isUsedPredicate = new Predicate<ProblemType>() {
			public boolean apply(ProblemType problemType) {
				// True for a type used by some account of the subscriber, unless it is the current
				// type; such types are removed from the options.
				return !MDSUtils.eoEqualsEo(currentProblemType,problemType) &&
				       MDSUtils.eoArrayContainsEo(usedProblemTypes,problemType);
			}
		};
		return isUsedPredicate;
	}
	
	private NSArray<ProblemType> usedProblemTypes() {
		// The fetched accounts include the one being edited, so its own type is in this list; the
		// predicate exempts it.
		NSArray<EmailAccount> emailAccounts = EmailAccount.emailAccountsForSubscriber(ec(), subscriber());
		return problemTypesAmongEmailAccounts(emailAccounts);
	}
	
	private NSArray<ProblemType> problemTypesAmongEmailAccounts(NSArray<EmailAccount> emailAccounts) {
		// Adds one entry per account with a type, so a type shared by two accounts appears twice.
		// A null account list gives an empty array.
		NSArray<ProblemType> problemTypes = new NSMutableArray<ProblemType>();
		if (emailAccounts != null) {
			for (EmailAccount emailAccount : emailAccounts) {
				ProblemType problemType = emailAccount.problemType();
				if (problemType != null) {
					problemTypes.add(problemType);
				}
			}
		}
		return problemTypes;
	}

}
