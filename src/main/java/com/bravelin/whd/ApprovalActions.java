/*
 * Two direct actions record a client's approve or deny vote from a link. Each takes the "action"
 * form value and decodes it into an action key against a license name. That name comes from the
 * "host" header, or from the subscriber's preferences when an "id" form value is given, and that
 * id must then match the subscriber inside the key. The key's entity id selects a
 * TicketApprovalStepClientVote in this action's own editing context. A vote already set is left
 * unchanged and flagged as a re-vote; otherwise the vote is set and handed, with that context, to
 * ApprovalResponsePage.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TicketApprovalHandler;
import com.bravelin.util.TicketHistoryCreator;
import com.bravelin.util.TypeEntitySubscriberActionKey;
import com.bravelin.util.license.InvalidKeyException;
import com.bravelin.whd.ui.ApprovalResponsePage;
import com.bravelin.whd.ui.DownloadErrorPage;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WODirectAction;
import com.brimemex.appserver.WORequest;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

public class ApprovalActions extends WODirectAction {
	private static Logger _logger = LoggerUtils.getLogger(ApprovalActions.class);

	/** holds the ticket approval handler */
	private TicketApprovalHandler _ticketApprovalHandler;
	/** holds the ticket history creator */
	private TicketHistoryCreator _ticketHistoryCreator;
	/** holds the previous values dictionary for the ticket */
	private NSMutableDictionary _prevValuesDict;

	public TicketApprovalStepClientVote aVote;

	/**
	 * Each action instance gets its own editing context, separate from the session's default one.
	 * The vote is fetched and changed only here, and this same context is passed to the response
	 * page, so the unsaved change travels with it.
	 */
	public EOEditingContext ec = MDSEditingContext.newEditingContext("ApprovalActions.approvalEc");

	public boolean voteConfirmed;

	public ApprovalActions(WORequest aRequest) {
		super(aRequest);
	}


	public WOActionResults defaultAction() {
		return null;
	}


	public WOActionResults yesVoteAction() {
		WOActionResults page = null;

		// Touching session() up front makes sure a session exists; its default editing context is
		// used for the subscriber lookup below.
		session();

        try {
			String licenseName = request().headerForKey("host");
			_logger.debug("Host from request header = " + licenseName);

			String subscriberIdStr = (String)request().formValueForKey("id");
			// Without "id" the license name stays the raw host header value. With "id" the
			// subscriber's license name replaces it, so the key decodes against that subscriber's
			// license instead.
			if (subscriberIdStr != null )    {
				// A non-numeric id throws NumberFormatException here; the generic catch turns it
				// into an error page.
				Subscriber subscriber = (Subscriber)EOUtilities.objectMatchingKeyAndValue(session().defaultEditingContext(), "Subscriber", "id", new Integer(subscriberIdStr));
				licenseName = subscriber.preference().whdLicenseName();
				_logger.debug("Host overwritten by id parameter: " + licenseName);
				}

			_logger.debug("Getting action key for data: " + request().formValueForKey("action")+ " (" + licenseName + ") subscriber: " + subscriberIdStr);
			TypeEntitySubscriberActionKey actionKey = new TypeEntitySubscriberActionKey(0, (String)request().formValueForKey("action"), licenseName);

			int pk = actionKey.entityId();
			int typeId = actionKey.typeId();
			int akSubscriberId = actionKey.subscriberId();
			_logger.debug("Action Key: entityId = " + pk + ", typeId = " + typeId + ", subscriberId = " + akSubscriberId);
			
			// If we have a subscriber ID then we need to verify that it is the same subscriber ID that is encoded in the action
			if ((subscriberIdStr != null) && (new Integer(subscriberIdStr).intValue() != akSubscriberId)) 
				throw new RuntimeException("Error: subscriber ID in action doesn't match id value.");
			
			aVote = (TicketApprovalStepClientVote)EOUtilities.objectWithPrimaryKeyValue(ec, "TicketApprovalStepClientVote", new Integer(pk));

			page = pageWithName("ApprovalResponsePage");
			// A non-null vote means this step was already answered. The stored vote is not
			// touched, and the page is initialised with the existing vote and shown with
			// reVoteError set.
			if (aVote.vote() != null) {
				_logger.info("Attempt to re-vote");
				((ApprovalResponsePage)page).init(aVote, ec);
				((ApprovalResponsePage)page).reVoteError = true;
				}
			else {
				aVote.setVote(Integer.valueOf(1)); // a '1' means approved here
				((ApprovalResponsePage)page).init(aVote, ec);
				((ApprovalResponsePage)page).hasError = false;
				}
			}
        catch (InvalidKeyException ike) {
			_logger.error("Attempt by " + MDSUtils.senderOfRequest(request()) + " to retrieve ticket attachment using invalid action key." + ike);
			// If the failure happened after the response page was created, that same page is
			// reused; otherwise a fresh one is made, so the user always gets ApprovalResponsePage
			// with hasError set.
			if (page == null) page = pageWithName("ApprovalResponsePage");
            ((ApprovalResponsePage)page).hasError = true;
		}
		catch (Exception e) {
			e.printStackTrace();
			_logger.error("Exception in yesVote: "+e);
			if (page == null) page = pageWithName("ApprovalResponsePage");
			((ApprovalResponsePage)page).hasError = true;
			}
		return page;
		}

	public WOActionResults noVoteAction() {
		WOActionResults page = null;

		session();

        try {
			String licenseName = request().headerForKey("host");
			_logger.debug("Host from request header = " + licenseName);

			String subscriberIdStr = (String)request().formValueForKey("id");
			if (subscriberIdStr != null )    {
				Subscriber subscriber = (Subscriber)EOUtilities.objectMatchingKeyAndValue(session().defaultEditingContext(), "Subscriber", "id", new Integer(subscriberIdStr));
				licenseName = subscriber.preference().whdLicenseName();
				_logger.debug("Host overwritten by id parameter: " + licenseName);
				}

			_logger.debug("Getting action key for data: " + request().formValueForKey("action")+ " (" + licenseName + ") subscriber: " + subscriberIdStr);
			TypeEntitySubscriberActionKey actionKey = new TypeEntitySubscriberActionKey(0, (String)request().formValueForKey("action"), licenseName);

			int pk = actionKey.entityId();
			int typeId = actionKey.typeId();
			int akSubscriberId = actionKey.subscriberId();
			_logger.debug("Action Key: entityId = " + pk + ", typeId = " + typeId + ", subscriberId = " + akSubscriberId);
			
			// If we have a subscriber ID then we need to verify that it is the same subscriber ID that is encoded in the action
			if ((subscriberIdStr != null) && (new Integer(subscriberIdStr).intValue() != akSubscriberId)) 
				throw new RuntimeException("Error: subscriber ID in action doesn't match id value.");
			
			aVote = (TicketApprovalStepClientVote)EOUtilities.objectWithPrimaryKeyValue(ec, "TicketApprovalStepClientVote", new Integer(pk));

			page = pageWithName("ApprovalResponsePage");
			if (aVote.vote() != null) {
				_logger.info("Attempt to re-vote");
				((ApprovalResponsePage)page).init(aVote, ec);
				((ApprovalResponsePage)page).reVoteError = true;
				}
			else {
				aVote.setVote(Integer.valueOf(0)); // '0' means denied
				((ApprovalResponsePage)page).init(aVote, ec);
				((ApprovalResponsePage)page).hasError = false;
				}
			}
        catch (InvalidKeyException ike) {
			_logger.error("Attempt by " + MDSUtils.senderOfRequest(request()) + " to retrieve ticket attachment using invalid action key." + ike);
            // Unlike yesVoteAction, every failure here clears page, so the DownloadErrorPage built
            // below replaces any half-initialised response page.
            page = null;
		}
		catch (Exception e) {
			e.printStackTrace();
			_logger.error("Exception in yesVote: "+e);
			page = null;
			}

		// page is null only when one of the catches ran, because the try block always assigns it
		// from pageWithName before returning normally.
		if (page == null) {
			DownloadErrorPage errorPage;
	        errorPage = (DownloadErrorPage)pageWithName("DownloadErrorPage");
	        errorPage.headingMessage = "Invalid FAQ link";
			errorPage.errorMessage = "We're sorry, this FAQ link is invalid.";
			page = errorPage;
			}
		return page;
		}


}
