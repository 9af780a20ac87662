package com.bravelin.whd;

import com.bravelin.util.DateUtils;
import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.util.helper.AssetReservationHelper;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;

import java.util.Calendar;

/**
 * The EO object that represents an asset reservation in the database.
 */
public class AssetReservation extends MDSGenericRecord implements AssetContainer {

	/**
	 * The width a numeric reservation number is padded to.
	 */
	public static final int PADDED_NUMBER_WIDTH = 50;
	/**
	 * For the FETCH SPEC, subtract 60 days into the past from the current date
	 * to get the cutoff date for reservations that will be fetched as
	 * "conflicting reservations."
	 */
	private static final int _DAYS_IN_PAST_TO_SEARCH_FOR_CONFLICTING_RESERVATIONS = 60;

	/**
	 * Held in memory only; this flag is not a stored attribute.
	 */
	private boolean _isNew = false;

	public boolean isNew() {
		return _isNew;
	}

	public void setIsNew(boolean value) {
		_isNew = value;
	}

	/**
	 * Held in memory only and never computed here. Callers set it.
	 */
	private boolean _conflictsWithOtherReservations = false;

	public boolean conflictsWithOtherReservations() {
		return _conflictsWithOtherReservations;
	}

	public void setConflictsWithOtherReservations(boolean value) {
		_conflictsWithOtherReservations = value;
	}

	public Number id() {
		return (Number) storedValueForKey("id");
	}

	public void setId(Number value) {
		takeStoredValueForKey(value, "id");
	}

	public NSTimestamp creationDate() {
		return (NSTimestamp) storedValueForKey("creationDate");
	}

	public void setCreationDate(NSTimestamp value) {
		takeStoredValueForKey(value, "creationDate");
	}

	public Subscriber subscriber() {
		return (Subscriber) storedValueForKey("subscriber");
	}

	public void setSubscriber(Subscriber value) {
		takeStoredValueForKey(value, "subscriber");
	}

	public String reservationNumber() {
		return (String) storedValueForKey("reservationNumber");
	}

	public void setReservationNumber(String value) {
		takeStoredValueForKey(value, "reservationNumber");
	}

	/**
	 * Numeric reservation numbers are padded to PADDED_NUMBER_WIDTH, then lowercased. A null
	 * result is returned unchanged.
	 */
	public String paddedReservationNumber() {
		String paddedStr = MDSUtils.stringPrePaddedToWidthIfNumeric(reservationNumber(), PADDED_NUMBER_WIDTH);

		if (paddedStr != null) {
			paddedStr = paddedStr.toLowerCase();
		}

		return paddedStr;
	}

	public Client client() {
		return (Client) storedValueForKey("client");
	}

	public void setClient(Client value) {
		takeStoredValueForKey(value, "client");
	}

	public Client clientCreator() {
		return (Client) storedValueForKey("clientCreator");
	}

	public void setClientCreator(Client value) {
		takeStoredValueForKey(value, "clientCreator");
	}

	public Tech techCreator() {
		return (Tech) storedValueForKey("techCreator");
	}

	public void setTechCreator(Tech value) {
		takeStoredValueForKey(value, "techCreator");
	}

	/**
	 * The tech creator takes precedence when both creators are set.
	 */
	public HelpdeskUser creator() {
		Tech techCreator = techCreator();
		return techCreator == null ? clientCreator() : techCreator;
	}

	/**
	 * Any user that is not a Tech is cast to Client, so another HelpdeskUser subtype throws
	 * ClassCastException. A null user clears only the client creator.
	 */
	public void setCreator(HelpdeskUser user) {
		if (user instanceof Tech) {
			setTechCreator((Tech) user);
		} else {
			setClientCreator((Client) user);
		}
	}

	@SuppressWarnings("unchecked")
	public NSArray<Asset> assets() {
		return (NSArray<Asset>) storedValueForKey("assets");
	}

	public void setAssets(NSArray value) {
		takeStoredValueForKey(value, "assets");
	}

	public void addToAssets(Asset object) {
		includeObjectIntoPropertyWithKey(object, "assets");
	}

	public void removeFromAssets(Asset object) {
		excludeObjectFromPropertyWithKey(object, "assets");
	}

	/**
	 * Exactly the same as {@link #addToAssets(Asset)}, as a settable key for
	 * the user interface.
	 */
	public void setAddToAssets(Asset object) {
		addToAssets(object);
	}

	public NSTimestamp scheduledInDate() {
		return (NSTimestamp) storedValueForKey("scheduledInDate");
	}

	public void setScheduledInDate(NSTimestamp value) {
		takeStoredValueForKey(value, "scheduledInDate");
	}

	public NSTimestamp scheduledOutDate() {
		return (NSTimestamp) storedValueForKey("scheduledOutDate");
	}

	public void setScheduledOutDate(NSTimestamp value) {
		takeStoredValueForKey(value, "scheduledOutDate");
	}

	public NSTimestamp actualInDate() {
		return (NSTimestamp) storedValueForKey("actualInDate");
	}

	public void setActualInDate(NSTimestamp value) {
		takeStoredValueForKey(value, "actualInDate");
	}

	public NSTimestamp latestOverdueReminderDate() {
		return (NSTimestamp) storedValueForKey("latestOverdueReminderDate");
	}

	public void setLatestOverdueReminderDate(NSTimestamp value) {
		takeStoredValueForKey(value, "latestOverdueReminderDate");
	}

	public Number checkInAutomatically() {
		return (Number) storedValueForKey("checkInAutomatically");
	}

	/**
	 * return true if checkInAutomatically() == 1
	 */
	public boolean checkInAutomaticallyBoolean() {
		return new Integer(1).equals(checkInAutomatically());
	}

	public void setCheckInAutomatically(Number value) {
		takeStoredValueForKey(value, "checkInAutomatically");
	}

	public NSTimestamp actualOutDate() {
		return (NSTimestamp) storedValueForKey("actualOutDate");
	}

	public void setActualOutDate(NSTimestamp value) {
		takeStoredValueForKey(value, "actualOutDate");
	}

	public Number checkOutAutomatically() {
		return (Number) storedValueForKey("checkOutAutomatically");
	}

	/**
	 * return true if checkOutAutomatically() == 1
	 */
	public boolean checkOutAutomaticallyBoolean() {
		return new Integer(1).equals(checkOutAutomatically());
	}

	public void setCheckOutAutomatically(Number value) {
		takeStoredValueForKey(value, "checkOutAutomatically");
	}

	@Override
	public String toString() {
		Client client = client();
		String number = reservationNumber();
		// Missing parts are dropped: a null number with a client gives " - " plus the client's
		// name, and neither gives "".
		return (number == null ? "" : number) + (client == null ? "" : " - " + client.displayName());
	}

	/**
	 * Return the actual <A HREF='#actualOutDate()'>actualOutDate()</A> for this
	 * reservation if it is non-null, else return the <A
	 * HREF='#scheduledOutDate()'>scheduledOutDate()</A>
	 */
	public NSTimestamp outOrScheduledOutDate() {
		NSTimestamp outDate = actualOutDate();
		if (outDate == null) {
			outDate = scheduledOutDate();
		}
		return outDate;
	}

	/**
	 * Return the actual <A HREF='#actualInDate()'>actualInDate()</A> for this
	 * reservation if it is non-null, else return the <A
	 * HREF='#scheduledInDate()'>scheduledInDate()</A>
	 */
	public NSTimestamp inOrScheduledInDate() {
		NSTimestamp inDate = actualInDate();
		if (inDate == null) {
			inDate = scheduledInDate();
		}
		return inDate;
	}

	/**
	 * Return an NSMutableArray of all <b>unique</b> <em>AssetReservation</em>
	 * EO objects of the last 60 days in the database where any of this
	 * reservation's assets appear.
	 */
	public NSMutableArray<AssetReservation> otherReservationsWithMatchingAssets(boolean includeCheckedIn) {
		// Nothing here excludes this reservation itself; conflictingReservationsAmongList skips
		// it. The result is empty when assets() is null.
		NSMutableArray<AssetReservation> otherReservations = new NSMutableArray<AssetReservation>();
		NSArray<Asset> requestedAssets = assets();

		if (requestedAssets != null) {
			for (Asset asset : requestedAssets) {
				NSDictionary<String, Object> bindings = new NSMutableDictionary<String, Object>(asset, "asset");

				// The cutoff is recomputed for each asset as now minus 60 days, at the current
				// time of day.
				Calendar now = Calendar.getInstance();
				now.add(Calendar.DAY_OF_YEAR, -_DAYS_IN_PAST_TO_SEARCH_FOR_CONFLICTING_RESERVATIONS);
				NSTimestamp beginDate = new NSTimestamp(now.getTime());

				// only reservations after this date are fetched
				bindings.takeValueForKey(beginDate, "date");

				NSArray<AssetReservation> reservationsForAsset = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(editingContext(), AssetReservation.class, "ReservationsForAssetAfterDate",
						bindings);

				for (AssetReservation reservation : reservationsForAsset) {
					if (includeCheckedIn || (reservation.actualInDate() == null)) {
						// A reservation sharing several assets with this one is fetched once per
						// asset. This keeps only its first occurrence.
						if (!MDSUtils.eoArrayContainsEo(otherReservations, reservation)) {
							otherReservations.add(reservation);
						}
					}
				}
			}
		}

		return otherReservations;
	}

	/**
	 * If this Asset Reservation shares a single asset with any other reservation
	 * in the database with a conflicting date range, return a list of those
	 * other reservations.
	 * 
	 * @see #conflictingReservationsMsg(NSArray, NSDictionary)
	 * @see #otherReservationsWithMatchingAssets(boolean)
	 */
	public NSArray<AssetReservation> conflictingReservations() {
		NSArray<AssetReservation> otherReservations = otherReservationsWithMatchingAssets(true);
		return conflictingReservationsAmongList(otherReservations);
	}

	/**
	 * Returns the reservations in the list that are not this one, are not checked in, and whose
	 * date ranges overlap this reservation's. A null list gives an empty result.
	 */
	public NSArray<AssetReservation> conflictingReservationsAmongList(NSArray<AssetReservation> reservationList) {
		// The array is created mutable, so add below works despite the NSArray type.
		NSArray<AssetReservation> conflictingReservations = new NSMutableArray<AssetReservation>();

		if (reservationList != null) {
			for (AssetReservation reservation : reservationList) {

				// skip the requisite checks if we're comparing this AssetRes to
				// itself or if the reservation has already been checked in
				if ((!MDSUtils.eoEqualsEo(this, reservation)) && (reservation.actualInDate() == null)) {

					NSTimestamp outDate = reservation.outOrScheduledOutDate();
					NSTimestamp inDate = reservation.inOrScheduledInDate();

					// A reservation with no dates is treated as a single day at time zero. One
					// with only one date is treated as a single day on that date.
					if (inDate == null && outDate == null) {
						inDate = outDate = new NSTimestamp(0L);
					} else if (inDate == null) {
						inDate = outDate;
					} else if (outDate == null) {
						outDate = inDate;
					}

					NSTimestamp newOutDate = this.outOrScheduledOutDate();
					NSTimestamp newInDate = this.inOrScheduledInDate();

					// If this reservation has no dates at all, both stay null and nothing is
					// reported as conflicting.
					if (newInDate == null) {
						newInDate = newOutDate;
					} else if (newOutDate == null) {
						newOutDate = newInDate;
					}

					// the date ranges overlap unless one of them ends on or
					// before the day the other one begins
					if (newOutDate != null && newInDate != null && !DateUtils.dayOnOrBeforeDay(newInDate, outDate) && !DateUtils.dayOnOrBeforeDay(inDate, newOutDate)) {
						conflictingReservations.add(reservation);
					}
				}
			}
		}

		return conflictingReservations;
	}

	/**
	 * Given a list of AssetReservation objects, generate a status a string like
	 * this:
	 * 
	 * <pre>
	 * Number - Client (scheduledOutDate - scheduledInDate)
	 * Number - Client (scheduledOutDate - scheduledInDate)
	 * Number - Client (scheduledOutDate - scheduledInDate)
	 * </pre>
	 * 
	 * @param conflictingReservations
	 *            the list of AssetReservation objects to list individually in
	 *            the message.
	 * @return the localized message containing the list above
	 */
	public static String conflictingReservationsMsg(NSArray<AssetReservation> conflictingReservations, NSDictionary<String, String> translationDict) {
		// The translation dictionary must not be null. An empty list substitutes an empty string
		// into the message.
		String conflictingReservationsMsg = translationDict.objectForKey("assetRes.msg.reservationConflicts");
		String conflictingReservationStr = "";

		boolean isFirst = true;
		for (AssetReservation reservation : conflictingReservations) {
			if (!isFirst) {
				conflictingReservationStr += "<br>";
			}
			// Each entry is indented with three non-breaking spaces, and entries are separated by
			// line breaks.
			conflictingReservationStr += "&nbsp;&nbsp;&nbsp;" + AssetReservationHelper.displayString(reservation);
			isFirst = false;
		}

		// replace the first substitution variable of the message with the list
		return LocalizationUtils.replaceVar(conflictingReservationsMsg, 1, conflictingReservationStr);
	}

}
