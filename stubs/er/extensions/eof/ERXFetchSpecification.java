/* Stand-in for Project Wonder's ERXFetchSpecification (er.extensions.eof), written for this project from its callers. */
package er.extensions.eof;

import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

/** A fetch specification typed by the objects it fetches. */
public class ERXFetchSpecification<T> extends EOFetchSpecification {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ERXFetchSpecification(String entityName, EOQualifier qualifier, NSArray<? extends EOSortOrdering> sortOrderings, boolean usesDistinct, boolean isDeep, NSDictionary hints) {
		super(entityName, qualifier, (NSArray) sortOrderings, usesDistinct, isDeep, hints);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ERXFetchSpecification(String entityName, EOQualifier qualifier, NSArray<? extends EOSortOrdering> sortOrderings) {
		super(entityName, qualifier, (NSArray) sortOrderings);
	}

	/** The objects the specification fetches into the editing context. */
	@SuppressWarnings("unchecked")
	public NSArray<T> fetchObjects(EOEditingContext ec) {
		return ec.objectsWithFetchSpecification(this);
	}
}
