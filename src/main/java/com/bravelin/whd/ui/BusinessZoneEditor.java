/*
 * Edits one business zone that is picked from a display group supplied by the parent component.
 * Edits happen in a new editing context that ec() builds from the bound "ec" context or, if there
 * is none, from the session's default context. When the parent sets "isFirstView", the caches are
 * cleared so the next render resolves the selected zone again, or inserts a new zone if nothing is
 * selected. saveAction checks the work days, fills in an empty name and saves. cancelAction,
 * nextItem and prevItem revert unsaved edits, and deleteAction marks the zone as deleted. The time
 * zone choices are sorted by their current GMT offset.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.BusinessZone;
import com.bravelin.whd.DateFormat;
import com.bravelin.whd.Preference;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStore;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSComparator;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSTimeZone;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.components.ERXComponent;

import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class BusinessZoneEditor extends ERXComponent
{
	protected static Logger _logger	= LoggerUtils.getLogger(BusinessZoneEditor.class); 

	/**
	 * While this is true, saveAction saves only ec() and skips the walk up the parent contexts.
	 */
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
	
	private static final String _EC_KEY								= "ec"; 

	private static final String _DIALOG_MESSAGE_OBJECT_KEY			= "dialogMessageObject";
	private static final String _LIST_DG_KEY						= "listDG";
	private static final String _SAVE_ACTION_KEY					= "saveAction";
	private static final String _CANCEL_ACTION_KEY					= "cancelAction";
	private static final String _DELETE_ACTION_KEY					= "deleteAction";

	/**
	 * Read in appendToResponse: a true value is written back as false and resets the caches, so
	 * each time the parent sets it, exactly one reset follows.
	 */
	private static final String _IS_FIRST_VIEW						= "isFirstView";
	/**
	 * 
	 * @param context
	 */
	public BusinessZoneEditor(WOContext context)
	{
		super(context);

		// The sorted list is cached in an instance field, so each new instance of this component
		// sorts every available time zone again.
		timeZoneArray  	= sortedTimeZoneNames();
		
		currentTime		= new NSTimestamp();
	}

	/**
	 * Returning false means bindings are not synchronized automatically; each one is read with
	 * valueForBinding or written with setValueForBinding.
	 */
	public boolean synchronizesVariablesWithBindings()
	{
		return false;
	}

	/**
	 * Resets the cached state when the "isFirstView" binding is true,
	 * then refreshes the current time used for the examples.
	 */
	public void appendToResponse(WOResponse aResponse, WOContext aContext)
	{
		if (Boolean.TRUE.equals(valueForBinding(_IS_FIRST_VIEW)))
		{
			// The flag is reset before the caches are cleared, so the next render does not reset
			// again; the parent's binding must therefore be settable.
			setValueForBinding(Boolean.FALSE, _IS_FIRST_VIEW);
			_onFirstView();
		}

		// Refreshed on every render, so the date and time samples show the moment of rendering.
		currentTime = new NSTimestamp();
		
		super.appendToResponse(aResponse, aContext);
	}
	
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext)
	{
		super.takeValuesFromRequest(aRequest, aContext);
	}

	private EOEditingContext _ecCache									= null;

	/**
	 * This method returns a child editing context
	 * to use for this component, nested in the editing context
	 * of the "ec" binding or, if that binding is not provided,
	 * in the session's default editing context.
	 * 
	 * @return EOEditingContext
	 */
	public EOEditingContext ec()
	{
		// The context stays cached until _onFirstView clears it, and the next call then builds a
		// new one. Objects fetched into the old context are stale after that, which is why
		// _onFirstView also drops the zone and the local-instance caches.
		if (_ecCache == null)
		{
			_ecCache = (EOEditingContext) valueForBinding(_EC_KEY);
			if (_ecCache == null)
			{
				_logger.debug("BusinessZoneEditor: No 'ec' binding provided; using session-default editing context.");
				_ecCache = session().defaultEditingContext();
			}

			// Return a subbranched editing context
			_ecCache = MDSEditingContext.newEditingContext(_ecCache);
		}

		_logger.debug("BusinessZoneEditor.ec() = " + _ecCache + " (parent ec: " + _ecCache.parentObjectStore() + ")");

		return _ecCache;
	}

	DialogMessage _dialogMessageObjectCache				= null;
	/**
	 * Returns the "dialogMessageObject" binding or, if it is
	 * not provided, a new DialogMessage. The value is cached.
	 */
	public DialogMessage dialogMessageObject()
	{
		if (_dialogMessageObjectCache == null)
		{
			_dialogMessageObjectCache = (DialogMessage) valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
			if (_dialogMessageObjectCache == null)
			{
				_dialogMessageObjectCache = new DialogMessage(this);
			}
		}
		
		return _dialogMessageObjectCache;
	}

	private WODisplayGroup _listDG						= null;
	public NSArray timeZoneArray;
	public NSArray dateFormatList;
	public DateFormat aDateFormat;
	
	public WODisplayGroup listDG()
	{
		if (_listDG == null)
		{
			// No null check follows in businessZoneToEdit or in the actions, so the parent must
			// provide the "listDG" binding.
			_listDG = (WODisplayGroup) valueForBinding(_LIST_DG_KEY);
		}
		return _listDG;
	}

	public NSTimestamp currentTime = new NSTimestamp();
	public float currencySampleValue = 12345.67f;
	public int integerSampleValue = 12345;
	public float percentageSampleValue = 0.1234f;;

	private BusinessZone _businessZoneToEdit						= null;
	/**
	 * Returns the business zone selected in listDG() as a local instance,
	 * or a newly inserted one if nothing is selected.
	 * 
	 * @return BusinessZone
	 */
	public BusinessZone businessZoneToEdit()
	{
		if (_businessZoneToEdit == null)
		{
			// The selected object belongs to the display group's own editing context, so the else
			// branch moves it into ec() before it is edited.
			_businessZoneToEdit = (BusinessZone) listDG().selectedObject();
			if (_businessZoneToEdit == null)
			{
				BusinessZone newZone = (BusinessZone) EOUtilities.createAndInsertInstance(ec(), "BusinessZone");
				// The parent must answer the "preference" key with a Preference. Its subscriber is
				// turned into a local instance so the relationship stays inside ec().
				Preference preference = (Preference) parent().valueForKey("preference");
				newZone.setSubscriber(MDSUtils.localInstanceOfObject(ec(), preference.subscriber()));
				// Using count() as the index appends the zone at the end; selecting it keeps later
				// calls and saveAction on this same zone.
				listDG().insertObjectAtIndex(newZone, listDG().allObjects().count());
				listDG().setSelectedObject(newZone);
				_businessZoneToEdit = newZone;
				// This cache is dropped so the next localInstancesOfBusinessZones call includes
				// the new zone.
				_localInstancesOfBusinessZones = null;
			}
			else
			{
				BusinessZone localZone = MDSUtils.localInstanceOfObject(ec(), _businessZoneToEdit);
				// If no local instance is found, the object from the display group is kept and
				// edited as it is.
				_businessZoneToEdit = (localZone == null ? _businessZoneToEdit : localZone);
			}
		}
		return _businessZoneToEdit;
	}
	
	private NSArray _localInstancesOfBusinessZones					= null; 
	public NSArray localInstancesOfBusinessZones()
	{
		if (_localInstancesOfBusinessZones == null)
		{
			// The cache is rebuilt only after a zone is inserted or after _onFirstView.
			_localInstancesOfBusinessZones = MDSUtils.localInstancesOfObjects(ec(), listDG().allObjects());
		}
		return _localInstancesOfBusinessZones; 
	}

	/**
	 * Time zones are ordered by their GMT offset at the moment of comparison, so daylight saving
	 * time shifts a zone's place depending on when the list is built.
	 */
	private static class TimeZoneComparator extends NSComparator
	{
		/**
		 * Compares based on the current offset from GMT. Internal method
		 * used by sortedTimeZoneNames()
		 * 
		 * @param object1
		 * @param object2
		 * @return -1, 0 or 1.
		 */
		public int compare(Object object1, Object object2) throws NSComparator.ComparisonException
		{
			if ((object1 instanceof java.util.TimeZone) && (object2 instanceof java.util.TimeZone))
			{
				// Worked example: a zone at UTC+1 gives 3600000 ms and one at UTC+2 gives 7200000
				// ms, so the first compares as -1 and sorts earlier.
				int offset1 = ((java.util.TimeZone)object1).getOffset(new java.util.Date().getTime());
				int offset2 = ((java.util.TimeZone)object2).getOffset(new java.util.Date().getTime());
				
				if (offset1 < offset2)
				{
					return -1;
				}
				else if (offset1 > offset2)
				{
					return 1;
				}
				else
				{
					return 0;
				}
			}
			else
			{
				// Any non-TimeZone element ends the sort; sortedTimeZoneNames catches this
				// exception.
				throw new ComparisonException("Attempt to compare non-java.util.TimeZone objects");
			}
		}
	}
	
	private NSArray _sortedTimeZoneNames					= null;
	
	/**
	 * Returns a sorted, cached list of time zone names.
	 * 
	 * @return NSArray
	 */
	private NSArray sortedTimeZoneNames()
	{
		if (_sortedTimeZoneNames == null)
		{
			NSMutableArray timeZones = new NSMutableArray();
			// Each ID is turned into a TimeZone so the comparator can read its offset; only the
			// IDs are kept afterwards.
			String[] timeZoneIds = java.util.TimeZone.getAvailableIDs();
			for (int i = 0; i < timeZoneIds.length; i++)
			{
				timeZones.addObject(java.util.TimeZone.getTimeZone(timeZoneIds[i]));
			}
			
			Enumeration objEnum = null;
			try
			{
				objEnum = timeZones.sortedArrayUsingComparator(new TimeZoneComparator()).objectEnumerator();
				NSMutableArray timeZoneNames = new NSMutableArray();
				while (objEnum.hasMoreElements())
				{
					java.util.TimeZone tz = (java.util.TimeZone) objEnum.nextElement();
					timeZoneNames.addObject(tz.getID()); 
				}
				_sortedTimeZoneNames = timeZoneNames;
			}
			catch (NSComparator.ComparisonException e)
			{
				_logger.error("INTERNAL ERROR while sorting time zones: " + e, e);
				// If sorting fails, the names that NSTimeZone knows are used instead of the
				// offset-sorted list.
				_sortedTimeZoneNames = NSTimeZone.knownTimeZoneNames();
			}
		}
		return _sortedTimeZoneNames; 
	}

	/**
	 * 
	 * @return WOComponent
	 */
	public WOComponent updateDateTimeFormats()
	{
		// Clears both custom formats on the zone being edited and refreshes currentTime so the
		// samples are rendered again.
		businessZoneToEdit().setCustomDateFormat(null);
		businessZoneToEdit().setCustomTimeFormat(null);
		currentTime = new NSTimestamp();
		
		return null;
	}

	/**
	 * 
	 * @return WOComponent
	 */
	public WOComponent updateDateTimeExamples()
	{
		
		return null;
	}
	
	/**
	 * 
	 * @return WOComponent
	 */
	public WOComponent saveAction()
	{
		WOComponent nextPage				= null;
		BusinessZone businessZoneToEdit		= businessZoneToEdit();
		
		// Checked before anything is saved: if no work day is chosen, the method returns null and
		// nothing is written.
		if (MDSUtils.isEmptyOrNullArray(businessZoneToEdit.workDays()))
		{
			dialogMessageObject().displayErrorMessage("You must select at least 1 work day.");
			return null;
		}
		businessZoneToEdit.isNew(); 
		String msg								= "";

		// An empty name is replaced by the ID of the zone's time zone, for example "Europe/Paris".
		if (MDSUtils.isEmptyOrNullString(businessZoneToEdit.name()))
		{
			NSTimeZone tz = businessZoneToEdit.timeZoneObject();
			businessZoneToEdit.setName(tz.getID());
		}
		
		try
		{
			_logger.debug("  Saving changes in " + ec());
			ec().saveChanges();

			// When the flag is false, the loop saves each parent EOEditingContext in turn and
			// stops at the first parent store that is not an editing context.
			if (!_SAVE_CHANGES_TO_CURRENT_EC_ONLY)
			{
				EOEditingContext ec = ec();
				EOObjectStore parentObjectStore;
				while ((parentObjectStore	= ec.parentObjectStore()) instanceof EOEditingContext)
				{
					ec = (EOEditingContext) parentObjectStore;
					_logger.debug("  Saving changes in " + ec);
					ec.saveChanges();
				}
			}
			listDG().setSelectedObject(businessZoneToEdit); 
			msg = "Changes have been saved.";
		}
		catch(Exception e)
		{
			msg = "An error occurred while attempting to save changes: " + 
				MDSUtils.beautifiedMessageForThrowable(e);
			_logger.error("BusinessZoneEditor: " + msg, e);
			try
			{
				// Revert throws away every unsaved change in ec(), including a newly inserted
				// zone. The inner try makes sure a failed revert is only logged, so the error
				// message is still shown.
				ec().revert();
			}
			catch(Exception e2)
			{
				_logger.error("BusinessZoneEditor: An error occurred while attempting to revert editing context after save failure: " + 
					MDSUtils.beautifiedMessageForThrowable(e2), e2); 
			}
			listDG().updateDisplayedObjects();
			dialogMessageObject().displayErrorMessage(msg);
			return null;
		}
		listDG().updateDisplayedObjects();
		dialogMessageObject().displayInfoMessage(msg); 
		
		// The error path returns above, so the "saveAction" binding is consulted only after a
		// successful save.
		if (!MDSUtils.isEmptyOrNullString(msg) && hasBinding(_SAVE_ACTION_KEY))
		{
			nextPage = (WOComponent) valueForBinding(_SAVE_ACTION_KEY);
		}

		return nextPage;
	}
	
	/**
	 * 
	 * @return WOComponent
	 */
	public WOComponent cancelAction() {
		// Only ec() is reverted; the context it was built from keeps its state. With no
		// cancelAction binding the method returns null.
		ec().revert();
		WOComponent nextPage = null;
		_logger.debug("BusinessZoneEditor.cancelAction()...");
		if (hasBinding(_CANCEL_ACTION_KEY))
		{
			_logger.debug("  " + _CANCEL_ACTION_KEY + " binding was provided.");
			nextPage = (WOComponent) valueForBinding(_CANCEL_ACTION_KEY);
		}
		return nextPage;
	}
	/**
	 * 
	 * @return WOComponent
	 */
	public WOComponent deleteAction() {
		// The zone is marked as deleted rather than removed from the database. The change is saved
		// in ec() only, whatever _SAVE_CHANGES_TO_CURRENT_EC_ONLY says, and the zone is then
		// dropped from the display group's selection.
		businessZoneToEdit().setDeleted(new Integer(1));
		ec().saveChanges();
		listDG().deleteSelection();
		
		WOComponent nextPage				= null;
		if (hasBinding(_DELETE_ACTION_KEY))
		{
			_logger.debug("  " + _DELETE_ACTION_KEY + " binding was provided.");
			nextPage = (WOComponent) valueForBinding(_DELETE_ACTION_KEY);
		}
		return nextPage;
	}

	public WOComponent nextItem()
	{
		// Unsaved edits to the current zone are discarded before moving on. _onFirstView then
		// drops the caches, so businessZoneToEdit resolves the newly selected zone.
		ec().revert();
		listDG().selectNext();
		_onFirstView();
		return null;
	}

	public WOComponent prevItem()
	{
		ec().revert();
		listDG().selectPrevious();
		_onFirstView();
		return null;
	}
	/**
	 * Clears the cached state and refetches the date format list.
	 */
	private void _onFirstView()
	{
		_logger.debug("BusinessZoneEditor._onFirstView()...");
		// With the cache cleared, the ec() call at the end of this method builds a new editing
		// context, and the date formats are fetched into it.
		_ecCache = null;
		_businessZoneToEdit = null;
		_listDG = null;
		_localInstancesOfBusinessZones = null;
		dateFormatList = EOUtilities.objectsForEntityNamed(ec(), "DateFormat");
	}

}
