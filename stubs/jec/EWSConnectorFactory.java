/* Stand-in for the EWS Java connector's jec.EWSConnectorFactory, written for this project from its callers (util/exchange/ews/EwsSessionProxy). */
package jec;

/**
 * Makes connectors. The stand-in connector keeps mailboxes as folders of .eml files (see
 * EWSConnector); it reads no licence and needs no key store, so the licence folder and key store
 * path are not used.
 */
public class EWSConnectorFactory {

	public EWSConnectorFactory(String licenseDir) {
	}

	/**
	 * The key store that would hold trusted server certificates.
	 */
	public void setPrivkeystoreFullPath(String path) {
	}

	/**
	 * @param exchangeServer
	 *            the server name (kept for messages)
	 * @param domainAndUserName
	 *            "DOMAIN\\user" or "user"
	 * @param password
	 *            not checked by the stand-in
	 * @param exchangePrefix
	 *            the EWS path prefix (kept for messages)
	 * @param useSsl
	 *            kept for messages
	 * @param mailboxName
	 *            the mailbox to open; blank means the user's own
	 */
	public EWSConnector createEWSConnector(String exchangeServer, String domainAndUserName, String password, String exchangePrefix, boolean useSsl,
			String mailboxName) {
		return new EWSConnector(exchangeServer, domainAndUserName, password, exchangePrefix, useSsl, mailboxName);
	}
}
