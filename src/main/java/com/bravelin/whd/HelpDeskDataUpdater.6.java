package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDataUpdater;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.MDSUtils;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;
import java.math.BigDecimal;
import java.util.Enumeration;
import org.apache.log4j.Logger;

/**
 * Each updateDataToVersion method applies the data changes for one release to the objects in ec.
 * Most are written so that a rerun only fills in values that are still missing.
 */
public class HelpDeskDataUpdater extends MDSDataUpdater {
	//  CLASS VARIABLES

	/**
	 *  Provides logging handlers.
	 */
	protected static Logger _logger = LoggerUtils.getLogger (HelpDeskDataUpdater.class);
	
	//  MEMBER VARIABLES
	
	private MDSProgressStatus status = new MDSProgressStatus();
	/**
	 * Every update method dereferences this directly, so it must be set before any of them runs.
	 */
	private EOEditingContext ec = null;
	
	public void updateDataToVersion8_2_0 () {
		_logger.info ("Updating to version 8.2.0");
		// ================
		// Tax rate changes
		// ================
		status.setStatus ("Updating to version 8.2.0...");
		NSArray preferences = EOUtilities.objectsForEntityNamed (ec, "Preference");
		Enumeration objEnum = preferences.objectEnumerator();
		while (objEnum.hasMoreElements()) {
			Preference aPreference = (Preference)objEnum.nextElement ();
			_logger.info ("Setting tax rates for existing tickets for " + aPreference.whdLicenseName() + "...");
			if (AppProperties.isHosted())
				status.setStatus ("Enabling multiple tax rates for " + aPreference.whdLicenseName() + "...");
			else
				status.setStatus ("Enabling multiple tax rates...");
			// Populate the new taxRates array from the old tax rate settings
			NSArray currentTaxRates = EOUtilities.objectsWithFetchSpecificationAndBindings (ec, "TaxRate", "TaxRates", new NSDictionary(aPreference.subscriber().id(), "subscriberId"));
			// If there's no tax rates...
			if (currentTaxRates.count() == 0) {
				BigDecimal partsTax = aPreference.__partsTaxRate();
				BigDecimal laborTax = aPreference.__laborTaxRate();
				NSMutableArray taxRates = new NSMutableArray();
				// Travel labor is taxed only when applyTravelTax is exactly 1. A null or any other
				// value excludes it.
				boolean applyTaxToTravel = new Integer(1).equals(aPreference.applyTravelTax());
				Number applyToLaborValue = applyTaxToTravel ? TaxRate.INCLUDE_TRAVEL_LABOR : TaxRate.EXCLUDE_TRAVEL_LABOR;
				// Just create a single tax rate if the tax rates are equal
				if (!MDSUtils.isZeroOrNull(partsTax) && laborTax != null && partsTax.compareTo(laborTax) == 0) {
					// Reached only when the parts rate is non-zero and equal to the labor rate by
					// compareTo, which ignores scale. For example, 7.50 and 7.5 give one "Tax" row
					// covering both parts and labor.
					TaxRate taxRate = (TaxRate)EOUtilities.createAndInsertInstance(ec, "TaxRate");
					taxRate.setRate (partsTax);
					taxRate.setName ("Tax");
					taxRate.setDisplayOrder (new Integer(1));
					taxRate.setSubscriber (aPreference.subscriber());
					taxRate.setSubscriberId (aPreference.subscriber().id());
					taxRate.setApplyToLabor (applyToLaborValue);
					taxRate.setApplyToParts (new Integer(1));
					taxRate.setApplyToShipping (new Integer(0));
					taxRates.addObject (taxRate);
				} else {
					// Add tax rate for parts only if non-zero
					if (!MDSUtils.isZeroOrNull(partsTax)) {
						TaxRate taxRate = (TaxRate)EOUtilities.createAndInsertInstance(ec, "TaxRate");
						taxRate.setRate (partsTax);
						taxRate.setName ("Parts Tax");
						taxRate.setDisplayOrder (new Integer(1));
						taxRate.setSubscriber (aPreference.subscriber());
						taxRate.setSubscriberId (aPreference.subscriber().id());
						// This rate covers parts only. Labor, including any travel labor, gets its
						// own row below.
						taxRate.setApplyToLabor (new Integer(0));
						taxRate.setApplyToParts (new Integer(1));
						taxRate.setApplyToShipping (new Integer(0));
						taxRates.addObject (taxRate);
					}
					// Add tax rate for labor only if non-zero
					if (!MDSUtils.isZeroOrNull(laborTax)) {
						TaxRate taxRate = (TaxRate)EOUtilities.createAndInsertInstance(ec, "TaxRate");
						taxRate.setRate (laborTax);
						taxRate.setName ("Labor Tax");
						// The labor rate is displayed second if a parts row was added above,
						// otherwise first. For example, parts 5 and labor 8 give display orders 1
						// and 2.
						taxRate.setDisplayOrder (new Integer(taxRates.count() + 1));
						taxRate.setSubscriber (aPreference.subscriber());
						taxRate.setSubscriberId (aPreference.subscriber().id());
						taxRate.setApplyToLabor (applyToLaborValue);
						taxRate.setApplyToShipping (new Integer(0));
						taxRates.addObject (taxRate);
					}
				}
				// Saving per preference commits each subscriber's rates before the next one is
				// processed. When both rates are zero or null, no rows are created, so a rerun
				// tries this subscriber again.
				ec.saveChanges ();
				currentTaxRates = taxRates;
			}
		}
		// ================
		// TechNote Costs
		// ================
		// Ensure that all billing data for existing tech notes is accurate
		EOQualifier qual = EOQualifier.qualifierWithQualifierFormat ("(billingMinutes > 0)", null);
		EOFetchSpecification fetchSpec = new EOFetchSpecification ("TechNote", qual, null);
		// Objects already held in ec are overwritten with database values, so costs are recomputed
		// from stored data.
		fetchSpec.setRefreshesRefetchedObjects (true);
		NSArray techNotesWithBilling = ec.objectsWithFetchSpecification (fetchSpec);
		status.setStatus ("Optimizing tech note billing data...");
		status.stopCount = techNotesWithBilling.count();
		objEnum = techNotesWithBilling.objectEnumerator ();
		while (objEnum.hasMoreElements()) {
			TechNote aTechNote = (TechNote)objEnum.nextElement();
			aTechNote.updateNoteCost ();
			if (aTechNote.jobticket() != null) {
				// A ticket with several billed notes has its job cost recalculated once per note.
				aTechNote.jobticket().updateJobCost ();
			}
			status.currentCount ++;
			// The editing context is saved each time the running count reaches a multiple of 500,
			// which bounds the unsaved changes. The save after the loop commits the remainder.
			if (status.currentCount % 500 == 0) {
				_logger.info ("Updating " + status.currentCount + " of " + status.stopCount + " tech notes with billing...");
				ec.saveChanges ();
			}
		}
		ec.saveChanges ();
		// ================
		// Ticket Part Costs
		// ================
		// Ensure that all ticket part usage data for existing tickets is accurate
		NSArray jobTicketParts = EOUtilities.objectsForEntityNamed (ec, "JobTicketPart");
		status.setStatus ("Optimizing ticket part usage data...");
		status.stopCount = jobTicketParts.count();
		objEnum = jobTicketParts.objectEnumerator ();
		while (objEnum.hasMoreElements()) {
			JobTicketPart aTicketPart = (JobTicketPart)objEnum.nextElement();
			if (aTicketPart.jobTicket() != null) {
				// A ticket with several parts is recalculated once per part.
				aTicketPart.jobTicket().updateJobCost ();
			}
			status.currentCount ++;
			if (status.currentCount % 500 == 0) {
				_logger.info ("Updating " + status.currentCount + " of " + status.stopCount + " tickets with parts...");
				ec.saveChanges ();
			}
		}
		ec.saveChanges ();
	}
	
	
	public void updateDataToVersion8_1_8 () {
		_logger.info ("Updating to version 8.1.8");
		status.setStatus ("Updating to version 8.1.8...");
		
		NSArray locations = EOUtilities.objectsForEntityNamed (ec, "Location");
		Enumeration enumerator = locations.objectEnumerator ();
		while (enumerator.hasMoreElements()) {
			Location aLocation = (Location)enumerator.nextElement();
			if (aLocation.hasServiceTimeBlocks()) {
				// Only locations that already have service time blocks are switched on. All others
				// keep their current setting.
				aLocation.setServiceTimeEnabled (new Integer(1));
			}
		}
		
		saveChangesIgnoringExceptions (ec);
	}
	
	
	public void updateDataToVersion8_0_20 () {
		_logger.info ("Updating to version 8.0.20");
		status.setStatus ("Enabling multiple assets per ticket...");
		NSArray tickets = EOUtilities.objectsWithFetchSpecificationAndBindings (ec, "JobTicket", "ticketsWithAsset", null);
		status.stopCount = tickets.count();
		Enumeration enumerator = tickets.objectEnumerator();
		while (enumerator.hasMoreElements()) {
			JobTicket aTicket = (JobTicket)enumerator.nextElement ();
			Asset anAsset = aTicket.asset ();
			// A dangling ASSET_ID foreign key yields an asset with no assetId. Such tickets are
			// logged and left unlinked instead of stopping the update.
			if (anAsset.assetId() == null) {
				_logger.warn ("While updating database to 8.0.20, encountered ticket " + aTicket.jobTicketId() + " having an ASSET_ID foreign key that could not be resolved in the ASSET table.");
			} else {
				// Any other failure aborts the whole update with a RuntimeException, so nothing
				// from this loop is saved.
				try { aTicket.addObjectToBothSidesOfRelationshipWithKey (anAsset, "assets"); }
				catch (Exception e) {
					String msg = "Error while attempting to add asset for ticket " + aTicket.jobTicketId() + " to the multi-assets table: " + MDSUtils.beautifiedMessageForThrowable (e);
					_logger.error (msg, e);
					throw new RuntimeException (msg, e);
				}
			}
			// Counted whether the ticket was linked or skipped.
			status.currentCount ++;
		}
		saveChangesIgnoringExceptions (ec);
	}
	
	
	public void updateDataToVersion7_5_0 () {
		_logger.info ("Updating to version 7.5.0");
		status.setStatus ("Updating to version 7.5.0...");
		
		// ================
		// Location Admins
		// ================
		NSArray locations = EOUtilities.objectsForEntityNamed (ec, "Location");
		Enumeration enumerator = locations.objectEnumerator ();
		while (enumerator.hasMoreElements()) {
			Location aLocation = (Location)enumerator.nextElement();
			if (aLocation.supervisor() != null) {
				// Adding to both sides keeps the inverse relationship consistent in ec before the
				// save.
				aLocation.addObjectToBothSidesOfRelationshipWithKey (aLocation.supervisor(), "adminContacts");
			}
		}
		saveChangesIgnoringExceptions (ec);
		
		// ================
		// Department Admins
		// ================
		NSArray departments = EOUtilities.objectsForEntityNamed (ec, "Department");
		Enumeration departmentEnum = departments.objectEnumerator ();
		while (departmentEnum.hasMoreElements()) {
			Department aDepartment = (Department)departmentEnum.nextElement();
			if (aDepartment.billingContact() != null) {
				aDepartment.addObjectToBothSidesOfRelationshipWithKey (aDepartment.billingContact(), "adminContacts");
			}
		}
		saveChangesIgnoringExceptions (ec);
	}
	
	
	public void updateDataToVersion7_4_5 () {
		_logger.info ("Updating to version 7.4.5");
		status.setStatus ("Updating to version 7.4.5...");
		// Add missing date formats
		DateFormat dateFormat = (DateFormat)EOUtilities.createAndInsertInstance (ec, "DateFormat");
		dateFormat.setDisplayString ("mm.dd.yy");
		dateFormat.setFormatString ("%m.%d.%y");
		ec.saveChanges ();
		
		dateFormat = (DateFormat)EOUtilities.createAndInsertInstance (ec, "DateFormat");
		dateFormat.setDisplayString ("mm.dd.yyyy");
		dateFormat.setFormatString ("%m.%d.%Y");
		ec.saveChanges ();
		
		dateFormat = (DateFormat)EOUtilities.createAndInsertInstance (ec, "DateFormat");
		dateFormat.setDisplayString ("dd.mm.yy");
		dateFormat.setFormatString ("%d.%m.%y");
		ec.saveChanges ();
		
		dateFormat = (DateFormat)EOUtilities.createAndInsertInstance (ec, "DateFormat");
		dateFormat.setDisplayString ("dd.mm.yyyy");
		dateFormat.setFormatString ("%d.%m.%Y");
		ec.saveChanges ();
		
		dateFormat = (DateFormat)EOUtilities.createAndInsertInstance (ec, "DateFormat");
		dateFormat.setDisplayString ("yyyy-mm-dd");
		dateFormat.setFormatString ("%Y-%m-%d");
		ec.saveChanges ();
	}
	
	
	public void updateDataToVersion7_4_3_2 () {
		_logger.info ("Updating to version 7.4.3.2");
		status.setStatus ("Updating to version 7.4.3.2...");
		// Add default value for surveys and survey questions
		NSArray surveyQuestions = EOUtilities.objectsForEntityNamed (ec, "SurveyQuestion");
		Enumeration questionEnum = surveyQuestions.objectEnumerator ();
		while (questionEnum.hasMoreElements()) {
			SurveyQuestion aQuestion = (SurveyQuestion)questionEnum.nextElement();
			// Only a null label is filled in. An empty string is left as it is.
			if (aQuestion.explanationLbl() == null)
				aQuestion.setExplanationLbl ("Please explain:");
		}
		
		NSArray surveys = EOUtilities.objectsForEntityNamed (ec, "Survey");
		Enumeration surveyEnum = surveys.objectEnumerator ();
		while (surveyEnum.hasMoreElements()) {
			Survey aSurvey = (Survey)surveyEnum.nextElement();
			if (aSurvey.thankYouMessage() == null)
				aSurvey.setThankYouMessage (Survey.DEFAULT_THANK_YOU_MESSAGE);
		}
		
		saveChangesIgnoringExceptions (ec);
	}
	
	
	public void updateDataToVersion7_4_3 () {
		_logger.info ("Updating to version 7.4.3");
		status.setStatus ("Updating to version 7.4.3...");
		// Add scheduledStartDate entries to pre-existing messages if not already set.
		NSArray messages = EOUtilities.objectsForEntityNamed (ec, "Message");
		Enumeration msgEnum = messages.objectEnumerator ();
		while (msgEnum.hasMoreElements()) {
			Message aMessage = (Message)msgEnum.nextElement();
			if (aMessage.scheduledStartDate() == null) {
				// Messages without a start date are scheduled from the moment this update runs.
				aMessage.setScheduledStartDate (new NSTimestamp());	
			}
		}
		saveChangesIgnoringExceptions (ec);
	}
	
	
	public void updateDataToVersion7_3_3 () {
		_logger.info ("Updating to version 7.3.3");
		status.setStatus ("Updating to version 7.3.3...");
		String defaultEmailFilter = "postmaster@*, mailer@*, mailer-daemon@*, majordomo@*, *-admin@, " +
			"*-administrator@*, *-bounces@*, *-confirm@*, *-join@*, *-leave@*, *-owner@*, *-request@*, " +
			"*-subscribe@*, *-unsubscribe@*, root@*, listserv@*";
		NSArray preferences = EOUtilities.objectsForEntityNamed (ec, "Preference");
		Enumeration objEnum = preferences.objectEnumerator();
		while (objEnum.hasMoreElements()) {
			Preference aPreference = (Preference)objEnum.nextElement ();
			// An existing filter, even an empty one, is never replaced.
			if (aPreference.emailFilter() == null)
				aPreference.setEmailFilter (defaultEmailFilter);
		}
		saveChangesIgnoringExceptions (ec);
	}
	
	
	public void updateDataToVersion7_3_0_18 () {
		_logger.info ("Updating to version 7.3.0.18");
		status.setStatus ("Updating to version 7.3.0.18...");
		// Set the subscriber's E-Mail Report problem type on each preference's email account
		NSArray preferences = EOUtilities.objectsForEntityNamed (ec, "Preference");
		Enumeration objEnum = preferences.objectEnumerator();
		while (objEnum.hasMoreElements()) {
			Preference aPreference = (Preference)objEnum.nextElement();
			_logger.info ("  Setting E-Mail Report problem type for emailAccount() of preference '" + aPreference.whdLicenseName() + "'...");
			// Assumes every preference has an email account, because emailAccount() is
			// dereferenced without a null check.
			if (aPreference.emailAccount().problemType() == null) {
				NSArray results = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings (ec, "ProblemType", "EmailProblemType", new NSDictionary(aPreference.subscriberId(), "subscriberId"));
				ProblemType emailReportProblemType = null;
				if (results.count() == 0) {
					_logger.warn ("No email report type found for subscriber " + aPreference.subscriber().id() + " (" + aPreference.whdLicenseName() + ")!");
					// The preference is skipped and left without a problem type. The loop
					// continues with the remaining subscribers.
					continue;
				} else {
					// If several problem types match, only the first returned is used.
					emailReportProblemType = (ProblemType)results.objectAtIndex (0);
					aPreference.emailAccount().setProblemType (emailReportProblemType);
				}
			}
		}
		saveChangesIgnoringExceptions (ec);
		
		// Copy each tech group's stored email problem type to its email account
		NSArray techGroups = EOUtilities.objectsForEntityNamed (ec, "TechGroup");
		Enumeration objEnum2 = techGroups.objectEnumerator();
		while (objEnum2.hasMoreElements()) {
			TechGroup aTechGroup = (TechGroup)objEnum2.nextElement();
			_logger.info ("  Setting emailAccount() to existing problem type for tech group '" + aTechGroup.name() + "'...");
			// If the tech group has an email account...
			if (aTechGroup.emailAccount() != null) {
				// ...without a problem type, use the tech group's email problem type
				if (aTechGroup.emailAccount().problemType() == null) {
					// storedValueForKey reads the stored relationship value directly, bypassing
					// any custom accessor for emailProblemType.
					ProblemType curType = (ProblemType)aTechGroup.storedValueForKey("emailProblemType");
					if (curType != null)
						aTechGroup.emailAccount().setProblemType (curType);
				}
			}
		}
		saveChangesIgnoringExceptions (ec);
	}
	
	
	public void updateDataToVersion7_3_0_17 () {
		_logger.info ("Updating to version 7.3.0.17");
		status.setStatus ("Updating to version 7.3.0.17...");
		// Update all password reset custom fields to reflect the new custom field attribute
		NSMutableDictionary customFieldNumbers = new NSMutableDictionary ();
		// Maps each old password reset setting to the custom field number it used, from 1 to 4.
		customFieldNumbers.setObjectForKey(new Integer(1), Preference.PASSWORD_RESET_CUSTOM1);
		customFieldNumbers.setObjectForKey(new Integer(2), Preference.PASSWORD_RESET_CUSTOM2);
		customFieldNumbers.setObjectForKey(new Integer(3), Preference.PASSWORD_RESET_CUSTOM3);
		customFieldNumbers.setObjectForKey(new Integer(4), Preference.PASSWORD_RESET_CUSTOM4);
		NSArray preferences = EOUtilities.objectsForEntityNamed (ec, "Preference");
		Enumeration objEnum = preferences.objectEnumerator();
		while (objEnum.hasMoreElements()) {
			Preference aPreference = (Preference)objEnum.nextElement();
			_logger.info ("  Updating password reset preference for '" + aPreference.whdLicenseName() + "'...");
			// Preferences whose reset attribute is not one of the four custom settings are left
			// unchanged.
			Number customFieldNumber = (Number)customFieldNumbers.objectForKey(aPreference.passwordResetAttribute());
			if (customFieldNumber != null)
				_updatePasswordResetAttributeForCustomFieldNumber (aPreference, customFieldNumber.intValue());
		}
	}
	
	
	/**
	 * Points the preference at the client custom field definition that replaced the given old
	 * field number.
	 */
	private void _updatePasswordResetAttributeForCustomFieldNumber (Preference aPreference, int customFieldNumber) {
		NSArray clientFieldDefs = aPreference.customFieldDefinitionAccessors().clientDefsAccessor().definitions ();
		NSArray filteredDefs = EOQualifier.filteredArrayWithQualifier (clientFieldDefs, EOQualifier.qualifierWithQualifierFormat ("oldCustomFieldNumber = " + customFieldNumber, null));
		// Anything other than exactly one match is ambiguous, so the reset falls back to RANDOM.
		// For example, two client definitions carrying oldCustomFieldNumber 3 both trigger this
		// branch.
		if (filteredDefs.count() == 0 || filteredDefs.count() > 1) {
			_logger.error ("  Found " + filteredDefs.count() + " client custom field definitions for old custom field number " + customFieldNumber + ". Setting password reset value to RANDOM...");
			aPreference.setPasswordResetAttribute (Preference.PASSWORD_RESET_RANDOM);
		} else {
			CustomFieldDefinition fieldDef = (CustomFieldDefinition)filteredDefs.objectAtIndex (0);
			// Brings the definition into ec so the relationship below links objects in the same
			// editing context.
			fieldDef = MDSUtils.localInstanceOfObject (ec, fieldDef);
			aPreference.setPasswordResetAttribute (Preference.PASSWORD_RESET_CUSTOM_FIELD);
			aPreference.setPasswordResetCustomFieldDef (fieldDef);
			saveChangesIgnoringExceptions (ec);
		}
	}
	
	
	public void updateDataToVersion7_3_0_7 () {
		_logger.info ("Updating to version 7.3.0.7");
		Number entityTypes[] = {CustomFieldDefinitionAccessor.ASSET_TYPE, CustomFieldDefinitionAccessor.CLIENT_TYPE, CustomFieldDefinitionAccessor.TICKET_TYPE};
		String cfContainerEntities[] = {"Asset", "Client", "JobTicket"};
		// Copy existing custom field definitions to new, more dynamic ones
		NSArray preferences = EOUtilities.objectsForEntityNamed (ec, "Preference");
		status.setStatus ("Creating definitions for new custom fields...");
		// Each preference has three accessors, so four preferences give twelve progress steps.
		status.stopCount = preferences.count() * 3;
		Enumeration objEnum = preferences.objectEnumerator();
		while (objEnum.hasMoreElements()) {
			Preference aPreference = (Preference)objEnum.nextElement();
			
			CustomFieldDefinitionAccessor[] accessors = {
				aPreference.customFieldDefinitionAccessors().assetDefsAccessor(),
				aPreference.customFieldDefinitionAccessors().clientDefsAccessor(),
				aPreference.customFieldDefinitionAccessors().ticketDefsAccessor()
			};
			for (CustomFieldDefinitionAccessor accessor : accessors) {
				_migrateCustomFieldDefsForPreferenceAndAccessor (aPreference, accessor);
				_createUnlimitedCustomFieldRecordsForAccessor (accessor);
				status.currentCount ++;
			}
		}
		ec.saveChanges ();
		
		// Update LDAP connections for removed columns
		NSArray ldapConnections = EOUtilities.objectsForEntityNamed (ec, "LdapConnection");
		status.setStatus ("Updating LDAP connections to use unlimited custom fields...");
		status.stopCount = ldapConnections.count ();
		objEnum = ldapConnections.objectEnumerator();
		while (objEnum.hasMoreElements()) {
			LdapConnection lc = (LdapConnection)objEnum.nextElement();
			_migrateLdapConnectionCustomFieldMappings (lc);
			status.currentCount ++;
		}
		ec.saveChanges ();
		
		// Update Tech column selection preferences
		NSArray techs = EOUtilities.objectsForEntityNamed (ec, "Tech");
		status.setStatus ("Updating Tech custom field column selections...");
		status.stopCount = techs.count();
		objEnum = techs.objectEnumerator();
		while (objEnum.hasMoreElements()) {
			Tech aTech = (Tech)objEnum.nextElement();
			// Reset the column preferences
			aTech.setColumnPrefs (null);
			aTech.setTicketColumnPrefs (null);
			status.currentCount++;
		}
		saveChangesIgnoringExceptions (ec);
		
		// Convert queries to binary objects
		NSArray queries = EOUtilities.objectsForEntityNamed (ec, "Query");
		status.setStatus ("Converting queries...");
		status.stopCount = queries.count ();
		objEnum = queries.objectEnumerator();
		while (objEnum.hasMoreElements()) {
			Query aQuery = (Query)objEnum.nextElement();
			// Null or empty query strings leave queryObject unchanged.
			if (!MDSUtils.isEmptyOrNullString (aQuery.queryString()))
				aQuery.setQueryObject (new NSData(aQuery.queryString().getBytes()));
			status.currentCount ++;
		}
		saveChangesIgnoringExceptions (ec);
	}
}
