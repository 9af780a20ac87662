/* Stand-in for the jXchange CDO 1.21 client class org.jxchange.client.cdo121.JXCdoMessages, written for this project from its callers (util/exchange/cdo). CDO over DCOM cannot be had here: the stand-in reads the same on-disk mailboxes as the jec stand-in. */
package org.jxchange.client.cdo121;

import java.io.File;

import org.jinterop.dcom.core.JIVariant;

/**
 * The messages (.eml files) of a folder, oldest first.
 */
public class JXCdoMessages extends JXCdoObject {

	public JXCdoMessages(JXCdoSession session, JIVariant reference) throws JXCdoException {
		super(session, reference, "messages");
	}

	private File[] _messages() throws JXCdoException {
		File folder = getMySession().fileForId(key());
		if (!folder.isDirectory()) {
			throw new JXCdoException("Folder not found: " + key());
		}
		return getMySession().connector().messageFiles(folder);
	}

	public JIVariant GetCount() throws JXCdoException {
		return new JIVariant(_messages().length);
	}

	/** Item 1 is the oldest message. */
	public JIVariant Item(JIVariant index) throws JXCdoException {
		File[] messages = _messages();
		int i = index(index);
		if (i < 1 || i > messages.length) {
			throw new JXCdoException("No message " + i);
		}
		return reference("message", getMySession().idForFile(messages[i - 1]));
	}
}
