package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.importer.Importer;
import com.bravelin.util.importer.ImporterException;
import com.bravelin.util.importer.ImporterFeedback;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.importer.HelpDeskImporter;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOGlobalID;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.woextensions.WOLongResponsePage;

import er.extensions.eof.ERXObjectStoreCoordinator;

import org.apache.log4j.Logger;

/**
 * A WOLongResponsePage-derived class that handles the importing of a data file.
 * @see com.bravelin.util.importer.Importer
 */
public class ImporterProgressComponent extends WOLongResponsePage {
    /** logging support */
    protected static Logger _logger = LoggerUtils.getLogger(ImporterProgressComponent.class);

    /** The absolute minimum refresh rate in seconds */
    private static final int MIN_REFRESH_RATE = 3;
    /** The absolute maximum refresh rate in seconds */
    private static final int MAX_REFRESH_RATE = 15;
    /** The percent-per-refresh threshold at which the refresh rate should be minimized */
    private static final int THRESHOLD_PROGRESS_RATE = 5;

    /** The ProgressStatus object for displaying the progress of the import. */
    public MDSProgressStatus progressStatus = new MDSProgressStatus();

    /** An object used to pass back various error and info messages */
    public ImporterFeedback importerFeedback = new ImporterFeedback();
    
    /** Page to return to over which the progress bar is superimposed */
    private WOComponent _callingPage = null;

    /** The DialogMessage component used for displaying messages while importing */
    private DialogMessage _dialogMessageObject = null;

    /** Flag indicating whether an error was encountered */
    private boolean _encounteredError = false;

    /** Error string accumulated while importing */
    private String _cumulativeErrorString = "";

    /** The index of the sync column, or null to use the default */
    private Integer _syncColumnIndex = null;
    
    /** The importer object that performs the import */
    private Importer _importer = null;

    /** The spreadsheet file data to be imported. */
    private NSData _fileContents;

    /** Whether or not to leave existing values unchanged if blank fields exist in incoming data */
    private Boolean _ignoreBlankFields = null;
    
    /** Whether an importer operation should be aborted on the first error that is encountered. */
    private Boolean _abortOnFirstError = null;

    /**  Whether to generate an error message if a named relationship object cannot be located */
    private Boolean _errIfRelationshipNotFound = null;

    /** Last percentage processed */
    private int _lastPercentCompleted;
    
    /** Last refresh rate actually used */
    private int _lastRefreshRate;
    
    /** The importer object used for the import */
    private HelpDeskImporter _whdImporter;

    /** Container for holding control flags used during import */
    private NSMutableDictionary _flags = new NSMutableDictionary();
    
    /**
     * Public constructor for ImporterProgressComponent.
     * @param context Session context.
     */
    public ImporterProgressComponent(WOContext context) { super(context); }
    
    /** Global ID of the session's subscriber, used to fetch it into the import editing context */
    private EOGlobalID subscriberGID = null;

    /**
	 * Initializes the component with the data and options for the import.
     * @param callingComponent The page on top of which the progress is being displayed
     * @param dialogMessage Dialog-message component used for displaying dialog messages
     * @param fileContents Data of the file to import.
	 * @param whdImporter The importer object to be used for the import
     * @param syncColumnIndex The column index of the resource-ID field, or null to use the default ID column.
     * @param ignoreBlankFields Whether or not to leave existing values unchanged if blank fields exist in incoming data.
     * @param abortOnFirstError Whether to abort the import on the first error encountered.
     * @param errIfRelationshipNotFound  Whether to generate an error message if a named relationship object cannot be located
     * @see com.bravelin.util.importer.Importer
     */
    public void init(WOComponent callingComponent, DialogMessage dialogMessage, NSData fileContents, HelpDeskImporter whdImporter, Integer syncColumnIndex, Boolean ignoreBlankFields, Boolean abortOnFirstError, Boolean errIfRelationshipNotFound)
    {
    	_callingPage = callingComponent;
        _dialogMessageObject = dialogMessage;
        _fileContents = fileContents;
        _whdImporter = whdImporter;
        // Caches are cleared here before the import and again in performAction's finally block, so
        // each run starts and ends with them empty.
        _whdImporter.clearCaches();
        _importer = whdImporter.importer();
        _syncColumnIndex = syncColumnIndex;
        _ignoreBlankFields = ignoreBlankFields;
        _abortOnFirstError    = abortOnFirstError;
        _errIfRelationshipNotFound = errIfRelationshipNotFound;
        
        // Only the global ID is kept. Enterprise objects belong to one editing context, and the
        // import runs in its own coordinator and context, where this ID is used to fault the
        // subscriber back in.
        Subscriber sessionSubscriber = ((Session)session()).aPreference().subscriber();
        subscriberGID = sessionSubscriber.editingContext().globalIDForObject(sessionSubscriber);   
    }
    
    /**
     * Internal routine that determines refresh rate based on current percent complete and last rate.
     * @return The selected refresh rate in seconds.
     */
    private int _newRefreshRate()
    {
    	int newRefreshRate;
    	int currentPercentage = progressStatus.currentPercentage();
    	
        if (_lastRefreshRate == 0)  {
        	/* This looks like the first shot, so refresh as quickly as possible. */
        	newRefreshRate = MIN_REFRESH_RATE;
        }
        else  {
        	// Integer arithmetic throughout. Example: going from 4% to 18% over a 3-second delay
        	// gives 14 per refresh and a rate of 14 / 3 = 4. That is not above 5, so the delay
        	// becomes 3 + 0.5 * (4 - 5)^2 = 3.5, truncated to 3.
        	int progressPerRefresh = (currentPercentage - _lastPercentCompleted);
        	// _lastRefreshRate is nonzero here because it only ever holds 0 or a value from 3 to
        	// 15, so the division cannot fail.
        	int progressRate = progressPerRefresh / _lastRefreshRate;
        	// The squared term makes the delay grow as the rate falls below 5. Rate 2 gives 3 +
        	// 4.5 = 7, and rate 0 gives 15.5, capped to 15. The result never drops below
        	// MIN_REFRESH_RATE, and a negative rate also lands at the cap.
        	if (progressRate > THRESHOLD_PROGRESS_RATE)  {
        		/* We are processing fast, so refresh as quickly as possible. */
        		newRefreshRate = MIN_REFRESH_RATE;
        	}
        	else  {
        		/* Calculate new refresh rate (technically, it's a refresh *delay*)
        		 * based on observed percentage increase and last refresh delay: 
        		 */
        		newRefreshRate = (int)(MIN_REFRESH_RATE + 0.5 * Math.pow(progressRate - THRESHOLD_PROGRESS_RATE, 2));
        		/* ... but keep it within predetermined bounds. */
        		newRefreshRate = Math.min(newRefreshRate, MAX_REFRESH_RATE);
        	}
        	_logger.info("Progress per refresh: " + progressPerRefresh + " Progress rate: " + progressRate +
        	             " Last percentage: " + _lastPercentCompleted + " Last refresh rate: " + _lastRefreshRate +
        	             " Current percentage: " + currentPercentage + " New refresh rate: " + newRefreshRate);
        }
        // These are read by the next call. Once _lastRefreshRate is nonzero, the first-shot branch
        // is skipped until performAction resets it to 0.
        _lastPercentCompleted = currentPercentage;
        _lastRefreshRate = newRefreshRate;
        
        _logger.info("Setting refresh interval to " + newRefreshRate + " seconds...");

        return newRefreshRate;
    }

    /** @see com.brimemex.appserver.WOComponent#appendToResponse */
    public void appendToResponse(WOResponse aResponse, WOContext aContext)
	{
    	// Every rendering advances the rate calculation, and the interval is set before
    	// super.appendToResponse writes the page that uses it.
    	setRefreshInterval(_newRefreshRate());
    	
		super.appendToResponse( aResponse, aContext);
	}
	
    /**
     * Validates various fields and throws an exception if problem encountered.
     * @throws IllegalStateException if any component properties are invalid.
     */
    private void _validateComponent() {
        // Only the fields below are required. A null sync column, abort flag or relationship flag
        // falls back to a default in performAction.
        if (_callingPage == null) {
            throw new IllegalStateException(
                    "INTERNAL ERROR: No calling component specified for ImporterProgressComponent.");
        }
        if (_fileContents == null) {
            throw new IllegalStateException(
                    "INTERNAL ERROR: No data provided for ImporterProgressComponent.");
        }
        if (_dialogMessageObject == null) {
            throw new IllegalStateException(
                    "INTERNAL ERROR: No dialogMessage component provided for ImporterProgressComponent.");
        }
        if (_importer == null) {
            throw new IllegalStateException(
                    "INTERNAL ERROR: No importer provided for ImporterProgressComponent.");
        }
        if (_ignoreBlankFields == null) {
            throw new IllegalStateException(
                    "INTERNAL ERROR: Whether to ignore blank fields not specified for ImporterProgressComponent.");
        }
    }
    
    /**
     * Performs the import while the page displays its progress status.
     * @return The progress status object.
     * @see com.bravelin.util.importer.Importer
     */
    public Object performAction()
    {
        // Reset so the next refresh takes the first-shot path and uses the minimum delay.
        _lastPercentCompleted = 0;
        _lastRefreshRate = 0;

        // Every failure is caught so the long-response thread still returns progressStatus.
        // Anything thrown outside the inner import block is logged and reported as an error.
        try {
            _validateComponent();

            /* Use a separate object store coordinator and editing context for the import: */
            EOObjectStoreCoordinator osc = new ERXObjectStoreCoordinator(true);
            // Lock order is coordinator, then editing context; the finally blocks unlock and
            // dispose in the reverse order.
            osc.lock();
            try {
                EOEditingContext ec = MDSEditingContext.newEditingContext(osc, "importerEc");
                ec.lock();
                try {
                    _encounteredError = false;
                    _cumulativeErrorString = "";
                    progressStatus.setStatus("Preparing to import...");

                    // Cleared before each run. cancelPageForStatus sets it to TRUE, and _flags is
                    // handed to the importer.
                    _flags.setObjectForKey(Boolean.FALSE, "stop");

                    try {
                        NSMutableDictionary entityFilter = new NSMutableDictionary();
                        
                        // Fetch the subscriber into the import context so the filter and the
                        // import work on objects from ec.
                        Subscriber subscriber = (Subscriber) ec.faultForGlobalID(subscriberGID, ec);
                        entityFilter.setObjectForKey(subscriber.id(), "subscriberId");
                        entityFilter.setObjectForKey(subscriber, "subscriber");
                        
                        entityFilter.setObjectForKey(new Integer(0), "deleted");

                        int syncColumn = -1;
                        // -1 is passed when no sync column was given.
                        if (_syncColumnIndex != null)  syncColumn = _syncColumnIndex.intValue();
                        // A null abort flag means false, while a null relationship flag below
                        // means true.
                        boolean abortOnFirstError = (_abortOnFirstError != null) && _abortOnFirstError.booleanValue();
                        /* Default to TRUE if blank value: */
                        boolean errIfRelationshipNotFound = !Boolean.FALSE.equals(_errIfRelationshipNotFound);
                        _importer.performImport(osc, ec, _fileContents, syncColumn, _ignoreBlankFields,
                                AppProperties.isHosted(), entityFilter, progressStatus, abortOnFirstError,
                                errIfRelationshipNotFound, importerFeedback, _flags);
                    }
                    catch (ImporterException ie) {
                        // Importer errors show their own message; other throwables are unwrapped
                        // first and shown through toString.
                        _encounteredError = true;
                        _cumulativeErrorString = ie.getMessage();
                        progressStatus.setStatus("");
                        _logger.error(ie.toString(), ie);
                    }
                    catch (Throwable e) {
                        Throwable originalError = MDSUtils.originalException(e);
                        _encounteredError = true;
                        _cumulativeErrorString = originalError.toString();
                        progressStatus.setStatus("");
                        _logger.error(originalError.toString(), originalError);
                    }
                    
                    // Runs after both catch blocks, so the refresh flag is updated whether or not
                    // the import failed. It uses the session's subscriber rather than the copy in
                    // ec.
                    RefreshFlagHandler.updateRefreshFlagForSubscriber(((Session)session()).aPreference().subscriber(), true);
                }
                finally {
                    /* Clear the caches in _whdImporter regardless of whether the operation finished or not: */
                    try {
                        // A failure here is caught so that the editing context is still unlocked
                        // and disposed.
                        _whdImporter.clearCaches();
                    }
                    catch (Exception e) {
                        _logger.error("Error while clearing importer caches: " + e, e);
                    }
                    ec.unlock();
                    ec.dispose();
                }
            }
            finally {
                osc.unlock();
                osc.dispose();
            }
        }
        catch (Throwable t) {
            _encounteredError = true;
            _cumulativeErrorString = MDSUtils.originalException(t).toString();
            progressStatus.setStatus("");
            _logger.error("Error while importing: " + t, t);
        }
        return progressStatus;
    }

    /** @return Page to return to if user wants to cancel. */
    public WOComponent cancelPageForStatus(Object aStatus)
    {
        WOComponent cancelPage = null;
        try {
            /* Indicate to Importer to stop by setting the 'stop' flag to TRUE in _flags: */
            _flags.setObjectForKey(Boolean.TRUE, "stop");
            _logger.info("Import canceled by user.");
            String msg = "";
            // currentCount is reported plus one: after 42 counted lines the message names line 43.
            if (progressStatus.currentCount > 0)
                msg = msg + "Import terminated at line " + (progressStatus.currentCount + 1) + ".";
            else
                msg = msg + "Import was canceled.";
            // Errors the importer collected before the stop are appended under the message.
            if (importerFeedback.foundErrors) msg = msg + "<br><br>" + importerFeedback.errorMessages;
            _dialogMessageObject.displayErrorMessage(msg);

            /* Goto the top component in the calling component stack: */
            cancelPage = MDSUtils.topComponent(_callingPage);
        }
        catch (Throwable t) {
            _logger.error("Error while canceling import: " + t, t);
        }

        // Stays null if any step above threw.
        return cancelPage;
    }

    /** @return Page to return to after progress status completes. */
    public WOComponent pageForResult(Object result)
    {
        WOComponent resultPage = null;
        try {
            resultPage = MDSUtils.topComponent(_callingPage);
            // The message depends only on the flag set by the catch blocks of performAction.
            if (_encounteredError)
                _dialogMessageObject.displayErrorMessage(_cumulativeErrorString);
            else
                _dialogMessageObject.displayInfoMessage("Import completed successfully.");
        }
        catch (Throwable t) {
            _logger.error("Error while returning import result page: " + t, t);
        }
        
        _logger.debug("ImporterProgressComponent.pageForResult(): returning to calling page...");
        
        return resultPage;
    }
}  //end ImporterProgressComponent class definition
