/* Stand-in for Project Wonder's ERXDirectAction (er.extensions.appserver), written for this project from its callers. */
package er.extensions.appserver;

import com.brimemex.appserver.WODirectAction;
import com.brimemex.appserver.WORequest;

/** The base class of the application's direct actions. */
public class ERXDirectAction extends WODirectAction {

	public ERXDirectAction(WORequest request) {
		super(request);
	}
}
