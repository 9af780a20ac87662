package com.bravelin.whd.ui;

import com.bravelin.util.DateUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Asset;
import com.bravelin.whd.AssetReservation;
import com.bravelin.whd.AssetType;
import com.bravelin.whd.Client;
import com.bravelin.whd.Location;
import com.bravelin.whd.Model;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Room;
import com.bravelin.whd.Session;
import com.bravelin.whd.util.AssetReservationNumberGenerator;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.eof.ERXQ;
import er.extensions.foundation.ERXArrayUtilities;
import er.extensions.qualifiers.ERXAndQualifier;
import er.extensions.qualifiers.ERXOrQualifier;

import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * This class is used for client-side asset searches.
 * 
 * <P>
 * Setting the "defaultAction" binding to true makes the search list visible.
 * 
 * @binding defaultAction setDefaultAction
 */
public class ClientAssetSearch extends ListComponent
{
	/**
	 * Used to get an instance of Logger.
	 */
	protected static Logger _logger = LoggerUtils.getLogger(ClientAssetSearch.class);

	/** Name of the callback function invoked after a reservation has been created. */
	public final String RESERVATION_CREATED_CALLBACK_FUNCTION_NAME = "reservationCreatedCallback";

	/**
	 * Public constructor.
	 * 
	 * @param context the context
	 */
	public ClientAssetSearch(final WOContext context)
	{
		// The editing context already exists here: the currentClient field initializer calls ec()
		// while the object is being built.
		super(context);
	}

	/**
	 * Overrides WOComponent's appendToResponse() by clearing the item caches first.
	 * 
	 * @param response WOResponse to generate its content
	 * @param context WOContext context
	 */
	@Override
	public void appendToResponse(final WOResponse response, final WOContext context)
	{
		// Clears the per-response caches so each render rebuilds the number generator and the
		// reservation list from ec(). The selection is kept across requests until it is cleared.
		_assetReservationNumberGenerator = null;
		_myReservationsList = null;
		super.appendToResponse(response, context);
	}

	/** Boolean indicating whether the fetch limit (as defined in the business logic) has been reached. */
	public boolean fetchLimitReached = false;

	/** Convenience variable pointing to the current client. */
	public Client currentClient = MDSUtils.localInstanceOfObject(ec(), ((Session) session()).currentClient());

	/** Convenience variable used to iterate over a NSArray of clients. */
	public Client aClient;

	public String callBackAction;

	/** Holds the value of the defaultAction binding. */
	private boolean _defaultAction;

	/*-----------------------------------------------------------------------
	 |                 S E A R C H   R E L A T E D   I V A R S
	 \----------------------------------------------------------------------*/

	/** User entered asset number search value. */
	public String searchAssetNumber;

	/** User entered serial number search value. */
	public String searchSerialNumber;

	/** User selected asset type search value. */
	public AssetType searchAssetType;

	/** User selected model search value. */
	public Model searchModel;

	/** User selected location search value. */
	public Location searchLocation;

	/** User selected room search value. */
	public Room searchRoom;

	/** Boolean indicating whether or not to show only those assets that can be requested. */
	public boolean showReservableOnly = true;

	/** Boolean indicating whether the search results are shown. */
	public boolean searchResultsVisible;

	/** Convenience instance variable pointer for iteration through assetType array. */
	public AssetType anAssetType;

	/** Convenience instance variable pointer for iteration through model array. */
	public Model aModel;

	/** Convenience instance variable pointer for iteration through location array. */
	public Location aLocation;

	/** Convenience instance variable pointer for iteration through room array. */
	public Room aRoom;

	/**
	 * Getter for the defaultAction binding.
	 * 
	 * @return boolean the current default action value
	 */
	@Override
	public boolean defaultAction()
	{
		return _defaultAction;
	}

	/**
	 * Setter for the defaultAction method.
	 * 
	 * @param newDefaultAction the new default action value
	 */
	@Override
	public void setDefaultAction(final boolean newDefaultAction)
	{
		_defaultAction = newDefaultAction;

		if(_defaultAction)
		{
			setListVisible(true);

			// Boolean is set as a binding so we only set this once.
			setDefaultAction(false);
		}
	}

	/** Convenience instance variable pointing to the current Asset. */
	public Asset anAsset;

	/**
	 * Internal flag set each time the checkbox for a request asset is checked.
	 */
	private boolean _addAsset;

	/** Collection of assets selected that are to be associated with the form. */
	private NSArray<Asset> _selectedAssets;

	/** Flag used to toggle the display of available assets or client's reservations. */
	private boolean _myReservationsVisible;

	/** AssetReservationNumberGenerator used by this component. */
	private AssetReservationNumberGenerator _assetReservationNumberGenerator;

	/** Cached array of the current client's reservations. */
	private NSArray<AssetReservation> _myReservationsList;

	/*-----------------------------------------------------------------------
	 |                   E D I T I N G   C O N T E X T   C A C H E
	 \----------------------------------------------------------------------*/

	/**
	 * Used private EC. This implementation of this method is specific to this component and overrides the one defined in ListComponent.
	 * 
	 * @return the editingContext
	 */
	@Override
	public EOEditingContext ec()
	{
		// This first runs from the currentClient field initializer, before the _ecCache
		// declaration is reached. That declaration has no initializer, so the context created here
		// is kept. Giving it "= null" would discard the context that currentClient lives in.
		if(_ecCache == null)
		{
			_ecCache = MDSEditingContext.newEditingContext("clientAssetSearch");
		}

		return _ecCache;
	}

	/** Internally cached EC. */
	private EOEditingContext _ecCache;

	/*-----------------------------------------------------------------------
	 |             E N D   E D I T I N G   C O N T E X T   C A C H E
	 \----------------------------------------------------------------------*/

	/**
	 * Getter for myReservationsVisible.
	 * 
	 * @return boolean indicating whether myReservationsVisible was requested and is true (meaning that there are reservations to show).
	 */
	public boolean myReservationsVisible()
	{
		// A false result can mean the flag is off or the client has no open reservations. Calling
		// this fetches the list if it is not already cached.
		return _myReservationsVisible && !MDSUtils.isEmptyOrNullArray(myReservationsList());
	}

	/**
	 * Lazy getter for assetReservationNumberGenerator.
	 * 
	 * @return an instance of AssetReservationNumberGenerator as associated with a new instance of AssetReservation
	 */
	public AssetReservationNumberGenerator assetReservationNumberGenerator()
	{
		if(_assetReservationNumberGenerator == null) {
			// The preference is moved into ec() so that the generator works in the same context as
			// the reservation.
			Preference preference = MDSUtils.localInstanceOfObject(ec(), aPreference);
			_assetReservationNumberGenerator = new AssetReservationNumberGenerator(ec(), preference);
		}

		return _assetReservationNumberGenerator;
	}

	/**
	 * Creates a new reservation based on the list of selected assets.
	 * 
	 * @return an instance of AssetReservation with all of the selected assets associated to it
	 */
	public AssetReservation newReservationForSelectedAssets()
	{
		AssetReservation newReservation = new AssetReservation();
		newReservation.setIsNew(true);

		// Sets the reservation number.
		String nextAvailableId = assetReservationNumberGenerator().nextAvailableId();
		newReservation.setReservationNumber(nextAvailableId);

		// Sets necessary items such as created timestamp, subscribed, etc...
		newReservation.setCreationDate(new NSTimestamp());
		// creator and client are both currentClient, which already belongs to ec(); only the
		// subscriber needs moving into it.
		newReservation.setSubscriber(MDSUtils.localInstanceOfObject(ec(), subscriber));
		newReservation.setCreator(currentClient);
		newReservation.setClient(currentClient);

		// Move the selected assets into the new reservation's asset set
		NSArray<Asset> selectedAssets = selectedAssets();
		for(Asset asset : selectedAssets)
			newReservation.addToAssets(asset);

		return newReservation;
	}

	/**
	 * Getter for assetSelected boolean.
	 * 
	 * @return boolean signifying whether or not the current asset was selected
	 */
	public boolean assetSelected()
	{
		return selectedAssets().contains(anAsset);
	}

	/**
	 * Setter for assetSelected boolean.
	 * 
	 * @param assetIsSelected boolean indicating whether or not the current asset was selected
	 */
	public void setAssetSelected(boolean assetIsSelected)
	{
		// Only records the checkbox state. addOrRemoveAsset applies it to anAsset when the form
		// action runs.
		_addAsset = assetIsSelected;
	}

	/**
	 * Getter for the selectedAssets array.
	 * 
	 * @return the array of assets selected
	 */
	public NSArray<Asset> selectedAssets()
	{
		if(_selectedAssets == null)
		{
			// The array must stay an NSMutableArray: addOrRemoveAsset calls add and remove through
			// the NSArray type.
			_selectedAssets = new NSMutableArray();
		}

		return _selectedAssets;
	}

	/**
	 * Accessor for all user locations.
	 * 
	 * @return array of all accessible locations by the current client
	 */
	public NSArray<Location> userLocations()
	{
		return currentClient.locations();
	}

	/**
	 * Accessor for aSelectedAssetIsNotInAdminLocation which indicates whether or not a selected asset is attached to an asset location
	 * that the client does not have adminContactLocations relationship to.
	 * 
	 * @return true if the client has no admin locations or a selected asset is outside of the client's admin locations
	 */
	public boolean aSelectedAssetIsNotInAdminLocation()
	{
		// If there are no admin locations, the result is always true. If there are admin locations
		// but no selection, the result is false. An asset with a null location counts as outside.
		NSArray<Location> adminContactLocations = currentClient.adminContactLocations();
		boolean selectedAssetNotInAdminLocation;

		if(!MDSUtils.isEmptyOrNullArray(adminContactLocations))
		{
			selectedAssetNotInAdminLocation = false;

			for(Asset asset : selectedAssets())
			{
				Location assetLocation = asset.location();

				if(assetLocation != null && MDSUtils.eoArrayContainsEo(adminContactLocations, assetLocation))
					continue;

				selectedAssetNotInAdminLocation = true;
				break;
			}
		}
		else
		{
			selectedAssetNotInAdminLocation = true;
		}

		return selectedAssetNotInAdminLocation;
	}

	/**
	 * Accessor for whether or not reservable assets are visible in the search results.
	 * 
	 * @return boolean indicates whether or not reservable assets are visible within the displayed assets list
	 */
	public boolean reservableAssetsVisible()
	{
		boolean reservableAssetsVisible = false;

		// Loop through assets checking the reservable flag.
		NSArray<Asset> assets = listDG().displayedObjects();
		for(Asset asset : assets)
		{
			// reservable is compared with the integer 1; null or any other value counts as not
			// reservable.
			if(new Integer(1).equals(asset.reservable()))
			{
				reservableAssetsVisible = true;
				break;
			}
		}

		return reservableAssetsVisible;
	}

	/**
	 * Getter for myReservationsList. Returns the current client's reservations that are not yet checked in.
	 * 
	 * @return the client's reservation list
	 */
	public NSArray<AssetReservation> myReservationsList()
	{
		if(_myReservationsList == null)
		{
			_myReservationsList = buildMyReservationList(ec(), currentClient);
		}

		return _myReservationsList;
	}

	/**
	 * Returns an array of the open reservations of the given client (as client or creator) that are either scheduled to be returned
	 * after yesterday or already checked out, sorted by out date.
	 * 
	 * @param ec an instance of a valid editing context
	 * @param currentClient an instance of the current client
	 * 
	 * @return an array of this client's reservations
	 */
	public static NSArray<AssetReservation> buildMyReservationList(EOEditingContext ec, Client currentClient)
	{
		// Uses the default time zone. At 14:00 on day D, the cutoff is the last millisecond of day
		// D-1. A reservation then qualifies if it is due back at any time on D or later, or if it
		// is already checked out (even when overdue). Checked-in reservations are always excluded.
		Calendar now = Calendar.getInstance();
		now.add(Calendar.DAY_OF_YEAR, -1);
		NSTimestamp yesterday = new NSTimestamp(now.getTimeInMillis());
		NSTimestamp eodYesterday = DateUtils.lastMillisecondOfDay(yesterday);

		// Qualifiers
		ERXOrQualifier possibleToCheckOutOrIn = ERXQ.or(ERXQ.greaterThan("scheduledInDate", eodYesterday), ERXQ.isNotNull("actualOutDate"));
		EOQualifier qualifier = ERXQ.and(ERXQ.or(ERXQ.equals("client", currentClient), ERXQ.equals("clientCreator", currentClient)), ERXQ
				.isNull("actualInDate"), possibleToCheckOutOrIn);

		// Then fetch the reservations matching the qualifier.
		NSArray<AssetReservation> reservationList = MDSDatabaseUtils.objectsMatchingQualifier(ec, AssetReservation.class, qualifier);

		// Order the list by out or scheduled out date.
		NSArray sortOrdering = new NSArray(new EOSortOrdering("outOrScheduledOutDate", EOSortOrdering.CompareAscending));
		// Sorting happens in memory after the fetch, because outOrScheduledOutDate is used as a
		// sort key rather than in the qualifier.
		reservationList = EOSortOrdering.sortedArrayUsingKeyOrderArray(reservationList, sortOrdering);

		// Return reservation list to caller.
		return reservationList;
	}

	/**
	 * Returns a narrower box width while the client's reservations are shown.
	 * 
	 * @return CSS style indicating the new width
	 */
	public String boxContentStyle()
	{
		return myReservationsVisible() ? "min-width: 650px" : "min-width: 950px";
	}

	/*---------------------------------------------------------------------
	 Data Model Action Methods
	 ---------------------------------------------------------------------*/

	/**
	 * Clear the search parameters, hiding the search results and showing the search form.
	 * 
	 * @return null
	 */
	public WOComponent clearSearchParameters()
	{
		// Prepare to show the primary search form again.
		searchAssetNumber = null;
		searchSerialNumber = null;
		searchAssetType = null;
		searchLocation = null;
		searchModel = null;
		searchRoom = null;
		searchResultsVisible = false;
		// The search resets to reservable-only, matching the field's initial value.
		showReservableOnly = true;

		// Reset selected assets.
		clearSelectedAssets();

		// Blow the search results array away.
		listDG.setObjectArray(NSArray.EmptyArray);

		// Reload this page.
		return null;
	}

	/**
	 * Clears the selected assets and the cached reservation list.
	 * 
	 * @return null
	 */
	public WOActionResults clearSelectedAssets()
	{
		_selectedAssets = null;
		// The reservation list is dropped as well, so the next read fetches it again.
		_myReservationsList = null;

		return null;
	}

	/*---------------------------------------------------------------------
	 Sorting and Display Cache Generation methods
	 ---------------------------------------------------------------------*/

	/**
	 * Reset Display Cache methods. These methods are called upon by the client sort functions and try to clear as much display data as
	 * possible (whether or not it may be regenerated by the client sort methods). This method does not access the network and should be
	 * limited to nulling values and such.
	 */
	private void resetCachedItems()
	{
		// Reset column headers.
		resetColumnHeaders();
	}

	/*---------------------------------------------------------------------
	 Core Methods
	 ---------------------------------------------------------------------*/

	/**
	 * Primary search action method for assets.
	 * 
	 * @return null
	 */
	public WOComponent search()
	{
		// Clear the row color generator.
		rowColorGenerator.reset();

		// Reset the fetch limit status variable.
		fetchLimitReached = false;

		// QUALIFIERS: Build a qualifier to separate the deleted records from the active records.
		qualifierArray = new NSMutableArray();
		// The deleted and subscriber restrictions always apply, including to the client's assigned
		// assets.
		qualifierArray.addObject(MDSDatabaseUtils.booleanQualifierForNumberField("deleted", false));
		qualifierArray.addObject(ERXQ.equals("subscriber", MDSUtils.localInstanceOfObject(ec(), ((Session) session()).subscriber())));

		// Filter by asset type, if any.
		if(searchAssetType != null)
			qualifierArray.addObject(ERXQ.equals("model.assettype", searchAssetType));

		// Filter by model, if any.
		if(searchModel != null)
			qualifierArray.addObject(ERXQ.equals("model", searchModel));

		// Filter by asset number, if any.
		if(searchAssetNumber != null)
			qualifierArray.addObject(ERXQ.contains("assetNumber", searchAssetNumber));

		// Filter by serial number, if any.
		if(searchSerialNumber != null)
			qualifierArray.addObject(ERXQ.contains("serialNumber", searchSerialNumber));

		// Filter by location, if any.
		if(searchLocation != null)
			qualifierArray.addObject(ERXQ.equals("location", searchLocation));

		// Filter by room, if any.
		if(searchRoom != null)
			qualifierArray.addObject(ERXQ.equals("room", searchRoom));

		// Filter by showReservableOnly, if true.
		if(showReservableOnly)
			qualifierArray.addObject(ERXQ.equals("reservable", 1));

		// Keep a qualifier without client permissions for filtering the client's assigned assets.
		ERXAndQualifier qualifierWithoutClientPermissions = new ERXAndQualifier(qualifierArray);

		// Add in the permission qualifiers for the current user, if needed.
		EOQualifier permissionQualifier = clientAssetPermissionQualifier();
		// Must be appended after qualifierWithoutClientPermissions is created. If it were added
		// before, assigned assets would also be held to location and reservable limits.
		if(permissionQualifier != null)
			qualifierArray.add(permissionQualifier);

		// Prepare for fetch...
		ERXAndQualifier fetchQualifier = new ERXAndQualifier(qualifierArray);
		// The descending fetch order decides which rows survive the limit. For example, with a
		// limit of 100, the 100 highest asset numbers are kept; the list is re-sorted ascending
		// further down.
		EOFetchSpecification fetchSpec = new EOFetchSpecification("Asset", fetchQualifier, null, false, false, null);

		// Fetch in descending asset number order.
		EOSortOrdering assetOrder = EOSortOrdering.sortOrderingWithKey("assetNumber", EOSortOrdering.CompareDescending);
		NSArray fetchOrder = new NSArray(assetOrder);
		fetchSpec.setSortOrderings(fetchOrder);

		// Set the fetch limit on the search if necessary.
		Number fetchLimit = ((Session) session()).aPreference().maxFetchResults();
		if(fetchLimit != null)
			fetchSpec.setFetchLimit(fetchLimit.intValue());

		// Refresh refetched objects.
		fetchSpec.setRefreshesRefetchedObjects(true);

		// Perform the fetch.
		NSArray<Asset> fetchResults = ec().objectsWithFetchSpecification(fetchSpec);

		// Determine if fetch limit is reached...
		if(fetchLimit != null && fetchResults != null && fetchLimit.intValue() == fetchResults.count())
			fetchLimitReached = true;

		// Locate relevant assigned assets, filter, join, remove duplicates and sort.
		NSArray<Asset> assignedAssets = currentClient.assignedAssets();
		// Assigned assets are added after the fetch limit, so the final list can be longer than
		// the limit.
		if(!MDSUtils.isEmptyOrNullArray(assignedAssets))
		{
			assignedAssets = ERXQ.filtered(assignedAssets, qualifierWithoutClientPermissions);
			fetchResults = MDSUtils.arrayByJoiningDistinctObjectsFromArrays(fetchResults, assignedAssets);
		}
		// Runs even when there are no assigned assets, which also removes duplicates from the
		// fetch itself.
		fetchResults = ERXArrayUtilities.arrayWithoutDuplicates(fetchResults);
		EOSortOrdering assetOrdering = EOSortOrdering.sortOrderingWithKey("paddedAssetNumber", EOSortOrdering.CompareAscending);
		NSArray orderings = new NSArray(assetOrdering);
		fetchResults = EOSortOrdering.sortedArrayUsingKeyOrderArray(fetchResults, orderings);

		// Set the object array on the listDG.
		listDG().setObjectArray(fetchResults);

		// Set the number of items per batch.
		listDG().setNumberOfObjectsPerBatch(batchSize());

		// Show the search results.
		searchResultsVisible = true;

		// Stay on this page.
		return null;
	}

	/**
	 * Create permission qualifiers.
	 * 
	 * @return a properly constructed permission qualifier or null if no qualifier is required.
	 */
	private EOQualifier clientAssetPermissionQualifier()
	{
		// Returns null when the client has no locations and the preference does not limit to
		// reservable; the search then has no permission restriction.
		NSMutableArray<EOQualifier> permissionnQualifiers = new NSMutableArray();

		// Filter by client locations
		NSArray clientLocations = userLocations();
		// A client with no locations is not limited by location at all.
		if(!MDSUtils.isEmptyOrNullArray(clientLocations))
		{
			MDSUtils.addOrQualifierUsingArrayAndAttribute(permissionnQualifiers, clientLocations, "location");
		}

		// This applies even when the user clears showReservableOnly.
		boolean reservableOnly = aPreference.clientAssetSearchLimitedToReservable();
		if(reservableOnly)
		{
			permissionnQualifiers.addObject(ERXQ.equals("reservable", 1));
		}

		EOQualifier permissionQualifier = null;
		if(!MDSUtils.isEmptyOrNullArray(permissionnQualifiers))
		{
			permissionQualifier = ERXQ.and(permissionnQualifiers);
		}

		return permissionQualifier;
	}

	/**
	 * Shows the current client's reservations.
	 * 
	 * @return null
	 */
	public WOComponent showMyReservations()
	{
		_myReservationsVisible = true;
		return null;
	}

	/**
	 * Shows the asset search.
	 * 
	 * @return null
	 */
	public WOComponent showAssetSearch()
	{
		_myReservationsVisible = false;
		return null;
	}

	/**
	 * Standard batch size logic.
	 * 
	 * @return int of the batch size
	 */
	public int batchSize()
	{
		return 25;
	}

	/**
	 * Sorts the search results by asset number.
	 * 
	 * @return null
	 */
	public WOComponent sortByAssetNumber()
	{
		// The column flag is set only after the header reset has run.
		resetCachedItems();

		col1 = true;

		clientSort(listDG, "paddedAssetNumber", null, null);

		// Set the number of items per batch.
		listDG.setNumberOfObjectsPerBatch(batchSize());

		return null;
	}

	/**
	 * Sorts the search results by serial number.
	 * 
	 * @return null
	 */
	public WOComponent sortBySerialNumber()
	{
		resetCachedItems();

		col2 = true;

		clientSort(listDG, "serialNumber", null, null);

		// Set the number of items per batch.
		listDG.setNumberOfObjectsPerBatch(batchSize());

		return null;
	}

	/**
	 * Sorts the search results by asset type.
	 * 
	 * @return null
	 */
	public WOComponent sortByAssetType()
	{
		resetCachedItems();

		col3 = true;

		clientSort(listDG, "model.assettype.assetType", null, null);

		// Set the number of items per batch.
		listDG.setNumberOfObjectsPerBatch(batchSize());

		return null;
	}

	/**
	 * Sorts the search results by model.
	 * 
	 * @return null
	 */
	public WOComponent sortByModel()
	{
		resetCachedItems();

		col4 = true;

		clientSort(listDG, "model.fullModelName", null, null);

		// Set the number of items per batch.
		listDG.setNumberOfObjectsPerBatch(batchSize());

		return null;
	}

	/**
	 * Sorts the search results by location.
	 * 
	 * @return null
	 */
	public WOComponent sortByLocation()
	{
		resetCachedItems();

		col5 = true;

		clientSort(listDG, "location.locationName", null, null);

		// Set the number of items per batch.
		listDG.setNumberOfObjectsPerBatch(batchSize());

		return null;
	}

	/**
	 * Sorts the search results by room.
	 * 
	 * @return null
	 */
	public WOComponent sortByRoom()
	{
		resetCachedItems();

		col6 = true;

		clientSort(listDG, "room.roomName", null, null);

		// Set the number of items per batch.
		listDG.setNumberOfObjectsPerBatch(batchSize());

		return null;
	}

	/**
	 * Sorts the search results by reservability.
	 * 
	 * @return null
	 */
	public WOComponent sortByReservability()
	{
		resetCachedItems();

		col7 = true;

		clientSort(listDG, "reservable", null, null);

		// Set the number of items per batch.
		listDG.setNumberOfObjectsPerBatch(batchSize());

		return null;
	}

	/**
	 * Sorts the search results by notes.
	 * 
	 * @return null
	 */
	public WOComponent sortByNotes()
	{
		resetCachedItems();

		col8 = true;

		clientSort(listDG, "notes", null, null);

		// Set the number of items per batch.
		listDG.setNumberOfObjectsPerBatch(batchSize());

		return null;
	}

	/**
	 * Adds or removes an asset from the selectedAssets.
	 * 
	 * @return null
	 */
	public WOComponent addOrRemoveAsset()
	{
		// The remove branch takes out the first matching entry. The add branch skips assets that
		// are already selected, because the selection is kept across renders.
		if(_addAsset)
		{
			_logger.debug("Selecting asset " + (anAsset == null ? null : anAsset.assetNumber()) + "...");
			if(!selectedAssets().contains(anAsset))
				selectedAssets().add(anAsset);
		}
		else
		{
			_logger.debug("Removing asset " + (anAsset == null ? null : anAsset.assetNumber()) + "...");
			selectedAssets().remove(anAsset);
		}

		return null;
	}

	/**
	 * Returns the number of columns in the listDG table headers.
	 * @return column count
	 */
	public int columnCount()
	{
		// Example: with rooms in use this returns 8, otherwise 7.
		return ((Session)session()).useRooms() ? _baseColumnCount+1:_baseColumnCount;
	}

	/** Number of columns in the listDG table when rooms are not used. */
	private static final int _baseColumnCount = 7;
}
