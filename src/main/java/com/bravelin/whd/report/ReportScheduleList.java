package com.bravelin.whd.report;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEODisplayGroup;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.Client;
import com.bravelin.whd.Preference;
import com.bravelin.whd.RefreshFlagListener;
import com.bravelin.whd.Report;
import com.bravelin.whd.ReportSchedule;
import com.bravelin.whd.Session;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.bravelin.whd.util.EmailResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/**
 * Lists the current subscriber's report schedules and hosts the editor for the selected one. All
 * edits go through this component's own editing context.
 */
public class ReportScheduleList
    extends ERXComponent
    implements RefreshFlagListener
{
	private static Logger _logger = LoggerUtils.getLogger(ReportScheduleList.class);

	/**
	 * When true, changes are only saved to the current editing context and not
	 * pushed on to the database.
	 */
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
	
	/**
	 * Component binding for an editing context.
	 */
	private static final String _EC_KEY = "ec";
	
	/**
	 * Component binding/property for this page's DialogMessage object.
	 */
	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";

	/**
	 * Component binding/property for this page's AppX Preference object.
	 */
	private static final String _PREFERENCE_KEY = "aPreference";

	/**
	 * Binding/property used to tell this component whether it's the first
	 * time it's being viewed since a different tab was last selected.
	 */
	private static final String _IS_FIRST_VIEW_KEY = "isFirstView";

	/**
	 * Default constructor.
	 * @param context the context to use.
     */
    public ReportScheduleList(WOContext context)
    {
        super(context);
        // The editor starts hidden; edit() and newReportSchedule() show it.
        showEditor = false;
    }

	/**
	 * We do not sync the instance variables to bindings since otherwise SimpleBindingAdaptor
	 * would synchronize bindings values any time the companion editor is shown as well.
	 */
	@Override
    public boolean synchronizesVariablesWithBindings() {
		return false;
	}

    @Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext)
    {
    	// Both caches last for a single render, so each response re-fetches the schedules and
    	// re-reads the preference.
    	_reportSchedules = null;	// Clear our cache of report schedules.
    	_preference = null;			// Clear our cache of the current preference.
    	
		// Shading restarts on every render so the row colors do not carry over from the previous
		// page.
		rowColorGenerator.reset();
		
		// Is this the first view of this page?
		if (_isFirstView()) {
			// If the binding 'takes values for', then we need to set this value back to false before
			// changes are processed in later request-response cycles.
			if (canSetValueForBinding(_IS_FIRST_VIEW_KEY)) {
				setValueForBinding(Boolean.FALSE, _IS_FIRST_VIEW_KEY);
			}
			
			// Do things we want to do only when this component is first viewed.
			_onFirstView();
		}
    	// The first-view refresh runs before super so the template renders the refreshed list.
    	super.appendToResponse(aResponse, aContext);
    }

    @Override
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    /**
     * Cached editing context of this editor.
     */
    private EOEditingContext _ecCache = null;

    /**
     * Defines dialog message object used to display messages to the
     * user.
     */
	private DialogMessage _dialogMessageObjectCache = null;

    public EOEditingContext ec() {
		if (_ecCache == null) {
			// Created on first use and kept for the life of the component. Every fetch, save and
			// revert in this class uses it.
			_ecCache = MDSEditingContext.newEditingContext("reportSchedulerEc");
		}
		return _ecCache;
	}

	/**
	 * Returns the dialog message object to use when displaying messages to the user.
	 * @return dialog message object to use when displaying messages to the user.
	 */
	public DialogMessage dialogMessageObject() {
		if (_dialogMessageObjectCache == null) {
			// A dialog object passed in by binding is preferred, so messages appear in the
			// parent's dialog. Otherwise a local one is created once.
			_dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
			if (_dialogMessageObjectCache == null) {
				_dialogMessageObjectCache = new DialogMessage(this);
			}
		}
		return _dialogMessageObjectCache;
	}
	
	private Preference _preference;
    /**
     * Returns the AppX Preference object we use.
     * @return the AppX Preference object we use.
     */
    public Preference preference() {
    	if (_preference == null) {
    		// The binding wins over the session preference. The result is cached until the next
    		// render clears it.
    		_preference = (Preference)valueForBinding(_PREFERENCE_KEY);
    		if (_preference == null) {
    			_preference = ((Session)session()).aPreference();
    		}
    	}
    	return _preference;
    }

	public String selectedTabName;
	public Number selectedTabIndex;

    /**
     * Generates the alternating row colors of the list.
     */
    public RowColorGenerator rowColorGenerator = new RowColorGenerator();

    public boolean isFirstEditorView = true;
    
    public Tech aTechRecipient;
    public Client aClientRecipient;

    public Report aReport;
    
    public String anOtherRecipient;
	
    public ReportSchedule aReportSchedule;
    private boolean _isEditMode;
    
    public boolean showEditor;
    
	public void setIsEditMode(boolean value) {
		_isEditMode = value;
	}
	
	public boolean isEditMode() {
		return _isEditMode;
	}
	
	public boolean showSyncAll() {
		// The sync-all control is offered only when there are two or more schedules.
		return reportSchedules().count() > 1;
	}
	
	public String rowStyle() {
		// Disabled schedules are shown in gray; enabled ones keep the default style.
		return (aReportSchedule.enabledBoolean()) ? "" : "color: gray";
	}
	
    /**
     * Cached list of ReportSchedules of the current subscriber.
     */
    private NSArray _reportSchedules = null;

    /**
     * Returns all ReportSchedules of the current subscriber.
     * @return all matched ReportSchedules.
     */
    public NSArray reportSchedules() {
        if (_reportSchedules == null) {
            // The single-pair constructor takes the value first and the key second.
            NSMutableDictionary bindings = new NSMutableDictionary(_subscriber().id(), "subscriberId");
            _reportSchedules = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), "ReportSchedule", "ReportSchedules", bindings);
        }
        return _reportSchedules;
    }
    
    /**
     * Cached display group of this editor.
     */
    private WODisplayGroup _listDG = new MDSEODisplayGroup();
    
    /**
     * Accessor to the display group of this editor.
     * @return the display group of this editor.
     */
    public WODisplayGroup listDG() {
    	return _listDG;
    }
    
    public void refreshList() {
    	NSArray reportSchedules = reportSchedules();
		// Sorted by name ascending, 20 per batch. For example, 45 schedules show as batches of 20,
		// 20 and 5.
		_listDG.setObjectArray(reportSchedules);
		_listDG.setSortOrderings(new NSArray(new EOSortOrdering("name", EOSortOrdering.CompareAscending)));
		_listDG.setNumberOfObjectsPerBatch(20);
    }
    
    public NSArray otherRecipientsArray() {
    	return MDSUtils.parseEmailAddressesFromDelimitedString(aReportSchedule.otherRecipients());
    }
    
    @Override
	public void performRefresh() {
	    _logger.debug("Clearing listDG cache...");
		refreshList();
	}

    /**
     * Action method used to filter report schedule groups.
     * @return null to remain on this page.
     */
    public WOComponent filterGroups()
    {
    	refreshList();
        // The list is reloaded before qualifying, so the filter applies to the current schedules.
        // Row shading then restarts unshaded.
        listDG().qualifyDisplayGroup();
		rowColorGenerator.setStartRowShaded(false);
        return null;
    }

    /**
     * Action method that does nothing but let the page be rendered again.
     * @return null to remain on this page.
     */
    public WOComponent updatePanelLayout() {
		return null;
	}

    /**
     * Save changes action method.
     * @return null to remain on this page.
     */
    public WOComponent saveAction() {
        return saveAction("Changes have been saved.");
    }
    
    /**
     * Save changes action method with configurable result string.
     * @param msg message to display for a successful save.
     * @return null to remain on this page.
     */
    public WOComponent saveAction(String msg) {
		try {
		    // The database push runs only when _SAVE_CHANGES_TO_CURRENT_EC_ONLY is false. On
		    // failure, msg becomes the error text and ec() is reverted, which drops all unsaved
		    // edits. A failed revert is only logged.
		    _logger.debug("ReportScheduleList.saveAction(): Saving changes to ec " + ec());
			ec().saveChanges();
			if (!_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
				MDSDatabaseUtils.saveChangesToDatabase(ec());
			}
		} catch (Exception e) {
			msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e);
			_logger.error("ReportScheduleList: " + msg, e);
			try {
				ec().revert();
				refreshList();
			} catch (Exception e2) {
				_logger.error("ReportScheduleList: An error occurred while attempting to revert editing context after save failure: " + MDSUtils.beautifiedMessageForThrowable(e2), e2);
			}
		}
		// Shown for success and failure alike, since msg has already been replaced on error.
		dialogMessageObject().displayInfoMessage(msg);
        return null;
    }

    /**
     * Cancel changes action method.
     * @return null to remain on this page.
     */
    public WOComponent cancelAction() {
    	// Discards every unsaved change in ec(), not only those of the selected schedule.
    	ec().revert();
    	refreshList();
        return null;
    }
    
    public WOComponent edit() {
		// Opens an existing schedule in view mode, whereas newReportSchedule() opens in edit mode.
		listDG().setSelectedObject(aReportSchedule);
		setIsEditMode(false);
    	showEditor = true;
    	isFirstEditorView = true;
		return null;
    }
    
    /**
     * Alternate callback method (from the save button) to the standard saveAction() when
     * our report schedule list component is used as a component in a floating panel.
     * @return always returns null to remain on the current page.
     */
    public WOComponent saveCallback() {
    	// The editor stays open after the save, even when the save failed.
    	saveAction();
    	showEditor = true;
    	return null;
    }
    
    /**
     * Alternate callback method (from the cancel button) to the standard cancelAction() when
     * our report schedule list component is used as a component in a floating panel.
     * @return always returns null to remain on the current page.
     */
    public WOComponent cancelCallback() {
    	cancelAction();
    	showEditor = false;
    	return null;
    }
    
    /**
     * Alternate callback method (from the delete button) to the standard saveAction() when
     * our report schedule list component is used as a component in a floating panel.
     * @return always returns null to remain on the current page.
     */
    public WOComponent deleteCallback() {
    	// Closes the editor whether or not the save succeeded. On failure the dialog shows the
    	// error instead of the deletion message.
    	saveAction("The Report Schedule was successfully deleted.");
    	showEditor = false;
    	return null;
    }
    
	/**
	 * Action method that creates a new report schedule.
	 * @return null to remain on this page.
	 */
	public WOComponent newReportSchedule() {
		// Add a new report schedule and initialize it.
		ReportSchedule newReportSchedule = (ReportSchedule)EOUtilities.createAndInsertInstance(ec(), "ReportSchedule");
		// Defaults for a new schedule: the relationship and the id are both set, minuteOfDay 0,
		// weekly interval, frequency 1, enabled. Nothing is saved until saveAction().
		newReportSchedule.setSubscriber(_subscriber());
		newReportSchedule.setSubscriberId(_subscriber().id());
		newReportSchedule.setMinuteOfDay(new Integer(0));
		newReportSchedule.setIntervalType(ReportSchedule.INTERVAL_TYPE_WEEKLY);
		newReportSchedule.setFrequency(new Integer(1));
		newReportSchedule.setEnabledBoolean(true);

		// Add and select the new report schedule.
		listDG().insertObjectAtIndex(newReportSchedule, listDG().allObjects().count());
		// The new schedule was inserted at an index equal to the current count, so it is appended.
		// Selecting it makes the editor open on it.
		listDG().setSelectedObject(newReportSchedule);

		// Turn on edit mode (at least on first viewing) and also show the editor right away.
		setIsEditMode(true);
		showEditor = true;
		isFirstEditorView = true;
		
		return null;
	}
	
	public WOComponent sendReportsNow() {
		EmailResults results = aReportSchedule.mailReportsAndAddHistory(null, translationDict());
		// The dialog is cleared after sending, so only this send's results show. A null result
		// leaves it empty.
		dialogMessageObject().clearMessage();
		if (results != null) {
			results.addResultsToDialogMessage(dialogMessageObject());
		}
		return null;
	}

    public NSDictionary<String, String> translationDict() {
        return (NSDictionary)session().valueForKey("translationDict");
    }

	public boolean hasRecipientsAndReports() {
		int techsCount = aReportSchedule.techs().count();
		int clientsCount = aReportSchedule.clients().count();
		int otherRecipientsCount = MDSUtils.parseEmailAddressesFromDelimitedString(aReportSchedule.otherRecipients()).count();
		int reportsCount = aReportSchedule.reports().count();
		// Needs at least one recipient of any kind and at least one report. For example, 0 techs,
		// 0 clients, 2 other addresses and 1 report give true; 3 techs and 0 reports give false.
		return (clientsCount > 0 || techsCount > 0 || otherRecipientsCount > 0) && reportsCount > 0;
	}
	
	public String sendNowConfirmationMessage() {
		// Exactly one report reads "report"; zero or several read "reports".
		boolean isSingular = aReportSchedule.reports().count() == 1;
		return "Really send " + ((isSingular) ? "report" : "reports" )+" for schedule \"" + aReportSchedule.name() + "\" now?";
	}

    /**
     * Returns the current subscriber.
     * @return the current subscriber.
     */
    private Subscriber _subscriber() {
    	// The subscriber comes from the preference, so whichever preference preference() resolves
    	// decides whose schedules are listed and created.
    	return preference().subscriber();
    }

    /**
     * Accessor to the state of our isFirstView binding.
     * @return the state of our isFirstView binding.
     */
    private boolean _isFirstView() {
		// Only Boolean.TRUE counts. A null or any other value means this is not the first view.
		return Boolean.TRUE.equals(valueForBinding(_IS_FIRST_VIEW_KEY));
	}

	/**
	 * Prepares this component on its first view by refreshing the list.
	 */
	private void _onFirstView()
	{
		refreshList();
	}

}
