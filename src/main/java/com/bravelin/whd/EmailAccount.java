/*
 * Wraps a stored help-desk email account record as typed accessors over key-value storage, filling
 * in defaults such as IMAP as the protocol, a port chosen from protocol and SSL, and "INBOX" as
 * the folder. The nested MailProtocol enum maps stored numeric ids to protocols and their default
 * ports, and the connection helpers such as port and useDirectSsl build on it. Passwords are
 * stored encrypted with a key taken from the owning subscriber's preference, so the subscriber
 * must be set before the password accessors are used. Static finders fetch accounts through named
 * fetch specifications bound to a subscriber, or to a tech group and problem type.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSCryptString;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;

import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public class EmailAccount extends MDSGenericRecord {

  private static Logger _logger = LoggerUtils.getLogger(EmailAccount.class);

  public static final String DEFAULT_INBOX_FOLDER = "INBOX";

  /**
   * Each constant carries a numeric id as stored in mailTicketsProtocol, a label for display, a
   * protocol string and plain and SSL default ports. Constants built with the three-argument
   * constructor get -1 for both ports.
   */
  public static enum MailProtocol {
    IMAP(1, "IMAP", "imap", 143, 993), POP3(2, "POP", "pop3", 110, 995), EXCHANGE_WEB_SERVICES(3, "Exchange", null), UNKNOWN(-1, "N/A", "unknown_protocol");
    
    public Integer id;
    public String displayString;
    public String protocolStr;
    public int defaultPort;
    public int defaultSslPort;
    
    private MailProtocol(int id, String displayString, String protocolStr) {
      this(id, displayString, protocolStr, -1, -1);
    }
    
    private MailProtocol(int id, String displayString, String protocolStr, int defaultPort, int defaultSslPort) {
      this.id = new Integer(id);
      this.displayString = displayString;
      this.protocolStr = protocolStr;
      this.defaultPort = defaultPort;
      this.defaultSslPort = defaultSslPort;
    }
    
    /**
     * Integer.equals matches only an Integer with the same value, so a null id or an unmatched one
     * such as 7 yields UNKNOWN instead of throwing.
     */
    public static MailProtocol protocolForId(Number id) {
      MailProtocol protocol;
      if(IMAP.id.equals(id)) {
        protocol = IMAP;
      }
      else if(POP3.id.equals(id)) {
        protocol = POP3;
      }
      else if(EXCHANGE_WEB_SERVICES.id.equals(id)) {
        protocol = EXCHANGE_WEB_SERVICES;
      }
      else {
        protocol = UNKNOWN;
      }
      return protocol;
    }
    
    /**
     * For example, IMAP gives 993 with ssl true and 143 with it false, while EXCHANGE_WEB_SERVICES
     * and UNKNOWN give -1 either way.
     */
    public int getDefaultPort(boolean ssl) {
      return ssl ? this.defaultSslPort : this.defaultPort; 
    }
    
    public String toString() {
      return this.displayString;
    }
  }
  
  /**
   * Plain int copies of the enum ids (1, 2 and 3) for code that compares raw stored numbers.
   */
  public static final int IMAP = MailProtocol.IMAP.id.intValue();
  public static final int POP3 = MailProtocol.POP3.id.intValue();
  public static final int EXCHANGE = MailProtocol.EXCHANGE_WEB_SERVICES.id.intValue();
  
  /** private members */
  private boolean _isNew = false;

  public boolean isNew(){ return _isNew; }
  public void setIsNew(boolean aValue){ _isNew = aValue; }
  
  /**
   * Uses the SMTP server's friendly name as the personal part when one is present, and the bare
   * address otherwise. Any exception from InternetAddress is logged and the method returns null,
   * so callers must handle a missing reply-to.
   */
  public InternetAddress replyToInternetAddress() {
    
    InternetAddress replyToAddress = null;
    
    String address = this.mailTicketsEmail();
    SmtpServer smtpServer = this.smtpServer();
    String personal;
    if(smtpServer != null) {
      personal = smtpServer.friendlyName();
    }
    else {
      personal = null;
    }
    
    try {
      if(!MDSUtils.isEmptyOrNullString(personal)) {
        replyToAddress = new InternetAddress(address, personal);
      }
      else {
        replyToAddress = new InternetAddress(address);
      }
    }
    catch(Exception e) {
      EmailAccount._logger.error("Unable to create reply-to address for email account '" + this.mailTicketsEmail() + "': " + e, e);
    }
    
    return replyToAddress;
  }
  
  /**
   * Needs a subscriber with a preference, and falls back to 10 when the preference holds no mail
   * timeout.
   */
  public Number connectionTimeout() {
    Number value = this.subscriber().preference().mailTimeout();
    if(value == null) {
      value = new Integer(10);
    }
    return value;
  }
  
  /**
   * True only when SSL is on and the protocol is either POP3 or IMAP on port 993. For example,
   * IMAP with SSL on port 143 gives false, and Exchange always gives false.
   */
  public boolean useDirectSsl() {
    boolean useDirectSsl = false;
    if(this.useSslBoolean()) {
      if(MailProtocol.IMAP.equals(this.mailTicketsProtocolObj()) && this.port().intValue() == 993) {
        useDirectSsl = true;
      }
      else if(MailProtocol.POP3.equals(this.mailTicketsProtocolObj())) {
        useDirectSsl = true;
      }
    }
    return useDirectSsl;
  }
  
  /**
   * Disabled accounts get the disabled icon whatever their counter says. Enabled accounts show red
   * when the timeout counter is nonzero and green when it is zero.
   */
  public String statusIcon() {
    if(!(new Integer(1)).equals(this.emailEnabled())) {
      return "/helpdesk/status_disabled.gif";
    }    
    return (this.emailDaemonTimeoutCounter() != null && !(new Integer(0)).equals(this.emailDaemonTimeoutCounter())) ? "/helpdesk/status_red.gif" : "/helpdesk/status_green.gif";
  }
  
  
  /**
   * An unset counter reads as 0, so callers can compare it without a null check.
   */
  public Number emailDaemonTimeoutCounter() {
    Number value = (Number)this.storedValueForKey("emailDaemonTimeoutCounter");
    if(value == null) {
      value = new Integer(0);
    }
    return value;
  }
  
  public void setEmailDaemonTimeoutCounter( Number value ) {
    this.takeStoredValueForKey(value, "emailDaemonTimeoutCounter");
  }
  
  
  /**
   * Reads an unset flag as 0, so only a stored Integer 1 counts as enabled in emailEnabledBoolean
   * and statusIcon.
   */
  public Number emailEnabled() {
    return ((Number)this.storedValueForKey("emailEnabled") == null) ? new Integer(0) : (Number)this.storedValueForKey("emailEnabled");
  }
  
  public boolean emailEnabledBoolean() {
    return new Integer(1).equals(this.emailEnabled());
  }
  
  public void setEmailEnabled( Number value ) {
    this.takeStoredValueForKey(value, "emailEnabled");
  }
  
  
  public String emailHost() {
    return (String)this.storedValueForKey("emailHost");
  }
  
  public void setEmailHost( String value ) {
    this.takeStoredValueForKey(value, "emailHost");
  }
  
  
  
  /**
   * Trimmed on both read and write, so stray spaces never reach address parsing. StringUtils.trim
   * passes null through.
   */
  public String mailTicketsEmail() {
    return StringUtils.trim((String)this.storedValueForKey("mailTicketsEmail"));
  }
  
  public void setMailTicketsEmail( String value ) {
    this.takeStoredValueForKey(StringUtils.trim(value), "mailTicketsEmail");
  }
  
  
  public String exchangeCdoHost() {
    return (String)this.storedValueForKey("exchangeCdoHost");
  }
  
  public void setExchangeCdoHost( String value ) {
    this.takeStoredValueForKey(value, "exchangeCdoHost");
  }
  
  
  
  /**
   * An unset protocol reads as IMAP's id, so mailTicketsProtocolObj and port treat new accounts as
   * IMAP.
   */
  public Number mailTicketsProtocol() {
    return ((Number)this.storedValueForKey("mailTicketsProtocol") == null) ? MailProtocol.IMAP.id : (Number)this.storedValueForKey("mailTicketsProtocol");
  }
  
  public MailProtocol mailTicketsProtocolObj() {
    return MailProtocol.protocolForId(this.mailTicketsProtocol());
  }
  
  public void setMailTicketsProtocol( Number value ) {
    this.takeStoredValueForKey(value, "mailTicketsProtocol");
  }
  
  
  
  public ProblemType problemType() {
    return (ProblemType)this.storedValueForKey("problemType");
  }
  
  public void setProblemType( ProblemType value ) {
    this.takeStoredValueForKey(value, "problemType");
  }
  
  /**
   * Reading decrypts the value if it is encrypted, and writing encrypts it if it is not. Calling
   * this therefore turns a plaintext stored password into ciphertext and leaves an already
   * encrypted one as it was.
   */
  public void encryptPasswordIfNecessary() {
    this.setPasswordDES(this.passwordDES());
  }
  
  /**
   * The key comes from the subscriber's preference, so subscriber and preference must be set
   * before this is called.
   */
  public String passwordDES() {
    return MDSCryptString.decryptIfEncrypted(this.password_2(), this.subscriber().preference().initCodeStringValue());
  }
  
  public void setPasswordDES( String value ) {
    this.setPassword_2(MDSCryptString.encryptIfUnencrypted(value, this.subscriber().preference().initCodeStringValue()));
  }
  
  private String password_2() {
    return (String)this.storedValueForKey("password");
  }
  
  private void setPassword_2( String value ) {
    this.takeStoredValueForKey(value, "password");
  }
  
  
  public String userName() {
    return (String)this.storedValueForKey("userName");
  }
  
  public void setUserName( String value ) {
    this.takeStoredValueForKey(value, "userName");
  }
  
  
  
  public TechGroup techgroup() {
    return (TechGroup)this.storedValueForKey("techgroup");
  }
  
  public void setTechgroup( TechGroup value ) {
    this.takeStoredValueForKey(value, "techgroup");
  }
  
  
  public Subscriber subscriber() {
    return (Subscriber)this.storedValueForKey("subscriber");
  }
  
  public void setSubscriber( Subscriber value ) {
    this.takeStoredValueForKey(value, "subscriber");
  }
  
  
  /**
   * An unset port is derived from protocol and SSL flag. For example, POP3 with useSsl 1 gives 995
   * and POP3 without it gives 110. Exchange gives -1. A stored port always wins over the derived
   * one.
   */
  public Number port() {
    Number value = (Number)this.storedValueForKey("port");
    if(value == null) {
      boolean usingSsl = (new Integer(1).equals(this.useSsl()));
      MailProtocol protocol = MailProtocol.protocolForId(this.mailTicketsProtocol());
      value = protocol.getDefaultPort(usingSsl);
    }
    return value;
  }
  
  public void setPort( Number value ) {
    this.takeStoredValueForKey(value, "port");
  }
  
  
  /**
   * Only an Integer 1 counts as true, so null or 0 means no SSL.
   */
  public boolean useSslBoolean() {
    return (new Integer(1).equals(this.useSsl()));
  }
  
  
  public Number useSsl() {
    return (Number)this.storedValueForKey("useSsl");
  }
  
  public void setUseSsl( Number value ) {
    this.takeStoredValueForKey(value, "useSsl");
  }
  
  
  
  public Number confirmationNeededToEnable() {
    return (Number)this.storedValueForKey("confirmationNeededToEnable");
  }
  
  public void setConfirmationNeededToEnable( Number value ) {
    this.takeStoredValueForKey(value, "confirmationNeededToEnable");
  }
  
  
  
  public String confirmedAccountSettings() {
    return (String)this.storedValueForKey("confirmedAccountSettings");
  }
  
  public void setConfirmedAccountSettings( String value ) {
    this.takeStoredValueForKey(value, "confirmedAccountSettings");
  }
  
  /**
   * Concatenates the stored, possibly encrypted, password rather than the decrypted one. Null
   * parts appear as the text "null", so user "u", password "p" and host "h" give "u:p@h".
   */
  public String accountSettingsStr() {
    return this.userName() + ":" + this.password_2() + "@" + this.emailHost();
  }
  
  /**
   * The comparison ignores case. A null confirmed string gives false, so settings that were never
   * confirmed count as unconfirmed.
   */
  public boolean settingsAreConfirmed() {
    return (this.accountSettingsStr().equalsIgnoreCase(this.confirmedAccountSettings()));
  }
  
  public boolean isExchangeAccount() {
    return MailProtocol.EXCHANGE_WEB_SERVICES.equals(this.mailTicketsProtocolObj());
  }
 
  /**
   * Falls back to the subscriber's default SMTP server when none is stored on the account. The
   * result can still be null, which replyToInternetAddress allows for.
   */
  public SmtpServer smtpServer() {
    SmtpServer server = (SmtpServer) this.storedValueForKey("smtpServer");
    if (server==null) server = SmtpServer.defaultSmtpServerForSubscriber(this.subscriber());
    return server;
  }

  public void setSmtpServer(SmtpServer value) {
    this.takeStoredValueForKey(value, "smtpServer");
  }
  
  /**
   * Prefers the email address, then the host, then a placeholder. For example, an empty address
   * with host "h" on the default account shows "h (default)".
   */
  public String displayString() {
    String displayName = this.mailTicketsEmail();
    if(MDSUtils.isEmptyOrNullString(displayName)) {
      displayName = this.emailHost();
      if(MDSUtils.isEmptyOrNullString(displayName)) {
        displayName = "(no address provided)";
      }
    }
    
    if(this.isDefaultBoolean()) {
      displayName = displayName + " (default)";
    }
    
    return displayName;
  }
  
  public boolean isDefaultBoolean() {
    return (new Integer(1).equals(this.isDefault()));
  }
  
  public Number isDefault() {
    return (Number)this.storedValueForKey("isDefault");
  }
  
  public void setIsDefault(Number value) {
    this.takeStoredValueForKey(value, "isDefault");
  }
  
  public Integer useNtlm() {
    return (Integer)this.storedObjectForKey("useNtlm");
  }
  
  public boolean useNtlmBoolean() {
    // Uses the Integer constant 1, so only an Integer 1 counts as NTLM being on.
    return NumberUtils.INTEGER_ONE.equals(this.useNtlm());
  }
  
  public void setUseNtlm(Integer value) {
    this.takeStoredValueForKey(value, "useNtlm");
  }
  
  /**
   * Stores the boolean as the Integer 1 or 0 that useNtlmBoolean reads back.
   */
  public void setUseNtlmBoolean(boolean useNtlm) {
    this.setUseNtlm(useNtlm ? NumberUtils.INTEGER_ONE : NumberUtils.INTEGER_ZERO);
  }
  
  /**
   * A null subscriber gives an empty array and no fetch is run. Otherwise the subscriber is moved
   * into ec so that the binding belongs to the same editing context as the fetch.
   */
  public static NSArray<EmailAccount> emailAccountsForSubscriber(EOEditingContext ec, Subscriber subscriber) {
    
    if (subscriber == null) {
      return NSArray.emptyArray();
    }
    
    NSDictionary<String, Subscriber> bindings =
      new NSDictionary<String, Subscriber>(MDSUtils.localInstanceOfObject(ec, subscriber), "subscriber");
    NSArray<EmailAccount> emailAccounts =
      MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
        ec, EmailAccount.class, "AccountsForSubscriber", bindings);
    
    return emailAccounts;
  }
  
  @SuppressWarnings("unchecked")
  public static EmailAccount emailAccountForProblemType(EOEditingContext ec, ProblemType problemtype) {
    // Uses the email account of the closest RT; no fallback if that fails.
    return problemtype.emailAccountOfClosestRT();
  }
  
  /**
   * Both objects are moved into ec before binding, and the named fetch specification decides how
   * they filter the accounts.
   */
  @SuppressWarnings("unchecked")
  public static NSArray<EmailAccount> accountsForTechGroupAndProblemType(EOEditingContext ec, TechGroup techGroup, ProblemType problemtype) {
    NSDictionary<String, Object> bindings  = new NSMutableDictionary<String, Object>();
    bindings.takeValueForKey(MDSUtils.localInstanceOfObject(ec, problemtype), "problemType");
    bindings.takeValueForKey(MDSUtils.localInstanceOfObject(ec, techGroup), "techGroup");
    NSArray<EmailAccount> accounts =
      MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, EmailAccount.class, "AccountForTechGroupAndProblemType", bindings);
    return accounts;
  }
  
  /**
   * Fetches in the subscriber's own editing context, so the result lives there. Any fetch failure
   * is logged and gives null, the same as a null subscriber.
   */
  public static EmailAccount defaultEmailAccountForSubscriber(Subscriber subscriber) {
    
    if(subscriber == null) {
      return null;
    }
    
    EmailAccount emailAccount = null;
    
    @SuppressWarnings("unchecked")
    NSDictionary<String, Subscriber> bindings =
      new NSDictionary<String, Subscriber>(subscriber, "subscriber");
    
    try {
      emailAccount =
        MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(
          subscriber.editingContext(), EmailAccount.class, "DefaultEmailAccount", bindings);
    }
    catch(Exception e) {
      EmailAccount._logger.error("Unable to find default EmailAccount for subscriber " + ((subscriber == null) ? null : subscriber.id()), e);
      emailAccount = null;
    }
    
    return emailAccount;
    
  }

  @Override
  public String toString() {
    // Returns the trimmed address, which can be null when none is set.
    return this.mailTicketsEmail();
  }
  
  /**
   * Only null falls back to "INBOX". A stored empty string is returned unchanged.
   */
  public String inboxFolder() {
    String inboxFolder = (String) this.storedObjectForKey("inboxFolder");
    return inboxFolder == null ? DEFAULT_INBOX_FOLDER : inboxFolder;
  }

  public void setInboxFolder(String value) {
    this.takeStoredValueForKey(value, "inboxFolder");
  }
  
  /**
   * An unset value reads as 0, so allowAutoSubmittedBoolean stays false until an Integer 1 is
   * stored.
   */
  public Number allowAutoSubmitted() {
    return ((Number) this.storedValueForKey("allowAutoSubmitted") == null) ? new Integer(0) : (Number) this.storedValueForKey("allowAutoSubmitted");
  }
  
  public void setAllowAutoSubmitted(Number value) {
    this.takeStoredValueForKey(value, "allowAutoSubmitted");
  }
  
  public boolean allowAutoSubmittedBoolean() {
    return (new Integer(1).equals(this.allowAutoSubmitted()));
  }

}
