/* Stand-in for Project Wonder's ERXEOAccessUtilities (er.extensions.eof), written for this project from its callers. */
package er.extensions.eof;

import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.foundation.NSArray;

/** Database helpers the application calls. */
public class ERXEOAccessUtilities {

	/** The number of rows that match the fetch specification (read as raw rows, no objects are made). */
	public static Integer rowCountForFetchSpecification(EOEditingContext ec, EOFetchSpecification fetchSpec) {
		EOFetchSpecification countSpec = (EOFetchSpecification) fetchSpec.clone();
		countSpec.setFetchesRawRows(true);
		countSpec.setPrefetchingRelationshipKeyPaths(null);
		countSpec.setSortOrderings(null);
		NSArray<?> rows = ec.objectsWithFetchSpecification(countSpec);
		return Integer.valueOf(rows.count());
	}
}
