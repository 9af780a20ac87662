/* Stand-in for Project Wonder's ERXEnterpriseObject (er.extensions.eof), written for this project from its callers. */
package er.extensions.eof;

import com.brimemex.eocontrol.EOEnterpriseObject;

/** An enterprise object with Wonder's additions (implemented by ERXGenericRecord). */
public interface ERXEnterpriseObject extends EOEnterpriseObject {
	/** The primary key as a string (a single key's value; several keys joined), or null if not yet saved. */
	String primaryKey();

	/** Called before the editing context reverts this object's changes. */
	void willRevert();
}
