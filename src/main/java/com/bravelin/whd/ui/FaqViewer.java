package com.bravelin.whd.ui;

import com.bravelin.util.CookieListHandler;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.FAQ;
import com.bravelin.whd.FAQAttachment;
import com.bravelin.whd.Model;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.bravelin.whd.util.FaqFilterUtils;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.eof.ERXFetchSpecification;
import er.extensions.eof.ERXQ;
import er.extensions.qualifiers.ERXAndQualifier;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * FaqViewer: Component that lets the user search and browse FAQs.
 */
public class FaqViewer extends ListComponent {
	private static Logger _logger = LoggerUtils.getLogger(FaqViewer.class);

	// ================================================================
	// TRANSIENT ATTRIBUTES
	// ================================================================
	public ProblemType aProblemType;

	public FAQ aFAQ;

	public FAQAttachment aFAQAttachment;

	public String searchText;

	public Model aModel;

	public Model selectedModel;

	public Integer faqNumber;

	public ERXFetchSpecification<EOEnterpriseObject> faqFetchSpec;

	public int colspan;

	/**
	 * Public constructor
	 * 
	 * @param context
	 *            a context
	 */
	public FaqViewer(WOContext context) {
		super(context);

		// set up row color generator
		rowColorGenerator.setNumberOfRowsBetweenColorChanges(3);
		// Shading changes every three rows, starting shaded. filterFAQs resets the start after
		// each search.
		rowColorGenerator.setStartRowShaded(true);
	}

	// ================================================================
	// RESPONSE CYCLE METHODS
	// ================================================================
	/**
	 * @see com.brimemex.appserver.WOComponent#appendToResponse(com.brimemex.appserver.WOResponse,
	 *      com.brimemex.appserver.WOContext)
	 */
	@Override
	public void appendToResponse(WOResponse response, WOContext context) {
		// Dropping the cached dictionary each render picks up a language change made in the
		// session.
		_translationDict = null; // clear cache
		colspan = 3 + (aPreference.showReferenceableUrlIconsBoolean() ? 1 : 0); // yes = 4, no = 3
		// After the page renders, RSS and Atom links are inserted after the first <head>, matched
		// case-insensitively. If the page has no <head>, nothing is added.
		super.appendToResponse(response, context);
		
		// update response to add RSS discovery link(s)
		response.setContent(response.contentString().replaceFirst("(?i)<head>", "<head>\n" + _feedLinkString()));
	}

	private CookieListHandler _cookieListHandler;

	/**
	 * Goes to cookies to get the cookie list handler
	 * 
	 * @return the cookie list handler
	 */
	public CookieListHandler cookieListHandler() {
		// Created on first use from the current request's "faqRatings" cookie and kept for the
		// component's lifetime.
		if (_cookieListHandler == null) {
			_cookieListHandler = new CookieListHandler("faqRatings", context().request());
		}
		return _cookieListHandler;
	}

	private NSDictionary _translationDict;

	/**
	 * Pulls the dictionary from session at render time
	 * 
	 * @return a translation dictionary
	 */
	@Override
	public NSDictionary translationDict() {
		if (_translationDict == null) {
			_translationDict = ((Session) session()).translationDict();
		}
		return _translationDict;
	}

	// ================================================================
	// ERXComponent OVERRIDE METHODS
	// ================================================================
	@Override
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	// ================================================================
	// ACCESSORS
	// ================================================================
	/**
	 * The client bound by the parent component.
	 * 
	 * @return the client
	 */
	public Client aClient() {
		return (Client) valueForBinding("aClient");
	}

	// ================================================================
	// ACTION METHODS
	// ================================================================
	public WOComponent filterFAQs() {

		// get basic qualifiers
		qualifierArray = FaqFilterUtils.basicQualifiersForClientSearch(((Session) session()).subscriber());

		// apply faqNumber filter
		if (faqNumber != null) {
			// Each filter is optional, and all present filters are ANDed. Only null skips a
			// filter, so an empty search string still adds a qualifier.
			qualifierArray.addObject(ERXQ.equals("faqId", faqNumber));
		}

		// apply searchText filter
		if (searchText != null) {
			// A FAQ matches when its question or its answer contains any of the search terms.
			EOQualifier searchTextQualifier = ERXQ.or(ERXQ.containsAny("question", searchText), ERXQ.containsAny(
					"answer", searchText));
			qualifierArray.addObject(searchTextQualifier);
		}

		// apply selectedModel filter
		if (selectedModel != null) {
			qualifierArray.addObject(ERXQ.equals("models", selectedModel));
		}

		// get the qualifier
		ERXAndQualifier fetchQualifier = new ERXAndQualifier(qualifierArray);

		// set up and perform fetch
		faqFetchSpec = new ERXFetchSpecification<EOEnterpriseObject>("FAQ", fetchQualifier, null, false, false, null);

		// Refetched FAQs overwrite values already cached in the editing context.
		faqFetchSpec.setRefreshesRefetchedObjects(true);

		// add order
		EOSortOrdering faqOrder = EOSortOrdering.sortOrderingWithKey("faqId", EOSortOrdering.CompareDescending);
		NSArray<EOSortOrdering> orderings = new NSArray<EOSortOrdering>(faqOrder);
		faqFetchSpec.setSortOrderings(orderings);

		// set fetch limit (if any)
		Number fetchLimit = ((Session) session()).aPreference().maxFetchResults();
		// With no preference value, the fetch has no limit.
		if (fetchLimit != null)
			faqFetchSpec.setFetchLimit(fetchLimit.intValue());

		NSArray fetchResults = ec().objectsWithFetchSpecification(faqFetchSpec);

		// filter using local display groups
		WODisplayGroup faqs = new WODisplayGroup();
		// Zero per batch keeps every fetched FAQ in one batch, so nothing is dropped before the
		// in-memory filters.
		faqs.setNumberOfObjectsPerBatch(0);

		// Filter for client and subscriber restrictions
		faqs.setObjectArray(FaqFilterUtils.faqsFilteredForUserAndSubscriber(fetchResults, 
				aClient(), ((Session)session()).subscriber()));

		faqs.qualifyDisplayGroup();

		// The problem type filter runs in memory after the fetch limit, so fewer rows than the
		// limit may remain. It matches the type and its children.
		if (aProblemType != null) {
			WODisplayGroup problemTypeResults = new WODisplayGroup();
			problemTypeResults.setObjectArray(faqs.displayedObjects());
			problemTypeResults.setQualifier(aProblemType.orQualifierForProblemTypeAndChildren("problemtype"));
			problemTypeResults.updateDisplayedObjects();

			faqs.setObjectArray(problemTypeResults.displayedObjects());
		}
		// publish result to viewer dg
		listDG.setObjectArray(faqs.displayedObjects());
		// Results are shown ten per page.
		listDG.setNumberOfObjectsPerBatch(10);

		// This line forces reset of row colors - needed to prevent bad "first row is not shaded" behavior on second page
		rowColorGenerator.setStartRowShaded(true);

		return null;
	}

	public WOComponent clearSearchParameters() {
		faqNumber = null;
		searchText = null;
		selectedModel = null;
		aProblemType = null;
		// Clearing empties the list instead of rerunning the search.
		listDG.setObjectArray(NSArray.EmptyArray); // reset display group
		return null;
	}

	// ****************************************************************
	// showModelPopup()
	// ****************************************************************
	private Integer _modelCount = null;

	/**
	 * The fetch runs until some FAQ with models is found. Only then is _modelCount set to 1, so a
	 * false result repeats the fetch on every call.
	 */
	public boolean showModelPopup() {
		boolean showModelPopup = false;

		// get count
		if (_modelCount == null) {

			// set up and perform fetch
			NSMutableDictionary faqBindings = new NSMutableDictionary(bindings());
			// "PublicApprovedFAQs" needs a "today" binding, added here on a copy of this
			// component's bindings.
			faqBindings.setObjectForKey(new NSTimestamp(), "today"); // bind "today" to the current time

			NSArray publicApprovedFaqs = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), "FAQ",
					"PublicApprovedFAQs", faqBindings);

			// note this is efficient because it breaks from iteration early
			// do this instead of something fancy so we don't have to work out permissions
			Enumeration enumerator = publicApprovedFaqs.objectEnumerator();
			FAQ aFaq;
			while (enumerator.hasMoreElements()) {
				aFaq = (FAQ) enumerator.nextElement();
				if (aFaq.models() != null && aFaq.models().count() > 0) {
					_modelCount = new Integer(1);
					showModelPopup = true;
					break;
				}
			}
		} else {
			showModelPopup = true;
		}
		return showModelPopup;
	}

	/**
	 * Produces two link tags, RSS and Atom, and both are titled "RSS".
	 */
	private String _feedLinkString() {
		return new StringBuilder().append("<link rel=\"alternate\" type=\"application/rss+xml\" title=\"RSS\" href=\"").append(_feedUrl("rss")).append("\" />").append(
				"\n<link rel=\"alternate\" type=\"application/atom+xml\" title=\"RSS\" href=\"").append(_feedUrl("atom")).append("\" />").toString();                                             
	}

	private String _feedUrl(String type) {
		// A null type gives "atom". For "rss" the action path is "FaqActions/rss?type=rss&id="
		// followed by the subscriber id.
		String href = MDSUtils.directActionURLForActionNamed("feed:" + aPreference.httpProtocolStringForNonLoginPage(), aPreference.hostAddressAndPortForLinks(),
				aPreference.appUrl(), "FaqActions/rss?type=" + (type == null ? "atom" : type) + "&id=" + aPreference.subscriberId(), null);

		return href;
	}

	// ****************************************************************
	// toggleAnswerVisibility()
	// ****************************************************************
	public WOComponent toggleAnswerVisibility() {
		aFAQ.answerVisible = !aFAQ.answerVisible;
		return null; // do nothing
	}

	public String toggleActionTitle() {
		// Uses the "btn." keys, whereas FaqPopupPage uses "faq.msg." keys for the same toggle.
		return (aFAQ.answerVisible ? (String) ((Session) session()).translationDict().valueForKey("btn.hideAnswer")
				: (String) ((Session) session()).translationDict().valueForKey("btn.showAnswer"));
	}
}
