/*
 * ProblemType is a persistent record for a request/problem type whose values are read and written
 * through storedValueForKey and takeStoredValueForKey. Records form a tree through parent and
 * children, and static helpers fetch a subscriber's top-level types, then walk their children
 * depth-first to build flat lists filtered by leaf status, tech group or FAQ visibility. Client
 * visibility combines location scoping and department scoping. A location scope can come from
 * companies, an explicit list or a location group. Display strings join the root-to-self chain of
 * names with different separators. Survey, surveyDisabled and email account settings fall back to
 * the nearest ancestor that has them.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.util.helper.NumberHelper;
import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOKeyValueQualifier;
import com.brimemex.eocontrol.EOOrQualifier;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSKeyValueCodingAdditions;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import er.extensions.eof.ERXQ;
import er.extensions.foundation.ERXArrayUtilities;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class ProblemType extends MDSGenericRecord {

	/**
	 * Shared by instance code and by the nested DescendantQualifier, which logs through it on
	 * construction.
	 */
	protected static Logger _logger = LoggerUtils.getLogger(ProblemType.class);
	/**
	 * Separator used by detailDisplayName; it contains an HTML entity, so that output is meant to
	 * be rendered as HTML.
	 */
	public static final String PROBLEM_TYPE_DOT_SEPARATOR = " &#8226; ";
	
	/**
	 * Values of specificCustomFields; awakeFromInsertion stores 2, the NO_CUSTOM_FIELDS value, and
	 * noCustomFields compares against it.
	 */
	public static final int ALL_CUSTOM_FIELDS = 0;
	public static final int SPECIFIC_CUSTOM_FIELDS = 1;
	public static final int NO_CUSTOM_FIELDS = 2;
	
	/**
	 * Codes used by specificLocations, specificCompanies and specificDepartments: 1 selects an
	 * explicit list of items, 2 selects a group whose members are used instead.
	 */
	private static final Integer SELECTED_SPECIFIC_ITEM = new Integer(1);
	private static final Integer SELECTED_SPECIFIC_GROUP = new Integer(2);
	
	/**
	 * Compared with equals against stored Numbers, so a match needs an Integer of the same value;
	 * Integer.equals is false for a Long of equal value.
	 */
	private static Integer _YES = new Integer(1);
	private static Integer _NO = new Integer(0);
	
	/**
	 * Plain field, not a stored key, so its value is not saved with the record and is lost when
	 * the object is refetched.
	 */
	public String openTotal;

	/**
	 * True from insertion until the first validateForSave, letting callers tell an unsaved new
	 * type from a fetched one.
	 */
	private boolean _isNew;

	/**
	 * Sets defaults for every new record: visible to clients, unlocked, not deleted, no specific
	 * locations, no custom fields, model required.
	 */
	public void awakeFromInsertion(EOEditingContext ec) {
		
		super.awakeFromInsertion(ec);

		setDeleted(new Integer(0));
		setModelRequired(new Integer(1));
		setShowClient(new Integer(1));
		setSpecificLocations(new Integer(0));
		setSpecificCustomFields(new Integer(2));	// 2 is 'No Custom Fields'
		setDeleted(new Integer(0));
		setLocked(new Integer(0));
		
		_isNew = true;
	}
	
	public boolean isNew() {
		return _isNew;
	}
	
	public void setIsNew(boolean newIsNew) {
		_isNew = newIsNew;
	}

	/**
	 * Runs before each save. A missing name is stored as "Undefined", even though
	 * problemTypeName() reads a missing name as "New Problem Type" before the save.
	 */
	public void validateForSave() {
		super.validateForSave();
		if(storedValueForKey("problemTypeName") == null) {
			setProblemTypeName("Undefined");
		}
		_isNew = false;
	}
	
	/**
	 * Builds an OR of "relationshipName = type" qualifiers for pt and all of its non-deleted
	 * descendants, using no leaf or tech filtering. For example, with pt having children A and B,
	 * and A having child A1, the qualifiers come out in the order pt, A, A1, B.
	 */
	public static EOOrQualifier orQualifierForProblemTypeAndChildren(ProblemType pt, String relationshipName) {
		NSMutableArray qualArray = new NSMutableArray();
		NSMutableArray problemTypes = new NSMutableArray(pt);
		_addChildrenToProblemTypeArrayForParent(problemTypes, pt, false, null);
		// Iterates an immutable snapshot of the collected list, which is fully built before this
		// loop runs.
		java.util.Enumeration ptEnum = problemTypes.immutableClone().objectEnumerator();
		while (ptEnum.hasMoreElements()) {
			ProblemType aProblemType = (ProblemType)ptEnum.nextElement();
			// The type object is passed as the %@ argument, so the qualifier compares the
			// relationship against that object rather than against a key value.
			EOQualifier qual = EOQualifier.qualifierWithQualifierFormat(relationshipName + " = %@", new NSArray(aProblemType));
			qualArray.addObject(qual);
		}
		return new EOOrQualifier(qualArray);
	}

	public EOOrQualifier orQualifierForProblemTypeAndChildren(String relationshipName) {
		return orQualifierForProblemTypeAndChildren(this, relationshipName);
	}
	
	/**
	 * Overrides in-memory evaluation so that an object matches when the type at key() is the
	 * selected type or any descendant of it, not only when it is equal to that type.
	 */
	public static class DescendantQualifier extends EOKeyValueQualifier {
		
		public DescendantQualifier(String key, ProblemType value) {
			super(key, EOQualifier.QualifierOperatorEqual, value);
			_logger.debug("Using DescendantQualifier");
		}
		
		/**
		 * A null or NullValue selection matches every object. When a type is selected, an object
		 * whose key path gives null never matches. The object must support key paths, or the cast
		 * fails.
		 */
		public boolean evaluateWithObject(Object object) {
			NSKeyValueCodingAdditions container = (NSKeyValueCodingAdditions)object;
			ProblemType problemTypeForKey = (ProblemType)container.valueForKeyPath(key());
			ProblemType selectedProblemType = (value()==NSKeyValueCoding.NullValue) ? null : (ProblemType)value();
			boolean isDescendantOf = false;
			if (selectedProblemType == null) {
				isDescendantOf = true;
			} else if (selectedProblemType != null && problemTypeForKey != null) {
				isDescendantOf = problemTypeForKey.isDescendantOf(selectedProblemType);
			}
			return isDescendantOf;
		}
		
	}
	
	/**
	 * Returns the fetched top-level types plus top-level types inserted into ec but not yet saved.
	 * The fetched array is copied to a mutable array first so that the additions do not touch the
	 * fetch result.
	 */
	public static NSArray allParentProblemTypesForSubscriberId(EOEditingContext ec, Number subscriberId) {
		NSMutableArray parentProblemTypes = parentProblemTypesForSubscriberId(ec, subscriberId).mutableClone();
		// we need to add any child of those parents that need to be added that are within the current editing context
		addNewlyInsertedChildProblemTypesFromEcToArrayForParent(ec, parentProblemTypes, null);
		return parentProblemTypes;
	}

	/**
	 * Uses the "Parents" fetch specification of the ProblemType entity, with subscriberId as its
	 * only binding, so it returns saved records only.
	 */
	public static NSArray parentProblemTypesForSubscriberId(EOEditingContext ec, Number subscriberId) {
		NSDictionary bindings = new NSDictionary(subscriberId, "subscriberId");
		return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "ProblemType", "Parents", bindings);
	}

	/**
	 * Scans ec's inserted objects and ignores any that are not ProblemTypes. A null parent
	 * collects inserted types that have no parent; otherwise it collects inserted types whose
	 * parent equals the given one. Objects are appended without a check for ones already in the
	 * array.
	 */
	public static void addNewlyInsertedChildProblemTypesFromEcToArrayForParent(EOEditingContext ec, NSMutableArray problemTypes, ProblemType parent) {
		_logger.debug("Array size before newly inserted chilren: " + problemTypes.count());
		NSArray newlyInsertedProblemTypes = ec.insertedObjects();
		if (newlyInsertedProblemTypes.count() > 0) {
			java.util.Enumeration ptEnum = newlyInsertedProblemTypes.objectEnumerator();
			while (ptEnum.hasMoreElements()) {
				Object nextElement = ptEnum.nextElement();
				_logger.debug("\tInserted object: " + nextElement);
				if(nextElement instanceof ProblemType) {
					ProblemType aProblemType = (ProblemType)nextElement;
					if(parent == null) {
						if(aProblemType.isParent()) {
							problemTypes.addObject(aProblemType);
						}
					} else if (parent.equals(aProblemType.parent())) {
						problemTypes.addObject(aProblemType);
					}
				}
			}
		}
		_logger.debug("Array size after newly inserted chilren: " + problemTypes.count());
	}

	/**
	 * Returns a flat depth-first list: top-level types sorted by name, each followed by its
	 * descendants in children() order. Descendants are visited even when their parent is left out,
	 * so with leafChildrenOnly true a parent P with leaf children C1 and C2 yields [C1, C2]
	 * without P.
	 */
	public static NSArray problemTypeArrayForSubscriberId(EOEditingContext ec, Number subscriberId, boolean leafChildrenOnly, Tech aTech) {
		NSMutableArray problemTypeArray = new NSMutableArray();
		NSArray<ProblemType> parents = ProblemType.parentProblemTypesForSubscriberId(ec, subscriberId);
		parents = ERXArrayUtilities.sortedArraySortedWithKey(parents, "problemTypeName");
		for(ProblemType aParent: parents) {
			if(leafChildrenOnly == false || (leafChildrenOnly && aParent.isLeafChild())) {
				// A null tech, an admin, or a tech without a group limit sees every type. A
				// limited tech sees only types in that tech's own problemTypes list.
				if(aTech == null || aTech.isAdmin() || (aTech.techGroupLimitBoolean() == false)) {
					problemTypeArray.addObject(aParent);
					_logger.debug("added parent type: " + aParent.problemTypeName());
				} else if (aTech.techGroupLimitBoolean()) {
					if(aTech.problemTypes().containsObject(aParent)) {
						problemTypeArray.addObject(aParent);
						_logger.debug("added parent type limited by Tech Group: " + aParent.problemTypeName());
					}
				}
			}
			_addChildrenToProblemTypeArrayForParent(problemTypeArray, aParent, leafChildrenOnly, aTech);
		}
		return problemTypeArray;
	}

	/**
	 * Applies the same leaf and tech rules as problemTypeArrayForSubscriberId at every level,
	 * recursing once per tree level. children() already drops deleted types.
	 */
	private static void _addChildrenToProblemTypeArrayForParent(NSMutableArray problemTypeArray, ProblemType aParent, boolean leafChildrenOnly, Tech aTech) {
		NSArray<ProblemType> children = aParent.children();
		for(ProblemType aChild: children) {
			if(leafChildrenOnly == false || (leafChildrenOnly && aChild.isLeafChild())) {
				if(aTech == null || aTech.isAdmin() || (aTech.techGroupLimitBoolean() == false)) {
					problemTypeArray.addObject(aChild);
				} else if (aTech.techGroupLimitBoolean()) {
					if(aTech.problemTypes().containsObject(aChild)) {
						problemTypeArray.addObject(aChild);
					}
				}
			}
			_addChildrenToProblemTypeArrayForParent(problemTypeArray, aChild, leafChildrenOnly, aTech);
		}
	}
	
	/**
	 * Builds the FAQ category list in the fetch's order, with no name sort, skipping types whose
	 * hideFromFaqs is 1. Children of a hidden category are still visited and can appear on their
	 * own.
	 */
	public static NSArray faqCategoryArrayForSubscriberId(EOEditingContext ec, Number subscriberId, boolean leafChildrenOnly, Tech aTech) {
		NSMutableArray faqCategoryArray = new NSMutableArray();
		NSArray parents = ProblemType.parentProblemTypesForSubscriberId(ec, subscriberId);
		Enumeration enumerator = parents.objectEnumerator();
		while (enumerator.hasMoreElements()) {
			ProblemType aParent = (ProblemType) enumerator.nextElement();
			if(!new Integer(1).equals(aParent.hideFromFaqs())) {
				faqCategoryArray.addObject(aParent);
			}
			_logger.debug("added parent type: " + aParent.problemTypeName());
			_addChildrenToFaqCategoryArrayForParent(ec, faqCategoryArray, aParent, leafChildrenOnly, aTech);
		}
		return faqCategoryArray;
	}

	private static void _addChildrenToFaqCategoryArrayForParent(EOEditingContext ec, NSMutableArray faqCategoryArray, ProblemType aParent, boolean leafChildrenOnly, Tech aTech) {
		// The in-memory children() check avoids a database fetch for types that have no
		// non-deleted children.
		if(aParent.children().count() == 0) {
			return;
		}
		NSMutableDictionary childDict = new NSMutableDictionary();
		childDict.setObjectForKey(aParent, "parent");
		// Children are fetched through the "Children" fetch specification bound to this parent,
		// not taken from the in-memory relationship.
		NSArray children = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "ProblemType", "Children", childDict);
		if(children != null) {
			Enumeration childrenEnum = children.objectEnumerator();
			while (childrenEnum.hasMoreElements()) {
				ProblemType aChild = (ProblemType) childrenEnum.nextElement();
				if(!new Integer(1).equals(aChild.hideFromFaqs())) {
					faqCategoryArray.addObject(aChild);
				}
				_addChildrenToFaqCategoryArrayForParent(ec, faqCategoryArray, aChild, leafChildrenOnly, aTech);
			}
		}
	}
		
	/**
	 * Reads as 0 when the stored value is null, or when the subscriber's preference is lite.
	 * preference() is only reached when a value is stored, and it then needs a subscriber to be
	 * set.
	 */
	public Number modelRequired() {
		return storedValueForKey("modelRequired") != null && !preference().isLite() ? (Number)storedValueForKey("modelRequired") : new Integer(0);
	}

	public void setModelRequired(Number value) {
		takeStoredValueForKey(value, "modelRequired");
	}

	/**
	 * Gives an HTML entity mark only when modelRequired is 1, which includes the lite case reading
	 * as 0.
	 */
	public String modelRequiredSymbol() {
		return (modelRequired().intValue() == 1) ? ("&#149;") : ("");
	}

	public Number locked() {
		return (Number)storedValueForKey("locked");
	}
	
	public void setLocked(Number value) {
		takeStoredValueForKey(value, "locked");
	}

	/**
	 * A missing name reads as "New Problem Type", and every display string built from the
	 * hierarchy shows it that way.
	 */
	public String problemTypeName() {
		return (storedValueForKey("problemTypeName") == null) ? ("New Problem Type") : ((String)storedValueForKey("problemTypeName"));
	}

	public void setProblemTypeName(String value) {
		takeStoredValueForKey(value, "problemTypeName");
	}

	public Number leadTechId() {
		return (Number)storedValueForKey("leadTechId");
	}
	
	public void setLeadTechId(Number value) {
		takeStoredValueForKey(value, "leadTechId");
	}

	public Number deleted() {
		return (Number)storedValueForKey("deleted");
	}
	
	public void setDeleted(Number value) {
		takeStoredValueForKey(value, "deleted");
	}

	public String problemTypeDescription() {
		return (String)storedValueForKey("problemTypeDescription");
	}

	public void setProblemTypeDescription(String value) {
		takeStoredValueForKey(value, "problemTypeDescription");
	}

	public Number groupId() {
		return (Number)storedValueForKey("groupId");
	}

	public void setGroupId(Number value) {
		takeStoredValueForKey(value, "groupId");
	}

	public Number subscriberId() {
		return (Number)storedValueForKey("subscriberId");
	}
		
	public void setSubscriberId(Number value) {
		takeStoredValueForKey(value, "subscriberId");
	}

	public Tech client() {
		return (Tech)storedValueForKey("client");
	}

	public void setClient(Tech value) {
		takeStoredValueForKey(value, "client");
	}

	public TechGroup techgroup() {
		return (TechGroup)storedValueForKey("techgroup");
	}

	/**
	 * Changing to a different non-null group first resets the tech group level of every job ticket
	 * of this type to the new group's levelOne, which may be null. Setting null or the same group
	 * leaves tickets untouched.
	 */
	public void setTechgroup(TechGroup value) {
		if(value != null && value.equals(techgroup()) == false) {
			Enumeration ticketsEnum = jobtickets().objectEnumerator();
			while (ticketsEnum.hasMoreElements()) {
				JobTicket aTicket = (JobTicket)ticketsEnum.nextElement();
				if(value.levelOne() != null) {
					aTicket.setTechGroupLevel(value.levelOne());
				} else {
					aTicket.setTechGroupLevel(null);
				}
			}
		}
		takeStoredValueForKey(value, "techgroup");
	}

	public Subscriber subscriber() {
		return (Subscriber)storedValueForKey("subscriber");
	}

	public void setSubscriber(Subscriber value) {
		takeStoredValueForKey(value, "subscriber");
	}

	public ProblemType parent() {
		return (ProblemType)storedValueForKey("parent");
	}

	public void setParent(ProblemType value) {
		takeStoredValueForKey(value, "parent");
	}
	
	// must add deleted filter to children relationship, the stored relationship is unfiltered
	public NSArray children() {
		// A null deleted value counts as not deleted; any value other than null or 0 is left out.
		NSArray children = (NSArray)storedValueForKey("children");
		return ERXQ.filtered(children, ERXQ.or(ERXQ.isNull("deleted"), ERXQ.equals("deleted", new Integer(0))));
	}

	/**
	 * Bindings for fetch specifications that take a subscriberId and a deleted flag of 0; the
	 * dictionary is mutable so callers can add further bindings.
	 */
	public NSMutableDictionary bindingsForNotDeletedProbTypesAndCurrentSubscriber() {
		NSMutableDictionary bindings = new NSMutableDictionary();
		bindings.setObjectForKey(subscriberId(), "subscriberId");
		bindings.setObjectForKey(new Integer(0), "deleted");
		return bindings;
	}
	
	/**
	 * Fetches the children from the database with the "AllChildren" specification. Their order and
	 * filtering come from that specification, not from children().
	 */
	public NSArray sortedChildren() {
		NSDictionary bindings = new NSDictionary(this, "parent");
		return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(editingContext(), "ProblemType", "AllChildren", bindings);
	}
	
	/**
	 * Keeps the fetched children whose showClient is 1 and whose locked is 0.
	 */
	public NSArray sortedChildrenVisibleToClients() {
		EOQualifier showClient = EOQualifier.qualifierWithQualifierFormat("showClient = 1", null);
		EOQualifier locked = EOQualifier.qualifierWithQualifierFormat("locked = 0", null);
		EOQualifier filterQualifier = new EOAndQualifier(new NSArray(new EOQualifier[]{ showClient, locked }));
		return EOQualifier.filteredArrayWithQualifier(sortedChildren(), filterQualifier);
	}
	
	/**
	 * Applies the client's location and department scoping after the showClient and locked filter.
	 * No tech or ticket context is passed, and search-page mode is on.
	 */
	public NSArray sortedChildrenVisibleToClient(Client aClient) {
		return filteredProblemTypesForClient(sortedChildrenVisibleToClients(), aClient, null, null, null, true);
	}
	
	/**
	 * Keeps the types that apply everywhere: those with specificLocations 0, or whose locations()
	 * is null or empty. Null entries are skipped by the loop, so they stay in the copy. The
	 * original array is iterated while entries are removed from the copy.
	 */
	public static NSMutableArray problemTypesForAllLocations(NSArray problemTypes) {
		NSMutableArray problemTypesForAllLocations = new NSMutableArray(problemTypes);
		if(problemTypes != null) {
			Enumeration enumerator = problemTypes.objectEnumerator();
			while (enumerator.hasMoreElements()) {
				ProblemType aProblemType = (ProblemType) enumerator.nextElement();
				if(aProblemType == null) continue;
				// A type scoped only by companies has specificLocations 0 and is kept here, even
				// though locations() returns its companies' locations.
				if(new Integer(0).equals(aProblemType.specificLocations()) || aProblemType.locations() == null || aProblemType.locations().count() == 0) continue;
				problemTypesForAllLocations.removeObject(aProblemType);									
			}
		}
		return problemTypesForAllLocations;
	}
	
	/**
	 * Unscoped types are always kept, and a scoped type is kept only if aLocation is among its
	 * locations(). For example, with types A (unscoped), B (scoped to L1) and C (scoped to L2) and
	 * location L1, the result is [A, B]. A null aLocation removes every scoped type.
	 */
	public static NSMutableArray filterProblemTypesByLocation(NSArray problemTypes, Location aLocation) {
		NSMutableArray problemTypesFilteredByLocation = new NSMutableArray(problemTypes);
		if(problemTypes != null) {
			Enumeration enumerator = problemTypes.objectEnumerator();
			while (enumerator.hasMoreElements()) {
				ProblemType aProblemType = (ProblemType) enumerator.nextElement();
				if(aProblemType == null) continue;
				if(new Integer(0).equals(aProblemType.specificLocations()) || aProblemType.locations() == null || aProblemType.locations().count() == 0) continue;
				if(aLocation != null) {
					if(MDSUtils.eoArrayContainsEo(aProblemType.locations(), aLocation) == false) {
						problemTypesFilteredByLocation.removeObject(aProblemType);									
					}
				} else {
					problemTypesFilteredByLocation.removeObject(aProblemType);									
				}
			}
		}
		return problemTypesFilteredByLocation;
	}
	
	/**
	 * Returns a copy without the types whose hideFromFaqs is 1; problemTypes must not be null,
	 * since it is enumerated directly.
	 */
	public static NSMutableArray filteredFaqCategories(NSArray problemTypes) {
		java.util.Enumeration enumerator = problemTypes.objectEnumerator();
		NSMutableArray filteredFaqCategories = problemTypes.mutableClone();
		while (enumerator.hasMoreElements()) {
			ProblemType aProblemType = (ProblemType) enumerator.nextElement();
			if(new Integer(1).equals(aProblemType.hideFromFaqs())) {
				filteredFaqCategories.removeObject(aProblemType);
			}
		}
		return filteredFaqCategories;
	}

	/**
	 * Applies the client's location and department filtering first, then drops the types hidden
	 * from FAQs.
	 */
	public static NSMutableArray filteredFaqCategoriesForClient(NSArray problemTypes, Client aClient) {
		NSArray filteredProblemTypesForClient = filteredProblemTypesForClient(problemTypes, aClient, null, null, null, true);
		java.util.Enumeration enumerator = filteredProblemTypesForClient.objectEnumerator();
		NSMutableArray filteredFaqCategoriesForClient = filteredProblemTypesForClient.mutableClone();
		while (enumerator.hasMoreElements()) {
			ProblemType aProblemType = (ProblemType) enumerator.nextElement();
			if(new Integer(1).equals(aProblemType.hideFromFaqs())) {
				filteredFaqCategoriesForClient.removeObject(aProblemType);
			}
		}
		return filteredFaqCategoriesForClient;
	}

	/**
	 * Filters in up to three stages. First comes the tech-group limit. Then location and
	 * department candidates are gathered from the client plus the ticket's own location and
	 * department. Then, only when aClient is non-null, a type is removed unless it passes both the
	 * location check and the department check. With a null client, ticketLocation and
	 * ticketDepartment have no effect.
	 */
	public static NSMutableArray filteredProblemTypesForClient(NSArray problemTypes, Client aClient, Tech aTech, Location ticketLocation, Department ticketDepartment, boolean isSearchPage) {
		NSMutableArray problemTypesFilteredForClient = new NSMutableArray(problemTypes);
		if(problemTypes!=null) {

			// The limit applies to a group-limited tech on a search page. It also applies off a
			// search page when the tech's otherGroupTicketCreate is not 1.
			if (aTech!=null && aTech.techGroupLimitBoolean() && ((!isSearchPage && !new Integer(1).equals(aTech.otherGroupTicketCreate())) || isSearchPage)) {
				for(ProblemType aProblemType: (NSArray<ProblemType>)problemTypes) {
					if(!MDSUtils.eoArrayContainsEo(aTech.problemTypes(), aProblemType)) {
						problemTypesFilteredForClient.removeObject(aProblemType);
					}
				}
			}
			
			NSMutableArray<Location> locationArray = new NSMutableArray<Location>();
			NSMutableArray<Department> departmentArray = new NSMutableArray<Department>();

			if(aClient != null && aClient.hasLocations()) {
				locationArray.addObjectsFromArray(aClient.locations());
			}
			
			// The ticket's location is added only when it is not already there, so a ticket at a
			// location outside the client's own still lets types scoped to it through.
			if(ticketLocation != null && !MDSUtils.eoArrayContainsEo(locationArray, ticketLocation)) {
				locationArray.addObject(ticketLocation);
			}
			
			if(aClient != null && aClient.hasDepartments()) {
				departmentArray.addObjectsFromArray(aClient.departments());
			}
			
			if(ticketDepartment != null && !MDSUtils.eoArrayContainsEo(departmentArray, ticketDepartment)) {
				departmentArray.addObject(ticketDepartment);
			}
			
			
			if(aClient!=null) {
				for(ProblemType aProblemType: (NSArray<ProblemType>)problemTypes) {
					boolean locationMatch = false;
					boolean departmentMatch = false;
					
					if(aProblemType==null) {
						continue;
					}

					// for location
					if(_NO.equals(aProblemType.specificLocations()) && !_YES.equals(aProblemType.specificCompanies())) {
						locationMatch = true;
					} else {
						for(Location aLocation: locationArray) {
							if(MDSUtils.eoArrayContainsEo(aProblemType.locations(), aLocation)) {
								locationMatch = true;
								break;
							}
						}
					}
					
					// for departments
					if(_NO.equals(aProblemType.specificDepartments())) {
						departmentMatch = true;
					} else {
						for(Department aDepartment: departmentArray) {
							if(MDSUtils.eoArrayContainsEo(aProblemType.departments(), aDepartment)) {
								departmentMatch = true;
								break;
							}
						}
					}
					

					// if location or department check fails, remove this problem type
					if(!locationMatch || !departmentMatch) {
						problemTypesFilteredForClient.removeObject(aProblemType);
					}


				}
			}
		}
		return problemTypesFilteredForClient;
	}
	
	/**
	 * Unlike filteredProblemTypesForClient, only scoping by explicit list (1) triggers checks, and
	 * a location match or a department match alone makes the type visible. Group scoping (2)
	 * counts as visible to everyone. With a null client, the type is visible only when none of the
	 * three settings is 1.
	 */
	public boolean visibleToClient(Client aClient) {
		
		NSMutableArray locationArray = new NSMutableArray();
		NSMutableArray departmentArray = new NSMutableArray();
		int problemTypeMatch=0;
		
		if (aClient!=null && aClient.hasLocations()) {
			locationArray.addObjectsFromArray(aClient.locations());
		}
		
		if (aClient!=null && aClient.hasDepartments()) {
			departmentArray.addObjectsFromArray(aClient.departments());
		}

		if(SELECTED_SPECIFIC_ITEM.equals(specificCompanies()) || SELECTED_SPECIFIC_ITEM.equals(specificLocations()) || SELECTED_SPECIFIC_ITEM.equals(specificDepartments())) {

			// locations
			java.util.Enumeration locationEnum = locationArray.objectEnumerator();
			while(locationEnum.hasMoreElements()) {
				Location aLocation = (Location)locationEnum.nextElement();
				if(MDSUtils.eoArrayContainsEo(locations(), aLocation)) {
					problemTypeMatch++;
					break;
				}
			}

			// now check departments
			java.util.Enumeration departmentEnum = departmentArray.objectEnumerator();
			while(departmentEnum.hasMoreElements()) {
				Department aDepartment = (Department)departmentEnum.nextElement();
				if(MDSUtils.eoArrayContainsEo(departments(), aDepartment)) {
					problemTypeMatch++;
					break;
				}
			}

		} else {
			// No explicit-list scoping, so the type is visible to every client.
			problemTypeMatch++;
		}
		
		return (problemTypeMatch > 0);
	}
	
	public void setChildren(NSMutableArray value) {
		takeStoredValueForKey(value, "children");
	}

	public NSArray jobtickets() {
		return (NSArray)storedValueForKey("jobtickets");
	}

	public void setJobtickets(NSMutableArray value) {
		takeStoredValueForKey(value, "jobtickets");
	}

	/**
	 * Changes the stored relationship array in place after willChange, so the editing context
	 * records the change. The stored value must be an NSMutableArray, or the cast fails.
	 */
	public void addToJobtickets(JobTicket object) {
		NSMutableArray array = (NSMutableArray)jobtickets();
		willChange();
		array.addObject(object);
	}

	public void removeFromJobtickets(JobTicket object) {
		NSMutableArray array = (NSMutableArray)jobtickets();
		willChange();
		array.removeObject(object);
	}
	
	public NSArray faqs() {
		return (NSArray)storedValueForKey("faqs");
	}

	public void setFaqs(NSMutableArray value) {
		takeStoredValueForKey(value, "faqs");
	}

	/**
	 * Same in-place pattern as addToJobtickets, applied to the stored faqs array.
	 */
	public void addToFaqs(FAQ object) {
		NSMutableArray array = (NSMutableArray)faqs();
		willChange();
		array.addObject(object);
	}

	public void removeFromFaqs(FAQ object) {
		NSMutableArray array = (NSMutableArray)faqs();
		willChange();
		array.removeObject(object);
	}

	public void setOpenTotal(String newOpenTotal) {
		openTotal = newOpenTotal;
	}

	public String openTotal() {
		return openTotal;
	}

	public String levelString() {
		return (parent() == null) ? ("Parent") : ("Child");
	}

	public boolean isParent() {
		return parent() == null;
	}

	/**
	 * A type counts as a leaf when none of its children pass the client filter, even if it has
	 * children. Tech limits are applied as off a search page. With hideInvisibleProblemTypes,
	 * children hidden from clients or locked are dropped before filtering.
	 */
	public boolean isLeafForClient(Client aClient, Tech aTech, Location ticketLocation, Department ticketDepartment, boolean hideInvisibleProblemTypes) {
		if(hideInvisibleProblemTypes) {
			return filteredProblemTypesForClient(sortedChildrenVisibleToClients(), aClient, aTech, ticketLocation, ticketDepartment, false).count() == 0;
		} else {
			return filteredProblemTypesForClient(sortedChildren(), aClient, aTech, ticketLocation, ticketDepartment, false).count() == 0;
		}
	}

	/**
	 * Leaf relative to one location: true when every child is scoped away from aLocation, or when
	 * there are no children at all.
	 */
	public boolean isLeafForLocation(Location aLocation) {
		return filterProblemTypesByLocation(sortedChildren(), aLocation).count() == 0;
	}
	
	/**
	 * Uses children(), so a type whose only children are deleted counts as a leaf.
	 */
	public boolean isLeafChild() {
		return !hasChildren();
	}
	
	public boolean hasChildren() {
		return ((children() != null) && children().count() != 0);
	}
	
	/**
	 * Builds the chain from the root down to this type by inserting each ancestor at the front.
	 * For Hardware > Printers > Laser, called on Laser, it returns [Hardware, Printers, Laser].
	 */
	public NSMutableArray problemTypeHierarchy() {
		NSMutableArray problemTypeHierarchy = new NSMutableArray();
		problemTypeHierarchy.addObject(this);
		ProblemType parentType = parent();
		while(parentType != null) {
			problemTypeHierarchy.insertObjectAtIndex(parentType, 0);
			parentType = parentType.parent();
		}
		return problemTypeHierarchy;
	}
	
	/**
	 * Collects problemTypeName from each element through key-value coding and joins them with
	 * separator. A null array gives an empty string, and an element without a name contributes
	 * "New Problem Type".
	 */
	public String problemTypeArrayToStringWithProblemTypeSeparator(NSArray problemTypeArray, String separator) {
		String problemTypeString = "";
		if(problemTypeArray != null) {
			problemTypeString = ((NSArray)problemTypeArray.valueForKey("problemTypeName")).componentsJoinedByString(separator);
		}
		return problemTypeString;
	}
	
	public String emailDisplayString() {
		return problemTypeArrayToStringWithProblemTypeSeparator(problemTypeHierarchy(), " > ");
	}
	
	/**
	 * Keeps at most 50 characters and always ends with the type's own name, prefixed by " > " when
	 * it has ancestors. For example, with a 70-character path whose last part " > Toner" is 8
	 * characters, 42 characters remain. The path's first 42 characters are kept, and their last 4
	 * are replaced by " ...", giving exactly 50 characters.
	 */
	public String abbreviatedEmailDisplayString() {
		String str = "";
		int maxChars = 50;
		String displayString = emailDisplayString();
		if(displayString.length() <= maxChars) {
			str = displayString;
		} else {
			NSArray problemTypeArray = problemTypeHierarchy();
			String lastComponent = ((ProblemType)problemTypeArray.lastObject()).problemTypeName();
			lastComponent = (lastComponent != null ? lastComponent : "");
			if(problemTypeArray.count() > 1) lastComponent = " > " + lastComponent;
			// When the own name alone fills the limit, only its last 50 characters are kept, and
			// their first three are replaced by "...".
			if(lastComponent.length() >= maxChars) {
				lastComponent = lastComponent.substring(lastComponent.length() - maxChars);
				str = "..." + lastComponent.substring("...".length());
			} else {
				int charsRemaining = maxChars - lastComponent.length();
				String prefix = displayString.substring(0, charsRemaining);
				String ellipse = " ...";
				// When fewer than 4 characters remain for the prefix, the ellipsis goes at the
				// front of the last part instead, and the total length stays 50.
				if(prefix.length() < ellipse.length()) {
					lastComponent = ellipse + lastComponent.substring(ellipse.length());
				} else {
					prefix = prefix.substring(0, prefix.length() - ellipse.length()) + ellipse;
				}
				str = prefix + lastComponent;
			}
		}
		return str;
	}
	
	public String iCalDisplayName() {
		return problemTypeArrayToStringWithProblemTypeSeparator(problemTypeHierarchy(), " - ");
	}
	
	/**
	 * Builds an HTML table. A top-level type has a single row with its name. A child shows its
	 * immediate parent's name with a bullet, then its own name indented on a second row. Only one
	 * ancestor level is shown, unlike the separator-joined display names.
	 */
	public String displayName() {
		return isParent() ? ("<table cellspacing=\"0\" border=\"0\" cellpadding=\"0\" class=\"problemTypeList\"><tr><td colspan=\"2\" height=\"10\" nowrap=\"nowrap\">" + problemTypeName() + "</td></tr></table>") : 
			("<table cellspacing=\"0\" border=\"0\" cellpadding=\"0\" class=\"problemTypeList\"><tr><td colspan=\"2\" height=\"10\" nowrap=\"nowrap\" align=\"left\">" + parent().problemTypeName() + "&nbsp;&#8226;</td></tr><tr><td width=\"10\"></td><td>" + problemTypeName() + "</td></tr></table>");
	}
	
	public String detailDisplayName() {
		return problemTypeArrayToStringWithProblemTypeSeparator(problemTypeHierarchy(), PROBLEM_TYPE_DOT_SEPARATOR);
	}
	
	public String reportDisplayName() {
		return problemTypeArrayToStringWithProblemTypeSeparator(problemTypeHierarchy(), " : ");
	}
	
	public String tsvDisplayName() {
		return problemTypeArrayToStringWithProblemTypeSeparator(problemTypeHierarchy(), "; ");
	}
	
	/**
	 * Recursively builds the same root-to-self text as joining problemTypeHierarchy() with
	 * separator; each call adds one level.
	 */
	private String _ancestorStringForParent(ProblemType aProblemType, String separator) {
		if(aProblemType.parent() == null) {
			return(aProblemType.problemTypeName());
		} else {
			String ancestorString = _ancestorStringForParent(aProblemType.parent(), separator);
			return(ancestorString + separator + aProblemType.problemTypeName());
		}
	}
	
	/**
	 * Counts ancestors: 0 for a top-level type, 2 for Laser under Hardware > Printers.
	 */
	public int depth() {
		int depth = 0;
		ProblemType parent = parent();
		while(parent != null) {
			depth++;
			parent = parent.parent();
		}
		return(depth);
	}
	
	public Number showClient() {
		return (Number)storedValueForKey("showClient");
	}
	
	public void setShowClient(Number value) {
		takeStoredValueForKey(value, "showClient");
	}

	/**
	 * An HTML mark only when showClient is exactly Integer 1; null or any other value gives an
	 * empty string.
	 */
	public String showClientSymbol() {
		return (new Integer(1).equals(showClient())) ? ("&#149;") : ("");
	}

	/**
	 * Location scope comes from one of three sources. Company scoping with at least one company
	 * and specificLocations 0 returns the union of all company locations. Code 1 returns the
	 * stored list without deleted ones. Code 2 returns the group's sortedLocations, or an empty
	 * array when no group is set. Any other value returns an empty array.
	 */
	public NSArray<Location> locations() {
		
		if (_YES.equals(specificCompanies()) && companies().count() > 0 && _NO.equals(specificLocations())) {
			Company firstCompany = ERXArrayUtilities.firstObject(companies());
			NSArray locations = firstCompany.locations();
			// The loop starts from the first company's locations and includes that company again;
			// the duplicate-free merge keeps that from repeating entries.
			for (Company aCompany : companies()) {
				locations = ERXArrayUtilities.arrayByAddingObjectsFromArrayWithoutDuplicates(locations, aCompany.locations());
			}
			return locations;
		}

		if(SELECTED_SPECIFIC_ITEM.equals(specificLocations())) {
			return ERXQ.filtered((NSArray)storedValueForKey("locations"), ERXQ.notEquals("deleted", new Integer(1)));
		} else if (SELECTED_SPECIFIC_GROUP.equals(specificLocations())) {
			if(locationGroup() != null) {
				return locationGroup().sortedLocations();
			} else {
				return NSArray.emptyArray();
			}
		} else {
			return NSArray.emptyArray();
		}
	}
	
	public void setLocations(NSMutableArray value) {
		takeStoredValueForKey(value, "locations");
	}

	/**
	 * Adds to the raw stored array rather than to locations(), which can be a filtered or computed
	 * array.
	 */
	public void addToLocations(Location object) {
		NSMutableArray array = (NSMutableArray)storedValueForKey("locations");
		willChange();
		array.addObject(object);
	}

	public void removeFromLocations(Location object) {
		NSMutableArray array = (NSMutableArray)locations();
		willChange();
		array.removeObject(object);
	}

	/**
	 * Returns only non-deleted companies, and only when specificCompanies is 1; a null deleted
	 * counts as not deleted. Any other setting gives an empty array even when companies are
	 * stored.
	 */
	public NSArray<Company> companies() {
		if(SELECTED_SPECIFIC_ITEM.equals(specificCompanies())) {
			return ERXQ.filtered((NSArray)storedValueForKey("companies"), ERXQ.notEquals("deleted", new Integer(1)));
		} else {
			return NSArray.emptyArray();
		}
	}
	
	public void setCompanies(NSMutableArray value) {
		takeStoredValueForKey(value, "companies");
	}

	public void addToCompanies(Company object) {
		NSMutableArray array = (NSMutableArray)companies();
		willChange();
		array.addObject(object);
	}

	public void removeFromCompanies(Company object) {
		NSMutableArray array = (NSMutableArray)companies();
		willChange();
		array.removeObject(object);
	}
	
	
	/**
	 * A null setting reads as 0, meaning all locations; the same null-to-0 rule holds for
	 * specificCompanies and specificDepartments.
	 */
	public Number specificLocations() {
		return storedValueForKey("specificLocations") == null ? new Integer(0) : (Number)storedValueForKey("specificLocations");
	}
	
	public void setSpecificLocations(Number value) {
		takeStoredValueForKey(value, "specificLocations");
	}

	public Number specificCompanies() {
		return storedValueForKey("specificCompanies") == null ? new Integer(0) : (Number)storedValueForKey("specificCompanies");
	}
	
	public void setSpecificCompanies(Number value) {
		takeStoredValueForKey(value, "specificCompanies");
	}

	public NSArray customFieldDefinitions() {
		return (NSArray)storedValueForKey("customFieldDefinitions");
	}
	
	public void setCustomFieldDefinitions(NSArray value) {
		takeStoredValueForKey(value, "customFieldDefinitions");
	}

	public void addToCustomFieldDefinitions(CustomFieldDefinition object) {
		includeObjectIntoPropertyWithKey(object, "customFieldDefinitions");
	}

	public void removeFromCustomFieldDefinitions(CustomFieldDefinition object) {
		excludeObjectFromPropertyWithKey(object, "customFieldDefinitions");
	}
	
	/**
	 * True only for a stored Integer 2. A null value reads as 0, so a type with no stored value
	 * does not count as having no custom fields.
	 */
	public boolean noCustomFields() {
		return new Integer(NO_CUSTOM_FIELDS).equals(specificCustomFields());
	}
		
	public boolean specificCustomFieldsBoolean() {
        return NumberHelper.booleanValue(specificCustomFields());
	}
	
	public Number specificCustomFields() {
		Number specificCustomFields = ((Number)storedValueForKey("specificCustomFields"));
		return (specificCustomFields == null) ? (new Integer(0)) : (specificCustomFields);
	}
	
	public void setSpecificCustomFields(Number value) {
		takeStoredValueForKey(value, "specificCustomFields");
	}
	
	/**
	 * "S" only for code 1; group scoping (2) and unscoped types both give "A".
	 */
	public String locationSymbol() {
		return (specificLocations().intValue() == 1) ? ("S") : ("A");
	}
	
	/**
	 * Reached through the subscriber relationship, so every caller needs a subscriber to be set.
	 */
	public Preference preference() {
		return subscriber().preference();
	}

	/**
	 * Without its own priority, the type uses the subscriber preference's default priority.
	 */
	public PriorityType priorityType() {
		return (storedValueForKey("priorityType") == null) ? (preference().defaultPriority()) : ((PriorityType)storedValueForKey("priorityType"));
	}
	
	public void setPriorityType(PriorityType value) {
		takeStoredValueForKey(value, "priorityType");
	}

	/**
	 * True when aProblemType is this type or any ancestor of it, and false for null. The loop
	 * always walks up to the root, even after a match. For Laser under Hardware > Printers,
	 * isDescendantOf(Hardware) is true, and called on Hardware with Laser as the argument it is
	 * false.
	 */
	public boolean isDescendantOf(ProblemType aProblemType) {
		boolean isDescendantOf = false;
		if(aProblemType != null) {
			if(MDSUtils.eoEqualsEo(this, aProblemType)) {
				isDescendantOf = true;
			} else {
				ProblemType aParent = parent();
				while(aParent != null) {
					if(MDSUtils.eoEqualsEo(aParent, aProblemType)) isDescendantOf = true;
					aParent = aParent.parent();
				}
			}
		}
		return isDescendantOf;
	}
	
	/**
	 * A disabled survey, whether set here or inherited, returns the NO_SURVEY marker. Otherwise
	 * the type's own survey is used, or else the nearest ancestor's. A top-level type with no
	 * survey gives null.
	 */
	public Survey survey() {
		
		if(surveyDisabledBoolean()) {
			return Survey.NO_SURVEY();
		}
		
		Survey survey = (Survey)storedValueForKey("survey");
		if(survey == null && !isParent()) {
			survey = parent().survey();
		}
		return survey;
	}
	
	/**
	 * NO_SURVEY is recognised by identity and stored as surveyDisabled 1 with a null survey. Any
	 * other value, null included, stores surveyDisabled 0 explicitly, which stops this type from
	 * inheriting a parent's disabled setting.
	 */
	public void setSurvey(Survey value) {
		if(value == Survey.NO_SURVEY()) {
			setSurveyDisabled(new Integer(1));
			value = null;
		} else {
			setSurveyDisabled(new Integer(0));
		}
		takeStoredValueForKey(value, "survey");
	}
	
	// note override of implicit getter, 'surveyDisabled'; falls back to the parent's value
	public Number surveyDisabled() {
		// The parent is asked only when this type has no stored value; a top-level type with no
		// value gives null, which surveyDisabledBoolean treats as false.
		Number surveyDisabled = (Number)storedValueForKey("surveyDisabled");
		if(surveyDisabled == null && !isParent()) {
			surveyDisabled = parent().surveyDisabled();
		}
		return surveyDisabled;
	}
	
	public boolean surveyDisabledBoolean() {
		return new Integer(1).equals(surveyDisabled());
	}
	
	public void setSurveyDisabled(Number value) {
		takeStoredValueForKey(value, "surveyDisabled");
	}
	
	/**
	 * Converts the flag to the Integer 1 or 0 form that surveyDisabledBoolean compares against.
	 */
	public void setSurveyDisabled(boolean value) {
		setSurveyDisabled(value ? new Integer(1) : new Integer(0));
	}

	public String defaultText() {
		return (String)storedValueForKey("defaultText");
	}
	
	public void setDefaultText(String value) {
		takeStoredValueForKey(value, "defaultText");
	}	
	
	/**
	 * Defaults to 1 when unset, so a description is required unless it is turned off;
	 * attachmentsEnabled below defaults to 1 the same way.
	 */
	public Number descriptionRequired() {
		return storedValueForKey("descriptionRequired") == null ? new Integer(1) : (Number)storedValueForKey("descriptionRequired");
	}
	
	public void setDescriptionRequired(Number value) {
		takeStoredValueForKey(value, "descriptionRequired");
	}

	/**
	 * Same explicit-list and group rules as locations(), without the company route; non-deleted
	 * filtering applies only to the explicit list.
	 */
	public NSArray<Department> departments() {
		if (SELECTED_SPECIFIC_ITEM.equals(specificDepartments())) {
			return ERXQ.filtered((NSArray)storedValueForKey("departments"), ERXQ.notEquals("deleted", new Integer(1)));
		} else if (SELECTED_SPECIFIC_GROUP.equals(specificDepartments())) {
			if(departmentGroup() != null) {
				return departmentGroup().sortedDepartments();
			} else {
				return NSArray.emptyArray();
			}
		} else {
			return NSArray.emptyArray();
		}
	}
	
	public void setDepartments(NSMutableArray value) {
		takeStoredValueForKey(value, "departments");
	}

	/**
	 * Casts the result of departments() to a mutable array before changing it, so the getter must
	 * return an NSMutableArray here.
	 */
	public void addToDepartments(Department object) {
		NSMutableArray array = (NSMutableArray)departments();
		willChange();
		array.addObject(object);
	}

	public void removeFromDepartments(Department object) {
		NSMutableArray array = (NSMutableArray)departments();
		willChange();
		array.removeObject(object);
	}

	public Number specificDepartments() {
		return storedValueForKey("specificDepartments") == null ? new Integer(0) : (Number)storedValueForKey("specificDepartments");
	}
	
	public void setSpecificDepartments(Number value) {
		takeStoredValueForKey(value, "specificDepartments");
	}
	
	/**
	 * Each call of departments() recomputes the filtered or group array; hasLocations works the
	 * same way through locations().
	 */
	public boolean hasDepartments() {
		return (departments() != null && departments().count() > 0);
	}

	public boolean hasLocations() {
		return (locations() != null && locations().count() > 0);
	}
	
	/**
	 * Unset reads as 0, so a type shows in FAQ lists until hideFromFaqs is set to 1.
	 */
	public Number hideFromFaqs() {
		return storedValueForKey("hideFromFaqs") == null ? new Integer(0) : (Number)storedValueForKey("hideFromFaqs");
	}
	
	public void setHideFromFaqs(Number value) {
		takeStoredValueForKey(value, "hideFromFaqs");
	}
	
	public Number attachmentsEnabled() {
		return storedValueForKey("attachmentsEnabled") == null ? new Integer(1) : (Number)storedValueForKey("attachmentsEnabled");
	}
	
	public void setAttachmentsEnabled(Number value) {
		takeStoredValueForKey(value, "attachmentsEnabled");
	}
	
	/**
	 * Built from hashCode, so the ID is stable only for as long as the object's hash code stays
	 * the same.
	 */
	public String uniqueID() {
		return "ProblemType_" + hashCode();
	}
	
	public Number needsApproval() {
		return storedValueForKey("needsApproval") == null ? new Integer(0) : (Number)storedValueForKey("needsApproval");
	}
	
	public void setNeedsApproval(Number value) {
		takeStoredValueForKey(value, "needsApproval");
	}
	
	public ApprovalProcess approvalProcess() {
		return (ApprovalProcess)storedValueForKey("approvalProcess");
	}
	
	public void setApprovalProcess(ApprovalProcess value) {
		takeStoredValueForKey(value, "approvalProcess");
	}

	public NSArray adminContactRoles() {
		return (NSArray)storedValueForKey("adminContactRoles");
	}
	
	public void setAdminContactRoles(NSMutableArray value) {
		takeStoredValueForKey(value, "adminContactRoles");
	}

	public void addToAdminContactRoles(AdminContactRole object) {
		NSMutableArray array = (NSMutableArray)adminContactRoles();
		willChange();
		array.addObject(object);
	}

	public void removeFromAdminContactRoles(AdminContactRole object) {
		NSMutableArray array = (NSMutableArray)adminContactRoles();
		willChange();
		array.removeObject(object);
	}
	
	public LocationGroup locationGroup() {
		return (LocationGroup)storedValueForKey("locationGroup");
	}
	
	public void setLocationGroup(LocationGroup value) {
		takeStoredValueForKey(value, "locationGroup");
	}
	
	public DepartmentGroup departmentGroup() {
		return (DepartmentGroup)storedValueForKey("departmentGroup");
	}
	
	public void setDepartmentGroup(DepartmentGroup value) {
		takeStoredValueForKey(value, "departmentGroup");
	}
	
	public Number hideSubject() {
		return storedValueForKey("hideSubject") == null ? new Integer(0) : (Number)storedValueForKey("hideSubject");
	}
	
	public void setHideSubject(Number value) {
		takeStoredValueForKey(value, "hideSubject");
	}
	
	public Number hideDetail() {
		return storedValueForKey("hideDetail") == null ? new Integer(0) : (Number)storedValueForKey("hideDetail");
	}
	
	public void setHideDetail(Number value) {
		takeStoredValueForKey(value, "hideDetail");
	}

	public NSArray<EmailAccount> emailAccounts() {
		return (NSArray) storedObjectForKey("emailAccounts");
	}
	
	public void setEmailAccounts(NSArray<EmailAccount> accts) {
		//NO OP
	}
	
	/**
	 * Selects one account. No accounts gives null, and a single account is returned as is. With
	 * several, the first with email enabled is chosen, or else the last. For example, [A disabled,
	 * B enabled, C enabled] gives B, and all disabled gives the last one.
	 */
	public EmailAccount emailAccount() {
		EmailAccount retVal = null;

		// First look for email accounts assigned to this request type
		NSArray<EmailAccount> accounts = emailAccounts();
		accounts.size();
		if (MDSUtils.isEmptyOrNullArray(accounts)) {
			// No email account for this request type
			return null;
			
		} else if (accounts.count() > 1) {
			// More than one email account set up for this request type.
			// Log it, then choose the first one that has email enabled.
			_logger.warn("Found more than one E-Mail Account for request type '" + displayName() + "'.");
			for (EmailAccount account : accounts) {
				if (account.emailEnabledBoolean()) {
					retVal = account;
					break;
				}
			}
			
			if (retVal == null) {
				retVal = accounts.lastObject();
			}
			
		} else {
			retVal = accounts.lastObject();
		}
		
		return retVal;
	}
	
	/**
	 * Walks up the ancestors until one has an account. For Laser under Hardware > Printers, with
	 * an account only on Hardware, it returns Hardware's account, and it returns null when no type
	 * in the chain has one.
	 */
	public EmailAccount emailAccountOfClosestRT(){

		EmailAccount emailAccount = emailAccount();

		ProblemType parent = parent();

		while (emailAccount == null && parent != null) {
			emailAccount = parent.emailAccount();		
			parent = parent.parent();
		}
		return emailAccount;
		
	}

	/**
	 * Uses the closest account's own server. When the preference allows ticket replies, the
	 * account's ticket address is set as a temporary from-address override on that server object.
	 * The subscriber's default server is used when no account is found or the account has no
	 * server, and no override is set then.
	 */
	public SmtpServer smtpServer() {
		SmtpServer server = null;
		EmailAccount emailAccount = emailAccountOfClosestRT();
		if (emailAccount != null) {
			server = emailAccount.smtpServer();
	
			if (server == null) {
				server = SmtpServer.defaultSmtpServerForSubscriber(subscriber());
			} else if (preference().allowTicketRepliesBoolean()) {
				// send from the account's ticket address
				server.setTempFromAddressOverride(emailAccount.mailTicketsEmail());
			}
		} else {
			server = SmtpServer.defaultSmtpServerForSubscriber(subscriber());
		}
		return server;
	}	
}
