/* Stand-in for the jXchange CDO 1.21 client class org.jxchange.client.cdo121.JXCdoAttachments, written for this project from its callers (util/exchange/cdo). CDO over DCOM cannot be had here: the stand-in reads the same on-disk mailboxes as the jec stand-in. */
package org.jxchange.client.cdo121;

import java.io.IOException;
import java.lang.reflect.Proxy;

import javax.mail.MessagingException;

import jec.EWSConnector;

import org.jinterop.dcom.core.JIVariant;
import org.jinterop.dcom.impls.automation.IJIDispatch;

/**
 * The attachments of a message, in order.
 */
public class JXCdoAttachments extends JXCdoObject {

	public JXCdoAttachments(JXCdoSession session, JIVariant reference) throws JXCdoException {
		super(session, reference, "attachments");
	}

	private int _count() throws JXCdoException {
		JXCdoMessage message = new JXCdoMessage(getMySession(), reference("message", key()));
		try {
			return EWSConnector.attachmentParts(message.mimeMessage()).size();
		} catch (MessagingException | IOException e) {
			throw new JXCdoException("Unable to read attachments: " + e, e);
		}
	}

	public JIVariant GetCount() throws JXCdoException {
		return new JIVariant(_count());
	}

	/** Item 1 is the first attachment. */
	public JIVariant Item(JIVariant index) throws JXCdoException {
		int i = index(index);
		if (i < 1 || i > _count()) {
			throw new JXCdoException("No attachment " + i);
		}
		return reference("attachment", key() + "#" + (i - 1));
	}

	/**
	 * The collection's automation interface; only <code>get("Item", new Object[] { index })</code>
	 * is answered.
	 */
	public IJIDispatch getMyDispatch() {
		return (IJIDispatch) Proxy.newProxyInstance(IJIDispatch.class.getClassLoader(), new Class<?>[] { IJIDispatch.class }, (proxy, method, args) -> {
			if ("get".equals(method.getName()) && args != null && args.length == 2 && "Item".equals(args[0]) && args[1] instanceof Object[]) {
				Object[] params = (Object[]) args[1];
				if (params.length == 1 && params[0] instanceof JIVariant) {
					return new JIVariant[] { Item((JIVariant) params[0]) };
				}
			}
			if ("toString".equals(method.getName()) && (args == null || args.length == 0)) {
				return "JXCdoAttachments dispatch for " + key();
			}
			throw new UnsupportedOperationException("The CDO stand-in does not support " + method.getName());
		});
	}
}
