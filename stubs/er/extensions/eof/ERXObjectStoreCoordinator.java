/* Stand-in for Project Wonder's ERXObjectStoreCoordinator (er.extensions.eof), written for this project from its callers. */
package er.extensions.eof;

import com.brimemex.eocontrol.EOObjectStoreCoordinator;

/**
 * An object store coordinator of its own (its own database connection and snapshots), used for
 * work apart from the sessions' default one.
 */
public class ERXObjectStoreCoordinator extends EOObjectStoreCoordinator {

	/**
	 * @param shouldRegister whether other coordinators hear of this one's saves; this EOF layer
	 * keeps every coordinator's snapshots current, so there is nothing more to do
	 */
	public ERXObjectStoreCoordinator(boolean shouldRegister) {
		super();
	}
}
