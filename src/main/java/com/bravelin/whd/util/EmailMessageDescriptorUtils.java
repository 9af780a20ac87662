package com.bravelin.whd.util;

import com.ibm.icu.util.ULocale;
import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.AdminContactRole;
import com.bravelin.whd.Client;
import com.bravelin.whd.ClientAdminPermission;
import com.bravelin.whd.Department;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Location;
import com.bravelin.whd.PriorityType;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Tech;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

/**
 * Helper methods related to parsing values in an EmailMessageDescriptor, and/or deciding recipients
 * for generating an EmailMessageDescriptor.
 *
 */
public class EmailMessageDescriptorUtils {
	
	private static Logger _logger = LoggerUtils.getLogger(EmailMessageDescriptorUtils.class);
	
	public static final String TICKET_LABEL_PROPERTY = "lbl.ticket";
	public static final String TICKET_SHORT_LABEL_PROPERTY = "lbl.ticketAbbreviation";
	
	private static NSDictionary _translationDict;
	
	public static String _subjectTicketLabel;
	public static String _subjectTicketShortLabel;
	
	/**
	 * Convenience method for pulling a label from the default translation dictionary,
	 * which is loaded once and cached.
	 */
	public static String defaultCustomLabelForKey(String key) {
		// The dictionary is loaded on the first call and reused for the life of the process, so
		// later changes to the default translations are not seen here.
		if (_translationDict == null)
		{
			_logger.debug("EmailMessageDescriptorUtils.customLabelForKey(): getting defaultTranslationDictionary...");
			_translationDict = LocalizationUtils.defaultTranslationDictionary();
		}
		return (String)_translationDict.objectForKey(key);
	}
	
	public static String customLabelForKey(String key, ULocale locale) {
		// The lookup runs on every call. Unlike the default labels, nothing is cached per locale.
		NSMutableDictionary<String, String> translationDict = LocalizationUtils.translationDictionaryForLocale(locale).dictWithSubstitutions();
		return translationDict.objectForKey(key);
	}
	
	/**
	 * Collects the distinct labels for the given key across all translation dictionaries.
	 */
	public static NSArray<String> allLanguageCustomLabelsForKey(String key, boolean skipEmptyLabels) {
		
		NSArray<String> allLabels = new NSMutableArray<String>();
		NSArray<NSDictionary<String, String>> allDictionaries = LocalizationUtils.allTranslationDictionaries();
		
		for (NSDictionary<String, String> translationDict : allDictionaries)
		{
			String label = translationDict.objectForKey(key);
			// Null labels and duplicates are always skipped. Empty labels are skipped only when
			// skipEmptyLabels is set.
			if ((label != null) && !allLabels.contains(label) && !(skipEmptyLabels && label.equals("")))
				allLabels.add(label);
		}
		
		return allLabels;
	}
	
	public static String defaultSubjectTicketLabel() {
		// The first result, including the "Ticket" fallback, is cached in a public static and
		// returned from then on.
		if (_subjectTicketLabel == null)
		{
			String lbl = defaultCustomLabelForKey(TICKET_LABEL_PROPERTY);
			_logger.debug("EmailMessageDescriptorUtils.subjectTicketLabel(): Found '" + lbl + "' for " + TICKET_LABEL_PROPERTY);
			if (MDSUtils.isEmptyOrNullString(lbl))
				lbl = "Ticket";	// Default if theme translation dictionary doesn't contain that label key for some reason
			_subjectTicketLabel = lbl;
		}
		return _subjectTicketLabel;
	}
	
	public static String subjectTicketLabel(ULocale locale) {
		String lbl = customLabelForKey(TICKET_LABEL_PROPERTY, locale);
		if (MDSUtils.isEmptyOrNullString(lbl))
			lbl = "Ticket";	// Default if theme translation dictionary doesn't contain that label key for some reason
		return lbl;
	}
	
	public static NSArray<String> allLanguageSubjectTicketLabels() {
		// Empty labels are skipped here. If no language supplies one, the default label is added,
		// so the result is never empty.
		NSArray<String> labels = allLanguageCustomLabelsForKey(TICKET_LABEL_PROPERTY, true);
		if (MDSUtils.isEmptyOrNullArray(labels))
			labels.add(defaultSubjectTicketLabel());
		return labels;
	}
	
	public static String defaultSubjectTicketShortLabel() {

		// The first result, including the "Tkt" fallback, is cached in a public static and
		// returned from then on.
		if (_subjectTicketShortLabel == null)
		{
			String lbl = defaultCustomLabelForKey(TICKET_SHORT_LABEL_PROPERTY);
			_logger.debug("EmailMessageDescriptorUtils.subjectTicketLabel(): Found '" + lbl + "' for " + TICKET_SHORT_LABEL_PROPERTY);
			if (MDSUtils.isEmptyOrNullString(lbl))
				lbl = "Tkt";	// Default if theme translation dictionary doesn't contain that label key for some reason
			_subjectTicketShortLabel = lbl;
		}
		return _subjectTicketShortLabel;
	}
	
	public static String subjectTicketShortLabel(ULocale locale) {
		
		String lbl = customLabelForKey(TICKET_SHORT_LABEL_PROPERTY, locale);
		if (MDSUtils.isEmptyOrNullString(lbl))
			lbl = "Tkt";	// Default if theme translation dictionary doesn't contain that label key for some reason
		return lbl;
	}
	
	public static NSArray<String> allLanguageSubjectTicketShortLabels() {
		// Empty labels are skipped here. If no language supplies one, the default short label is
		// added, so the result is never empty.
		NSArray<String> labels = allLanguageCustomLabelsForKey(TICKET_SHORT_LABEL_PROPERTY, true);
		if (MDSUtils.isEmptyOrNullArray(labels))
			labels.add(defaultSubjectTicketShortLabel());
		return labels;
	}
	
	/**
	 * This is a convenience method for handling some of the basic tags for a subject, which are:
	 * 1) ticket number
	 * 2) status type name
	 * 3) priority type name
	 * 4) subject and description (truncated)
	 * 7) reporting client
	 * 8) request type
	 */
	public static String replaceBasicSubjectVars(String subject, JobTicket aJobTicket){
		
		// A null subject is treated as empty. aJobTicket must not be null.
		if(subject == null){subject = "";}
		
		// Only slots 1-4, 7 and 8 are filled here. Every missing status, priority, client or
		// request type becomes an empty string.
		subject = LocalizationUtils.replaceVar(subject,1, aJobTicket.jobTicketId());
		subject = LocalizationUtils.replaceVar(subject,2, ((aJobTicket.statustype() == null)?"":aJobTicket.statustype().statusTypeName()));
		subject = LocalizationUtils.replaceVar(subject,3, ((aJobTicket.prioritytype() == null)?"":aJobTicket.prioritytype().priorityTypeName()));
		subject = LocalizationUtils.replaceVar(subject,4, MDSUtils.cutoffString(aJobTicket.subjectAndDescription(), 50));
		subject = LocalizationUtils.replaceVar(subject,7, ((aJobTicket.clientReporter() == null)?"":aJobTicket.clientReporter().firstInitialAndLastName()));
		
		subject = LocalizationUtils.replaceVar(subject,8, ((aJobTicket.problemtype() == null)?"":aJobTicket.problemtype().emailDisplayString()));//Request Type

		return subject;

	}
	
	
	/**
	 * Logic that determines relevant addresses for the CC: recipient field, based on what
	 * carbon-copy options are enabled on the ticket.
	 * @param aJobTicket The ticket where we're looking for carbon-copy addresses.
	 * @param sendToClientCcList Whether to include the ticket's client CC addresses.
	 */
	public static HelpdeskEmailRecipients ccRecipientsForTicket(JobTicket aJobTicket, boolean sendToClientCcList){

		HelpdeskEmailRecipients ccRecipients = new HelpdeskEmailRecipients();
		
		// Tech CC
		if(new Integer(1).equals(aJobTicket.sendCarbonCopy()))
			ccRecipients.addRecipients(aJobTicket.editingContext(), aJobTicket.preference(), aJobTicket.ccAddressesForTech());
		
		// Client CC list
		if(sendToClientCcList)
			ccRecipients.addRecipients(aJobTicket.editingContext(), aJobTicket.preference(), aJobTicket.ccAddressesForClient());

		return ccRecipients;
	}
	
	public static HelpdeskEmailRecipients bccRecipientsForTicket(JobTicket aJobTicket){

		HelpdeskEmailRecipients bccRecipients = new HelpdeskEmailRecipients();
		
		// BCC addresses
		if(new Integer(1).equals(aJobTicket.sendBccEmail())){
			bccRecipients.addRecipients(aJobTicket.editingContext(), aJobTicket.preference(), aJobTicket.bccAddresses());
		}

		return bccRecipients;
	}
	
	/**
	 * Client CC list logic
	 */
	public static boolean shouldSendToClientCcListGivenCurrentUserAndTicket(HelpdeskUser currentUser, JobTicket aJobTicket)
	{
		boolean sendToClientCcList = false;
		// The subscriber preference and the ticket flag must both be 1. If either is null or any
		// other value, the result is false.
		if(new Integer(1).equals(aJobTicket.preference().clientCCEnabled()) && new Integer(1).equals(aJobTicket.sendToClientCcList())){
			if(currentUser != null){
				
				//Send to the Client CC list only if the appropriate checkboxes are checked and the corresponding client replied, 
				//or if a tech replied to the client
				if(currentUser instanceof Client){
					sendToClientCcList = true;
				}
				if((currentUser instanceof Tech) && (new Integer(1).equals(aJobTicket.sendClientEmail()))){
					sendToClientCcList = true;
				}
			}
		}
		return sendToClientCcList;
	}
	
	/**
	 * Logic that determines recipients to whom a ticket will be sent via SMS (if enabled)
	 */
	public static HelpdeskEmailRecipients smsTechsForPriority(NSArray techs, PriorityType priority)
	{
		HelpdeskEmailRecipients smsTechs = new HelpdeskEmailRecipients();
	
		// A null priority yields an empty recipient set. The techs array must hold only Tech
		// objects.
		if (priority != null)
		{
			for(int i = 0; i < techs.count(); i++){
				boolean withinThreshold = false;
				Tech aTech = (Tech)techs.objectAtIndex(i);
				if(new Integer(1).equals(aTech.smsEnabled())){

					if(aTech.smsThresholdPriority() != null){
						// The ticket priority's display order must be at or below the tech's
						// threshold order. For example, with a threshold order of 3, orders 1-3
						// qualify and 4 does not. A tech with no threshold never gets SMS.
						if(priority.displayOrder().intValue() <= aTech.smsThresholdPriority().displayOrder().intValue()){
							withinThreshold = true;
						}
					}
					
					if(withinThreshold && !MDSUtils.isEmptyOrNullString(aTech.smsEmail())){
						smsTechs.addTech(aTech);
					}
				}
			}
		}
		
		return smsTechs;
	}
	
	/**
	 * Returns the Client admin contacts of the ticket's location and department that have
	 * supervisor ticket updates enabled and that cover the ticket's request type.
	 */
	public static NSMutableArray<Client> adminContactsGettingEmailForUpdatesOfTicket(JobTicket aJobTicket) {

		NSMutableArray<Client> clients = new NSMutableArray<Client>();
		
		if (aJobTicket != null)
		{
			// Add admin contacts of the ticket's location that have ticket updates email enabled
			Location location = aJobTicket.location();
			if (location != null)
			{
				NSArray<ClientAdminPermission> clientAdminPermissions = location.clientAdminPermissions();
				for (ClientAdminPermission permission : clientAdminPermissions)
				{
					if (new Integer(1).equals(permission.sendSupervisorTktUpdates()))
					{
						Client adminContact = permission.client();
						// A contact found under both the location and the department is added once
						// for each match. The list is not deduplicated.
						if (isContactForRequestType(adminContact, aJobTicket.problemtype()))
							clients.addObject(adminContact);
					}
				}	
			}
			
			// Add admin contacts of the ticket's department that have ticket updates email enabled
			Department department = aJobTicket.department();
			if (department != null)
			{
				NSArray<ClientAdminPermission> permissions = department.clientAdminPermissions();
				for (ClientAdminPermission permission : permissions)
				{
					if (new Integer(1).equals(permission.sendSupervisorTktUpdates()))
					{
						Client adminContact = permission.client();
						if (isContactForRequestType(adminContact, aJobTicket.problemtype()))
							clients.addObject(adminContact);
					}
				}
			}
		}
		
		return clients;
	}
	
	/**
	 * Determine whether the given AdminContact (Client) can supervise the given request type.
	 * A contact without an admin contact role covers all request types.
	 */
	private static boolean isContactForRequestType(Client adminContact, ProblemType requestType) {

		boolean isContactForRequestType;

		// A permission with no client is excluded.
		if (adminContact == null)
			isContactForRequestType = false;
		else
		{
			AdminContactRole adminContactRole = adminContact.adminContactRole();
			if (adminContactRole != null)
			{
				// With a role, the request type must be one of the role's problem types. A role
				// with no problem types covers nothing.
				isContactForRequestType = false;
				NSArray<ProblemType> supportedProblemTypes = adminContactRole.problemTypes();
				for (ProblemType aRequestType : supportedProblemTypes)
					if (MDSUtils.eoEqualsEo(aRequestType, requestType))
					{
						isContactForRequestType = true;
						break;
					}
			}
			else
				isContactForRequestType = true;
		}
		
		return isContactForRequestType;
	}
	
	/**
	 * Builds the quoted subject + question text of the ticket, truncated to 50 characters.
	 */
	public static String ticketQuotationForTicket(JobTicket aJobTicket) {
		
		String quotation = "";
		
		String ticketSubject = aJobTicket.subject();
		if (ticketSubject == null)
			ticketSubject = "";
		String ticketQuestionText = aJobTicket.questionText();
		if (ticketQuestionText == null)
			ticketQuestionText = "";

		String subjectLine = ticketSubject;
		// ": " is inserted only when both the subject and the question text are non-empty.
		if (!MDSUtils.isEmptyOrNullString(ticketSubject) && !MDSUtils.isEmptyOrNullString(ticketQuestionText))
			subjectLine = subjectLine + ": ";
		subjectLine = subjectLine + ticketQuestionText;
		
		// The result is capped at 50 characters. For example, a 60-character line becomes its
		// first 47 characters plus "...".
		if (subjectLine.length()>50)
			subjectLine = subjectLine.substring(0,47) + "...";
		
		quotation = " --> " + subjectLine;
		
		return quotation;
	}
	
	public static void removeAddressToExcludeFromSendToArray(String anAddressToExclude, NSMutableArray sendToArray){
		
		// A null address leaves the array unchanged. Elements must be Strings.
		if(anAddressToExclude == null){return;}
		
		if(sendToArray.count() > 0){
			for(int i = 0; i < sendToArray.count(); i++){
				String aSendToAddress = (String)sendToArray.objectAtIndex(i);
				// Matching ignores case, and every occurrence is removed.
				if(anAddressToExclude.equalsIgnoreCase(aSendToAddress)){
					sendToArray.removeObjectAtIndex(i);
					// Step back so the element that shifted into index i is checked too.
					i--;
				}
			}
		}
	}
	
}
