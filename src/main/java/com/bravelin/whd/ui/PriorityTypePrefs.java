/*
 * Backs a page that lists the subscriber's priority types and edits one at a time through the
 * editing context returned by ec(). edit() and newPriorityType() choose the object in
 * aPriorityTypeToEdit, open the editor and set the new-or-existing flag. save() passes new objects
 * to insert(), which adds default alert levels before saving. After an insert or a delete, the
 * session's cached priority-type array is cleared, the subscriber's refresh flag is updated and
 * the list is rebuilt. During rendering, appendToResponse resets the state that isFirstAlert uses
 * to spot the first alert in the template's loop.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Alert;
import com.bravelin.whd.Condition;
import com.bravelin.whd.Preference;
import com.bravelin.whd.PriorityType;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOObjectNotAvailableException;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

public class PriorityTypePrefs extends DetailComponent {

	/*------------------------------------------------------------------------------------*/

	protected static Logger _logger = LoggerUtils.getLogger(PriorityTypePrefs.class);

	/*------------------------------------------------------------------------------------*/
	// Component variables
	
	public PriorityType aPriorityTypeToEdit;
	/**
	 * Loop item for the list rows; edit() reads it to pick the row that was clicked.
	 */
	public PriorityType aPriorityType;
	/**
	 * True while the editor panel is open; edit() and newPriorityType() set it, and save(),
	 * delete() and cancel() clear it.
	 */
	public boolean showEditor;
	public Number aDisplayOrder;
	/**
	 * Display order captured when editing starts, before the user can change it; delete() uses it
	 * to find the neighbouring type.
	 */
	public Number displayOrderBeforeEditing;
	public PriorityType.IntervalOption aIntervalOption;
	/**
	 * Refreshed on every render as a local instance of the session preference, so that delete()
	 * can change its default priority inside ec().
	 */
	public Preference aPreference;
	/**
	 * Loop item for alerts; isFirstAlert() compares it with the alert it saw last.
	 */
	public Alert anAlert;
	/**
	 * Loop item for conditions; conditionComponent() maps its type to a subcomponent name.
	 */
	public Condition aCondition;
	public NSArray timeNumberArray;

	/*------------------------------------------------------------------------------------*/

	public PriorityTypePrefs(WOContext context) {

		super(context);
		
	} // end of PriorityTypePrefs

	/*------------------------------------------------------------------------------------*/

	public boolean synchronizesVariablesWithBindings() {
		
		// Returning false turns off automatic syncing of these public fields with the parent's
		// bindings.
		return false;
		
	} // end of synchronizesVariablesWithBindings

	/*------------------------------------------------------------------------------------*/
	// Parent component overrides
	
	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {

		// Resets the alert counter before rendering, so isFirstAlert() counts from zero on each
		// page.
		_alertLoopCounter = 0;
		_lastAlert = null;
		
		// Builds the list only when it is empty, so a render does not undo the unsaved row that
		// newPriorityType() inserted into listDG.
		if ( MDSUtils.isEmptyOrNullArray( listDG.allObjects() ) ) { buildList("PriorityType","PriorityTypes",10); }
		
		// Uses this editing context's copy of the preference, so changes made in delete() are
		// saved by ec().saveChanges().
		aPreference = MDSUtils.localInstanceOfObject(ec(), ((Session)session()).aPreference());
		
		super.appendToResponse(aResponse, aContext);
		
		// Resets the counter again after rendering, so the next request's loop also starts from
		// zero.
		_alertLoopCounter = 0;
		
	} // end appendToResponse

	/*------------------------------------------------------------------------------------*/

	public NSArray displayOrders() {
		
		// A new type is numbered one past the existing count, so it needs an extra choice; for
		// example, three existing types plus a new one give choices 1 to 4.
		int count = priorityTypeArray().count();
		
		if ( isNew() ) { count++; }
		
		NSMutableArray displayOrders = new NSMutableArray();
		for (int i=0; i<count; i++) { displayOrders.addObject( new Integer(i+1) ); }
		
		return displayOrders;
		
	} // end of displayOrders
	
	/*------------------------------------------------------------------------------------*/

	/**
	 * @return Returns the aPriorityTypeToEdit.
	 */
	public PriorityType aPriorityTypeToEdit() {
		
		return aPriorityTypeToEdit;
		
	}

	/**
	 * @param newAPriorityTypeToEdit The aPriorityTypeToEdit to set.
	 */
	public void setAPriorityTypeToEdit(PriorityType newAPriorityTypeToEdit) {
		
		aPriorityTypeToEdit = newAPriorityTypeToEdit;
		
	} // end of setAPriorityTypeToEdit

	/*------------------------------------------------------------------------------------*/

	public WOComponent edit() {
		
		// Keeps the display order from before editing, because the editor may change displayOrder
		// before delete() needs the original.
		displayOrderBeforeEditing = aPriorityType.displayOrder();
		
		setAPriorityTypeToEdit( aPriorityType );
		
		setShowEditor(true);
		setIsNew(false);
		
		return null;
		
	} // end of edit

	/*------------------------------------------------------------------------------------*/

	public String conditionComponent() {
		
		String componentName = "";

		// Picks the subcomponent by condition type code; any code other than 1, 2 or 3 throws
		// instead of rendering.
		switch ( aCondition.conditionType().intValue() ) {
		
		case 1: componentName = "NotAssignedCondition"; break;
		case 2: componentName = "NotUpdatedCondition"; break;
		case 3: componentName = "NotCompletedCondition"; break;
		default: throw new RuntimeException("INTERNAL ERROR: Unknown Condition component");
		}
		
		return componentName;
	
	} // end of conditionComponent

	/*------------------------------------------------------------------------------------*/

	public WOComponent insert() {

		// A null name is rejected before the lookup, because the fetch below binds the name.
		if (aPriorityTypeToEdit.priorityTypeName() == null) {
			
			dialogMessageObject().displayErrorMessage("You must give the Priority Type a name.");
			return null;
			
		}
		
		NSMutableDictionary ptBindings = new NSMutableDictionary();
		ptBindings.setObjectForKey( ((Session)session()).subscriber().id(), "subscriberId" );
		ptBindings.setObjectForKey( aPriorityTypeToEdit.priorityTypeName(), "priorityTypeName" );

		try {
			// Looks up a type with the same name for this subscriber; if none is found, the
			// exception is caught below and the name counts as free.
			PriorityType type = (PriorityType)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec(), "PriorityType","PriorityTypeWithName",ptBindings);
			// Finding the object being edited is allowed; only a match with a different id is
			// treated as a duplicate name.
			if ( !type.priorityTypeId().equals(aPriorityTypeToEdit.priorityTypeId()) ) {           // Editing another priority type??
				dialogMessageObject().displayErrorMessage("Another Priority Type already has this name.");
				return null;
			}
			
		} catch (EOObjectNotAvailableException e) {
			
			// Fine -- no priority types with this name.
			
		} 
		
		// The default alerts and the new type are saved together in one saveChanges(); on failure
		// the error is logged and shown, and the editor stays open.
		try {
			// Add new alerts to new priority types.
			addAlertDefautsToPriorityType(aPriorityTypeToEdit);
			ec().saveChanges();
		} catch (Exception ex) {
			_logger.error("Problem inserting new Priority Type: "+ex,ex);
			dialogMessageObject().displayErrorMessage("Problem inserting the Priority Type: "+ex);
			return null;
		} 

		dialogMessageObject().displayInfoMessage("The Priority Type was added successfully -- you may now define Alert Levels");
		((Session)session())._priorityTypeArray = null;
		// Updates the subscriber's refresh flag after the type list has changed.
		RefreshFlagHandler.updateRefreshFlagForSubscriber( subscriber(), false );
		// Rebuilds the list so it shows the saved row in place of the inserted placeholder.
		buildList("PriorityType","PriorityTypes",10); // Update list
		return null;
		
	} // end of insert

	/*------------------------------------------------------------------------------------*/
	
	private void addAlertDefautsToPriorityType ( PriorityType aPriorityType ) {
		
		// Add default alert levels to priority type.
		
		if ( aPriorityType.alerts() == null || aPriorityType.alerts().count() == 0 ) {
					
			// Runs only when the type has no alerts, and creates levels 1 to 3 with three
			// conditions each: nine conditions in all, ordered 1 to 3 as not-assigned, not-updated
			// and not-completed.
			for (int alertLevel=1;alertLevel<=3;alertLevel++) {

				Alert anAlert = new Alert();
				// Each new object is inserted into ec() before its relationships are set, so both
				// sides of each link belong to the same context.
				ec().insertObject(anAlert);
				anAlert.setPriorityType(aPriorityType);
				aPriorityType.addToAlerts(anAlert);
				anAlert.setLevel( new Integer(alertLevel) );

				// Unassigned condition
				Condition aCondition = new Condition();
				ec().insertObject(aCondition);
				aCondition.setAlert(anAlert);
				anAlert.addToConditions(aCondition);
				aCondition.setConditionType( new Integer(Condition.NOT_ASSIGNED) );
				aCondition.setDisplayOrder( new Integer(1) );

				// Not updated condition
				aCondition = new Condition();
				ec().insertObject(aCondition);
				aCondition.setAlert(anAlert);
				anAlert.addToConditions(aCondition);
				aCondition.setConditionType( new Integer(Condition.NOT_UPDATED) );
				aCondition.setDisplayOrder( new Integer(2) );

				// Not completed condition
				aCondition = new Condition();
				ec().insertObject(aCondition);
				aCondition.setAlert(anAlert);
				anAlert.addToConditions(aCondition);
				aCondition.setConditionType( new Integer(Condition.NOT_COMPLETED) );
				aCondition.setDisplayOrder( new Integer(3) );
			}

		}
			
	} // end of addAlertDefautsToPriorityType

	/*------------------------------------------------------------------------------------*/

	public WOComponent newPriorityType() {

		// First, add a new priority type.
		PriorityType newType = new PriorityType();
		// The new object sits in ec() unsaved until save() or insert() runs; cancel() discards it
		// with revert().
		ec().insertObject(newType);
		// With four existing types, maxDisplayOrder is 4, the new type gets display order 5, and
		// it is placed at index 4, the end of the list.
		int maxDisplayOrder = priorityTypeArray().count(); 
		newType.setSubscriberId( ((Session)session()).subscriber().id() );
		newType.setDisplayOrder( new Integer(maxDisplayOrder+1) );
		// Starts both time periods as fresh MDSTimePeriod objects, so the editor has objects to
		// bind to.
		newType.setReminderIntervalPeriod( new MDSTimePeriod() );
		newType.setTimePeriodUntilDue( new MDSTimePeriod() );
		
		// Records the starting order for the new type too, so delete() has a value to work from.
		displayOrderBeforeEditing = newType.displayOrder();

		// Now, show the new object in the list and switch to edit it.
		setAPriorityTypeToEdit( newType );
		listDG.insertObjectAtIndex( aPriorityTypeToEdit, maxDisplayOrder );
		
		setShowEditor(true);
		setIsNew(true);
		
		return null;
		
	} // end of newPriorityType

	/*------------------------------------------------------------------------------------*/

	@Override
	public WOComponent save() {

		// New objects go through insert(), which also creates the default alerts; the rest of this
		// method handles existing ones.
		if ( aPriorityTypeToEdit().isNew() ) { return insert(); }

		if (aPriorityTypeToEdit.priorityTypeName() == null) {
			
			dialogMessageObject().displayErrorMessage("You must give the Priority Type a name.");
			return null;
			
		}
		
		NSMutableDictionary ptBindings = new NSMutableDictionary();
		ptBindings.setObjectForKey( ((Session)session()).subscriber().id(), "subscriberId" ); 
		ptBindings.setObjectForKey( aPriorityTypeToEdit.priorityTypeName(), "priorityTypeName" );
		
		try {
			// Same duplicate-name check as insert(): a match with another id blocks the save, and
			// no match is fine.
			PriorityType type = (PriorityType)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec(), "PriorityType","PriorityTypeWithName",ptBindings);
			if ( !type.priorityTypeId().equals(aPriorityTypeToEdit.priorityTypeId()) ) {           // Editing another priority type??
				dialogMessageObject().displayErrorMessage("Another Priority Type already has this name.");
				return null;
			}
			
		} catch (EOObjectNotAvailableException e) {
			
			// Fine -- no priority types with this name.
			
		} 

		try {
			// Only an existing type is saved here, so the session cache and refresh flag are left
			// alone, unlike insert() and delete().
			ec().saveChanges();
		} catch (Exception ex) {
			_logger.error("Problem saving the Priority Type: "+ex,ex);
			dialogMessageObject().displayErrorMessage("Problem saving the Priority Type: "+ex);
			return null;
		} 

		dialogMessageObject().displayInfoMessage("The Priority Type was saved successfully.");
		setShowEditor(false);
		buildList("PriorityType","PriorityTypes",10); // Update list
		
		return null;
		
	} // end of save

	/*------------------------------------------------------------------------------------*/

	public boolean showEditor() {
		
		return showEditor;
		
	} // end of showEditor

	/*------------------------------------------------------------------------------------*/

	public void setShowEditor(boolean newShowEditor) {
		
		showEditor = newShowEditor;
		
	} // end of setShowEditor

	/*------------------------------------------------------------------------------------*/

	public WOComponent delete() {

		NSArray priorityTypeArray = priorityTypeArray();
				
		// Refuses to delete the last remaining type.
		if ( priorityTypeArray.count() == 1 ) {
			dialogMessageObject().displayErrorMessage("You must have at least one Priority Type.");
			return null;
		}

		try {

			// When the default type is deleted, the preference's default moves to the type with
			// the next higher display order, or else the next lower one.
			if ( aPriorityTypeToEdit.priorityTypeId().equals( aPreference.defaultPriority().priorityTypeId() ) ) {

				// If the default priority type is being deleted, change the default priority
				// type to be the one below or above this one.
				int oldDO = displayOrderBeforeEditing.intValue();
				// These sentinels mean "no neighbour found"; the deleted type itself is skipped
				// because only d values strictly above or below oldDO count.
				int above = Integer.MAX_VALUE;
				int below = Integer.MIN_VALUE;
				for (int i=0; i<priorityTypeArray.count(); i++) {
					int d = ((PriorityType)priorityTypeArray.objectAtIndex(i)).displayOrder().intValue();
					if ( d > oldDO && d < above ) { above = d; }
					if ( d < oldDO && d > below ) { below = d; }
				}
				// With orders 1, 2, 4 and 5, deleting 2 gives above = 4 and below = 1, so 4 is
				// chosen; deleting 5 leaves above unset, so 4 is chosen from below.
				int newDefPriorityDO = ( above != Integer.MAX_VALUE ) ? above : below;

				NSMutableDictionary bindings = new NSMutableDictionary();
				bindings.setObjectForKey( new Integer(0), "deleted" );
				bindings.setObjectForKey( aPriorityTypeToEdit.subscriber(), "subscriber" );
				bindings.setObjectForKey( new Integer(newDefPriorityDO), "displayOrder" );

				// Looks up the non-deleted type with that order for the same subscriber; if no
				// single match is found, the catch below reports the error and nothing is saved.
				PriorityType newDefaultType = (PriorityType)EOUtilities.objectMatchingValues( ec(), "PriorityType", bindings ); 

				aPreference.setDefaultPriority(newDefaultType);
			}


			// A soft delete: the row stays and is flagged as deleted, and the same saveChanges()
			// also commits any new default priority.
			aPriorityTypeToEdit.setDeleted( new Integer(1) );
			ec().saveChanges();

		} catch (Exception ex) {
			_logger.error("ERROR deleting priority type: "+ex,ex);
			dialogMessageObject().displayErrorMessage("Problem deleting the Priority Type: "+ex);
			return null;
		} 

		dialogMessageObject().displayInfoMessage("The Priority Type was deleted successfully.");
		setShowEditor(false);
		((Session)session())._priorityTypeArray = null;
		RefreshFlagHandler.updateRefreshFlagForSubscriber( subscriber(), false );
		buildList("PriorityType","PriorityTypes",10); // Update list
		return null;
		
	} // end of delete()

	/*------------------------------------------------------------------------------------*/

	@Override
	public WOComponent cancel() {

		// revert() discards every unsaved change in ec(), including a type that newPriorityType()
		// inserted.
		ec().revert(); // Rollback any changes.
		setShowEditor(false);
		// Rebuilds listDG so any placeholder row added by newPriorityType() disappears.
		buildList("PriorityType","PriorityTypes",10);
		return null;
		
	} // end of cancel

	/*------------------------------------------------------------------------------------*/

	private int _alertLoopCounter;
	private Alert _lastAlert = null;
	
	/**
	 * Returns true only while the loop is on the first distinct alert: with alerts A, B, C the
	 * counter becomes 1 at A (true, even on repeated calls for A), then 2 at B and 3 at C (false).
	 */
	public boolean isFirstAlert() {
		
		if ( _lastAlert != anAlert ) {
			_lastAlert = anAlert;
			_alertLoopCounter++;
		}
		
		return ( _alertLoopCounter == 1 );
	}
	
	
} // end of class PriorityTypePrefs


// end of file: PriorityTypePrefs.java
