/* Stand-in for the jXchange CDO 1.21 client class org.jxchange.client.cdo121.JXCdoInfoStores, written for this project from its callers (util/exchange/cdo). CDO over DCOM cannot be had here: the stand-in reads the same on-disk mailboxes as the jec stand-in. */
package org.jxchange.client.cdo121;

import org.jinterop.dcom.core.JIVariant;

/**
 * The session's info stores: the one mailbox.
 */
public class JXCdoInfoStores extends JXCdoObject {

	public JXCdoInfoStores(JXCdoSession session, JIVariant reference) throws JXCdoException {
		super(session, reference, "infostores");
	}

	public JIVariant GetCount() throws JXCdoException {
		return new JIVariant(1);
	}

	/** Item 1 (collections count from 1). */
	public JIVariant Item(JIVariant index) throws JXCdoException {
		if (index(index) != 1) {
			throw new JXCdoException("No info store " + index(index));
		}
		return reference("infostore", "1");
	}
}
