package com.bravelin.whd.ui;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.Department;
import com.bravelin.whd.FAQ;
import com.bravelin.whd.Location;
import com.bravelin.whd.ProblemType;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;

import java.util.Enumeration;

public class RelatedFAQs extends ListComponent {

	private static final String _PROBLEM_TYPE_KEY = "aProblemType";

	private static final String _CLIENT_KEY = "aClient";

	public FAQ aFAQ;

	public RelatedFAQs(WOContext context) {
		super(context);
		// Shading changes every three rows, and the first group is shaded.
		rowColorGenerator.setNumberOfRowsBetweenColorChanges(3);
		rowColorGenerator.setStartRowShaded(true);
	}

	/**
	 * This class does not necessarily use a variable binding for each key.
	 * 
	 * @return false
	 */
	public boolean synchronizesVariablesWithBindings() {
		// Bindings are read on demand through valueForBinding and are never pushed back.
		return false;
	}

	public ProblemType aProblemType() {
		return (ProblemType) valueForBinding(_PROBLEM_TYPE_KEY);
	}

	public Client aClient() {
		return (Client) valueForBinding(_CLIENT_KEY);
	}

	@Override
	public void appendToResponse(WOResponse response, WOContext context) {
		// The FAQs are filtered before each render, so the list follows the current bindings.
		filterFAQs();
		super.appendToResponse(response, context);
	}

	private NSArray _publicApprovedFaqs = null;

	public NSArray publicApprovedFaqs() {
		// The fetch is cached for the life of the component. "today" is taken once, on the first
		// call.
		if (_publicApprovedFaqs == null) {
			NSMutableDictionary faqBindings = new NSMutableDictionary(bindings());
			faqBindings.setObjectForKey(new NSTimestamp(), "today");
			_publicApprovedFaqs = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), "FAQ", "PublicApprovedFAQs", faqBindings);
		}
		return _publicApprovedFaqs;
	}

	/**
	 * Filters the FAQs to match the client's locations and departments and the problem type (or its
	 * children) passed in with the bindings.
	 * 
	 * @return null
	 */
	public WOComponent filterFAQs() {
		// Performs three passes to get the final FAQ list. The last pass uses an "or" qualifier
		// for the problem types.
		WODisplayGroup faqs = new WODisplayGroup();		
		// With batching off, displayedObjects returns every row and not just the first batch,
		// which the later passes rely on.
		faqs.setNumberOfObjectsPerBatch(0);
		if (aProblemType() == null) {
			// With no problem type the list is emptied, and listDG keeps its earlier batch size.
			listDG.setObjectArray(NSArray.EmptyArray);
			return null;
		}
		NSMutableArray filteredFaqs = new NSMutableArray();
		try {
			// If the fetch fails, the error is logged and filtering goes on with the empty array,
			// so the list shows nothing.
			filteredFaqs = publicApprovedFaqs().mutableClone();
		} catch (Exception ex) {
			_logger.error(ex, ex);
		}
//		Filter FAQs by location -- for loops are necessary here (vs. a qualifier) because certain FAQs 
//		may have record entries for locations/departments that apply to them. Qualifying would return 
//		ANY such loc/dept, not that there were ANY from the selected client's *set* of loc/dept's.
		Enumeration locationFaqEnum = filteredFaqs.immutableClone().objectEnumerator();
		while (locationFaqEnum.hasMoreElements()) {
			FAQ aFAQ = (FAQ) locationFaqEnum.nextElement();
			// Only a value of exactly 1 restricts the FAQ. Null or any other value keeps it for
			// every client.
			if (new Integer(1).equals(aFAQ.specificLocations())) { 
				// only process FAQs with specific locations configured
				if ((aClient() != null) && (aClient().hasLocations())) {
					// One shared location is enough to keep the FAQ.
					int locationMatch = 0;
					Enumeration locationEnum = aClient().locations().objectEnumerator();
					while (locationEnum.hasMoreElements()) {
						Location aLocation = (Location) locationEnum.nextElement();
						if (MDSUtils.eoArrayContainsEo(aFAQ.locations(), aLocation)) {
							locationMatch++;
						}
					}
					if (locationMatch == 0) {
						filteredFaqs.removeObject(aFAQ);
					}
//				if client has no location assigned:	--eliminate FAQ if specific locations are required 
				} else {
					filteredFaqs.removeObject(aFAQ);
				}
			} 
		}
//		Filter FAQs by department -- see explanation above in location's analogous for-loop
		Enumeration departmentFaqEnum = filteredFaqs.immutableClone().objectEnumerator();
		while (departmentFaqEnum.hasMoreElements()) {
			FAQ aFAQ = (FAQ) departmentFaqEnum.nextElement();
			if (new Integer(1).equals(aFAQ.specificDepartments())) { 
				// only process FAQs with specific departments configured
				if ((aClient() != null) && (aClient().hasDepartments())) {
					int departmentMatch = 0;
					Enumeration departmentEnum = aClient().departments().objectEnumerator();
					while (departmentEnum.hasMoreElements()) {
						Department aDepartment = (Department) departmentEnum.nextElement();
						if (MDSUtils.eoArrayContainsEo(aFAQ.departments(), aDepartment)) {
							departmentMatch++;
						}
					}
					if (departmentMatch == 0) {
						filteredFaqs.removeObject(aFAQ);
					}
				} else {
					filteredFaqs.removeObject(aFAQ);
				}
			} 
		}
		faqs.setObjectArray(filteredFaqs);
		faqs.qualifyDisplayGroup();
//		Problem type filter is applied last because it uses an OR qualifier to return children
		if (aProblemType() != null) {
//			Third pass with the original requested problem type:
			WODisplayGroup problemTypeResults = new WODisplayGroup();
			problemTypeResults.setObjectArray(faqs.displayedObjects());
			// The qualifier is applied in memory to the rows left after the location and
			// department passes.
			problemTypeResults.setQualifier(aProblemType().orQualifierForProblemTypeAndChildren("problemtype"));
			problemTypeResults.updateDisplayedObjects();
//			Set the final results to the display group:
			faqs.setObjectArray(problemTypeResults.displayedObjects());
		}
		listDG.setObjectArray(faqs.displayedObjects());
		listDG.setNumberOfObjectsPerBatch(5);
		return null;
	}

}
