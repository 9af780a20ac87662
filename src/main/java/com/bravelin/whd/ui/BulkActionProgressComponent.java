package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.MDSSelector;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.BulkAction;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TicketBulkAction;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOGlobalID;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.woextensions.WOLongResponsePage;

import er.extensions.eof.ERXEOControlUtilities;
import er.extensions.eof.ERXObjectStoreCoordinator;

import org.apache.log4j.Logger;

public class BulkActionProgressComponent extends WOLongResponsePage {
	
	/** logging support */
    private static Logger _logger = LoggerUtils.getLogger(BulkActionProgressComponent.class);

	/**
	 * Public constructor
	 * @param context the context
	 */
	public BulkActionProgressComponent(WOContext context) {
		super(context);
	}

	/** optional selector called when progress is complete */
	private MDSSelector _progressCompleteListener = null;
	public void setProgressCompleteListener(MDSSelector selector) {
		_progressCompleteListener = selector;
	}

	/** stored off for later use */
	private EOEditingContext _parentEc = null;
	public void setParentEditingContext(EOEditingContext ec) {
		_parentEc = ec;
	}

	/** prepares the editing context and local instances */
	public void initForBulkAction(BulkAction bulkAction) {
		// These are cleared so a reused component never keeps the previous action's context.
		_ecCache = null;
		_localPreference = null;
		_localTech = null;
		if (bulkAction instanceof TicketBulkAction) {
			// A quick-ticket action with a parent context gets a child of that parent. Every other
			// case falls through to a new standalone context below.
			if (new Integer(1).equals(((TicketBulkAction)bulkAction).isQuickTicket()) && _parentEc != null) {
				_ecCache = MDSEditingContext.newEditingContext(_parentEc, "bulkActionProgressEc");
			}
		}
		if (_ecCache == null) _ecCache = MDSEditingContext.newEditingContext("bulkActionProgressEc");
		_logger.debug("BulkActionProgressComponent: creating new "+(_parentEc != null ? "child" : "peer")+" editing context: "+_ecCache+" ...");
		// These fault the current preference and tech into the new context. Both are cached after
		// their first call, so they stay bound to this context until the next init.
		localPreference();
		localTech();
	}

    // Implementation

    private int _refreshCount = 0;

    private EOGlobalID techGID, preferenceGID, bulkActionGID;
    private NSArray<EOGlobalID> objectsForBulkActionGIDs;
    private NSMutableDictionary translationDict;

    private WOComponent _callingComponent;
    private DialogMessage _dialogMessageObject;
    public NSArray objectsForBulkAction;
    public BulkAction bulkAction;

    private String _methodToCallBeforeReturningToCallingComponent;
    
	/**
	 * Prepares the editing context and returns the next page.
	 * @param callingComponent the calling component
	 * @param dialogMessageObject the dialog message object
	 * @param objectsForBulkAction the objects for bulk action
	 * @param bulkAction the bulk action
	 */
	public WOComponent nextPageForBulkAction(
			WOComponent callingComponent, 
			DialogMessage dialogMessageObject, 
			NSArray objectsForBulkAction,
			BulkAction bulkAction) {

		WOComponent nextPage = null;

		_callingComponent = MDSUtils.topComponent(callingComponent);
		_dialogMessageObject = dialogMessageObject;
		initForBulkAction(bulkAction);
		_logger.debug("BulkActionProgressComponent.nextPageForBulkAction(): getting instances local to "+ec()+"...");
		// Gives "1 Item" for one object and, for example, "7 Items" otherwise.
		_objectCountStr = String.valueOf(objectsForBulkAction.count())+" Item"+(objectsForBulkAction.count()==1 ? "" : "s");
		_refreshCount = 0;
		translationDict = ((Session)session()).translationDict();
		// Batches of fewer than 5 objects (0 to 4) run inline on this request, and nextPage stays
		// null. Batches of 5 or more return this page, and performAction() does the work in the
		// background.
		if (objectsForBulkAction.count() < 5) {
			// optimization for smaller batches - no need to run in background
			NSArray localObjectsForBulkAction = MDSUtils.localInstancesOfObjects(ec(), objectsForBulkAction);
			BulkAction localBulkAction = (BulkAction)MDSUtils.localInstanceOfObject(ec(), (EOEnterpriseObject)bulkAction);
			if (localBulkAction == null) {
				// The inline path cannot continue unless the bulk action exists in this context.
				throw new RuntimeException("Unable to obtain local instance of bulk action.");
			}
			progressStatus = new MDSProgressStatus();
			// The flags dictionary is handed to applyChangesToObjects. Only the background path
			// resets "stopFlag" to FALSE, and cancelPageForStatus() sets it to TRUE.
			_flags.setObjectForKey(new Boolean(((Session)session()).demoMode()), "demoModeFlag");
			try {
				localBulkAction.applyChangesToObjects(
						ec(), 
						_dialogMessageObject, 
						progressStatus, 
						localObjectsForBulkAction, 
						localTech(), 
						localPreference(), 
						translationDict, 
						_flags);
			}
			catch (BulkAction.BulkActionAbortedException ex) {
				_logger.warn("Bulk action aborted: ", ex);
				_dialogMessageObject.appendMessage("<br><br>"+ex.getMessage(), 2, false);
			}
			// handle complete selector
			if (_progressCompleteListener != null && _progressCompleteListener.selector() != null) {
				_logger.debug("BulkActionProgressComponent: invoking method '"+_progressCompleteListener.selector().name()+"' on object of type "+_progressCompleteListener.object().getClass().getName());
				_progressCompleteListener.invoke();
			}
		}
		else {
			nextPage = this;
			// get global IDs for passed objects so we can re-fault them in performAction() in
			// a separate editing context.
			EOEditingContext ec = ec();
			// Only global IDs are carried over to performAction(). It uses its own coordinator and
			// editing context, so it re-faults these objects there rather than sharing the
			// instances from this context.
			ec.lock();
			try {
				techGID = localTech().editingContext().globalIDForObject(localTech());
				preferenceGID = localPreference().editingContext().globalIDForObject(localPreference());
				bulkActionGID = bulkAction.editingContext().globalIDForObject((EOEnterpriseObject)bulkAction);
				objectsForBulkActionGIDs = ERXEOControlUtilities.globalIDsForObjects(objectsForBulkAction);
			}
			finally {
				ec.unlock();
			}
		}

		return nextPage;
	}

	/**
	 * Sets the refresh interval to the refresh count (at most 3) and returns super.appendToResponse().
	 * @param aResponse
	 * @param aContext
	 */
	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		ensureAwakeInContext(aContext);
		// The refresh interval grows with each response and then holds at 3. For example,
		// responses 1, 2, 3 and 4 get intervals of 1, 2, 3 and 3.
		setRefreshInterval(Math.min(++_refreshCount, 3));
		super.appendToResponse(aResponse, aContext);
	}

    @Override
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    /** the editing context */
    private EOEditingContext _ecCache = null;
	/**
	 * initForBulkAction() must run before any caller uses the context.
	 */
	public EOEditingContext ec() {
		if (_ecCache == null) {
			throw new RuntimeException("INTERNAL ERROR: Attempt to run bulk action without initializing editing context.");
		}
		return _ecCache;
	}

	private String _objectCountStr;

	public MDSProgressStatus progressStatus;
    public boolean showProgressBar = false;
    private NSMutableDictionary _flags = new NSMutableDictionary();
	public String label;

	public String label() {
		// The label is built once, on first read, from the count string set in
		// nextPageForBulkAction().
		if (label == null) {
			label = "Applying Bulk Changes to "+_objectCountStr;
		}
		return label;
	}

	/** a preference local to the editing context */
	private Preference _localPreference = null;
	public Preference localPreference() {
		if (_localPreference == null) {
			_localPreference = MDSUtils.localInstanceOfObject(ec(), ((Session)session()).aPreference());
		}
		return _localPreference;
	}

	/** a tech local to the editing context */
	private Tech _localTech = null;
	public Tech localTech() {
		if (_localTech == null) {
			_localTech = MDSUtils.localInstanceOfObject(ec(), ((Session)session()).currentTech());
		}
		return _localTech;
	}

	/**
	 * Performs the action.
	 * @return
	 */
	public Object performAction() {
		_logger.debug("BulkActionProgressComponent.performAction()");
		// This is a private coordinator for the background run. It is disposed below, after its
		// editing context.
		EOObjectStoreCoordinator osc = new ERXObjectStoreCoordinator(true);
		osc.lock();
		try {
			EOEditingContext ec = MDSEditingContext.newEditingContext(osc, "performBulkActionEc");
			ec.lock();
			try {
				Tech tech = (Tech)ec.faultForGlobalID(techGID, ec);
				Preference preference = (Preference)ec.faultForGlobalID(preferenceGID, ec);
				BulkAction bulkAction = (BulkAction)ec.faultForGlobalID(bulkActionGID, ec);
				// The faults are built from the IDs gathered in nextPageForBulkAction(), so that
				// method must have taken the background branch first.
				NSArray<EOEnterpriseObject> objectsForBulkAction = ERXEOControlUtilities.faultsForGlobalIDs(ec, objectsForBulkActionGIDs);
				showProgressBar = true;
				progressStatus = new MDSProgressStatus();
				_flags.setObjectForKey(Boolean.FALSE, "stopFlag");
				_flags.setObjectForKey(new Boolean(((Session)session()).demoMode()), "demoModeFlag");
				progressStatus.setStatus("Applying changes to "+_objectCountStr+"...");
				// The progress range runs from 0 up to the number of faulted objects.
				progressStatus.currentCount = 0;
				progressStatus.stopCount = objectsForBulkAction.count();
				bulkAction.applyChangesToObjects(ec, _dialogMessageObject, progressStatus, objectsForBulkAction, tech, preference, translationDict, _flags);
			}
			catch (BulkAction.BulkActionAbortedException ex) {
				_logger.warn("Bulk action aborted: ", ex);
				_dialogMessageObject.appendMessage("<br><br>"+ex.getMessage(), 2, false);
			}
			catch (Throwable e) {
				_logger.error("BulkActionProgressComponent.performAction(): An error occurred while attempting to apply changes:", e);
				String msg = "An error occurred while attempting to apply changes: "+MDSUtils.beautifiedMessageForThrowable(e);
				_dialogMessageObject.displayErrorMessage(msg);
			}
			finally {
				// The context is unlocked and disposed before its coordinator, which is released
				// in the outer finally.
				ec.unlock();
				ec.dispose();
			}
		}
		finally {
			osc.unlock();
			osc.dispose();
			// Clearing the IDs happens whether or not the action succeeded.
			objectsForBulkActionGIDs = null;
		}
		return null;
	}

	/**
	 * Returns the calling component
	 * @param result
	 * @return
	 */
	public WOComponent pageForResult(Object result) {
		if (_progressCompleteListener != null) {
			_progressCompleteListener.invoke();
		}
		return _callingComponent;
	}

	/**
	 * Returns the calling component
	 * @param exception
	 * @return
	 */
	public WOComponent pageForException(Exception exception) {
		return _callingComponent;
	}

	/** stops the bulk action */
	public WOComponent cancelPageForStatus(Object aStatus) {
		_flags.setObjectForKey(Boolean.TRUE, "stopFlag");
		synchronized (_dialogMessageObject) {
		}
		return _callingComponent;
	}
}
