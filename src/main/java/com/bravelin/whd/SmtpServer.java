/*
 * Holds persisted SMTP settings for a subscriber. In hosted mode, accessors fill in defaults and
 * send a placeholder host to the relay host and port set in application properties. The password
 * is stored encrypted with the preference's init code, so any accessor that reaches preference()
 * needs a subscriber. The sender and reply-to addresses are taken from a temporary override, the
 * default inbox account's ticket address, or the server's own address, depending on whether ticket
 * replies are allowed. Static finders fetch servers for a subscriber through named fetch
 * specifications.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSCryptString;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SmtpServer extends MDSGenericRecord
{
	private static Logger _logger = LoggerUtils.getLogger(SmtpServer.class);
	/**
	 * Any host that contains this marker, not only one equal to it, is treated as the hosted
	 * default relay.
	 */
	public static final String FLAG_FOR_DEFAULT_SMTP = "smtp.mailrelay.example";
	
	public static final Integer SMTP_ANONYMOUS = new Integer(0);
	public static final Integer SMTP_SIMPLE = new Integer(1);
	
	public static final Integer CONNECTION_FAILURE = new Integer(0);
	public static final Integer CONNECTION_SUCCESS = new Integer(1);
	
	private boolean _isNew = false;
	private String _tempFromAddressOverride;
	 
	public boolean isNew() {
		return _isNew;
	}
	
	public void setIsNew(boolean value) {
		_isNew = value;
	}
	
	public Subscriber subscriber() {
		return (Subscriber) storedValueForKey("subscriber");
	}

	public void setSubscriber(Subscriber value) {
		takeStoredValueForKey(value, "subscriber");
	}
	
	public Number authTypeId() {
		// In hosted mode the placeholder host forces anonymous authentication whatever is stored.
		// Because host() gives back the marker when no host is stored, a hosted server with no
		// host also reads as anonymous.
		Number value = (Number) storedValueForKey("authTypeId");
		if (AppProperties.isHosted()) {
			String host = host();
			if (host != null && host.contains(FLAG_FOR_DEFAULT_SMTP)) {
				value = SMTP_ANONYMOUS;
			}
		}
		if (value == null) {
			value = SMTP_ANONYMOUS;
		}
		return value;
	}
	
	public void setAuthTypeId(Number value) {
		takeStoredValueForKey(value, "authTypeId");
	}
	
	public boolean authTypeIsAnonymous() {
		return SMTP_ANONYMOUS.equals(authTypeId());
	}

	public String emailAddress() {
		// Trimming on both read and write means surrounding spaces are removed before the address
		// reaches InternetAddress.
		return StringUtils.trim((String) storedValueForKey("emailAddress"));
	}
	
	public void setEmailAddress(String value) {
		takeStoredValueForKey(StringUtils.trim(value), "emailAddress");
	}

	public String friendlyName() {
		return (String) storedValueForKey("friendlyName");
	}
	
	public void setFriendlyName(String value) {
		takeStoredValueForKey(value, "friendlyName");
	}

	// Returns the stored host; when hosted and no host is stored,
	// the default SMTP flag host is returned instead.
	public String host() {
		String address = (String) storedValueForKey("host");
		if (address == null && AppProperties.isHosted()) {
			address = FLAG_FOR_DEFAULT_SMTP;
		}
		return address;
	}
	
	public void setHost(String value) {
		takeStoredValueForKey(value, "host");
	}
	
	public String hostAddress() {
		// Gives the host to connect to: a host containing the marker is replaced by the
		// whd.smtp.host property, and any other host is returned as stored.
		String host = host();
		if (host != null && host.contains(FLAG_FOR_DEFAULT_SMTP)) {
			host = AppProperties.getProperty("whd.smtp.host");
		}
		return host;
	}
	
	public void encryptPasswordIfNecessary() {
		// Decrypts if the value is encrypted and then encrypts if it is plain, so the stored
		// password ends up encrypted whether it started out plain or already encrypted.
		setPasswordDES(passwordDES());
	}
	
	public String passwordDES() {
		return MDSCryptString.decryptIfEncrypted(encryptedPassword(), preference().initCodeStringValue());
	}
	
	public void setPasswordDES(String value) {
		setEncryptedPassword(MDSCryptString.encryptIfUnencrypted(value, preference().initCodeStringValue()));
	}
	
	private String encryptedPassword() {
		return (String) storedValueForKey("password");
	}
	
	private void setEncryptedPassword(String value) {
		takeStoredValueForKey(value, "password");
	}
	
	public Number port() {
		Number value = (Number) storedValueForKey("port");
		if (value == null) {
			// An unset port defaults to the standard SMTP port 25.
			value = new Integer(25);
		} 
		return value;
	}

	public void setPort(Number value) {
		takeStoredValueForKey(value, "port");
	}
	
	public Number smtpPort() {
		String host = host();
		Number value;
		// The configured port applies only to the hosted placeholder host; every other case uses
		// the stored port or its default.
		if (AppProperties.isHosted() && host != null && host.contains(FLAG_FOR_DEFAULT_SMTP)) {
			value = new Integer(AppProperties.getIntProperty("whd.smtp.port"));
		} else {
			value = port();
		}
		return value;

	}

	public String userName() {
		return (String) storedValueForKey("userName");
	}
	
	public void setUserName(String value) {
		takeStoredValueForKey(value, "userName");
	}

	public Number useSsl() {
		return (Number) storedValueForKey("useSsl");
	}
	
	public void setUseSsl(Number value) {
		takeStoredValueForKey(value, "useSsl");
	}
	
	public Number isDefault() {
		return (Number) storedValueForKey("isDefault");
	}
	
	public boolean isDefaultBoolean() {
		return new Integer(1).equals(isDefault());
	}
	
	public void setIsDefault(Number value) {
		takeStoredValueForKey(value, "isDefault");
	}
	
	public NSArray<EmailAccount> emailAccounts() {
		return (NSArray<EmailAccount>) storedValueForKey("emailAccounts");
	}

	public void setEmailAccounts(NSArray<EmailAccount> value) {
		takeStoredValueForKey(value, "emailAccounts");
	}

	public void addToEmailAccounts(EmailAccount object) {
		includeObjectIntoPropertyWithKey(object, "emailAccounts");
	}

	public void removeFromEmailAccounts(EmailAccount object) {
		excludeObjectFromPropertyWithKey(object, "emailAccounts");
	}

	public Number connectionStatus() {
		return (Number) storedValueForKey("connectionStatus");
	}
	
	public void setConnectionStatus(Number value) {
		takeStoredValueForKey(value, "connectionStatus");
	}	

	public String connectionStatusIcon() {
		// A null or unrecognised status shows the disabled icon.
		String icon = "/helpdesk/status_disabled.gif";
		if (CONNECTION_FAILURE.equals(connectionStatus())) {
			icon = "/helpdesk/status_red.gif";
		} else if (CONNECTION_SUCCESS.equals(connectionStatus())) {
			icon = "/helpdesk/status_green.gif";
		}
		return icon;
	}	

	public Preference preference() {
		return subscriber().preference();
	}
	
	public InternetAddress internetAddress() {
		String friendlyName = friendlyName();
		InternetAddress address;		
		try {
			// Only null skips the display name here, so an empty friendly name still takes the
			// second branch, which encodes the name in the preference's charset.
			if (friendlyName == null) {
				address = new InternetAddress(fromAddress());
			} else {
				address = new InternetAddress(fromAddress(), friendlyName, preference().charset());
			}
		} catch (Exception e) {
			_logger.error("Could not create InternetAddress object from the Helpdesk's email address '" + emailAddress() + "' for server'" + host() + "': ", e);
			// A failure yields an empty InternetAddress rather than null, unlike
			// replyToInternetAddress, which returns null.
			address = new InternetAddress();
		}
		return address;
	}
	
	public String fromAddress() {
		// When replies are allowed, the order of choice is the temporary override, then the
		// default inbox account's ticket address if it is not empty, then the server's own
		// address.
		if (preference().allowTicketRepliesBoolean()) {
			if (tempFromAddressOverride() != null) {
				return tempFromAddressOverride();
			}
			EmailAccount defaultInboxAccount = EmailAccount.defaultEmailAccountForSubscriber(subscriber());
			if (defaultInboxAccount != null && (!MDSUtils.isEmptyOrNullString(defaultInboxAccount.mailTicketsEmail()))) {
				return defaultInboxAccount.mailTicketsEmail();
			} 
		}
		return emailAddress();
	}

	public String tempFromAddressOverride() {
	    // The override is held only in this instance's field and is not stored through
	    // storedValueForKey.
	    return _tempFromAddressOverride;
	}

	public void setTempFromAddressOverride(String value) {
	    _tempFromAddressOverride = value;
	}

	public String replyToAddress() {
		// The inbox address is also used when the server has no address of its own, even if
		// replies are off. Example: replies off, emailAddress null, and an inbox address present
		// gives the inbox address. The temporary override is never consulted here.
		if (preference().allowTicketRepliesBoolean() || emailAddress() == null) {
			EmailAccount defaultInboxAccount = EmailAccount.defaultEmailAccountForSubscriber(subscriber());
			if (defaultInboxAccount != null && (!MDSUtils.isEmptyOrNullString(defaultInboxAccount.mailTicketsEmail()))) {
				return defaultInboxAccount.mailTicketsEmail();
			} 
		}
		return emailAddress();
	}
	
	public InternetAddress replyToInternetAddress()  {
		String friendlyName = friendlyName();
		InternetAddress address;		
		try {
			if (MDSUtils.isEmptyOrNullString(friendlyName)) {
				address = new InternetAddress(replyToAddress());
			} else {
				address = new InternetAddress(replyToAddress(), friendlyName, preference().charset());
			}
		} catch (Exception e) {
			_logger.error("SmtpServer.replyToInternetAddress: Could not create replyTo InternetAddress", e);
			address = null;
		}
		return address;
	}
	
	public String displayString() {
		// Example: friendly name "Office" and host "relay" on the default server give "Office -
		// relay (default)"; with no friendly name the result is just "relay".
		String displayString = (friendlyName() != null ? friendlyName() : "");
		displayString += (MDSUtils.isEmptyOrNullString(displayString) ? host() : " - " + host());
		if (new Integer(1).equals(isDefault())) {
			displayString += " (default)";
		}
		return displayString;
	}

	public static NSArray<SmtpServer> smtpServersForSubscriber(Subscriber subscriber) {
		NSArray<SmtpServer> servers;
		// A null subscriber yields an empty array instead of running a fetch.
		if (subscriber != null) {
			NSDictionary<String, Subscriber> bindings = new NSDictionary(subscriber, "subscriber");
			servers = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(subscriber.editingContext(), SmtpServer.class, "SmtpServersForSubscriber", bindings);
		} else {
			servers = NSArray.emptyArray();
		}
		return servers;
	}
	
	public static SmtpServer smtpServerForProblemType(ProblemType problemType) {
		SmtpServer smtpServer = null;
		if (problemType != null) {
			smtpServer = problemType.smtpServer();
		}
		return smtpServer;
	}
	
	public static SmtpServer defaultSmtpServerForSubscriber(Subscriber subscriber) {
		if (subscriber == null) {
			return null;
		}
		NSDictionary<String, Subscriber> bindings = new NSDictionary(subscriber, "subscriber");
		SmtpServer server;
		try {
			// Any exception from the fetch is logged with the subscriber id and turned into a null
			// result.
			server = MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(subscriber.editingContext(), SmtpServer.class, "DefaultSmtpServer", bindings);
		} catch (Exception e) {
			_logger.error("Unable to find default SmtpServer for subscriber " + (subscriber == null ? null : subscriber.id()), e);
			server = null;
		}
		return server;
	}
	
	public String toString() {
		return displayString();
	}
	
}
