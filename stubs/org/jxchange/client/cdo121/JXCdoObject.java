/* Part of the stand-in for the jXchange CDO 1.21 client (org.jxchange.client.cdo121), written for this project: the common base of its objects. */
package org.jxchange.client.cdo121;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.JIVariant;

/**
 * A CDO object of the stand-in. Objects are passed around as JIVariants holding a reference
 * string "kind:key" (e.g. "folder:Inbox", "message:Inbox/a.eml"); the wrapper classes are built
 * from such a variant and their session.
 */
public abstract class JXCdoObject {

	private final JXCdoSession _session;
	private final String _key;

	protected JXCdoObject(JXCdoSession session, JIVariant reference, String kind) throws JXCdoException {
		_session = session;
		String ref;
		try {
			ref = reference.getObjectAsString2();
		} catch (JIException e) {
			throw new JXCdoException("Not a " + kind + " reference: " + reference, e);
		}
		if (ref == null || !ref.startsWith(kind + ":")) {
			throw new JXCdoException("Not a " + kind + " reference: " + ref);
		}
		_key = ref.substring(kind.length() + 1);
	}

	public JXCdoSession getMySession() {
		return _session;
	}

	/** The key of the reference, e.g. a folder or message id. */
	protected String key() {
		return _key;
	}

	static JIVariant reference(String kind, String key) {
		return new JIVariant(kind + ":" + key);
	}

	static int index(JIVariant index) throws JXCdoException {
		try {
			return index.getObjectAsInt();
		} catch (JIException e) {
			throw new JXCdoException("Not an index: " + index, e);
		}
	}
}
