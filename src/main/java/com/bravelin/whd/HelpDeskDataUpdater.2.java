package com.bravelin.whd;
import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDataUpdater;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.util.helper.ClientAdminPermissionHelper;
import com.bravelin.whd.util.helper.EmailTemplateHelper;
import com.brimemex.eoaccess.EOObjectNotAvailableException;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;
import er.extensions.eof.ERXQ;
import er.extensions.qualifiers.ERXAndQualifier;
import er.extensions.qualifiers.ERXKeyValueQualifier;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * Each public updateDataToVersion method migrates stored data for one release. The name checks,
 * lookups that throw when absent, and null checks let a method run again without renaming custom
 * names or adding second copies.
 */
public class HelpDeskDataUpdater extends MDSDataUpdater {
	protected static Logger _logger = LoggerUtils.getLogger(HelpDeskDataUpdater.class);
	
	
	/**
	 * Every method reads and saves through this context, so it must be set before any update
	 * method runs.
	 */
	private EOEditingContext ec = null;
	
  // Email templates: 
  // If the 'New Account Greeting' template is named 'New Account Greeting', rename it to 'New Account Message'. 
  // If the 'Reset/Forgot Password Greeting' template is named 'Reset/Forgot Password Greeting', rename it to
  // 'Reset/Forgot Password Message'.
  // Create the validate-email templates if they don't exist yet.
	public void updateDataToVersion10_0_10() {
		NSArray<Subscriber> subscribers = MDSDatabaseUtils.objectsForEntityNamed(ec, Subscriber.class);
		for (Subscriber subscriber : subscribers) {
			// A lookup that finds no template throws EOObjectNotAvailableException, as the try
			// blocks below rely on, so both renames expect each subscriber to already have these
			// two templates.
			EmailTemplate template = EmailTemplateHelper.templateForSubscriberAndType(subscriber, EmailTemplate.Type.NEW_ACCOUNT_TEMPLATE);
			// Only the exact old default name is replaced, so a name the subscriber changed is
			// kept and a second run changes nothing.
			if ("New Account Greeting".equals(template.name())) {
				template.setName("New Account Message");
			}
			template = EmailTemplateHelper.templateForSubscriberAndType(subscriber, EmailTemplate.Type.PASSWORD_RESET_TEMPLATE);
			if ("Reset/Forgot Password Greeting".equals(template.name())) {
				template.setName("Reset/Forgot Password Message");
			}
			
			// The result is discarded; the call only serves to raise EOObjectNotAvailableException
			// when the template is absent.
			try {
				EmailTemplateHelper.templateForSubscriberAndType(subscriber, EmailTemplate.Type.NEW_ACCOUNT_VALIDATE_EMAIL_TEMPLATE);
			}
			catch (EOObjectNotAvailableException e) {
		  	// A 'Validate New Account Email' didn't exist. Create it now.
		  	EmailTemplate confirmEmailTemplate = new EmailTemplate();
		  	// Inserting into the context is what makes the save at the end of this subscriber's
		  	// pass write the new template.
		  	ec.insertObject(confirmEmailTemplate);
		  	confirmEmailTemplate.setName("Validate-Email Message - New Account");
		  	confirmEmailTemplate.setSubscriber(subscriber);
		  	confirmEmailTemplate.setTypeObj(EmailTemplate.Type.NEW_ACCOUNT_VALIDATE_EMAIL_TEMPLATE);
		  	confirmEmailTemplate.setTemplateText("Hello <first_name>,\n\nA new <helpdesk_name> account has been created for you. " +
		  		"Please validate your e-email address by clicking here: <validate_email_url>.\n\nOnce confirmed, you may then log in at\n\n\t<login_url>\n\n" +
		  		"using the following:\n\n\tLogin ID:  <login_id>\n\tPassword:  <password>\n");  
		  	confirmEmailTemplate.setSubject("New <helpdesk_name> account - PLEASE CONFIRM");
		  	confirmEmailTemplate.setUseSpecificProblemTypes(0); // false
		  	confirmEmailTemplate.setHelpMessageKey("helpMsg.pref.email.greetings.confirmEmailForNewAccount");
			}			
			
			try {
				EmailTemplateHelper.templateForSubscriberAndType(subscriber, EmailTemplate.Type.VALIDATE_EMAIL_TEMPLATE);   
			}
			catch (EOObjectNotAvailableException e) {
		  	// A 'Validate Email' didn't exist. Create it now.
		  	EmailTemplate confirmEmailChangeTemplate = new EmailTemplate();
		  	ec.insertObject(confirmEmailChangeTemplate);
		  	confirmEmailChangeTemplate.setName("Validate-Email Message - Existing Account");
		  	confirmEmailChangeTemplate.setSubscriber(subscriber);
		  	confirmEmailChangeTemplate.setTypeObj(EmailTemplate.Type.VALIDATE_EMAIL_TEMPLATE);
		  	confirmEmailChangeTemplate.setTemplateText("Hello <first_name>,\n\nA new e-mail address has been entered for your " +
		  		"<helpdesk_name> account. Please validate the e-email address by clicking here: <validate_email_url>.");  
		  	confirmEmailChangeTemplate.setSubject("New e-mail for your <helpdesk_name> account - PLEASE CONFIRM");
		  	confirmEmailChangeTemplate.setUseSpecificProblemTypes(0); // false
		  	confirmEmailChangeTemplate.setHelpMessageKey("helpMsg.pref.email.greetings.confirmEmailForExistingAccount");
			}
			
			// Saving once per subscriber keeps the work of earlier subscribers if a later one
			// throws.
			ec.saveChanges();
		}  // Next Subscriber.
		
		// Add SHORT_STRING_VALUE values to custom field columns.
		copyStringValuesToShortStringColumnForTable("TICKET_CUSTOM_FIELD", TicketCustomField.class);
		copyStringValuesToShortStringColumnForTable("ASSET_CUSTOM_FIELD", AssetCustomField.class);
		copyStringValuesToShortStringColumnForTable("CLIENT_CUSTOM_FIELD", ClientCustomField.class);
		copyStringValuesToShortStringColumnForTable("DEPARTMENT_CUSTOM_FIELD", DepartmentCustomField.class);
		copyStringValuesToShortStringColumnForTable("LOCATION_CUSTOM_FIELD", LocationCustomField.class);
		copyStringValuesToShortStringColumnForTable("PO_CUSTOM_FIELD", POCustomField.class);
		copyStringValuesToShortStringColumnForTable("PART_CUSTOM_FIELD", PartCustomField.class);		
		
		// For custom field definitions with 'options' type display, determine whether the options string
		// exceeds the length for the short-string column. If so, we'll set the 'useLongString' column to YES.
		int columnWidth = MDSDatabaseUtils.widthOfAttributeInEntity("shortStringValue", "TicketCustomField");
		
		// The width above is taken from TicketCustomField and is used only in the log messages
		// below, for definitions of every type.
		NSArray<CustomFieldDefinition> customFieldDefs = MDSDatabaseUtils.objectsForEntityNamed(ec, CustomFieldDefinition.class);
		for (CustomFieldDefinition def : customFieldDefs) {
			if (def.displayStyle().isOptionsType()) {
				Number useLongStringBefore = def.useLongString();
				def.updateUseLongStringPropertyAccordingToOptions();
				Number useLongStringAfter = def.useLongString();
				// ObjectUtils.equals treats two nulls as equal, so only a real change of the flag
				// is logged.
				if (!ObjectUtils.equals(useLongStringBefore, useLongStringAfter)) {
					// Only a value of 1 counts as using the long column; 0, null or any other
					// value is logged as the short-column case.
					if (NumberUtils.INTEGER_ONE.equals(useLongStringAfter)) {
						_logger.warn("The 'options' specified for " + ClassUtils.getShortClassName(def.typeClass()) + 
							" with label '" + def.label() + "' has a max value that exceeds " + columnWidth + " characters." + 
							" Changed 'useLongString' column of the definition to indicate that searches should be performed on the" + 
							" STRING_VALUE column rather than the SHORT_STRING_VALUE column.");
						
					}
					else {
						_logger.warn("The 'options' specified for " + ClassUtils.getShortClassName(def.typeClass()) + 
							" with label '" + def.label() + "' has a max value that does not exceed " + columnWidth + " characters." +
							" Changed 'useLongString' column of the definition to indicate that searches should be performed on the " + 
							"SHORT_STRING_VALUE column rather than the STRING_VALUE column.");
					}
				}
			}
		}
		
		ec.saveChanges();
	}
	

	
	/**
	 * Copies the long string values of a custom field table to short-string column, reducing
	 * longer than the max as needed.
	 */
	private <T extends CustomField> void copyStringValuesToShortStringColumnForTable(String customFieldTableName, Class<T> customFieldClass) {
		// The entity name is the class's simple name, so the model entity must be named exactly
		// like the class.
		String entityName = customFieldClass.getSimpleName();
		int columnWidth = MDSDatabaseUtils.widthOfAttributeInEntity("shortStringValue", entityName);
		
		// Three dialects are tried in turn: the SQL-standard substring FROM/FOR, then
		// substr(x,1,n), then substring(x,1,n). With a width of 255, each copies the first 255
		// characters of STRING_VALUE.
		String rawSql = "update " + customFieldTableName + " set SHORT_STRING_VALUE = substring(STRING_VALUE from 1 for " + columnWidth + ")";
		try {
			// Any exception, not only a syntax error, moves on to the next form.
			MDSDatabaseUtils.rowsForRawSqlFromDatabseForModelNamed(rawSql, "dbwhd");
		}
    catch (Exception e) {
    	// Drat... that didn't work. Try a different syntax...
    	rawSql = "update " + customFieldTableName + " set SHORT_STRING_VALUE = substr(STRING_VALUE,1," + columnWidth + ")";
    	try {
    		MDSDatabaseUtils.rowsForRawSqlFromDatabseForModelNamed(rawSql, "dbwhd");
			}
    	catch (Exception e1) {
      	rawSql = "update " + customFieldTableName + " set SHORT_STRING_VALUE = substring(STRING_VALUE,1," + columnWidth + ")";
      	try {
      		MDSDatabaseUtils.rowsForRawSqlFromDatabseForModelNamed(rawSql, "dbwhd");
  			}
      	catch (Exception e2) {
      		// Drats again! We'll implement it the old fashioned way.
      		NSArray<T> customFields = MDSDatabaseUtils.objectsForEntityNamed(ec, customFieldClass);
      		// Last resort when no SQL form succeeds: values are copied through the objects and
      		// saved together below.
      		for (T customField : customFields) {
      			String stringValue = customField.stringValue();
      			customField.setShortStringValue(stringValue);
      		}
      		
      		ec.saveChanges();
      	}
    	}
    }
	}
	
	
	/**
	 * Removes duplicate indexes that may have been inserted into the tables.
	 */
	private void removeDuplicateIndexes() {		
    String showTablesSql = "SHOW TABLES;";
		try {
	  	NSArray<NSDictionary<String, String>> rows = MDSDatabaseUtils.rowsForRawSqlFromDatabseForModelNamed(showTablesSql, "dbwhd");
	  	for (NSDictionary<String, String> rowDict : rows) {
	  		// The key follows the Tables_in_<schema> column of SHOW TABLES, so it only matches a
	  		// schema named whd.
	  		String tableName = rowDict.objectForKey("TABLES_IN_WHD");
	  		// Each table catches its own errors, so one failing table does not stop the others.
	  		removeDuplicateIndexesFromTable(tableName);
	  	}
		}
		catch (Exception e) {
			// Reached only when listing the tables fails.
			_logger.error("BORK!!!");		
		}
	}
	

	/**
	 * Drops the indexes of the given table whose names end with an underscore and a number.
	 */
	private void removeDuplicateIndexesFromTable(String tableName) {
		String showIndexesSql = "SHOW INDEX FROM " + tableName + ";";               
		try {
	  	NSArray<NSDictionary<String, String>> indexRows = MDSDatabaseUtils.rowsForRawSqlFromDatabseForModelNamed(showIndexesSql, "dbwhd");
	  	for (NSDictionary<String, String> rowDict : indexRows) {
	  		String indexName = rowDict.objectForKey("KEY_NAME");
	  		// Any name ending in an underscore and digits is dropped. For example, "IDX_NAME_2" is
	  		// dropped and "IDX_NAME" is kept.
	  		if (indexName.matches("^.*?_\\d+$")) {   // Duplicate indexes end with _x where x is some incrementing number.
	  			// Delete this duplicate index.
	  			String deleteIndexSql = "ALTER TABLE " + tableName + " DROP INDEX " + indexName + ";";
	  			// A failed drop jumps to the catch and ends processing of the rest of this table.
	  			MDSDatabaseUtils.rowsForRawSqlFromDatabseForModelNamed(deleteIndexSql, "dbwhd");
	  		}
	  	}
		}
		catch (Exception e) {
			_logger.error("BORK!!!", e);
		}
		System.out.println("done");		
	}	
	
	
  public void updateDataToVersion10_0_6_2() {
    NSArray<ProblemType> problemTypes = MDSDatabaseUtils.objectsForEntityNamed(ec, ProblemType.class);
    for (ProblemType problemType : problemTypes) {
    	// Integer.equals returns false for null, so problem types with no value, or any value
    	// other than 2, keep their definitions.
    	if (new Integer(2).equals(problemType.specificCustomFields())) {
    		// Remove all custom field definitions for this problem type...
    		NSArray<CustomFieldDefinition> customFieldDefs = problemType.customFieldDefinitions();
    		if (!MDSUtils.isEmptyOrNullArray(customFieldDefs)) {
    			// Removing from both sides also clears the inverse relationship on each
    			// definition.
    			problemType.removeObjectsFromBothSidesOfRelationshipWithKey(customFieldDefs, "customFieldDefinitions");
    		}
    	}
    }
    
    // One save at the end, so nothing from this pass is written if an earlier step throws.
    ec.saveChanges();
  }		
	
	public void updateDataToVersion10_0_6_1() {
  	NSArray<Subscriber> subscribers = MDSDatabaseUtils.objectsForEntityNamed(ec, Subscriber.class);
  	for (Subscriber subscriber : subscribers) {
    	// Deal with Client-admin permission records for locations.
  		ERXKeyValueQualifier subscriberQual = ERXQ.equals("subscriber", subscriber);
  		
  		// Locations are fetched per subscriber, so admin contacts are matched only within the same
  		// subscriber.
  		NSArray<Location> locations = MDSDatabaseUtils.objectsMatchingQualifier(ec, Location.class, subscriberQual);
    	for (Location location : locations) {
    		NSArray<Client> adminContacts = location.adminContacts();
    		if (adminContacts != null) {
      		ERXKeyValueQualifier locationQual = ERXQ.equals("location", location);
      		
    			for (Client client : adminContacts) {
    	  		ERXAndQualifier clientQual = ERXQ.equals("client", client).and(locationQual);
    	  		
    	  		// Each client and location pair should end with exactly one permission. None means
    	  		// one is created, and more than one means the extras are deleted.
    	  		NSArray<ClientAdminPermission> permissions = MDSDatabaseUtils.objectsMatchingQualifier(ec, ClientAdminPermission.class, clientQual);
    	  		if (MDSUtils.isEmptyOrNullArray(permissions)) {
    	  	  	// No Client-admin permission found for this client and this location. Create one now.
    	  	  	_logger.warn("No Client-admin permission found for client '" + client.displayName() + 
    	  	  		"' and location '" + location.locationName() + "'. Creating...");
    	  	  	ClientAdminPermission permission = new ClientAdminPermission();
    	  	  	ec.insertObject(permission);
    	  	  	permission.setClient(client);
    	  	  	permission.setLocation(location);
    	  	  	// Saving right away lets the next query for this pair see the new record.
    	  	  	ec.saveChanges();
    	  		}
    	  		else if (permissions.count() > 1) {
    	  	  	// We found duplicate Client-admin permissions for the client and location. 
    	  	  	// We'll keep the first one and remove the rest.
    	  	  	_logger.warn("Found duplicate Client-admin permissions for client '" + client.displayName() + 
    	  	  		"' and location '" + location.locationName() + "'. Removing excess...");
    	  	  	
    	  	  	// Index 0 is kept; which record that is depends on the order in which the fetch
    	  	  	// returns them.
    	  	  	for (int i = 1; i < permissions.count(); i++) {
    	  	  		ClientAdminPermission permission = permissions.get(i);
    	  	  		ClientAdminPermissionHelper.deletePermission(ec, permission);
    	  	  	}
    	  	  	
    	  	  	ec.saveChanges();
    	  		}
    			}
    		}
    	}
    	
    	// Now do the same for departments.
  		NSArray<Department> departments = MDSDatabaseUtils.objectsMatchingQualifier(ec, Department.class, subscriberQual);
    	// The same rule as for locations: exactly one permission per client and department.
    	for (Department department : departments) {
    		NSArray<Client> adminContacts = department.adminContacts();
    		if (adminContacts != null) {
      		ERXKeyValueQualifier departmentQual = ERXQ.equals("department", department);
      		
    			for (Client client : adminContacts) {
    	  		ERXAndQualifier clientQual = ERXQ.equals("client", client).and(departmentQual);
    	  		
    	  		NSArray<ClientAdminPermission> permissions = MDSDatabaseUtils.objectsMatchingQualifier(ec, ClientAdminPermission.class, clientQual);
    	  		if (MDSUtils.isEmptyOrNullArray(permissions)) {
    	  	  	// No Client-admin permission found for this client and this department. Create one now.
    	  	  	_logger.warn("No Client-admin permission found for client '" + client.displayName() + 
    	  	  		"' and department '" + department.name() + "'. Creating...");
    	  	  	ClientAdminPermission permission = new ClientAdminPermission();
    	  	  	ec.insertObject(permission);
    	  	  	permission.setClient(client);
    	  	  	permission.setDepartment(department);
    	  	  	ec.saveChanges();
    	  		}
    	  		else if (permissions.count() > 1) {
    	  	  	// We found duplicate Client-admin permissions for the client and department. 
    	  	  	// We'll keep the first one and remove the rest.
    	  	  	_logger.warn("Found duplicate Client-admin permissions for client '" + client.displayName() + 
    	  	  		"' and department '" + department.name() + "'. Removing excess...");
    	  	  	
    	  	  	for (int i = 1; i < permissions.count(); i++) {
    	  	  		ClientAdminPermission permission = permissions.get(i);
    	  	  		ClientAdminPermissionHelper.deletePermission(ec, permission);
    	  	  	}
    	  	  	
    	  	  	ec.saveChanges();
    	  		}
    			}
    		}
    	}
  	}
	}
	
	
  public void updateDataToVersion10_0_6() {
  	NSArray<Preference> prefs = MDSDatabaseUtils.objectsForEntityNamed(ec, Preference.class);
  	for (Preference pref : prefs) {
  		// Only a null filter is set, so an empty string or a filter the user changed is left as it
  		// is.
  		if (pref.emailAttachmentFilter() == null) {
  			// (?i) makes the match ignore case, so "SMIME.P7S" matches as well as "smime.p7s".
  			pref.setEmailAttachmentFilter("(?i)smime\\.p7s");
  			ec.saveChanges();
  		}
  	}
  }	
	
	
	public void updateDataToVersion10_0_5() {
  	NSArray<Subscriber> subscribers = MDSDatabaseUtils.objectsForEntityNamed(ec, Subscriber.class);
  	for (Subscriber subscriber : subscribers) {
    	// Rename ticket approval templates...
    	EmailTemplate template = EmailTemplateHelper.templateForSubscriberAndType(subscriber, EmailTemplate.Type.APPROVED_TICKET_GREETING);
    	// As with the 10.0.10 renames, only the old default name is replaced, and a missing
    	// template throws from the lookup.
    	if ("Ticket Approval Greeting".equals(template.name())) {
    		template.setName("Approved-Ticket Greeting");
      }
    	
    	template = EmailTemplateHelper.templateForSubscriberAndType(subscriber, EmailTemplate.Type.DENIED_TICKET_GREETING);
    	if ("Ticket Denial Greeting".equals(template.name())) {
    		template.setName("Denied-Ticket Greeting");
      }
    	
    	try {
    		EmailTemplateHelper.templateForSubscriberAndType(subscriber, EmailTemplate.Type.APPROVAL_REQUEST_GREETING);   // Make the method call that would cause an exception to be raised if not found.
    	}
    	catch (EOObjectNotAvailableException e) {
    		// The template's name comes from the translated label, so it follows the translation
    		// dictionary rather than a fixed string.
    		NSMutableDictionary<String, String> translationDict = LocalizationUtils.translationDictionaryForLocale(null).dictWithSubstitutions();

    		// A 'Ticket Approval Request' didn't exist. Create it now.
        String templateName = translationDict.objectForKey("lbl.approvalRequestGreeting");
        EmailTemplate tktApprovalTemplate = new EmailTemplate();
        ec.insertObject(tktApprovalTemplate);
        tktApprovalTemplate.setName(templateName);
        tktApprovalTemplate.setSubscriber(subscriber);
        tktApprovalTemplate.setTypeObj(EmailTemplate.Type.APPROVAL_REQUEST_GREETING);
        // The new template starts with empty text and no subject.
        tktApprovalTemplate.setTemplateText("");  
        tktApprovalTemplate.setUseSpecificProblemTypes(0); // false
        tktApprovalTemplate.setHelpMessageKey("helpMsg.pref.email.greetings.tktApprovalRequest");
    	}
    	
    	// Saving once per subscriber keeps the renames and the new template of earlier subscribers
    	// if a later one throws.
    	ec.saveChanges();
  	}
	}
	
}
