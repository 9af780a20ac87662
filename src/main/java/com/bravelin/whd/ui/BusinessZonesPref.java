package com.bravelin.whd.ui;

import com.bravelin.util.CollectionUtils;
import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.util.WorkCalendar;
import com.bravelin.whd.BusinessZone;
import com.bravelin.whd.Preference;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.RefreshFlagListener;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStore;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableDictionary;

import er.extensions.components.ERXComponent;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

import org.apache.commons.lang.NotImplementedException;
import org.apache.log4j.Logger;

public class BusinessZonesPref extends ERXComponent implements RefreshFlagListener
{
	// Constants:

	protected static Logger _logger										= LoggerUtils.getLogger(CustomFieldsDefinitionListComponent.class);

	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY				= false;

	private static final String _EC_KEY									= "ec";
	private static final String _DIALOG_MESSAGE_OBJECT_KEY				= "dialogMessageObject"; 
	private static final String _PREFERENCE_KEY							= "preference";
	private static final String _SHOW_PANEL_HEADER						= "showPanelHeader";
	private static final String _WIDTH_KEY								= "width";

	/**
	 * 
	 * @param context
	 */
	public BusinessZonesPref(WOContext context)
	{
		super(context);
	}

	public boolean synchronizesVariablesWithBindings()
	{
		return false;
	}

	/**
	 * Clears the cached editing context and resets the row colors
	 * before rendering.
	 */
	public void appendToResponse(WOResponse aResponse, WOContext aContext)
	{
		// The cached context is dropped on every render so a changed "ec" binding is picked up.
		// _listDG is kept, so its objects stay in the context they were fetched with.
		_ecCache = null; 
		// Row colours restart on every render so the alternation always begins the same way.
		rowColorGenerator.reset();

		super.appendToResponse(aResponse, aContext);
	}

	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext)
	{
		super.takeValuesFromRequest(aRequest, aContext);
	}

	private EOEditingContext _ecCache									= null;

	/**
	 * This method returns the editing context
	 * to use for this component: the one of the "ec" binding or,
	 * if that binding is not provided, the session's default
	 * editing context.
	 * 
	 * @return EOEditingContext
	 */
	public EOEditingContext ec()
	{
		if (_ecCache == null)
		{
			_ecCache = (EOEditingContext) valueForBinding(_EC_KEY);
			if (_ecCache == null)
			{
				_logger.debug("BusinessZonesPref: No '" + _EC_KEY + "' binding provided; using session-default editing context.");
				_ecCache = session().defaultEditingContext();
			}
		}

		return _ecCache;
	}

	DialogMessage _dialogMessageObjectCache							= null;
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

	private Preference _preference										= null;

	public Preference preference()
	{
		if (_preference == null)
		{
			_preference = (Preference) valueForBinding(_PREFERENCE_KEY);
		}
		return _preference;
	}

	public Boolean showPanelHeader()
	{
		// Only Boolean.TRUE yields true; a missing binding or any other value gives false.
		return new Boolean(Boolean.TRUE.equals(valueForBinding(_SHOW_PANEL_HEADER)));
	}
	/**
	 * @return the 'width' binding. If this binding
	 * 	is *not* provided, "100%" is returned.
	 */
	public Object width()
	{
		// "100%" is returned when the "width" binding is absent.
		Object width	= "100%";
		if (hasBinding(_WIDTH_KEY))
		{
			width = valueForBinding(_WIDTH_KEY);
		}
		return width;
	}

	public BusinessZone aBusinessZone;
	public boolean showBusinessZoneEditor								= false;
	public RowColorGenerator rowColorGenerator							= new RowColorGenerator();
	public boolean isFirstView											= true;
	private WODisplayGroup _listDG										= null;

	private Format _workDaysFormatter									= null;
	
	/**
	 * Fetches the subscriber's business zones into a display group
	 * and registers this component as a refresh flag listener.
	 * 
	 * @return WODisplayGroup
	 */
	public WODisplayGroup listDG()
	{
		if (_listDG == null)
		{
			NSMutableDictionary bindings = new NSMutableDictionary();
			// The fetch is limited to the preference's subscriberId, so the "preference" binding
			// must be non-null.
			bindings.setObjectForKey(preference().subscriberId(), "subscriberId");
			NSArray businessZones = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
					ec(), 
					"BusinessZone", 
					"BusinessZones", 
					bindings);
			
			_listDG = new WODisplayGroup();
			_listDG.setObjectArray(businessZones);
			
			// Registration happens each time the group is rebuilt, including after
			// performRefresh() clears it. It is keyed by "BusinessZonesPref" and the subscriber's
			// id.
			RefreshFlagHandler.addToRefreshFlagListeners("BusinessZonesPref", this, preference().subscriber().id());;
		}
		return _listDG;
	}
	
	/**
	 * Implementation of the RefreshFlagListener.performRefresh()
	 * method. This implementation simply resets the _listDG
	 * WODisplayGroup to null so that it refetches
	 * the listDG() next time listDG() is invoked.
	 */
	public void performRefresh()
	{
		_logger.debug("Clearing listDG cache...");
		_listDG = null;
	}

	public WOComponent saveAction()
	{
		return saveAction("Changes have been saved.");
	}

	/**
	 * Saves the changes up the editing context chain and displays
	 * the given message on success or an error message on failure.
	 * 
	 * @return null
	 */
	public WOComponent saveAction(String successMessage)
	{
		String infoMsg											= "";
		String errorMsg=null;

		try
		{
			// Because _SAVE_CHANGES_TO_CURRENT_EC_ONLY is false here, each parent editing context
			// is saved in turn up to the root object store.
			ec().saveChanges(); 

			if (!_SAVE_CHANGES_TO_CURRENT_EC_ONLY)
			{
				EOEditingContext ec = ec();
				EOObjectStore parentObjectStore;
				while ((parentObjectStore	= ec.parentObjectStore()) instanceof EOEditingContext)
				{
					ec = (EOEditingContext) parentObjectStore;
					ec.saveChanges();
				}
			}
			((Session)session())._businessZoneArray = listDG().allObjects();
			RefreshFlagHandler.updateRefreshFlagForSubscriber(preference().subscriber());
			infoMsg = successMessage;
		}
		catch(Exception e)
		{
			errorMsg = "An error occurred while attempting to save changes: " +
			MDSUtils.beautifiedMessageForThrowable(e);
			_logger.error("BusinessZonesPref: " + errorMsg, e);
			try
			{
				ec().revert();  
			}
			catch(Exception e2)
			{
				_logger.error("BusinessZonesPref: An error occurred while attempting to revert editing context after save failure: " +
						MDSUtils.beautifiedMessageForThrowable(e2), e2);
			}
		}

		// An error message takes precedence. An info message is shown only when it is non-empty.
		if (errorMsg != null)
		{
			dialogMessageObject().displayErrorMessage(errorMsg); 
		} 
		else if (!MDSUtils.isEmptyOrNullString(infoMsg))
		{
			dialogMessageObject().displayInfoMessage(infoMsg);
		}

		return null;
	}

	/**
	 * 
	 * @return WOComponent
	 */
	public WOComponent cancelAction() {
		ec().revert();
		// After the revert, a still-selected zone that isNew() is removed from the display group
		// so it no longer appears in the list.
		if (listDG().selectedObject() != null && ((BusinessZone)listDG().selectedObject()).isNew())
		{
			listDG().deleteSelection();
		}
		listDG().updateDisplayedObjects();
		return null;
	}

	public WOComponent editAction()
	{
		listDG().setSelectedObject(aBusinessZone);
		showBusinessZoneEditor = true;
		// isFirstView is set to true each time the editor panel is opened.
		isFirstView = true;
		return null;
	}

	public WOComponent saveBusinessZoneAction()
	{
		saveAction();
		showBusinessZoneEditor = false;
		return null;
	}

	public WOComponent cancelBusinessZoneAction()
	{
		cancelAction();
		showBusinessZoneEditor = false;
		return null;
	}

	public WOComponent deleteBusinessZoneAction() {
		// Saves the pending deletion up the chain and reports it with its own message.
		saveAction("The Business Zone was successfully deleted.");
		showBusinessZoneEditor = false;
		return null;
	}

	public WOComponent newAction() {
		// Clearing the selection opens the editor panel with no zone selected.
		listDG().setSelectedObject(null);
		showBusinessZoneEditor = true;
		isFirstView = true;
		return null;
	}
	
	/**
	 * Returns a cached Format that renders an array of work days
	 * as a comma-delimited string. Parsing is not supported.
	 */
	public Format workDaysFormatter()
	{
		if (_workDaysFormatter == null)
		{
			_workDaysFormatter = new Format()
					{
						@Override
						public StringBuffer format(Object objectToFormat, StringBuffer toAppendTo, FieldPosition paramFieldPosition)
						{
							// The object to format must be an NSArray, and any other type throws
							// ClassCastException. Parsing always throws NotImplementedException.
							NSArray<WorkCalendar.WorkDay> workDays = (NSArray) objectToFormat;
							String formattedStr = CollectionUtils.toDelimitedString(workDays, ",");
							toAppendTo.append(formattedStr);
							return toAppendTo;
						}
						@Override
						public Object parseObject(String paramString, ParsePosition paramParsePosition)
						{
							throw new NotImplementedException();
						}
					};
		}
		return _workDaysFormatter;
	}
}
