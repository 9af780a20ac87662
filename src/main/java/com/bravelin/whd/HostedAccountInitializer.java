/*
 * Creates and seeds one hosted helpdesk account for a customer, then returns the URL at which that
 * account logs in. configureHostingAccount checks the license key and finds or creates the
 * Subscriber row. It then builds the Preference record and the records hung off the account:
 * permissions, a business zone, the first Tech, status and priority types, sample problem, asset
 * and email data, and the email templates. Every instance method shares the single editing context
 * in the ec field, and most steps save as they go, so later steps can rely on rows saved by
 * earlier ones. Runtime failures while the Subscriber and Preference are being built roll those
 * two records back and are rethrown. Some later steps only collect their failures, which are
 * logged once near the end without stopping the account from being created.
 */
package com.bravelin.whd;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MD5;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.license.InvalidKeyException;
import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eoaccess.EOModelGroup;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.util.Collection;

import org.apache.log4j.Logger;

public class HostedAccountInitializer {

    //// CONSTANTS ////
    
    private static Logger _logger = LoggerUtils.getLogger(HostedAccountInitializer.class);
    
    //// FIELDS ////
    
    /** editing context used to create objects */
    EOEditingContext ec = new EOEditingContext();

    //// SUB-CLASSES ////
    
    /** Exception class used for reporting non-recoverable errors during account creation. */
    public static class AccountCreationException extends Exception {
        /**
         * Carries the reasons account creation cannot go on, such as a bad license key or an
         * account that already exists. Instances also wrap failures of optional steps, which are
         * only collected and logged.
         */
        public AccountCreationException(String msg) { super(msg); }
        public AccountCreationException(String msg, Throwable cause) { super(msg, cause); }
    }

    //// METHODS ////
    
    private void saveChangesIgnoringExceptions(EOEditingContext ec, NSMutableArray exceptions) {
        // Any Throwable from the save is added to the caller's list and not rethrown, and
        // refaultAllObjects is then called on the context. The caller carries on, and the failure
        // only shows up in the log pass near the end of configureHostingAccount.
        try {
            ec.saveChanges();
        } catch (Throwable e) {
            exceptions.addObject(e);
            ec.refaultAllObjects();
        }
    }
    
    /**
     * Set up a Helpdesk subscriber account.  Usage:<br><br>
     * <code>
     * HostedAccountInitializer initer = new HostedAccountInitializer();<br>
     * initer.configureHostingAccount(customerId, licenseKey, firstName, lastName, email);<br>
     * </code>
     * @return the login URL for the newly configured account
     */
    public String configureHostingAccount(
            Number customerId, String licenseKey, String firstName, String lastName, String email)
            throws AccountCreationException
    {
        // Collects failures of steps that should not abort the account. They are written to the
        // logger only after every later step has run.
        NSMutableArray nonFatalExceptions = new NSMutableArray();
        
        // Test the license key
        WHDLicense license;
        try {
            // Any key that fails to parse becomes a fatal AccountCreationException. After this the
            // license is only used for its name in messages.
            license = WHDLicense.licenseFromLicenseKey(licenseKey, true);
        } catch (InvalidKeyException e1) {
            throw new AccountCreationException("Invalid license key", e1);
        }
            
        // check for pre-existing account
        NSArray existingSubscribers = EOUtilities.objectsMatchingKeyAndValue(ec, "Subscriber", "customerId", customerId);
        Subscriber aSubscriber = null;
        if (existingSubscribers.count() > 0) {
            // already exists
            if (existingSubscribers.count() > 1) {
                throw new AccountCreationException("More than 1 subscriber account already exists for " +
                        license.name() + " (customer ID = " + customerId + ").");
            }
            aSubscriber = (Subscriber)existingSubscribers.objectAtIndex(0);
            if (aSubscriber.preference() != null) {
                throw new AccountCreationException("A subscriber account has already been created for " +
                        license.name() + " (customer ID = " + customerId + ").");
            }
            // a Subscriber account exists, but there is no attached Preference object - this
            // means an error likely occurred on the last attempt - we'll just reuse the existing
            // Subscriber instance, and create the Preference object instead
            _logger.warn("A Subscriber account already exists for customer " + customerId + ", but there is" +
                    " no attached Preference object. An error likely occurred on the last attempt. Trying" +
                    " to create the Preference object again...", new Exception("STACK TRACE"));
        }
        // Holds the quoted license name plus the customer id, and is reused in console output and
        // in the final non-fatal log lines.
        String customerInfo = "\"" + license.name() + "\" (customer ID = " + customerId + ")";
        System.out.println("Adding customer account " + customerInfo + " to Hosted application...");
        
        // initialize the pref variable in case we fail out
        Preference aPreference = null;
        
        // Only RuntimeExceptions are caught here. Any of them undoes the Subscriber and Preference
        // built so far and is then rethrown unchanged.
        try {
            // create the Subscriber object
            if (aSubscriber == null) {
                // A new Subscriber is saved at once, so its row exists before
                // initDefaultRelationships runs and before its id() is copied into the Preference
                // below.
                aSubscriber = new Subscriber();
                ec.insertObject(aSubscriber);
                aSubscriber.setCustomerId(customerId);
                aSubscriber.setActive(new Integer(1));
                ec.saveChanges();
            }
            // Runs for both a new and a reused Subscriber, so a retry after a half-finished
            // attempt sets these defaults up again.
            aSubscriber.initDefaultRelationships(ec);
            ec.saveChanges();
                
            // create the Preference object
            aPreference = new Preference();
            ec.insertObject(aPreference);
            aPreference.setSubscriber(aSubscriber);
            // The relationship and the raw subscriberId column are both set, because later code,
            // such as the business zone and the status type fetch, reads subscriberId straight
            // from the Preference.
            aPreference.setSubscriberId(aSubscriber.id());
            aPreference.setWhdLicenseKey(licenseKey);
            aPreference.setUseDepartments(new Integer(0));
            aPreference.setUseDepartmentTechs(new Integer(0));
            aPreference.setSelfEnroll(new Integer(0));
            aPreference.setUseMyAssets(new Integer(1));
            aPreference.__setReminderEnabled(new Integer(0));
            aPreference.setReminderLevel1(new Integer(1));
            aPreference.__setReminderUnit(new Integer(2));
            aPreference.setTicketCustom1Enabled(new Integer(0));
            aPreference.setTicketCustom2Enabled(new Integer(0));
            aPreference.setTicketCustom3Enabled(new Integer(0));
            aPreference.setTicketCustom4Enabled(new Integer(0));
            aPreference.setAllowProfileEdit(new Integer(0));
            aPreference.setEditAssetNumber(new Integer(0));
            aPreference.setCreateAsset(new Integer(1));
            aPreference.setUseRooms(new Integer(1));
            aPreference.setRequireRoom(new Integer(0));
            aPreference.setRoomType(new Integer(1));
            aPreference.setHostAddress("hosted-service.example");
            // A comma-separated list of sender address patterns in which * is a wildcard.
            String defaultEmailFilter =
                "postmaster@*, mailer@*, mailer-daemon@*, majordomo@*, *-admin@*, *-administrator@*, *-bounces@*, *-confirm@*, *-join@*, *-leave@*, *-owner@*, *-request@*, *-subscribe@*, *-unsubscribe@*, root@*, listserv@*";
            aPreference.setEmailFilter(defaultEmailFilter);
            // This save has to come first, so that preferenceId holds a value when it is printed
            // on the next line.
            ec.saveChanges();
            System.out.println("  new preference id = " + aPreference.preferenceId());
            aPreference.setupDefaultEmailTemplatePrefsIfNecessary(ec);
            // The Subscriber and Preference link is set from each side, so both objects in memory
            // point at each other before the later saves.
            aPreference.addObjectToBothSidesOfRelationshipWithKey(aSubscriber, "subscriber");
            aSubscriber.addObjectToBothSidesOfRelationshipWithKey(aPreference, "preference");
            // The entity looked up in the dbwhd model is only used to print its key and locking
            // attributes to standard output.
            EOEntity entity = EOModelGroup.defaultGroup().modelNamed("dbwhd").entityNamed(aSubscriber.entityName());
            System.out.println("Subscriber pk attributes: " + entity.primaryKeyAttributes());
            System.out.println("Subscriber lock attributes: " + entity.attributesUsedForLocking());
            aPreference.setEmailAttachmentFilter(HostedAccountInitializer.DEFAULT_EMAIL_ATTACHMENT_FILTER);
            ec.saveChanges();
            // createEmailTemplates inserts through the ec field and saves nothing itself. Its
            // templates are written either by the save inside createDefaultCustomFooterTemplate,
            // if that method creates a footer, or by the save right after it.
            createEmailTemplates(aPreference);
            createDefaultCustomFooterTemplate(ec, aPreference);
            ec.saveChanges();
        } catch (RuntimeException e) {
            // Cleanup runs in two separate try blocks, so a failure to delete the Preference does
            // not stop the Subscriber from being deleted. A reused Subscriber that was found by
            // customerId is deleted here too.
            try {
                System.out.println("ERROR WHILE ATTEMPTING TO CREATE NEW SUBSCRIBER AND PREFERENCE " +
                        "ACCOUNTS FOR " + customerInfo + ": " + e);
                e.printStackTrace(System.out);

                // in case we failed to complete the creation of subscriber & preference records
                // we will try to undo what we've done before by deleting the pref and subscriber
                // records
                System.out.println("ATTEMPTING TO DELETE THE SUBSCRIBER AND PREFERENCE RECORDS...");
                try {
                    // The null check on editingContext skips a Preference that was never created
                    // or never registered with a context.
                    if (aPreference != null && aPreference.editingContext() != null) {
                        // The link is cleared before the delete, so the Subscriber no longer
                        // refers to a Preference that is being removed.
                        aPreference.setSubscriber(null);
                        aPreference.editingContext().deleteObject(aPreference);
                        aPreference.editingContext().saveChanges();
                    }
                } catch (Exception e2) {
                    System.out.println("Unable to delete Preference record:" + e2);
                    e2.printStackTrace(System.out);
                }
                try {
                    if (aSubscriber.editingContext() != null) {
                        aSubscriber.setPreference(null);
                        aSubscriber.editingContext().deleteObject(aSubscriber);
                        aSubscriber.editingContext().saveChanges();
                    }
                } catch (Exception e2) {
                    System.out.println("Unable to delete Subscriber record:" + e2);
                    e2.printStackTrace(System.out);
                }
            } catch (Throwable e1) {
                // disregard - we're already in an error handler so just
                // throw the original exception below
            }
            // Whatever happened during cleanup, the caller gets the original exception. Anything
            // thrown by cleanup is caught by the outer catch and dropped.
            throw e;
        }

        
        // create the Permission records
        ClientPermission cp = new ClientPermission();
        // From here on, a failing plain saveChanges propagates to the caller with no rollback.
        // Only the saves made through saveChangesIgnoringExceptions and the try blocks further
        // down are treated as non-fatal.
        ec.insertObject(cp);
        aPreference.addObjectToBothSidesOfRelationshipWithKey(cp, "clientPermission");
        TicketPermission tp = new TicketPermission();
        ec.insertObject(tp);
        aPreference.addObjectToBothSidesOfRelationshipWithKey(tp, "ticketPermission");
        AssetPermission ap = new AssetPermission();
        ec.insertObject(ap);
        aPreference.addObjectToBothSidesOfRelationshipWithKey(ap, "assetPermission");
        // One save commits all three permission records, each already linked to the Preference.
        ec.saveChanges();
        
        // create a default business zone for this account
        BusinessZone defaultZone = (BusinessZone)EOUtilities.createAndInsertInstance(ec, "BusinessZone");
        defaultZone.setTimeZone(aPreference.__timeZone());
        defaultZone.setBizEndTime(aPreference.__bizEndTime());
        defaultZone.setBizStartTime(aPreference.__bizStartTime());
        defaultZone.setBizWeekendsIncluded(aPreference.__bizWeekendsIncluded());
        defaultZone.setName(aPreference.__timeZoneObject().getID());
        defaultZone.setIsDefaultBoolean(true);
        defaultZone.setSubscriberId(aPreference.subscriberId());
        // The zone is saved on its own before being linked to the Preference. A failure at either
        // save is only recorded.
        saveChangesIgnoringExceptions(ec, nonFatalExceptions);

        // associate it with the preference
        aPreference.addObjectToBothSidesOfRelationshipWithKey(defaultZone, "defaultBusinessZone");
        saveChangesIgnoringExceptions(ec, nonFatalExceptions);

        
        // create the Tech to be associated with Subscriber
        Tech aTech = new Tech();
        ec.insertObject(aTech);
        aTech.setClientTypeId(new Integer(1));
        aTech.setSubscriber(aSubscriber);
        aTech.setEmail(email);
        aTech.setUserName(email);
        aTech.setPassword(MD5.encrypt(email));
        aTech.setFirstName(firstName);
        aTech.setLastName(lastName);
        aTech.setOnVacation(new Integer(0));
        aTech.setLocked(new Integer(0));
        aTech.setDeleted(new Integer(0));
        aTech.setSmsEnabled(new Integer(0));
        
        ec.saveChanges();
        
        // create the default StatusType records for Subscriber
        ec.saveChanges();
        // Five status types are created, with display orders 1 to 5. Only Open has load balancing,
        // and only Open has reminders switched on.
        StatusType openStatus = new StatusType();
        ec.insertObject(openStatus);
        openStatus.setStatusTypeName("Open");
        openStatus.setSubscriber(aSubscriber);
        openStatus.setDisplayOrder(new Integer(1));
        openStatus.setDeleted(new Integer(0));
        openStatus.setReminderEnabled(new Integer(1));
        openStatus.setListFilterType(new Integer(1));
        openStatus.setLoadBalance(new Integer(1));
        ec.saveChanges();
        
        StatusType pendingStatus = new StatusType();
        ec.insertObject(pendingStatus);
        pendingStatus.setStatusTypeName("Pending");
        pendingStatus.setSubscriber(aSubscriber);
        pendingStatus.setDisplayOrder(new Integer(2));
        pendingStatus.setDeleted(new Integer(0));
        pendingStatus.setReminderEnabled(new Integer(0));
        pendingStatus.setListFilterType(new Integer(1));
        ec.saveChanges();
        
        StatusType closedStatus = new StatusType();
        ec.insertObject(closedStatus);
        closedStatus.setStatusTypeName("Closed");
        closedStatus.setSubscriber(aSubscriber);
        closedStatus.setDisplayOrder(new Integer(3));
        closedStatus.setDeleted(new Integer(0));
        closedStatus.setReminderEnabled(new Integer(0));
        // Cancelled and Resolved are not saved one by one. Both are committed by the single save
        // after Resolved is filled in.
        ec.saveChanges();
        
        StatusType cancelledStatus = new StatusType();
        ec.insertObject(cancelledStatus);
        cancelledStatus.setStatusTypeName("Cancelled");
        cancelledStatus.setSubscriber(aSubscriber);
        cancelledStatus.setDisplayOrder(new Integer(4));
        cancelledStatus.setDeleted(new Integer(0));
        cancelledStatus.setReminderEnabled(new Integer(0));
        
        StatusType resolvedStatus = new StatusType();
        ec.insertObject(resolvedStatus);
        resolvedStatus.setStatusTypeName("Resolved");
        resolvedStatus.setSubscriber(aSubscriber);
        resolvedStatus.setDeleted(new Integer(0));
        resolvedStatus.setCountTime(new Integer(0));
        resolvedStatus.setDisplayOrder(new Integer(5));
        // Resolved is the only status type that asks for resolution confirmation. That flag also
        // keeps it out of the calendar loop below.
        resolvedStatus.setPromptForResolutionConfirmation(new Integer(1));
        resolvedStatus.setDescription(DEFAULT_RESOLVED_STATUSTYPE_DESCRIPTION);
 
        ec.saveChanges();
        
        // set the status types for Preference
        aPreference.setStatusTypeOpen(openStatus);
        aPreference.setStatusTypeClosed(closedStatus);
        aPreference.setStatusTypeCancelled(cancelledStatus);
        aPreference.setStatusTypeResolved(resolvedStatus);
        aPreference.setEmailGreetingResolvedTicket(DEFAULT_RESOLVED_TICKET_GREETING);
         ec.saveChanges();
         
        // Set all non-closed, non-cancelled, non-resolved status types to have calendar listing enabled.
        Collection<StatusType> statusTypes =
            MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
                    ec, "StatusType", "StatusTypes",
                    new NSDictionary(aPreference.subscriberId(), "subscriberId"));
         // Calendar listing is switched on only for fetched status types that are neither closed
         // nor cancelled and do not prompt for resolution confirmation. The fetch is bound to this
         // account's subscriberId, so other accounts' status types are not touched.
         for (StatusType aStatusType : statusTypes) {
        	if(!aStatusType.isClosedStatusType() && !aStatusType.isCancelledStatusType() &&
        	   !aStatusType.promptForResolutionConfirmationBoolean()) {
        		aStatusType.setCalendarEnabled(new Integer(1));
        	}
         }
         ec.saveChanges();
        
        // create the default PriorityType records for Subscriber
        PriorityType defaultType = null;
        // The due periods are 8, 16 and 24 hours, and Low gets a default MDSTimePeriod. Each call
        // saves its own type and alerts, so any types made before a failure stay in place. The
        // failure is only recorded as non-fatal.
        try {
            insertPriorityType(aSubscriber, "Urgent", 1,  new MDSTimePeriod(new Integer(8), MDSTimePeriod.HOURS));
            insertPriorityType(aSubscriber, "High",   2,    new MDSTimePeriod(new Integer(16), MDSTimePeriod.HOURS));
            defaultType = insertPriorityType(aSubscriber, "Medium", 3, new MDSTimePeriod(new Integer(24), MDSTimePeriod.HOURS));
            insertPriorityType(aSubscriber, "Low",    4,     new MDSTimePeriod());
            if (defaultType != null) {
                // Medium becomes the account's default priority.
                aPreference.setDefaultPriority(defaultType);
                ec.saveChanges();
            }
        } catch (Exception e) {
            nonFatalExceptions.add(new AccountCreationException("Error while creating priority types: " + e, e));
        }
        
        // The try blocks are nested. If the problem type fails, the email account is skipped too,
        // but a failing email account leaves the saved problem type as it is.
        try {
            // create the default ProblemType record for Subscriber
            ProblemType aProblemType = new ProblemType();
            ec.insertObject(aProblemType);
            aProblemType.setDeleted(new Integer(0));
            // The sample problem type is tied to the Tech created above, which has been saved by
            // this point.
            aProblemType.setClient(aTech);
            aProblemType.setLocked(new Integer(0));
            aProblemType.setProblemTypeName("Sample Problem");
            aProblemType.setSubscriber(aSubscriber);
            ec.saveChanges();
            
            try {
                // The default mail account starts disabled, and its mail settings are copied from
                // whatever the new Preference currently holds.
                EmailAccount defaultAccount = new EmailAccount();
                ec.insertObject(defaultAccount);
                defaultAccount.setSubscriber(aSubscriber);
                defaultAccount.setIsDefault(1);
                defaultAccount.setEmailEnabled(0);
                defaultAccount.setMailTicketsEmail(aPreference.oldMailTicketsEmail());
                defaultAccount.setEmailHost(aPreference.mailTicketsHost());
                defaultAccount.setUserName(aPreference.mailTicketsAccount());
                // The value read from mailTicketsPassword is passed to setPasswordDES exactly as
                // it is read.
                defaultAccount.setPasswordDES(aPreference.mailTicketsPassword());
                defaultAccount.setMailTicketsProtocol(aPreference.mailTicketsProtocol());
                defaultAccount.setProblemType(aProblemType);
                saveChangesIgnoringExceptions(ec, nonFatalExceptions);
                // The account is saved first and linked to the Preference afterwards. Each save
                // only records its failure, so the rest of the setup goes on.
                aPreference.addObjectToBothSidesOfRelationshipWithKey(defaultAccount, "emailAccount");
                saveChangesIgnoringExceptions(ec, nonFatalExceptions);
                aSubscriber.createDefaultSmtpServerIfNecessary(ec);
            } catch (Exception e) {
                nonFatalExceptions.add(new AccountCreationException("Error while creating E-Mail Report Group: " + e, e));
            }
        } catch (Exception e) {
            nonFatalExceptions.add(new AccountCreationException("Error while creating E-Mail Report Problem Type: " + e, e));
        }

        // create the default AssetStatus record for each Subscriber
        AssetStatus aAssetStatus = new AssetStatus();
        ec.insertObject(aAssetStatus);
        aAssetStatus.setName("Deployed");
        aAssetStatus.setSubscriber(aSubscriber);
        ec.saveChanges();

        // create the default WarrantyType for the account
        WarrantyType aWarrantyType = new WarrantyType();
        // An insert failure here is swallowed and not recorded. The setters below still run, and
        // the save that follows only records its own failure.
        insertObjectIgnoringExceptions(ec, aWarrantyType);
        aWarrantyType.setDeleted(new Integer(0));
        aWarrantyType.setTimePeriodAmount(new Integer(1));
        aWarrantyType.setTimePeriodUnit(MDSTimePeriod.YEARS);
        aWarrantyType.setWarrantyName("1 Year");
        aWarrantyType.setSubscriber(aSubscriber);
        saveChangesIgnoringExceptions(ec, nonFatalExceptions);
        
        // create sample Manufacturer
        Manufacturer aManufacturer = new Manufacturer();
        ec.insertObject(aManufacturer);
        aManufacturer.setFullName("Sample Manufacturer");
        aManufacturer.setName("Sample");
        aManufacturer.setSubscriber(aSubscriber);
        aManufacturer.setDeleted(new Integer(0));
        ec.saveChanges();
        
        // create sample AssetType
        AssetType aAssetType = new AssetType();
        ec.insertObject(aAssetType);
        aAssetType.setAssetType("Sample Type");
        aAssetType.setSubscriber(aSubscriber);
        aAssetType.setDeleted(new Integer(0));
        ec.saveChanges();
        
        // create sample Model
        Model aModel = new Model();
        // The sample Model is created last among the sample asset records, because it refers to
        // the manufacturer, asset type and warranty type made just before it.
        ec.insertObject(aModel);
        aModel.setModelName("Model Name");
        aModel.setSubscriber(aSubscriber);
        aModel.setManufacturer(aManufacturer);
        aModel.setWarrantyType(aWarrantyType);
        aModel.setAssettype(aAssetType);
        aModel.setDeleted(new Integer(0));
        ec.saveChanges();
        
        // create default dataset email templates...
        ec.invalidateAllObjects();
        HelpDeskDataUpdater updater = new HelpDeskDataUpdater();
        updater.postUpdateAction();
        // The startup-update flag is set to false right before updateAtEachStartup is called.
        AppProperties.setHasPerformedStartupDataUpdate(false);
        updater.updateAtEachStartup();

        
        // Every collected non-fatal failure is logged with its stack trace. None of them changes
        // the URL this method returns.
        for (int i = 0; i < nonFatalExceptions.count(); i++) {
            Throwable t = (Throwable)nonFatalExceptions.objectAtIndex(i);
            _logger.error("Non-fatal error while creating account for " + customerInfo + ": " + t, t);
        }

        // set the login url
        aPreference.setSavedLoginUrl("http://hosted-service.example/cgi-bin/WebObjects/HostedHelpdesk.woa/wa?id=" + aSubscriber.id());
        ec.saveChanges();
        return aPreference.savedLoginUrl();
    }
    
    /**
     * Creates an empty EMAIL_FOOTER template only when the Preference has none yet, so calling it
     * again does nothing. It saves the context it is given, not the ec field.
     */
    public static void createDefaultCustomFooterTemplate(EOEditingContext ec, Preference pref) {
        if (pref.emailFooter() == null) {
            EmailTemplate emailFooter = new EmailTemplate();
            ec.insertObject(emailFooter);
            emailFooter.setSubscriber(pref.subscriber());
            emailFooter.setTypeObj(EmailTemplate.Type.EMAIL_FOOTER);
            pref.setEmailFooter(emailFooter);
            ec.saveChanges();
        }
    }
    
    /**** Email Template Defaults ****/
	public static final String DEFAULT_RESOLVED_STATUSTYPE_DESCRIPTION = "Status for Resolved Tickets";
	/**
	 * Words in angle brackets, such as <ticket_id> and <login_url>, are placeholders in the
	 * template text.
	 */
	public static final String DEFAULT_APPROVED_TICKET_GREETING="Ticket <ticket_id> has been approved. You can check the status at\n\n\t<login_url>\n";
	public static final String DEFAULT_DENIED_TICKET_GREETING="Ticket <ticket_id> has been denied. You can check the status at\n\n\t<login_url>\n";
	public static final String DEFAULT_APPROVAL_REQUEST_GREETING="";		
	public static final String DEFAULT_OPEN_TICKET_GREETING = "<first_name>, thanks for using the help desk. You can check the status of your ticket (<ticket_id>) at\n\n\t<login_url>\n";
	public static final String DEFAULT_CLOSED_TICKET_GREETING = "<first_name>, thanks for using the help desk. Your ticket (<ticket_id>) has been closed.\n"; 
	public static final String DEFAULT_OTHER_TICKET_GREETING = "<first_name>, thanks for using the help desk. You can check the status of your ticket (<ticket_id>) at\n\n\t<login_url>\n";
	/**
	 * This text is used twice: for the Resolved status greeting template and for the Preference's
	 * emailGreetingResolvedTicket.
	 */
	public static final String DEFAULT_RESOLVED_TICKET_GREETING = "<first_name>, thank you for using the help desk. Your ticket (<ticket_id>) has been resolved.\n\nPlease confirm the resolution.\n";
	/**
	 * This is the body of the validate-email message sent when a new account is created. It
	 * includes the login id and password placeholders.
	 */
	public static final String DEFAULT_NEW_ACCOUNT_CONFIRM_EMAIL_TEMPLATE = "Hello <first_name>,\n\nA new <helpdesk_name> account has been created for you. " +
            "Please validate your e-email address by clicking here: <validate_email_url>.\n\nOnce " +
            "confirmed, you may then log in at\n\n\t<login_url>\n\nusing the following:\n\n" +
            "\tLogin ID:  <login_id>\n\tPassword:  <password>\n";
	/**
	 * This is the body of the validate-email message sent when an existing account's address
	 * changes.
	 */
	public static final String DEFAULT_CONFIRM_EMAIL_CHANGE_TEMPLATE = "Hello <first_name>,\n\nA new e-mail address has been entered for your <helpdesk_name> account. " +
            "Please validate the e-email address by clicking here: <validate_email_url>.";
	/**
	 * A case-insensitive Java regular expression in which the dot is escaped, so it matches the
	 * literal attachment name smime.p7s in any letter case.
	 */
	public static final String DEFAULT_EMAIL_ATTACHMENT_FILTER="(?i)smime\\.p7s";

	/**
	 * Inserts the account's default email templates into ec and saves none of them, so the caller
	 * has to save afterwards. The templates fall into groups. Account messages have a subject.
	 * Ticket greetings have no subject. Three greetings are tied to a status type. Six message
	 * bodies are marked forIncomingMail. Every template turns specific problem types off.
	 */
	private void createEmailTemplates(Preference pref) {
		// The translation dictionary is requested with a null locale. It is used here only for the
		// approval-request template's name.
		NSMutableDictionary<String, String> translationDict =
	        LocalizationUtils.translationDictionaryForLocale(null).dictWithSubstitutions();

		// The subscriber is read from the Preference, so setSubscriber must already have been
		// called on it, as configureHostingAccount does.
		Subscriber subscriber=pref.subscriber();

		// ---------------
		// Greetings for new accounts
		EmailTemplate newAcctTemplate=new EmailTemplate();
		ec.insertObject(newAcctTemplate);
		newAcctTemplate.setName("New Account Message");
		newAcctTemplate.setSubscriber(subscriber);
		newAcctTemplate.setTypeObj(EmailTemplate.Type.NEW_ACCOUNT_TEMPLATE);
		// Several bodies come from Preference default-message methods, while others come from the
		// string constants in this class or in HelpDeskDataUpdater.
		newAcctTemplate.setTemplateText(pref.defaultAccountCreationMessage());
		newAcctTemplate.setSubject("<helpdesk_name> Account Information");
		newAcctTemplate.setUseSpecificProblemTypes(0);
		newAcctTemplate.setHelpMessageKey("helpMsg.pref.email.greetings.newAcct");

		// Confirm e-mail address message when creating a new account
		EmailTemplate confirmEmailTemplate=new EmailTemplate();
		ec.insertObject(confirmEmailTemplate);
		confirmEmailTemplate.setName("Validate-Email Message - New Account");
		confirmEmailTemplate.setSubscriber(subscriber);
		confirmEmailTemplate.setTypeObj(EmailTemplate.Type.NEW_ACCOUNT_VALIDATE_EMAIL_TEMPLATE);
		confirmEmailTemplate.setTemplateText(DEFAULT_NEW_ACCOUNT_CONFIRM_EMAIL_TEMPLATE);
		confirmEmailTemplate.setSubject("New <helpdesk_name> account - PLEASE CONFIRM");
		confirmEmailTemplate.setUseSpecificProblemTypes(0);
		confirmEmailTemplate.setHelpMessageKey("helpMsg.pref.email.greetings.confirmEmailForNewAccount");

		// Confirm E-Email Template (such as when e-mail address is changed on an existing account)
		EmailTemplate confirmEmailChangeTemplate=new EmailTemplate();
		ec.insertObject(confirmEmailChangeTemplate);
		confirmEmailChangeTemplate.setName("Validate-Email Message - Existing Account");
		confirmEmailChangeTemplate.setSubscriber(subscriber);
		confirmEmailChangeTemplate.setTypeObj(EmailTemplate.Type.VALIDATE_EMAIL_TEMPLATE);
		confirmEmailChangeTemplate.setTemplateText(DEFAULT_CONFIRM_EMAIL_CHANGE_TEMPLATE);
		confirmEmailChangeTemplate.setSubject("New e-mail for your <helpdesk_name> account - PLEASE CONFIRM");
		confirmEmailChangeTemplate.setUseSpecificProblemTypes(0);
		confirmEmailChangeTemplate.setHelpMessageKey("helpMsg.pref.email.greetings.confirmEmailForExistingAccount");

		// Templates for forgot/reset password
		EmailTemplate forgotPasswordTempl=new EmailTemplate();
		ec.insertObject(forgotPasswordTempl);
		forgotPasswordTempl.setName("Reset/Forgot Password Message");
		forgotPasswordTempl.setSubscriber(subscriber);
		forgotPasswordTempl.setTypeObj(EmailTemplate.Type.PASSWORD_RESET_TEMPLATE);
		forgotPasswordTempl.setTemplateText(pref.defaultPasswordResetMessage());
		forgotPasswordTempl.setSubject("<helpdesk_name> Account Information");
		forgotPasswordTempl.setUseSpecificProblemTypes(0);
		forgotPasswordTempl.setHelpMessageKey("helpMsg.pref.email.greetings.password");

		// Unrecognized e-mail template
		EmailTemplate unrecTemplate=new EmailTemplate();
		ec.insertObject(unrecTemplate);
		unrecTemplate.setName("Unrecognized E-Mail Reply");
		unrecTemplate.setSubscriber(subscriber);
		unrecTemplate.setTypeObj(EmailTemplate.Type.UNRECOGNIZED_EMAIL_TEMPLATE);
		unrecTemplate.setTemplateText(pref.defaultUnrecognizedEmailMessage());
		unrecTemplate.setSubject("ERROR: Your support request could not be processed");
		unrecTemplate.setUseSpecificProblemTypes(0);
		unrecTemplate.setHelpMessageKey("helpMsg.pref.email.greetings.unrecognizedEmail");

		// Disabled account e-mail template
		EmailTemplate disabledAcctTemplate=new EmailTemplate();
		ec.insertObject(disabledAcctTemplate);
		disabledAcctTemplate.setName("Disabled Account Reply");
		disabledAcctTemplate.setSubscriber(subscriber);
		disabledAcctTemplate.setTypeObj(EmailTemplate.Type.DISABLED_ACCOUNT_TEMPLATE);
		disabledAcctTemplate.setTemplateText(pref.defaultDisabledAccountMessage());
		disabledAcctTemplate.setSubject("ERROR: Your support request could not be processed");
		disabledAcctTemplate.setUseSpecificProblemTypes(0);
		disabledAcctTemplate.setHelpMessageKey("helpMsg.pref.email.greetings.disabledAccount");

		// Approved Ticket template
		EmailTemplate approvedTktTemplate=new EmailTemplate();
		ec.insertObject(approvedTktTemplate);
		approvedTktTemplate.setName("Approved-Ticket Greeting");
		approvedTktTemplate.setSubscriber(subscriber);
		approvedTktTemplate.setTypeObj(EmailTemplate.Type.APPROVED_TICKET_GREETING);
		approvedTktTemplate.setTemplateText(DEFAULT_APPROVED_TICKET_GREETING);
		approvedTktTemplate.setUseSpecificProblemTypes(0);
		approvedTktTemplate.setHelpMessageKey("helpMsg.pref.email.greetings.approvedTkt");

		// Denied-ticket template
		EmailTemplate deniedTktGreeting=new EmailTemplate();
		ec.insertObject(deniedTktGreeting);
		deniedTktGreeting.setName("Denied-Ticket Greeting");
		deniedTktGreeting.setSubscriber(subscriber);
		deniedTktGreeting.setTypeObj(EmailTemplate.Type.DENIED_TICKET_GREETING);
		deniedTktGreeting.setTemplateText(DEFAULT_DENIED_TICKET_GREETING);
		deniedTktGreeting.setUseSpecificProblemTypes(0);
		deniedTktGreeting.setHelpMessageKey("helpMsg.pref.email.greetings.deniedTkt");

		// Approval-request template
		String templateName=translationDict.objectForKey("lbl.approvalRequestGreeting");
		EmailTemplate tktApprovalTemplate=new EmailTemplate();
		ec.insertObject(tktApprovalTemplate);
		tktApprovalTemplate.setName(templateName);
		tktApprovalTemplate.setSubscriber(subscriber);
		tktApprovalTemplate.setTypeObj(EmailTemplate.Type.APPROVAL_REQUEST_GREETING);
		tktApprovalTemplate.setTemplateText(DEFAULT_APPROVAL_REQUEST_GREETING);
		tktApprovalTemplate.setUseSpecificProblemTypes(0);
		tktApprovalTemplate.setHelpMessageKey("helpMsg.pref.email.greetings.tktApprovalRequest");

		// SMS (mobile device) message template
		EmailTemplate smsTemplate=new EmailTemplate();
		ec.insertObject(smsTemplate);
		smsTemplate.setName("SMS Message");
		smsTemplate.setSubscriber(subscriber);
		smsTemplate.setTypeObj(EmailTemplate.Type.SMS_TEMPLATE);
		smsTemplate.setTemplateText(pref.defaultSmsMessageTemplate());
		smsTemplate.setUseSpecificProblemTypes(0);
		smsTemplate.setHelpMessageKey("helpMsg.pref.email.greetings.smsMessage");

		// Other-status template
		EmailTemplate  otherStatusTemplate=new EmailTemplate();
		ec.insertObject(otherStatusTemplate);
		otherStatusTemplate.setName("Other Status Greeting");
		otherStatusTemplate.setSubscriber(subscriber);
		otherStatusTemplate.setTypeObj(EmailTemplate.Type.DEFAULT_TICKET_GREETING);
		otherStatusTemplate.setTemplateText(DEFAULT_OTHER_TICKET_GREETING);
		otherStatusTemplate.setUseSpecificProblemTypes(0);
		otherStatusTemplate.setHelpMessageKey("helpMsg.pref.email.templates.defaultTicket");

		// Open ticket template
		EmailTemplate openTemplate=new EmailTemplate();
		ec.insertObject(openTemplate);
		openTemplate.setName("Open Ticket Greeting");
		openTemplate.setSubscriber(subscriber);
		// Three templates share the STATUS_TYPE_GREETING type and are told apart only by
		// setStatusType. Each status type is read from the Preference at the moment this method
		// runs.
		openTemplate.setTypeObj(EmailTemplate.Type.STATUS_TYPE_GREETING);
		openTemplate.setTemplateText(DEFAULT_OPEN_TICKET_GREETING);
		openTemplate.setStatusType(pref.statusTypeOpen());
		openTemplate.setUseSpecificProblemTypes(0);

		// Resolved ticket template
		EmailTemplate resolvedTemplate=new EmailTemplate();
		ec.insertObject(resolvedTemplate);
		resolvedTemplate.setName("Resolved Ticket Greeting");
		resolvedTemplate.setSubscriber(subscriber);
		resolvedTemplate.setTypeObj(EmailTemplate.Type.STATUS_TYPE_GREETING);
		resolvedTemplate.setTemplateText(DEFAULT_RESOLVED_TICKET_GREETING);
		resolvedTemplate.setStatusType(pref.statusTypeResolved());
		resolvedTemplate.setUseSpecificProblemTypes(0);

		// Closed ticket template
		EmailTemplate closedTemplate=new EmailTemplate();
		ec.insertObject(closedTemplate);
		closedTemplate.setName("Closed Ticket Greeting");
		closedTemplate.setSubscriber(subscriber);
		closedTemplate.setTypeObj(EmailTemplate.Type.STATUS_TYPE_GREETING);
		closedTemplate.setTemplateText(DEFAULT_CLOSED_TICKET_GREETING);
		closedTemplate.setStatusType(pref.statusTypeClosed());
		closedTemplate.setUseSpecificProblemTypes(0);

		// Overdue Assets template
		EmailTemplate template=new EmailTemplate();
		ec.insertObject(template);
		template.setName("Overdue Assets Message");
		template.setSubscriber(subscriber);
		template.setTypeObj(EmailTemplate.Type.OVERDUE_ASSETS_TEMPLATE);
		template.setSubject("Assets overdue: <asset_num_list>");
		// The overdue-assets subject uses the <asset_num_list> placeholder. The body comes from
		// HelpDeskDataUpdater.
		template.setTemplateText(HelpDeskDataUpdater.defaultOverdueAssetsMessage());
		template.setUseSpecificProblemTypes(0);
		template.setHelpMessageKey("helpMsg.pref.email.greetings.overdueAssets");

		// Email message template when adding a client note
        EmailTemplate addClientNoteTemplate=new EmailTemplate();
        ec.insertObject(addClientNoteTemplate);
        addClientNoteTemplate.setName("Message body when adding a client note");
        addClientNoteTemplate.setSubscriber(subscriber);
        // The six templates from here down are flagged forIncomingMail, set to 1.
        addClientNoteTemplate.setForIncomingMail(new Integer(1));
        addClientNoteTemplate.setTypeObj(EmailTemplate.Type.ADD_CLIENT_NOTE_TEMPLATE);
        addClientNoteTemplate.setTemplateText(HelpDeskDataUpdater.DEFAULT_ADD_NOTE_MSG);
        addClientNoteTemplate.setUseSpecificProblemTypes(0);
        addClientNoteTemplate.setHelpMessageKey("helpMsg.pref.email.sending.addClientNoteMsg");

        // Email message template when canceling a ticket
        EmailTemplate cancelTicketTemplate=new EmailTemplate();
        ec.insertObject(cancelTicketTemplate);
        cancelTicketTemplate.setName("Message body when canceling a ticket");
        cancelTicketTemplate.setSubscriber(subscriber);
        cancelTicketTemplate.setForIncomingMail(new Integer(1));
        cancelTicketTemplate.setTypeObj(EmailTemplate.Type.CANCEL_TICKET_TEMPLATE);
        cancelTicketTemplate.setTemplateText(HelpDeskDataUpdater.DEFAULT_CANCEL_TKT_MSG);
        cancelTicketTemplate.setUseSpecificProblemTypes(0);
        cancelTicketTemplate.setHelpMessageKey("helpMsg.pref.email.sending.cancelTktMsg");

        // Email message template when confirming a resolved ticket
        EmailTemplate confirmResolutionTemplate=new EmailTemplate();
        ec.insertObject(confirmResolutionTemplate);
        confirmResolutionTemplate.setName("Message body when confirming a resolved ticket");
        confirmResolutionTemplate.setSubscriber(subscriber);
        confirmResolutionTemplate.setForIncomingMail(new Integer(1));
        confirmResolutionTemplate.setTypeObj(EmailTemplate.Type.CONFIRM_RESOLUTION_TEMPLATE);
        confirmResolutionTemplate.setTemplateText(HelpDeskDataUpdater.DEFAULT_CONFIRM_RESOLUTION_MSG);
        confirmResolutionTemplate.setUseSpecificProblemTypes(0);
        confirmResolutionTemplate.setHelpMessageKey("helpMsg.pref.email.sending.confirmTktResMsg");

        // Email message template when rejecting a resolved ticket
        EmailTemplate rejectResolutionTemplate=new EmailTemplate();
        ec.insertObject(rejectResolutionTemplate);
        rejectResolutionTemplate.setName("Message body when rejecting a resolved ticket");
        rejectResolutionTemplate.setSubscriber(subscriber);
        rejectResolutionTemplate.setForIncomingMail(new Integer(1));
        rejectResolutionTemplate.setTypeObj(EmailTemplate.Type.REJECT_RESOLUTION_TEMPLATE);
        rejectResolutionTemplate.setTemplateText(HelpDeskDataUpdater.DEFAULT_REJECT_RESOLUTION_MSG);
        rejectResolutionTemplate.setUseSpecificProblemTypes(0);
        rejectResolutionTemplate.setHelpMessageKey("helpMsg.pref.email.sending.rejectTktResMsg");

        // Email message template when voting to approve a ticket
        EmailTemplate approveTicketTemplate=new EmailTemplate();
        ec.insertObject(approveTicketTemplate);
        approveTicketTemplate.setName("Message body when voting to approve a ticket");
        approveTicketTemplate.setSubscriber(subscriber);
        approveTicketTemplate.setForIncomingMail(new Integer(1));
        approveTicketTemplate.setTypeObj(EmailTemplate.Type.APPROVE_TICKET_TEMPLATE);
        // The approve and deny bodies are placeholder text that the user is meant to replace, with
        // <ticket_id> filled in.
        approveTicketTemplate.setTemplateText("REPLACE THIS TEXT WITH THE EXPLANATION FOR APPROVING TICKET <ticket_id>. Do not include your signature.");
        approveTicketTemplate.setUseSpecificProblemTypes(0);
        approveTicketTemplate.setHelpMessageKey("helpMsg.pref.email.sending.approveTktMsg");

        // Email message template when voting not to approve a ticket
        EmailTemplate denyTicketTemplate=new EmailTemplate();
        ec.insertObject(denyTicketTemplate);
        denyTicketTemplate.setName("Message body when voting not to approve a ticket");
        denyTicketTemplate.setSubscriber(subscriber);
        denyTicketTemplate.setForIncomingMail(new Integer(1));
        denyTicketTemplate.setTypeObj(EmailTemplate.Type.DENY_TICKET_TEMPLATE);
        denyTicketTemplate.setTemplateText("REPLACE THIS TEXT WITH THE EXPLANATION FOR DENYING TICKET <ticket_id>. Do not include your signature.");
        denyTicketTemplate.setUseSpecificProblemTypes(0);
        denyTicketTemplate.setHelpMessageKey("helpMsg.pref.email.sending.denyTktMsg");

	}

    /**
     * Saves the new type before adding alerts, so it is already stored when
     * addAlertDefautsToPriorityType runs. It returns the type so the caller can make it the
     * default.
     */
    private PriorityType insertPriorityType(Subscriber aSubscriber, String priorityName, int displayOrder, MDSTimePeriod timePeriodUntilDue) {
        PriorityType type = new PriorityType();
        ec.insertObject(type);
        type.setPriorityTypeName(priorityName);
        type.setSubscriber(aSubscriber);
        type.setDisplayOrder(new Integer(displayOrder));
        type.setDeleted(new Integer(0));
        type.setTimePeriodUntilDue(timePeriodUntilDue);
        // Every priority type gets a default MDSTimePeriod as its reminder interval, whatever its
        // due period is.
        type.setReminderIntervalPeriod(new MDSTimePeriod());
        ec.saveChanges();
        
        
        // add default alerts and conditions
        addAlertDefautsToPriorityType(type);
        return type;
    }


    /**
     * Adds alerts only when the type has none, so running it again does nothing. Each alert gets
     * levels 1 to 3, and each level gets three conditions of types 1, 2 and 3, whose display order
     * matches the type. For the four types made by configureHostingAccount that comes to 4 × 3 =
     * 12 alerts and 12 × 3 = 36 conditions. Each level is saved on its own.
     */
    private void addAlertDefautsToPriorityType(PriorityType aPriorityType) {
        if (aPriorityType.alerts() == null || aPriorityType.alerts().count() == 0) {
            // no alerts yet - need to add them
            for(int alertLevel = 1; alertLevel <=3; alertLevel++){
                Alert anAlert = new Alert();
                ec.insertObject(anAlert);
                // Both sides of each relationship are set explicitly, so the in-memory alerts()
                // and conditions lists fill up before the save.
                anAlert.setPriorityType(aPriorityType);
                aPriorityType.addToAlerts(anAlert);
                anAlert.setLevel(new Integer(alertLevel));
                
                Condition aCondition;
                
                aCondition = new Condition();
                ec.insertObject(aCondition);
                aCondition.setAlert(anAlert);
                anAlert.addToConditions(aCondition);
                aCondition.setConditionType(new Integer(1));
                aCondition.setDisplayOrder(new Integer(1));
                
                aCondition = new Condition();
                ec.insertObject(aCondition);
                aCondition.setAlert(anAlert);
                anAlert.addToConditions(aCondition);
                aCondition.setConditionType(new Integer(2));
                aCondition.setDisplayOrder(new Integer(2));
                
                aCondition = new Condition();
                ec.insertObject(aCondition);
                aCondition.setAlert(anAlert);
                anAlert.addToConditions(aCondition);
                aCondition.setConditionType(new Integer(3));
                aCondition.setDisplayOrder(new Integer(3));
                
                ec.saveChanges();
            }
        }
    }
    
    /**
     * Drops any Throwable from the insert without adding it to the non-fatal list, unlike
     * saveChangesIgnoringExceptions.
     */
    private void insertObjectIgnoringExceptions(EOEditingContext ec, EOEnterpriseObject obj)
    {
        try {
            ec.insertObject(obj);
        } catch (Throwable e) {}
    }

}
