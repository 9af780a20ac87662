/* Stand-in for the jXchange CDO 1.21 client class org.jxchange.client.cdo121.JXCdoFields, written for this project from its callers (util/exchange/cdo). CDO over DCOM cannot be had here: the stand-in reads the same on-disk mailboxes as the jec stand-in. */
package org.jxchange.client.cdo121;

import org.jinterop.dcom.core.JIVariant;

/**
 * The fields (MAPI properties) of a message or attachment.
 */
public class JXCdoFields extends JXCdoObject {

	public JXCdoFields(JXCdoSession session, JIVariant reference) throws JXCdoException {
		super(session, reference, "fields");
	}

	/**
	 * The field with the given property tag; the property set is not used.
	 */
	public JIVariant Item(JIVariant propertyTag, JIVariant propertySet) throws JXCdoException {
		return reference("field", index(propertyTag) + ":" + key());
	}
}
