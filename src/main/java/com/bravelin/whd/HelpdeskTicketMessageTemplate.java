/*
 * Renders the ticket-specific parts of helpdesk email messages. Subclasses supply the note, the
 * attachments and the HTML or plain-text mode. From these, this class formats the question and
 * note text, and picks the email template matching the ticket's status and problem type. It builds
 * the greeting and footer, trims client-visible notes to a configured limit, and builds web or
 * mailto action links. Results are cached lazily per render and cleared at the start of
 * appendToResponse, so aJobTicket must be set before rendering and before any accessor is called.
 */
package com.bravelin.whd;

import com.ibm.icu.util.ULocale;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TagReplacementUtils;
import com.bravelin.whd.util.AttachmentLinkFormatter;
import com.bravelin.whd.util.EmailMessageDescriptorUtils;
import com.bravelin.whd.util.HelpdeskUserUtils;
import com.bravelin.whd.util.helper.EmailTemplateHelper;
import com.bravelin.whd.util.helper.NumberHelper;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSRange;

import java.text.Format;

import org.apache.log4j.Logger;

public abstract class HelpdeskTicketMessageTemplate extends HelpdeskUserMessageTemplate {
	
	private static Logger _logger = LoggerUtils.getLogger(HelpdeskTicketMessageTemplate.class);
	
	/**
	 * The ticket every accessor reads; no method here checks it for null before dereferencing it.
	 */
	public JobTicket aJobTicket;
	
	public HelpdeskTicketMessageTemplate(WOContext context) {
		super(context);
	}
	
	protected abstract TicketNote ticketNote();
	
	protected abstract boolean isHtmlMessage();
	
	/**
	 * Whether to use simple HTML
	 */
	protected abstract boolean usePlainHtml();
	
	protected abstract NSArray<TicketAttachment> nonNoteAttachments();
	
	protected abstract NSArray<TicketAttachment> noteAttachments();
	
	public boolean partialDocument = false;
	
	private EmailTemplate _emailTemplate;
	
	private String _emailFooterText;
	
	private String      _ticketGreeting;
	
	public void appendToResponse(WOResponse response, WOContext context) {
		// Clears the per-render caches so a reused component does not show another ticket's notes,
		// greeting, email template or footer.
		_emailTemplate = null;
		_emailFooterText = null;
		_sortedNotesVisibleToClients = null;
		_remainingClientNotesCount = null;
		_sortedEmailNotesForClients = null;
		_ticketGreeting = null;
		// The caches are cleared before super renders, so bindings evaluated during rendering
		// refill them from the current aJobTicket.
		super.appendToResponse(response, context);
	}
	
	/**
	 * Without a recipient, tech update and approval messages fall back to the ticket's client tech
	 * and all others to its client reporter. If that is also null, a new Tech or Client is created
	 * with only its subscriber set here, so callers such as locale lookup still get a user.
	 */
	public HelpdeskUser recipientUserOrProxy() {
		HelpdeskUser user = recipientHelpdeskUser();
		if (user == null) {
			if (this instanceof TicketUpdateTechMessage || this instanceof TicketApprovalMessage) {
				user = aJobTicket.clientTech();
				if (user == null) {
					user = new Tech();
					((Tech) user).setSubscriber(aJobTicket.subscriber());
				}
			}
			else {
				user = aJobTicket.clientReporter();
				if (user == null) {
					user = new Client();
					((Client) user).setSubscriber(aJobTicket.subscriber());
				}
			}
		}
		return user;
	}
	
	public void setAJobTicket(JobTicket newAJobTicket) {
		aJobTicket = newAJobTicket;
	}
	
	/**
	 * Empty unless ticket replies are allowed; otherwise the marker, a space and the ticket id,
	 * e.g. ticket 42 yields the marker followed by " 42". It is paired with messageEndDelimiter,
	 * which emits the bare marker under the same preference.
	 */
	public String messageStartDelimiter() {
		String messageStartDelimeter = "";
		if (preference().allowTicketRepliesBoolean()) {
			messageStartDelimeter += "TlCKET " + aJobTicket.jobTicketId();
		}
		return messageStartDelimeter;
	}
	
	public String messageEndDelimiter() {
		String messageEndDelimiter = "";
		if (preference().allowTicketRepliesBoolean()) {
			messageEndDelimiter += "TlCKET";
		}
		return messageEndDelimiter;
	}
	
	/**
	 * BBCode formatting runs first, and attachment link formatting runs on its output, using the
	 * non-note attachments.
	 */
	public String formattedQuestionText() {
		String questionText = aJobTicket.questionText();
		Format bbCodeFormatter = questionTextBbCodeFormatter();
		AttachmentLinkFormatter<TicketAttachment> attachmentFormatter = requestAttachmentFormatter();
		return attachmentFormatter.format(bbCodeFormatter.format(questionText));
	}
	
	/**
	 * HTML messages use bbCodeFormatter and plain-text messages use bbCodeTextFormatter, so markup
	 * matches the message body type.
	 */
	protected Format questionTextBbCodeFormatter() {
		Format bbCodeFormatter;
		if (isHtmlMessage()) {
			bbCodeFormatter = bbCodeFormatter();
		}
		else {
			bbCodeFormatter = bbCodeTextFormatter();
		}
		return bbCodeFormatter;
	}
	
	/**
	 * Client notes go through the BBCode formatter for the current mode, tech notes use their
	 * FAQ-formatted text, and any other note type leaves text null before attachment formatting is
	 * applied.
	 */
	public String bbCodeFormattedNoteText() {
		String text = null;
		TicketNote aTicketNote = ticketNote();
		if (aTicketNote instanceof ClientNote) {
			text = (isHtmlMessage()) ? bbCodeFormatter().format(aTicketNote.noteText()) : bbCodeTextFormatter().format(aTicketNote.noteText());
		}
		else if (aTicketNote instanceof TechNote) {
			text = faqFormattedTechNote((TechNote) aTicketNote);
		}
		AttachmentLinkFormatter<TicketAttachment> attachmentFormatter = noteAttachmentFormatter();
		text = attachmentFormatter.format(text);
		return text;
	}
	
	protected String faqFormattedTechNote(TechNote aTechNote) {
		String text;
		if (isHtmlMessage()) {
			text = aTechNote.faqFormattedNoteTextForHtml();
		}
		else {
			text = aTechNote.faqFormattedNoteTextForPlainText();
		}
		return text;
	}
	
	/**
	 * HTML messages pass 1 and honour usePlainHtml(); plain-text messages pass 3 and force the
	 * last flag to true.
	 */
	protected AttachmentLinkFormatter<TicketAttachment> requestAttachmentFormatter() {
		AttachmentLinkFormatter<TicketAttachment> attachmentFormatter;
		if (isHtmlMessage()) {
			attachmentFormatter = new AttachmentLinkFormatter<TicketAttachment>(preference(), 1, nonNoteAttachments(), usePlainHtml());
		}
		else {
			attachmentFormatter = new AttachmentLinkFormatter<TicketAttachment>(preference(), 3, nonNoteAttachments(), true);
		}
		return attachmentFormatter;
	}
	
	/**
	 * Same mode selection as requestAttachmentFormatter, but over the note's attachments instead
	 * of the request's.
	 */
	protected AttachmentLinkFormatter<TicketAttachment> noteAttachmentFormatter() {
		AttachmentLinkFormatter<TicketAttachment> attachmentFormatter;
		if (isHtmlMessage()) {
			attachmentFormatter = new AttachmentLinkFormatter<TicketAttachment>(preference(), 1, noteAttachments(), usePlainHtml());
		}
		else {
			attachmentFormatter = new AttachmentLinkFormatter<TicketAttachment>(preference(), 3, noteAttachments(), true);
		}
		return attachmentFormatter;
	}
	
	/**
	 * Templates for the status with all problem types are tried first; only when none match is the
	 * problem type added and the status-plus-problem query run. A null result is not
	 * distinguishable from "not computed", so the lookup repeats on every call while nothing
	 * matches.
	 */
	public EmailTemplate emailTemplate() {
		if (_emailTemplate == null) {
			StatusType statusType = aJobTicket.statustype();
			ProblemType problemType = aJobTicket.problemtype();
			
			NSDictionary<String, Object> bindings = new NSMutableDictionary<String, Object>();
			bindings.takeValueForKey(statusType, "statusType");

			NSArray<EmailTemplate> templates = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(aJobTicket.editingContext(), EmailTemplate.class, "TemplatesForStatusAndAllProblems", bindings);
			if (MDSUtils.isEmptyOrNullArray(templates)) {
				// The statusType binding stays in the dictionary, so the second query is bound on
				// both status and problem type.
				bindings.takeValueForKey(problemType, "problemType");
				templates = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(aJobTicket.editingContext(), EmailTemplate.class, "TemplatesForStatusAndProblem", bindings);
			}

			if (MDSUtils.isEmptyOrNullArray(templates)) {
				_emailTemplate = null;
			} 
			else {
				// Several templates may match; the first one is used.
				if (templates.count() > 1) {
					String statusTypeName = (statusType == null) ? null : statusType.statusTypeName();
					String problemTypeName = (problemType == null) ? null : problemType.problemTypeName();
						_logger.warn("Found more than 1 email template matching status '" + statusTypeName + "' and request type '" + problemTypeName + "'.");
				}
				_emailTemplate = templates.objectAtIndex(0);
			}
			
		}
		return _emailTemplate;
	}
	
	/**
	 * The footer is used when the preference has one and either no status template matched or the
	 * matched template has useCustomFooter set; otherwise the result is null and is recomputed on
	 * the next call.
	 */
	public String emailFooterText() {
		if (_emailFooterText == null) { 
			EmailTemplate greetingTemplate = emailTemplate();
			Preference preference = preference();
			if (preference != null && preference.emailFooter() != null) {
				EmailTemplate emailFooter = preference.emailFooter();
				if (emailFooter != null) {
					String emailFooterText = localizedFooterText(emailFooter);
					if (greetingTemplate == null) {
						_emailFooterText = emailFooterText;
					}
					else if (NumberHelper.booleanValue(greetingTemplate.useCustomFooter())) {
						_emailFooterText = emailFooterText;
					}
					else {
						_emailFooterText = null;
					}
				}
			}
		}
		return _emailFooterText;
	}
	
	/**
	 * In test mode the locale comes from recipientUserOrProxy, which never returns null; otherwise
	 * from recipientHelpdeskUser directly. Localized text is preferred when non-empty, then the
	 * base footer text, else null.
	 */
	private String localizedFooterText(EmailTemplate emailFooter) {
		String emailFooterText = null;
		ULocale recipientLocale = AppProperties.isTestMode() ? HelpdeskUserUtils.localeForUser(recipientUserOrProxy()) : HelpdeskUserUtils.localeForUser(recipientHelpdeskUser());
		EmailTemplate localizedTemplate = EmailTemplateHelper.getLocalizedTemplateIfAvailable(emailFooter, recipientLocale);
		if (localizedTemplate != null && !MDSUtils.isEmptyOrNullString(localizedTemplate.templateText())) {
			emailFooterText = localizedTemplate.templateText();
		}
		else if (!MDSUtils.isEmptyOrNullString(emailFooter.templateText())) {
			emailFooterText = emailFooter.templateText();
		}
		return emailFooterText;
	}
	
	/**
	 * With no matching template, the default ticket greeting is localized for the subscriber and
	 * the reporter's locale. Otherwise the template's localized variant is used if one exists,
	 * else its own text. Tags are then replaced with ticket values in the current HTML or plain
	 * mode.
	 */
	public String ticketGreeting() {
		if (_ticketGreeting == null) {
			Preference preference = preference();
			String ticketGreeting = "";
			EmailTemplate template = emailTemplate();
			if (template == null) {
				ticketGreeting = EmailTemplateHelper.templateTextLocalizedIfPossible(EmailTemplate.Type.DEFAULT_TICKET_GREETING, aJobTicket.subscriber(), HelpdeskUserUtils.localeForUser(aJobTicket.clientReporter()));
			}
			else {
				EmailTemplate localizedTemplate = EmailTemplateHelper.getLocalizedTemplateIfAvailable(template, HelpdeskUserUtils.localeForUser(aJobTicket.clientReporter()));
				if (localizedTemplate == null) {
					ticketGreeting = template.templateText();
				}
				else {
					ticketGreeting = localizedTemplate.templateText();
				}
			}
			// Either branch may yield null template text, which skips tag replacement and is
			// cached as null, so it is recomputed on later calls.
			if (ticketGreeting != null) {
				ticketGreeting = TagReplacementUtils.replaceTagsForTicket(ticketGreeting, aJobTicket, isHtmlMessage(), preference);
			}
			_ticketGreeting = ticketGreeting;
		}
		return _ticketGreeting;
	}
	
	/**
	 * Feedback is shown when the status asks for resolution confirmation or the ticket has a
	 * survey that can be taken.
	 */
	public boolean showFeedbackSection() {
		return aJobTicket.statustype().promptForResolutionConfirmationBoolean() || aJobTicket.isSurveyTakeable();
	}
	
	public String resolutionConfirmationMsg() {
		return aJobTicket.statustype().resolutionConfirmationMsgOrDefault(translationDict());
	}
	
	// notes
	
	private NSArray<TicketNote> _sortedNotesVisibleToClients = null;
	/**
	 * Caches the ticket's client-visible notes in its own sort order; the emailed subset and the
	 * remaining count are derived from this list.
	 */
	protected NSArray<TicketNote> _sortedNotesVisibleToClients() {
		if (_sortedNotesVisibleToClients == null) {
			_sortedNotesVisibleToClients = aJobTicket.sortedNotesForClient();
		}
		return _sortedNotesVisibleToClients;
	}
	
	private NSArray<TicketNote> _sortedEmailNotesForClients = null;
	/**
	 * Without a note limit preference the full client-visible list is emailed; otherwise it is
	 * trimmed to the most recent notes.
	 */
	public NSArray<TicketNote> sortedEmailNotesForClients() {
		if (_sortedEmailNotesForClients == null) {
			_sortedEmailNotesForClients = _sortedNotesVisibleToClients();
			Number noteLimit = preference().emailNoteLimitForClients();
			if (noteLimit != null) {
				_sortedEmailNotesForClients = _mostRecentNotesFromNoteArray(_sortedEmailNotesForClients, noteLimit.intValue());
			}
		}
		return _sortedEmailNotesForClients;
	}
	
	/**
	 * "Most recent" depends on sort order: with 10 notes and a limit of 3, ascending order takes
	 * range (7, 3), the last three, and descending takes range (0, 3), the first three. A null
	 * array or one shorter than the limit is returned unchanged; an array exactly at the limit
	 * yields the whole array as a subarray.
	 */
	protected NSArray<TicketNote> _mostRecentNotesFromNoteArray(NSArray<TicketNote> noteArray, int numberOfMostRecentNotes) {
		NSArray<TicketNote> mostRecentNotes;
		if (noteArray == null || noteArray.count() < numberOfMostRecentNotes) {
			mostRecentNotes = noteArray;
		}
		else {
			NSRange range;
			if (preference().noteOrderAscending()) {
				range = new NSRange((noteArray.count() - numberOfMostRecentNotes), numberOfMostRecentNotes);
			}
			else {
				range = new NSRange(0, numberOfMostRecentNotes);
			}
			mostRecentNotes = noteArray.subarrayWithRange(range);
		}
		return mostRecentNotes;
	}
	
	private Integer _remainingClientNotesCount = null;
	/**
	 * Notes not included in the email, e.g. 10 visible and 3 emailed gives 7. It stays null when
	 * the ticket has no visible-notes array, and a null is recomputed on the next call.
	 */
	public Integer remainingClientNotesCount() {
		if (_remainingClientNotesCount == null) {
			NSArray<TicketNote> allClientNotes = _sortedNotesVisibleToClients();
			NSArray<TicketNote> emailClientNotes = sortedEmailNotesForClients();
			if (allClientNotes != null) {
				_remainingClientNotesCount = new Integer(allClientNotes.count() - emailClientNotes.count());
			}
		}
		return _remainingClientNotesCount;
	}
	
	protected String templateTextLocalizedIfPossible(EmailTemplate.Type templateType) {
		return EmailTemplateHelper.templateTextLocalizedIfPossible(templateType, preference().subscriber(), HelpdeskUserUtils.localeForUser(aJobTicket.clientReporter()));
	}
	
	public String urlForTicketLogin() {
		return aJobTicket.urlForTicketLogin();
	}

	public String emailTicketAddress() {
		EmailAccount ticketEmailAccount = aJobTicket.associatedEmailAccount();
		return (ticketEmailAccount == null) ? null : ticketEmailAccount.mailTicketsEmail();
	}

	/**
	 * A web link with resolve=y is used when the preference selects web actions or the ticket's
	 * email account is missing or disabled. Otherwise it builds a mailto to the ticket mailbox
	 * whose subject is the label, an encoded colon, the ticket id and " Action:ConfirmResolution".
	 * The body is the confirm-resolution template with tags replaced and URL-encoded with %20 for
	 * spaces.
	 */
	public String hrefForIssueIsResolved() {
		if (Preference.EMAIL_ACTION_WEB.equals(preference().resolutionConfirmationMethod()) || emailAccountIsDisabled()) {
			return urlForTicketLogin() + "&resolve=y";
		}
		else {
			String msgBody = templateTextLocalizedIfPossible(EmailTemplate.Type.CONFIRM_RESOLUTION_TEMPLATE);
			msgBody = TagReplacementUtils.replaceTagsForTicket(msgBody, aJobTicket, isHtmlMessage(), preference());
			msgBody = MDSUtils.urlEncodeWithPercent20ForSpaces(msgBody);
			String addressForConfirmingResolution = "mailto:" + emailTicketAddress() + "?" +
					"subject=" + MDSUtils.urlEncodeWithPercent20ForSpaces(EmailMessageDescriptorUtils.defaultSubjectTicketLabel()) + "%3a" + aJobTicket.jobTicketId() + "%20Action%3a" + "ConfirmResolution" + "&body=" + msgBody;
			return addressForConfirmingResolution;
		}
	}

	/**
	 * Mirrors hrefForIssueIsResolved, with resolve=n on the web path and the reject-resolution
	 * template and RejectResolution action on the mailto path.
	 */
	public String hrefForIssueIsNotResolved() {
		if (Preference.EMAIL_ACTION_WEB.equals(preference().resolutionConfirmationMethod()) || emailAccountIsDisabled()) {
			return urlForTicketLogin() + "&resolve=n";
		}
		else {
			String msgBody = templateTextLocalizedIfPossible(EmailTemplate.Type.REJECT_RESOLUTION_TEMPLATE);
			msgBody = TagReplacementUtils.replaceTagsForTicket(msgBody, aJobTicket, isHtmlMessage(), preference());
			msgBody = MDSUtils.urlEncodeWithPercent20ForSpaces(msgBody);
			String addressForConfirmingResolution = "mailto:" + emailTicketAddress() + "?" +
					"subject=" + MDSUtils.urlEncodeWithPercent20ForSpaces(EmailMessageDescriptorUtils.defaultSubjectTicketLabel()) + "%3a" + aJobTicket.jobTicketId() + "%20Action%3a" + "RejectResolution" + "&body=" + msgBody;
			return addressForConfirmingResolution;
		}
	}

	/**
	 * True when the ticket has no associated email account or that account is not email-enabled;
	 * it selects the web path for resolution links.
	 */
	private boolean emailAccountIsDisabled() {
		EmailAccount ticketEmailAccount = aJobTicket.associatedEmailAccount();
		return (ticketEmailAccount == null || !ticketEmailAccount.emailEnabledBoolean());
	}
	
	/**
	 * Unlike the resolution links, this always builds a mailto with the Update action and has no
	 * web fallback.
	 */
	public String hrefForAddingClientNote() {
		String msgBody = templateTextLocalizedIfPossible(EmailTemplate.Type.ADD_CLIENT_NOTE_TEMPLATE);
		msgBody = TagReplacementUtils.replaceTagsForTicket(msgBody, aJobTicket, isHtmlMessage(), preference());
		msgBody = MDSUtils.urlEncodeWithPercent20ForSpaces(msgBody);
		String addressForAddingNote = "mailto:" + emailTicketAddress() + "?" +
		"subject=" + MDSUtils.urlEncodeWithPercent20ForSpaces(EmailMessageDescriptorUtils.defaultSubjectTicketLabel()) + "%3a" + aJobTicket.jobTicketId() + "%20Action%3a" + "Update" + "&body=" + msgBody;
		return addressForAddingNote;
	}
	
	/**
	 * Builds the same mailto form with the cancel-ticket template and the Cancel action.
	 */
	public String hrefForCancelingTicket() {
		String msgBody = templateTextLocalizedIfPossible(EmailTemplate.Type.CANCEL_TICKET_TEMPLATE);
		msgBody = TagReplacementUtils.replaceTagsForTicket(msgBody, aJobTicket, isHtmlMessage(), preference());
		msgBody = MDSUtils.urlEncodeWithPercent20ForSpaces(msgBody);
		String cancelTicketEmailAddress = "mailto:" + emailTicketAddress() + "?" +
		"subject=" + MDSUtils.urlEncodeWithPercent20ForSpaces(EmailMessageDescriptorUtils.defaultSubjectTicketLabel()) + "%3a" + aJobTicket.jobTicketId() + "%20Action%3a" + "Cancel" + "&body=" + msgBody;
		return cancelTicketEmailAddress;
	}
	
	/**
	 * Only an emailEnabled value equal to Integer 1 counts as enabled; null or any other value
	 * gives false.
	 */
	public boolean ticketEmailAccountEnabled() {
		EmailAccount associatedEmailAcct = aJobTicket.associatedEmailAccount();
		return (associatedEmailAcct != null && new Integer(1).equals(associatedEmailAcct.emailEnabled()));
	}
	
	/**
	 * All four conditions must hold: the ticket preference's emailActionLinks equals 1, the
	 * account is enabled, deleted is not 1, and the ticket is neither closed nor cancelled. Note
	 * that it reads aJobTicket.preference() rather than preference().
	 */
	public boolean showAddNoteButton() {
		boolean ticketEmailAccountEnabled = ticketEmailAccountEnabled();
		boolean notDeleted = !new Integer(1).equals(aJobTicket.deleted());
		boolean notClosedOrCancelled = !aJobTicket.isClosedOrCancelled();
		return (new Integer(1).equals(aJobTicket.preference().emailActionLinks()) && ticketEmailAccountEnabled && notDeleted && notClosedOrCancelled);
	}
	
}
