/*
 * Fetches the current subscriber's job tickets into ticketDG, filtered by optional search text and
 * problem type, and can start a new FAQ from a chosen ticket. search() builds an AND of qualifiers
 * in the inherited qualifierArray, fetches through ec(), and pages the results by the technician's
 * row preference. The lazily created editing context is shared by search() and createFAQ(), and
 * listPanel() wraps the same ticketDG, so it always shows the latest search results.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.FAQ;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOOrQualifier;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

public class QuestionView extends ListComponent {

	public ProblemType aProblemType;
	public JobTicket aJobTicket;
	public FAQ aFAQ;
	public NSMutableArray<Number> maxDisplay = new NSMutableArray<Number>();
	public String searchText;

	public WODisplayGroup ticketDG = new WODisplayGroup();

	public QuestionView(WOContext context) {
		super(context);
		setListVisible(true);
		maxDisplay.addObjects(new Integer(10), new Integer(25), new Integer(50), new Integer(100));
	}
	
	private EOEditingContext _ecCache = null;
	/**
	 * Created on first call and then reused for this component's lifetime, so fetched tickets and
	 * any FAQ inserted by createFAQ live in one context.
	 */
	public EOEditingContext ec() {
		if (_ecCache == null) {
			_ecCache = MDSEditingContext.newEditingContext("questionViewEc");
		}
		return _ecCache;
	}

	public Boolean popupView() {
		return (Boolean)valueForBinding("popupView");
	}

	ListPanel _listPanel = null;
	
	/**
	 * Built once around ticketDG. Later searches replace the display group's contents rather than
	 * the panel, so the panel keeps showing current results.
	 */
	public ListPanel listPanel() {
		if (_listPanel == null) {
			_listPanel = new ListPanel("QuestionView", currentTech(), ticketDG, (Session)session());
		}
		return _listPanel;
	}
	
	/**
	 * aJobTicket must be set before this runs. The FAQ is inserted into ec() before its fields are
	 * set and is selected in listDG. Returning null re-renders the same page with the list hidden.
	 */
	public WOComponent createFAQ() {
		this.setListVisible(false);
		aFAQ = new FAQ();
		ec().insertObject(aFAQ);
		listDG().setSelectedObject(aFAQ);
		aFAQ.setQuestion(aJobTicket.questionText());
		aFAQ.setProblemtype(aJobTicket.problemtype());
		aFAQ.setTechCreator(this.currentTech());
		aFAQ.setSubscriber(((Session)session()).subscriber());
		return null;
	}

	public WOComponent search() {
		qualifierArray = new NSMutableArray();
		addEqualsQualifierToArray("subscriber", ((Session)session()).subscriber());
		// The nil test keeps tickets whose deleted flag was never set, which an equality test
		// against zero alone would drop.
		EOQualifier notDeletedQual = EOQualifier.qualifierWithQualifierFormat("(deleted=0) or (deleted=nil)", null);
		qualifierArray.addObject(notDeletedQual);
		if (searchText != null) {
			// The wrapped text feeds exact and case-insensitive like tests on both subject and
			// questionText. These four are ORed together, so a match on any one keeps the ticket.
			String asteriskedSearchText = MDSUtils.wrapWithAsterisks(searchText);
			NSMutableArray qualArray = new NSMutableArray();
			NSMutableArray args = new NSMutableArray();
			args.addObject("subject");
			args.addObject(asteriskedSearchText);
			EOQualifier subjectEqualsQual = EOQualifier.qualifierWithQualifierFormat("%@ = %@", args);
			qualArray.addObject(subjectEqualsQual);
			EOQualifier subjectLikeQual = EOQualifier.qualifierWithQualifierFormat("%@ caseInsensitiveLike %@", args);
			qualArray.addObject(subjectLikeQual);
			// The subject qualifiers are already built, so the args list can be cleared and reused for
			// questionText.
			args.removeAllObjects();
			args.addObject("questionText");
			args.addObject(asteriskedSearchText);
			EOQualifier questionTextEqualsQual = EOQualifier.qualifierWithQualifierFormat("%@ = %@", args);
			qualArray.addObject(questionTextEqualsQual);
			EOQualifier questionTextLikeQual = EOQualifier.qualifierWithQualifierFormat("%@ caseInsensitiveLike %@", args);
			qualArray.addObject(questionTextLikeQual);
			EOOrQualifier orQual = new EOOrQualifier(qualArray);
			qualifierArray.addObject(orQual);
		}
		if (aProblemType != null) {
			// Also matches tickets filed under any child of the chosen problem type.
			qualifierArray.addObject(aProblemType.orQualifierForProblemTypeAndChildren("problemtype"));
		}
		EOAndQualifier fetchQualifier = new EOAndQualifier(qualifierArray);
		// No sort orderings are given, so this code leaves the result order unspecified.
		EOFetchSpecification ticketFetchSpec = new EOFetchSpecification("JobTicket", fetchQualifier, null, false, false, null);
		NSArray fetchResults = ec().objectsWithFetchSpecification(ticketFetchSpec);
		ticketDG.setObjectArray(fetchResults);
		// The technician's ticketRowPref must be non-null, or intValue() throws.
		ticketDG.setNumberOfObjectsPerBatch(currentTech().ticketRowPref().intValue());
		return null;
	}

}
