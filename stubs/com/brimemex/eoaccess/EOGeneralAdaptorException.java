/* Stand-in for WebObjects' EOAccess EOGeneralAdaptorException (com.brimemex.eoaccess), written for this project from its callers. */
package com.brimemex.eoaccess;

import com.brimemex.foundation.NSDictionary;

/**
 * A failed adaptor or database operation. For an optimistic locking failure the user info holds
 * EOAdaptorFailureKey = "EOAdaptorOptimisticLockingFailure", EOFailedAdaptorOperationKey (the
 * EOAdaptorOperation) and EOFailedDatabaseOperationKey (the EODatabaseOperation).
 */
public class EOGeneralAdaptorException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public static final String AdaptorFailureKey = "EOAdaptorFailureKey";
	public static final String AdaptorOptimisticLockingFailure = "EOAdaptorOptimisticLockingFailure";
	public static final String FailedAdaptorOperationKey = "EOFailedAdaptorOperationKey";
	public static final String FailedDatabaseOperationKey = "EOFailedDatabaseOperationKey";

	private final NSDictionary _userInfo;

	public EOGeneralAdaptorException(String message) {
		this(message, null);
	}

	public EOGeneralAdaptorException(String message, NSDictionary userInfo) {
		super(message);
		_userInfo = userInfo;
	}

	public EOGeneralAdaptorException(String message, NSDictionary userInfo, Throwable cause) {
		super(message, cause);
		_userInfo = userInfo;
	}

	public NSDictionary userInfo() {
		return _userInfo;
	}
}
