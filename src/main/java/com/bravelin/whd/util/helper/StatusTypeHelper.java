/*
 * Reports whether a status type is closed or cancelled; a null status type counts as neither.
 */
package com.bravelin.whd.util.helper;

import com.bravelin.whd.StatusType;

public class StatusTypeHelper {
	
	public static boolean isClosedOrCancelled(StatusType statusType) {
		if (statusType == null) {
			return false;
		}
		
		return statusType.isClosedStatusType() || statusType.isCancelledStatusType();
	}
}
