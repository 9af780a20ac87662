/*
 * Adapts a jXchange CDO session to SessionProxy: it is built with the CDO host, connect creates
 * the session and logs on, getDefaultFolder finds the mailbox root folder, and close logs off.
 * connect must run before getDefaultFolder, because it sets both _session and _connectionInfo.
 * Failures are logged with the connection details and rethrown as MessagingException.
 */
package com.bravelin.util.exchange.cdo;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.exchange.ExchangeFolder;
import com.bravelin.util.exchange.ExchangeStore;
import com.bravelin.util.exchange.FolderProxy;
import com.bravelin.util.exchange.SessionProxy;

import javax.mail.MessagingException;

import jec.EWSConnectorInterface;

import org.apache.log4j.Logger;
import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIVariant;
import org.jxchange.client.cdo121.JXCdoException;
import org.jxchange.client.cdo121.JXCdoFolder;
import org.jxchange.client.cdo121.JXCdoInfoStore;
import org.jxchange.client.cdo121.JXCdoInfoStores;
import org.jxchange.client.cdo121.JXCdoSession;

public class JxchangeSessionProxy implements SessionProxy {
	
	protected static Logger _logger = LoggerUtils.getLogger(JxchangeSessionProxy.class);
	
	/**
	 * Null until connect succeeds in creating it. close checks for null, so it can be called
	 * without an earlier connect.
	 */
	private JXCdoSession _session;
	private ExchangeStore.ConnectionInfo _connectionInfo;
	
	/**
	 * The CDO host to which we connect, not an Exchange server.
	 */
	private String _cdoHost;
	
	public JxchangeSessionProxy(String cdoHost) {
		_cdoHost = cdoHost;
	}
	
	/** CDO logs on through DCOM's own authentication, so useNtlm does not apply. */
	public void connect(ExchangeStore.ConnectionInfo connectionInfo, boolean useNtlm) throws MessagingException {
		try {
			// Assigned before anything that can throw, so the error log in the catch below can
			// name the account even when session construction fails.
			_connectionInfo = connectionInfo;
			_session = new JXCdoSession(
					_cdoHost, 
					_connectionInfo.domain(), 
					_connectionInfo.userName(),
					_connectionInfo.password());
			// The final profile argument joins the Exchange server name and the user name with a
			// newline.
			_session.Logon(new JIString(_connectionInfo.userName()).Variant,
	                new JIString(_connectionInfo.password()).Variant,
	                new JIVariant(false),
	                new JIVariant(true),
	                new JIVariant(false),
	                new JIVariant(false),
	                new JIString(_connectionInfo.exchangeServer() + "\n" + _connectionInfo.userName()).Variant);	            // profile information
		} catch (Exception e) {
			_logger.error("Error while attempting to connect to " + _connectionInfo, e);
			throw new MessagingException("Unable to log on to session.", e);
		}
	}
	
	/** A CDO session has no EWS connector. */
	public EWSConnectorInterface connector() {
		return null;
	}

	public void close() throws MessagingException {
		try {
			if (_session != null) {
				_session.Logoff();
			}
		} catch (JXCdoException e) {
			throw new MessagingException("Unable to log off session.", e);
		}
	}

	public ExchangeFolder getDefaultFolder() throws MessagingException {
		try {
			JXCdoInfoStores infoStores = new JXCdoInfoStores(_session, _session.GetInfoStores());
			JXCdoFolder rootFolder = getRootFolder(infoStores);
			// A null root folder means no info store name starts with "Mailbox". The exception
			// thrown here is caught just below and wrapped again, so callers see "Unable to
			// retrieve default folder." with this one as the cause.
			if (rootFolder == null) {
				throw new MessagingException(
						"Unable to find root folder for account: " + _connectionInfo);
			}
			FolderProxy rootFolderProxy = new JxchangeFolderProxy(rootFolder);
			return new ExchangeFolder(rootFolderProxy);
		} catch (Exception e) {
			_logger.error("Unable to get default folder for login information: " + _connectionInfo, e);
			throw new MessagingException("Unable to retrieve default folder.", e);
		}
	}
		
	private JXCdoFolder getRootFolder(JXCdoInfoStores infoStores) throws JIException, JXCdoException {
		JXCdoFolder rootFolder = null;
		int storeCount = infoStores.GetCount().getObjectAsInt();
		// Info stores are indexed from 1. The first store whose name starts with "Mailbox" wins:
		// with stores "Public Folders" and "Mailbox - user", the second one is chosen and the loop
		// stops.
		for (int i = 1; i <= storeCount; ++i) {
            JXCdoInfoStore infoStore = new JXCdoInfoStore(_session, infoStores.Item(new JIVariant(i)));
            System.out.println("Info Store " + i + ": " + infoStore.GetName().getObjectAsString2());
            String storeName = infoStore.GetName().getObjectAsString2();
            if (storeName.startsWith("Mailbox")) {
            	rootFolder = new JXCdoFolder(_session, infoStore.GetRootFolder());
            	break;
            }
		}
		return rootFolder;
	}


}
