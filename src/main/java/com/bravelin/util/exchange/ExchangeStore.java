/*
 * A JavaMail Store that hands connecting, the default folder and closing to a SessionProxy, while
 * most other Store operations throw FeatureNotImplementedException. Callers connect first, which
 * builds a ConnectionInfo from the server, login, password, mailbox name, SSL flag and account.
 * After that they ask for the default folder and finally close. The five-argument connect retries
 * once with the NTLM setting flipped if the first attempt throws. ConnectionInfo splits a
 * domain-qualified login and supplies fallbacks for the mailbox name and email address.
 */
package com.bravelin.util.exchange;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.EmailAccount;

import java.util.Properties;
import java.util.Vector;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.mail.event.ConnectionListener;
import javax.mail.event.FolderListener;
import javax.mail.event.MailEvent;
import javax.mail.event.StoreListener;

import jec.EWSConnectorInterface;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ExchangeStore extends Store {
	
	protected static Logger _logger = LoggerUtils.getLogger(ExchangeStore.class);

	protected SessionProxy _sessionProxy;
	protected boolean _isConnected;
	protected String _mailboxName;
	protected boolean _useSsl;
	protected EmailAccount _emailAccount;
	
	public ExchangeStore(SessionProxy sessionProxy, String mailboxName, boolean useSsl, EmailAccount emailAccount) {
		// Store's constructor needs a Session, so a fresh one is built from empty Properties with
		// no authenticator; no URLName is set.
		super(getDummySession(), null);
		_sessionProxy = sessionProxy;
		_mailboxName = mailboxName;
		_useSsl = useSsl;
		_emailAccount = emailAccount;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Closing here releases the proxy's session when the store is garbage collected, even if
		// the caller never closed it.
		close();
	}
	
	private static Session getDummySession() {
		return Session.getInstance(new Properties(), null);
	}
	
	private ExchangeFolder _defaultFolder = null;
	
	@Override
	public ExchangeFolder getDefaultFolder() throws MessagingException {
		// The folder is fetched from the proxy once and cached, so later calls return the same
		// object, including after close and reconnect.
		if (_defaultFolder == null) {
			_defaultFolder = _sessionProxy.getDefaultFolder(); 
		}
		return _defaultFolder;
	}

	@Override
	public ExchangeFolder getFolder(String name) throws MessagingException {
		throw new FeatureNotImplementedException();
	}

	@Override
	public ExchangeFolder getFolder(URLName url) throws MessagingException {
		throw new FeatureNotImplementedException();
	}
	
	@Override
	public synchronized void addFolderListener(FolderListener listener) {
		throw new FeatureNotImplementedException();
	}

	@Override
	public synchronized void addStoreListener(StoreListener listener) {
		throw new FeatureNotImplementedException();
	}

	@Override
	public Folder[] getPersonalNamespaces() throws MessagingException {
		throw new FeatureNotImplementedException();
	}

	@Override
	public Folder[] getSharedNamespaces() throws MessagingException {
		throw new FeatureNotImplementedException();
	}

	@Override
	public Folder[] getUserNamespaces(String user) throws MessagingException {
		throw new FeatureNotImplementedException();
	}

	@Override
	protected void notifyFolderListeners(int type, Folder folder) {
		throw new FeatureNotImplementedException();
	}

	@Override
	protected void notifyFolderRenamedListeners(Folder oldFolder, Folder newFolder) {
		throw new FeatureNotImplementedException();
	}

	@Override
	protected void notifyStoreListeners(int type, String message) {
		throw new FeatureNotImplementedException();
	}

	@Override
	public synchronized void removeFolderListener(FolderListener listener) {
		throw new FeatureNotImplementedException();
	}

	@Override
	public synchronized void removeStoreListener(StoreListener listener) {
		throw new FeatureNotImplementedException();
	}
	
	@Override
	public synchronized void addConnectionListener(ConnectionListener listener) {
		throw new FeatureNotImplementedException();
	}

	@Override
	public URLName getURLName() {
		throw new FeatureNotImplementedException();
	}

	@Override
	protected synchronized void notifyConnectionListeners(int type) {
		throw new FeatureNotImplementedException();	
	}

	@Override
	protected boolean protocolConnect(String host, int port, String user, String password) throws MessagingException {
		throw new FeatureNotImplementedException();
	}

	@Override
	protected void queueEvent(MailEvent event, Vector vector) {
		throw new FeatureNotImplementedException();
	}

	@Override
	public synchronized void removeConnectionListener(ConnectionListener listener) {
		throw new FeatureNotImplementedException();
	}

	@Override
	protected void setURLName(URLName url) {
		throw new FeatureNotImplementedException();
	}
	
	@Override
	public String toString() {
		throw new FeatureNotImplementedException();
	}

	private ConnectionInfo _connectionInfo;
	
	@Override
	public void connect(String exchangeServer, int port, String domainAndUserName, String password) throws MessagingException {
		// The NTLM preference for the first attempt comes from the account; the fallback attempt
		// uses the opposite setting.
		connect(exchangeServer, port, domainAndUserName, password, _emailAccount.useNtlmBoolean());
	} 
	
	//Extended method. Allows the use of NTLM to NOT be used.
	public void connect(String exchangeServer, int port, String domainAndUserName, String password, boolean useNtlm) throws MessagingException {
		// A second connect without an intervening close raises IllegalStateException, not
		// MessagingException.
		if (isConnected()) {
			throw new IllegalStateException("already connected");
		}
		// Built before the try so the retry reuses it. A blank login fails here with
		// IllegalArgumentException before any server contact.
		_connectionInfo = new ConnectionInfo(exchangeServer, domainAndUserName, password, _mailboxName, _useSsl, _emailAccount);
		try {
			connect(useNtlm);
		} catch (Exception ex) {
			_logger.warn("Unable to connect to exchange server '" + _connectionInfo + (useNtlm ? " using NTLM. Trying again without..." : " without NTLM. Trying again with NTLM..."), ex);
			connect(!useNtlm);
		}
		// Reached only after one of the two attempts succeeded.
		setConnected(true);
	}
	
	public void connect(boolean useNtlm) throws MessagingException {
		// Connection info exists only after the five-argument connect has run. Calling this
		// directly reconnects with the stored info but does not change the connected flag.
		if (_connectionInfo == null) {
			throw new IllegalStateException("Attempt to connect to ExchangeStore without first initializing connection info.");
		}
		_sessionProxy.connect(_connectionInfo, useNtlm);
	}
	
	public boolean isConnected() {
		return _isConnected;
	}
	
	protected void setConnected(boolean value) {
		_isConnected = value;
	}

	@Override
	public synchronized void close() throws MessagingException {
		if (_sessionProxy != null) {
			// If the proxy's close throws, the connected flag is left unchanged.
			_sessionProxy.close();
		}
		setConnected(false);
	}
	
	public EWSConnectorInterface connector() {
	  // Gives callers the proxy's EWS connector for operations that Store itself does not cover.
	  return _sessionProxy.connector();
	}
	
	/**
	 * Holds one attempt's settings. Nothing changes its fields after the constructor.
	 */
	public static class ConnectionInfo {
		private String _exchangeServer;
		private String _domain;
		private String _userName;
		private String _password;
		private boolean _useSsl;
		private String _mailboxName;
		private EmailAccount _emailAccount;
		
		public ConnectionInfo(String exchangeServer, String domainAndUsername, String password, String mailboxName, boolean useSsl, EmailAccount emailAccount) {
			setDomainAndUsername(domainAndUsername);
			_exchangeServer = exchangeServer;
			_password = password;
			_useSsl = useSsl;
			_mailboxName = mailboxName;
			_emailAccount = emailAccount;
		}
		
		private void setDomainAndUsername(String domainAndUsername) {
			if (StringUtils.isBlank(domainAndUsername)) {
				throw new IllegalArgumentException("Username cannot be blank");
			}
			// The pattern matches either a slash or a backslash. "CORP\jdoe" gives domain CORP and
			// user jdoe. "jdoe" gives an empty domain and user jdoe. "a/b/c" yields three parts,
			// so the domain is empty and the user is "a".
			String[] domainAndName = domainAndUsername.split("[/\\\\]");
			if (domainAndName.length == 2) {
				_domain = domainAndName[0];
				_userName = domainAndName[1];
			} else {
				_domain = "";
				_userName = domainAndName[0];
			}
		}
		
		public String exchangeServer() {
			return _exchangeServer;
		}
		
		public String domain() {
			return _domain;
		}
		
		public String userName() {
			return _userName;
		}
		
		public String domainAndUserName() {
			// Always rejoins with a backslash, so a login given as "CORP/jdoe" comes back as
			// "CORP\jdoe".
			return StringUtils.isBlank(_domain) ? _userName : _domain + '\\' +_userName;
		}
		
		public String password() {
			return _password;
		}

		public String mailboxName() {
			// A blank mailbox name falls back to the user name, so "CORP\jdoe" with no mailbox
			// opens "jdoe".
			return StringUtils.isBlank(_mailboxName) ? _userName : _mailboxName;
		}
		
		public boolean useSsl() {
			return _useSsl;
		}
		
		public String emailAddress() {
			
			// Without an account, the bare user name is used as the address.
			return _emailAccount == null ? _userName : _emailAccount.mailTicketsEmail();
		}
		
		@Override
		public String toString() {
			return domainAndUserName() + "@" + _exchangeServer;
		}
	}

}
