package com.bravelin.whd;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.MDSProgressStatus;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

/**
 * An action applied to a batch of objects. applyChangesToObjects reports failures through
 * errorMessage and can abort with BulkActionAbortedException.
 */
public interface BulkAction {
	
	
	/**
	 * Key names shared between implementations and their callers.
	 */
	public static final String STOP_FLAG = "stopFlag";
	public static final String DEMO_MODE_FLAG = "demoModeFlag";
	
	/**
	 * This is run to complete the bulk action.
	 * @throws BulkActionAbortedException if the bulk action is aborted
	 */
	public void applyChangesToObjects(EOEditingContext targetEc, DialogMessage errorMessage, 
			MDSProgressStatus progressStatus, NSArray objects, Tech aTech, Preference aPref,
			NSDictionary changeDictionary, NSDictionary assetAttrDict) throws BulkActionAbortedException;
	
	/**
	 * A checked exception, so every caller of applyChangesToObjects must handle an abort.
	 */
	public static class BulkActionAbortedException extends Exception {
		
		public BulkActionAbortedException(String message) {
			super(message);
		}
		
	}
	// END public static class BulkActionAbortedException extends Exception

	public EOEditingContext editingContext();

	public boolean isPlaceHolderForNewBulkAction();

	public boolean isNew();

	public boolean isShared();

	/**
	 * Returned as a Number rather than a boolean.
	 */
	public Number isForOneTimeUse();
	public void setIsForOneTimeUse(Number value);
	
	public String nameForDropdown();

	public Tech bulkActionCreator();

	public String name();

	public String descriptionOfChanges(Preference currentPreference, Tech aSubscriber, NSDictionary assetAttrDict);
	
}
// END public interface BulkAction
