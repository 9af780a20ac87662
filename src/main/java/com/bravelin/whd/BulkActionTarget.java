package com.bravelin.whd;

/**
 * Implemented by objects that can be selected for inclusion in a bulk action.
 */
public interface BulkActionTarget {

	public boolean selectedForBulkAction();
	public void setSelectedForBulkAction(boolean bulkAction);
	
}
// END public interface BulkActionTarget
