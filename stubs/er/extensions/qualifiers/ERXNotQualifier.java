/* Stand-in for Project Wonder's ERXNotQualifier (er.extensions.qualifiers), written for this project from its callers. */
package er.extensions.qualifiers;

import com.brimemex.eocontrol.EONotQualifier;
import com.brimemex.eocontrol.EOQualifier;

import er.extensions.eof.ERXQ;

/** The negation of a qualifier, chainable with others. */
public class ERXNotQualifier extends EONotQualifier implements ERXChainableQualifier {
	private static final long serialVersionUID = 1L;

	public ERXNotQualifier(EOQualifier qualifier) {
		super(qualifier);
	}

	public ERXAndQualifier and(EOQualifier... qualifiers) {
		return ERXQ.and(ERXQ.prepend(this, qualifiers));
	}

	public ERXOrQualifier or(EOQualifier... qualifiers) {
		return ERXQ.or(ERXQ.prepend(this, qualifiers));
	}

	public ERXNotQualifier not() {
		return new ERXNotQualifier(this);
	}
}
