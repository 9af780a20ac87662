/* Stand-in for the jXchange CDO 1.21 client class org.jxchange.client.cdo121.JXCdoFolder, written for this project from its callers (util/exchange/cdo). CDO over DCOM cannot be had here: the stand-in reads the same on-disk mailboxes as the jec stand-in. */
package org.jxchange.client.cdo121;

import org.jinterop.dcom.core.JIVariant;

/**
 * A mail folder; the root folder has the empty id.
 */
public class JXCdoFolder extends JXCdoObject {

	public JXCdoFolder(JXCdoSession session, JIVariant reference) throws JXCdoException {
		super(session, reference, "folder");
	}

	public JIVariant GetName() throws JXCdoException {
		String id = key();
		String name = id.length() == 0 ? "Top of Information Store" : id.substring(id.lastIndexOf('/') + 1);
		return new JIVariant(name);
	}

	/** The folder id, as MoveTo takes it. */
	public JIVariant GetID() throws JXCdoException {
		return new JIVariant(key());
	}

	public JIVariant GetFolders() throws JXCdoException {
		return reference("folders", key());
	}

	public JIVariant GetMessages() throws JXCdoException {
		return reference("messages", key());
	}
}
