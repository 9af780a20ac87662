package com.bravelin.whd.daemon;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TagReplacementUtils;
import com.bravelin.util.TicketApprovalHandler;
import com.bravelin.util.TicketModificationHandler;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Asset;
import com.bravelin.whd.BillingRate;
import com.bravelin.whd.Client;
import com.bravelin.whd.ClientNote;
import com.bravelin.whd.Department;
import com.bravelin.whd.EmailAccount;
import com.bravelin.whd.EmailTemplate;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.InvalidEmailReceipt;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Location;
import com.bravelin.whd.Message;
import com.bravelin.whd.Preference;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.SmtpServer;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.TicketApprovalStepClientVote;
import com.bravelin.whd.TicketAttachment;
import com.bravelin.whd.TicketNote;
import com.bravelin.whd.apn.APNDeviceManager;
import com.bravelin.whd.util.ClientCreationEmailMessageDescriptor;
import com.bravelin.whd.util.ClientLocator;
import com.bravelin.whd.util.ClientUpdateEmailMessageDescriptor;
import com.bravelin.whd.util.DeleteToTechOnlyEmailMessageDescriptor;
import com.bravelin.whd.util.EmailMessageController;
import com.bravelin.whd.util.EmailMessageDescriptorUtils;
import com.bravelin.whd.util.EmailResults;
import com.bravelin.whd.util.EmailUserLocator;
import com.bravelin.whd.util.EmailUtils;
import com.bravelin.whd.util.HelpdeskUserUtils;
import com.bravelin.whd.util.MessageCreator;
import com.bravelin.whd.util.ReassignedEmailMessageDescriptor;
import com.bravelin.whd.util.TechUpdateEmailMessageDescriptor;
import com.bravelin.whd.util.UpdateEmailMessageDescriptor;
import com.bravelin.whd.util.UserAuthenticator;
import com.bravelin.whd.util.helper.EmailTemplateHelper;
import com.sun.mail.imap.IMAPInputStream;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;
import com.brimemex.foundation.NSValidation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.activation.DataSource;
import javax.mail.Address;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;

import org.apache.log4j.Logger;

public class WHDEmailTicketDaemon extends DaemonTask {
	public class WHDEmailAccountReader {
		public class TicketInfo {
			/** Returns the sender, subject, date and content of the message. */
			public String toString () {
				return "From: " + fromAddr + " <" + fromName + ">" + "\nSubject: " + subject + "\nDate: " + sentDate + "\n\n" + content + "\n";
			}
			
			/** Returns "fromAddr<fromName>" */
			public String fromAddressString () {
				return "" + fromAddr + (fromName == null ? "" : "<" + fromName + ">");
			}
			
			public NSArray<Part> attachments = null;
			// This is the address of the person who sent the e-mail.
			public String fromAddr = null;
			public String fromName = null;
			public NSArray<Address> ccAddresses = null;
			public Date sentDate = null;
			public java.lang.String subject = null;
			// The raw content object of the message.
			public Object contentObject = null;
			// The text content of the message, used for the ticket note.
			public String content = null;
			public javax.mail.Message messageObject = null;
		}

		protected String filteredNames = "";
		protected String host = null;
		protected String user = null;
		protected String emailAddress = null;
		protected String helpdeskEmailAddress = null;
		protected String password = null;
		protected String mbox = "INBOX";
		protected String protocol = null;
		protected int port = -1;
		protected EOEditingContext ec = null;
		protected int interval;
		protected ProblemType aProblemType = null;
		protected Preference aPreference = null;
		protected EmailAccount aEmailAccount = null;
		protected SmtpServer smtpServer;
		protected Pattern subjectFilterPattern = null;
		protected Pattern bodyFilterPattern = null;
		protected Pattern attachmentFilterPattern = null;
		protected NSMutableArray emailAddressFilters = null;
		protected Store store = null;
		
		public WHDEmailAccountReader (EmailAccount aEmailAccount, int interval) {
			if (aEmailAccount == null) {
				_logger.error("Internal Error: Null EmailAccount entity passed to WHDEmailTicketDaemon.");
				throw new RuntimeException("Internal Error: Null EmailAccount entity passed to WHDEmailTicketDaemon.");
			} else {
				this.interval = interval;
				initWithEmailAccount(aEmailAccount);
			}
		}

		protected void initWithEmailAccount (EmailAccount aEmailAccount) {
			aPreference = aEmailAccount.subscriber().preference();
			this.aEmailAccount = aEmailAccount;
			smtpServer = aEmailAccount.smtpServer();
			ec = aEmailAccount.editingContext();
			emailAddress = aEmailAccount.mailTicketsEmail();
			helpdeskEmailAddress = smtpServer.fromAddress();
			user = aEmailAccount.userName();
			host = aEmailAccount.emailHost();
			aProblemType = aEmailAccount.problemType();
			if (emailAddress == null) {
				throw new IllegalStateException("Email Account '" + aEmailAccount.mailTicketsEmail() + "' does not have an address. Unable to process messages.");
			} else if (aProblemType == null) {
				throw new IllegalStateException("Email Account '" + aEmailAccount.mailTicketsEmail() + "' does not have a Request Type.  Unable to process messages.");
			} else if (MDSUtils.isEmptyOrNullString(user) || MDSUtils.isEmptyOrNullString(host)) {
				throw new RuntimeException("\n\nERROR: The TechGroup E-Mail host address and user account has not been properly specified.");
			} else {
				password = aEmailAccount.passwordDES();
				port = -1;
			protocol = aEmailAccount.mailTicketsProtocolObj().displayString;
			mbox = aEmailAccount.inboxFolder();
			
			String emailSubjectFilter = aPreference.emailSubjectFilter();
			String emailBodyFilter = aPreference.emailBodyFilter();
			String emailAttachmentFilter = aPreference.emailAttachmentFilter();
			try {
				if (!MDSUtils.isEmptyOrNullString(emailSubjectFilter)) {
					subjectFilterPattern = Pattern.compile(emailSubjectFilter);
				}
				if (!MDSUtils.isEmptyOrNullString(emailBodyFilter)) {
					bodyFilterPattern = Pattern.compile(emailBodyFilter);
				}
				if (!MDSUtils.isEmptyOrNullString(emailAttachmentFilter)) {
					attachmentFilterPattern = Pattern.compile(emailAttachmentFilter);
				}
			} catch (PatternSyntaxException e) {
				_logger.error("WHDEmailTicketDaemon.initWithEmailAccount: Could not create Pattern from regular expression: ", e);
			}
			
			// If a filter is set, collect the addresses whose e-mails are ignored,
			// including the help desk's own addresses.
			String emailFilter = aPreference.emailFilter();
			if (!MDSUtils.isEmptyOrNullString(emailFilter)) {
				emailAddressFilters = MDSUtils.parseValuesFromDelimitedString(emailFilter, null);
				if (!MDSUtils.isEmptyOrNullString(smtpServer.emailAddress())) {
					emailAddressFilters.addObject(smtpServer.emailAddress());
				}
				if (!MDSUtils.isEmptyOrNullString(smtpServer.replyToAddress())) {
					emailAddressFilters.addObject(smtpServer.replyToAddress());
				}
				NSArray<EmailAccount> allAccounts = aEmailAccount.subscriber().emailAccounts();
				for (EmailAccount emailAccount : allAccounts) {
					if (!MDSUtils.isEmptyOrNullString(emailAccount.mailTicketsEmail())) {
						emailAddressFilters.addObject(emailAccount.mailTicketsEmail());
					}
				}
			}
			}
		}

		/** Connects to the mailbox, processes every message and marks it deleted.
		  * On a connection failure, sets a timeout counter and notifies the admins.
		**/
		protected void checkInbox () {
			if (_useTimeoutCounters) {
				int timeoutCounter = aEmailAccount.emailDaemonTimeoutCounter().intValue();
				if (timeoutCounter > 0) {
					aEmailAccount.setEmailDaemonTimeoutCounter(new Integer(timeoutCounter - 1));
					ec.saveChanges();
					if (!new Integer(1).equals(aEmailAccount.subscriber().ignoreEmailTimeout())) {
						_logger.warn("A previous attempt to connect to " + emailAddress + " (host '" + host + "')"
							+ " failed for '" + aEmailAccount.mailTicketsEmail() + "'. " + (timeoutCounter - 1)
							+ " interval(s) remaining until retry.");
						return;
					}
					_logger.warn("A previous attempt to connect to " + emailAddress + " (host '" + host + "')"
						+ " failed for '" + aEmailAccount.mailTicketsEmail()
						+ "'. Timeouts for this subscriber are ignored. Trying again...");
					aEmailAccount.setEmailDaemonTimeoutCounter(new Integer(0));
				}
			}
			Folder folder = null;
			try {
				_logger.info("Attempting to connect to " + emailAddress + " (host '" + host + "')...");
				store = EmailUtils.mailStoreForEmailAccount(aEmailAccount);
				folder = store.getDefaultFolder();
				if (folder == null) {
					_logger.error("Error: No default folder");
					return;
				}
				folder = folder.getFolder(mbox);
				if (folder == null) {
					_logger.error("Invalid folder: " + mbox);
					return;
				}
				folder.open(Folder.READ_WRITE);
			} catch (Exception e) {
				_logger.error(e.toString() + "\n   E-Mail Server: " + host + "\n         Account: " + user
					+ "\n Tickets Address: " + emailAddress + "\n     WHD Address: " + helpdeskEmailAddress
					+ "\n   Subscriber ID: " + aEmailAccount.subscriber().id() + "\n", e);
				if (_useTimeoutCounters) {
					if (!new Integer(1).equals(aEmailAccount.subscriber().id())) {
						aEmailAccount.setEmailDaemonTimeoutCounter(new Integer(Math.max(3600 / interval, 1)));
					} else {
						aEmailAccount.setEmailDaemonTimeoutCounter(new Integer(5));
					}
					TechGroup adminOnlyTechGroup = null;
					try {
						adminOnlyTechGroup = (TechGroup) MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec, "TechGroup", "AdminOnly", new NSDictionary(aEmailAccount.subscriber(), "subscriber"));
					} catch (Exception ex) {
						_logger.error("No AdminOnly Tech Group found");
					}
					if (adminOnlyTechGroup != null) {
						String stackTrace = MDSUtils.stackTraceForThrowable(e);
						String msg = "An error last occurred at "
							+ aEmailAccount.subscriber().preference().defaultBusinessZone().dateTimeFormatter().format(new NSTimestamp())
							+ " while attempting to retrieve e-mail from [b]" + aEmailAccount.mailTicketsEmail() + "[/b]:\n\n"
							+ "[color=red][b]" + MDSUtils.beautifiedMessageForThrowable(e) + "[/b]\n\n"
							+ MDSUtils.cutoffString(stackTrace, 1024) + "[/color]\n\n"
							+ "Please check the e-mail account settings and the mail server for any problems.";
						if (new Integer(1).equals(aEmailAccount.subscriber().ignoreEmailTimeout())) {
							msg += " Another attempt will be made in " + interval / 60 + " minutes.";
						} else {
							NSDictionary<String, String> translationDict = LocalizationUtils.defaultTranslationDictionary();
							String setupLbl = translationDict.objectForKey("lbl.setup");
							String emailLbl = translationDict.objectForKey("lbl.email");
							String incomingMailLbl = translationDict.objectForKey("lbl.incomingMailAccounts");
							msg += " E-Mail will be checked again in [b]"
								+ aEmailAccount.emailDaemonTimeoutCounter().intValue() * interval / 60
								+ " minutes[/b], or when e-mail settings are updated to make a successful connection with your mailbox. Settings for this e-mail account are"
								+ " at [b]" + setupLbl + " > " + emailLbl + " > " + incomingMailLbl + "[/b].";
						}
						MessageCreator.enableAdminMessageOfType(ec, aEmailAccount.subscriber(), msg, Message.TYPE_DAEMON_EMAIL_CONNECTION_FAILURE);
					}
					ec.saveChanges();
					if (new Integer(1).equals(aEmailAccount.subscriber().ignoreEmailTimeout())) {
						_logger.info("Timeouts for this subscriber are ignored, so another attempt will be made in " + interval / 60 + " minutes.");
					} else {
						_logger.info("Will try again in " + aEmailAccount.emailDaemonTimeoutCounter().intValue() * interval / 60
							+ " minutes, or when the e-mail preferences are changed. E-mail settings are"
							+ " specified at \"Setup --> E-Mail --> Incoming Mail Accounts\".");
					}
				}
				return;
			}
			try {
				javax.mail.Message[] msgs = folder.getMessages();
				FetchProfile fp = new FetchProfile();
				fp.add(FetchProfile.Item.ENVELOPE);
				fp.add(FetchProfile.Item.FLAGS);
				fp.add("X-mailer");
				folder.fetch(msgs, fp);
				_logger.info("Found " + msgs.length + " messages.  " + (msgs.length > 0 ? "Processing . . ." : ""));
				for (int i = 0; i < msgs.length; i++) {
					try {
						if (msgs[i].isExpunged() || msgs[i].isSet(Flags.Flag.DELETED)) {
							_logger.info("Message #" + msgs[i].getMessageNumber() + " marked for deletion; skipping.");
							continue;
						}
						_logger.info("Processing message #" + msgs[i].getMessageNumber() + " from " + mbox + " of "
							+ protocol + " account " + emailAddress + " (host '" + host + "')");
						processMessage(msgs[i], aEmailAccount);
					} catch (WHDInvalidEmailRequestException e) {
						_logger.error(e);
					} catch (Exception e) {
						_logger.error("Unexpected error while processing message " + i + ": " + e, e);
					} finally {
						// every message is removed from the mailbox, processed or not
						try {
							msgs[i].setFlag(Flags.Flag.DELETED, true);
						} catch (Exception e) {
							_logger.error("Error while attempting to mark message " + i + " deleted: " + e, e);
						}
					}
				}
				try {
					folder.expunge();
				} catch (Exception e) {
					_logger.info("Processed messages have been deleted but could not be expunged.");
				}
			} catch (Exception ex) {
				_logger.error("Error while attempting to process new email tickets from " + emailAddress + " (host '" + host + "'): " + ex, ex);
			} finally {
				try {
					if (folder != null) {
						folder.close(true);
					}
				} catch (Exception e) {
					_logger.error(e);
				}
				try {
					if (store != null) {
						store.close();
					}
					store = null;
				} catch (Exception e) {
					_logger.error(e);
				}
			}
		}
		
		public class WHDInvalidEmailRequestException extends Exception {
			WHDInvalidEmailRequestException () {
				super();
			}
			
			WHDInvalidEmailRequestException (String msg) {
				super(msg);
			}
		}

		/** Removes the quoted earlier ticket e-mail (between the TlCKET markers) from a reply. */
		protected String _getAllButReplytoMessageIfAnyFromContent (String content) {
			_logger.debug("Parsing old message out of reply to ticket email . . .");
			String regex = "(.*?)TlCKET.*TlCKET(.*?)";
            Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
            Matcher matcher = pattern.matcher(content);
			boolean success = matcher.matches();
			if (success) { // Extract the stuff to be kept and the stuff to be identified as the old message.
				String noteBeforeJunk = matcher.group(1);
				String noteAfterJunk = matcher.group(2);
				_logger.debug("WHDEmailTicketDaemon._getAllButReplytoMessageIfAnyFromContent(): noteBeforeJunk = " + noteBeforeJunk);
				_logger.debug("WHDEmailTicketDaemon._getAllButReplytoMessageIfAnyFromContent(): noteAfterJunk = " + noteAfterJunk);
				// Cut off the "... wrote:" line and everything after it.
				pattern = _wroteLinePattern;
				matcher = pattern.matcher(noteBeforeJunk);
				if (matcher.matches()) {
					noteBeforeJunk = matcher.group(1);
					_logger.debug("  found 'wrote:' line; new noteBeforeJunk = " + noteBeforeJunk);
				} else {
					_logger.debug("No 'wrote:' line in noteBeforeJunk");
				}
				
				// Strip out the empty quoted lines at the end of the note before the reply junk.
				pattern = _textFollowedByEmptyQuotedLinesPattern;
				matcher = pattern.matcher(noteBeforeJunk);
				if (matcher.matches()) {
					noteBeforeJunk = matcher.replaceFirst("$1");
					_logger.debug("Removed empty quoted lines from noteBeforeJunk: " + noteBeforeJunk);
				} else {
					_logger.debug("No match for quoted material in noteBeforeJunk: |" + noteBeforeJunk + "|");
				}
				
				// Strip out the empty quoted lines at the beginning of the note after the reply junk.
				pattern = _emptyQuotedLinesFollowedByTextPattern;
				matcher = pattern.matcher(noteAfterJunk);
				if (matcher.matches()) {
					noteAfterJunk = matcher.replaceFirst("$1");
					_logger.debug("Removed empty quoted lines from noteAfterJunk: " + noteAfterJunk);
				} else {
					_logger.debug("No match for quoted material in noteAfterJunk: |" + noteAfterJunk + "|");
				}
				
				// Strip off empty lines
				noteBeforeJunk = noteBeforeJunk.trim();
				noteAfterJunk = noteAfterJunk.trim();
				if (!"".equals(noteBeforeJunk) && !"".equals(noteAfterJunk)) {
					noteAfterJunk = "\n\n" + noteAfterJunk;
				}
				return noteBeforeJunk + noteAfterJunk;
			} else {
				return content;
			}
		}

		boolean isXLooped (javax.mail.Message m) {
			String xLoopMatch = "WebHelpDesk-" + MDSUtils.stripPortFromHostName(smtpServer.hostAddress());
			
			boolean isLooped = false;
			try {
				String[] headerValues = m.getHeader("X-Loop");
				if (headerValues != null) {
					for (int i = 0; i < headerValues.length; i++) {
						if (headerValues[i] != null && (headerValues[i].trim().equalsIgnoreCase(xLoopMatch))) {
							isLooped = true;
							break;
						}
					}
				}
			} catch (MessagingException e) {
				_logger.error("Received " + e + " while checking message for XLoop match. Assuming false.", e);
			}
			return isLooped;
		}

		boolean isAutoSubmitted(javax.mail.Message m) {
			// Any Auto-Submitted value other than "no" marks an automatic message.
			boolean isAutoSubmitted = false;
			try {
				String[] headerValues = m.getHeader("Auto-Submitted");
				if (headerValues != null) {
					for (int i = 0; i < headerValues.length; i++) {
						if (headerValues[i] != null && !headerValues[i].trim().equalsIgnoreCase("no")) {
							isAutoSubmitted = true;
							break;
						}
					}
				}
			} catch (MessagingException e) {
				_logger.error("Received " + e + " while checking message for AutoSubmitted. Assuming false.", e);
			}
			return isAutoSubmitted;		
		}
		
		private static final String _SIG_MARKER = "-- ";
		private String _stripSignature(String contentStr) {
			
			// keep everything before a line consisting of '-- ', or the complete string if there is none
			String value = contentStr == null ? "" : contentStr;
			int idx = 0;
			int processedLength = 0;
			boolean fails = true;
			String unprocessedStr = contentStr;
			while (fails && idx != -1) {
				idx = unprocessedStr.indexOf(_SIG_MARKER);
				if (idx >= 0) {
					fails = false;
					// to verify that it is on a new line, we need to make sure the -- is preceded by ^ or '\r' or '\n'
					if (idx > 0) {
						char ch = unprocessedStr.charAt(idx - 1);
						// if not a newline, this reference to a signature marker failed, so keep looking
						if ((ch != '\r') && (ch != '\n')) {
							fails = true;
						}
					}
							
					if (!fails) {
						// the marker must also be followed by '\r' or '\n'
						if (unprocessedStr.length() > idx + _SIG_MARKER.length()) {
							char ch = unprocessedStr.charAt(idx + _SIG_MARKER.length());
							// if not a newline, this reference to a signature marker failed, so keep looking
							if ((ch != '\r') && (ch != '\n')) {
								fails = true;
							} else {
								// keep everything up to the sig marker, and stop processing
								value = contentStr.substring(0, processedLength + idx);
							}
						}
					}
					processedLength += idx + _SIG_MARKER.length();
					unprocessedStr = unprocessedStr.substring(idx+_SIG_MARKER.length());
				}
			}
			return value;
		}
		
		private String _removeSoftNewlines(String str) {
			return str.replaceAll("(?s)([^\\n\\r]{30,} )[\\n\\r]","$1 ");
		}
		
		private NSArray _ccAddressesFromMessage (javax.mail.Message m) {
			NSArray ccAddresses = null;
			try {
			Address[] cc = m.getRecipients(javax.mail.Message.RecipientType.CC);
				if (cc != null && cc.length > 0) {
					ccAddresses = new NSArray(cc);
				}
			} catch (Exception e) {
				_logger.error("Unable to retrieve cc addresses from message: ", e);
			}
			return ccAddresses;
		}
		
		private boolean _isFilteredSubject(String subject) {
			return subjectFilterPattern != null && subjectFilterPattern.matcher(subject).find();
		}
		
		private boolean _isFilteredMessageBody(String messageBody) {
			return bodyFilterPattern != null && bodyFilterPattern.matcher(messageBody).find();
		}
		
		private boolean _isFilteredAttachmentName(String attachmentName) {
			return attachmentFilterPattern != null && attachmentFilterPattern.matcher(attachmentName).find();
		}
		
		protected void processMessage (javax.mail.Message m, EmailAccount emailAccount) throws WHDInvalidEmailRequestException {
			if (!emailAccount.allowAutoSubmittedBoolean() ? isAutoSubmitted(m) : isXLooped(m)) {
				throw new WHDInvalidEmailRequestException ("E-mail was auto generated. Ignoring.");
			}

			//storing the info from the processed message
			TicketInfo ticket = new TicketInfo();

			try {
				if (_logger.isInfoEnabled()) {
					try {
						_logger.info("Message Headers: ");
						Enumeration objEnum = m.getAllHeaders();
						while (objEnum.hasMoreElements()) {
							Header header = (Header) objEnum.nextElement();
							_logger.info(header.getName() + " = " + header.getValue());
						}
						_logger.info("\nMessage Content:\n" + m.getContent());
					} catch (Exception e) {
						_logger.warn("Error while getting message data: " + e, e);
					}
				}
				
				//save the message
				ticket.messageObject = m;

				// subject
				ticket.subject = m.getSubject()==null ? "" : m.getSubject().trim();
				try {
					ticket.subject = MDSUtils.urlDecode(ticket.subject);
				} catch (IllegalArgumentException iae) {
				}
	
				// from
				ticket.fromAddr = null;
				ticket.fromName = null;
				InternetAddress[] from = (InternetAddress[]) m.getFrom();
				if (from != null && from.length > 0 && from[0] != null) {
					ticket.fromAddr = from[0].getAddress();
					ticket.fromName = from[0].getPersonal();
				}
				ticket.fromAddr = ticket.fromAddr == null ? "" : ticket.fromAddr.trim();
				ticket.fromName = ticket.fromName == null ? "" : ticket.fromName.trim();
	
				// cc
				ticket.ccAddresses = _ccAddressesFromMessage(m);
	
				// the time of processing is used as the sent date
				ticket.sentDate = new Date();
				
				//content message
				try {
					ticket.content = messageContentString(m, aPreference.ticketAttachmentsBoolean());
	
					//check for filtered subjects
					if (_isFilteredSubject(ticket.subject)) {
						_logger.warn("E-mail from address \"" + ticket.fromName + " <" + ticket.fromAddr + ">\" did not pass subject filter. Ignoring the email.");
						_logger.info(ticket.toString()); //log the whole message to the server debug log
						return;
					}
					
					//check for filtered message body
					if (_isFilteredMessageBody(ticket.content)) {
						_logger.warn("E-mail from address \"" + ticket.fromName + " <" + ticket.fromAddr + ">\" did not pass message body filter. Ignoring the email.");
						_logger.info(ticket.toString()); //log the whole message to the server debug log
						return;
					}
					
					// Remove the quoted earlier ticket e-mail, if any.
					try {
						ticket.content = _getAllButReplytoMessageIfAnyFromContent(ticket.content);
					} catch (Exception e) {
						_logger.warn("Could not parse the new ticket note out of the email message due to the following exception:\n" + e, e);
						_logger.warn("(The whole message will be added to the ticket as a Tech or Client note.)");
					}
	
					// strip the signature off the message if the preference is set
					if (_logger.isDebugEnabled()) {
						_logger.debug("ticket.content before stripping sig: " + ticket.content);
					}
					if (new Integer(1).equals(aPreference.stripEmailSignatures())) {
						ticket.content = _stripSignature(ticket.content);
					}
					if (_logger.isDebugEnabled()) {
						_logger.debug("ticket.content after stripping sig: " + ticket.content);
					}
	
					ticket.content = _removeSoftNewlines(ticket.content);
					if (_logger.isDebugEnabled()) {
						_logger.debug("ticket.content after stripping newlines: " + ticket.content);
					}
	
					// collect the attachment parts of the message
					ticket.attachments = attachmentPartsInPart(m);
					if (_logger.isDebugEnabled()) {
						_logger.debug("found " + (ticket.attachments == null ? 0 : ticket.attachments.count()) + " attachments");						
					}
	
					ticket.contentObject = m.getContent();
				} catch (Exception e) {
					_logger.error("Exception while retrieving message content.", e);
					try {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						m.writeTo(baos);
						String rawMimeText = baos.toString();
						_logger.error("Raw MIME text:\n" + rawMimeText);
					} catch (Exception e2) {
						_logger.error("Also unable to extract raw MIME content.", e2);
					}
					ticket.content = "[Unable to retrieve message content.]";
				}
			} catch (javax.mail.MessagingException me) {
				throw new WHDInvalidEmailRequestException("Error accessing message content: " + me);
			}
			
			//log the whole message to the server debug log
			_logger.info(ticket.toString());

			//check for users in the blocked list
			if (_isFilteredUser(ticket.fromAddr, ticket.fromName)) {
				_logger.warn("E-mail from address \"" + ticket.fromName + " <" + ticket.fromAddr + ">\" did not pass filter. Ignoring the email.");
				return;
			}
			
			Matcher actionRequestMatcher = _actionRequestPattern().matcher(ticket.subject);
			String jobTicketId = null;
			JobTicket aJobTicket = null;
			
			// check for non-action subject, to create new tickets
			if (!actionRequestMatcher.matches()) {
				// First check, and see if they've entered a ticket number for an update of a ticket.
				Matcher ticketUpdateOnlyMatcher = _ticketUpdateOnlyPattern().matcher(ticket.subject);
				if (ticketUpdateOnlyMatcher.matches()) {
					jobTicketId = ticketUpdateOnlyMatcher.group(1);
					_logger.info("Parsed ticket ID: " + jobTicketId + " from subject line.");
					try {
						aJobTicket = (JobTicket)EOUtilities.objectMatchingKeyAndValue (ec, "JobTicket", "jobTicketId", Integer.valueOf(jobTicketId));
					} catch (Exception e) {
						_logger.error("Error while fetching job ticket: " + e, e);
						_replyToTicketWithSubjectAndBody(ticket,
											 "ERROR: Unable to find Ticket " + jobTicketId,
											 "Your request to update Ticket " + jobTicketId + " could not"
												 + " be processed because the ticket could not be located in the help desk"
												 + " database." + aPreference.helpDeskContactInfoAppendage()
												 + "\n\n-------------------\n\n" + ticket.toString());
						throw new WHDInvalidEmailRequestException("Unable to find Ticket" + jobTicketId);
					}
					
					//we found the ticket, so add a note from the sender
					_createUpdateForTicketAndTicketInfoIfPossible(aJobTicket, ticket);
				} else {
					// If not, create a new ticket.
					_createSupportRequest(ticket);
				}
			}
			//we've got an action string, so process it
			else {
				jobTicketId = actionRequestMatcher.group(1);
				String action = actionRequestMatcher.group(2).toLowerCase();
	
				// Does this note get hidden?
				String hiddenStr = actionRequestMatcher.group(4);
				boolean hiddenNote = false;
				hiddenStr = hiddenStr == null ? "" : hiddenStr.trim();
				if (!MDSUtils.isEmptyOrNullString(hiddenStr)
				    && (("y".equalsIgnoreCase(hiddenStr.substring(0,1))
				         || "true".equalsIgnoreCase(hiddenStr)
				         || "1".equals(hiddenStr)))) {
					hiddenNote = true;
				}
	
				// If a status type was specified, do we have a matching status type?
				String status = actionRequestMatcher.group(6);
				if ("".equals(status)) {
					status = null;
				}
				// the status name is URL-encoded in the subject
				if (!MDSUtils.isEmptyOrNullString(status)) {
					status = MDSUtils.urlDecode(status);
				}
				
				// whether the client gets e-mailed about the update
				String emailClientStr = actionRequestMatcher.group(8);
	
				String reassignmentStr = actionRequestMatcher.group(10);
				String minutesWorkedStr = actionRequestMatcher.group(12);
				String billingRateStr = actionRequestMatcher.group(14);
				
				_logger.info("E-mail action request: " + action + " JobTicket " + jobTicketId
					+ (status != null ? " set status to '" + status + "'" : "") + " hidden = '"
					+ hiddenStr + "' (" + hiddenNote + ")" + " emailClient = '"
					+ emailClientStr + "' reassign = '" + reassignmentStr + "' minutesWorked = "
					+ minutesWorkedStr + " billingRate = " + billingRateStr);
	
				//
				// they've asked for an action, so get the JobTicket object specified in the message
				//
				
				try {
					aJobTicket = (JobTicket)EOUtilities.objectMatchingKeyAndValue (ec, "JobTicket", "jobTicketId", Integer.valueOf(jobTicketId));
				} catch (Exception e) {
					_logger.error("Error while fetching job ticket: " + e, e);
					_replyToTicketWithSubjectAndBody(ticket,
										"ERROR: Unable to find Ticket " + jobTicketId,
										"Your request to " + action + " Ticket " + jobTicketId + " could not"
											+ " be processed because the ticket could not be located in the help desk"
											+ " database." + aPreference.helpDeskContactInfoAppendage()
											+ "\n\n-------------------\n\n" + ticket.toString());
					throw new WHDInvalidEmailRequestException("Unable to find Ticket" + jobTicketId);

				}
	
				//
				// now that we've got an actual ticket let's do the action being requested
				//
	
				if ("TechDelete".equalsIgnoreCase(action)) {
					Tech aTech;
					try {
						aTech = _techForAddress(ticket.fromAddr, aJobTicket.subscriberId());
					} catch (Exception e) {
						_handleInvalidEmailAddress(ticket);
						throw new WHDInvalidEmailRequestException ("E-mail address not found in tech database.");
					}
					_deleteJobTicket(aJobTicket, ticket, aTech);
	
				} else if ("TechUpdate".equalsIgnoreCase(action)) {
					Tech aTech;
					try {
						aTech = _techForAddress(ticket.fromAddr, aJobTicket.subscriberId());
					} catch (Exception e) {
						_handleInvalidEmailAddress(ticket);
						throw new WHDInvalidEmailRequestException ("E-mail address not found in tech database.");
					}
					if (aJobTicket != null && !MDSUtils.isEmptyOrNullString(emailClientStr)) {
						if ( "y".equalsIgnoreCase(emailClientStr.substring(0,1))
								|| "true".equalsIgnoreCase(emailClientStr)
								|| "1".equals(emailClientStr)) {
							aJobTicket.setSendClientEmail(new Integer(1));
						} else if ("n".equalsIgnoreCase(emailClientStr.substring(0,1))
								|| "false".equalsIgnoreCase(emailClientStr)
								|| "0".equals(emailClientStr)) {
							aJobTicket.setSendClientEmail(new Integer(0)); //mark that we don't email the client!
						}
					}
					_createTechUpdateForJobTicketAndTicketInfo (aJobTicket, ticket, aTech, status, reassignmentStr,
						minutesWorkedStr, billingRateStr, hiddenNote);
	
				} else if ("Cancel".equalsIgnoreCase(action)) {
					Client aClient = null;
					try {
						aClient = _clientForAddress(ticket.fromAddr, aJobTicket.subscriberId());
					} catch (Exception e) {
						EmailTemplate template = EmailTemplateHelper.templateForSubscriberAndType(aPreference.subscriber(), EmailTemplate.Type.UNRECOGNIZED_EMAIL_TEMPLATE);
						String unrecognizedEmailMessage = MDSUtils.bbCodeFormattedMessage(_replaceTagsForTicket(template.templateText(), ticket, false, aPreference));
						_handleInvalidEmailNotification (ticket,
							"Unable to cancel ticket " + jobTicketId +
							" - Email address not recognized: " +
							(ticket == null ? "[Null TicketInfo]" : ticket.fromAddressString()),
								"ERROR: Unable to cancel Ticket " + jobTicketId,
							unrecognizedEmailMessage);
					}
					if (aClient == null) {
						// the sender has already been notified
					}
					else if (aJobTicket.clientCancelPermitted()) {
						StatusType typeBeforeChange = aJobTicket.statustype();
						aJobTicket.setStatusTypeWithoutSettingFirstResponseDate(aPreference.statusTypeCancelled());
						aJobTicket.setCloseDate(new NSTimestamp(ticket.sentDate));
						aJobTicket.createHistoryEntry(ec, "Status changed from " + typeBeforeChange.statusTypeName()
									 + " to " + aPreference.statusTypeCancelled().statusTypeName(), aClient);
						aJobTicket.setStatusTypeWithoutSettingFirstResponseDate(aPreference.statusTypeCancelled());
						ec.saveChanges();
						try {
							String useSecondAddress = _useClientSecondaryAddress(aClient, ticket.fromAddr);
							UpdateEmailMessageDescriptor descriptor = new ClientUpdateEmailMessageDescriptor (aJobTicket, aClient, useSecondAddress);
							descriptor.setIsRequestFromDaemon(true);
							EmailResults emailResults = EmailMessageController.sendMessagesForDescriptor(descriptor, smtpServer);
							EmailUtils.logEmailResults(emailResults);
						} catch (Exception ex) {
							_logger.error("Unable to send email: ", ex);
						}
					} else {
						ticket.content = aClient.translationDictionaryFromLastLogin().objectForKey("email.msg.cancellationRequestNote");
						_createClientUpdateForJobTicketAndTicketInfo (aJobTicket, ticket, aClient, null);
					}
	
				} else if ("Update".equalsIgnoreCase(action)) {
					Client aClient = null;
					try {
						aClient = _clientForAddress(ticket.fromAddr, aJobTicket.subscriberId());
					} catch (Exception e) { // no client found for the sender
						_logger.warn(e.toString(), e);
						if (nonUserAddressCanUpdateTicket(ticket.fromAddr, aJobTicket)) {
							_createNonUserUpdateForJobTicketAndTicketInfo(aJobTicket, ticket);
						} else {
							_createSupportRequest(ticket);
						}
					}
					//we found the client, so create the ClientNote
					if (aClient != null) {
						_createClientUpdateForJobTicketAndTicketInfo (aJobTicket, ticket, aClient, null);
					}
				} else if ("ConfirmResolution".equalsIgnoreCase(action)) {
					Client aClient = null;
					try {
						aClient = _clientForAddress(ticket.fromAddr, aJobTicket.subscriberId());
					} catch (WHDInvalidEmailRequestException e) {
						_logger.error("Unable to locate client for address '" + ticket.fromAddr +
							"' while attempting to process an email action to confirm a ticket resolution.", e);
						aJobTicket.createHistoryEntry(ec,
							"Received confirmation from address '" + ticket.fromAddr +
							"' that the ticket is resolved, but could not find corresponding client",
							aClient);
						_handleInvalidEmailAddress(ticket);
					}
					//we found the client, so close the ticket
					if (aClient != null) {
						_processTicketResolutionConfirmation(ticket, aJobTicket, aClient);
					}
				} else if ("RejectResolution".equalsIgnoreCase(action)) {
					Client aClient = null;
					try {
						aClient = _clientForAddress(ticket.fromAddr, aJobTicket.subscriberId());
					} catch (WHDInvalidEmailRequestException e) {
						_logger.error("Unable to locate client for address '" + ticket.fromAddr +
							"' while attempting to process an email action to reject a ticket resolution.", e);
						aJobTicket.createHistoryEntry(ec,
							"Received request from address '" + ticket.fromAddr +
							"' to reject that the ticket is resolved, but could not find corresponding client",
							aClient);
						_handleInvalidEmailAddress(ticket);
						return;
					}
					//we found the client, so create the ClientNote
					if (aClient != null) {
						_processTicketResolutionRejection(ticket, aJobTicket, aClient);
					}
				} else if ("ApproveTicket".equalsIgnoreCase(action)) {
					Client aClient = null;
					try {
						aClient = _clientForAddress(ticket.fromAddr, aJobTicket.subscriberId());
					} catch (WHDInvalidEmailRequestException e) {
						_logger.error("Unable to locate client for address '" + ticket.fromAddr +
							"' while attempting to process an email action to approve a ticket.", e);
						aJobTicket.createHistoryEntry(ec,
							"Received request from address '" + ticket.fromAddr +
							"' to approve a ticket, but could not find corresponding client",
							aClient);
						_handleInvalidEmailAddress(ticket);
						return;
					}
					// we found the client so register their "YES" vote to approve a ticket
					if (aClient != null) {
						processVoteForTicketApproval(aJobTicket, ticket, aClient, true);
					}
				} else if ("DenyTicket".equalsIgnoreCase(action)) {
					Client aClient = null;
					try {
						aClient = _clientForAddress(ticket.fromAddr, aJobTicket.subscriberId());
					} catch (WHDInvalidEmailRequestException e) {
						_logger.error("Unable to locate client for address '" + ticket.fromAddr +
							"' while attempting to process a \"No\" vote to approve a ticket.", e);
						aJobTicket.createHistoryEntry(ec,
							"Received a \"No\" vote to approve a ticket from address '" +
							ticket.fromAddr + "', but could not find corresponding client",
							aClient);
						_handleInvalidEmailAddress(ticket);
						return;
					}
					// we found the client so register their "NO" vote to approve a ticket
					if (aClient != null) {
						processVoteForTicketApproval(aJobTicket, ticket, aClient, false);
					}
				} else {
					//we didn't recognize the action type, so reply with error
					_logger.info("Received request for an unrecognized action: " + action);
					_replyToTicketWithSubjectAndBody(ticket,
										 "ERROR: Unrecognized action request for Ticket " + jobTicketId,
										 "Your request for Ticket " + jobTicketId + " could not be processed"
											 + " because '" + action + "' is an unrecognized action."
											 + aPreference.helpDeskContactInfoAppendage()
											 + "\n\n-------------------\n\n" + ticket.toString());
				}
			}
		}

		private final Pattern APPROVAL_VOTE_PATTERN = Pattern.compile("^.*VisibleToRequester[\\=\\:]((?:YES)|(?:NO))\\s+VoteID[\\=\\:](\\d+).*$");
		
		private static final String DEFAULT_UNAUTHORIZED_UPDATE_MESSAGE = "We're sorry, your e-mail address is not authorized to update ticket <ticket_id>.\n\n<helpdesk_contact_info>\n\n----------------\n\n<original_email_content>";
		private static final String DEFAULT_UNAUTHORIZED_STATUS_CHANGE_MESSAGE = "We're sorry, your e-mail address is not authorized to change the status of ticket <ticket_id>.\n\n<helpdesk_contact_info>\n\n----------------\n\n<original_email_content>";
		private static final String DEFAULT_STATUS_CHANGE_MESSAGE_FOR_TICKET_PENDING_APPROVAL = "We're sorry, the status of ticket <ticket_id> cannot be changed because it is awaiting approval.\n\n<helpdesk_contact_info>\n\n----------------\n\n<original_email_content>";

		/**
		 * @param jobTicket
		 * @param ticket
		 * @param voterClient
		 * @param isYesVote
		 *    <ul>
		 *      <li> <tt>true</tt> for a ticket approval vote</li>
		 *      <li> <tt>false</tt> for a ticket denial vote</li>
		 *    </ul>
		 */
		private void processVoteForTicketApproval(JobTicket jobTicket,
				TicketInfo ticket, Client voterClient, boolean isYesVote) {
			// determine if the approval vote is visible to the requester
			// and what vote id is being used
			Boolean visibleToRequester = null;
			Integer voteId = null;
			try {
				Matcher m = APPROVAL_VOTE_PATTERN.matcher(ticket.subject);
				if (m.matches()) {
					String visibleToRequesterStr = m.group(1);
					if ("YES".equals(visibleToRequesterStr)) {
						visibleToRequester = Boolean.TRUE;
					} else if ("NO".equals(visibleToRequesterStr)) {
						visibleToRequester = Boolean.FALSE;
					}
					voteId = new Integer(m.group(2));
				}
			}
			// if there was a parsing error just let it be since there is
			// null checking in place below to detect these problems
			catch (Exception e) {	
			}
			
			// process the vote if both the visible to requester field and
			// the vote id was parsed
			if ((visibleToRequester != null) && (voteId != null)) {
				processVoteForTicketApproval(jobTicket, ticket, voterClient, voteId, isYesVote, visibleToRequester.booleanValue());
			}
			// log if there was a parsing error with the visible
			// to requester and/or the vote id
			else if ((visibleToRequester == null) && (voteId == null)) {
				_logger.error("Unable to parse the VisibleToRequester and Vote ID parameters from the subject in email:\n " + ticket.toString());
			}
			else if (visibleToRequester == null) {
				_logger.error("Unable to parse the VisibleToRequester parameter from the subject in email:\n " + ticket.toString());
			}
			else {
				_logger.error("Unable to parse the Vote ID parameter from the subject in email:\n " + ticket.toString());
			}
		}
		
		private void processVoteForTicketApproval(JobTicket jobTicket, TicketInfo ticket, Client voterClient, Integer voteId, boolean isYesVote, boolean visibleToRequester) {
			Subscriber subscriber = aPreference.subscriber();
			TicketApprovalStepClientVote aVote = (TicketApprovalStepClientVote) EOUtilities.objectWithPrimaryKeyValue(ec, "TicketApprovalStepClientVote", voteId);
			if (aVote.vote() != null) {
				_logger.warn("Received attempt to re-vote for approval of ticket " + jobTicket.jobTicketId());
			} else if (MDSUtils.eoEqualsEo(voterClient, aVote.client())) {
				if (aVote.ticketApprovalStep() != null) {
					// set the vote based on what was parsed from the email
					aVote.setVote(isYesVote ? 1 : 0);
					
					// get the template whose text is stripped from the e-mail body
					EmailTemplate template;
					if (isYesVote) {
						template = EmailTemplateHelper.templateForSubscriberAndType(subscriber, EmailTemplate.Type.APPROVE_TICKET_TEMPLATE);
					} else { // isNoVote
						template = EmailTemplateHelper.templateForSubscriberAndType(subscriber, EmailTemplate.Type.DENY_TICKET_TEMPLATE);
					}
					
					// populate the explanation if the email content was not just a default template
					String explanation = stripOutTemplateText(ticket.content, template);
					aVote.setExplanation(explanation);

					if (visibleToRequester) {
						// create a note if the user attached a message
						if (explanation != null) {
							jobTicket.createClientNote(ec, aVote.explanation(), voterClient);
						}
					}
					
					// process the vote and see what should be done with the ticket
					TicketApprovalHandler ticketApprovalHandler = new TicketApprovalHandler(ec, jobTicket, aVote.client());
					ticketApprovalHandler.updateTicketApprovalStepStatusWithVote(aVote);
					ec.saveChanges();
				}
				else {
					_logger.error("Could not find ticket-approval step for necessary to process email: " + ticket.toString());
				}
			}
			else {
				_logger.error("Received attempt by client '" + voterClient.displayNameLoginId() +
					"' to update vote '" + aVote.id() +
					"' for ticket '" + jobTicket.jobTicketId() + "', but the " +
					"real client for vote '" +  aVote.id() + "' is '" +
					aVote.client().displayNameLoginId() + "'.");
			}
		}
		
		/**
		 * Checks whether an email body is just the text of a template (e.g. "approve ticket" template)
		 * or one of its localized versions.
		 * 
		 * @param emailBody The full body text of the email notification.
		 * @param template The template to compare with
		 * 
		 * @return <tt>null</tt> if the email body matches the template, otherwise the email body
		 */
		private String stripOutTemplateText(String emailBody,
				EmailTemplate template) {
			try {
				// examine the default email template
				String templateText = template.templateText();
				boolean emailMatchesTemplate = EmailTemplateHelper.textMatchesTemplate(emailBody, templateText, true);
				if (emailMatchesTemplate) {
					_logger.warn("Email body: \"" + emailBody + "\" appears to match match template: \"" + templateText + "\" (with tags removed). Ignoring email body...");
				}
				
				// if this email did not match the default template then
				// look for other localized templates
				if (!emailMatchesTemplate) {
					NSArray<EmailTemplate> localizedTemplates = template.localizedTemplates();
					if (localizedTemplates != null) {
						for (EmailTemplate localizedTemplate : localizedTemplates) {
							templateText = localizedTemplate.templateText();
							emailMatchesTemplate = EmailTemplateHelper.textMatchesTemplate(emailBody, templateText, true);
							if (emailMatchesTemplate) {
								_logger.warn("Email body: \"" + emailBody + "\" appears to match match template: \"" + localizedTemplate.templateText() + "\" (language: " + localizedTemplate.locale_2() + "). Ignoring email body...");
								break;
							}
						}
					}
				}
				
				String correctedEmailBody;
				if (emailMatchesTemplate) {
					correctedEmailBody = null;
				}
				else {
					correctedEmailBody = emailBody;
				}
				return correctedEmailBody;
			}
			catch (Exception e) {
				_logger.error("Error while attempting to check for template text to ignore in the email body:\n\"sfd\".", e);
				return emailBody;
			}
		}

		private void _processTicketResolutionConfirmation(TicketInfo ticket, JobTicket aJobTicket, Client aClient) {
			if (aJobTicket.isClosed()) {
				_logger.warn("Received request to confirm that ticket " + aJobTicket.jobTicketId() + " is resolved, but the ticket is already in the '" + aJobTicket.statustype().statusTypeName() + "' state.");
			} else {
				aJobTicket.createHistoryEntry(ec, "Status changed from " + aJobTicket.statustype().statusTypeName()
							 + " to " + aPreference.statusTypeClosed().statusTypeName(), aClient);
				aJobTicket.setStatusTypeWithoutSettingFirstResponseDate(aPreference.statusTypeClosed());
				aJobTicket.setLastUpdated(new NSTimestamp());
				aJobTicket.setCloseDateAndSurveyEligibility();
				NSArray<JobTicket> closedChildTickets = aJobTicket.closeChildTicketsAndAddHistoryEntries(null);

				// add a note only if the email content was not just the default template
				EmailTemplate template = EmailTemplateHelper.templateForSubscriberAndType(aJobTicket.subscriber(), EmailTemplate.Type.CONFIRM_RESOLUTION_TEMPLATE);			
				String noteText = stripOutTemplateText(ticket.content, template);
				if (!MDSUtils.isEmptyOrNullString(noteText)) {
					_createEmaillUpdateForJobTicketAndTicketInfo(
						aJobTicket,
						ticket,
						new NoteCreator() {
							public TicketNote createNoteInTicket(String note, JobTicket jobTicket) {
								ClientNote clientNote = jobTicket.createClientNote(ec, note, new NSTimestamp(ticket.sentDate), aClient);
								aClient.setLastActivity(new NSTimestamp());
								return clientNote;
							}
						});
				}
				
				// send e-mail for any child tickets that were closed
				if (!MDSUtils.isEmptyOrNullArray(closedChildTickets)) {
					Enumeration<JobTicket> childTicketEnum = closedChildTickets.objectEnumerator();
					while (childTicketEnum.hasMoreElements()) {
						JobTicket childTicket = childTicketEnum.nextElement();
						EmailResults results = childTicket.sendEmail(null, false);
						EmailUtils.logEmailResults(results);
					}
				}
				
				try {
					ec.saveChanges();
				}
				catch (NSValidation.ValidationException e) {
					_logger.error("Problem saving job ticket " + aJobTicket.jobTicketId() + " after processing an email action to confirm the ticket resolution.", e);
					_sendEmailActionErrorMessage(aJobTicket, ticket, aClient, e);
				}
			}

			// send the confirmation notification
			try {
				EmailResults emailResults = EmailMessageController.sendMessagesForDescriptor(new ClientUpdateEmailMessageDescriptor(aJobTicket, aClient, null), smtpServer);
				if (!MDSUtils.isEmptyOrNullArray(emailResults.exceptions())) {
					Exception e = emailResults.exceptions().objectAtIndex(0).exception;
					_logger.error("Could not send Email: ", e);
				}
			} catch (Exception ex) {
				_logger.error("Could not send Email: ", ex);
			}
		}
		
		private void _processTicketResolutionRejection(TicketInfo ticket, JobTicket aJobTicket, Client aClient) throws WHDInvalidEmailRequestException {
			EmailTemplate template = EmailTemplateHelper.templateForSubscriberAndType(aJobTicket.subscriber(), EmailTemplate.Type.REJECT_RESOLUTION_TEMPLATE);
			_createClientUpdateForJobTicketAndTicketInfo(aJobTicket, ticket, aClient, template);
		}

		/** Determines the user type for an e-mail address, and calls the appropriate method to
		  * to handle the incoming e-mail for that user.
		**/
		private void _createUpdateForTicketAndTicketInfoIfPossible (JobTicket aJobTicket, TicketInfo ticket) throws WHDInvalidEmailRequestException {
			Client aClient;
			try {
				aClient = _clientForAddress(ticket.fromAddr, aJobTicket.subscriberId());
			}
			catch (WHDInvalidEmailRequestException e) {
				aClient = null;
			}
			Tech aTech;
			try {
				aTech = _techForAddress(ticket.fromAddr, aJobTicket.subscriberId());
			} catch (WHDInvalidEmailRequestException ex) {
				aTech = null;
			}
			if (aTech != null) {
				// A tech who is also the ticket's client updates it as the client.
				if (aClient != null && aClient.equals(aJobTicket.clientReporter())) {
					_createClientUpdateForJobTicketAndTicketInfo (aJobTicket, ticket, aClient, null);
				} else {
					_createTechUpdateForJobTicketAndTicketInfo (aJobTicket, ticket, aTech, null, null, null, null, false);
				}
			} else if (aClient != null) {
				_createClientUpdateForJobTicketAndTicketInfo (aJobTicket, ticket, aClient, null);
			} else {
				_logger.warn("E-mail address: " + ticket.fromAddr + " not found in tech or client database.");
				if (nonUserAddressCanUpdateTicket(ticket.fromAddr, aJobTicket)) {
					_createNonUserUpdateForJobTicketAndTicketInfo(aJobTicket, ticket);
				} else {
					_createSupportRequest(ticket);
				}
			}
		}

		/** Returns true if the sender address matches one of the '*' expressions of the e-mail address filter. **/
		private boolean _isFilteredUser(String fromAddr, String fromName) {
			if (MDSUtils.isEmptyOrNullArray(emailAddressFilters)) {
				return false;
			} else {
				boolean foundMatch = false;
				Enumeration objectEnum = emailAddressFilters.objectEnumerator();
				while (!foundMatch && objectEnum.hasMoreElements()) {
					String filter = (String) objectEnum.nextElement();
					if (MDSUtils.stringMatchesAsteriskExpression(fromAddr, filter)) {
						foundMatch = true;
					}
				}
				return foundMatch;
			}
		}
		
		/** Returns the ticket address if it is one of the client's secondary addresses, otherwise null. **/
		private String _useClientSecondaryAddress (Client aClient, String ticketAddress) {
			if (aClient == null) {
				return null;
			}
			String secondaryAddress = null;
			if (ticketAddress != null
					&& HelpdeskUserUtils.userHasSecondaryEmail(aClient, ticketAddress)) {
				secondaryAddress = ticketAddress;
			}
			return secondaryAddress;
		}

		/** Looks up the client with the e-mail address. **/
		private Client _clientForAddress (String address, Number subscriberId) throws WHDInvalidEmailRequestException {
			Client aClient;
			try {
				aClient = (Client) EmailUserLocator.helpdeskUserForEmail(ec,
					2,
					address,
					aPreference,
					LocalizationUtils.defaultTranslationDictionary(),
					true);
			} catch (UserAuthenticator.AuthenticationException e) {
				_logger.error(e.toString(), e);
				throw new WHDInvalidEmailRequestException("An error occurred while looking up e-mail address: '" + address + "'.");
			}
			if (aClient == null) {
				throw new WHDInvalidEmailRequestException("E-mail address '" + address + "' not found in client database.");
			}
			return aClient;
		}

		/** Looks up the tech with the e-mail address. **/
		private Tech _techForAddress (String address, Number subscriberId) throws WHDInvalidEmailRequestException {
			Tech aTech = null;
			try {
				aTech = (Tech) EmailUserLocator.helpdeskUserForEmail(ec,
					1,
					address,
					aPreference,
					LocalizationUtils.defaultTranslationDictionary(),
					true);
			} catch (UserAuthenticator.AuthenticationException e) {
				_logger.error(e.toString(), e);
				throw new WHDInvalidEmailRequestException("An error occurred while looking up e-mail address.");
			}
			if (aTech == null) {
				throw new WHDInvalidEmailRequestException ("E-mail address not found in tech database.");
			}
			return aTech;
		}

		/** Creates a note for a JobTicket from an address that is not a help desk user
		  * but is on the ticket's cc list. Also sends out e-mail notification.
		**/
		private void _createNonUserUpdateForJobTicketAndTicketInfo (JobTicket aJobTicket, TicketInfo ticket) throws WHDInvalidEmailRequestException {
			if (aJobTicket.clientReporter() != null && !aJobTicket.clientReporter().hasActiveSupportContract()) {
				String logMsg = "Ticket '" + aJobTicket.jobTicketId() + "' cannot be updated because the linked client does not have a current support contract on file.";
				_handleTicketUpdateRequestForInvalidSupportContract(null, aJobTicket, ticket);
				throw new WHDInvalidEmailRequestException(logMsg);
			}
			_logger.info ("Adding cc note to ticket " + aJobTicket.jobTicketId());
			/* reopen ticket if permitted by system and status type */
			_reopenJobTicketIfNeededAndAllowedAndNotifyUserOfProblems (aJobTicket, ticket, null, ticket.fromAddr, true);
			if (aJobTicket.isClosedOrCancelled()) {
				// the sender has already been notified that the ticket cannot be edited
			} else {
				try {
					_createEmaillUpdateForJobTicketAndTicketInfo(
						aJobTicket,
						ticket,
						new NoteCreator() {
							public TicketNote createNoteInTicket(String note, JobTicket jobTicket) {
								return jobTicket.createNonUserNote(ec, note, new NSTimestamp(ticket.sentDate), ticket.fromAddr);
							}
						});
					try {
						UpdateEmailMessageDescriptor descriptor = new ClientUpdateEmailMessageDescriptor (aJobTicket, null, null);
						descriptor.setIsRequestFromDaemon(true);
						EmailResults emailResults = EmailMessageController.sendMessagesForDescriptor(descriptor, smtpServer);
						EmailUtils.logEmailResults(emailResults);
					} catch (Exception ex) {
						_logger.error("Unable to send email: ", ex);
					}
				} catch (NSValidation.ValidationException e) {
					_logger.error("Error: " + e, e);
					NSDictionary<String, String> translationDict = _getTranslationDictForTicket(aJobTicket);
					_sendEmailActionErrorMessage(aJobTicket, ticket, translationDict, e);
				}
			}
		}
		
		/** Returns the appropriate translation dictionary for the ticket.
		  * The default translation dictionary is used if the ticket has no client.
		**/
		private NSDictionary<String, String> _getTranslationDictForTicket (JobTicket jobTicket) {
			NSDictionary<String, String> translationDict;
			if (jobTicket.clientReporter() != null) {
				translationDict = jobTicket.clientReporter().translationDictionaryFromLastLogin();
			} else {
				translationDict = LocalizationUtils.defaultTranslationDictionary();
			}
			return translationDict;
		}

		/** Creates a ClientNote for a JobTicket. If the note text only matches
		  * templateToCheckForInNote, the changes are saved without creating a note.
		**/
		private void _createClientUpdateForJobTicketAndTicketInfo (JobTicket aJobTicket, TicketInfo ticket, Client aClient, EmailTemplate templateToCheckForInNote) throws WHDInvalidEmailRequestException {
			_logger.info ("Adding client note to ticket " + aJobTicket.jobTicketId());
			// check the client's permission to edit the ticket
			if (!clientAllowedToUpdateTicket (aClient, aJobTicket)) {
				String logMsg = "Client '" + aClient.displayNameLoginId() + "' is not authorized to update ticket " + aJobTicket.jobTicketId() + ".";
				String msg = TagReplacementUtils.replaceTag (unauthorizedUpdateMessage(), "ticket_id", String.valueOf(aJobTicket.jobTicketId()));
				_handleInvalidEmailNotification (ticket,
							 logMsg,
							 "ERROR: Unable to update Ticket " + aJobTicket.jobTicketId(),
							 _replaceTagsForTicket(msg, ticket, false, aPreference));
				throw new WHDInvalidEmailRequestException(logMsg);
			}

			/* If the client does not have a valid support contract then the ticket cannot be updated */
			if (aJobTicket.clientReporter() != null && !aJobTicket.clientReporter().hasActiveSupportContract()) {
				String logMsg = "Ticket '" + aJobTicket.jobTicketId() + "' cannot be updated because the linked client does not have a current support contract on file.";
				_handleTicketUpdateRequestForInvalidSupportContract(aClient, aJobTicket, ticket);
				throw new WHDInvalidEmailRequestException(logMsg);
			}
			
			/* reopen ticket if permitted by system and status type */
			_reopenJobTicketIfNeededAndAllowedAndNotifyUserOfProblems (aJobTicket, ticket, aClient, ticket.fromAddr, true);
			if (aJobTicket.isClosedOrCancelled()) {
				// the sender has already been notified that the ticket cannot be edited
			} else {
				boolean updateAndSaveSuccessful;
				try {
					
					boolean noteMatchesTemplate = false;
					if (templateToCheckForInNote != null && !MDSUtils.isEmptyOrNullString(ticket.content)) {
						String noteText = stripOutTemplateText(ticket.content, templateToCheckForInNote);
						if (MDSUtils.isEmptyOrNullString(noteText)) {
							noteMatchesTemplate = true;
						}
					}
					if (noteMatchesTemplate) {
						ec.saveChanges();
					}
					else {
						_createEmaillUpdateForJobTicketAndTicketInfo(
							aJobTicket,
							ticket,
							new NoteCreator() {
								public TicketNote createNoteInTicket(String note, JobTicket jobTicket) {
									ClientNote clientNote = jobTicket.createClientNote(ec, note, new NSTimestamp(ticket.sentDate), aClient);
									aClient.setLastActivity(new NSTimestamp());
									return clientNote;
								}
							});
					}
					updateAndSaveSuccessful = true;
				} catch (NSValidation.ValidationException e) {
					_logger.error("Error: " + e, e);
					_sendEmailActionErrorMessage(aJobTicket, ticket, aClient, e);
					updateAndSaveSuccessful = false;
				}

				if (updateAndSaveSuccessful) {

					// Immediately copy cc/bcc addresses.
					if (aPreference.immediatelyCopyNewEmailCcsBoolean()) {
						_addCcAddressesToTicket(ticket, aJobTicket, aClient);
					}

					/* send notification e-mail to all other interested parties */
					try {
						String useSecondAddress = _useClientSecondaryAddress(aClient, ticket.fromAddr);
						UpdateEmailMessageDescriptor descriptor = new ClientUpdateEmailMessageDescriptor (aJobTicket, aClient, useSecondAddress);
						descriptor.setIsRequestFromDaemon(true);
						EmailResults emailResults = EmailMessageController.sendMessagesForDescriptor(descriptor, smtpServer);
						EmailUtils.logEmailResults(emailResults);
					} catch (Exception ex) {
						_logger.error("Unable to send email: ", ex);
					}
					
					// add cc addresses to ticket, so that if a new e-mail comes in from any of
					// previously copied recipients, the note doesn't become a cc note.
					if (!aPreference.immediatelyCopyNewEmailCcsBoolean()) {
						_addCcAddressesToTicket(ticket, aJobTicket, aClient);
					}
				}
			}
		}

		private boolean techAllowedToUpdateTicket(Tech tech, JobTicket jobTicket) {
			JobTicket.ResponsibleParty responsibleParty =
				jobTicket.responsibleParty();
			// A tech can always update a ticket if they are one of the
			// techs notified by e-mail for the responsible party
			if (eoArrayContainsEo(responsibleParty.emailTechs(), tech)) {
				return true;
			}
			// A tech can always update a ticket if they are an admin
			if (tech.isAdmin()) {
				return true;
			}
			// A tech can also update a ticket if they are in the
			// cc list of the ticket
			if (userIsTicketCcRecipient(tech, jobTicket)) {
				return true;
			}
			boolean allowedToUpdate = true;
			// If the tech is limited to locations, the ticket's
			// location must be one of them.
			if (tech.locationGroupLimitBoolean()) {
				allowedToUpdate = eoArrayContainsEo(tech.locations(), jobTicket.location());
			}
			// If the tech is limited to department groups, the
			// ticket's department must be in one of them.
			if (allowedToUpdate && tech.departmentGroupLimitBoolean()) {
				Department department = jobTicket.department();
				allowedToUpdate = (department != null) &&
					eoArrayContainsEo(tech.departmentGroups(), department.departmentGroup());
			}
			// If the tech is limited to tech groups, the ticket's
			// tech group must be one of them, or the tech must be
			// its group manager.
			if (allowedToUpdate && tech.techGroupLimitBoolean()) {
				allowedToUpdate =
					eoArrayContainsEo(tech.techGroups(), jobTicket.techGroup()) ||
					MDSUtils.eoEqualsEo(tech, jobTicket.groupManager());
			}
			return allowedToUpdate;
		}
		
		private <T extends EOEnterpriseObject> boolean
			eoArrayContainsEo(NSArray<T> array, EOEnterpriseObject eo) {

			if (eo == null) {
				return false;
			}

			if (array == null) {
				return false;
			}

			return MDSUtils.eoArrayContainsEo(array, eo);
		}

		/** Indicates whether the client can update the ticket. **/
		private boolean clientAllowedToUpdateTicket (Client client, JobTicket jobTicket) {
			if (!client.isAuthenticated()) {
				return false;
			}

			if (client.allowedToUpdateAnyTicketBoolean())
			{
				return true;

			}
			if (MDSUtils.eoEqualsEo(jobTicket.clientReporter(), client))
			{
				return true;
			}
			// If the user is an admin contact they're OK.
			NSMutableArray<Client> adminContacts = EmailMessageDescriptorUtils.adminContactsGettingEmailForUpdatesOfTicket(jobTicket);
			if (MDSUtils.eoArrayContainsEo(adminContacts, client)) {
				return true;
			}
			if (userIsTicketCcRecipient(client, jobTicket))
			{
				return true;
			}
			
			return false;
		}

		/** True if a tech or client address is in the cc list of a ticket. **/
		protected boolean userIsTicketCcRecipient (HelpdeskUser user, JobTicket jobTicket) {
			// Check sent addresses to client
			if (EmailUtils.addressListContainsUser(jobTicket.ccAddressesForClient(),
					user,
					ec,
					aPreference)) {
				return true;
			}
			// Check sent addresses to tech(s)
			if (EmailUtils.addressListContainsUser(jobTicket.ccAddressesForTech(),
					user,
					ec,
					aPreference)) {
				return true;
			}
			// Check sent addresses to delivered bcc recipients.
			if (EmailUtils.addressListContainsUser(jobTicket.bccAddresses(),
					user,
					ec,
					aPreference)) {
				return true;
			}
			return false;
		}

		/** Indicates whether an address that is not a help desk user can update the ticket as a cc recipient. **/
		private boolean nonUserAddressCanUpdateTicket (String address, JobTicket jobTicket) {
			boolean ccUpdatesAllowed = new Integer(1).equals(aPreference.allowNonUserCcUpdates());
			return (ccUpdatesAllowed) && nonUserAddressIsTicketCcRecipient (address, jobTicket);
		}

		/** True if the address is in the cc or bcc lists of a ticket. **/
		public boolean nonUserAddressIsTicketCcRecipient (String address, JobTicket jobTicket) {
			if (address == null) {
				return false;
			}
			// Check sent addresses to client
			if (EmailUtils.addressListContainsAddressStr(jobTicket.ccAddressesForClient(),
					address)) {
				return true;
			}
			// Check sent addresses to tech(s)
			if (EmailUtils.addressListContainsAddressStr(jobTicket.ccAddressesForTech(),
					address)) {
				return true;
			}
			// Check sent addresses to delivered bcc recipients.
			if (EmailUtils.addressListContainsAddressStr(jobTicket.bccAddresses(),
					address)) {
				return true;
			}
			return false;
		}

		/** Creates a note in the ticket through noteCreator, sets the updated flags and the
		  * last-updated field, and adds the attachments if enabled. Saves changes to the EOEditingContext.
		**/
		private void _createEmaillUpdateForJobTicketAndTicketInfo (JobTicket aJobTicket, TicketInfo ticket, NoteCreator noteCreator) {
			aJobTicket.setUpdatedFlag(new Integer(1));
			aJobTicket.setUpdatedByTechFlag(new Integer(0));

			TicketNote newNote;
			int maxContentLength = MDSDatabaseUtils.widthOfAttributeInEntity("questionText", "JobTicket");
			String note;
			if (maxContentLength > 0 && ticket.content != null && ticket.content.length() >= maxContentLength) {
				note = MDSUtils.cutoffString(ticket.content, maxContentLength);
				aJobTicket.createHistoryEntry(ec, "Cropped note to " + maxContentLength + " characters", null);
			} else {
				note = ticket.content;
			}
			newNote = noteCreator.createNoteInTicket(note, aJobTicket);

			aJobTicket.setLastUpdated(new NSTimestamp(ticket.sentDate));
			ec.saveChanges();

			// Add the attachments to the ticket.
			if (aPreference.ticketAttachmentsBoolean()) {
				addAttachmentPartsWithTicketInfoToTicket (ticket.attachments, ticket, aJobTicket, newNote);
				ec.saveChanges();
			}
		}

		/** Sends an e-mail informing the sender that the update failed because the
		  * changes could not be saved.
		**/
		private void _sendEmailActionErrorMessage (JobTicket aJobTicket, TicketInfo ticket, Client aClient, NSValidation.ValidationException e) {
			NSDictionary<String, String> translationDict = aClient.translationDictionaryFromLastLogin();
			_sendEmailActionErrorMessage(aJobTicket, ticket, translationDict, e);
		}

		/** Sends an e-mail informing the sender that the update failed because the
		  * changes could not be saved.
		**/
		private void _sendEmailActionErrorMessage (JobTicket aJobTicket,
																							 TicketInfo ticket,
																							 NSDictionary<String, String> translationDict,
																							 NSValidation.ValidationException e) {
			String subject = translationDict.objectForKey("email.msg.errorProcessingEmailRequestSubject");
			String msg = translationDict.objectForKey("email.msg.validationError");
			msg = LocalizationUtils.replaceVar(msg, 1, aJobTicket.jobTicketId());
			msg = LocalizationUtils.replaceVar(msg, 2, ticket.toString());
			msg = LocalizationUtils.replaceVar(msg, 3, aJobTicket.preference().helpDeskContactInfo());
			msg = LocalizationUtils.replaceVar(msg, 4, MDSUtils.stackTraceForThrowable(e));
			_replyToTicketWithSubjectAndBody(ticket, subject, msg);
		}

		/** Adds the cc addresses of the message to the ticket and saves the changes.
		  * The <strong>aUser</strong> argument indicates which list is to be updated:
		  * the tech cc list for techs, otherwise the client cc list.
		**/
		private void _addCcAddressesToTicket (TicketInfo ticket, JobTicket aJobTicket, HelpdeskUser aUser) {
			if (ticket.ccAddresses == null || aJobTicket == null) {
				return;
			}
			try {
				if (aUser instanceof Tech) {
					String ccAddressStr = _addressStrByAddingCcAddressesToExistingAddressStr(ticket.ccAddresses, aJobTicket.ccAddressesForTech());
					if (!MDSUtils.isEmptyOrNullString(ccAddressStr)) {
						aJobTicket.setCcAddressesForTech(ccAddressStr);
						aJobTicket.setSendCarbonCopy(new Integer(1));
						ec.saveChanges();
					}
				} else {
					String ccAddressStr = _addressStrByAddingCcAddressesToExistingAddressStr(ticket.ccAddresses, aJobTicket.ccAddressesForClient());
					if (!MDSUtils.isEmptyOrNullString(ccAddressStr)) {
						aJobTicket.setCcAddressesForClient(ccAddressStr);
						aJobTicket.setSendToClientCcList(new Integer(1));
						ec.saveChanges();
					}
				}
			} catch (Exception e) {
				_logger.error("Error while attempting to add cc addresses: " + ticket.ccAddresses + " to ticket " + aJobTicket.jobTicketId(), e);
			}
		
		}

		/** General method to add addresses to an existing cc address list.
		  * Addresses can be objects of type javax.mail.internet.InternetAddress or can be
		  * strings.
		**/
		private String _addressStrByAddingCcAddressesToExistingAddressStr (
			NSArray ccAddresses, String ccAddressStr) {
			if (MDSUtils.isEmptyOrNullArray(ccAddresses)) {
				return ccAddressStr;
			} else {
				NSArray oldCcAddresses = 
					(NSArray)MDSUtils.parseEmailAddressesFromDelimitedString(ccAddressStr)
					.valueForKeyPath("toLowerCase");
				NSArray newCcAddresses;
				if (ccAddresses.objectAtIndex(0) instanceof javax.mail.internet.InternetAddress) {
					newCcAddresses = (NSArray)ccAddresses.valueForKeyPath("getAddress.toLowerCase");
				} else {
					newCcAddresses = (NSArray)ccAddresses.valueForKeyPath("toString.toLowerCase");
				}
				// Concatenate the lists using their standard addresses, but remove duplicates.
				NSArray combinedCcAddresses = MDSUtils.arrayByJoiningDistinctObjectsFromArrays(oldCcAddresses, newCcAddresses);
				return combinedCcAddresses.componentsJoinedByString(", ");
			}
		}

		/** Sets the client-update status on an open ticket, reopens a closed ticket if allowed,
		  * or notifies the sender that the ticket cannot be edited.
		**/
		private void _reopenJobTicketIfNeededAndAllowedAndNotifyUserOfProblems (JobTicket aJobTicket,
																																						TicketInfo ticket,
																																						Client aUser,
																																						String emailFromAddr,
																																						boolean clientUpdate) {
			if (!aJobTicket.isClosedOrCancelled() && !aJobTicket.statustype().promptForResolutionConfirmationBoolean()) {
				if (aPreference.clientUpdateStatusType() != null
						&& !aPreference.clientUpdateStatusType().equals(aJobTicket.statustype())) {
					if (aJobTicket.needsApproval()) {
						_logger.warn((aUser == null ? "User" : aUser.displayName()) + " updated ticket " + aJobTicket.jobTicketId() + ", but ticket status was not changed to " + aPreference.clientUpdateStatusType().statusTypeName() + " (the client-update status type) because the ticket is still pending approval.", new Exception("STACK TRACE"));
					} else {
						String note = "Status changed from " + aJobTicket.statustype().statusTypeName() + " to " + aPreference.clientUpdateStatusType().statusTypeName();
						if (aUser == null) {
							note += " due to update from cc recipient with email '" + emailFromAddr + "'";
						}
						aJobTicket.createHistoryEntry(ec, note, aUser);
						if (clientUpdate) {
							aJobTicket.setStatusTypeWithoutSettingFirstResponseDate(aPreference.clientUpdateStatusType());
						} else {
							aJobTicket.setStatusTypeAndFirstResponseDate(aPreference.clientUpdateStatusType());
						}
					}
				}
			} else if (!aJobTicket.canBeReopened() && !aJobTicket.statustype().promptForResolutionConfirmationBoolean()) {
				_logger.warn ("Could not add note to ticket " + aJobTicket.jobTicketId() + ". It is already of status type: " + aJobTicket.statustype().statusTypeName());
				NSDictionary<String, String> translationDict;
				if (aUser == null ) {
					translationDict = _getTranslationDictForTicket(aJobTicket);
				} else {
					translationDict = aUser.translationDictionaryFromLastLogin();
				}
				_handleUneditableTicket (aJobTicket, ticket, translationDict);
			} else {
				_logger.warn ("The status of ticket " + aJobTicket.jobTicketId() + " is " + aJobTicket.statustype().statusTypeName() + ".  Re-opening to add note . . .");
				String note = "Status changed from " + aJobTicket.statustype().statusTypeName() + " to " + aJobTicket.preference().ticketReopenStatus().statusTypeName();
				if (aUser == null) {
					note += " due to update from cc recipient with email '" + emailFromAddr + "'";
				}
				aJobTicket.createHistoryEntry(ec, note, aUser);
				if (clientUpdate) {
					aJobTicket.setStatusTypeWithoutSettingFirstResponseDate(aJobTicket.preference().ticketReopenStatus());
				} else {
					aJobTicket.setStatusTypeAndFirstResponseDate(aJobTicket.preference().ticketReopenStatus());
				}
				if (aUser != null) {
					aUser.setLastActivity(new NSTimestamp());
				}
				ec.saveChanges();
			}
		}
		
		private void _handleUneditableTicket (JobTicket aJobTicket, TicketInfo ticket, NSDictionary<String, String> translationDict) {
			String subject = translationDict.objectForKey("email.msg.errorProcessingEmailRequestSubject");
			String msg = translationDict.objectForKey("email.msg.couldNotAddNoteToTkt");
			msg = LocalizationUtils.replaceVar(msg, 1, aJobTicket.jobTicketId());
			msg = LocalizationUtils.replaceVar(msg, 2, aJobTicket.statustype().statusTypeName());
			msg = LocalizationUtils.replaceVar(msg, 3, ticket.toString());
			msg = LocalizationUtils.replaceVar(msg, 4, aJobTicket.preference().helpDeskContactInfo());
			_replyToTicketWithSubjectAndBody(ticket, subject, msg);
		}

		private void _deleteJobTicket (JobTicket aJobTicket, TicketInfo ticket, Tech aTech) throws WHDInvalidEmailRequestException {
			_verifyTechSubscriberId(aJobTicket, ticket, aTech);
			if (!aTech.ticketDeleteBoolean()) {
				_logger.warn("Tech " + aTech.fullName() + " attempted to delete ticket " + aJobTicket.jobTicketId() + " but does not have permission to delete tickets.");
				String subject = "ERROR: Unable to delete Ticket " + aJobTicket.jobTicketId();
				String body = "Your request to delete Ticket " + aJobTicket.jobTicketId() + " could not be completed because you do not have permission to delete tickets.";
				_replyToTicketWithSubjectAndBody(ticket, subject, body);
				throw new WHDInvalidEmailRequestException("Tech does not have permission to delete tickets.");
			}
			TicketModificationHandler ticketModificationHandler = new TicketModificationHandler(ec, aJobTicket, aTech);
			// Just use a dummy message because nobody is reading this.
			DialogMessage tempDialogMessage = new DialogMessage();
			try {
				ticketModificationHandler.deleteTicket(tempDialogMessage);
			} catch (TicketModificationHandler.NoTechTicketDeleteException ex) {
				// permission was checked above
			}
			try {
				if (new Integer(1).equals(aJobTicket.preference().emailDeleteConfirmation())) {
					EmailResults emailResults = EmailMessageController.sendMessagesForDescriptor(new DeleteToTechOnlyEmailMessageDescriptor(aJobTicket, aTech), smtpServer);
					EmailUtils.logEmailResults(emailResults);
				}
			} catch (Exception e) {
				_logger.error("Unable to send e-mail: " + e);
			}
		}

		public void _verifyTechSubscriberId (JobTicket aJobTicket, TicketInfo ticket, Tech aTech) throws WHDInvalidEmailRequestException {
			Number jobTicketId = aJobTicket.jobTicketId();
			if (aTech.subscriberId().intValue() != aJobTicket.subscriberId().intValue()) {
				_logger.error("ERROR: Tech does not match ticket subscriberId");
				String subject = "ERROR: Unable to update Ticket " + jobTicketId;
				String body = "Your request to update the status of Ticket " + jobTicketId
								 + " could not be completed because the ticket does not belong to your organization.";
				_replyToTicketWithSubjectAndBody(ticket, subject, body);
				throw new WHDInvalidEmailRequestException("Tech does not match ticket subscriberId");
			}
		}

		private class CouldNotUpdateStatusException extends Exception {
			public CouldNotUpdateStatusException() {
				super();
			}
		}
		private class TechAttemptToCloseWithoutPermissionException extends Exception {
			public TechAttemptToCloseWithoutPermissionException() {
				super();
			}
		}
		private void _updateStatusOfTicket (JobTicket aJobTicket, Tech aTech, TicketInfo ticket, String status, boolean clientUpdate) throws CouldNotUpdateStatusException, TechAttemptToCloseWithoutPermissionException {
			if (!MDSUtils.isEmptyOrNullString(status)) {
				aJobTicket.jobTicketId();
				StatusType st = null;
				try {
					NSMutableDictionary bindings = new NSMutableDictionary();
					bindings.setObjectForKey(aPreference.subscriberId(), "subscriberId");
					bindings.setObjectForKey(status, "statusTypeName");
					st = (StatusType)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec, "StatusType", "StatusTypeWithName", bindings);
				} catch (Exception e) {
					_logger.error("ERROR while searching database for status type '" + status + "': " + e);
					throw new CouldNotUpdateStatusException();
				}

				if (st != null) {
					// Check if the tech can close the ticket.
					if (st.isClosedStatusType()) {
						if (!new Integer(1).equals(aTech.ticketClose())) {
							throw new TechAttemptToCloseWithoutPermissionException();
						} else {
							aJobTicket.setCloseDate(new NSTimestamp(ticket.sentDate));
						}
					} else if (st.isCancelledStatusType()) {
						aJobTicket.setCloseDate(new NSTimestamp(ticket.sentDate));
					}
					_logger.info(" Updating status to " + st.statusTypeName());
					StatusType oldSt = aJobTicket.statustype();
					if (clientUpdate) {
						aJobTicket.setStatusTypeWithoutSettingFirstResponseDate(st);
					} else {
						aJobTicket.setStatusTypeAndFirstResponseDate(st);
					}
					aJobTicket.createHistoryEntry(ec, "Status changed from " + oldSt.statusTypeName()
						+ " to " + aJobTicket.statustype().statusTypeName(), aTech);
				}
			}
		}

		/** Returns the billing rate with the specified rate name, or null. */
		private BillingRate _billingRateForRateName (NSArray billingRateArray, String rateName) {
			BillingRate matchingBillingRate = null;
			if (billingRateArray != null && !MDSUtils.isEmptyOrNullString(rateName)) {
				Enumeration brEnum = billingRateArray.objectEnumerator();
				while (brEnum.hasMoreElements()) {
					BillingRate aBillingRate = (BillingRate) brEnum.nextElement();
					if (rateName.equalsIgnoreCase(aBillingRate.rateName())) {
						matchingBillingRate = aBillingRate;
						break;
					}
				}
			}
			return matchingBillingRate;
		}

		/** Returns the billing rate of the ticket's asset or location, or else the first known billing rate. */
		private BillingRate _defaultBillingRateForTicket (JobTicket aJobTicket) {
			BillingRate defaultBillingRate = null;
			Asset asset = aJobTicket.asset();
			if (asset != null) {
				defaultBillingRate = asset.billingRate();
			}
			if (defaultBillingRate == null) {
				Location location = aJobTicket.location();
				if (location != null) {
					defaultBillingRate = location.billingRate();
				}
			}
			if (defaultBillingRate == null
					 && !MDSUtils.isEmptyOrNullArray(_billingRateArray)) {
				defaultBillingRate = (BillingRate)_billingRateArray.objectAtIndex(0);
			}
			return defaultBillingRate;
		}

		/** Adds the minutes worked and the billing rate to the tech note and updates
		  * the note and ticket costs.
		  * This does <strong>not</strong> set the updated flag on the ticket.
		**/
		private void _addMinutesWorkedToNote (TechNote aTechNote, Tech currentTech,
		                                     String minutesWorkedStr, String billingRateStr) {
			if (MDSUtils.isEmptyOrNullString(minutesWorkedStr)) {
				_logger.info("No work minutes specified with note that was added to ticket " + aTechNote.jobticket().jobTicketId());
				return;
			}
			Integer minutesWorked = null;
			try {
				minutesWorked = new Integer(Integer.parseInt(minutesWorkedStr));
			} catch (NumberFormatException e) {
				_logger.warn("Unable to add work time to ticket " + aTechNote.jobticket().jobTicketId() + e);
				minutesWorked = null;
			}
			// Add the minutes worked if we have a valid number.
			if (minutesWorked != null && minutesWorked.intValue() > 0) {
				BillingRate billingRate;
				_logger.debug("WHDEmailTicketDaemon._addMinutesWorkedToNote: Attempting to find billing rate with name: " + billingRateStr);
				if (new Integer(1).equals(aPreference.billingEnabled())
					 && !MDSUtils.isEmptyOrNullString(billingRateStr)) {
					// Get the rate from the name specified in the update.
					billingRate = _billingRateForRateName(_billingRateArray, billingRateStr);
					if (billingRate == null) {
						_logger.warn("No Billing Rate found in database with name: '" + billingRateStr + "'.  Using default.");
						billingRate = _defaultBillingRateForTicket(aTechNote.jobticket());
						_logger.debug("  default billing rate: " + (billingRate == null ? "none" : billingRate.displayName()));
					}
				} else {
					_logger.debug("WHDEmailTicketDaemon._addMinutesWorkedToNote: No billing rate provided or billing pref is not enabled.");
					// Don't set a billing rate unless the billing rate pref is enabled.
					billingRate = null;
				}
				_logger.debug("WHDEmailTicketDaemon._addMinutesWorkedToNote(): adding " + minutesWorked + " minutes of work time to ticket " + aTechNote.jobticket().jobTicketId() + " at a rate of " + (billingRate == null ? "0.00" : billingRate.rateValue().toString()));
				aTechNote.setBillingMinutes(minutesWorked);
				aTechNote.setBillingRate(billingRate);
				aTechNote.updateNoteCost();
				aTechNote.jobticket().updateJobTimeValue();
				aTechNote.jobticket().updateJobCost();
			}
		}

		private class CouldNotReassignTechException extends Exception {
			String reasonForFailure;
			public CouldNotReassignTechException(String reasonForFailure) {
				this.reasonForFailure = reasonForFailure;
			}
		}

		private JobTicket.ResponsibleParty _assignTicketToTech(JobTicket aJobTicket,
		                                                Tech currentTech,
		                                                String techForAssignmentChangeStr)
			throws CouldNotReassignTechException {

			JobTicket.ResponsibleParty oldResponsibleParty = null;

			Tech techForAssignmentChange = null;
			if (!MDSUtils.isEmptyOrNullString(techForAssignmentChangeStr)) {
				try {
					techForAssignmentChange = _techForAddress(techForAssignmentChangeStr,
																										aJobTicket.subscriberId());
				} catch (Exception e) {
					String reasonForFailure = "E-mail address \""+techForAssignmentChangeStr+"\" could not be found in the tech database.";
					throw new CouldNotReassignTechException(reasonForFailure);
				}
			}

			// Handle reassignment request.  A tech without techReassign
			// permission may only assign the ticket to themselves.
			if ((techForAssignmentChange != null)
			    && !MDSUtils.eoEqualsEo(aJobTicket.clientTech(), techForAssignmentChange)) {
				if (!MDSUtils.eoEqualsEo(currentTech, techForAssignmentChange)
				    && new Integer(0).equals(currentTech.techReassign())) {
					throw new CouldNotReassignTechException("You may only reassign tickets to yourself.");
				} else {
					oldResponsibleParty = aJobTicket.responsibleParty();
					aJobTicket.setClientTech(techForAssignmentChange);
					JobTicket.ResponsibleParty newResponsibleParty =
						aJobTicket.responsibleParty();
					String oldResponsiblePartyName = oldResponsibleParty.name();
					String entryText =
						"Assigned to " +
						newResponsibleParty.name() +
						(oldResponsiblePartyName == null ? "" : " from " +
						 oldResponsiblePartyName);
					if (_logger.isDebugEnabled()) {
						_logger.debug("WHDEmailTicketDaemon._assignTicketToTech(): Changing assigned tech for ticket " + aJobTicket.jobTicketId() + "." + entryText);
					}
					aJobTicket.createHistoryEntry(ec, entryText, currentTech);
				}
			}
			return oldResponsibleParty;
		}

		public String unauthorizedUpdateMessage() {
			return DEFAULT_UNAUTHORIZED_UPDATE_MESSAGE;
		}

		public String unauthorizedStatusChangeMessage() {
			return DEFAULT_UNAUTHORIZED_STATUS_CHANGE_MESSAGE;
		}

		public String statusChangeMessageForTicketPendingApproval() {
			return DEFAULT_STATUS_CHANGE_MESSAGE_FOR_TICKET_PENDING_APPROVAL;
		}

		/** Creates a TechNote from a tech's e-mail and applies the requested changes.
		  * @param aJobTicket The ticket to update
		  * @param ticket - TicketInfo object that stores the details of the message
		  * @param aTech - the sender of the technician update
		  * @param status - the name of the status type to set the ticket to
		  * @param techForAssignmentChangeStr - The address of the technician
		  *        to be assigned to the ticket.
		  * @param minutesWorkedStr - The minutes worked on this ticket
		  * @param billingRateStr - The name of the billing rate
		  * @param hiddenNote - true if the note is to be flagged as hidden from the client
		**/
		private void _createTechUpdateForJobTicketAndTicketInfo (JobTicket aJobTicket, TicketInfo ticket, Tech aTech, String status, String techForAssignmentChangeStr, String minutesWorkedStr, String billingRateStr, boolean hiddenNote) throws WHDInvalidEmailRequestException {
			//
			// Check the tech's permission to edit the ticket
			//
			if (!techAllowedToUpdateTicket (aTech, aJobTicket)) {
				String logMsg = "Tech '" + aTech.displayNameLoginId() + "' is not authorized to update ticket " + aJobTicket.jobTicketId() + ".";
				String msg = TagReplacementUtils.replaceTag (unauthorizedUpdateMessage(), "ticket_id", String.valueOf(aJobTicket.jobTicketId()));
				_handleInvalidEmailNotification (ticket,
							 logMsg,
							 "ERROR: Unable to update Ticket " + aJobTicket.jobTicketId(),
							 _replaceTagsForTicket(msg, ticket, false, aPreference));
				throw new WHDInvalidEmailRequestException(logMsg);
			}

			//
			// Check the tech's permission to change the ticket status
			//
			if (!ticketHasSpecifiedStatus(aJobTicket, status)) {
				Tech techOnTicket = aJobTicket.clientTech();
				// Only the assigned tech, or a tech allowed to edit unassigned tickets,
				// may change the status
				if (MDSUtils.eoEqualsEo(aTech, techOnTicket)
				    || new Integer(1).equals(aTech.unassignedTicketEdit())) {

					// The status cannot change while the ticket awaits approval
					if (aJobTicket.needsApproval()) {
						String logMsg = "Tech '" + aTech.displayNameLoginId() + "' is cannot change the status of ticket " + aJobTicket.jobTicketId() + " because it is awaiting approval.";
						String msg = TagReplacementUtils.replaceTag (statusChangeMessageForTicketPendingApproval(), "ticket_id", String.valueOf(aJobTicket.jobTicketId()));
						_handleInvalidEmailNotification (ticket,
									 logMsg,
									 "ERROR: Unable to update Ticket " + aJobTicket.jobTicketId(),
									 _replaceTagsForTicket(msg, ticket, false, aPreference));
						throw new WHDInvalidEmailRequestException(logMsg);
					}
				} else {
					String logMsg = "Tech '" + aTech.displayNameLoginId() + "' is not authorized to change the status of ticket " + aJobTicket.jobTicketId() + ".";
					String msg = TagReplacementUtils.replaceTag (unauthorizedStatusChangeMessage(), "ticket_id", String.valueOf(aJobTicket.jobTicketId()));
					_handleInvalidEmailNotification (ticket,
								 logMsg,
								 "ERROR: Unable to update Ticket " + aJobTicket.jobTicketId(),
								 _replaceTagsForTicket(msg, ticket, false, aPreference));
					throw new WHDInvalidEmailRequestException(logMsg);
				}
			}

			_verifyTechSubscriberId(aJobTicket, ticket, aTech);

			boolean updateAndSaveSuccessful;
			JobTicket.ResponsibleParty oldResponsibleParty = null;
			try {
				_updateStatusOfTicket(aJobTicket, aTech, ticket, status, false);

				oldResponsibleParty =
					_assignTicketToTech(aJobTicket, aTech, techForAssignmentChangeStr);

				aJobTicket.setUpdatedFlag(new Integer(0));
				aJobTicket.setLastUpdated(new NSTimestamp());
				if (aJobTicket.firstResponseDate() == null) {
					aJobTicket.setAndLogFirstResponseDate(new NSTimestamp());
				}

				TechNote techNote = null;
				if (ticket.content != null && !"".equals(ticket.content.trim())) {
					int maxNoteLength = MDSDatabaseUtils.widthOfAttributeInEntity("noteText", "TechNote");
					String note;
					if (ticket.content.length() >= maxNoteLength) {
						note = MDSUtils.cutoffString(ticket.content, maxNoteLength);
						aJobTicket.createHistoryEntry(ec, "Cropped note to " + maxNoteLength + " characters", null);
					} else {
						note = ticket.content;
					}
					techNote = aJobTicket.createAndReturnTechNote(ec, note, new NSTimestamp(ticket.sentDate), aTech, hiddenNote);
					_addMinutesWorkedToNote(techNote, aTech, minutesWorkedStr, billingRateStr);
					if (!hiddenNote) {
						aJobTicket.setUpdatedByTechFlag(new Integer(1));
					}
					/* set children tickets (if any) to be updated and updated by tech if the parent ticket has been updated */
					if (!hiddenNote && aJobTicket.isProblem() && aJobTicket.childTickets().count() > 0) {
						NSArray<JobTicket> childTickets = aJobTicket.childTickets();
						for (JobTicket childTicket : childTickets)  {
							childTicket.setLastUpdated(new NSTimestamp());
							childTicket.setUpdatedByTechFlag(new Integer(1));
						}
					}
				}
				ec.saveChanges();

				// Add the attachments to the ticket.
				if (aPreference.ticketAttachmentsBoolean()) {
					addAttachmentPartsWithTicketInfoToTicket (ticket.attachments, ticket, aJobTicket, techNote);
					ec.saveChanges();
				}
				updateAndSaveSuccessful = true;
			} catch (NSValidation.ValidationException e) {
				_logger.error("ERROR while validating save of new tech note: " + e, e);
				String msg = "We're sorry, an error occurred while attempting to add your note to ticket #" + aJobTicket.jobTicketId() + ":\n\n";
				msg += aPreference.helpDeskContactInfoAppendage() + "\n\n";
				msg += MDSUtils.stackTraceForThrowable(e) + "\n\n";
				msg += "\n\n\n-------------------\n\n" + ticket.toString();
				_replyToTicketWithSubjectAndBody(ticket, "ERROR: Your support request could not be processed", msg);
				updateAndSaveSuccessful = false;

			} catch (CouldNotReassignTechException e) {
				// Update failed b/c the reassignment request was invalid.
				ec.revert();
				String subject = "ERROR: Unable to update Ticket " + aJobTicket.jobTicketId();
				String msg = "Your request to reassign Ticket " + aJobTicket.jobTicketId() +
						" could not be completed due to the following error:\n\n\t" + e.reasonForFailure +
						"\n\n-------------------\n\n" + ticket.toString();
				_replyToTicketWithSubjectAndBody(ticket, subject, msg);
				updateAndSaveSuccessful = false;

			} catch (CouldNotUpdateStatusException e) {
				// Update failed b/c the status update request was invalid.
				String subject = "ERROR: Unable to update Ticket " + aJobTicket.jobTicketId();
				String msg = "Your request to update the status of  Ticket " + aJobTicket.jobTicketId() +
						" could not" + " be completed because \"" + status + "\" is an unrecognized " +
						"status type.\n\n-------------------\n\n" + ticket.toString();
				_replyToTicketWithSubjectAndBody(ticket, subject, msg);
				updateAndSaveSuccessful = false;

			} catch (TechAttemptToCloseWithoutPermissionException e) {
				// Update failed b/c tech tried to close ticket wihout permission.
				String subject = "ERROR: Unable to update Ticket " + aJobTicket.jobTicketId();
				String msg = "Your request to close  Ticket " + aJobTicket.jobTicketId() + " could not" +
						" be completed because you do not have permission to close tickets." +
						"\n\n-------------------\n\n" + ticket.toString();
				_replyToTicketWithSubjectAndBody(ticket, subject, msg);
				updateAndSaveSuccessful = false;
			}

			if (updateAndSaveSuccessful) {

				// Immediately copy cc/bcc addresses.
				if (aPreference.immediatelyCopyNewEmailCcsBoolean()) {
					_addCcAddressesToTicket(ticket, aJobTicket, aTech);
				}

				EmailResults emailResults;
				JobTicket.ResponsibleParty newResponsibleParty = aJobTicket.responsibleParty();

				// The responsible party changed, so send the reassignment notification.
				if ((oldResponsibleParty != null)
				    && !oldResponsibleParty.equals(newResponsibleParty)) {

					ReassignedEmailMessageDescriptor descriptor =
						new ReassignedEmailMessageDescriptor(aJobTicket,
																								 aTech,
																								 oldResponsibleParty,
																								 aJobTicket.responsibleParty());

					emailResults =
						EmailMessageController
						.sendMessagesForDescriptor(descriptor,
						                           SmtpServer.smtpServerForProblemType(aJobTicket.problemtype()));

					EmailUtils.logEmailResults(emailResults);
				}
				
				/* send the update notification */
				try {
					String useSecondAddress = null;
					NSArray<Address> recipientsToShowButNotSendTo = aPreference.immediatelyCopyNewEmailCcsBoolean() ? null : ticket.ccAddresses;
					UpdateEmailMessageDescriptor descriptor = new TechUpdateEmailMessageDescriptor(aJobTicket, aTech, useSecondAddress, false, null, recipientsToShowButNotSendTo);
					descriptor.setHideUpdateFromClient(hiddenNote);
					descriptor.setIsRequestFromDaemon(true);
					emailResults = EmailMessageController.sendMessagesForDescriptor(descriptor, smtpServer);
					EmailUtils.logEmailResults(emailResults);
				} catch (Exception ex) {
					_logger.error("Unable to send email: ", ex);
				}
				
				// add cc addresses to ticket, so that if a new e-mail comes in from any of
				// previously copied recipients, the note doesn't become a cc note.
				if (!aPreference.immediatelyCopyNewEmailCcsBoolean()) {
					_addCcAddressesToTicket(ticket, aJobTicket, aTech);
				}
			}
		}

		private boolean ticketHasSpecifiedStatus (JobTicket aJobTicket, String status) {
			boolean hasSpecifiedStatus;
			if (status == null) {
				// This would occur if the e-mail does not seek to change the status of the ticket.
				hasSpecifiedStatus = true;
			} else {
				StatusType statustype = aJobTicket.statustype();
				if (statustype == null) {
					hasSpecifiedStatus = false;
				} else if (status.equalsIgnoreCase(statustype.statusTypeName())) {
					hasSpecifiedStatus = true;
				} else {
					hasSpecifiedStatus = false;
				}
			}
			return hasSpecifiedStatus;
		}

		//creates a JobTicket from the ticket info and notifies the client
		private void _createSupportRequest (TicketInfo ticket) {
			_logger.info("Handling support request . . .");

			JobTicket aJobTicket = null;
			try {
				aJobTicket = _createJobTicketFromTicketInfo(ticket);

				//set last activity of the client of the new ticket
				if (aJobTicket != null && aJobTicket.clientReporter() != null) {
					aJobTicket.clientReporter().setLastActivity(new NSTimestamp());
				}

				ec.saveChanges();

				if (aJobTicket != null && aPreference.immediatelyCopyNewEmailCcsBoolean()) {
					_addCcAddressesToTicket(ticket, aJobTicket, aJobTicket.clientReporter());
				}
				
				try {
					if (aJobTicket != null) {
						Client aClient = aJobTicket.clientReporter();
						String useSecondAddress = _useClientSecondaryAddress(aClient, ticket.fromAddr);
						NSArray<Address> recipientsToShowButNotSendTo = aPreference.immediatelyCopyNewEmailCcsBoolean() ? null : ticket.ccAddresses;
						EmailResults emailResults = EmailMessageController.sendMessagesForDescriptor(new ClientCreationEmailMessageDescriptor(aJobTicket, aClient, useSecondAddress, false, null, recipientsToShowButNotSendTo), smtpServer);
						EmailUtils.logEmailResults(emailResults);
					}
				} catch (Exception ex) {
					_logger.error("Unable to send email: ", ex);
				}
				
				// add cc addresses to ticket, so that if a new e-mail comes in from any of
				// previously copied recipients, the note doesn't become a cc note.
				if (aJobTicket != null && !aPreference.immediatelyCopyNewEmailCcsBoolean()) {
					_addCcAddressesToTicket(ticket, aJobTicket, aJobTicket.clientReporter());
				}
			} catch (Exception e) {
				_logger.error("Exception while attempting to create a ticket from e-mail: " + e, e);
				// revert the context;
				ec.revert();
				String msg = "We're sorry, an error occurred while attempting to process your support request:\n\n";
				msg += aPreference.helpDeskContactInfoAppendage();
				msg += "\n\n" + MDSUtils.stackTraceForThrowable(e);
				msg += "\n\n\n-------------------\n\n" + ticket.toString();
				_replyToTicketWithSubjectAndBody(ticket, "ERROR: Your support request could not be processed", msg);
			}
		}

		/** Fetches InvalidEmailReceipt for the e-mail address. Returns null if one isn't found. **/
		private InvalidEmailReceipt _fetchInvalidEmailReceiptForTicketInfo (EOEditingContext ec, TicketInfo ticket) {
			InvalidEmailReceipt receipt = null;
			try {
				NSArray array = EOUtilities.objectsMatchingKeyAndValue(ec,
				"InvalidEmailReceipt", "email", MDSUtils.cropStringToLength(ticket.fromAddr, 255));
				_logger.warn("Already sent reply to this address; ignoring the request.");
				if (array.count() > 0) {
					receipt = (InvalidEmailReceipt) array.objectAtIndex(0);
				}
			} catch (Exception e) {
				_logger.error("Error while attempting to fetch InvalidEmailReceipt for " + ticket.fromAddressString() + ": " + e, e);
			}
			return receipt;
		}

		/** Inserts a new InvalidEmailReceipt for the e-mail address, dated in the distant past. **/
		private InvalidEmailReceipt _insertInvalidEmailReceiptForTicketInfo (EOEditingContext ec, TicketInfo ticket) {
			InvalidEmailReceipt newReceipt = new InvalidEmailReceipt();
			ec.insertObject(newReceipt);
			newReceipt.setEmail(MDSUtils.cropStringToLength(ticket.fromAddr, 255));
			_updateReceiptWithTicketInfo(newReceipt, ticket);

			newReceipt.setDate(MDSDatabaseUtils.dbSafeDistantPast());
			return newReceipt;
		}

		/** Returns the corresponding receipt object for the email address of ticket. Creates a new record in the context if necessary. **/
		private InvalidEmailReceipt _invalidEmailReceiptForTicketInfo (EOEditingContext ec, TicketInfo ticket) {
			InvalidEmailReceipt receipt = _fetchInvalidEmailReceiptForTicketInfo(ec, ticket);
			if (receipt == null) {
				receipt = _insertInvalidEmailReceiptForTicketInfo(ec, ticket);
			}
			return receipt;
		}

		private boolean _isExpired (InvalidEmailReceipt receipt) {
			boolean isExpired = true;
			if (receipt != null && receipt.date() != null) {
				isExpired = receipt.date().timestampByAddingGregorianUnits(0, 0, 0, 0, 10, 0).before(new NSTimestamp()); //ten minutes
			}
			return isExpired;
		}

		private void _updateReceiptWithTicketInfo (InvalidEmailReceipt receipt, TicketInfo ticket) {
			receipt.setDate(new NSTimestamp());
			String subject = ticket.subject;
			if (subject.length() > 80) subject = subject.substring(0, 76) + "...";
			receipt.setSubject(subject);
			String content = ticket.content;
			if (content.length() > 1024) content = content.substring(0, 1020) + "...";
			receipt.setContent(content);
		}

		/** Emails notification to ticket.fromAddr at most once per 10 minutes.
		  * NOTE: This method saves changes to the EOEditingContext of receipt if necessary!
		**/
		private void _handleInvalidEmailNotification (TicketInfo ticket, String logMsg, String subject, String body) {
			_logger.warn(logMsg);
			InvalidEmailReceipt receipt = _invalidEmailReceiptForTicketInfo(ec, ticket);
			if (_isExpired(receipt)) {
				_logger.error(logMsg + " - notifying sender.");
				_replyToTicketWithSubjectAndBody(ticket, subject, body);
				_updateReceiptWithTicketInfo(receipt, ticket);
				_logger.info("\nAddress: " + receipt.email()
						 + "\nDate: " + receipt.date()
						 + "\nSubject: " + receipt.subject()
						 + "\nContent: " + receipt.content());
				receipt.editingContext().saveChanges();
			} else {
				_logger.warn("Already sent notification to this address within the past 10 minutes; ignoring the request.");
			}
		}

		/** Returns the message with the sender and original e-mail tags replaced. **/
		private String _replaceTagsForTicket (String msg, TicketInfo ticket, boolean formatForHtml, Preference preference) {
			MDSUtils.NameParser np = new MDSUtils.NameParser(ticket.fromName);
			msg = TagReplacementUtils.replaceUserTags(msg, np.firstName(), np.lastName(), ticket.fromAddr, ticket.fromAddr, null, formatForHtml, preference);
			msg = TagReplacementUtils.replaceTag(msg, "original_email_content", ticket.toString());
			return msg;
		}

		/** Notifies the sender that the e-mail address was not recognized. */
		private void _handleInvalidEmailAddress (TicketInfo ticket) {
			EmailTemplate template = EmailTemplateHelper.templateForSubscriberAndType(aPreference.subscriber(), EmailTemplate.Type.UNRECOGNIZED_EMAIL_TEMPLATE);
			String unrecognizedEmailMessage = MDSUtils.bbCodeFormattedMessage(_replaceTagsForTicket(template.templateText(), ticket, false, aPreference));
			_handleInvalidEmailNotification (ticket,
				"Email address not recognized: " +
				(ticket == null ? "[Null TicketInfo]" : ticket.fromAddressString()),
				template.subject(),
				unrecognizedEmailMessage);
		}

		private void _handleTicketRequestForDisabledClient (Client client, TicketInfo ticket) {
			// msg is the e-mail message to send, using the formatted message.
			EmailTemplate template =
				EmailTemplateHelper.templateLocalizedIfPossible(EmailTemplate.Type.DISABLED_ACCOUNT_TEMPLATE, aPreference.subscriber(), HelpdeskUserUtils.localeForUser(client));
			String msg = TagReplacementUtils.replaceTagsForUser(template.templateText(), client, false, aPreference);
			msg = _replaceTagsForTicket(msg, ticket, false, aPreference);
			msg = MDSUtils.bbCodeFormattedMessage(msg);
			_handleInvalidEmailNotification (ticket,
				"Client with e-mail address " + ticket.fromAddressString() + " is not allowed to create tickets.",
				template.subject(),
				msg);
		}

		/** Notifies a client without a valid support contract that the new ticket was not created. **/
		private void _handleNewTicketRequestForClientWithNoSupportContract (Client client, TicketInfo ticket) {
			String subject = "ERROR: Your support request could not be processed";
			String msg = messageForClientUpdatingOwnTicket();
			msg += "\n\n----------------\n\n" + ticket.content;
			_handleInvalidEmailNotification (ticket,
				"Client with e-mail address " + ticket.fromAddressString() + " is not allowed to create tickets due to an invalid support contract.",
				subject,
				msg);
		}

		/** Notifies the sender that the ticket cannot be updated because its client
		  * does not have a valid support contract.
		**/
		private void _handleTicketUpdateRequestForInvalidSupportContract (Client clientUpdater, JobTicket jobTicket, TicketInfo ticket) {
			String subject = "ERROR: Your support request could not be processed";
			String msg;
			if (clientUpdater != null && MDSUtils.eoEqualsEo(clientUpdater, jobTicket.clientReporter())) { // Owner of ticket is updating his own ticket.
				msg = messageForClientUpdatingOwnTicket();
			} else {
				msg = msgForClientUpdatingOthersTicket(jobTicket);
			}
			msg += "\n\n----------------\n\n" + ticket.content;
			_handleInvalidEmailNotification (ticket,
				"Ticket " + jobTicket.jobTicketId() + " cannot be updated due to linked client not having a valid support contract on file.",
				subject,
				msg);
		}

		/** Returns the message sent to a client without an active support license
		  * who creates or updates their own ticket.
		**/
		private String messageForClientUpdatingOwnTicket () {
			String msg = "An active support license is required to submit tickets (Web Help Desk Free Edition is not eligible for support).";
			msg += "\n\nPlease log on to the Web Help Desk Support application at http://support.example and enter your support key.";
			msg += "\n\nIf you are using Web Help Desk 10.0.17 or higher, you can find your support key at Setup > General > License, or you may also use your license name and key to generate your support key from the support application.";
			return msg;
		}

		/** Returns the message sent in the reply e-mail ticket if the client is updating
		  * another client's ticket and the other client does not have an active support license.
		**/
		private String msgForClientUpdatingOthersTicket (JobTicket jobTicket) {
			String msg = "An active support license is required to submit tickets (Web Help Desk Free Edition is not eligible for support).";
			msg += "\n\nThe client linked to ticket " + jobTicket.jobTicketId() + " does not have a valid support contract on file and"
						+ " will need to log on to the Web Help Desk Support application at http://support.example"
						+ " to update the support key before the ticket can be updated.";
			return msg;
		}

		/** Sends an e-mail with the subject and body to the sender of the message. */
		private void _replyToTicketWithSubjectAndBody (TicketInfo ticket, String subject, String body) {
			try {
				_logger.info("Sending reply to " + ticket.fromAddr + ":\nSubject: " + subject + "\n" + body);
				EmailMessageController.composeGenericEmail(helpdeskEmailAddress, smtpServer.friendlyName(),
					new NSArray<String>(new String[] { ticket.fromAddr }), null, null, subject, body,
					aPreference.charset(), smtpServer);
			} catch (Exception ex) {
				_logger.error("Unable to send " + ticket.fromAddr + " the following message: \n" + "Subject: " + subject + "\n" + body);
				_logger.info(ex.toString());
			}
		}

		/** Creates a new ticket from the e-mail, locating or creating the client for the sender.
		  * Returns null if the sender is not allowed to create tickets.
		**/
		private JobTicket _createJobTicketFromTicketInfo (TicketInfo ticket) throws WHDInvalidEmailRequestException {
			_logger.info("Adding ticket to database...");

			int subscriberId = -1;
			Client aClient = null;
			JobTicket aJobTicket = null;
			boolean errorNullSubscriberForPreference = false;
			boolean clientIsNew = false;

			Subscriber subscriber = aPreference.subscriber();
			if (subscriber == null || subscriber.id() == null) {
				_logger.error(
					"WHDEmailTicketDaemon._createJobTicketFromTicketInfo(): Invalid subscriber relationship for preference object of '"
					+ aPreference.whdLicenseName() + "'; unable to locate sender "
					+ ticket.fromAddressString() + ". Creating ticket with no client. "
					+ "This will be noted in the ticket history. Ticket subscriber will be null.");
				if (subscriber == null) {
					_logger.error("aPreference.subscriber() = null");
				} else {
					_logger.error("aPreference.subscriber().id() = " + subscriber.id());
				}
				errorNullSubscriberForPreference = true;
			} else {
				try {
					aClient = ClientLocator.locateClientWithEmail(ec, aPreference, ticket.fromAddr);

					if (aClient == null) {
						// Add to the client list if the client didn't already exist
						ClientLocator.InitValues initValues =
							new ClientLocator.InitValues(ticket.fromAddr, ticket.fromName);
						aClient = ClientLocator.createClientFromInitValues(ec, aPreference,
						                                                   initValues, true);

						clientIsNew = true;
					}
				} catch (ClientLocator.ClientLocatorException e) {
						_logger.warn("Could not locate or create client with email '" +
							ticket.fromAddr + "' due to the following error: " + e, e);
						_handleInvalidEmailAddress (ticket);
						return null;
					}
			} 

			if (aClient != null) {
				if (!aClient.createEmailTickets()) {
					_logger.warn("Client '" + aClient.displayNameLoginId() +	"' is not allowed to create tickets via e-mail -- handling invalid request");
					_handleTicketRequestForDisabledClient(aClient, ticket);
					return null;
				}
				// an existing client must have validated their e-mail address
				else if(!clientIsNew && !aClient.isAuthenticated())
				{
				_logger.error("Client '" + aClient.displayNameLoginId() + "' is not allowed to create tickets because the email address associated with the client has not yet been validated (the client hasn't clicked the validation link from the original email) -- handling invalid request");
					// use the disabled account template
					_handleTicketRequestForDisabledClient(aClient, ticket);
					return null;
				}
				else if (AppProperties.isSupportApp()
				  && !aClient.hasActiveSupportContract()) 
				{
				_logger.error("Client '" + aClient.displayNameLoginId() + "' is not allowed to create tickets because they do not have an active suport contract on file -- handling invalid request");
					_handleNewTicketRequestForClientWithNoSupportContract(aClient, ticket);
					return null;
				}
			}

			aJobTicket = new JobTicket();
			ec.insertObject(aJobTicket);
			aJobTicket.setResetFlag(null);
			aJobTicket.setUpdatedFlag(new Integer(1)); 
			aJobTicket.setUserLoggedBy(null);
			aJobTicket.setStatusTypeId(aPreference.statusTypeOpen().statusTypeId());
			aJobTicket.setStatusTypeWithoutSettingFirstResponseDate(aPreference.statusTypeOpen());
			NSTimestamp sentDate = ticket.sentDate == null ? new NSTimestamp() : new NSTimestamp(ticket.sentDate);
			aJobTicket.setReportDate(sentDate);
			aJobTicket.setMailPref(new Integer(2));
			aJobTicket.setPriorityTypeId(aPreference.defaultPriority().priorityTypeId());
			aJobTicket.setSubscriber(aPreference.subscriber());
			aJobTicket.setDeleted(new Integer(0));
			aJobTicket.setClientReporter(aClient);
			aJobTicket.setProblemtype(aProblemType);
			aJobTicket.setSubject(ticket.subject);
			aJobTicket.setQuestionText(ticket.content);			
			
			//add attachment parts
			addAttachmentPartsWithTicketInfoToTicket (ticket.attachments, ticket, aJobTicket, null);
			if (aClient != null && aClient instanceof Client) {
			aJobTicket.setLocation(aClient.location());
			if (aClient.room() != null) {
					aJobTicket.setRoom(aClient.room().roomName());
				}
				aJobTicket.setDepartment(aClient.department());
			} else {
				aJobTicket.setLocation(null);
			}
			aJobTicket.setLastReminderDate(new NSTimestamp());

			if (aJobTicket.clientReporter() != null) {
				aJobTicket.clientReporter().setLastActivity(new NSTimestamp());
			}
			
			aJobTicket.updateWithDefaultPriorityType();

			if (errorNullSubscriberForPreference) {
				aJobTicket.createHistoryEntry(ec, "An internal error occurred while attempting to locate sender " + ticket.fromAddressString() + " in the help desk database. Please report this at http://support.example.", null);
			}

			TicketModificationHandler ticketModificationHandler = new TicketModificationHandler(ec, aJobTicket, null);
			try {
				ticketModificationHandler.performPreSaveTicketUpdating(null, new DialogMessage(), true);
			} catch (TicketModificationHandler.IllegalTicketChangeException e) {
				_logger.error("WHDEmailTicketDaemon._createJobTicketFromTicketInfo(): " + e, e);
			}

			ec.saveChanges();
			// notify the devices of the techs responsible for the new ticket
			for (Tech aTech : aJobTicket.responsibleParty().emailTechs()) {
				APNDeviceManager.sharedManager().sendNewTicketNotificationForUser(aTech, aJobTicket, null);
			}
			return aJobTicket;
		}

		/** Returns the filename of the part, or else the data source name or the description
		  * (or "Attachment") followed by the content type.
		 **/
		private String _filenameForPart (Part p) {
			String filename = null;
			try {
				filename = p.getFileName();
				try {
					filename = MimeUtility.decodeWord(filename);
				} catch (Exception ignored) {
				}
			} catch (Exception ignored) {	}
			if (MDSUtils.isEmptyOrNullString(filename)) { // get name from datasource
				try {
					DataSource ds = p.getDataHandler().getDataSource();
					if (ds != null) {
						filename = ds.getName();
					}
				} catch (Exception ignored) {	}
				if (MDSUtils.isEmptyOrNullString(filename)) { // get name from the description, and add the content type below.
					try {
						filename = p.getDescription();
					} catch (Exception ignored) {	}
					if (MDSUtils.isEmptyOrNullString(filename)) {
						filename = "Attachment";
					}
					try {
						String contentType = p.getContentType();
						if (!MDSUtils.isEmptyOrNullString(contentType)) {
							filename = filename + " (" + contentType + ")";
						}
					} catch (Exception ignored) {	}
				}
			}
			return filename;
		}
		
		/** Adds the attachments to the ticket and/or noteToAddAttachmentsTo.
		 * The content-type and filename are taken from the attachment argument elements.
		 * Attachments that are too large or whose names match the attachment filter are skipped
		 * and noted in the ticket history.
		 */
		private void addAttachmentPartsWithTicketInfoToTicket(NSArray<Part> attachments, //List of Mime attachements
		                                      TicketInfo ticketInfo, //the info from the message
				                                  JobTicket aTicket,
				                                  TicketNote noteToAddAttachmentsTo)
		{
			if (attachments == null) {
				return;
			}
			NSArray<String> filteredAttachments = new NSMutableArray();//keep track of removed attachments
			Enumeration<Part> objectEnum = attachments.objectEnumerator();
			while (objectEnum.hasMoreElements()) {
				Part p = objectEnum.nextElement();

				DataSource ds = null;
				try {
					ds = p.getDataHandler().getDataSource();
				} catch (Exception e) {
					_logger.error("Error while attempting to get DataSource object for attachment: " + e, e);
				}
				if (ds == null) {
					try {
						_logger.warn("Unable to get DataSource for attachment '" + p.getFileName() + "' (content-type = '" + p.getContentType() + "'). Skipping...");
					} catch (MessagingException e) {
						_logger.warn("Unable to get DataSource for attachment. When attempting to get filename and content type for error message, got " + e, e);
					}
					continue;
				}

				try {
					//check the file's size, first via metadata and then by reading the stream
					long maxAttachmentSize = aTicket.preference().maxAttachmentSize().longValue() * 1048576L; //multiple of megs
					int conservativeEstimate = getFilesizeEstimate(p);
					if (conservativeEstimate > maxAttachmentSize) {
						handleLargeAttachment(p, conservativeEstimate, aTicket);
						continue;
					}
					InputStream is = ds.getInputStream();
					if (is == null) {
						try {
							_logger.warn("Unable to get input stream from DataSource for attachment '" + p.getFileName() + "' (content-type = '" + p.getContentType() + "'). Skipping...");
						} catch (MessagingException e) {
							_logger.warn("Unable to get input stream from DataSource for attachment. When attempting to get filename and content type for error message, got " + e, e);
						}
					}
					if (is != null) {
						try {
						//check the name against the attachment filter
						String filename = _filenameForPart(p);
						if(_isFilteredAttachmentName(filename))
						{
							filteredAttachments.add(filename);
							continue;
						}
						_logger.debug("addAttachmentPartsToTicket: filename = '" + filename + "' content-type = '" + ds.getContentType() + "'");
						TicketAttachment aTicketAttachment = new TicketAttachment();
						aTicket.editingContext().insertObject(aTicketAttachment);
						aTicketAttachment.setFileName(filename);
						// use the content type of the part rather than the one of the data source
						try
						{	String contentType = p.getContentType();
							aTicketAttachment.setContentType(contentType);
						}
						catch(MessagingException ignored){
							_logger.debug("WHDEmailTicketDaemon.addAttachmentPartsWithTicketInfoToTicket(): Exception while attempting to get content type for attachment '" + filename + "': " + ignored, ignored);
						}

						NSData fileData = new NSData(is, is.available());
						int actualAttachmentSize = fileData.length();
						if (actualAttachmentSize > maxAttachmentSize) {
							handleLargeAttachment(p, fileData.length(), aTicket);
							aTicket.editingContext().deleteObject(aTicketAttachment);
							continue;
						}
						aTicketAttachment.setFileData(fileData);
						aTicketAttachment.setJobticket(aTicket);
						aTicketAttachment.setUploadDate(new NSTimestamp());
						aTicket.addToTicketAttachments(aTicketAttachment);
						if (noteToAddAttachmentsTo != null) {
							noteToAddAttachmentsTo.addToTicketAttachments(aTicketAttachment);
							if (noteToAddAttachmentsTo instanceof TechNote) {
								aTicketAttachment.setTechNote((TechNote) noteToAddAttachmentsTo);
							} else if (noteToAddAttachmentsTo instanceof ClientNote) {
								aTicketAttachment.setClientNote((ClientNote) noteToAddAttachmentsTo);
							} else {
								_logger.warn("Unknown TicketNote type: " + noteToAddAttachmentsTo.getClass().getName() + ". Cannot add ticket attachment to it.");
							}
						}
						} finally {
							is.close();
						}
					}
				} catch (IOException e) {
					_logger.error(e, e);
				}
			}
			
			//display removed attachments
			if(filteredAttachments.count()>0)
			{	String historyEntryStr = "Removed attachments: "+MDSUtils.arrayToPrettyCommaSeparatedList(filteredAttachments);
				aTicket.createHistoryEntry(ec, historyEntryStr, null);
			}
		}

		//estimates the decoded size of the part from its encoded size
		private int getFilesizeEstimate(Part p) {
			int estimatedSize;
			try {
				estimatedSize = p.getSize();
			} catch (MessagingException e1) {
				estimatedSize = -1;
			}
			return (int)(0.7 * estimatedSize);
		}

		//notes in the ticket history that an attachment exceeded the maximum size
		private void handleLargeAttachment(Part attachment, int size, JobTicket jobTicket) {
			String fileName = _filenameForPart(attachment) + " (" + MDSUtils.fileSizeStr(size,2) + ")";
			String historyEntry = "Attachment '" + fileName 
				+ "' rejected because it exceeded the size limit of " 
				+ jobTicket.preference().maxAttachmentSize() + " MB.";
			jobTicket.createHistoryEntry(ec, historyEntry, null);
		}

		/** Returns attachments in a Part. **/
		private NSArray<Part> attachmentPartsInPart (Part p) {
			NSMutableArray<Part> attachments = new NSMutableArray();
			try {
				if ("attachment".equalsIgnoreCase(p.getDisposition()) && !p.isMimeType("multipart/appledouble")) {
					attachments.addObject(p);
				} else if (p.isMimeType("multipart/alternative")) {
					Multipart mp = (Multipart) p.getContent();
					int iCount = mp.getCount();
					for (int i = 0; i < iCount; i++) {
						attachments.addObjectsFromArray(attachmentPartsInPart(mp.getBodyPart(i)));
					}
				} else if (p.isMimeType("multipart/appledouble")) {
					// The data is in the second part (index 1).
					Multipart mp = (Multipart) p.getContent();
					attachments.addObjectsFromArray(attachmentPartsInPart(mp.getBodyPart(1)));
				} else if (p.isMimeType("multipart/*")) {
					Multipart mp = (Multipart) p.getContent();
					int iCount = mp.getCount();
					for (int i = 0; i < iCount; i++) {
						attachments.addObjectsFromArray(attachmentPartsInPart(mp.getBodyPart(i)));
					}
				} else if (p.isMimeType("message/rfc822")) {
					attachments.addObjectsFromArray(attachmentPartsInPart((Part)p.getContent()));
				} else if (p.isMimeType("text/plain") || p.isMimeType("text/html") || p.isMimeType("text/enriched")) {
					// Fall through (ignore these parts).
				} else {
					attachments.addObject(p);
				}
			} catch (MessagingException e) {
				_logger.error(e, e);
			} catch (IOException e) {
				_logger.error(e, e);
			}
			return attachments;
		}

		/** Returns the trimmed text content of the Part. An IMAPInputStream content
		  * is read into a String.
		**/
		private String _getStringContentFromPart (Part p) throws IOException, MessagingException {
			String content = "";
			Object rawContent = p.getContent();
			_logger.debug("  rawContent (" + rawContent.getClass().getName() + ") = " + rawContent);
			if (rawContent != null) {
				if (rawContent instanceof IMAPInputStream) {
					InputStream is = (InputStream) rawContent;
					content = new String(new NSData(is, is.available()).bytes());
				} else if (rawContent instanceof String) {
					content = (String) rawContent;
				} else {
					content = rawContent.toString();
				}
			}
			return content.trim();
		}

		/** Returns the text content of a Part, with links or placeholders for attachments. **/
		private String messageContentString (Part p, boolean attachmentsWillBeDownloaded) {
			String content = "";
			try {
				if ("attachment".equalsIgnoreCase(p.getDisposition())) {
					String fileName = _filenameForPart(p);
					_logger.debug("messageContentString(): filename = '" + fileName + "' content-type = '" + p.getContentType() + "'");
					if (attachmentsWillBeDownloaded) {
						content += EmailUtils.createInlineAttachmentLinkForFileName(fileName);
					}
				} else if (p.isMimeType("text/plain")) {
					content += _getStringContentFromPart(p);
				} else if (p.isMimeType("text/enriched")) {
					content += MDSUtils.stripEnrichedTextTags(_getStringContentFromPart(p)).trim();
				} else if (p.isMimeType("text/html")) {
					content += MDSUtils.stripHtmlTags(_getStringContentFromPart(p)).trim();
				} else if (p.isMimeType("text/*")) {
					content += _getStringContentFromPart(p);
				} else if (p.isMimeType("multipart/alternative")) {
					// only use the first part of the alternatives
					Multipart mp = (Multipart) p.getContent();
					content += messageContentString(mp.getBodyPart(0), attachmentsWillBeDownloaded);
				} else if (p.isMimeType("multipart/*")) {
					Multipart mp = (Multipart) p.getContent();
					int iCount = mp.getCount();
					for (int i = 0; i < iCount; i++) {
						if (i > 0) content +=  '\n';
						content += messageContentString(mp.getBodyPart(i), attachmentsWillBeDownloaded);
					}
				} else if (p.isMimeType("message/rfc822")) {
					content += messageContentString((Part)p.getContent(), attachmentsWillBeDownloaded);
				} else {
					String fileName = _filenameForPart(p);
					_logger.debug("messageContentString(): filename = '" + fileName + "' content-type = '" + p.getContentType() + "'");
					if (attachmentsWillBeDownloaded) {
						content += EmailUtils.createInlineAttachmentLinkForFileName(fileName);
					} else {
						content += "<" + fileName + ">";
					}
				}
			} catch (MessagingException e) {
				content += "<Error processing message>";
				_logger.error(e, e);
			} catch (IOException e) {
				content += "<Error processing message>";
				_logger.error(e, e);
			}
			return content;
		}

	}//WHDEmailAccountReader

	protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.emailticket");
	protected static final int DEFAULT_INTERVAL = 60;
	protected static final int MIN_INTERVAL = 15;
	protected static final int MINIMUM_INVALID_EMAIL_RECEIPT_INTERVAL = 10; //minutes
	private boolean _useTimeoutCounters = true;
	
	private static Timer timer = null;
	private static boolean _firstTimeStarting = true;

	public static volatile int activityCounter = 0;

	private static Pattern _wroteLinePattern = Pattern.compile("(.*?)(?:^|[\\n\\r])\\S+[^\\n\\r]*?[ \\t]+wrote:[ \\t]*(?:$|[\\n\\r]).*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);
	private static Pattern _textFollowedByEmptyQuotedLinesPattern = Pattern.compile("(?s)^(.*?)(?:(?:(?:^|[\\r\\n])>?[ \\t]*(?=[\\r\\n]|$))*)$");
	private static Pattern _emptyQuotedLinesFollowedByTextPattern = Pattern.compile("(?s)^[\\r\\n]?(?:>?[ \\t]*(?:(?:[\\r\\n]|$)))*(.*)$");
	
	// Billing rates used for lookups when a tech sends an update via e-mail.
	private NSArray _billingRateArray;
	
	public WHDEmailTicketDaemon () {
		super("EmailDaemon");
		
		//log the settings
		if (_firstTimeStarting) {
			_firstTimeStarting = false;
			_logger.info("Email check interval is " + interval() + " seconds. (Set using -D"
			  + "WHDEmailCheckInterval" + "=<seconds>)");
			if (_useTimeoutCounters) {
			  _logger.info("Using timeout counters for invalid addresses. (Set using -DWHDtimeouts=true)");
			}
		}
	}//WHDEmailTicketDaemon

	public static int interval () {
		int interval = DEFAULT_INTERVAL;
		String intervalStr = AppProperties.getProperty("WHDEmailCheckInterval");
		if (intervalStr != null) interval = Integer.parseInt(intervalStr);
		if (interval < MIN_INTERVAL) interval = MIN_INTERVAL;
		return interval;
	}

	public boolean cancel () {
		_logger.info("Email Ticket Daemon timer has been canceled.");

		return super.cancel();
	}
	
	public void startDaemonTask(EOEditingContext ec) {
		activityCounter = ++activityCounter == Integer.MAX_VALUE ? 0 : activityCounter; //rolls over to 0

		try {
			DaemonMonitor.monitor().performDaemonSingletonCheck();
			
			// Clear any earlier multiple-daemons message.
			MessageCreator.clearMessageOfType(ec, null,
			                                  Message.TYPE_MULTIPLE_DAEMONS_DETECTED);
			ec.saveChanges();

			retrieveNewTickets(ec);
		} catch (DaemonMonitor.MultipleDaemonsException ex) {
			MessageCreator.enableAdminMessageOfType(ec, null, ex.getMessage(), Message.TYPE_MULTIPLE_DAEMONS_DETECTED);
			ec.saveChanges();
		}

	}//startDaemonTask

	boolean didShowErrorMessage = false;

	public synchronized void retrieveNewTickets (EOEditingContext ec) {
		NSArray<EmailAccount> emailAccounts = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, EmailAccount.class, "EnabledAccountsForSubscriberRange", addBindingsForSubscriberRange(null));

		if (!AppProperties.isHosted()) {
			_billingRateArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "BillingRate", "BillingRates", null);
		}

		// loop through each enabled e-mail account
		for (EmailAccount aEmailAccount : emailAccounts) {
			try {
				// get the billing rates for the current subscriber
				if(AppProperties.isHosted()) {
					NSDictionary<String, Number> billingRateBindings = new NSDictionary<String, Number>(aEmailAccount.subscriber().id(), "subscriberId");
					_billingRateArray = (NSArray<BillingRate>)MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec,
			                              "BillingRate",
			                              "BillingRates",
			                              billingRateBindings);
				}
				
				if (MDSUtils.isEmptyOrNullString(aEmailAccount.emailHost())
						|| MDSUtils.isEmptyOrNullString(aEmailAccount.userName())) {
					_logger.warn("E-mail tickets for account '" + aEmailAccount.mailTicketsEmail() + "' ("
					  + aEmailAccount.subscriber().preference().whdLicenseName()
					  + ") are enabled but account is unspecified.");
				} else {
					WHDEmailAccountReader reader=null;
				    try {
					    //create a reader for the account
					    reader = new WHDEmailAccountReader(aEmailAccount, interval());
					    //perform a check
					    reader.checkInbox();
					} finally {
						try {
						  if (reader!=null && reader.store!=null) {
						    	reader.store.close();
						    }
				  		} catch(Throwable t) {
							_logger.error(t);
				  		}
				    }
				}
			} catch (Throwable t) {
				_logger.error("An error occurred while checking email for " + aEmailAccount.mailTicketsEmail() + ": " + t, t);
			}
		}
	}

	private interface NoteCreator {
		public TicketNote createNoteInTicket(String note, JobTicket jobTicket);
	}
	
	private static Pattern _actionRequestPattern;
	private Pattern _actionRequestPattern () {
		if (_actionRequestPattern == null) {
			String subjectTicketLabel = EmailMessageDescriptorUtils.allLanguageSubjectTicketLabels().componentsJoinedByString("|");
			String patternStr = "(?i)(?u)\\s*(?:" + subjectTicketLabel + ")[\\=\\:](\\d+?)[\\+\\&\\s]\\s*?Action[\\=\\:](\\S+?)([\\+\\&\\s]\\s*?Hidden[\\=\\:](.*?))?([\\+\\&\\s]\\s*?Status[\\=\\:](.*?))?([\\+\\&\\s]\\s*?EmailClient[\\=\\:](.*?))?([\\+\\&\\s]\\s*?Reassign[\\=\\:](.*?))?([\\+\\&\\s]\\s*?MinutesWorked[\\=\\:](.*?))?([\\+\\&\\s]\\s*?BillingRate[\\=\\:](.*?))?([\\+\\&\\s]\\s*?" + "VisibleToRequester" + "[\\=\\:](.*?))?([\\+\\&\\s]\\s*?" + "VoteID" + "[\\=\\:](.*?))?\\s*$";
			_logger.debug("WHDEmailTicketDaemon._actionRequestPattern(): pattern = " + patternStr);
			_actionRequestPattern = Pattern.compile(patternStr);
		}
		return _actionRequestPattern;
	}
	
	private static Pattern _ticketUpdateOnlyPattern;
	private Pattern _ticketUpdateOnlyPattern () {
		if (_ticketUpdateOnlyPattern == null) {
			String subjectTicketLabel = EmailMessageDescriptorUtils.allLanguageSubjectTicketLabels().componentsJoinedByString("|");
			String subjectTicketShortLabel = EmailMessageDescriptorUtils.allLanguageSubjectTicketShortLabels().componentsJoinedByString("|");
			// group 1 captures the ticket number following any of the ticket labels
			String patternStr = "(?i)(?u).*?(?:" + subjectTicketLabel + "|" + subjectTicketShortLabel + ")[\\=\\:\\s](\\d+).*";
			_logger.debug("WHDEmailTicketDaemon._ticketUpdateOnlyPattern(): pattern = " + patternStr);
			_ticketUpdateOnlyPattern = Pattern.compile(patternStr);
		}
		return _ticketUpdateOnlyPattern;
	}
}
