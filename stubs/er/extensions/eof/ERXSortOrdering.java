/* Stand-in for Project Wonder's ERXSortOrdering (er.extensions.eof), written for this project from its callers. */
package er.extensions.eof;

import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSSelector;

/** A sort ordering; the comparison selectors and array sorting come from EOSortOrdering. */
public class ERXSortOrdering extends EOSortOrdering {
	private static final long serialVersionUID = 1L;

	public ERXSortOrdering(String key, NSSelector selector) {
		super(key, selector);
	}

	public static ERXSortOrdering sortOrderingWithKey(String key, NSSelector selector) {
		return new ERXSortOrdering(key, selector);
	}
}
