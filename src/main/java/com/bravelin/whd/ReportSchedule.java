/*
 * Persists a scheduled e-mailing of reports and also carries out that mailing.
 * mailReportsAndAddHistory wraps mailReports, then records one history entry describing success or
 * failure and saves the editing context. mailReports renders each report to a PDF attachment for
 * each recipient and fills the message placeholders. It then sends one e-mail per recipient and
 * merges the results of every send into one object. The remaining accessors read and write stored
 * attributes, several of them substituting defaults for null or empty values, and the sorted*
 * methods return ordered arrays of the to-many relationships.
 */
package com.bravelin.whd;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.bravelin.util.IntervalSelectionProvider;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSMailDelivery;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.report.ReportEngine;
import com.bravelin.whd.report.ReportRegistry;
import com.bravelin.whd.ui.PdfReportContainer;
import com.bravelin.whd.util.EmailMessageController;
import com.bravelin.whd.util.EmailResults;
import com.bravelin.whd.util.EmailUtils;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;

import javax.mail.MessagingException;

import org.apache.log4j.Logger;

public class ReportSchedule extends MDSGenericRecord implements IntervalSelectionProvider {
	private static final Logger _logger = LoggerUtils.getLogger(ReportSchedule.class);
	
	/**
	 * Placeholder in the message text that mailReports replaces with a bracketed list of the
	 * scheduled report names; GENERATION_DATE_TAG is replaced with the send time formatted for the
	 * default business zone.
	 */
	public static final String REPORT_LIST_TAG = "<report_list>";
	public static final String GENERATION_DATE_TAG = "<timestamp>";
	
	/**
	 * Set when the record is inserted and cleared once it passes validateForSave, so it is true
	 * only between creation and the first successful validation.
	 */
	private boolean _isNew = false;
	
	public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec);
		_isNew = true;
	}
	
	public Object validateTakeValueForKeyPath(Object value, String keyPath) {
		ReportSchedule._logger.debug("ReportSchedule.validateTakeValueForKeyPath( " + value + ", '" + keyPath + "')");
		return super.validateTakeValueForKeyPath(value, keyPath);
	}
	
	public void validateForSave() {
		ReportSchedule._logger.debug("ReportSchedule.validateForSave()");
		super.validateForSave();
		_isNew = false;
	}
	
	public NSArray unstoredAttributeKeys() {
		return new NSArray("isNew");
	}
	
	/**
	 * Exceptions thrown by mailReports are caught and logged rather than rethrown, and in that
	 * case the method returns null. Either way it then adds one history entry and saves the
	 * editing context, which also saves any per-report error entries that mailReports added
	 * without saving.
	 */
	public EmailResults mailReportsAndAddHistory(Tech currentTech, NSDictionary<String, String> translationDict) {
		boolean sendWasSuccessful = false;
		EmailResults results = null;
		Exception sendException = null;
		
		try {
			results = mailReports(currentTech, translationDict);
			
			// A send counts as successful only if mailReports returned normally and its results
			// report no errors; otherwise sendWasSuccessful stays false.
			if (! results.encounteredErrors())
				sendWasSuccessful = true;
		} catch (Exception e) {
			ReportSchedule._logger.error("Error encountered while sending reports: " + e, e);
			sendException = e;
		}
		
		// With one report this yields "Report"; with zero or three reports it yields "Reports".
		final String pluralizedReportString = "Report" + ((reports().count() != 1) ? "s" : "");
		
		try {
			String entryText;
			String detailText;
			
			if (sendWasSuccessful) {
				entryText = "E-mailed " + pluralizedReportString + " to " + EmailUtils.recipientNamesToHtmlString(results.toRecipients(), true);
				// For reports named Daily and Weekly the name part reads "[b]Daily[/b],
				// [b]Weekly[/b]"; the entry line renders recipients with the true flag and the
				// detail line with false.
				detailText = "E-mailed " + pluralizedReportString.toLowerCase() + " [b]" + ((NSArray)reports().valueForKey("name")).componentsJoinedByString("[/b], [b]") + "[/b] to " + EmailUtils.recipientNamesToHtmlString(results.toRecipients(), false) + ".";
			} else {
				entryText = "Encountered error while attempting to e-mail " + pluralizedReportString.toLowerCase();
				
				// Detail text is chosen in priority order: the errors collected in the results,
				// then the caught exception's message, then a generic text when neither is
				// available.
				if ((results != null) && results.encounteredErrors()) {
					detailText = results.resultsToHtmlString(false);
				} else if (sendException != null) {
					detailText = MDSUtils.beautifiedMessageForThrowable(sendException);
				} else {
					detailText = "Unknown error occurred while attempting to e-mail " + pluralizedReportString.toLowerCase();
				}
			}
			
			addHistory(new NSTimestamp(), currentTech, entryText, detailText, (sendWasSuccessful ? HistoryEntryProvider.EMAIL : HistoryEntryProvider.EMAIL_WITH_ERROR));
			// A failure while adding or saving history is only logged, so the send results are
			// still returned to the caller.
			editingContext().saveChanges();
		} catch (Exception e) {
			ReportSchedule._logger.error("Error while adding report schedule history entry for report '" + name() + "' (subscriber = " + subscriberId() + ")", e);
		}
		
		return results;
	}
	
	/**
	 * Builds every attachment first, then sends. emailRecipients always holds the proxy entry
	 * first, followed by the schedule's clients and techs, so at least one e-mail is composed even
	 * when no users are linked; the proxy receives the addresses parsed from otherRecipients.
	 */
	public EmailResults mailReports(Tech currentTech, NSDictionary<String, String> translationDict) throws MDSMailDelivery.MailDeliveryException, MessagingException {
		final Preference aPreference = preference();
		final Multimap<Object, EmailAttachment> attachmentsKeyedByRecipient = ArrayListMultimap.create();
		
		// Use this proxy to stand-in for "other recipients" string
		final Object nonHelpdeskUserRecipientsProxy = "Non-HelpdeskUser EmailRecipient";
		
		final NSMutableArray<Object> emailRecipients = new NSMutableArray();
		// The proxy is matched later by reference (==), so only this exact object stands for the
		// other recipients and is never cast to HelpdeskUser.
		emailRecipients.addObject(nonHelpdeskUserRecipientsProxy);
		emailRecipients.addObjectsFromArray(clients());
		emailRecipients.addObjectsFromArray(techs());
		
		String reportListString = "[list]";
		
		for (Report aReport : (NSArray<Report>)reports()) {
			// The name is appended before the report is generated, so a report whose engine is
			// missing or fails still appears in the message list without an attachment.
			reportListString += "\n[*]" + aReport.name();
			
			try {
				final ReportEngine engine = (ReportEngine)ReportRegistry.getDefaultInstance().pluginEngineForPluginId(aReport.pluginId());
				
				// A missing engine skips only this report; the remaining reports are still
				// processed.
				if (engine == null) {
					ReportSchedule._logger.error("Could not instantiate report engine for report '" + aReport.name() + "'. Skipping...");
					continue;
				}
				
				// The engine is initialised for the report with no user before isUserDependent is
				// read.
				engine.init(aReport, null, translationDict);
				
				// User-dependent reports are rendered once per recipient, with a null user for the
				// proxy entry.
				if (engine.isUserDependent()) {
					for (Object aRecipient : emailRecipients) {
						engine.init(aReport, ((aRecipient == nonHelpdeskUserRecipientsProxy) ? null : (HelpdeskUser)aRecipient), translationDict);
						attachmentsKeyedByRecipient.put(aRecipient, emailAttachmentForReport(aReport, engine));
					}
				} else {
					// Other reports are rendered once per distinct language and time zone pair,
					// and that PDF is shared by every recipient with the same key.
					final NSMutableDictionary<String, EmailAttachment> attachmentsKeyedByLocale = new NSMutableDictionary();
					
					for (Object aRecipient : emailRecipients) {
						String localeStr;
						
						if (aRecipient == nonHelpdeskUserRecipientsProxy) {
							// The proxy takes the default business zone's language and time zone,
							// giving a key such as "en_Europe/Berlin".
							localeStr = aPreference.defaultBusinessZone().localeObject().getLanguage();
							localeStr += ("_" + aPreference.defaultBusinessZone().timeZoneObject().getID());
						} else {
							localeStr = ((HelpdeskUser)aRecipient).locale().getLanguage();
							localeStr += ("_" + ((HelpdeskUser)aRecipient).timeZoneProvider().timeZoneObject().getID());
						}
						
						// Two techs keyed "en_UTC" both receive the attachment rendered for the
						// first of them; the engine is re-initialised only when the key is not yet
						// cached.
						EmailAttachment attachment = attachmentsKeyedByLocale.objectForKey(localeStr);
						
						if (attachment == null) {
							engine.init(aReport, ((aRecipient == nonHelpdeskUserRecipientsProxy) ? null : (HelpdeskUser)aRecipient), translationDict);
							attachment = emailAttachmentForReport(aReport, engine);
							attachmentsKeyedByLocale.setObjectForKey(attachment, localeStr);
						}
						
						attachmentsKeyedByRecipient.put(aRecipient, attachment);
					}
				}
			} catch (Exception e) {
				ReportSchedule._logger.error("Error while attempting to generate report attachment: " + e, e);
				e.printStackTrace();
				addHistory(new NSTimestamp(), currentTech, "An error occurred while attempting to generate report attachment '" + aReport.name() + ".pdf", MDSUtils.beautifiedMessageForThrowable(e), HistoryEntryProvider.EMAIL_WITH_ERROR);
			}
		}
		
		reportListString += "\n[/list]";
		
		// replace substitutes every literal occurrence of the list tag; replaceAll treats the date
		// tag as a regular expression, and that tag contains no regex metacharacters.
		String message = message();
		message = message.replace(ReportSchedule.REPORT_LIST_TAG, reportListString);
		message = message.replaceAll(ReportSchedule.GENERATION_DATE_TAG, aPreference.defaultBusinessZone().dateTimeFormatter(true).format(new NSTimestamp()));
		
		EmailResults results = null;
		
		// Each recipient gets one e-mail with the same subject (the schedule name) and message but
		// its own attachments. ArrayListMultimap.get returns an empty collection for a recipient
		// with no attachments, so that recipient still receives the message.
		for (Object aRecipient : emailRecipients) {
			final NSArray<String> emailAddresses;
			
			if (aRecipient == nonHelpdeskUserRecipientsProxy) {
				emailAddresses = MDSUtils.parseEmailAddressesFromDelimitedString(otherRecipients());
			} else {
				emailAddresses = new NSArray(((HelpdeskUser)aRecipient).email());
			}
			
			// The subscriber's default SMTP server supplies both the sender address and friendly
			// name and the transport for each send.
			final SmtpServer smtpServer = SmtpServer.defaultSmtpServerForSubscriber(aPreference.subscriber());
			final EmailResults newResults = EmailMessageController.composeGenericEmail(smtpServer.emailAddress(), smtpServer.friendlyName(), emailAddresses, null, null, name(), message, new NSArray(attachmentsKeyedByRecipient.get(aRecipient)), aPreference.charset(), smtpServer, false);
			
			// The first send's results object becomes the accumulator and later results are merged
			// into it, so the returned object covers every recipient.
			if (results == null) {
				results = newResults;
			} else {
				results.addResults(newResults);
			}
		}
		
		return results;
	}
	
	/**
	 * Renders the engine's body component inside a PdfReportContainer and wraps the response bytes
	 * as an attachment named after the report, e.g. "Weekly.pdf". The context is built from a
	 * synthetic GET request, so rendering does not depend on an incoming request.
	 */
	private EmailAttachment emailAttachmentForReport(Report aReport, ReportEngine engine) {
		final WOContext context = new WOContext(new WORequest("GET", "/", "HTTP/1.0", null, null, null));
		final WOComponent pdfComponent = new PdfReportContainer(context);
		final NSMutableDictionary bindings = new NSMutableDictionary();
		
		bindings.setObjectForKey(engine.foComponent(context), "bodyComponent");
		bindings.setObjectForKey(aReport, "report");
		MDSUtils.setComponentAssociations(pdfComponent, bindings);
		
		final NSData data = pdfComponent.generateResponse().content();
		
		return new EmailAttachment(data, aReport.name() + ".pdf", false);
	}

	/**
	 * When no message is stored, a default template containing both placeholder tags is returned,
	 * so mailReports always has a report list and a date to fill in.
	 */
	public String message() {
		String value = (String)storedValueForKey("message");
		
		if (value == null)
			value = ("The following report(s) are attached:\n" + ReportSchedule.REPORT_LIST_TAG + "\n[i]Generated " + ReportSchedule.GENERATION_DATE_TAG + "[/i]");
		
		return value;
	}
	
	public void setMessage(String message) {
		takeStoredValueForKey(message, "message");
	}
	
	/**
	 * Creates the entry in this record's editing context and passes the tech through
	 * localInstanceOfObject for that context before setting it. Nothing is saved here; the caller
	 * must save the editing context.
	 */
	public void addHistory(NSTimestamp date, Tech currentTech, String entryText, String detailText, Number type) {
		ReportScheduleHistory history = (ReportScheduleHistory)EOUtilities.createAndInsertInstance(editingContext(), "ReportScheduleHistory");
		history.setReportSchedule(this);
		history.setDate(date);
		history.setEntryText(entryText);
		history.setDetailText(detailText);
		history.setType(type);
		history.setTech(MDSUtils.localInstanceOfObject(editingContext(), currentTech));
		addObjectToBothSidesOfRelationshipWithKey(history, "reportScheduleHistories");
	}
	
	public boolean isNew() {
		return _isNew;
	}
	
	public void setIsNew(boolean value) {
		_isNew = value;
	}
	
	/**
	 * Reaches the preference through the subscriber, so subscriber must be set before mailing or
	 * sorting histories.
	 */
	public Preference preference() {
		return subscriber().preference();
	}
	
	public Number subscriberId() {
		return (Number)storedValueForKey("subscriberId");
	}
	
	public void setSubscriberId(Number value) {
		takeStoredValueForKey(value, "subscriberId");
	}
	
	public Subscriber subscriber() {
		return (Subscriber)storedValueForKey("subscriber");
	}
	
	public void setSubscriber(Subscriber value) {
		takeStoredValueForKey(value, "subscriber");
	}
	
	public NSTimestamp lastTriggerDate() {
		return (NSTimestamp)storedValueForKey("lastTriggerDate");
	}
	
	public void setLastTriggerDate(NSTimestamp value) {
		takeStoredValueForKey(value, "lastTriggerDate");
	}
	
	public NSTimestamp nextTriggerDate() {
		return (NSTimestamp)storedValueForKey("nextTriggerDate");
	}
	
	public void setNextTriggerDate(NSTimestamp value) {
		takeStoredValueForKey(value, "nextTriggerDate");
	}
	
	/**
	 * Returns an empty string rather than null, so history and log texts can concatenate it
	 * directly.
	 */
	public String name() {
		String value = (String)storedValueForKey("name");
		
		if (value == null)
			value = "";
		
		return value;
	}
	
	public void setName(String value) {
		takeStoredValueForKey(value, "name");
	}
	
	/**
	 * True only when enabled() equals Integer 1; because enabled() defaults to 1, a schedule with
	 * no stored value counts as enabled.
	 */
	public boolean enabledBoolean() {
		return new Integer(1).equals(enabled());
	}
	
	public void setEnabledBoolean(boolean value) {
		setEnabled(new Integer(value ? 1 : 0));
	}
	
	public Number enabled() {
		Number value = (Number)storedValueForKey("enabled");
		
		if (value == null)
			value = new Integer(1);
		
		return value;
	}
	
	public void setEnabled(Number value) {
		takeStoredValueForKey(value, "enabled");
	}
	
	/**
	 * Null or empty stored values read as "1"; daysOfWeek behaves the same way.
	 */
	public String daysOfMonth() {
		String value = (String)storedValueForKey("daysOfMonth");
		
		if (MDSUtils.isEmptyOrNullString(value))
			value = "1";
		
		return value;
	}
	
	public void setDaysOfMonth(String value) {
		takeStoredValueForKey(value, "daysOfMonth");
	}
	
	public String daysOfWeek() {
		String value = (String)storedValueForKey("daysOfWeek");
		
		if (MDSUtils.isEmptyOrNullString(value))
			value = "1";
		
		return value;
	}
	
	public void setDaysOfWeek(String value) {
		takeStoredValueForKey(value, "daysOfWeek");
	}
	
	/**
	 * Clamped to at least 1: a stored null, 0 or -3 all read as 1.
	 */
	public Number frequency() {
		Number value = (Number)storedValueForKey("frequency");
		
		if (value == null) {
			value = new Integer(1);
		} else if (value.intValue() < 1) {
			value = new Integer(1);
		}
		
		return value;
	}
	
	public void setFrequency(Number value) {
		takeStoredValueForKey(value, "frequency");
	}
	
	/**
	 * Defaults to the weekly interval type when unset.
	 */
	public Number intervalType() {
		Number value = (Number)storedValueForKey("intervalType");
		
		if (value == null)
			value = IntervalSelectionProvider.INTERVAL_TYPE_WEEKLY;
		
		return value;
	}
	
	public void setIntervalType(Number value) {
		takeStoredValueForKey(value, "intervalType");
	}
	
	/**
	 * Defaults to 1 when unset.
	 */
	public Number isMonthlyDayOfWeekSelection() {
		Number value = (Number)storedValueForKey("isMonthlyDayOfWeekSelection");
		
		if (value == null)
			value = new Integer(1);
		
		return value;
	}
	
	public void setIsMonthlyDayOfWeekSelection(Number value) {
		takeStoredValueForKey(value, "isMonthlyDayOfWeekSelection");
	}
	
	public Number minuteOfDay() {
		return (Number)storedValueForKey("minuteOfDay");
	}
	
	public void setMinuteOfDay(Number value) {
		takeStoredValueForKey(value, "minuteOfDay");
	}
	
	public Number monthlyDayOfWeek() {
		return (Number)storedValueForKey("monthlyDayOfWeek");
	}
	
	public void setMonthlyDayOfWeek(Number value) {
		takeStoredValueForKey(value, "monthlyDayOfWeek");
	}
	
	public Number monthlyWeek() {
		return (Number)storedValueForKey("monthlyWeek");
	}
	
	public void setMonthlyWeek(Number value) {
		takeStoredValueForKey(value, "monthlyWeek");
	}
	
	public String otherRecipients() {
		return (String)storedValueForKey("otherRecipients");
	}
	
	public void setOtherRecipients(String value) {
		takeStoredValueForKey(value, "otherRecipients");
	}
	
	public NSArray clients() {
		return (NSArray)storedValueForKey("clients");
	}

	public void setClients(NSMutableArray value) {
		takeStoredValueForKey(value, "clients");
	}

	public void addToClients(Client object) {
		includeObjectIntoPropertyWithKey(object, "clients");
	}

	public void removeFromClients(Client object) {
		excludeObjectFromPropertyWithKey(object, "clients");
	}
	
	/**
	 * Sorted case-insensitively by last name, with first name breaking ties; sortedTechs uses the
	 * same ordering.
	 */
	public NSArray sortedClients() {
		NSArray sortOrderings = new NSArray(new EOSortOrdering[] { new EOSortOrdering("lastName", EOSortOrdering.CompareCaseInsensitiveAscending), new EOSortOrdering("firstName", EOSortOrdering.CompareCaseInsensitiveAscending) });
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(clients(), sortOrderings);
	}
	
	public NSArray techs() {
		return (NSArray)storedValueForKey("techs");
	}

	public void setTechs(NSMutableArray value) {
		takeStoredValueForKey(value, "techs");
	}

	public void addToTechs(Tech object) {
		includeObjectIntoPropertyWithKey(object, "techs");
	}

	public void removeFromTechs(Tech object) {
		excludeObjectFromPropertyWithKey(object, "techs");
	}
	
	public NSArray sortedTechs() {
		NSArray sortOrderings = new NSArray(new EOSortOrdering[] { new EOSortOrdering("lastName", EOSortOrdering.CompareCaseInsensitiveAscending), new EOSortOrdering("firstName", EOSortOrdering.CompareCaseInsensitiveAscending) });
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(techs(), sortOrderings);
	}
	
	public NSArray reports() {
		return (NSArray)storedValueForKey("reports");
	}

	public void setReports(NSMutableArray value) {
		takeStoredValueForKey(value, "reports");
	}

	public void addToReports(Report object) {
		includeObjectIntoPropertyWithKey(object, "reports");
	}

	public void removeFromReports(Report object) {
		excludeObjectFromPropertyWithKey(object, "reports");
	}
	
	public NSArray sortedReports() {
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(reports(), new NSArray(new EOSortOrdering("name", EOSortOrdering.CompareCaseInsensitiveAscending)));
	}
	
	public NSArray<ReportScheduleHistory> reportScheduleHistories() {
		return (NSArray<ReportScheduleHistory>)storedValueForKey("reportScheduleHistories");
	}

	public void setReportScheduleHistories(NSMutableArray value) {
		takeStoredValueForKey(value, "reportScheduleHistories");
	}

	public void addToReportScheduleHistories(ReportScheduleHistory object) {
		includeObjectIntoPropertyWithKey(object, "reportScheduleHistories");
	}

	public void removeFromReportScheduleHistories(ReportScheduleHistory object) {
		excludeObjectFromPropertyWithKey(object, "reportScheduleHistories");
	}
	
	/**
	 * Orders by date, ascending or descending according to the preference's noteOrderAscending
	 * flag.
	 */
	public NSArray<ReportScheduleHistory> sortedReportScheduleHistories() {
		final EOSortOrdering dateOrdering = EOSortOrdering.sortOrderingWithKey("date", (preference().noteOrderAscending() ? EOSortOrdering.CompareAscending : EOSortOrdering.CompareDescending));
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(reportScheduleHistories(), new NSArray(dateOrdering));
	}
}
