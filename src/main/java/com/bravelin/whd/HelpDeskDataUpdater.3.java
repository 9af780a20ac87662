package com.bravelin.whd;

import com.ibm.icu.util.ULocale;
import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDataUpdater;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.util.helper.EmailTemplateHelper;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;
import er.extensions.eof.ERXQ;
import er.extensions.qualifiers.ERXAndQualifier;
import er.extensions.qualifiers.ERXKeyValueQualifier;
import java.util.Collection;
import org.apache.log4j.Logger;

@SuppressWarnings("deprecation")
public class HelpDeskDataUpdater extends MDSDataUpdater {
	protected static Logger _logger = LoggerUtils.getLogger(HelpDeskDataUpdater.class);

	private MDSProgressStatus status = new MDSProgressStatus();
	/**
	 * Starts null, and every update method uses it without a check, so it must be assigned before
	 * any of them runs.
	 */
	private EOEditingContext ec = null;

	public void updateDataToVersion9_3_0() {
		_logger.info("Updating data to version 9.3.0");
		status.setStatus("Updating to version 9.3.0...");
		// Stays null for hosted instances, which makes every localized-copy step below a no-op.
		NSArray<ULocale> alternateLocales = null;
		if (!AppProperties.isHosted()) {
			// Hosted instances have no resource bundles in a WAR file,
			// so they get only English e-mails.
			alternateLocales = LocalizationUtils.alternateLocalesAmongResourceBundles();
		}
		NSDictionary<String, String> defaultTranslationDict = LocalizationUtils.defaultTranslationDictionary();
		Collection<Preference> preferences = MDSDatabaseUtils.objectsForEntityNamed(ec, Preference.class);
		// Each step below checks before it creates, so a rerun, or two preferences for one
		// subscriber, adds no duplicate templates or permissions.
		for (Preference pref : preferences) {
			Subscriber subscriber = pref.subscriber();
			NSDictionary<String, Object> bindings = new NSMutableDictionary<String, Object>();
			bindings.takeValueForKey(subscriber, "subscriber");
			bindings.takeValueForKey(EmailTemplate.Type.OVERDUE_ASSETS_TEMPLATE.id, "type");
			NSArray<EmailTemplate> templates = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, EmailTemplate.class, "TemplateForType", bindings);
			// Created only when the subscriber has no overdue assets template, so an existing one
			// and its text are left alone.
			if (MDSUtils.isEmptyOrNullArray(templates)) {
				EmailTemplate template = new EmailTemplate();
				ec.insertObject(template);
				template.setName("Overdue Assets Message");
				template.setSubscriber(subscriber);
				template.setTypeObj(EmailTemplate.Type.OVERDUE_ASSETS_TEMPLATE);
				template.setTemplateText(HelpDeskDataUpdater.defaultOverdueAssetsMessage());
				template.setSubject(defaultTranslationDict.objectForKey("lbl.assets") + " overdue: <asset_num_list>");
				template.setUseSpecificProblemTypes(0);
				template.setHelpMessageKey("helpMsg.pref.email.greetings.overdueAssets");
				ec.saveChanges();
			}
			// Any one incoming-mail template for the subscriber counts as done. The six templates
			// below are then all skipped, even if only some exist.
			EOQualifier qualifier = ERXQ.and(ERXQ.equals("subscriber", subscriber), MDSDatabaseUtils.booleanQualifierForNumberField("forIncomingMail", true));
			templates = MDSDatabaseUtils.objectsMatchingQualifier(ec, EmailTemplate.class, qualifier);
			if (MDSUtils.isEmptyOrNullArray(templates)) {
				EmailTemplate template = new EmailTemplate();
				ec.insertObject(template);
				template.setName("Message body when adding a client note");
				template.setSubscriber(subscriber);
				// This flag is what the check above looks for, so once these are saved a rerun
				// creates none of them again.
				template.setForIncomingMail(new Integer(1));
				template.setTypeObj(EmailTemplate.Type.ADD_CLIENT_NOTE_TEMPLATE);
				// These four take their text from the subscriber's existing preference message and
				// get localized copies. The approve and deny templates below get fixed English
				// text and no copies.
				template.setTemplateText(pref.clientEmailAddNoteMessage());
				template.setUseSpecificProblemTypes(0);
				template.setHelpMessageKey("helpMsg.pref.email.sending.addClientNoteMsg");
				if (!MDSUtils.isEmptyOrNullArray(alternateLocales)) {
					createLocalizedTemplates(ec, alternateLocales, subscriber, template, "email.msg.clientEmailAddNoteMessage", null, null);
				}
				template = new EmailTemplate();
				ec.insertObject(template);
				template.setName("Message body when canceling a ticket");
				template.setSubscriber(subscriber);
				template.setForIncomingMail(new Integer(1));
				template.setTypeObj(EmailTemplate.Type.CANCEL_TICKET_TEMPLATE);
				template.setTemplateText(pref.clientEmailCancelTktMessage());
				template.setUseSpecificProblemTypes(0);
				template.setHelpMessageKey("helpMsg.pref.email.sending.cancelTktMsg");
				if (!MDSUtils.isEmptyOrNullArray(alternateLocales)) {
					createLocalizedTemplates(ec, alternateLocales, subscriber, template, "email.msg.clientEmailCancelTktMessage", null, null);
				}
				template = new EmailTemplate();
				ec.insertObject(template);
				template.setName("Message body when confirming a resolved ticket");
				template.setSubscriber(subscriber);
				template.setForIncomingMail(new Integer(1));
				template.setTypeObj(EmailTemplate.Type.CONFIRM_RESOLUTION_TEMPLATE);
				template.setTemplateText(pref.clientEmailConfResMessage());
				template.setUseSpecificProblemTypes(0);
				template.setHelpMessageKey("helpMsg.pref.email.sending.confirmTktResMsg");
				if (!MDSUtils.isEmptyOrNullArray(alternateLocales)) {
					createLocalizedTemplates(ec, alternateLocales, subscriber, template, "email.msg.clientEmailConfResMessage", null, null);
				}
				template = new EmailTemplate();
				ec.insertObject(template);
				template.setName("Message body when rejecting a resolved ticket");
				template.setSubscriber(subscriber);
				template.setForIncomingMail(new Integer(1));
				template.setTypeObj(EmailTemplate.Type.REJECT_RESOLUTION_TEMPLATE);
				template.setTemplateText(pref.clientEmailRejectResMessage());
				template.setUseSpecificProblemTypes(0);
				template.setHelpMessageKey("helpMsg.pref.email.sending.rejectTktResMsg");
				if (!MDSUtils.isEmptyOrNullArray(alternateLocales)) {
					createLocalizedTemplates(ec, alternateLocales, subscriber, template, "email.msg.clientEmailRejectResMessage", null, null);
				}
				template = new EmailTemplate();
				ec.insertObject(template);
				template.setName("Message body when voting to approve a ticket");
				template.setSubscriber(subscriber);
				template.setForIncomingMail(new Integer(1));
				template.setTypeObj(EmailTemplate.Type.APPROVE_TICKET_TEMPLATE);
				template.setTemplateText("REPLACE THIS TEXT WITH THE EXPLANATION FOR APPROVING TICKET <ticket_id>. Do not include your signature.");
				template.setUseSpecificProblemTypes(0);
				template.setHelpMessageKey("helpMsg.pref.email.sending.approveTktMsg");
				template = new EmailTemplate();
				ec.insertObject(template);
				template.setName("Message body when voting not to approve a ticket");
				template.setSubscriber(subscriber);
				template.setForIncomingMail(new Integer(1));
				template.setTypeObj(EmailTemplate.Type.DENY_TICKET_TEMPLATE);
				template.setTemplateText("REPLACE THIS TEXT WITH THE EXPLANATION FOR DENYING TICKET <ticket_id>. Do not include your signature.");
				template.setUseSpecificProblemTypes(0);
				template.setHelpMessageKey("helpMsg.pref.email.sending.denyTktMsg");
				// One save covers all six inserted templates.
				ec.saveChanges();
			}
			// New account templates get a subject line built from the default translations.
			EmailTemplate template = EmailTemplateHelper.templateForSubscriberAndType(subscriber, EmailTemplate.Type.NEW_ACCOUNT_TEMPLATE);
			// Maps key 1 to "<helpdesk_name>". The same mapping is reused for the password reset
			// subject below.
			NSDictionary<Integer, String> subjVarMappings = new NSDictionary<Integer, String>("<helpdesk_name>", 1);
			String subject = defaultTranslationDict.objectForKey("email.msg.newAcctSubject");
			// The fallback is used when the default translations have no entry for the subject
			// key.
			if (subject == null) {
				subject = "<helpdesk_name> Account Information";
			} else {
				subject = substituteOldVarsForNewVars(subject, subjVarMappings);
			}
			// The subject is overwritten on every run, but localized copies are added only when
			// the template has none yet.
			template.setSubject(subject);
			if (!MDSUtils.isEmptyOrNullArray(alternateLocales)) {
				if (MDSUtils.isEmptyOrNullArray(template.localizedTemplates())) {
					createLocalizedTemplates(ec, alternateLocales, subscriber, template, "email.msg.newAccountMessage", "email.msg.newAcctSubject", subjVarMappings);
				}
			}
			// Password reset templates get a subject line built from the default translations.
			template = EmailTemplateHelper.templateForSubscriberAndType(subscriber, EmailTemplate.Type.PASSWORD_RESET_TEMPLATE);
			subject = defaultTranslationDict.objectForKey("email.msg.passwordResetSubject");
			if (subject == null) {
				// Same fallback text as the new account subject.
				subject = "<helpdesk_name> Account Information";
			} else {
				subject = substituteOldVarsForNewVars(subject, subjVarMappings);
			}
			template.setSubject(subject);
			if (!MDSUtils.isEmptyOrNullArray(alternateLocales)) {
				if (MDSUtils.isEmptyOrNullArray(template.localizedTemplates())) {
					createLocalizedTemplates(ec, alternateLocales, subscriber, template, "email.msg.passwordResetMessage", "email.msg.passwordResetSubject", subjVarMappings);
				}
			}
			template = EmailTemplateHelper.templateForSubscriberAndType(subscriber, EmailTemplate.Type.UNRECOGNIZED_EMAIL_TEMPLATE);
			template.setSubject("ERROR: Your support request could not be processed");
			template = EmailTemplateHelper.templateForSubscriberAndType(subscriber, EmailTemplate.Type.DISABLED_ACCOUNT_TEMPLATE);
			template.setSubject("ERROR: Your support request could not be processed");
			template = EmailTemplateHelper.templateForSubscriberAndType(subscriber, EmailTemplate.Type.APPROVED_TICKET_GREETING);
			if (!MDSUtils.isEmptyOrNullArray(alternateLocales)) {
				if (MDSUtils.isEmptyOrNullArray(template.localizedTemplates())) {
					createLocalizedTemplates(ec, alternateLocales, subscriber, template, "email.msg.emailGreetingApprovedTicket", null, null);
				}
			}			
			template = EmailTemplateHelper.templateForSubscriberAndType(subscriber, EmailTemplate.Type.DENIED_TICKET_GREETING);
			if (!MDSUtils.isEmptyOrNullArray(alternateLocales)) {
				if (MDSUtils.isEmptyOrNullArray(template.localizedTemplates())) {
					createLocalizedTemplates(ec, alternateLocales, subscriber, template, "email.msg.emailGreetingDeniedTicket", null, null);
				}
			}			
			// One save commits the subject changes and the localized copies made above for this
			// subscriber.
			ec.saveChanges(); // done with these e-mail templates
			// Create ClientAdminPermissions for existing Locations
			ERXKeyValueQualifier subscriberQual = ERXQ.equals("subscriber", pref.subscriber());
			NSArray<Location> locations = MDSDatabaseUtils.objectsMatchingQualifier(ec, Location.class, subscriberQual);
			for (Location location : locations) {
				NSArray<Client> adminContacts = location.adminContacts();
				// A location with no admin contacts is skipped.
				if (adminContacts != null) {
					ERXKeyValueQualifier locationQual = ERXQ.equals("location", location);
					for (Client client : adminContacts) {
						ERXAndQualifier clientQual = ERXQ.equals("client", client).and(locationQual);
						NSArray<ClientAdminPermission> permissions = MDSDatabaseUtils.objectsMatchingQualifier(ec, ClientAdminPermission.class, clientQual);
						// Only a missing client and location pair gets a permission, so earlier
						// permissions are kept.
						if (MDSUtils.isEmptyOrNullArray(permissions)) {
							ClientAdminPermission permission = new ClientAdminPermission();
							ec.insertObject(permission);
							permission.setClient(client);
							permission.setLocation(location);
							ec.saveChanges();
						}
					}
				}
			}
			// Create ClientAdminPermissions for existing Departments
			NSArray<Department> departments = MDSDatabaseUtils.objectsMatchingQualifier(ec, Department.class, subscriberQual);
			for (Department department : departments) {
				NSArray<Client> adminContacts = department.adminContacts();
				if (adminContacts != null) {
					ERXKeyValueQualifier departmentQual = ERXQ.equals("department", department);
					for (Client client : adminContacts) {
						ERXAndQualifier clientQual = ERXQ.equals("client", client).and(departmentQual);
						NSArray<ClientAdminPermission> permissions = MDSDatabaseUtils.objectsMatchingQualifier(ec, ClientAdminPermission.class, clientQual);
						// Same rule as for locations, keyed on the client and department pair.
						if (MDSUtils.isEmptyOrNullArray(permissions)) {
							ClientAdminPermission permission = new ClientAdminPermission();
							ec.insertObject(permission);
							permission.setClient(client);
							permission.setDepartment(department);
							ec.saveChanges();
						}
					}
				}
			}
		}
		// Remove old embedded graphics options
		removeEmbeddedEmailGraphicsOptions();
		// Set the qualifier type to be ticket type for any existing qualifiers
		initializeTypeOnExistingQualifiers();
	}
	
	// Set the qualifier type to be ticket type for any existing qualifiers
	private void initializeTypeOnExistingQualifiers() {
		NSArray<Qualifier> qualifiers = MDSDatabaseUtils.objectsForEntityNamed(ec, Qualifier.class);
		for (Qualifier qualifier : qualifiers) {
			// Only qualifiers without a type are changed, so existing types survive and a rerun
			// changes nothing.
			if (qualifier.type() == null) {
				qualifier.setType(Qualifier.TICKET_TYPE);
			}
		}
		ec.saveChanges();
	}
	
	// Remove old embedded graphics options
	private void removeEmbeddedEmailGraphicsOptions() {
		Collection<Preference> preferences = MDSDatabaseUtils.objectsForEntityNamed(ec, Preference.class);
		for (Preference pref : preferences) {
			// Only the embedded mode is moved to the web mode. Any other value is left as it is.
			if (Preference.EMAIL_IMAGES_EMBEDDED.equals(pref.defaultEmailImageDisplayMode())) {
				pref.setDefaultEmailImageDisplayMode(Preference.EMAIL_IMAGES_WEB);
			}
		}
		NSArray<Tech> techs = MDSDatabaseUtils.objectsForEntityNamed(ec, Tech.class);
		for (Tech tech : techs) {
			// Tech and client display modes are compared against the same Preference constants as
			// the subscriber default.
			if (Preference.EMAIL_IMAGES_EMBEDDED.equals(tech.htmlEmailDisplayMode())) {
				tech.setHtmlEmailDisplayMode(Preference.EMAIL_IMAGES_WEB);
			}
		}
		NSArray<Client> clients = MDSDatabaseUtils.objectsForEntityNamed(ec, Client.class);
		for (Client client : clients) {
			if (Preference.EMAIL_IMAGES_EMBEDDED.equals(client.htmlEmailDisplayMode())) {
				client.setHtmlEmailDisplayMode(Preference.EMAIL_IMAGES_WEB);
			}
		}
		ec.saveChanges();
	}
	
	// Default body of the overdue assets message
	public static String defaultOverdueAssetsMessage() {
		NSDictionary<String, String> translationDict = LocalizationUtils.defaultTranslationDictionary();
		String assetsLbl = translationDict.objectForKey("lbl.assets"),
			msg = "Hello <first_name>,\n\n";

		msg += "Our records indicate that you have not yet returned the following " + assetsLbl + " (due on <due_date>):\n\n"; 
		msg += "<asset_list>";

		return msg;
	}
	
	public void updateDataToVersion9_2_1_11() {
		_logger.info("Updating data to version 9.2.1.11");
		status.setStatus("Updating to version 9.2.1.11...");
		// Disable the default e-mail account of each subscriber while the database is being initialized
		if (isInitializingDatabase()) {
			NSArray<Subscriber> subscribers = MDSDatabaseUtils.objectsForEntityNamed(ec, Subscriber.class);
			for (Subscriber subscriber : subscribers) {
				EmailAccount defaultAccount = EmailAccount.defaultEmailAccountForSubscriber(subscriber);
				// A subscriber without a default account is skipped.
				if (defaultAccount != null) {
					defaultAccount.setEmailEnabled(0);
				}
			}
			ec.saveChanges();
		}
	}

	public void updateDataToVersion9_2_1_10() {
		_logger.info("Updating data to version 9.2.1.10");
		status.setStatus("Updating to version 9.2.1.10...");
		
		// Fill in missing manufacturer names from their full names
		EOQualifier qual = ERXQ.isNull("name");
		// The empty sort array means the fetched order is not defined, which does not matter here.
		EOFetchSpecification fetchSpec = new EOFetchSpecification("Manufacturer", qual, NSArray.EmptyArray);
		NSArray<Manufacturer> manufacturers = ec.objectsWithFetchSpecification(fetchSpec);
		for (Manufacturer aManufacturer : manufacturers) {
			// The full name is copied as it is, so if it is also null the name stays null.
			aManufacturer.setName(aManufacturer.fullName());
		}
		ec.saveChanges();
	}
}
