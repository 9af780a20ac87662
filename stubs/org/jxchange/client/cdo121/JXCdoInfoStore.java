/* Stand-in for the jXchange CDO 1.21 client class org.jxchange.client.cdo121.JXCdoInfoStore, written for this project from its callers (util/exchange/cdo). CDO over DCOM cannot be had here: the stand-in reads the same on-disk mailboxes as the jec stand-in. */
package org.jxchange.client.cdo121;

import org.jinterop.dcom.core.JIVariant;

/**
 * The mailbox info store.
 */
public class JXCdoInfoStore extends JXCdoObject {

	public JXCdoInfoStore(JXCdoSession session, JIVariant reference) throws JXCdoException {
		super(session, reference, "infostore");
	}

	/** "Mailbox - user". */
	public JIVariant GetName() throws JXCdoException {
		return new JIVariant("Mailbox - " + getMySession().mailboxUser());
	}

	public JIVariant GetRootFolder() throws JXCdoException {
		getMySession().connector();
		return reference("folder", "");
	}
}
