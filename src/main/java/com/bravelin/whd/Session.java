/*
 * Holds the per-user web session: the logged-in client or tech, the subscriber's preference, page
 * state such as search qualifiers, and many lookup arrays for the subscriber that are fetched
 * lazily. Most lookup arrays are fetched once through this session's own editing context, using a
 * shared "subscriberId" binding, and cached in a nullable field; refreshArrays nulls the fields so
 * the next access fetches again. On each request awake registers the session as a refresh
 * listener, runs the refresh check and stamps or terminates the ActiveSession record. terminate
 * releases ticket locks and unregisters from the SessionManager. setAPreference should come after
 * the user is set, because the timeout and several accessors read both.
 */
package com.bravelin.whd;

import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.GregorianCalendar;
import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.TranslationDictionary;
import com.bravelin.whd.ui.SessionManager;
import com.bravelin.whd.util.TicketLockManager;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimeZone;
import com.brimemex.foundation.NSTimestamp;
import com.brimemex.jspservlet.WOServletContext;

import er.extensions.appserver.ERXSession;
import er.extensions.eof.ERXQ;
import er.extensions.foundation.ERXArrayUtilities;

import java.util.Date;
import java.util.Enumeration;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Extends the Wonder session class and is handed to RefreshFlagHandler under the key "Session" in
 * awake, so performRefresh can be invoked for this session when its subscriber's data is flagged.
 */
public class Session
    extends ERXSession
      implements RefreshFlagListener
{

    private Logger _logger = LoggerUtils.getLogger(Session.class);


    /**
     * Public fields like these are read and written directly by pages and templates, besides any
     * accessor defined further down.
     */
    public Integer viewTicketId = null;
    public Integer viewFaqId = null;
    public JobTicket viewTicketObject = null;
    public Boolean resolveTicket = null;
    public boolean takeSurvey = false;
    public Integer subscriberIdFromDirectAction = null;
    /**
     * Boolean objects for bindings that need an object value rather than a primitive.
     */
    public Boolean trueBoolean = new Boolean(true);
    public Boolean falseBoolean = new Boolean(false);
    public boolean quickTicket;
    public boolean isEmbeddedMobileApp = false;
    public Number surveyResponseMaxDisplay;
    public int columnCount;
    public int ticketColumnCount;

    public boolean useDepartments;

    public boolean useRooms;

    public com.bravelin.whd.JobTicket aJobTicket;

    /**
     * A display group created with the session; setListDG replaces it for the whole session.
     */
    public WODisplayGroup listDG = new WODisplayGroup();

    public com.bravelin.whd.Preference aPreference;

    public com.bravelin.whd.Asset aAsset;

    public boolean demoMode;

    private int maxNamedTechs;

    private int maxConcurrentTechs;

    public boolean demoOver;

    public boolean clientDemo;

    public com.brimemex.foundation.NSTimestamp reportStartDate;

    public String purchaseOrderNumber;

    /**
     * Starts as the default Foundation time zone until something assigns a user-specific zone.
     */
    public NSTimeZone tz = NSTimeZone.defaultTimeZone();

    public boolean validLicense;

    public String licenseError;

    public NSMutableDictionary bindings = new NSMutableDictionary();

    public Subscriber subscriber;

    /**
     * Lower bound for newClientMessages: messages dated at or after this timestamp count as new.
     */
    public NSTimestamp clientLastActivityAtLogin;

    public boolean isMyAccountSelected;

    /**
     * Public subscriber id; awake does not read it and keeps its own private copy instead.
     */
    public Number subscriberId;

    public boolean partsSelected;

    public Number messageViewerState = null;

    public boolean clientMessagesViewed;


    public NSMutableDictionary sortSelections =
        new NSMutableDictionary();


    //////// Localization /////////
    private TranslationDictionary _translationDictionary;

    /**
     * Built on first use from LocalizationUtils with a null request, so the dictionary does not
     * depend on any request's settings, and it stays cached for the life of the session unless
     * setTranslationDictionary swaps it.
     */
    public TranslationDictionary translationDictionary() {
        if (_translationDictionary == null) {
            _translationDictionary = LocalizationUtils.translationDictionaryForRequest(null);
        }
        return _translationDictionary;
    }

    /**
     * Replaces the cached dictionary; later translationDict calls read from the new one because
     * they always go through translationDictionary().
     */
    public void setTranslationDictionary(TranslationDictionary newDictionary)
    {
        _translationDictionary = newDictionary;
    }

    /**
     * Delegates on every call, so the returned map always comes from whichever dictionary is
     * cached at that moment.
     */
    public NSMutableDictionary<String, String> translationDict() {
        return translationDictionary().dictWithSubstitutions();
    }
    /////////////////////////////

    private boolean _refreshFlagHandlerHasBeenSet = false;
    /**
     * Refresh callback for this session: it only empties the cached lookup arrays through
     * refreshArrays, so the next accessor call fetches them again through the session editing
     * context.
     */
    public void performRefresh(){
        _logger.debug("  Session.performRefresh(): Invalidating all objects in session ec...");
        refreshArrays();
    }

    /**
     * Fixed answers for callers that ask the session about page state: it never reports a
     * backtracked page or a visible list, and the setter stores nothing.
     */
    public boolean isBacktrackedPage() {return false;}
    public boolean isListVisible(){return false;}
    public void setIsListVisibleForContextId(boolean isVisible, String contextId){}

    /**
     * Captured in awake from subscriber() the first time a subscriber is known and never cleared
     * afterwards in this class, so listener registration and refresh checks stay bound to that
     * first id.
     */
    private Number _subscriberId;

    /**
     * Runs at the start of every request handled by this session; before login no subscriber is
     * known, so everything after super.awake() is skipped.
     */
    public void awake()
    {
        super.awake();

        // subscriber() may fall back to the preference's subscriber, so the id becomes available
        // as soon as either setSubscriber or setAPreference has run.
        if(_subscriberId == null && subscriber() != null ) {
            _subscriberId = subscriber().id();
        }

        if (_subscriberId != null) {

            // The flag makes registration happen once per session; without it every request would
            // add this session to the listeners again.
            if (_refreshFlagHandlerHasBeenSet == false) {
                RefreshFlagHandler.addToRefreshFlagListeners("Session",this,_subscriberId);
                _refreshFlagHandlerHasBeenSet = true;
            }
            try {
                // Runs the refresh check for this subscriber on every request, against the object
                // store coordinator that sits behind this session's editing context.
                RefreshFlagHandler.refreshForSubscriberId( (EOObjectStoreCoordinator) defaultEditingContext().rootObjectStore(),
                                                           _subscriberId );
            } catch (ExceptionInInitializerError e) {
                // ExceptionInInitializerError signals a failed static initialisation; a
                // RuntimeException cause is rethrown unwrapped so callers see the real error, and
                // any other cause is logged and wrapped in a RuntimeException.
                if (e.getCause() instanceof RuntimeException) throw (RuntimeException)e.getCause();
                _logger.debug(e, e);
                _logger.debug("Caused by: " + e.getCause(), e.getCause());
                throw new RuntimeException(e.getCause().toString(), e);
            }

            // Update the session record, or terminate a tech session that has no record in the database
            HelpdeskUser currentUser = currentUser();
            // Keeps the database session record current: each request by a logged-in user moves
            // its latest request time forward.
            if (currentUser != null) {
                ActiveSession activeSession = sessionManager().sessionRecordForSession(this);
                if (activeSession != null) {
                    // The time is stamped only while the record says the user is logged in, and
                    // the save goes through the session manager's locked save so it does not clash
                    // with other work on that manager's editing context.
                    if (activeSession.userIsLoggedInBoolean()) {
                        activeSession.setLatestRequestTime(new NSTimestamp());
                        sessionManager().lockEcAndSaveChanges();
                    }
                }
                else {
                    // Only a tech without an ActiveSession record is terminated; a client with no
                    // record keeps the session.
                    if (currentUser instanceof Tech) {
                        Tech currentTech = (Tech)currentUser;
                        _logger.warn("No ActiveSession entry found in the database for session " + this.sessionID() + " and tech " + currentTech.displayNameLoginId() + ". Terminating session...");
                        terminate();
                    }
                }
            }
        }

    }

    /**
     * Runs at the end of each request. An authentication callback flagged for this response is
     * used for one response only: both the callback and the flag are cleared before the superclass
     * puts the session to sleep.
     */
    public void sleep()
    {
        if ( willUseAuthenticationCallbackForThisResponse == true ) {
            setAuthenticationCallback(null);
            willUseAuthenticationCallbackForThisResponse = false;
        }
        super.sleep();
    }

    /**
     * Ticket lock removal comes first and any Throwable from it is only logged, so a failure there
     * still lets logout reach super.terminate and the session-manager cleanup.
     */
    public void terminate()
    {
        try {
            // activeSessionRecord() may look the record up here if it has not been cached yet, and
            // the locks for that record are removed.
            TicketLockManager.removeAllTicketLocksForSession( (EOObjectStoreCoordinator) defaultEditingContext().rootObjectStore(),
                                                              activeSessionRecord() );
        } catch (java.lang.Throwable t) {
            Tech currentTech = currentTech();
            _logger.error("Unable to remove ticket locks for tech " + (currentTech == null ? "null" : currentTech.displayName()) + " at time of logout.", t);
        }
        super.terminate();
        // After the superclass terminates, the session is removed from the manager's active
        // sessions, and when a preference exists the subscriber's old lingering sessions are
        // removed as well.
        sessionManager().removeFromActiveSessions(this);
        Preference preference = aPreference();
        if (preference != null) {
            sessionManager().removeOldLingeringSessionsForSubscriber( preference.subscriber() );
        }
        // Clearing the cache means a later activeSessionRecord() call asks the session manager
        // again instead of returning a stale record.
        _activeSessionRecord = null;
    }

    private ActiveSession _activeSessionRecord;
    /**
     * Lazily looked up through the session manager; a null result is not remembered, so each call
     * repeats the lookup until a record exists.
     */
    public ActiveSession activeSessionRecord() {
        if (_activeSessionRecord == null) {
            _activeSessionRecord = sessionManager().sessionRecordForSession(this);
        }
        return _activeSessionRecord;
    }

    /**
     * True once any editing context has been installed, whether it was created lazily below or
     * passed to setDefaultEditingContext.
     */
    private boolean _editingContextWasCreated = false;


    // Lazily creates this session's own custom editing context instead of the default one.
    public EOEditingContext defaultEditingContext()
    {
        // On first access a new context named "sessionDefaultEc" is created and installed through
        // the overridden setter, which sets the flag; the constructor's first call to
        // defaultEditingContext is what triggers this.
        if (_editingContextWasCreated == false) {
            this.setDefaultEditingContext(MDSEditingContext.newEditingContext("sessionDefaultEc"));
            _editingContextWasCreated = true;
        }
        return super.defaultEditingContext();
    }

    public void setDefaultEditingContext(EOEditingContext ec)
    {
        //note:_editingContextWasCreated = true *BEFORE* super... the order is important
        _editingContextWasCreated = true;
        // Because the flag is already true, any call back into defaultEditingContext made while
        // the superclass installs ec returns without creating a second context; a context supplied
        // by a caller also stops lazy creation for good.
        super.setDefaultEditingContext(ec);
    }

    /**
     * Sets up a fresh session: no undo manager on the session editing context, demo mode taken
     * from AppProperties, demo-over and client-demo off, session-id storage chosen, and starting
     * licence limits applied.
     */
    public Session()
    {
        _hasSessionLockedLockManager = false;
        // Calling defaultEditingContext here creates the session's own editing context during
        // construction; the undo manager is then removed from that context.
        this.defaultEditingContext().setUndoManager(null);
        this.setDemoMode(AppProperties.isDemo());
        this.setDemoOver(false);
        this.setClientDemo(false);

        Calendar myCalendar = new GregorianCalendar();
        myCalendar.setTime(new Date());
        int year = myCalendar.get(Calendar.YEAR);
        int month = myCalendar.get(Calendar.MONTH);

        Calendar reportCalendar = new GregorianCalendar();
        reportCalendar.set(year, month, 1);

        // Store session IDs in cookies if configured, otherwise in URLs
        if (AppProperties.useSessionCookies()) {
            // With cookies, URL storage is switched off explicitly; in the URL branch only URL
            // storage is turned on and the cookie setting stays at the superclass default.
            setStoresIDsInURLs(false);
            setStoresIDsInCookies(true);
        } else {
            setStoresIDsInURLs(true);
        }

        // Starting limits of 10 named techs and 0 concurrent techs, kept until other code calls
        // the setters.
        setMaxNamedTechs(10);
        setMaxConcurrentTechs(0);
    }

    public com.bravelin.whd.JobTicket aJobTicket()
    {
        return aJobTicket;
    }

    public void setAJobTicket(com.bravelin.whd.JobTicket newJobTicket)
    {
        aJobTicket = newJobTicket;
    }

    public Asset aAsset() {
        return this.aAsset;
    }

    public void setAAsset(Asset newAsset) {
        this.aAsset = newAsset;
    }

    public com.bravelin.whd.Preference aPreference()
    {
        return aPreference;
    }

    /**
     * Setting a preference also recomputes the timeout, which dereferences the preference and
     * reads currentTech(); newPreference must be non-null, and setting the current tech first
     * gives the tech timeout rather than the client one.
     */
    public void setAPreference(com.bravelin.whd.Preference newPreference)
    {
        aPreference = newPreference;
        setSessionTimeout();
    }

    /**
     * Chooses the timeout by user kind and converts the preference's minutes to seconds: a
     * concurrent-seat tech uses the concurrent tech timeout, any other tech the tech timeout, and
     * a session with no tech (client or no user) the client timeout. Example: techSessionTimeout
     * 30 gives 30 * 60 = 1800 seconds.
     */
    public void setSessionTimeout() {
        int timeout = 0;
        Tech currentTech = currentTech();
        if (currentTech != null) {
            if (currentTech.hasConcurrentSeat()) {
                timeout = (int)aPreference.concurrentTechSessionTimeout() * 60;
            }
            else {
                timeout = (int)aPreference.techSessionTimeout() * 60;
            }
        }
        else {
            timeout = (int)aPreference.clientSessionTimeout() * 60;
        }
        _logger.debug("Setting session timeout to " + timeout);
        setTimeOut(timeout);

        // When running under a servlet container, the same value is copied to the HttpSession; 0
        // is mapped to -1, which the Servlet API treats as never timing out.
        if(context() instanceof WOServletContext){
            HttpSession hs = ((WOServletContext)context()).httpSession();
            if(hs!=null)
                hs.setMaxInactiveInterval(timeout==0?-1:timeout);
        }
    }

    public void setDemoMode(boolean newDemoMode)
    {
        demoMode = newDemoMode;
    }

    public boolean demoMode()
    {
        return demoMode;
    }

    public void setClientDemo(boolean newClientDemo)
    {
        clientDemo = newClientDemo;
    }

    public boolean clientDemo()
    {
        return clientDemo;
    }

    public void setMaxNamedTechs(int value) {
        this.maxNamedTechs = value;
    }

    public int maxNamedTechs() {
        return this.maxNamedTechs;
    }

    public void setMaxConcurrentTechs(int value) {
        this.maxConcurrentTechs = value;
    }

    public int maxConcurrentTechs() {
        return this.maxConcurrentTechs;
    }

    private boolean limited;
    public void setLimited(boolean newLimited)
    {
        limited = newLimited;
    }

    public boolean limited()
    {
        return limited;
    }

    public void setDemoOver(boolean newDemoOver)
    {
        demoOver = newDemoOver;
    }

    public boolean demoOver()
    {
        return demoOver;
    }

    public void setReportStartDate(NSTimestamp newReportStartDate)
    {
        reportStartDate = newReportStartDate;
    }

    public NSTimestamp reportStartDate()
    {
        return reportStartDate;
    }

    public String purchaseOrderNumber() {
        return purchaseOrderNumber;
    }

    public void setPurchaseOrderNumber(String newPurchaseOrderNumber) {
        purchaseOrderNumber = newPurchaseOrderNumber;
    }

    /**
     * Read from the preference on every call, so aPreference must be set before this is used.
     */
    public boolean useDepartments()
    {
        return this.aPreference().useDepartmentsBoolean();
    }

    public void setUseDepartments(boolean newUseDepartments)
    {
        useDepartments = newUseDepartments;
    }

    /**
     * Also read from the preference on each call and needs aPreference to be set.
     */
    public boolean useRooms()
    {
        return this.aPreference().useRoomsBoolean();
    }

    public void setBindings(NSMutableDictionary newBindings)
    {
        bindings = newBindings;
    }

    public NSMutableDictionary bindings()
    {
        return bindings;
    }

    /**
     * Read from the preference on each call, like the other use* checks.
     */
    public boolean useCompanies()
    {
        return this.aPreference().useCompaniesBoolean();
    }

    public void setSubscriber(Subscriber newSubscriber)
    {
        subscriber = newSubscriber;
    }

    /**
     * Falls back to the preference's subscriber and caches it; once cached, the value stays even
     * if the preference changes later, unless setSubscriber replaces it.
     */
    public Subscriber subscriber()
    {
        if (subscriber == null && aPreference() != null) {
            subscriber = this.aPreference().subscriber();
        }
        return subscriber;
    }

    private HelpdeskUser _currentUser;

    public HelpdeskUser currentUser() {
        return _currentUser;
    }

    /**
     * Each call also hands the session to the session manager's user sessions, so setCurrentClient
     * and setCurrentTech register the session again whenever they are called.
     */
    public void setCurrentUser(HelpdeskUser user) {
        _currentUser = user;

        // Register this session with the session manager
        this.sessionManager().addToUserSessions(this);
    }

    public void setCurrentClient(Client newCurrentClient) {
        this.setCurrentUser(newCurrentClient);
    }

    /**
     * Returns the user only when it is a Client, so a tech session or a session with no user gets
     * null.
     */
    public Client currentClient()
    {
        HelpdeskUser currentUser = this.currentUser();
        if (currentUser != null && currentUser instanceof Client) {
            return (Client)currentUser;
        } else {
            return null;
        }
    }

    public void setCurrentTech(Tech newCurrentTech)
    {
        this.setCurrentUser(newCurrentTech);
    }

    /**
     * Returns the user only when it is a Tech; several methods below treat null here as "not a
     * limited tech" and fall back to fetching everything.
     */
    public Tech currentTech()
    {
        HelpdeskUser currentUser = this.currentUser();
        if (currentUser != null && currentUser instanceof Tech) {
            return (Tech)currentUser;
        } else {
            return null;
        }
    }

    public NSMutableDictionary sortSelections()
    {
        return sortSelections;
    }

    public void setListDG(WODisplayGroup newListDG)
    {
        listDG = newListDG;
    }

    public WODisplayGroup listDG()
    {
        return listDG;
    }


    public Number messageViewerState() {
        return messageViewerState;
    }

    public void setMessageViewerState(Number newMessageViewerState) {
        messageViewerState = newMessageViewerState;
    }

    /**
     * Base fetch bindings, built once from subscriber().id() under "subscriberId"; a subscriber
     * must be known by the first lookup fetch. refreshArrays never rebuilds it, so the subscriber
     * id is fixed for the session.
     */
    NSDictionary _arrayBindings = null;
    /**
     * Callers copy this dictionary, or add its entries to a new one, before adding extra keys, so
     * the shared base is never changed.
     */
    private NSDictionary arrayBindings ()
    {
        if (_arrayBindings == null) {
            _arrayBindings = new NSDictionary(subscriber().id(),"subscriberId");
        }
        return _arrayBindings;
    }

    /**
     * Lookup caches: null means "fetch on next access". _listFilterStatusTypesArray,
     * _departmentGroupArray and _techArray are not reset by refreshArrays, so they keep their
     * first result for the session.
     */
    public NSArray _locationArray = null;
    public NSArray _locationGroupArray = null;
    public NSArray _techGroupArray = null;
    public NSArray _modelArray = null;
    public NSArray _modelByManufacturerArray = null;
    public NSArray _problemTypeArrayForCurrentTech = null;
    public NSArray _allProblemTypeArray = null;
    public NSArray _allFAQCategoriesArray = null;
    public NSArray _departmentArray = null;
    public NSArray _assetTypeArray = null;
    public NSArray _assetStatusArray = null;
    public NSArray _manufacturerArray = null;
    public NSArray _vendorArray = null;
    public NSArray _warrantyTypeArray = null;
    public NSArray _leaseTypeArray = null;
    public NSArray _statusTypeArray = null;
    public NSArray _priorityTypeArray = null;
    public NSArray _billingRateArray = null;
    public NSArray _billingTermArray = null;
    public NSArray _taxRateArray = null;
    public NSArray _activeStatusTypeArray = null;
    public NSArray _ldapConnectionArray = null;
    public NSArray _discoveryConnectionArray = null;
    public NSArray _subscriberPluginPreferencesArray = null;
    public NSDictionary _subscriberPluginPreferencesKeyedByPluginId = null;
    public NSArray _reportGroupArray = null;
    public NSArray _listFilterStatusTypesArray = null;
    public NSArray _departmentGroupArray = null;
    public NSArray _businessZoneArray = null;
    public NSArray<Tech> _techArray = null;
    public NSArray<Tech> _filteredTechArray = null;
    public NSArray<TechPermission> _techPermissionArray = null;
    public NSArray<Company> _companyArray = null;

    /**
     * Nulls the lookup caches so each accessor fetches again on its next call. Besides the arrays
     * declared above, it also resets the bulk-action and column-set caches, but not the quick
     * ticket actions or client messages.
     */
    public void refreshArrays() {

        _logger.debug("Session.refreshArrays()...");
        _locationArray = null;
        _locationGroupArray = null;
        _techGroupArray = null;
        _modelArray = null;
        _modelByManufacturerArray = null;
        _problemTypeArrayForCurrentTech = null;
        _allProblemTypeArray = null;
        _allFAQCategoriesArray = null;
        _departmentArray = null;
        _assetTypeArray = null;
        _assetStatusArray = null;
        _manufacturerArray = null;
        _vendorArray = null;
        _warrantyTypeArray = null;
        _leaseTypeArray = null;
        _statusTypeArray = null;
        _priorityTypeArray = null;
        _billingRateArray = null;
        _billingTermArray = null;
        _taxRateArray = null;
        _activeStatusTypeArray = null;
        _ldapConnectionArray = null;
        _discoveryConnectionArray = null;
        _subscriberPluginPreferencesArray = null;
        _subscriberPluginPreferencesKeyedByPluginId = null;
        _ticketBulkActions = null;
        _clientBulkActions = null;
        _assetBulkActions = null;
        _assetColumnSets = null;
        _ticketColumnSets = null;
        _clientColumnSets = null;
        _reportGroupArray = null;
        _businessZoneArray = null;
        _techPermissionArray = null;
        _filteredTechArray = null;
        _companyArray = null;
    }

    /**
     * Copies the base bindings and adds the ids of the preference's closed and cancelled status
     * types under "closedTypeId" and "cancelledTypeId" for the "ActiveStatusTypes" fetch; the
     * preference must provide both status types.
     */
    public void refreshActiveStatusTypes() {
        NSMutableDictionary statusBindings = new NSMutableDictionary(arrayBindings());
        //We need to exclude closed and cancelled types from safe active types
        statusBindings.setObjectForKey(aPreference().statusTypeClosed().statusTypeId(),"closedTypeId");
        statusBindings.setObjectForKey(aPreference().statusTypeCancelled().statusTypeId(),"cancelledTypeId");
        _activeStatusTypeArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(),
                                                                                           "StatusType",
                                                                                           "ActiveStatusTypes",
                                                                                           statusBindings);
    }

    /**
     * Copies the base bindings, with no extra keys, for the "ListFilterTypes" fetch;
     * activeStatusTypes and listFilterStatusTypes call these only while their caches are null.
     */
    public void refreshListFilterStatusTypes() {
        NSMutableDictionary statusBindings = new NSMutableDictionary(arrayBindings());
        _listFilterStatusTypesArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(),
                                                                                                "StatusType",
                                                                                                "ListFilterTypes",
                                                                                                statusBindings);
    }

    /**
     * All techs for the subscriber via the "Technicians" fetch; the only array in this group that
     * is typed to Tech at fetch time.
     */
    public final NSArray<Tech> techArray()
    {
        if (_techArray == null) {
            _techArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(), Tech.class,"Technicians" ,arrayBindings());
        }
        return _techArray;
    }

    /**
     * Needs a current tech, because isAdmin is called without a null check. A non-admin tech with
     * a tech group limit gets the union of the techs at each of their tech group levels, in order
     * of first appearance; everyone else gets techArray().
     */
    public final NSArray<Tech> filteredTechArray() {

        //If we are not admins, we get a filtered array based on Tech Group Level of visible techs
        if (!currentTech().isAdmin() && currentTech().techGroupLimitBoolean()) {

            //We only need the array built once
            if (_filteredTechArray == null) {
                _filteredTechArray = new NSArray();

                //Build the array
                for (TechGroupLevel aTechGroupLevel : currentTech().techGroupLevels()) {
                    // Merges without duplicates. Example: levels yielding [t1, t2] and [t2, t3]
                    // give [t1, t2, t3]. The union is built once and cached, while the limit
                    // condition is checked again on every call.
                    _filteredTechArray = ERXArrayUtilities.arrayByAddingObjectsFromArrayWithoutDuplicates(_filteredTechArray, aTechGroupLevel.sortedTechs());
                }
            }

            return _filteredTechArray;
        }

        //Otherwise just return all techs
        else {
            return techArray();
        }
    }

    /**
     * A non-admin tech limited by location group or by company sees only their own locations; with
     * no tech, an admin or no limit, the subscriber's full "Locations" fetch is used. The first
     * result is cached until refreshArrays.
     */
    public final NSArray locationArray()
    {
        if (_locationArray == null) {
            if (this.currentTech() != null && ! this.currentTech().isAdmin() &&
             			( this.currentTech().locationGroupLimitBoolean() || this.currentTech().companyLimitBoolean() ) ) {
                _locationArray = this.currentTech().locations();
            } else {
                _locationArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(),
                                                                                           "Location",
                                                                                           "Locations",
                                                                                           arrayBindings());
            }
        }
        return _locationArray;
    }

    /**
     * Same pattern as locationArray, but only the location group limit narrows the list to the
     * tech's own groups.
     */
    public final NSArray locationGroupArray()
    {
        if (_locationGroupArray == null) {
            if (this.currentTech() != null && ! this.currentTech().isAdmin() &&	this.currentTech().locationGroupLimitBoolean() ) {
                _locationGroupArray = this.currentTech().locationGroups();
            } else {
                _locationGroupArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(),
                                                                                                "LocationGroup",
                                                                                                "LocationGroups",
                                                                                                arrayBindings());
            }
        }
        return _locationGroupArray;
    }

    /**
     * A non-admin tech with a department group limit sees only their own department groups;
     * otherwise all department groups are fetched. This cache survives refreshArrays.
     */
    public final NSArray departmentGroupArray()
    {
        if (_departmentGroupArray == null) {
            if (this.currentTech() != null && !this.currentTech().isAdmin() && this.currentTech().departmentGroupLimitBoolean()) {
                _departmentGroupArray = this.currentTech().departmentGroups();
            } else {
                _departmentGroupArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(),
                                                                                                  "DepartmentGroup",
                                                                                                  "DepartmentGroups",
                                                                                                  arrayBindings());
            }
        }
        return _departmentGroupArray;
    }

    /**
     * A non-admin tech with a tech group limit sees only their own tech groups; otherwise all tech
     * groups for the subscriber are fetched.
     */
    public final NSArray techGroupArray()
    {
        if (_techGroupArray == null) {
            if (this.currentTech() != null && ! this.currentTech().isAdmin() && this.currentTech().techGroupLimitBoolean()) {
                _techGroupArray = this.currentTech().techGroups();
            } else {
                _techGroupArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(),
                                                                                            "TechGroup",
                                                                                            "TechGroups",
                                                                                            arrayBindings());
            }
        }
        return _techGroupArray;
    }

    /**
     * Not cached: on each call it flattens the visible levels of every group in techGroupArray(),
     * so the result follows the same tech limits, then sorts by group name and then level.
     * Example: B/1, A/2, A/1 become A/1, A/2, B/1.
     */
    public final NSArray techGroupLevelArray() {
        NSMutableArray techGroupLevelArray = new NSMutableArray();
        Enumeration techGroupEnum = techGroupArray().objectEnumerator();
        while (techGroupEnum.hasMoreElements()) {
            TechGroup aTechGroup = (TechGroup)techGroupEnum.nextElement();
            Enumeration levelEnum = aTechGroup.visibleSortedTechGroupLevels().objectEnumerator();
            while (levelEnum.hasMoreElements()) {
                TechGroupLevel aLevel = (TechGroupLevel)levelEnum.nextElement();
                techGroupLevelArray.addObject(aLevel);
            }
        }
        EOSortOrdering nameOrder = EOSortOrdering.sortOrderingWithKey("techGroup.name", EOSortOrdering.CompareAscending);
        EOSortOrdering levelOrder = EOSortOrdering.sortOrderingWithKey("level", EOSortOrdering.CompareAscending);
        NSMutableArray orderings = new NSMutableArray(nameOrder);
        orderings.addObject(levelOrder);
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(techGroupLevelArray,orderings);
    }

    public final NSArray modelArray()
    {
        if (_modelArray == null) {
            _modelArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(),
                                                                                    "Model",
                                                                                    "Models",
                                                                                    arrayBindings());
        }
        return _modelArray;
    }

    /**
     * Sorts the cached modelArray() again on each call, by manufacturer name and then
     * paddedModelName.
     */
    public final NSArray modelByManufacturerArray()
    {
	    EOSortOrdering manufacturerOrder = EOSortOrdering.sortOrderingWithKey("manufacturer.name", EOSortOrdering.CompareAscending);
	    EOSortOrdering modelOrder = EOSortOrdering.sortOrderingWithKey("paddedModelName", EOSortOrdering.CompareAscending);
        NSMutableArray orderings = new NSMutableArray(manufacturerOrder);
        orderings.addObject(modelOrder);
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(modelArray(), orderings);
    }

    /**
     * Delegates, so it shares the cache and the current-tech argument of allProblemTypeArray.
     */
    public final NSArray problemTypeArrayForCurrentTech()
    {
        return allProblemTypeArray();
    }

    /**
     * Built once by ProblemType's helper from the subscriber id and the current tech as they are
     * at first access, and reset by refreshArrays.
     */
    public final NSArray allProblemTypeArray()
    {
        if (_allProblemTypeArray == null) {
             _allProblemTypeArray = ProblemType.problemTypeArrayForSubscriberId(defaultEditingContext(), this.subscriber().id(), false, this.currentTech());
        }
        return _allProblemTypeArray;
    }

    /**
     * Built once by ProblemType's FAQ-category helper from the same subscriber id and current
     * tech, and reset by refreshArrays.
     */
    public final NSArray allFAQCategoriesArray()
    {
        if (_allFAQCategoriesArray == null) {
            _allFAQCategoriesArray = ProblemType.faqCategoryArrayForSubscriberId(defaultEditingContext(), this.subscriber().id(), false, this.currentTech());
        }
        return _allFAQCategoriesArray;
    }

    /**
     * A non-admin tech with a department group limit sees only their own departments; otherwise
     * all departments are fetched.
     */
    public final NSArray departmentArray()
    {
        if (_departmentArray == null) {
            if (this.currentTech() != null && ! this.currentTech().isAdmin() && this.currentTech().departmentGroupLimitBoolean() ) {
                _departmentArray = this.currentTech().departments();
            } else {
                _departmentArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(),
                                                                                             "Department",
                                                                                             "Departments",
                                                                                             arrayBindings());
            }
        }
        return _departmentArray;
    }

    public final NSArray assetTypeArray()
    {
        if (_assetTypeArray == null) {
            _assetTypeArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(),
                                                                                        "AssetType",
                                                                                        "AssetTypes",
                                                                                        arrayBindings());
        }
        return _assetTypeArray;
    }

    public final NSArray manufacturerArray()
    {
        if (_manufacturerArray == null) {
            _manufacturerArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(),
                                                                                           "Manufacturer",
                                                                                           "Manufacturers",
                                                                                           arrayBindings());
        }
        return _manufacturerArray;
    }

    /**
     * Here the fetch specification name is the same as the entity name.
     */
    public final NSArray assetStatusArray()
    {
        if (_assetStatusArray == null) {
            _assetStatusArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(),
                                                                                          "AssetStatus",
                                                                                          "AssetStatus",
                                                                                          arrayBindings());
        }
        return _assetStatusArray;
    }

    public final NSArray vendorArray() {

        if (_vendorArray == null) {
            _vendorArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(),
                                                                                     "Vendor",
                                                                                     "Vendors",
                                                                                     arrayBindings());
        }
        return _vendorArray;
    }

    public final NSArray warrantyTypeArray() {

        if (_warrantyTypeArray == null) {
            _warrantyTypeArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(),
                                                                                           "WarrantyType",
                                                                                           "WarrantyTypes",
                                                                                           arrayBindings());
        }
        return _warrantyTypeArray;
    }

    public final NSArray leaseTypeArray()
    {
        if (_leaseTypeArray == null) {
            _leaseTypeArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(),
                                                                                        "LeaseType",
                                                                                        "LeaseTypes",
                                                                                        arrayBindings());
        }
        return _leaseTypeArray;
    }

    /**
     * Base status type list; ticketStatusTypeArray, noApprovalStatusTypesArray and
     * notSpecialStatusTypes filter it again on every call.
     */
    public final NSArray<StatusType> statusTypeArray()
    {
        if (_statusTypeArray == null) {
            _logger.debug("GETTING NEW STATUS TYPES");
            _statusTypeArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(),
                                                                                         "StatusType",
                                                                                         "StatusTypes",
                                                                                         arrayBindings());
        }
        return _statusTypeArray;
    }

    /** Returns all status types that aren't mail approval status types for the current tech. **/
    public NSArray<StatusType> ticketStatusTypeArray() {
            NSArray ticketStatusTypes = this.noApprovalStatusTypesArray();

            //The only way a non-admin tech gets closed status in their reply list is if they have ticket close permission
            //Make sure the tech can close the ticket
            if(currentTech() == null || !new Integer(1).equals(currentTech().ticketClose())) {
                // A tech whose ticketClose value is exactly 1 keeps closed types; with no tech or
                // any other value, including null, the types flagged isClosedStatusType are
                // removed in memory.
                ticketStatusTypes = ERXQ.filtered(ticketStatusTypes,
                                                    ERXQ.isFalse("isClosedStatusType"));
            }
        return ticketStatusTypes;
    }

    /**
     * Returns all statusTypes except those that are mail approval status types
     **/
    public NSArray<StatusType> noApprovalStatusTypesArray() {
        // In-memory filter that drops types whose isApprovalType is true; it is not cached, so it
        // always reflects the current statusTypeArray().
        NSArray<StatusType> typesWithoutMailApproval = ERXQ.filtered( statusTypeArray(),
        		ERXQ.isFalse("isApprovalType"));
        return typesWithoutMailApproval;
    }

    /**
     * In-memory filter that drops types whose isSpecialType is true, worked out again on each
     * call.
     */
    public NSArray<StatusType> notSpecialStatusTypes() {
        NSArray<StatusType> typesWithoutSpecialTypes = ERXQ.filtered( statusTypeArray(),
        		ERXQ.isFalse("isSpecialType"));
        return typesWithoutSpecialTypes;
    }

    /**
     * Only clears the base status cache; the filtered views follow on their next call, but the
     * active and list-filter status caches are left as they are.
     */
    public void refreshStatusTypeArray() {
        _statusTypeArray = null;
    }

    public final NSArray priorityTypeArray()
    {
        if (_priorityTypeArray == null) {
            _priorityTypeArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(),
                                                                                           "PriorityType",
                                                                                           "PriorityTypes",
                                                                                           arrayBindings());
        }
        return _priorityTypeArray;
    }

    public final NSArray billingRateArray()
    {
        if (_billingRateArray == null) {
            _billingRateArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(),
                                                                                          "BillingRate",
                                                                                          "BillingRates",
                                                                                          arrayBindings());
        }
        return _billingRateArray;
    }

    public final NSArray billingTermArray()
    {
        if (_billingTermArray == null) {
            _billingTermArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(),
                                                                                          "BillingTerm",
                                                                                          "BillingTerms",
                                                                                          arrayBindings());
        }
        return _billingTermArray;
    }

    public final NSArray taxRateArray()
    {
        if (_taxRateArray == null) {
            _taxRateArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(),
                                                                                      "TaxRate",
                                                                                      "TaxRates",
                                                                                      arrayBindings());
        }
        return _taxRateArray;
    }

    /**
     * Filled through refreshActiveStatusTypes, which can also be called directly to rebuild the
     * cache.
     */
    public final NSArray activeStatusTypes()
    {
        if (_activeStatusTypeArray == null) {
            refreshActiveStatusTypes();
        }
        return _activeStatusTypeArray;
    }

    /**
     * Filled through refreshListFilterStatusTypes; refreshArrays does not clear this cache.
     */
    public final NSArray listFilterStatusTypes() {
        if (_listFilterStatusTypesArray == null) {
            refreshListFilterStatusTypes();
        }
        return _listFilterStatusTypesArray;
    }

    /**
     * Both connection lookups use a fetch specification named "Connections", each on its own
     * entity.
     */
    public final NSArray ldapConnectionArray()
    {
        if (_ldapConnectionArray == null) {
            _ldapConnectionArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(), "LdapConnection", "Connections", arrayBindings());
        }
        return _ldapConnectionArray;
    }

    public final NSArray discoveryConnectionArray()
    {
        if (_discoveryConnectionArray == null) {
            _discoveryConnectionArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(), "DiscoveryConnection", "Connections", arrayBindings());
        }
        return _discoveryConnectionArray;
    }
    /**
     * Preferences without a descriptor are filtered out in memory after the fetch, so they never
     * show up in this array or in the map keyed by plugin id.
     */
    public final NSArray subscriberPluginPreferencesArray()
    {
        if (_subscriberPluginPreferencesArray == null) {
            _subscriberPluginPreferencesArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(), "SubscriberPluginPreference", "SubscriberPluginPreferences", arrayBindings());
            //Remove plugins which don't have descriptors
            _subscriberPluginPreferencesArray = EOQualifier.filteredArrayWithQualifier(_subscriberPluginPreferencesArray, EOQualifier.qualifierWithQualifierFormat("descriptor != nil", null));
        }
        return _subscriberPluginPreferencesArray;
    }


    /**
     * Builds the map from two parallel arrays: the filtered preferences as values and their
     * pluginId values, taken with valueForKey, as keys at the same index.
     */
    public final NSDictionary subscriberPluginPreferencesKeyedByPluginId()
    {
        if (_subscriberPluginPreferencesKeyedByPluginId == null) {
            NSArray pluginPrefs = subscriberPluginPreferencesArray();
            NSArray pluginIds = (NSArray)pluginPrefs.valueForKey("pluginId");
            _subscriberPluginPreferencesKeyedByPluginId = new NSDictionary(pluginPrefs, pluginIds);
        }
        return _subscriberPluginPreferencesKeyedByPluginId;
    }

    public final NSArray reportGroupArray()
    {
        if (_reportGroupArray == null) {
            _reportGroupArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(),
                                                                                          "ReportGroup",
                                                                                          "ReportGroups",
                                                                                          arrayBindings());
        }
        return _reportGroupArray;
    }

    public final NSArray businessZoneArray() {
        if (_businessZoneArray == null) {
            _businessZoneArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(),
                                                                                          "BusinessZone",
                                                                                          "BusinessZones",
                                                                                          arrayBindings());
        }
        return _businessZoneArray;
    }

    public final NSArray techPermissionsArray() {
        if (_techPermissionArray == null) {
            _techPermissionArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(),
                                                                                             "TechPermission",
                                                                                             "techPermissions",
                                                                                             arrayBindings());
        }
        return _techPermissionArray;
    }

    /**
     * The company limit is read from the tech's techPermission, not from the tech itself as in
     * locationArray. Limited non-admin techs get their own companies; others get the subscriber's
     * full "Companies" fetch.
     */
    public final NSArray companyArray() {

        if (_companyArray == null) {

            //Limit company array per current tech permissions
            if (this.currentTech() != null && !this.currentTech().isAdmin() && this.currentTech().techPermission().companyLimitBoolean()) {
                _companyArray = this.currentTech().companies();
            }

            //Otherwise show all companies
            else {
                _companyArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(),
                                                                                              "Company",
                                                                                              "Companies",
                                                                                              arrayBindings());
            }
        }
        return _companyArray;
    }


    private NSArray _clientMessages = null;

    /**
     * Taken from the preference's subscriber and cached; null while no preference is set.
     * refreshArrays does not clear it.
     */
    public NSArray clientMessages() {
        if (_clientMessages == null && aPreference() != null) {
            _clientMessages = aPreference().subscriber().clientMessages();
        }
        return _clientMessages;
    }


    public NSArray _ticketBulkActions = null;

    /**
     * The bulk-action, quick-ticket and column-set fetches add the current tech under "tech" to a
     * copy of the base bindings, so each cached result is specific to the tech who was logged in
     * at first access.
     */
    public NSArray ticketBulkActions()
    {
        if (_ticketBulkActions == null) {
            NSMutableDictionary bindings = new NSMutableDictionary();
            bindings.addEntriesFromDictionary(arrayBindings());
            bindings.setObjectForKey(currentTech(),"tech");
            _ticketBulkActions = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(), "TicketBulkAction", "TicketBulkActions", bindings);
        }
        return _ticketBulkActions;
    }

    //Quick Ticket methods
    public NSArray _quickTicketActions = null;

    /**
     * Same entity as the ticket bulk actions but with the "QuickTicketActions" fetch
     * specification; this cache is not cleared by refreshArrays.
     */
    public NSArray quickTicketActions()
    {
        if (_quickTicketActions == null) {
            NSMutableDictionary bindings = new NSMutableDictionary();
            bindings.addEntriesFromDictionary(arrayBindings());
            bindings.setObjectForKey(currentTech(),"tech");
            _quickTicketActions = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(), "TicketBulkAction", "QuickTicketActions", bindings);
        }
        return _quickTicketActions;
    }


    public NSArray _clientBulkActions = null;

    public NSArray clientBulkActions()
    {
        if (_clientBulkActions == null) {
            NSMutableDictionary bindings = new NSMutableDictionary();
            bindings.addEntriesFromDictionary(arrayBindings());
            bindings.setObjectForKey(currentTech(),"tech");
            _clientBulkActions = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(), "ClientBulkAction", "ClientBulkActions", bindings);
        }
        return _clientBulkActions;
    }

    public NSArray _assetBulkActions = null;

    public NSArray assetBulkActions()
    {
        if (_assetBulkActions == null) {
            NSMutableDictionary bindings = new NSMutableDictionary();
            bindings.addEntriesFromDictionary(arrayBindings());
            bindings.setObjectForKey(currentTech(),"tech");
            _assetBulkActions = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(), "AssetBulkAction", "AssetBulkActions", bindings);
        }
        return _assetBulkActions;
    }

    private NSArray _assetColumnSets = null;

    /**
     * The three column-set lookups share the ColumnSet entity and differ only in the fetch
     * specification; refreshColumnSets clears just these three.
     */
    public NSArray assetColumnSets()
    {
        if (_assetColumnSets == null) {
            NSMutableDictionary bindings = new NSMutableDictionary();
            bindings.addEntriesFromDictionary(arrayBindings());
            bindings.setObjectForKey(currentTech(),"tech");
            _assetColumnSets = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(), "ColumnSet", "assetColumnSetsForTech", bindings);
        }
        return _assetColumnSets;
    }

    private NSArray _ticketColumnSets = null;

    public NSArray ticketColumnSets()
    {
        if (_ticketColumnSets == null) {
            NSMutableDictionary bindings = new NSMutableDictionary();
            bindings.addEntriesFromDictionary(arrayBindings());
            bindings.setObjectForKey(currentTech(),"tech");
            _ticketColumnSets = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(), "ColumnSet", "ticketColumnSetsForTech", bindings);
        }
        return _ticketColumnSets;
    }

    private NSArray _clientColumnSets = null;

    public NSArray clientColumnSets()
    {
        if (_clientColumnSets == null) {
            NSMutableDictionary bindings = new NSMutableDictionary();
            bindings.addEntriesFromDictionary(arrayBindings());
            bindings.setObjectForKey(currentTech(),"tech");
            _clientColumnSets = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(), "ColumnSet", "clientColumnSetsForTech", bindings);
        }
        return _clientColumnSets;
    }

    public boolean clientMessagesViewed() {
        return clientMessagesViewed;
    }

    public void setClientMessagesViewed(boolean newClientMessagesViewed) {
        clientMessagesViewed = newClientMessagesViewed;
    }

    /**
     * Clears only the column-set caches, which is less than a full refreshArrays.
     */
    public void refreshColumnSets() {
        _clientColumnSets = null;
        _assetColumnSets = null;
        _ticketColumnSets = null;
    }

    /**
     * Keeps messages dated at or after the client's last activity at login; in-memory filtering on
     * every call.
     */
    public NSArray<Message> newClientMessages() {
        return ERXQ.filtered(clientMessages(), ERXQ.greaterThanOrEqualTo("date", clientLastActivityAtLogin));
    }

    public boolean clientMessagesNeedViewing() {

        // True only when new messages exist and the session hasn't marked them viewed;
        // setClientMessagesViewed(true) keeps it false for the rest of the session.
        boolean test = newClientMessages().count() > 0 && !clientMessagesViewed;

        System.out.println("clientMessagesNeedViewing: " + test);
        return test;

    }

    /**
     * Per-request flag that callers set and read; nothing in this class resets it.
     */
    private boolean _columnSetAddedByLastHttpRequest = false;

    public boolean columnSetAddedByLastHttpRequest() {
        return _columnSetAddedByLastHttpRequest;
    }

    public void setColumnSetAddedByLastHttpRequest(boolean value) {
        _columnSetAddedByLastHttpRequest = value;
    }


    public boolean quickTicket() {
        return quickTicket;
    }

    public void setQuickTicket(boolean newQuickTicket) {
        quickTicket = newQuickTicket;
    }

    /** Lazily creates the session manager and returns it **/
    private SessionManager _sessionManager = null;
    /**
     * Created once on the root object store coordinator of the session's editing context; the
     * first call therefore also creates that context if needed.
     */
    public SessionManager sessionManager() {

        if(_sessionManager == null) {
            _sessionManager = new SessionManager( (EOObjectStoreCoordinator)this.defaultEditingContext().rootObjectStore() );
        }
        return _sessionManager;
    }

    /**
     * Returns if the app should open pdfs in new windows or not
     **/
    public boolean openPdfInNewWindow() {
        // Returns false only when browser() reports Safari; every other browser opens PDFs in a
        // new window.
        return !browser().isSafari() ;
    }

    private AuthenticationCallbackProvider authenticationCallback = null;
    /**
     * Pairs with the flag below: when the flag is set during a request, sleep clears both the
     * callback and the flag, so the callback lasts only for that response.
     */
    public void setAuthenticationCallback(AuthenticationCallbackProvider callback) {
        authenticationCallback = callback;
    }
    public AuthenticationCallbackProvider authenticationCallbackProvider() {
        return authenticationCallback;
    }
    private boolean willUseAuthenticationCallbackForThisResponse = false;
    public boolean willUseAuthenticationCallbackForThisResponse() {
        return willUseAuthenticationCallbackForThisResponse;
    }
    public void setWillUseAuthenticationCallbackForThisResponse(boolean value) {
        willUseAuthenticationCallbackForThisResponse = value;
    }

    private boolean _hasSessionLockedLockManager;



    /**
     * For tracking the last local search qualifier that was used in the search page
     **/
    private Qualifier _lastViewedTicketSearchQualifier;
    public Qualifier lastViewedTicketSearchQualifier() {
        return _lastViewedTicketSearchQualifier;
    }
    public void setLastViewedTicketSearchQualifier(Qualifier value) {
        _lastViewedTicketSearchQualifier = value;
    }

    private Qualifier _lastViewedClientSearchQualifier;
    public Qualifier lastViewedClientSearchQualifier() {
        return _lastViewedClientSearchQualifier;
    }
    public void setLastViewedClientSearchQualifier(Qualifier value) {
        _lastViewedClientSearchQualifier = value;
    }

    /**
     * Asset search qualifiers are kept per page id, so each asset page restores its own last
     * search.
     */
    private NSMutableDictionary<String, Qualifier> _lastViewedAssetSearchQualifiers = new NSMutableDictionary<String, Qualifier>();
    /**
     * Returns null for a page id that has no stored qualifier.
     */
    public Qualifier lastViewedAssetSearchQualifierForPage(String pageId) {
        return _lastViewedAssetSearchQualifiers.get(pageId);
    }
    public void setLastViewedAssetSearchQualifierForPage(Qualifier value, String pageId) {
        // Passing null removes the page's entry rather than storing a null.
        if (value == null) {
            _lastViewedAssetSearchQualifiers.removeObjectForKey(pageId);
        }
        else {
            _lastViewedAssetSearchQualifiers.setObjectForKey(value, pageId);
        }
    }

    private JobTicket _currentTicket = null;
    /**
     * The ticket currently in use for the session; only set and read through this pair.
     */
    public JobTicket currentTicket() {
        return _currentTicket;
    }
    public void setCurrentTicket(JobTicket ticket) {
        _currentTicket = ticket;
    }

}
