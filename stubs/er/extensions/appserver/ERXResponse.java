/* Stand-in for Project Wonder's ERXResponse (er.extensions.appserver), written for this project from its callers. */
package er.extensions.appserver;

import com.brimemex.appserver.WOResponse;

/** A response built directly by an action. */
public class ERXResponse extends WOResponse {

	public ERXResponse() {
		super();
	}
}
