package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import org.apache.log4j.Logger;

/**
 * Implementation class for the ReportGroup entity.
 *
 */
public class ReportGroup extends MDSGenericRecord {

	// Logging
	private final static Logger _logger = LoggerUtils.getLogger(ReportGroup.class);

	// Transients
	private boolean _isNew = false;

	/**
	 * EO lifecycle callback method.
	 */
	public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec);
		// Marks a freshly inserted group as new until validateForSave() clears the flag.
		_isNew = true;
	}

	/**
	 * EO lifecycle callback method.
	 * Gets called when the record is either inserted into the database
	 * or updated.  (NOT called when a record is deleted.)
	 */
	public void validateForSave() {
		super.validateForSave();
		_isNew = false;
	}

	/**
	 * EO lifecycle callback method.
	 * Called so that the attributes can be set to return values which aren't pulled
	 * from the EO's snapshot. It's faster to let the snapshot handle as many
	 * attributes as possible, so only attributes which need to be customized should
	 * be returned.  Add the attribute keys you want handled by your
	 * #valueForKey outside of the snapshot to the array.
	 */
	public NSArray unstoredAttributeKeys() {
		// isNew lives in a transient field, so it is served by the accessor rather than the
		// snapshot.
		return new NSArray("isNew");
	}

	/**
	 * Indicates whether or not the report group is visible to a given user.
	 * @param aUser  User to check for report group visibility.
	 * @return  True if the user can see the report group, otherwise false.
	 */
	public boolean isVisibleToUser(HelpdeskUser aUser) {

		boolean isVisible = false;
		// Admins see every group regardless of the specific-group flags.
		if (aUser.isAdmin()) {
			isVisible = true;
		} else if (aUser.isClientUser()) {
			// The cast relies on isClientUser() being true only for Client instances.
			Client aClient = (Client)aUser;
			// A client sees the group only when location groups are restricted, the client is a
			// location admin contact, and the client shares at least one location group with it.
			// Otherwise isVisible stays false.
			if (specificLocationGroupsBoolean() && aClient.isLocationAdminContact()) {
				// Only visible if one or more location groups belonged to by the
				// client is also belonged to by this report group.
				isVisible = 
					MDSUtils.eoArrayContainsAnyEosInArray(
						aClient.locationGroups(), 
						this.locationGroups());
			}
			// The department filter can only narrow a location match. A client with no department,
			// or whose department has no department group, fails it.
			if (isVisible && specificDepartmentGroupsBoolean()) {
				// Additionally, only visible if the client's department group
				// is one of the dept groups assigned to this report group.
				isVisible =
					(aClient.department() != null) &&
					(aClient.department().departmentGroup() != null) &&
					MDSUtils.eoArrayContainsEo(
						this.departmentGroups(),
						aClient.department().departmentGroup());
			}
		} else {
			// Neither an admin nor a client user, so the user is a Tech.
			Tech aTech = (Tech)aUser;

			// A filter that is not enabled passes, so a group with no specific-group flags set is
			// visible to every tech.
			boolean passesTechGroupFilter = true;
			boolean passesLocationGroupFilter = true;
			boolean passesDepartmentGroupFilter = true;

			if (specificTechGroupsBoolean()) {
				passesTechGroupFilter =
					MDSUtils.eoArrayContainsAnyEosInArray(
						aTech.techGroups(), this.techGroups());
			}

			if (specificLocationGroupsBoolean()) {
				passesLocationGroupFilter =
					MDSUtils.eoArrayContainsAnyEosInArray(
						aTech.locationGroups(), this.locationGroups());
			}

			if (specificDepartmentGroupsBoolean()) {
				passesDepartmentGroupFilter =
					MDSUtils.eoArrayContainsAnyEosInArray(
						aTech.departmentGroups(), this.departmentGroups());
			}

			// All enabled filters must pass; each filter passes when the tech shares
			// at least one group of that kind with this report group.
			isVisible = passesTechGroupFilter && passesLocationGroupFilter && passesDepartmentGroupFilter;
		}

		return isVisible;
	}


	/**
	 * Returns true for groups which have just been created and never saved.
	 * False otherwise.
	 * @return  True if new, otherwise false.
	 */
	public boolean isNew() { return _isNew; }

	/**
	 * Set to true when newly inserted.  Set to false when saved.
	 * @param value  True if new, otherwise false.
	 */
	public void setIsNew(boolean value) { _isNew = value; }

	/**
	 * Returns a string representing the tech group audience, suitable
	 * for display in a table cell.
	 * @return  Tech group audience string.
	 */
	public String techGroupAudienceHtmlString() {
		NSMutableArray audienceStrings = new NSMutableArray();
		// Names are listed only when the flag is an Integer equal to 1. An enabled flag with no
		// tech groups also shows "All".
		if (new Integer(1).equals(specificTechGroups())) {
			audienceStrings.addObjectsFromArray((NSArray)sortedTechGroups().valueForKey("name"));
		}
		return (audienceStrings.count() == 0) ? "All" : audienceStrings.componentsJoinedByString("<br>");
	}

    /**
	 * Returns a string representing the location group audience, suitable
	 * for display in a table cell.
	 * @return  Location group audience string.
	 */
	public String locationGroupAudienceHtmlString() {
		NSMutableArray audienceStrings = new NSMutableArray();
		if (new Integer(1).equals(specificLocationGroups())) {
			audienceStrings.addObjectsFromArray((NSArray)sortedLocationGroups().valueForKey("name"));
		}
		return (audienceStrings.count() == 0) ? "All" : audienceStrings.componentsJoinedByString("<br>");
	}

    /**
	 * Returns a string representing the department group audience, suitable
	 * for display in a table cell.
	 * @return  Department group audience string.
	 */
	public String departmentGroupAudienceHtmlString() {
		NSMutableArray audienceStrings = new NSMutableArray();
		if (new Integer(1).equals(specificDepartmentGroups())) {
			// Department groups are listed by groupName, unlike tech and location groups, which
			// use name.
			audienceStrings.addObjectsFromArray((NSArray)sortedDepartmentGroups().valueForKey("groupName"));
		}
		return (audienceStrings.count() == 0) ? "All" : audienceStrings.componentsJoinedByString("<br>");
	}


	//  name ->> String
	public String name() {
		String value = (String)storedValueForKey("name");
		if (value == null) {
			// A missing name reads as an empty string, so callers need not check for null.
			value = "";
		}
		return value;
	}
	public void setName(String value) {
		takeStoredValueForKey(value, "name");
	}

	//  specificDepartmentGroups ->> Number
	public boolean specificDepartmentGroupsBoolean() {
		return new Integer(1).equals(specificDepartmentGroups());
	}
	public void setSpecificDepartmentGroupsBoolean(boolean value) {
		setSpecificDepartmentGroups(new Integer(value ? 1 : 0));
	}
	public Number specificDepartmentGroups() {
		// An unset flag reads as 0, which turns the department group filter off.
		return (storedValueForKey("specificDepartmentGroups") == null) ?
			new Integer(0) :
			(Number)storedValueForKey("specificDepartmentGroups");
	}
	public void setSpecificDepartmentGroups(Number value) {
		takeStoredValueForKey(value, "specificDepartmentGroups");
	}

	//  departmentGroups ->> NSArray
	public NSArray departmentGroups() {
		return (NSArray)storedValueForKey("departmentGroups");
	}
	public void setDepartmentGroups(NSMutableArray value) {
		takeStoredValueForKey(value, "departmentGroups");
	}
	public void addToDepartmentGroups(DepartmentGroup object) {
		includeObjectIntoPropertyWithKey(object, "departmentGroups");
	}
	public void removeFromDepartmentGroups(DepartmentGroup object) {
		excludeObjectFromPropertyWithKey(object, "departmentGroups");
	}

	/**
	 * Returns the department groups for the receiver, sorted by 'groupName'.
	 * @return   Department groups for the receiver, sorted by 'groupName'.
	 */
	public NSArray sortedDepartmentGroups() {
		// Note: case-insensitive ascending
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(
			departmentGroups(),
			new NSArray(
				new EOSortOrdering(
					"groupName",
					EOSortOrdering.CompareCaseInsensitiveAscending)));
	}

	//  specificLocationGroups ->> Number
	public boolean specificLocationGroupsBoolean() {
		return new Integer(1).equals(specificLocationGroups());
	}
	public void setSpecificLocationGroupsBoolean(boolean value) {
		setSpecificLocationGroups(new Integer(value ? 1 : 0));
	}
	public Number specificLocationGroups() {
		// An unset flag reads as 0. For techs that lifts the location filter, but clients never
		// see the group, because isVisibleToUser() requires this flag for any client.
		return (storedValueForKey("specificLocationGroups") == null) ?
			new Integer(0) :
			(Number)storedValueForKey("specificLocationGroups");
	}
	public void setSpecificLocationGroups(Number value) {
		takeStoredValueForKey(value, "specificLocationGroups");
	}

	//  locationGroups ->> NSArray
	public NSArray locationGroups() {
		return (NSArray)storedValueForKey("locationGroups");
	}
	public void setLocationGroups(NSMutableArray value) {
		takeStoredValueForKey(value, "locationGroups");
	}
	public void addToLocationGroups(LocationGroup object) {
		includeObjectIntoPropertyWithKey(object, "locationGroups");
	}
	public void removeFromLocationGroups(LocationGroup object) {
		excludeObjectFromPropertyWithKey(object, "locationGroups");
	}

	/**
	 * Returns the location groups for the receiver, sorted by 'name'.
	 * @return   Location groups for the receiver, sorted by 'name'.
	 */
	public NSArray sortedLocationGroups() {
		// Note: case-insensitive ascending
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(
			locationGroups(),
				new NSArray(
					new EOSortOrdering(
						"name",
						EOSortOrdering.CompareCaseInsensitiveAscending)));
	}

	//  specificTechGroups ->> Number
	public boolean specificTechGroupsBoolean() {
		return new Integer(1).equals(specificTechGroups());
	}
	public void setSpecificTechGroupsBoolean(boolean value) {
		setSpecificTechGroups(new Integer(value ? 1 : 0));
	}
	public Number specificTechGroups() {
		// An unset flag reads as 0, which turns the tech group filter off.
		return (storedValueForKey("specificTechGroups") == null) ?
			new Integer(0) :
			(Number)storedValueForKey("specificTechGroups");
	}
	public void setSpecificTechGroups(Number value) {
		takeStoredValueForKey(value, "specificTechGroups");
	}

	//  techGroups ->> NSArray
	public NSArray techGroups() {
		return (NSArray)storedValueForKey("techGroups");
	}
	public void setTechGroups(NSMutableArray value) {
		takeStoredValueForKey(value, "techGroups");
	}
	public void addToTechGroups(TechGroup object) {
		includeObjectIntoPropertyWithKey(object, "techGroups");
	}
	public void removeFromTechGroups(TechGroup object) {
		excludeObjectFromPropertyWithKey(object, "techGroups");
	}

	/**
	 * Returns the tech groups for the receiver, sorted by 'name'.
	 * @return   Tech groups for the receiver, sorted by 'name'.
	 */
	public NSArray sortedTechGroups() {
		// Note: case-insensitive ascending
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(
			techGroups(),
			new NSArray(
				new EOSortOrdering(
					"name",
					EOSortOrdering.CompareCaseInsensitiveAscending)));
	}

	/**
	 * Returns the reports for the group, sorted by 'name'.
	 * @return  Sorted reports for the group.
	 */
	public NSArray sortedReports() {
		// Note: case-insensitive ascending
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(
			reports(),
				new NSArray(
					new EOSortOrdering(
						"name",
						EOSortOrdering.CompareCaseInsensitiveAscending)));
	}

	//  reports ->> NSArray
	public NSArray reports() {
		return (NSArray)storedValueForKey("reports");
	}
	public void setReports(NSArray value) {
		takeStoredValueForKey(value, "reports");
	}
	public void addToReports(Report object) {
		includeObjectIntoPropertyWithKey(object, "reports");
	}
	public void removeFromReports(Report object) {
		excludeObjectFromPropertyWithKey(object, "reports");
	}

	//  subscriberId ->> Number
	public Number subscriberId() {
		return (Number)storedValueForKey("subscriberId");
	}
	public void setSubscriberId(Number value) {
		takeStoredValueForKey(value, "subscriberId");
	}
	//  subscriber ->> Subscriber
	public Subscriber subscriber() {
		return (Subscriber)storedValueForKey("subscriber");
	}
	public void setSubscriber(Subscriber value) {
		takeStoredValueForKey(value, "subscriber");
	}

	//  isUnassignmentGroup ->> Number
	public boolean isUnassignmentGroupBoolean() {
		// Unlike the specific-group flags, a null value here has no default and reads as false.
		return new Integer(1).equals(isUnassignmentGroup());
	}
	public void setIsUnassignmentGroupBoolean(boolean value) {
		setIsUnassignmentGroup(new Integer(value ? 1 : 0));
	}
	public Number isUnassignmentGroup() {
		return (Number)storedValueForKey("isUnassignmentGroup");
	}
	public void setIsUnassignmentGroup(Number value) {
		takeStoredValueForKey(value, "isUnassignmentGroup");
	}

}
