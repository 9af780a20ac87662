/*
 * Searches AssetReservation records from the form fields bound to this component and hands the
 * matches to listDG(). searchReservations gathers database criteria into qualifierArray, ANDs
 * them, converts the result to schema form, and fetches sorted by reservationNumber. It then
 * filters in memory with the qualifiers collected in postFetchQualifierArray, applies the
 * preference fetch limit, lifts an exact range-text match to the top, and removes duplicates by
 * id. numOperatorForString and containsARangeOfNumbers decide which criteria go to the database
 * and which are filtered after the fetch, and resetSearchParameters clears the form fields.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.AssetReservation;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOContext;
import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eoaccess.EOModelGroup;
import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOQualifierVariable;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSKeyValueCodingAdditions;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSRange;
import com.brimemex.foundation.NSSelector;
import com.brimemex.foundation.NSTimestamp;
import com.brimemex.foundation._NSStringUtilities;

import er.extensions.eof.ERXQ;
import er.extensions.foundation.ERXArrayUtilities;
import er.extensions.qualifiers.ERXKeyValueQualifier;

/**
 * Basic reservation search UI component.
 */

public class BasicReservationSearch extends ListComponent
{
	public Tech aTechnician;
	public HelpdeskUser aCreator;
    public NSArray<HelpdeskUser> selectedCreators;

	public String reservationNumberOperator = null;
    public String reservationNumber;
    public String assetNumberOperator = null;
    public String assetNumber;
    public String clientLastName;
    public String clientFirstName;
	public String clientUsername;
    public boolean searchClientCreator;
	public NSArray<Tech> selectedTechs;

	public NSTimestamp scheduledOutDateFrom;
	public NSTimestamp scheduledOutDateTo;
	public NSTimestamp scheduledInDateFrom;
    public NSTimestamp scheduledInDateTo;

	// creator types

	public final int TECH_CREATED = 1;
	public final int CLIENT_CREATED = 2;
	public final int TECH_OR_CLIENT_CREATED = 0;

	/**
	 * The default TECH_OR_CLIENT_CREATED adds no creator qualifier, so reservations made by either
	 * kind of creator match.
	 */
	public int creatorType = TECH_OR_CLIENT_CREATED;

	/**
	 * Cleared at the start of each search and set only when the result list was cut to, or came
	 * back exactly at, the preference fetch limit.
	 */
	public boolean fetchLimitReached = false;
	
	private NSArray<HelpdeskUser> _creatorArray;

	public BasicReservationSearch(WOContext context)
	{
        super(context);
    }

	/**
	 * Built on the first call as a mutable copy of techArray() and cached, so later calls return
	 * that same array.
	 */
	public NSArray<HelpdeskUser> creatorArray()
	{
		if (_creatorArray == null)
		{
			_creatorArray = new NSMutableArray(this.techArray());
		}
		return _creatorArray;
	}

	public WOActionResults searchReservations()
	{
		fetchLimitReached = false;
		// A null operator string or an unrecognised one becomes equality, so a number with no
		// operator is always searched as an exact value or range.
		NSSelector reservationNumOperator = numOperatorForString(reservationNumberOperator);
        NSSelector assetNumOperator = numOperatorForString(assetNumberOperator);
                
		// build query by mutable array
		qualifierArray = new NSMutableArray();
		
		// This subscriber qualifier is added on every search, so every other criterion narrows
		// results within the current subscriber.
		qualifierArray.addObject(ERXQ.equals("subscriber", subscriber));

        // Only plain equality goes to the database; a hyphenated value such as "100-200" is
        // instead filtered after the fetch against paddedReservationNumber.
        if (reservationNumber != null &&
                reservationNumOperator == EOQualifier.QualifierOperatorEqual &&
                !containsARangeOfNumbers(reservationNumber))
		{
            qualifierArray.addObject(MDSUtils.orQualifierFromDelimitedNumberRangeStr(reservationNumber,
                    "reservationNumber", true));
        }
		
        // Asset equality goes to the database whether or not the text holds a range; >= and <= on
        // assets are filtered after the fetch.
        if (assetNumber != null && assetNumOperator == EOQualifier.QualifierOperatorEqual)
		{
            qualifierArray.addObject(MDSUtils.orQualifierFromDelimitedNumberRangeStr(assetNumber,
                    "assets.assetNumber", true));
        }

		// searchClientCreator points all three name filters at the clientCreator relationship
		// instead of client.
		if (clientLastName != null)
			qualifierArray.addObject(ERXQ.contains(
					searchClientCreator ? "clientCreator.lastName" :
							"client.lastName", clientLastName));
		if (clientFirstName != null)
			qualifierArray.addObject(ERXQ.contains(
					searchClientCreator ? "clientCreator.firstName" :
							"client.firstName", clientFirstName));
        if (clientUsername != null)
			qualifierArray.addObject(ERXQ.contains(
					searchClientCreator ? "clientCreator.userName" :
							"client.userName", clientUsername));

		// The helper's returned array replaces qualifierArray, so every qualifier added after this
		// point goes into that returned array.
		if (selectedTechs != null && selectedTechs.count() != 0)
		{
			qualifierArray = MDSUtils.addOrQualifierUsingArrayAndAttributeWithNoNil(qualifierArray, selectedTechs,
					"techCreator");
		}

		if (scheduledOutDateFrom != null)
		{
			ERXKeyValueQualifier qual = ERXQ.greaterThanOrEqualTo("scheduledOutDate",
					scheduledOutDateFrom);
			qualifierArray.addObject(qual);
		}
        if (scheduledOutDateTo != null)
        {
	        // Moves the To date forward by 23:59:59 so the whole day is included; a date at
	        // 00:00:00 becomes 23:59:59 on the same day.
	        scheduledOutDateTo = scheduledOutDateTo.timestampByAddingGregorianUnits(0, 0, 0, 23, 59, 59);
	        ERXKeyValueQualifier qual = ERXQ.lessThanOrEqualTo("scheduledOutDate",
					scheduledOutDateTo);
	        qualifierArray.addObject(qual);
        }
		if (scheduledInDateFrom != null)
		{
			ERXKeyValueQualifier qual = ERXQ.greaterThanOrEqualTo("scheduledInDate",
					scheduledInDateFrom);
			qualifierArray.addObject(qual);
		}
        if (scheduledInDateTo != null)
        {
	        // Same whole-day extension as for the scheduled-out To date.
	        scheduledInDateTo = scheduledInDateTo.timestampByAddingGregorianUnits(0, 0, 0, 23, 59, 59);
	        ERXKeyValueQualifier qual = ERXQ.lessThanOrEqualTo("scheduledInDate",
					scheduledInDateTo);
	        qualifierArray.addObject(qual);
        }

		switch (creatorType)
		{
			case TECH_CREATED:
				qualifierArray.addObject(ERXQ.isNotNull("techCreator"));
				break;
			case CLIENT_CREATED:
				qualifierArray.addObject(ERXQ.isNotNull("clientCreator"));
				break;
			case TECH_OR_CLIENT_CREATED:
				break;  // no additional qualifier
		}

		// The collected criteria are combined with AND, so a reservation must meet every one to be
		// fetched.
		EOAndQualifier qualifier = new EOAndQualifier(qualifierArray);

		// Convert the qualifier into its schema-based form for the fetch.
		EOEntity myEntity = EOModelGroup.defaultGroup().entityNamed("AssetReservation");
        // The root object store is held locked during the schema conversion, and the finally block
        // releases it even if the conversion throws.
        ec().rootObjectStore().lock();
        EOQualifier fetchQualifier;
        try { fetchQualifier = myEntity.schemaBasedQualifier((EOQualifier)qualifier); }
        finally { ec().rootObjectStore().unlock(); }

		// Sort orderings are passed as null here and set just below; the two false arguments turn
		// off distinct rows and deep fetching.
		EOFetchSpecification fetchSpec = new EOFetchSpecification(
				"AssetReservation",
				fetchQualifier,
				null,
				false,
				false,
				null);
		// Refetched reservations are refreshed with the database values, and the client
		// relationship is prefetched with the same fetch.
		fetchSpec.setRefreshesRefetchedObjects(true);
		fetchSpec.setPrefetchingRelationshipKeyPaths(new NSArray("client"));

		fetchSpec.setSortOrderings(new NSArray(EOSortOrdering.sortOrderingWithKey(
				"reservationNumber", EOSortOrdering.CompareAscending)));
	
		// Number comparisons (>= and <=) on the string number fields are done after the fetch,
		// by comparing padded values in memory. The fetch results are filtered through the
		// qualifiers collected in postFetchQualifierArray.
		
		NSMutableArray postFetchQualifierArray = new NSMutableArray();
        
        // assets.paddedAssetNumber runs through the to-many assets relationship and resolves to an
        // array, so the comparison uses ArrayComparableKeyValueQualifier, which matches if any
        // asset satisfies it.
        if (assetNumber != null && assetNumOperator != EOQualifier.QualifierOperatorEqual)
		{
			EOQualifier qual = postFetchQualifierForNumberComparison(assetNumOperator,
                    "assets.paddedAssetNumber", assetNumber, 50);
            if (qual != null)
                postFetchQualifierArray.addObject(qual);
        }
		
        if (reservationNumber != null)
		{
			// Ranges and comparisons of reservation numbers are filtered after the fetch,
			// using the padded reservation number.
			
            if (reservationNumOperator == EOQualifier.QualifierOperatorEqual &&
                    containsARangeOfNumbers(reservationNumber))
			{
                // Ranges are compared on the padded number at width 50, so string order agrees
                // with numeric order.
                EOQualifier qual = MDSUtils.orQualifierFromDelimitedNumberRangeStr(reservationNumber,
                        "paddedReservationNumber", true, 50);
                postFetchQualifierArray.addObject(qual);

            }
			else if (reservationNumOperator != EOQualifier.QualifierOperatorEqual)
			{
                // A >= or <= on reservation numbers is also filtered in memory on the padded
                // value; a null result means there is no usable value and nothing is added.
                EOQualifier qual = postFetchQualifierForNumberComparison(reservationNumOperator,
                        "paddedReservationNumber", reservationNumber, 50);
				if (qual != null)
					postFetchQualifierArray.addObject(qual);
            }
		}

		// With in-memory filtering the database limit is not set, because a capped fetch could
		// drop rows that would pass the later filter; the result is trimmed after filtering
		// instead.
		boolean needsPostFetchFiltering = postFetchQualifierArray.count() > 0;

		Number fetchLimit = aPreference.maxFetchResults();
		if (fetchLimit != null)
		{
			if (!needsPostFetchFiltering)
			{
				fetchSpec.setFetchLimit(fetchLimit.intValue());
			}
		}

        NSArray<AssetReservation> matchingReservations = ec().objectsWithFetchSpecification(fetchSpec);
		
		matchingReservations = ERXQ.filtered(matchingReservations, new EOAndQualifier(postFetchQualifierArray));
		
		if (fetchLimit != null)
		{
			if (needsPostFetchFiltering)
			{
				// For example, with a limit of 100 and 130 rows left after filtering, the first
				// 100 in reservationNumber order are kept and the flag is set.
				if (matchingReservations.count() > fetchLimit.intValue())
				{
					matchingReservations = matchingReservations.subarrayWithRange(new NSRange(0, fetchLimit.intValue()));
					fetchLimitReached = true;
				}
			}
			else
			{
				// Here the database has already capped the fetch, so a count equal to the limit is
				// taken as reaching it, even if exactly that many rows existed.
				if (matchingReservations.count() == fetchLimit.intValue())
				{
					fetchLimitReached = true;
				}
			}
		}
		
        // For a range search, a reservation whose number equals the entered text is moved
        // to the top of the list.
        
        if (reservationNumOperator == EOQualifier.QualifierOperatorEqual && containsARangeOfNumbers(reservationNumber))
		{
            // Compares the lowercased whole input text, such as "10-20", with each reservation
            // number, so only a reservation whose number equals that text is moved.
            String lowerCaseReservationNum = reservationNumber.toLowerCase();

            for (int i = 0; i < matchingReservations.count(); i++)
            {
                AssetReservation reservation = matchingReservations.get(i);

                if (lowerCaseReservationNum.equals(reservation.reservationNumber()))
                {
                    if (i == 0)
                        break;	// if we're already at the top, don't do anything

                    // The reordering is done on a new mutable copy, and that copy replaces
                    // matchingReservations.
                    NSMutableArray<AssetReservation> reorderedReservations = new NSMutableArray(matchingReservations);
                    reorderedReservations._moveObjectAtIndexToIndex(i, 0); // move from where to the top of the stack
					matchingReservations = reorderedReservations;

                    break;
                }
            }
        }

		// remove duplicate reservations from the results
		
		matchingReservations = ERXArrayUtilities.arrayWithoutDuplicateKeyValue(matchingReservations, "id");

        listDG().setObjectArray(matchingReservations);

        // Returning null redisplays the current page, which now shows the new list.
        return null;
    }

	/**
	 * Clears the text, date and technician fields; creatorType and selectedCreators are not
	 * changed here.
	 */
	public void resetSearchParameters()
	{
        reservationNumberOperator = null;
        reservationNumber = null;
        assetNumberOperator = null;
        assetNumber = null;
        clientLastName = null;
        clientFirstName = null;
        clientUsername = null;
        selectedTechs = null;

		scheduledOutDateFrom = null;
		scheduledOutDateTo = null;
		scheduledInDateFrom = null;
		scheduledInDateTo = null;
		
		searchClientCreator = false;
	}

	public WOActionResults setScheduledOutDatesToToday()
	{
		// Both bounds are set to the current moment, so the From bound is the present time, not
		// midnight; the search then extends only the To bound to 23:59:59 later.
		NSTimestamp today = new NSTimestamp();
		scheduledOutDateFrom = today;
		scheduledOutDateTo = today;
		return null;
	}

	public WOActionResults setScheduledInDatesToToday()
	{
		NSTimestamp today = new NSTimestamp();
		scheduledInDateFrom = today;
		scheduledInDateTo = today;
		return null;
	}

	/**
	 * Returns null for a null or empty value or an equality operator. Otherwise it pads a numeric
	 * value to paddedNumberWidth, so that string comparison follows numeric order: unpadded, "99"
	 * sorts after "100".
	 */
	private EOQualifier postFetchQualifierForNumberComparison(NSSelector numOperator, String key, String value,
	                                                          int paddedNumberWidth)
	{
		EOQualifier qualifier = null;

        if (!MDSUtils.isEmptyOrNullString(value))
		{
            if (numOperator != null && numOperator != EOQualifier.QualifierOperatorEqual)
			{
                String paddedValue = MDSUtils.stringPrePaddedToWidthIfNumeric(value, paddedNumberWidth);
				qualifier = new ArrayComparableKeyValueQualifier(key, numOperator, paddedValue);
            }
        }

		return qualifier;
    }

	/**
	 * A key-value qualifier that, unlike the plain comparison, accepts a key path that resolves to
	 * an array of values.
	 */
	class ArrayComparableKeyValueQualifier extends ERXKeyValueQualifier
	{
		public ArrayComparableKeyValueQualifier(String key, NSSelector selector, Object value)
		{
			super(key, selector, value);
		}

		/*
		 * A key path that resolves to an array matches when at least one of its values
		 * satisfies the comparison.
		 */

        public boolean evaluateWithObject(Object object)
		{
            // Through a to-many relationship this key path lookup can return an NSArray, which the
            // array branch below handles.
            Object objectValue = NSKeyValueCodingAdditions.Utility.valueForKeyPath(object, _key);

            // An unbound qualifier variable cannot be compared, so evaluation stops with an
            // exception.
            if (_value instanceof EOQualifierVariable)
                throw new IllegalStateException("Error evaluating qualifier with key " + _key + ", selector "
                        + _selector + ", value " + _value + " - value must be substitued for variable "
                        + "before evaluating");

            if (_selector.equals(EOQualifier.QualifierOperatorCaseInsensitiveLike))
			{
                // The lowercased pattern is computed once and cached for later evaluations; a
                // NullValue pattern becomes the empty string.
                if (_lowercaseCache == null)
                    _lowercaseCache = _value == NSKeyValueCoding.NullValue ? "" : _value.toString().toLowerCase();

                return _NSStringUtilities.stringMatchesPattern(
						objectValue != null && objectValue != NSKeyValueCoding.NullValue ? objectValue.toString() : "",
						_lowercaseCache, true);
            }
			else if (objectValue instanceof NSArray)
			{
                NSArray<Object> objectArray = (NSArray)objectValue;
				boolean atLeastOneObjectMatches = false;

                // Each element is compared with _value, and the loop stops at the first match; an
                // empty array yields false.
                for (Object obj: objectArray)
					if (EOQualifier.ComparisonSupport.compareValues(objectValue == null ? NSKeyValueCoding.NullValue : obj, _value, _selector))
					{
						atLeastOneObjectMatches = true;
						break;
                    }

                return atLeastOneObjectMatches;
            }
			else
				return EOQualifier.ComparisonSupport.compareValues(objectValue == null ? NSKeyValueCoding.NullValue : objectValue,
                        _value, _selector);
        }
    }

    /**
     * Maps ">=" and "<=" to the matching comparison selectors; null and any other text, such as
     * "<" or ">", map to equality.
     */
    private NSSelector numOperatorForString(String numOperatorString)
	{
		NSSelector assetNumOperator;
		
		if (numOperatorString == null)
			assetNumOperator = EOQualifier.QualifierOperatorEqual;
		else
			if (numOperatorString.equals(">="))
				assetNumOperator = EOQualifier.QualifierOperatorGreaterThanOrEqualTo;
			else if (numOperatorString.equals("<="))
				assetNumOperator = EOQualifier.QualifierOperatorLessThanOrEqualTo;
			else
				assetNumOperator = EOQualifier.QualifierOperatorEqual;
		
		return assetNumOperator;
	}
	
	/**
	 * Any hyphen marks the text as a range, as in "100-200".
	 */
	private boolean containsARangeOfNumbers(String number)
	{
		return number != null && number.indexOf('-') >= 0;
	}
}
