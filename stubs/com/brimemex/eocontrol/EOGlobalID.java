/* Stand-in for WebObjects' EOControl EOGlobalID (com.brimemex.eocontrol), written for this project from its callers. */
package com.brimemex.eocontrol;

import java.io.Serializable;

/**
 * Identity of a stored object independent of any editing context: EOKeyGlobalID for stored rows,
 * EOTemporaryGlobalID for inserted objects not saved yet.
 */
public abstract class EOGlobalID implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/**
	 * Posted (by eoaccess, after a commit) with userInfo {temporary global ID = permanent global ID};
	 * the editing contexts re-key their objects (see EOObjectStoreCoordinator).
	 */
	public static final String GlobalIDChangedNotification = "EOGlobalIDChangedNotification";

	public boolean isTemporary() {
		return false;
	}

	@Override
	public Object clone() {
		return this;
	}
}
