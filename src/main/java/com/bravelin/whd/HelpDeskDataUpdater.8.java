package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDataUpdater;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.WorkCalendar;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;
import java.util.Enumeration;
import org.apache.log4j.Logger;

/**
 * Data upgrade routines that bring stored records up to each released version.
 */
public class HelpDeskDataUpdater
	extends MDSDataUpdater
{
	protected static Logger _logger = LoggerUtils.getLogger(HelpDeskDataUpdater.class);

	private MDSProgressStatus status = new MDSProgressStatus();
	private EOEditingContext ec = null;

	/**
	 * Version: 7.1.0.8 </br>
	 * <ul>
	 * <li>Create Status Type for Resolved status</li>
	 * <li>Populate Resolved status with default auto-reply email</li>
	 * <li>Create TicketPermission for each subscriber's preferences</li>
	 * <li>Create AssetPermission for each subscriber's preferences</li>
	 * <li>For each ticket without a TicketStatusTime for the Open status,
	 * create one to hold the ticket's total work time</li>
	 * <li>Link ticket histories to client instead of NullTech</li>
	 * </ul>
	 */
	public void updateDataToVersion7_1_0_8()
	{
		_logger.info("Updating to version 7.1.0.8");
		// Non-hosted runs show a version-level status line. Hosted runs report per license in the
		// ticket loop.
		if (!AppProperties.isHosted())
		{
			status.setStatus("Updating to version 7.1.0.8");
		}

		// Handle subscriber preferences
		NSArray preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
		status.stopCount = preferences.count();
		Enumeration prefEnum = preferences.objectEnumerator();
		while (prefEnum.hasMoreElements())
		{
			Preference aPreference = (Preference) prefEnum.nextElement();

			// Create Resolved status type
			if (aPreference.statusTypeResolved() == null)
			{
				// Counts this subscriber's existing status types before the new one is inserted,
				// so the count excludes Resolved itself.
				NSArray existingStatusTypes = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "StatusType",
						"StatusTypes",
						new NSDictionary(aPreference.subscriberId(), "subscriberId"));
				StatusType resolvedStatus = new StatusType();
				ec.insertObject(resolvedStatus);
				resolvedStatus.setStatusTypeName("Resolved");
				resolvedStatus.setSubscriber(aPreference.subscriber());
				resolvedStatus.setSubscriberId(aPreference.subscriber().id());
				resolvedStatus.setDeleted(new Integer(0));
				resolvedStatus.setCountTime(new Integer(0));
				// Places Resolved after the subscriber's fetched status types. With 4 existing
				// types, Resolved gets display order 5.
				resolvedStatus.setDisplayOrder(new Integer(existingStatusTypes.count() + 1));
				aPreference.setStatusTypeResolved(resolvedStatus);
				aPreference.setEmailGreetingResolvedTicket("<first_name>, thank you for using the help desk. Your ticket (<ticket_id>) has been resolved.\n\nPlease confirm the resolution.\n");
			}

			// Create TicketPermission
			if (aPreference.ticketPermission() == null)
			{
				TicketPermission tp = new TicketPermission();
				ec.insertObject(tp);
				aPreference.addObjectToBothSidesOfRelationshipWithKey(tp, "ticketPermission");
			}
			// Create AssetPermission
			if (aPreference.assetPermission() == null)
			{
				AssetPermission ap = new AssetPermission();
				ec.insertObject(ap);
				aPreference.addObjectToBothSidesOfRelationshipWithKey(ap, "assetPermission");
			}
			// The new status type and permissions are saved before this preference's tickets are
			// fetched and processed.
			saveChangesIgnoringExceptions(ec);

			// Create TicketStatusTimes if needed
			NSArray tickets = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "JobTicket", "JobTickets",
					new NSDictionary(aPreference.subscriberId(), "subscriberId"));
			// Hosted runs name the license, since this loop covers every subscriber's preference.
			if (AppProperties.isHosted())
			{
				status.setStatus("Updating ticket open times for " + aPreference.whdLicenseName() + "...");
			}
			else
			{
				status.setStatus("Updating ticket open times...");
			}
			status.stopCount = tickets.count();
			Enumeration ticketsEnum = tickets.objectEnumerator();
			while (ticketsEnum.hasMoreElements())
			{
				JobTicket aJobTicket = (JobTicket) ticketsEnum.nextElement();
				NSArray ticketStatusTimes = aJobTicket.ticketStatusTimes();
				// Only tickets with no status times at all get an Open entry, so a rerun adds
				// nothing to tickets already handled. Cancelled tickets are left without one.
				if ((ticketStatusTimes == null || ticketStatusTimes.count() < 1) && !aJobTicket.isCancelled())
				{
					TicketStatusTime newOpenStatusTime = (TicketStatusTime) EOUtilities.createAndInsertInstance(ec,
							"TicketStatusTime");
					aJobTicket.addObjectToBothSidesOfRelationshipWithKey(newOpenStatusTime, "ticketStatusTimes");
					newOpenStatusTime.setStatusType(aPreference.statusTypeOpen());
					// One timestamp serves both as the end of the open-time count for unclosed
					// tickets and as the last status update time. Later accumulation then starts
					// exactly where this total stops.
					NSTimestamp updateTime = new NSTimestamp();
					// Work time is counted with the calendar in force on the report date, up to
					// the close date for closed tickets and up to now for the rest.
					WorkCalendar startCalendar = aJobTicket.workCalendarForDate(aJobTicket.reportDate());
					long openMinutes;
					if (aJobTicket.isClosed())
					{
						openMinutes = startCalendar.minutesOfWorkTimeUntilDate(aJobTicket.closeDate());
					}
					else
					{
						openMinutes = startCalendar.minutesOfWorkTimeUntilDate(updateTime);
					}
					newOpenStatusTime.setTotalTimeAsOfLastUpdate(new Long(openMinutes));
					aJobTicket.setLastStatusUpdateTime(updateTime);
				}
				// This saves after every ticket with saveChanges directly, so a failed save here
				// propagates. The preference-level save above ignores its exceptions.
				ec.saveChanges();
				status.currentCount++;
			}
		}

		// Repair ticket history entries
		NSArray historyEntries = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "HistoryEntry",
				"NullTech", null);
		status.setStatus("Updating ticket histories...");
		status.stopCount = historyEntries.count();
		Enumeration enumerator = historyEntries.objectEnumerator();
		while (enumerator.hasMoreElements())
		{
			HistoryEntry aHistoryEntry = (HistoryEntry) enumerator.nextElement();
			// Entries are changed and saved one at a time, and only when the ticket has a client
			// reporter. The others are counted and left as they are.
			if (aHistoryEntry.jobticket().clientReporter() != null)
			{
				aHistoryEntry.setClient(aHistoryEntry.jobticket().clientReporter());
				ec.saveChanges();
			}
			status.currentCount++;
		}

	}

	/**
	 * Version: 7.1.0.5 </br>
	 * <ul>
	 * <li>Remove duplicate models</li>
	 * </ul>
	 */
	public void updateDataToVersion7_1_0_5()
	{
		_logger.info("Updating to version 7.1.0.5");

		// Remove duplicate models
		status.setStatus("Cleaning up any duplicate models...");
		NSArray models = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Model", "Models",
				new NSDictionary());
		status.stopCount = models.count();
		Enumeration objEnum = models.objectEnumerator();
		while (objEnum.hasMoreElements())
		{
			Model aModel = (Model) objEnum.nextElement();
			_logger.info("Model ID: " + aModel.modelId());
			status.currentCount++;
			// Models were all fetched up front, but a model marked deleted as a duplicate earlier
			// in this loop now reads 1 in memory and is skipped here. The first surviving model in
			// fetch order therefore keeps its ID and absorbs every later match.
			if (new Integer(1).equals(aModel.deleted()))
			{
				// Don't need to process deleted models
				continue;
			}

			NSMutableDictionary bindings = new NSMutableDictionary();
			bindings.setObjectForKey(aModel.subscriberId(), "subscriberId");
			Object assetTypeBinding = aModel.assettype();
			if (assetTypeBinding == null)
			{
				// Binding NullValue rather than leaving the key out makes the fetch match only
				// models whose asset type is also null. A missing binding would drop that part of
				// the qualifier and merge models across asset types.
				assetTypeBinding = NSKeyValueCoding.NullValue;
			}
			bindings.setObjectForKey(assetTypeBinding, "assetType");
			Object mfrBinding = aModel.manufacturer();
			if (mfrBinding == null)
			{
				mfrBinding = NSKeyValueCoding.NullValue;
			}
			bindings.setObjectForKey(mfrBinding, "manufacturer");
			Object modelNameBinding = aModel.modelName();
			if (modelNameBinding == null)
			{
				// Models without a name are never merged. This check comes after the other
				// bindings are built but before any fetch.
				continue;
			}
			bindings.setObjectForKey(modelNameBinding, "modelName");

			NSArray dups = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Model", "Models", bindings);
			Enumeration dupEnum = dups.objectEnumerator();
			while (dupEnum.hasMoreElements())
			{
				Model dupModel = (Model) dupEnum.nextElement();
				if (dupModel.equals(aModel))
				{
					// Don't remove current model
					continue;
				}
				_logger.info("Removing duplicate model: " + dupModel);
				// Update any assets that refer to the duplicate model
				if (dupModel.assets() != null && dupModel.assets().count() > 0)
				{
					Enumeration assetEnum = dupModel.assets().objectEnumerator();
					while (assetEnum.hasMoreElements())
					{
						Asset anAsset = (Asset) assetEnum.nextElement();
						// Assets are moved to the kept model before the duplicate is marked
						// deleted. Nothing is written until the single save after the loop, so
						// each change here stays in the editing context until then.
						anAsset.setModel(aModel);
					}
				}
				// Mark the duplicate model deleted
				dupModel.setDeleted(new Integer(1));
			}
		}
		saveChangesIgnoringExceptions(ec);
	}

	/**
	 * Version: 7.0.2.9 </br>
	 * <ul>
	 * <li>Create {@link ClientPermission}'s for each {@link Preference}</li>
	 * </ul>
	 */
	public void updateDataToVersion7_0_2_9()
	{
		_logger.info("Updating to version 7.0.2.9");

		status.setStatus("Updating data to version 7.0.2.9...");
		NSArray preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
		status.stopCount = preferences.count();
		Enumeration prefEnum = preferences.objectEnumerator();
		while (prefEnum.hasMoreElements())
		{
			Preference aPreference = (Preference) prefEnum.nextElement();
			_logger.debug("aPreference.clientPermission() = " + aPreference.clientPermission());
			// A preference that already has a ClientPermission is left alone, so repeated runs
			// create at most one per preference.
			if (aPreference.clientPermission() == null)
			{
				_logger.debug("clientPermission() is null");
				ClientPermission cp = new ClientPermission();
				ec.insertObject(cp);
				aPreference.addObjectToBothSidesOfRelationshipWithKey(cp, "clientPermission");
				_logger.debug("aPreference.clientPermission() = " + aPreference.clientPermission());
			}
			status.currentCount++;
		}
		saveChangesIgnoringExceptions(ec);
	}

	/**
	 * Version: 7.0.1.12 </br>
	 * <ul>
	 * <li>Create {@link ClientPermission}'s for each {@link Preference}</li>
	 * </ul>
	 */
	public void updateDataToVersion7_0_1_12()
	{
		_logger.info("Updating to version 7.0.1.12");

		status.setStatus("Updating data to version 7.0.1.12...");
		NSArray preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
		status.stopCount = preferences.count();
		Enumeration prefEnum = preferences.objectEnumerator();
		while (prefEnum.hasMoreElements())
		{
			Preference aPreference = (Preference) prefEnum.nextElement();
			_logger.debug("aPreference.clientPermission() = " + aPreference.clientPermission());
			if (aPreference.clientPermission() == null)
			{
				_logger.debug("clientPermission() is null");
				ClientPermission cp = new ClientPermission();
				ec.insertObject(cp);
				aPreference.addObjectToBothSidesOfRelationshipWithKey(cp, "clientPermission");
				_logger.debug("aPreference.clientPermission() = " + aPreference.clientPermission());
			}
			status.currentCount++;
		}
		saveChangesIgnoringExceptions(ec);
	}

	/**
	 * Version: 7.0.1.8 </br>
	 * <ul>
	 * <li>Update client relationships to LdapConnection</li>
	 * </ul>
	 */
	public void updateDataToVersion7_0_1_8()
	{
		_logger.info("Updating to version 7.0.1.8");

		status.setStatus("Updating data to version 7.0.1.8...");
		NSArray ldapConnections = EOUtilities.objectsForEntityNamed(ec, "LdapConnection");
		Enumeration objEnum = ldapConnections.objectEnumerator();
		while (objEnum.hasMoreElements())
		{
			LdapConnection aLdapConnection = (LdapConnection) objEnum.nextElement();
			_logger.info("Updating client relationships for " + aLdapConnection.displayName() + "...");
			status.setStatus("Updating client relationships for " + aLdapConnection.displayName() + "...");
			// Update the clients
			NSMutableDictionary bindings = new NSMutableDictionary();
			// Clients are matched to the connection by normalized base DN within the connection's
			// subscriber.
			bindings.setObjectForKey(aLdapConnection.normalizedBaseDN(), "normalizedBaseDN");
			bindings.setObjectForKey(aLdapConnection.subscriber().id(), "subscriberId");
			NSArray clients = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Client",
					"ClientsWithBaseDN", bindings);
			status.stopCount = clients.count();
			Enumeration clientsEnum = clients.objectEnumerator();
			while (clientsEnum.hasMoreElements())
			{
				Client aClient = (Client) clientsEnum.nextElement();
				aClient.setLdapConnection(aLdapConnection);
				status.currentCount++;
			}
		}
	}

	/**
	 * Version: 7.0.1.7 </br>
	 * <ul>
	 * <li>Update TechNote creation dates</li>
	 * </ul>
	 */
	public void updateDataToVersion7_0_1_7()
	{
		_logger.info("Updating to version 7.0.1.7");

		status.setStatus("Updating data to version 7.0.1.7...");
		NSArray techNotes = EOUtilities.objectsForEntityNamed(ec, "TechNote");
		status.stopCount = techNotes.count();
		Enumeration tnEnum = techNotes.objectEnumerator();
		while (tnEnum.hasMoreElements())
		{
			TechNote tn = (TechNote) tnEnum.nextElement();
			// Only notes without a creation date are filled, taken from the note's date.
			if (tn.creationDate() == null)
			{
				tn.setCreationDate(tn.date());
			}
			status.currentCount++;
		}
		saveChangesIgnoringExceptions(ec);

	}

	/**
	 * Version: 7.0.1 </br>
	 * <ul>
	 * <li>Update Asset hasClients field</li>
	 * <li>Update LdapConnection</li>
	 * <li>Delete Queries</li>
	 * </ul>
	 */
	public void updateDataToVersion7_0_1()
	{
		_logger.info("Updating to version 7.0.1");
		status.setStatus("Updating data to version 7.0.1...");

		NSArray assets = EOUtilities.objectsForEntityNamed(ec, "Asset");
		Enumeration objEnum = assets.objectEnumerator();
		while (objEnum.hasMoreElements())
		{
			Asset aAsset = (Asset) objEnum.nextElement();
			_logger.debug("Asset: " + aAsset.assetId());
			if (aAsset.clients().count() != 0)
			{
				// hasClients mirrors whether the asset has any clients, 1 or 0. Each asset is
				// saved right after it is set.
				aAsset.setHasClients(new Integer(1));
			}
			else
			{
				aAsset.setHasClients(new Integer(0));
			}
			saveChangesIgnoringExceptions(ec);
		}
		NSArray queries = EOUtilities.objectsForEntityNamed(ec, "Query");
		Enumeration queryEnum = queries.objectEnumerator();
		while (queryEnum.hasMoreElements())
		{
			Query aQuery = (Query) queryEnum.nextElement();
			// Every Query is deleted, with no filter. The deletions are written by the save at the
			// end of the method.
			ec.deleteObject(aQuery);
		}
		NSArray ldapConnections = EOUtilities.objectsForEntityNamed(ec, "LdapConnection");
		Enumeration connectionEnum = ldapConnections.objectEnumerator();
		while (connectionEnum.hasMoreElements())
		{
			LdapConnection aConnection = (LdapConnection) connectionEnum.nextElement();
			if (aConnection.authenticationTypeId() == null)
			{
				// Only connections with no authentication type are given one. Existing values are
				// kept.
				aConnection.setAuthenticationTypeId(new Integer(1));
			}
		}
		saveChangesIgnoringExceptions(ec);
	}

	/**
	 * Version: 7.0.0 </br>
	 * <ul>
	 * <li>Create converted bill/travel tech notes for each tech for eligible
	 * tickets</li>
	 * </ul>
	 */
	public void updateDataToVersion7_0_0()
	{
		_logger.info("Updating to version 7.0.0");
		status.setStatus("Updating data to version 7.0.0...");

		NSArray preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
		Enumeration objEnum = preferences.objectEnumerator();
		while (objEnum.hasMoreElements())
		{
			Preference aPreference = (Preference) objEnum.nextElement();

			// Enable email tickets where email posting appears to be set up
			_logger.info("Creating billing/travel tech notes for " + aPreference.whdLicenseName());
			if (AppProperties.isHosted())
			{
				// Hosted subscribers are enabled when the email daemon timeout counter is zero.
				// The mail host setting is not consulted.
				if (aPreference.emailDaemonTimeoutCounter().intValue() == 0)
				{
					aPreference.setEmailTicketsEnabled(new Integer(1));
				}
			}
			else
			// Not hosted
			{
				if (!MDSUtils.isEmptyOrNullString(aPreference.mailTicketsHost()) &&
						!"helpdesk@yourdomain.com".equals(aPreference.mailTicketsHost()))
				{
					aPreference.setEmailTicketsEnabled(new Integer(1));
				}
			}
			saveChangesIgnoringExceptions(ec);

			// Get assigned tech
			Tech assignedTech = null;
			NSDictionary dict = new NSDictionary(aPreference.subscriberId(), "subscriberId");
			NSArray techs = EOUtilities.objectsWithFetchSpecificationAndBindings(ec, "Tech", "Technicians", dict);
			// Just the one tech
			Enumeration techEnum = techs.objectEnumerator();
			// Only the first tech returned is examined. If it is not an admin, assignedTech stays
			// null, and converted notes on tickets without a clientTech are given a null tech.
			if (techEnum.hasMoreElements())
			{
				Tech aTech = (Tech) techEnum.nextElement();
				if (aTech.isAdmin())
				{
					assignedTech = aTech;
				}
			}
			if (assignedTech == null)
			{
				_logger.warn("Could not get assigned tech for subscriber " + aPreference.whdLicenseName());
			}
			// Create converted tech notes
			NSArray tickets = EOUtilities.objectsWithFetchSpecificationAndBindings(ec, "JobTicket",
					"ticketsWithTimeOrTravel", dict);
			// The counter is reset per preference because stopCount is set to this subscriber's
			// ticket count.
			status.currentCount = 0;
			status.stopCount = tickets.count();
			Enumeration ticketEnum = tickets.objectEnumerator();
			while (ticketEnum.hasMoreElements())
			{
				JobTicket aJobTicket = (JobTicket) ticketEnum.nextElement();
				// Ticket work time
				if (aJobTicket.jobTime().intValue() > 0)
				{
					TechNote aTechNote = new TechNote();
					ec.insertObject(aTechNote);
					aTechNote.addObjectToBothSidesOfRelationshipWithKey(aJobTicket, "jobticket");
					aTechNote.setNoteText("Converted Work Time");
					aTechNote
							.setDate(aJobTicket.lastUpdated() != null ? aJobTicket.lastUpdated() : aJobTicket.reportDate());
					aTechNote.setBillingMinutes(aJobTicket.jobTime());
					aTechNote.setHidden(new Integer(1));
					if (aJobTicket.__billingRate() != null)
					{
						aTechNote.setBillingRate(aJobTicket.__billingRate());
					}
					aTechNote.updateNoteCost();
					if (aJobTicket.clientTech() != null)
					{
						aTechNote.setClientTech(aJobTicket.clientTech());
					}
					else
					{
						aTechNote.setClientTech(assignedTech);
					}
				}
				// Ticket travel time
				if (aJobTicket.travelTime().intValue() > 0)
				{
					TechNote aTechNote = new TechNote();
					ec.insertObject(aTechNote);
					aTechNote.addObjectToBothSidesOfRelationshipWithKey(aJobTicket, "jobticket");
					aTechNote.setNoteText("Converted Travel Time");
					aTechNote
							.setDate(aJobTicket.lastUpdated() != null ? aJobTicket.lastUpdated() : aJobTicket.reportDate());
					aTechNote.setBillingMinutes(aJobTicket.travelTime());
					aTechNote.setHidden(new Integer(1));
					if (aJobTicket.__travelRate() != null)
					{
						aTechNote.setBillingRate(aJobTicket.__travelRate());
						// Marks the ticket's travel rate as a travel rate in addition to using it
						// for the note.
						aJobTicket.__travelRate().setIsTravel(new Integer(1));
					}
					aTechNote.updateNoteCost();
					if (aJobTicket.clientTech() != null)
					{
						aTechNote.setClientTech(aJobTicket.clientTech());
					}
					else
					{
						aTechNote.setClientTech(assignedTech);
					}
				}
				// Recomputes the ticket's job time now that the converted notes are attached.
				aJobTicket.updateJobTimeValue();
				_logger.info("Saving ticket " + aJobTicket.jobTicketId());
				status.currentCount++;
			}
			saveChangesIgnoringExceptions(ec);
			// Turns cached objects back into faults after each subscriber's save, so the next
			// subscriber reads fresh database state.
			ec.refaultAllObjects();
		}
	}

	/**
	 * Version: 6.4.2 </br>
	 * <ul>
	 * <li>Update Tech.smsRepeatingAlerts</li>
	 * <li>Update Tech.smsThresholdAlertLevel</li>
	 * <li>Update PriorityType.reminderInterval</li>
	 * <li>Update PriorityType.timeNumber</li>
	 * <li>Populate PriorityType alerts</li>
	 * <li>Populate Condition.notifyTech</li>
	 * </ul>
	 */
	public void updateDataToVersion6_4_2()
	{
		_logger.info("Updating to version 6.4.2");
		status.setStatus("Updating data to version 6.4.2...");

		NSArray techs = EOUtilities.objectsForEntityNamed(ec, "Tech");
		Enumeration techsEnum = techs.objectEnumerator();
		while (techsEnum.hasMoreElements())
		{
			Tech aTech = (Tech) techsEnum.nextElement();
			if (aTech.smsRepeatingAlerts() == null)
			{
				aTech.setSmsRepeatingAlerts(new Integer(0));
			}
			if (aTech.smsThresholdAlertLevel() == null)
			{
				// Yellow takes precedence. A tech with both yellow and red SMS flags gets
				// threshold level 1.
				if (new Integer(1).equals(aTech.sendSMSForYellow()))
				{
					aTech.setSmsThresholdAlertLevel(new Integer(1));
				}
				else if (new Integer(1).equals(aTech.sendSMSForRed()))
				{
					aTech.setSmsThresholdAlertLevel(new Integer(3));
				}
				else
				{
					aTech.setSmsThresholdAlertLevel(new Integer(3));
				}
			}
		}
		NSArray priorityTypes = EOUtilities.objectsForEntityNamed(ec, "PriorityType");
		Enumeration priorityTypesEnum = priorityTypes.objectEnumerator();
		while (priorityTypesEnum.hasMoreElements())
		{
			PriorityType aPriorityType = (PriorityType) priorityTypesEnum.nextElement();
			// A stored zero interval is rewritten as NEVER, and any nonzero value is kept.
			if (new Integer(0).equals(aPriorityType.reminderInterval()))
			{
				// Set reminder interval to "never"
				aPriorityType.setReminderInterval(MDSTimePeriod.NEVER);
			}
			if (new Integer(0).equals(aPriorityType.timeNumber()))
			{
				// Set time number to "never"
				aPriorityType.setTimeNumber(MDSTimePeriod.NEVER);
			}
			if (aPriorityType.reminderIntervalUnit() == null)
			{
				// Set reminder interval unit to "days"
				aPriorityType.setReminderIntervalUnit(MDSTimePeriod.DAYS);
			}
			if (aPriorityType.alerts() == null || aPriorityType.alerts().count() == 0)
			{
				// Alerts are built only when the priority type has none, so a rerun does not
				// duplicate them. Each type gets exactly three, at levels 1 to 3.
				for (int alertLevel = 1; alertLevel <= 3; alertLevel++)
				{
					// Three alerts, one for each level
					Alert anAlert = new Alert();
					ec.insertObject(anAlert);
					anAlert.setPriorityType(aPriorityType);
					aPriorityType.addToAlerts(anAlert);
					anAlert.setLevel(new Integer(alertLevel));
					// Add three default conditions
					Condition aCondition = new Condition();
					ec.insertObject(aCondition);
					aCondition.setAlert(anAlert);
					anAlert.addToConditions(aCondition);
					aCondition.setConditionType(new Integer(1));
					aCondition.setDisplayOrder(new Integer(1));

					aCondition = new Condition();
					ec.insertObject(aCondition);
					aCondition.setAlert(anAlert);
					anAlert.addToConditions(aCondition);
					aCondition.setConditionType(new Integer(2));
					aCondition.setDisplayOrder(new Integer(2));

					aCondition = new Condition();
					ec.insertObject(aCondition);
					aCondition.setAlert(anAlert);
					anAlert.addToConditions(aCondition);
					aCondition.setConditionType(new Integer(3));
					// After the three conditions are built, aCondition refers to the type 3
					// condition, so the timePeriod argument and notifyTech below land only on that
					// condition. Level 2 alerts get no specific values.
					aCondition.setDisplayOrder(new Integer(3));

					// Set specific values on yellow condition
					if (alertLevel == 1)
					{
						// Yellow and red hours come from the subscriber's preference and are
						// turned into the not-completed period for this priority type.
						Integer yellowHrs = (Integer) aPriorityType.subscriber().preference().statusYellow();
						MDSTimePeriod notCompletePeriod = notCompletedPeriodForPriorityTypeAndHrsRemaining(
								aPriorityType, yellowHrs);
						aCondition.argsDict().setObjectForKey(notCompletePeriod, "timePeriod");
						aCondition.setNotifyTech(new Integer(1));
					}
					// Set specific values on red condition
					else if (alertLevel == 3)
					{
						Integer redHrs = (Integer) aPriorityType.subscriber().preference().statusRed();
						MDSTimePeriod notCompletePeriod = notCompletedPeriodForPriorityTypeAndHrsRemaining(
								aPriorityType, redHrs);
						aCondition.argsDict().setObjectForKey(notCompletePeriod, "timePeriod");
						aCondition.setNotifyTech(new Integer(1));
					}
				}
			}
		}
		saveChangesIgnoringExceptions(ec);
		ec.refaultAllObjects();
	}

}
