/* Stand-in for the jXchange CDO 1.21 client class org.jxchange.client.cdo121.JXCdoException, written for this project from its callers (util/exchange/cdo). CDO over DCOM cannot be had here: the stand-in reads the same on-disk mailboxes as the jec stand-in. */
package org.jxchange.client.cdo121;

/**
 * Any failure of a CDO call.
 */
public class JXCdoException extends Exception {

	private static final long serialVersionUID = 1L;

	public JXCdoException(String message) {
		super(message);
	}

	public JXCdoException(String message, Throwable cause) {
		super(message, cause);
	}
}
