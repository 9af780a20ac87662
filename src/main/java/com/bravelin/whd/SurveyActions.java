/*
 * Opens the survey popup page from a link, either for a ticket (`surveyAction`) or for an existing
 * survey response (`replyAction`). Each action reads the subscriber id from the "id" form value to
 * find that subscriber's preference and stores the preference on the session. It then decodes the
 * "action" form value into an `ActionKey` using the preference's license name, and looks up the
 * record whose id is `actionKey.action()`. Any failure along that path is logged, and the page is
 * still built, with a null ticket or response. Both actions pass along the editing context and the
 * `isTechView` flag, which comes from the "techView" form value.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.license.ActionKey;
import com.bravelin.util.license.InvalidKeyException;
import com.bravelin.whd.ui.SurveyPopupPage;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WODirectAction;
import com.brimemex.appserver.WORequest;
import com.brimemex.eoaccess.EOObjectNotAvailableException;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;

import org.apache.log4j.Logger;

/**
 * Direct action class. 
 *
 */
public class SurveyActions extends WODirectAction {
	protected static Logger _logger = LoggerUtils.getLogger(SurveyActions.class);

	public SurveyActions(WORequest aRequest) {
		super(aRequest);
	}

	public boolean isTechView() {
		// True only when "techView" equals "y", ignoring case; a missing value gives false.
		boolean isTechView = false;
		
		String isTechViewStr = (String) request().formValueForKey("techView");
		
		if ("y".equalsIgnoreCase(isTechViewStr)) {
			isTechView = true;
		}
		
		return isTechView;
	}

	/**
	 * Open the survey pop up for the ticket given.
	 */
	public WOActionResults surveyAction()
	{
		JobTicket ticket = null;
		// The session's default editing context is used both for the fetches and by the page, so
		// the objects it receives belong to the context it works in.
		EOEditingContext ec = session().defaultEditingContext();
		try
		{
			Preference aPreference = _preferenceFromRequest(ec, request());
			((Session) session()).setAPreference(aPreference);
			
			ActionKey actionKey = _actionKeyFromRequest(aPreference.whdLicenseName(), request());
			_logger.debug("SurveyActions.surveyAction(): Survey requested for ticket "
					+ actionKey.action());
			// The decoded action value is the numeric ticket id.
			ticket = _ticketForTicketId(ec, actionKey.action());
		}
		catch (Exception e)
		{
			// This broad catch covers a missing parameter, a non-numeric subscriber id, an
			// `InvalidKeyException` from decoding and a failed subscriber lookup. In each case the
			// page gets a null ticket.
			ticket = null;
			_logger.error("Unable to obtain ticket from request:" + e, e);
		}
		SurveyPopupPage nextPage = (SurveyPopupPage) pageWithName("SurveyPopupPage");
		nextPage.initIsTechView(new Boolean(isTechView()));
		nextPage.initEc(ec);
		nextPage.initTicket(ticket);

		return nextPage;
	}

	/**
	 * Open the survey pop up for the survey response.
	 */
	public WOActionResults replyAction()
	{
		SurveyResponse surveyResponse = null;
		EOEditingContext ec = session().defaultEditingContext();
		try
		{
			Preference aPreference = _preferenceFromRequest(ec, request());
			((Session) session()).setAPreference(aPreference);
			
			ActionKey actionKey = _actionKeyFromRequest(aPreference.whdLicenseName(), request());
			// Here the decoded action value is the survey response's primary id rather than a
			// ticket id.
			surveyResponse = _surveyResponseForSurveyResponseId(ec, actionKey.action());
			_logger.debug("action: " + actionKey.action());
		}
		catch (Exception e)
		{
			surveyResponse = null;
			_logger.error("Unable to obtain survey response from request:", e);
		}
		SurveyPopupPage nextPage = (SurveyPopupPage) pageWithName("SurveyPopupPage");
		nextPage.initIsTechView(new Boolean(isTechView()));
		nextPage.initEc(ec);
		nextPage.initSurveyResponse(surveyResponse);
		
		return nextPage;
	}

	//--------------------------------------------------------------------------
	private JobTicket _ticketForTicketId(EOEditingContext ec, int ticketId)
			throws EOObjectNotAvailableException
	{
		JobTicket ticket = null;
		try
		{
			// Both lookup exceptions are caught and logged, so no match or a duplicate match
			// returns null instead of propagating.
			ticket = (JobTicket) EOUtilities.objectMatchingKeyAndValue(ec,
					"JobTicket", "jobTicketId",
					new Integer(ticketId));
		}
		catch (EOUtilities.MoreThanOneException e)
		{
			_logger.error("INTERNAL ERROR: More than one ticket found for ticket ID "
					+ ticketId + ": " + e, e);
		}
		catch (EOObjectNotAvailableException e)
		{
			_logger.error("INTERNAL ERROR: Could not find ticket for ticket ID "
					+ ticketId + ": " + e, e);
		}

		return ticket;
	}
	
	//--------------------------------------------------------------------------
	private SurveyResponse _surveyResponseForSurveyResponseId(EOEditingContext ec,
			int surveyResponseId)
			throws EOObjectNotAvailableException
	{
		SurveyResponse surveyResponse = null;
		try
		{
			// Same pattern as the ticket lookup, matching on the "id" key of "SurveyResponse".
			surveyResponse = (SurveyResponse) EOUtilities.objectMatchingKeyAndValue(ec,
					"SurveyResponse", "id",
					new Integer(surveyResponseId));
		}
		catch (EOUtilities.MoreThanOneException e)
		{
			_logger.error("INTERNAL ERROR: More than one survey response found for ID "
					+ surveyResponseId + ": ", e);
		}
		catch (EOObjectNotAvailableException e)
		{
			_logger.error("INTERNAL ERROR: Could not find survey response for ID "
					+ surveyResponseId + ": ", e);
		}

		return surveyResponse;
	}

	/**
	 * Parses Preference object from the given request.
	 */
	//--------------------------------------------------------------------------
	private Preference _preferenceFromRequest(EOEditingContext ec, WORequest request)
	{
		String subscriberIdStr = (String) request.formValueForKey("id");
		if (subscriberIdStr == null)
		{
			throw new RuntimeException(
					"Malformed URL; no 'id' parameter provided.");
		}
		
		// A non-numeric id makes the `Integer` constructor throw `NumberFormatException`, and no
		// matching subscriber makes the lookup throw. Callers catch both.
		Subscriber subscriber = (Subscriber) EOUtilities.objectMatchingKeyAndValue(ec,
				"Subscriber", "id", new Integer(subscriberIdStr));
		
		return subscriber.preference();
	}

	/**
	 * Parses the ActionKey object from the given request.
	 */
	//--------------------------------------------------------------------------
	private ActionKey _actionKeyFromRequest(String licenseName, WORequest request)
			throws InvalidKeyException
	{
		String licenseKey = (String) request.formValueForKey("action");
		
		// fall back to the parameter as parsed from an HTML-escaped "&amp;action=" query
		if (licenseKey == null) {
			// Some links arrive with "&" escaped as "&amp;", which leaves the parameter name as
			// "amp;action".
			licenseKey  = (String) request.formValueForKey("amp;action");
		}
		
		if (licenseKey == null)
		{
			throw new RuntimeException("Malformed URL; no 'action' parameter provided.");
		}

		_logger.debug("Getting action key for data: "
				+ request().formValueForKey("action")
				+" (" + licenseName + ")");
		// The key is decoded against the subscriber's license name, and the constructor is
		// declared to throw `InvalidKeyException`, which this method passes on to its caller.
		ActionKey actionKey = new ActionKey(licenseKey, licenseName);

		return actionKey;
	}

}
