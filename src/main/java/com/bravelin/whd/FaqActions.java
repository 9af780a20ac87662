/*
 * Serves public FAQ content through direct actions: a list page, a single FAQ popup, and an Atom
 * or RSS feed. Each action opens its own editing context and resolves the subscriber from the "id"
 * form value, which falls back to 1 when not hosted. Failures become a DownloadErrorPage with a
 * heading and message rather than propagating. Both viewAction and rssAction rely on
 * _publicApprovedFaqs, which fetches the subscriber's approved, live, non-private FAQs newest
 * first. viewAction also uses that list to decide whether a faqId link must pass through login,
 * handing the session a FaqAuthenticationCallback that shows the FAQ afterwards.
 */
package com.bravelin.whd;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TypeEntitySubscriberActionKey;
import com.bravelin.util.license.InvalidKeyException;
import com.bravelin.whd.ui.DownloadErrorPage;
import com.bravelin.whd.ui.FaqDirectActionView;
import com.bravelin.whd.ui.FaqPopupPage;
import com.bravelin.whd.util.FaqFilterUtils;
import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndContentImpl;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.feed.synd.SyndFeedImpl;
import com.sun.syndication.io.SyndFeedOutput;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOApplication;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODirectAction;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSNumberFormatter;
import com.brimemex.foundation.NSTimestamp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class FaqActions extends WODirectAction {
	private static Logger _logger = LoggerUtils.getLogger(FaqActions.class);

	public FaqActions(WORequest aRequest) {
		super(aRequest);
	}

	/**
	 * Delegates to viewAllAction, so a request with no action name gets the same FAQ list page.
	 */
	public WOActionResults defaultAction() {
		return viewAllAction();
	}
	
	public WOActionResults viewAllAction() {
		WOActionResults results = null;
		EOEditingContext ec = MDSEditingContext.newEditingContext("FaqActions.viewAllEc");
		String errorMessage = null;
		try {
	   	// Throws IllegalArgumentException when the id is unknown, or missing in hosted mode; the
	   	// catch below turns that into the error page.
	   	Subscriber subscriber = _subscriberFromRequest(ec,request());
  		FaqDirectActionView faqViewer = (FaqDirectActionView)pageWithName("FaqDirectActionView");
  		// The viewer is configured from the subscriber's preference, so the list reflects that
  		// account's settings.
  		faqViewer.init(subscriber.preference());
  		results = faqViewer;
		} catch (Exception e) {
	  	errorMessage = "Error while generating FAQ page: "
	  								+ MDSUtils.beautifiedMessageForThrowable(e);
	  	_logger.error(errorMessage, e);
			DownloadErrorPage nextPage = (DownloadErrorPage)pageWithName("DownloadErrorPage");
			nextPage.headingMessage = "Unable to generate FAQ page";
			nextPage.errorMessage = errorMessage;
			results = nextPage;
		}
		return results;
	}
	
	

		/**
		 * Resolves an FAQ either from a numeric faqId or from an encoded action key tied to a
		 * subscriber, then shows it directly or routes it through login. InvalidKeyException and
		 * every other exception set page to null, which falls through to the single invalid-link
		 * error page at the end.
		 */
		public WOActionResults viewAction() {
			WOActionResults page = null;
			EOEditingContext ec = MDSEditingContext.newEditingContext("FaqActions.viewEc");
			try {
				int pk;
				boolean directFaqId = false;
				// A non-empty faqId takes precedence and skips the action-key path entirely;
				// directFaqId later forces the public-visibility check.
				String pkStr = (String)request().formValueForKey("faqId");
				if (!MDSUtils.isEmptyOrNullString(pkStr)) {
					directFaqId = true;
					try {
						pk = Integer.valueOf(pkStr);
					} catch (NumberFormatException e) {
						// A non-numeric faqId is rethrown as a RuntimeException, so it ends in the
						// invalid-link page.
						throw new RuntimeException("Error: Invalid faqId '" + pkStr + "'");
					}
				} else {
					String subscriberIdStr = (String)request().formValueForKey("id");
					if (subscriberIdStr == null) {
						// Without an id, subscriber 1 is assumed, matching the standalone default
						// in _subscriberFromRequest.
						subscriberIdStr = "1";
					}
					Subscriber subscriber = (Subscriber)EOUtilities
	           .objectMatchingKeyAndValue(session().defaultEditingContext(), "Subscriber", "id", new Integer(subscriberIdStr));
			    // The license name is passed with the action string to
			    // TypeEntitySubscriberActionKey, which yields entity, type and subscriber ids.
			    String licenseName = subscriber.preference().whdLicenseName();
					String action = (String)request().formValueForKey("action");
					if (MDSUtils.isEmptyOrNullString(action)) {
						throw new RuntimeException("Error: No faqId provided.");
					}
					_logger.debug("Getting action key for data: " + request().formValueForKey("action") + " (" + licenseName + ") subscriber: " + subscriberIdStr);
					TypeEntitySubscriberActionKey actionKey = new TypeEntitySubscriberActionKey(
							0, (String)request().formValueForKey("action"), licenseName);
					// The key's entity id is used as the FAQ primary key; the type id is only
					// logged.
					pk = actionKey.entityId();
					int typeId = actionKey.typeId();
					int subscriberId = actionKey.subscriberId();
					_logger.debug("Action Key: entityId = " + pk + ", typeId = " + typeId + ", subscriberId = " + subscriberId);
					// The subscriber encoded in the key must equal the id value. For example, id=5
					// with a key for subscriber 7 throws and yields the invalid-link page.
					if (subscriberIdStr != null && new Integer(subscriberIdStr).intValue() != subscriberId) {
						throw new RuntimeException("Error: subscriber ID in action doesn't match id value.");
					}
				}
				// The popup page is built before the access decision, so the login callback can
				// reuse the same instance.
				FAQ faq = (FAQ)EOUtilities.objectWithPrimaryKeyValue(ec, "FAQ", new Integer(pk));
	  		FaqPopupPage faqPage = new FaqPopupPage(context(), faq, LocalizationUtils.translationDictForRequest(request()));
				Subscriber subscriber = faq.subscriber();
	  		// Login is required when the FAQ's subscriber demands authentication for external
	  		// links, or when a faqId link targets an FAQ outside the public approved list.
	  		// Action-key links skip the second test.
	  		if (subscriber.preference().authenticateExternalLinksBoolean()
	  				|| (directFaqId && !_publicApprovedFaqs(ec, subscriber, request()).containsObject(faq))) {
					((Session)session()).setAuthenticationCallback( new FaqAuthenticationCallback(faq, faqPage, context()));
					page = pageWithName("Main");
				} else {
					page = faqPage;
				}
			} catch (InvalidKeyException ike) {
				_logger.error("Attempt by " + MDSUtils.senderOfRequest(request())
						+ " to retrieve ticket attachment using invalid action key.", ike);
				page = null;
			} catch (Exception e) {
				_logger.error("Exception in downloadAction: " + e, e);
				page = null;
			}
			if (page == null) {
				DownloadErrorPage nextPage = (DownloadErrorPage)pageWithName("DownloadErrorPage");
				nextPage.headingMessage = "Invalid FAQ link";
				nextPage.errorMessage = "We're sorry, this FAQ link is invalid.";
				page = nextPage;
			}
			return page;
		}

	/**
	 * Carries the FAQ, its prepared popup page and the request context across the login step.
	 * loginMessage supplies the prompt text.
	 */
	public static class FaqAuthenticationCallback implements AuthenticationCallbackProvider {
		private FAQ faq;
		private FaqPopupPage faqPage;
		private WOContext context;

		public FaqAuthenticationCallback(FAQ faq, FaqPopupPage faqPage, WOContext context) {
			this.faq = faq;
			this.faqPage = faqPage;
			this.context = context;
		}

		public String loginMessage() {
			return "Please log in to view this FAQ.";
		}

		public WOComponent pageForAuthenticatedUser(HelpdeskUser user) {
			WOComponent nextPage;
			// Visibility is checked again for the logged-in user. On refusal, the error page is
			// created through the application with the stored context, because this static class
			// is not a component.
			if (FaqFilterUtils.isFaqVisibleToUser(faq, user)) {
				nextPage = faqPage;
			} else {
				DownloadErrorPage errorPage = (DownloadErrorPage)WOApplication.application()
					.pageWithName("DownloadErrorPage", context);
				errorPage.headingMessage = "Unauthorized Request";
				errorPage.errorMessage = "We're sorry, you are not authorized to view this FAQ.";
				nextPage = errorPage;
			}
			return nextPage;
		}
	}

	/**
	 * Writes the public approved FAQs as XML. A type of "atom", or no type, gives Atom 0.3; any
	 * other value gives RSS 0.94.
	 */
	public WOActionResults rssAction() {
		WOActionResults results = null;
		EOEditingContext ec = MDSEditingContext.newEditingContext("FaqActions.rssEc");
		String errorMessage = null;
		try {
	  	SyndFeed feed = _faqFeed(ec);
	  	String type = request().stringFormValueForKey("type");
			if (type == null) {
				type = "atom";
			}
			feed.setFeedType("atom".equals(type) ? "atom_0.3" : "rss_0.94");
			SyndFeedOutput out = new SyndFeedOutput();
			String feedStr = out.outputString(feed);
	    WOResponse response = new WOResponse();
	    // WOResponse.setHeader takes the value first and the header name second.
	    response.setHeader("application/xml; charset=UTF-8", "content-type");
	    response.disableClientCaching();
	    response.removeHeadersForKey("cache-control");
	    response.removeHeadersForKey("pragma");
	    response.setHeader("private", "cache-control");
	    response.setContent(feedStr);
	    results = response;
		} catch (Exception e) {
	  	errorMessage = "Error while generating FAQ RSS feed: "
	  								+ MDSUtils.beautifiedMessageForThrowable(e);
	  	_logger.error(errorMessage, e);
			DownloadErrorPage nextPage = (DownloadErrorPage)pageWithName("DownloadErrorPage");
			nextPage.headingMessage = "Unable to generate RSS feed";
			nextPage.errorMessage = errorMessage;
			results = nextPage;
		}
		return results;
	}
	
	@SuppressWarnings("unchecked")
	private SyndFeed _faqFeed(EOEditingContext ec) {
		Subscriber subscriber = _subscriberFromRequest(ec,request());
		Preference preference = subscriber.preference();
		SyndFeed feed = new SyndFeedImpl();
		feed.setTitle(preference.defaultPageTitle() + " FAQs");
		feed.setLink(preference.appUrl());
		feed.setDescription("Public FAQs from " + preference.defaultPageTitle());
		NSArray faqs = _publicApprovedFaqs(ec,subscriber,request());
		List entries = new ArrayList();
		for (Iterator i = faqs.iterator(); i.hasNext(); ) {
			FAQ aFaq = (FAQ)i.next();
			SyndEntry entry = new SyndEntryImpl();
			entry.setTitle(aFaq.question());
			entry.setLink(aFaq.bookmarkableLink());
			entry.setPublishedDate(aFaq.date());
			SyndContent description = new SyndContentImpl();
			description.setType("text/html");
			description.setValue(aFaq.faqFormattedAnswer());
			entry.setDescription(description);
			entries.add(entry);
		}
		feed.setEntries(entries);
		return feed;
	}
	
  /**
   * Reads id as an integer using the "#" pattern. A missing id is an error in hosted mode and
   * otherwise means subscriber 1. An unknown id raises IllegalArgumentException.
   */
  private Subscriber _subscriberFromRequest(EOEditingContext ec, WORequest request) {
    Number subscriberId = request.numericFormValueForKey(
        "id", new NSNumberFormatter("#"));
  	if (subscriberId == null) {
  		if (AppProperties.isHosted()) {
  			throw new IllegalArgumentException(
  					"ERROR: No 'id' parameter provide to specify the hosted account number.");
  		} else { // standalone mode, default subscriberId == 1
  			subscriberId = new Integer(1);
  		}
  	}
    Subscriber subscriber = (Subscriber)EOUtilities
           .objectMatchingKeyAndValue(ec, "Subscriber", "id", subscriberId);
    if (subscriber == null) {
      throw new IllegalArgumentException(
          "Unable to locate subscriber for id '" + subscriberId + "'.");
    }
    return subscriber;
  }

	@SuppressWarnings("unchecked")
	private NSArray _publicApprovedFaqs(
			EOEditingContext ec, Subscriber subscriber, WORequest request) throws IllegalArgumentException
  {
  	
     NSMutableArray andQuals = new NSMutableArray();
     andQuals.addObject(EOQualifier.qualifierWithQualifierFormat(
                             "subscriberId = %@", new NSArray(subscriber.id())));
     andQuals.addObject(EOQualifier.qualifierWithQualifierFormat(
             "(deleted = 0) or (deleted = nil)", null));
     andQuals.addObject(EOQualifier.qualifierWithQualifierFormat("approved = 1",null));
     // Compared against the time of the fetch with a strict ">", so an FAQ expiring exactly now is
     // excluded.
     andQuals.addObject(EOQualifier.qualifierWithQualifierFormat(
             "(expirationDate = nil) or (expirationDate > %@)",
             new NSArray(new NSTimestamp())));
     andQuals.addObject(EOQualifier.qualifierWithQualifierFormat(
             "(isPrivate = 0) or (isPrivate = nil)",null));
     
     andQuals.addObject(EOQualifier.qualifierWithQualifierFormat(
             "problemtype.showClient = 1",null));
     
     andQuals.addObject(EOQualifier.qualifierWithQualifierFormat(
		         "(specificLocations = 0) or (specificLocations = nil)",null));		         
     
     andQuals.addObject(EOQualifier.qualifierWithQualifierFormat(
    		 "(specificDepartments = 0) or (specificDepartments = nil)",null));
    		             
    		    
     
     EOSortOrdering sortOrdering = new EOSortOrdering("date",EOSortOrdering.CompareDescending);
     EOFetchSpecification fetchSpec =  new EOFetchSpecification("FAQ",new EOAndQualifier(andQuals),new NSArray(sortOrdering)); 
     // Refetched objects are refreshed, so FAQs already cached in the editing context reflect
     // current database values.
     fetchSpec.setRefreshesRefetchedObjects(true);
     return ec.objectsWithFetchSpecification(fetchSpec);
  }
}
