/* Stand-in for the jXchange CDO 1.21 client class org.jxchange.client.cdo121.JXCdoSession, written for this project from its callers (util/exchange/cdo). CDO over DCOM cannot be had here: the stand-in reads the same on-disk mailboxes as the jec stand-in. */
package org.jxchange.client.cdo121;

import java.io.File;

import jec.EWSConnector;
import jec.ExchangeGeneralException;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.JIVariant;

/**
 * A CDO session. Logon opens the mailbox named by the profile ("server\nuser") in the folder of
 * the system property jec.mailbox.dir (see jec.EWSConnector); there is one info store, "Mailbox -
 * user", whose root folder is the mailbox folder.
 */
public class JXCdoSession {

	/** Default folders by CDO folder constant (0 = calendar ... 8 = tasks). */
	private static final String[] DEFAULT_FOLDERS = { "Calendar", EWSConnector.INBOX, "Outbox", "Sent Items", EWSConnector.DELETED_ITEMS, "Contacts",
			"Journal", "Notes", "Tasks" };

	private final String _cdoHost;
	private final String _domain;
	private final String _userName;
	private final String _password;
	private EWSConnector _connector;
	private String _mailboxUser;

	public JXCdoSession(String cdoHost, String domain, String userName, String password) {
		_cdoHost = cdoHost;
		_domain = domain;
		_userName = userName;
		_password = password;
	}

	/**
	 * Logs on. The seventh argument is the profile: Exchange server, newline, mailbox user.
	 */
	public void Logon(JIVariant profileName, JIVariant profilePassword, JIVariant showDialog, JIVariant newSession, JIVariant parentWindow,
			JIVariant noMail, JIVariant profileInfo) throws JXCdoException {
		String server = _cdoHost;
		String user = _userName;
		try {
			String info = profileInfo.getObjectAsString2();
			if (info != null && info.indexOf('\n') >= 0) {
				server = info.substring(0, info.indexOf('\n'));
				user = info.substring(info.indexOf('\n') + 1);
			}
		} catch (JIException e) {
			// no profile information: the session's own user
		}
		String domainAndUser = (_domain == null || _domain.length() == 0) ? user : _domain + "\\" + user;
		EWSConnector connector = new EWSConnector(server, domainAndUser, _password, null, false, user);
		try {
			connector.mailboxRoot();
		} catch (ExchangeGeneralException e) {
			throw new JXCdoException("Logon failed: " + e.getMessage(), e);
		}
		_connector = connector;
		_mailboxUser = user;
	}

	public void Logoff() throws JXCdoException {
		_connector = null;
	}

	EWSConnector connector() throws JXCdoException {
		if (_connector == null) {
			throw new JXCdoException("Not logged on.");
		}
		return _connector;
	}

	String mailboxUser() {
		return _mailboxUser;
	}

	File fileForId(String id) throws JXCdoException {
		try {
			return connector().fileForId(id);
		} catch (ExchangeGeneralException e) {
			throw new JXCdoException(e.getMessage(), e);
		}
	}

	String idForFile(File file) throws JXCdoException {
		try {
			return connector().idForFile(connector().mailboxRoot(), file);
		} catch (ExchangeGeneralException e) {
			throw new JXCdoException(e.getMessage(), e);
		}
	}

	public JIVariant GetInfoStores() throws JXCdoException {
		connector();
		return JXCdoObject.reference("infostores", "");
	}

	/**
	 * The default folder for a CDO folder constant (1 = Inbox, 4 = Deleted Items ...), created
	 * when missing.
	 */
	public JIVariant GetDefaultFolder(JIVariant folderType) throws JXCdoException {
		int type = JXCdoObject.index(folderType);
		if (type < 0 || type >= DEFAULT_FOLDERS.length) {
			throw new JXCdoException("Unknown default folder: " + type);
		}
		File folder = fileForId(DEFAULT_FOLDERS[type]);
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new JXCdoException("Unable to create folder " + DEFAULT_FOLDERS[type]);
		}
		return JXCdoObject.reference("folder", DEFAULT_FOLDERS[type]);
	}
}
