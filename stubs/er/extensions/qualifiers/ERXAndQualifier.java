/* Stand-in for Project Wonder's ERXAndQualifier (er.extensions.qualifiers), written for this project from its callers. */
package er.extensions.qualifiers;

import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;

import er.extensions.eof.ERXQ;

/** An AND of qualifiers (an empty one is true) that chains with others. */
public class ERXAndQualifier extends EOAndQualifier implements ERXChainableQualifier {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ERXAndQualifier(NSArray<? extends EOQualifier> qualifiers) {
		super((NSArray) qualifiers);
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
