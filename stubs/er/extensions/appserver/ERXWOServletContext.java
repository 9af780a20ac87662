/* Stand-in for Project Wonder's ERXWOServletContext (er.extensions.appserver), written for this project from its callers. */
package er.extensions.appserver;

import com.brimemex.appserver.WORequest;
import com.brimemex.jspservlet.WOServletContext;

/** The request context when the application runs inside a servlet container. */
public class ERXWOServletContext extends WOServletContext {

	public ERXWOServletContext(WORequest request) {
		super(request);
	}
}
