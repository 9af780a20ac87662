/* Stand-in for Project Wonder's chainable-qualifier contract (er.extensions.qualifiers), written for this project from its callers. */
package er.extensions.qualifiers;

import com.brimemex.eocontrol.EOQualifier;

/** A qualifier that combines with others: <code>ERXQ.isNull("a").or(ERXQ.equals("b", x))</code>. */
public interface ERXChainableQualifier {
	/** This qualifier and the others (null ones skipped). */
	ERXAndQualifier and(EOQualifier... qualifiers);

	/** This qualifier or the others (null ones skipped). */
	ERXOrQualifier or(EOQualifier... qualifiers);

	/** The negation of this qualifier. */
	ERXNotQualifier not();
}
