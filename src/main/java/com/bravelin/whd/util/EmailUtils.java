package com.bravelin.whd.util;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.bravelin.util.CollectionUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.Predicates;
import com.bravelin.util.TemporaryEditingContext;
import com.bravelin.util.ThreadTimer;
import com.bravelin.util.TypeEntitySubscriberActionKey;
import com.bravelin.util.exchange.ExchangeStore;
import com.bravelin.util.exchange.SessionProxy;
import com.bravelin.util.exchange.ews.EwsSessionProxy;
import com.bravelin.util.exchange.ews.EwsUtils;
import com.bravelin.util.license.ActionKey;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Attachment;
import com.bravelin.whd.Client;
import com.bravelin.whd.EmailAccount;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.SmtpServer;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.Tech;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.ParseException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**	have a central control point for email properties in this one place. */
public class EmailUtils
{
	/**	the logger for this class. */
	protected static final Logger _logger = LoggerUtils.getLogger(EmailUtils.class);

	/** 
	 * Returns a message indicating why the specified account failed validation.
	 * Will return <code>null</code> if and only if the validation of the account
	 * succeeded. Note that it is possible for the account to be considered valid
	 * and have a message returned indicating that something is wrong (e.g., that
	 * the inbox of a new email account is not empty).
	 * 
	 * @param emailAccount The account to validate.
	 * @return An error message if account validation failed, null if the account is valid.
	 */
	public static String messageForAccountValidationFailure(EmailAccount emailAccount) {
		String msg = null;
		try {
			if (!emailAccount.settingsAreConfirmed()) {
				// If the e-mail account settings have not yet been confirmed,
				// reset the confirmation state before validating.
				emailAccount.setConfirmationNeededToEnable(new Integer(0));
				emailAccount.setConfirmedAccountSettings("");
			}
			validateAccountSettings(emailAccount);	// Throws if invalid.
		}
		catch (AuthenticationFailedException e) {

			_logger.debug("Authentication failed: " + e, e);
			msg = "Authentication failed.";

		} catch (InboxNotEmptyException e) {

			// The account is valid, but its inbox is not empty; the existing
			// messages would be processed, so the settings need to be confirmed.

			_logger.warn("Inbox for account is not empty. Found " + e.messageCount + " messages.", e);

			if (!emailAccount.settingsAreConfirmed()) {
				String msgCountString = (e.messageCount == 1 ? "1 message" : e.messageCount + " messages");
				msg = "Account is valid, but the inbox is not empty. Found " + msgCountString + " that will be processed if you use this account. These settings are currently disabled and will need to be confirmed before they will be used.";
				emailAccount.setConfirmationNeededToEnable(new Integer(1));
				emailAccount.setConfirmedAccountSettings("");
				emailAccount.setEmailEnabled(new Integer(0));
			}
		}
		catch (Exception e)
		{
			_logger.warn("Unable to establish connection: " + e, e);
			msg = MDSUtils.beautifiedMessageForThrowable(e);
		}
		return msg;
	}

	/**	exception thrown when a folder in an e-mail account could not be accessed. */
	private static class FolderNotAccessibleException extends Exception
	{
		private static final long serialVersionUID = -8742937315933533997L;
		public FolderNotAccessibleException(String msg) {
			super(msg);
		}
	}
	/**	exception thrown when the inbox folder in an e-mail account could not be accessed. */
	private static class InboxNotAccessibleException extends FolderNotAccessibleException
	{
		private static final long serialVersionUID = 5847406622625765570L;
		public InboxNotAccessibleException(String msg) {
			super(msg);
		}
	}
	/**	exception to be thrown when the inbox is accessible but is not empty. */
	private static class InboxNotEmptyException extends Exception
	{
		private static final long serialVersionUID = -5579607218959837379L;
		public int messageCount;
		public InboxNotEmptyException(int messageCount) {
			this.messageCount = messageCount;
		}
	}

	/**	attempts to establish a connection with the given e-mail account.
	 * @throws javax.mail.AuthenticationFailedException
	 * @throws javax.mail.MessagingException
	 * @throws FolderNotAccessibleException
	 * @throws InboxNotEmptyException
	 */
	public static void validateAccountSettings(EmailAccount emailAccount) throws MessagingException, FolderNotAccessibleException, InboxNotEmptyException
	{
		Store store = null;
		try
		{
			store = mailStoreForEmailAccount(emailAccount);
			int messageCount = getInboxMessageCount(store, emailAccount.inboxFolder());
			if (messageCount > 0)
			{
				throw new InboxNotEmptyException(messageCount);
			}
		}
		finally
		{
			try
			{
				if (store != null)
				{
					store.close();
				}
			} catch (Throwable t) {
				// squash it
			}
		}
	}

	/**	returns the folder containing the inbox for the given store, which must be connected. */
	public static Folder getInboxForEmailStore(Store store, String inboxFolderName) throws MessagingException, FolderNotAccessibleException, InboxNotAccessibleException {
		Folder defaultFolder = store.getDefaultFolder();
		if (defaultFolder == null) {
			throw new FolderNotAccessibleException("Could not access any folders of email account.");
		}
		Folder inbox = defaultFolder.getFolder((inboxFolderName == null) ? "INBOX" : inboxFolderName);
		if (inbox == null) {
			throw new InboxNotAccessibleException("Could not access inbox of email account.");
		}
		return inbox;
	}

	/**	returns the number of messages in the inbox folder.
	 * @throws InboxNotAccessibleException
	 * @throws FolderNotAccessibleException */
	private static int getInboxMessageCount(Store store, String inboxFolderName) throws MessagingException, FolderNotAccessibleException, InboxNotAccessibleException
	{
		Folder inbox = null;
		int messageCount;
		try
		{
			inbox = getInboxForEmailStore(store, inboxFolderName);
			inbox.open(javax.mail.Folder.READ_ONLY);
			messageCount = inbox.getMessageCount();
		}
		finally
		{
			try
			{
				if (inbox != null)
				{
					inbox.close(true);
				}
			} catch (Exception e) {
				_logger.error("Error closing inbox", e);
			}
		}
		return messageCount;
	}


	// Return null if no error, otherwise return a message indicating the problem.

	public static String messageForSmtpValidationFailure(SmtpServer smtpServer) {
		String msg = null;
		try {
			validateSmtpSettings(smtpServer);
		}
		catch (AuthenticationFailedException e)
		{
			_logger.error("Authentication failed: " + e, e);
			msg = "Authentication failed.";
		} catch (Exception e) {

			_logger.error("Unable to establish connection: " + e, e);
			msg = MDSUtils.beautifiedMessageForThrowable(e);
		}
		return msg;
	}

	public static void validateSmtpSettings(SmtpServer smtpServer) throws MessagingException {
		Session session = null;
		Transport transport = null;
		try {
			session = newMailSessionForSmtpServer(smtpServer);
			transport = newConnectedMailTransportForSessionAndSmtpServer(session, smtpServer);
		} finally {
			try {
				if (transport != null) {
					transport.close();
				}
			} catch (Throwable t) {
				// squash it
			}
		}
	}

	private static Object mailSessionSyncObject = new Object();

	public static Session newMailSessionForSmtpServer(SmtpServer smtpServer) {
		_logger.debug("In EmailUtils.newMailSessionForPreference()...");

		boolean useSsl = (new Integer(1).equals(smtpServer.useSsl()));	// This is false if the database value is null, which is desirable in this case.
		String smtpHost = smtpServer.hostAddress();
		if (smtpHost == null) {
			smtpHost = "smtp";		// Default host.
		}

		// Set up our properties.
		Properties props = new Properties();
		if (_logger.isDebugEnabled()) {
			props.put("mail.debug", "true");
		}
		if (useSsl) {
			props.put("mail.smtp.starttls.enable", "true");
			props.put("mail.smtp.socketFactory.fallback", "false");
			props.put("mail.smtps.starttls.enable", "true");
			props.put("mail.smtps.socketFactory.fallback", "false");
			props.put("mail.bravelin.requireEncryption", "true");
		}

		// Simple authentication requires SMTP AUTH.
		if (SmtpServer.SMTP_SIMPLE.equals(smtpServer.authTypeId())) {
			props.put("mail.smtp.auth", "true");
			if (useSsl)
				props.put("mail.smtps.auth", "true");
		}

		Preference preference = smtpServer.preference();


		Session session;

		synchronized (mailSessionSyncObject) {

			// Try not to mess with these while others are doing likewise.
			System.setProperty("mail.mime.charset", preference.charset());

			session = Session.getInstance(props, null);

		}	// end synchronized block.

		return session;

	}	// end newMailSessionForSmtpServer()

	public static Transport newConnectedMailTransportForSessionAndSmtpServer(final Session session, SmtpServer smtpServer) throws MessagingException {

		Preference preference = smtpServer.preference();
		Transport transport = null;
		int timeout = preference.smtpTimeout().intValue();
		try
		{
			try
			{
				final String host = smtpServer.hostAddress();
				final int port = smtpServer.smtpPort().intValue();
				final String username = smtpServer.userName();
				final String password = smtpServer.passwordDES();
				final Number authTypeId = smtpServer.authTypeId();
				final boolean useSsl = (new Integer(1).equals(smtpServer.useSsl()));	// This is false if the database value is null, which is desirable in this case.
				// NOTE: ThreadTimer takes milliseconds
				new ThreadTimer(timeout * 1000, new ThreadTimer.Timeable() {
					public void executeUntilTimeout() throws Throwable
					{
						Transport transport = _newConnectedMailTransportForSession(session, host, port, username, password, authTypeId, useSsl);
						throw new ThreadTimer.ObjectReturnException(transport);
					}
				}).execute();
			} catch (ThreadTimer.TimeExpiredException tee) {
				throw new MessagingException("Unable to establish SMTP connection within " + timeout + " seconds.");
			} catch (ThreadTimer.ObjectReturnException ore) {
				transport = (Transport)ore.object();
			} catch (MessagingException me) {
				throw me;
			} catch (Throwable t) {
				String msg = MDSUtils.beautifiedMessageForThrowable(t);
				_logger.error(msg, t);
				MessagingException me = new MessagingException(msg);
				me.initCause(t);
				throw me;
			}
		}
		catch (MessagingException e)
		{
			_updateSmtpStatusForSmtpServer(SmtpServer.CONNECTION_FAILURE, smtpServer);
			throw e;	// Re-throw it!
		}

		_updateSmtpStatusForSmtpServer(SmtpServer.CONNECTION_SUCCESS, smtpServer);

		return transport;

	}	// end newConnectedMailTransportForSessionAndSmtpServer()

	/** Connects a transport for the session, falling back from direct SSL to STARTTLS when SSL is requested.
	 * Anonymous authentication connects without user name and password.
	 */
	private static Transport _newConnectedMailTransportForSession(Session session, String host, int port, String username, String password, Number authTypeId, boolean useSsl) throws MessagingException {

		Transport transport = null;
		String smtpHost = host;
		if (smtpHost == null) {
			smtpHost = "smtp";		// Default host.
		}

		if (SmtpServer.SMTP_ANONYMOUS.equals(authTypeId)) {
			username = null;
			password = null;
		}

		if (useSsl == false)
		{
			transport = session.getTransport("smtp");
			transport.connect(smtpHost, port, username, password);
		} else {
			try {
				transport = session.getTransport("smtps");
				transport.connect(smtpHost, port, username, password);
			} catch (AuthenticationFailedException afe) {
				throw afe;
			} catch (MessagingException nsspe) {
				try {
					_logger.debug("Direct SSL connection failed; attempting to get secure connection with STARTTLS...");
					if (transport != null) {
						transport.close();
					}
				} catch (Exception e) {
					// ignore it.
				}
				transport = session.getTransport("smtp");
				transport.connect(smtpHost, port, username, password);
			}
		}

		return transport;

	}	// end _newConnectedMailTransportForSession()

	public static Store mailStoreForEmailAccount(final EmailAccount emailAccount) throws MessagingException
	{
		Store mailStore = null;
		final int timeout = emailAccount.connectionTimeout().intValue();
		final boolean usingSsl;
		final String host;
		final Number port;
		final String userName;
		final String password;
		final Properties mailStoreProperties;
		final String mailboxName;
		final boolean useDirectSsl;
		try
		{
			usingSsl = emailAccount.useSslBoolean();
			host = emailAccount.emailHost();
			port = emailAccount.port();
			userName = emailAccount.userName();
			password = emailAccount.passwordDES();
			mailboxName = mailboxNameForAddress(emailAccount.mailTicketsEmail());
			useDirectSsl = emailAccount.useDirectSsl();		// Not applicable for Exchange through EWS accounts
			mailStoreProperties = _mailStorePropertiesForEmailAccount(emailAccount);
			// NOTE: ThreadTimer takes milliseconds
			new ThreadTimer(timeout * 1000, new ThreadTimer.Timeable() {
				public void executeUntilTimeout() throws Throwable
				{
					_logger.debug("EmailUtils.mailStoreForEmailAccount(): usingSsl = " + usingSsl);
					Store mailStore;
					if (emailAccount.isExchangeAccount()) {
						SessionProxy sessionProxy = new EwsSessionProxy(timeout, emailAccount);
						mailStore = new ExchangeStore(sessionProxy, mailboxName, emailAccount.useSslBoolean(), emailAccount);
					} else {
						String baseProtocol = emailAccount.mailTicketsProtocolObj().protocolStr;
						String protocol = baseProtocol + ((useDirectSsl) ? "s" : "");
						try {
							Session session = Session.getInstance(mailStoreProperties, null);
							mailStore = session.getStore(protocol);
						} catch (Exception ex) {
							throw new MessagingException("Unable to retrieve store for protocol '" + protocol + "':" + ex);
						}
					}
					try
					{
						mailStore.connect(host, port.intValue(), userName, password);
					} catch (AuthenticationFailedException afe)
					{
						throw afe;
					} catch (MessagingException nsspe)
					{
						throw nsspe;
					}
					throw new ThreadTimer.ObjectReturnException(mailStore);
				}
			}).execute();
		} catch (ThreadTimer.TimeExpiredException tee)
		{
			String msg = "Unable to establish connection within " + timeout + " seconds.";
			if (emailAccount.isExchangeAccount()) {
				// Provide some primitive instructions on connecting to the server.
				ExchangeStore.ConnectionInfo connectionInfo = new ExchangeStore.ConnectionInfo(emailAccount.emailHost(), emailAccount.userName(), emailAccount.passwordDES(), mailboxNameForAddress(emailAccount.mailTicketsEmail()), emailAccount.useSslBoolean(), emailAccount);
				msg += EwsUtils.ewsConnectionTestInstructions(connectionInfo);
			}
			throw new MessagingException(msg);
		} catch (ThreadTimer.ObjectReturnException ore)
		{
			mailStore = (Store)ore.object();
		} catch (MessagingException me) {
			throw me;
		} catch (Throwable t)
		{
			String msg = MDSUtils.beautifiedMessageForThrowable(t);
			_logger.error(msg, t);
			MessagingException me = new MessagingException(msg);
			me.initCause(t);
			throw me;
		}
		return mailStore;
	}

	private static final Pattern EMAIL_PATTERN = Pattern.compile("^(.*?)(@(.+))?$");
	/** Returns the mailbox name for tickets sent to the given e-mail address.
	 * @param emailAddress shouldn't ever be <code>null</code>, but the method
	 * will nevertheless return <code>null</code> if <code>emailAddress</code>
	 * is blank. */
	public static String mailboxNameForAddress(String emailAddress)
	{
		String mailboxName = null;
		if (StringUtils.isNotBlank(emailAddress)) {
			// We'll presume we have a standard e-mail address.
			Matcher matcher = EMAIL_PATTERN.matcher(emailAddress);
			if (matcher.matches()) {
				mailboxName = matcher.group(1);
			}
		}
		return mailboxName;
	}	// end mailboxNameForAddress()

	private static final int THRESHOLD = 8;
	private static final boolean _PERSONAL_NAME_ONLY = true;

	private static void _updateSmtpStatusForSmtpServer(final Number status, final SmtpServer smtpServer) {
		if (status.equals(smtpServer.connectionStatus()) == false) {
			// Only do this if the status is changing -- there is no point in doing unnecessary work.
			try {
				EOEditingContext ec = smtpServer.editingContext();
				String statusDescription = "" + status + " (" + ((SmtpServer.CONNECTION_SUCCESS.equals(status)) ? "success"
						: (SmtpServer.CONNECTION_FAILURE.equals(status)) ? "failure"
								: "???") + ")";
				if (ec == null) {
					_logger.warn("Unable to update connection status of outgoing mail account '" + smtpServer + "' to " +
							"status: " + statusDescription + ". No EC found.");
					return;
				}
				_logger.debug("Updating SMTP status to " + statusDescription);
				
				TemporaryEditingContext.execute((EOObjectStoreCoordinator)ec.rootObjectStore(), new TemporaryEditingContext.Client() {

					@Override
					public void executeWithEditingContext(EOEditingContext ec) throws Throwable {
						SmtpServer localInstance = MDSUtils.localInstanceOfObject(ec, smtpServer);
						localInstance.setConnectionStatus(status);
						ec.saveChanges();
					}
					
				});
				
				
			} catch (Throwable t) {
				_logger.error("ERROR while updating smtp status to " + status + ": " + t, t);
			}
		}

	}

	private static Properties _mailStorePropertiesForEmailAccount(EmailAccount emailAccount) {
		String baseProtocol = emailAccount.mailTicketsProtocolObj().protocolStr;
		boolean usingSsl = emailAccount.useSslBoolean();

		// Set up our properties.
		Properties props = new Properties();
		if (_logger.isDebugEnabled()) {
			props.put("mail.debug", "true");
		}
		// Empty authorization id for SASL authentication.
		props.put("mail." + baseProtocol + ".sasl.authorizationid", "");

		props.put("mail." + baseProtocol + ".socketFactory.fallback", "false");

		if (usingSsl) {
			props.put("mail." + baseProtocol + "s.sasl.authorizationid", "");

			props.put("mail." + baseProtocol + "s.socketFactory.fallback", "false");

			props.put("mail." + baseProtocol + ".starttls.enable", "true");
			props.put("mail." + baseProtocol + "s.starttls.enable", "true");
			props.put("mail.bravelin.requireEncryption", "true");
		}

		if (AppProperties.getBooleanProperty("WHDDisableImapPartialFetch")) {
			props.put("mail.imap.partialfetch", "false");			
		}		

		return props;

	}	// end _mailStorePropertiesForEmailAccount()

	public static NSArray<InternetAddress> internetAddressesForClientList(NSArray<Client> clientList, String clientSecondaryAddress) {

		NSMutableArray<InternetAddress> internetAddresses = new NSMutableArray<InternetAddress>();

		if (MDSUtils.isEmptyOrNullArray(clientList)) return internetAddresses;

		Enumeration<Client> clientEnum = clientList.objectEnumerator();
		while (clientEnum.hasMoreElements())
		{
			Client aClient = clientEnum.nextElement();
			if (clientSecondaryAddress != null) {
				// Only use the secondary address if the client actually has it.
				if (HelpdeskUserUtils.userHasSecondaryEmail(aClient, clientSecondaryAddress)) {
					InternetAddress internetAddress = null;
					try {
						internetAddress = new InternetAddress(clientSecondaryAddress, aClient.fullName(), aClient.preference().charset());
					} catch (UnsupportedEncodingException e) {
						_logger.error("Could not create Internet address object for Client " + aClient.fullName() + " with e-mail " + clientSecondaryAddress + ": " + e, e);
						try {
							internetAddress = new InternetAddress(clientSecondaryAddress);
						} catch (AddressException e2) {
							_logger.error("Could not create Internet address object from e-mail '" + clientSecondaryAddress + "': " + e2, e2);
							internetAddress = null;
						}	// end try...catch
					}	// end try...catch
					if (internetAddress != null) {
						internetAddresses.addObject(internetAddress);
					}	// end if (internetAddress != null)
				}

			} else {
				// Use the default e-mail address.
				internetAddresses.addObject(aClient.internetAddress());
			}

		}	// end while

		return internetAddresses;

	}	// end internetAddressesForClientList()



	public static String htmlFormattedInternetAddress(InternetAddress address, boolean personalOnly) {

		if (address != null) {
			final String personal = address.getPersonal();
			if (personalOnly) {
				return ((personal != null) ? personal : "&lt;" + address.getAddress() + "&gt;");
			} else {
				return ((personal == null) ? "" : personal + " ")
				+ "&lt;" + address.getAddress() + "&gt;";
			}	// end if..else
		}
		return null;

	}	// end htmlFormattedInternetAddress()

	private static boolean _internetAddressArrayHasDuplicatePersonals(NSArray internetAddresses) {

		boolean hasDuplicates = false;

		if (internetAddresses != null) {

			NSMutableDictionary personals = new NSMutableDictionary();

			Enumeration objEnum = internetAddresses.objectEnumerator();
			while (objEnum.hasMoreElements()) {
				InternetAddress address = (InternetAddress)objEnum.nextElement();
				String personal = address.getPersonal();
				String email = address.getAddress();
				if (personal != null) {
					String anotherEmail = (String)personals.objectForKey(personal);
					if (anotherEmail == null) {
						if (email != null) {
							personals.setObjectForKey(email, personal);
						}
					} else {
						if (anotherEmail.equals(email) == false) {
							// We have duplicates.
							hasDuplicates = true;
							break;
						}
					}	// end if (anotherEmail == null) {...} else {...}
				}	// end if (personal != null)
			}	// end while

		}	// end if internetAddresses != null

		return hasDuplicates;
	}

	public static String recipientNamesToHtmlString(NSArray<InternetAddress> internetAddresses, boolean personalOnly)
	{
		String str = "";
		int count = internetAddresses.count();
		if (count > 0)
		{
			if (personalOnly) {
				personalOnly = (_internetAddressArrayHasDuplicatePersonals(internetAddresses) == false);	// Personal names only if there are no duplicates.
			}
			if (count == 1) {
				str += htmlFormattedInternetAddress(internetAddresses.objectAtIndex(0), personalOnly);
			} else if (count == 2) {
				str += htmlFormattedInternetAddress(internetAddresses.objectAtIndex(0), personalOnly);
				str += " and ";
				str += htmlFormattedInternetAddress(internetAddresses.objectAtIndex(1), personalOnly);
			} else if (count > 2 && count <= THRESHOLD) {
				Enumeration<InternetAddress> objEnum = internetAddresses.objectEnumerator();
				InternetAddress anAddress = objEnum.nextElement();
				while (objEnum.hasMoreElements())
				{
					str += htmlFormattedInternetAddress(anAddress, personalOnly) + ", ";
					anAddress = objEnum.nextElement();
				}	// end while
				str += "and " + htmlFormattedInternetAddress(anAddress, personalOnly);
			} else
			{
				// more than THRESHOLD
				for (int i = 0; i < 5; i++)
				{
					InternetAddress anAddress = internetAddresses.objectAtIndex(i);
					str += htmlFormattedInternetAddress(anAddress, personalOnly) + ", ";
				}
				str += "and " + (count - 5) + " others";
			}	// end if..else
		}	// end if (count > 0)
		return str;
	}	// end recipientNamesToHtmlString()

	public static void logEmailResults(EmailResults emailResults) {
		_logger.debug("Logging email results...");
		NSArray exceptions = emailResults.exceptions();
		if (MDSUtils.isEmptyOrNullArray(exceptions) == false) {
			Enumeration exceptionsEnum = exceptions.objectEnumerator();
			while (exceptionsEnum.hasMoreElements())
			{
				EmailResults.ExceptionData data = (EmailResults.ExceptionData)exceptionsEnum.nextElement();
				if (data.affectedRecipients != null) {
					_logger.error("Could not send E-Mail to " + data.affectedRecipients + " due to the following error:", data.exception);
				}

			}	// end while
		}	// end if (exceptions != null)

	}	// end logEmailResults()

	public static String internetAddressArrayToCommaSeparatedString(NSArray addresses) {

		String str = "";

		Enumeration addrEnum = addresses.objectEnumerator();
		while (addrEnum.hasMoreElements())
		{
			str += ((InternetAddress)addrEnum.nextElement()).getAddress().trim();
			if (addrEnum.hasMoreElements()) {
				str += ", ";
			}
		}

		return str;

	}	// end internetAddressArrayToCommaSeparatedString()




	public static final String ATTACHMENT_TAG_NAME = "attachment";

	public static boolean typeMatchesMimeType(String type, String mimeType) {
		try {
			ContentType contentType = new ContentType(mimeType);
			return contentType.match(type);
		} catch (ParseException _ex) {
			// the content type might be using wildcards so we can't instantiate it?
			if (mimeType == null) return (type == null);
			return (mimeType.equalsIgnoreCase(type));
		}
	}


	/**
	 * Parses the addresses of the given recipient type from the headers, using strict address parsing.
	 * 
	 * @param recipientType
	 * @param headers
	 * @return the parsed addresses, or <code>null</code> if the header is missing.
	 * @throws AddressException 
	 */
	public static Address[] getAddressHeaderFromHeaders(Message.RecipientType recipientType, InternetHeaders headers) throws AddressException {
		return getAddressHeaderFromHeaders(recipientType, headers, true);
	}

	public static Address[] getAddressHeaderFromHeaders(Message.RecipientType recipientType, InternetHeaders headers, boolean useStrictAddressParsing) throws AddressException {
		String header = headers.getHeader(recipientType.toString(), ",");
		if (header == null) return null;
		return InternetAddress.parseHeader(header, useStrictAddressParsing);
	}


	public static String hrefForAddingTechNoteWithStatusType(StatusType st, boolean hiddenNote, JobTicket aJobTicket, Preference preference, String emailTicketAddress)
	{
		String stName;

		stName = "";
		if ((st != null) && (st.statusTypeName() != null)) {
			stName = st.statusTypeName();
			stName = stName.replaceAll(" ", "__XX__");
			stName = MDSUtils.urlEncode(stName);
			stName = stName.replaceAll("__XX__", "%20");
		}	// end if (st != null)

		boolean billingEnabled = preference.billingEnabledBoolean();
		String addressForAddingNoteTech = "mailto:" + emailTicketAddress +
		"?subject=" + MDSUtils.urlEncodeWithPercent20ForSpaces(EmailMessageDescriptorUtils.defaultSubjectTicketLabel()) + "%3a" +aJobTicket.jobTicketId() +
		"%20Action%3a" + "TechUpdate" +
		"%20Hidden%3a" + ((hiddenNote) ? "YES" : "NO") +
		"%20Status%3a" + stName +
		"%20EmailClient%3a" + ((new Integer(1).equals(aJobTicket.sendClientEmail())) ? "YES" : "NO")
		+ "%20Reassign%3a"
		+ "%20MinutesWorked%3a" + ((billingEnabled) ? "%20BillingRate%3a" : "");
		return addressForAddingNoteTech;

	}	// end hrefForAddingTechNoteWithStatusType()


	public static <CollectionType extends HelpdeskUser, UserType extends CollectionType>
	void addTechAndBackupIfNecessary(UserType user, Collection<CollectionType> recipientList)
	{
		if (user != null && user instanceof Tech)
		{
			recipientList.add(user);
			Tech tech = (Tech)user;
			if (tech.onVacationBoolean())
			{
				Tech backupTech = tech.backupTech();
				if (backupTech != null)
				{
					_logger.info("Adding backup tech: " + backupTech.fullName() + " for tech: " + tech.fullName());
				}
				// Skip the backup if it is already in the list (e.g., a tech named as its own backup).
				if (CollectionUtils.eoCollectionContainsEo((Collection) recipientList, backupTech) == false)
					addTechAndBackupIfNecessary(backupTech, (Collection) recipientList);
			}			
		}		
	}
	/**
	 * Adds each tech provided to the list provided, along with the backup tech of any tech who is on vacation.
	 * @param <CollectionType>
	 * @param array
	 * @param recipientList
	 */
	public static <CollectionType extends HelpdeskUser, UserType extends CollectionType> 
	void addTechsAndBackupsIfNecessary(Collection<UserType> array, Collection<CollectionType> recipientList)
	{
		if (array != null)
		{
			for (CollectionType user : array)
				addTechAndBackupIfNecessary(user, recipientList);			
		}
	}

	public static String addressWithoutDomain(String address)
	{
		String addressWithoutDomain = null;
		if (address != null)
		{
			int indexOfAmp = address.indexOf('@');
			if (indexOfAmp >= 0)
			{
				addressWithoutDomain = address.substring(0, indexOfAmp);
			} else {
				addressWithoutDomain = address; 
			}
		}
		return addressWithoutDomain;
	}

	/**
	 * Returns <code>true</code> if and only if <code>addressList</code> contains
	 * the primary email address of <code>user</code>, compared case-insensitively.
	 * Returns <code>false</code> if <code>user</code> is <code>null</code>.
	 * @param addressList
	 * @param user */
	public static boolean addressListContainsUserPrimaryEmail(NSArray<InternetAddress> addressList, HelpdeskUser user) {
    	if (user == null) return false;
    	return addressListContainsAddressStr(addressList, user.email());
	}

	public static boolean addressListContainsAddressStr(NSArray<InternetAddress> list, final String addressStr) {
    	if (MDSUtils.isEmptyOrNullString(addressStr) || MDSUtils.isEmptyOrNullArray(list))
    		return false;
		Predicate<InternetAddress> sameEmailPredicate = new Predicate<InternetAddress>() {
			@Override
			public boolean apply(InternetAddress internetAddress) {
				return addressStr.equalsIgnoreCase(internetAddress.getAddress());
			}
		};
		return Iterables.any(list, sameEmailPredicate);
	}
    
	public static boolean addressListContainsAddressStr(String addressList, String addressStr)
	{
		if (MDSUtils.isEmptyOrNullString(addressList) || MDSUtils.isEmptyOrNullString(addressStr))
			return false;
		addressStr = addressStr.trim();
    	return addressListHasElementMatchingPredicate(addressList, Predicates.equalToIgnoreCase(addressStr));		
	}

	public static boolean addressListContainsUser(String addressList, HelpdeskUser user, EOEditingContext ec, Preference preference)
	{
		return addressListHasElementMatchingPredicate(addressList, new UserHasAddressPredicate(user, ec, preference));
	}

	public static boolean addressListHasElementMatchingPredicate(String addressList, Predicate<String> userHasAddressPredicate)
	{
		if (MDSUtils.isEmptyOrNullString(addressList))
			return false;
		NSArray<String> addressArray = MDSUtils.parseEmailAddressesFromDelimitedString(addressList);
    	return Iterables.any(addressArray, userHasAddressPredicate);
	}

	public static class UserHasAddressPredicate implements Predicate<String>
	{
		private HelpdeskUser _user;
		private EOEditingContext _ec;
		private Preference _preference;

		public UserHasAddressPredicate(HelpdeskUser user, EOEditingContext ec, Preference preference)
		{
			_user = user;
			_ec = ec;
			_preference = preference;
		}

		@Override
		public boolean apply(String addressStr)
		{
			HelpdeskUser user = EmailUserLocator.helpdeskUserForEmailLooseMatch(_ec, addressStr, _preference);
			return MDSUtils.eoEqualsEo(_user, user);
		}
	}
	
	public static String createInlineAttachmentLinkForFileName(String fileName) {
		if (MDSUtils.isEmptyOrNullString(fileName))
			return "";
		// File names containing closing brackets cannot be used in the tag form.
		if (fileName.contains("]") || fileName.contains(">"))
			return "<" + fileName + ">";
		return "[" + ATTACHMENT_TAG_NAME + " name=" + fileName + "]";
	}
	
	public static String attachmentDownloadHref(Attachment _attachment, Preference preference) {
		Integer entityId = MDSDatabaseUtils.primaryKeyForObject((EOEnterpriseObject)_attachment);
		if (entityId == null) throw new AttachmentNotYetSavedException("INTERNAL ERROR: Null primary key value for attachment object.");
		String licenseName = preference.whdLicenseName();
		String hostName = preference.hostAddressAndPortForLinks();
		String downloadHref = MDSUtils.directActionURLForActionNamed(preference.httpProtocolStringForNonLoginPage(), hostName, preference.appUrl(), "CommonActions/download", null);
		try
		{
			ActionKey actionKey = new TypeEntitySubscriberActionKey(2,
					entityTypeIdForAttachment(_attachment), entityId.intValue(), preference.subscriberId().intValue(), licenseName);
			downloadHref += "?action=" + actionKey + "&id=" + preference.subscriberId();
		} catch (Exception e) {
			String msg = "INTERNAL ERROR: Unable to generate action key for downloading attachment. ";
			_logger.error(msg, e);
			throw new RuntimeException(msg + e, e);
		}	
		return downloadHref;
	}
	
	public static class AttachmentNotYetSavedException extends java.lang.IllegalStateException
	{
		public AttachmentNotYetSavedException(String msg) {
			super(msg);
		}
	}

	public static int entityTypeIdForAttachment(Attachment attachmentObj) {
		return entityTypeIdForName(((EOEnterpriseObject)attachmentObj).entityName());
	}
	
	public static int entityTypeIdForName(String entityName) {
		int typeId = -1;
		if (entityName.equals("TicketAttachment")) {
			typeId = 0;
		} else if (entityName.equals("FAQAttachment")) {
			typeId = 1;
		} else if (entityName.equals("POAttachment")) {
			typeId = 2;
		} else if (entityName.equals("GenericAttachment")) {
			typeId = 3;
		} else {
			throw new RuntimeException("INTERNAL ERROR: Unsupported attachment entity: " + entityName);
		}
		return typeId;
	}

	public static String targetNameForAttachment(Attachment attachment) {
		return (MDSUtils.isContentTypeViewableInBrowser(attachment.fileName())) ? "WebHelpDeskAttachment" : "_self";
	}
}
