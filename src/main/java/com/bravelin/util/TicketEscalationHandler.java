package com.bravelin.util;

import com.bravelin.whd.Client;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.HistoryEntry;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.bravelin.whd.TechGroupLevel;
import com.bravelin.whd.apn.APNDeviceManager;
import com.bravelin.whd.util.TicketAssignmentHandler;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSTimestamp;

import org.apache.log4j.Logger;

public class TicketEscalationHandler {
    
    protected static Logger _logger = LoggerUtils.getLogger(TicketEscalationHandler.class);
    
    private EOEditingContext _ec;
    private JobTicket _aJobTicket;
    private Tech _executor;
    private String _locationLabel;
    private String _departmentLabel;

	public TicketEscalationHandler(EOEditingContext ec, JobTicket jobTicket, Tech executor) {
		// The labels are resolved once per handler. A missing translation falls back to the plain
		// English word so the text at line 130 is never null.
		_ec = ec;
		_aJobTicket = jobTicket;
		_executor = executor;
		
		_locationLabel = (String)LocalizationUtils.defaultTranslationDictionary().valueForKey("lbl.location");
		if (_locationLabel == null)
			_locationLabel = "location";
		_departmentLabel = (String)LocalizationUtils.defaultTranslationDictionary().valueForKey("lbl.department");
		if (_departmentLabel == null)
			_departmentLabel = "department";
	}
	
	/**
	 * Escalates the ticket upward through the tech group.
	 * Does nothing if the ticket has no tech group level or is already at the lead-tech level.
	 */
	public void escalateTicket() {
		TicketAssignmentHandler ticketAssignmentHandler = new TicketAssignmentHandler(_ec, _aJobTicket);
		String explanation = null;
		Tech escalationTech;
		// The ticket's tech, responsible-party name and level are read before any setter runs,
		// because the branches below change them. The explanation text has to name where the
		// ticket came from. responsibleParty() must not be null here.
		Tech oldTech = _aJobTicket.clientTech();
		String oldResponsiblePartyStr = _aJobTicket.responsibleParty().name();
		TechGroupLevel oldTechGroupLevel = _techGroupLevel();
		Preference aPreference = _aJobTicket.preference();
		
		// A ticket with no tech group level is left untouched. No flag, history entry or
		// notification is written for it.
		if (_techGroupLevel() != null) {
			// The lead-tech level is the highest level; there is nothing above it.
			if (_techGroupLevel().equals(_techGroupLevel().leadTechLevel())) {
				_logger.info("TicketEscalationHandler.escalateTicket(): Can't escalate from lead-tech level.");
				return;
			}
			// We are trying to escalate, so set this flag.
			_aJobTicket.setIsEscalated(true);
			escalationTech = null;
			if (_techGroupLevel().equals(_techGroup().managerLevel())) {
				_logger.info("assigning to lead tech");
				// The level must be set before the assignment call, because clientTech() read
				// afterwards is the tech that call chose.
				_aJobTicket.setTechGroupLevel(_techGroup().leadTechLevel());
				ticketAssignmentHandler.assignToLeadTechOrBackup();
				escalationTech = _aJobTicket.clientTech();
				// Any assignee other than the problem type's lead tech object is described as that
				// lead tech's backup.
				boolean isBackupTech = escalationTech != _aJobTicket.problemtype().client();
				String escalatedToStr;
				if (isBackupTech)
					escalatedToStr = "[b]" + escalationTech.displayName() + "[/b], backup for [b]" + _aJobTicket.problemtype().detailDisplayName() + "[/b] Lead Tech, [b]" + _aJobTicket.problemtype().client().displayName() + "[/b]";
				else
					escalatedToStr = "[b]" + escalationTech.displayName() + "[/b], Lead Tech for request type [b]" + _aJobTicket.problemtype().detailDisplayName() + "[/b]";
				explanation = "Escalated from " + _techGroup().name() + " manager [b]" + _techGroup().manager().displayName() + "[/b] to " + escalatedToStr + ".";
				_aJobTicket.setSendGroupMgrEmail(0);
				_aJobTicket.setSendLevelTechEmail(0);
			} else if (_techGroupLevel().equals(_techGroup().topLevel())) {
				_logger.info("assigning to group manager");
				_aJobTicket.setTechGroupLevel(_techGroup().managerLevel());
				ticketAssignmentHandler.assignToManagerOrBackup();
				escalationTech = _aJobTicket.clientTech();
				String escalatedFromStr;
				if (oldTech == null) {
					escalatedFromStr = "[b]" + oldResponsiblePartyStr + "[/b]";
				} else {
					// oldTechGroupLevel was captured before the level changed, so this names the
					// level the ticket left.
					escalatedFromStr = "[b]" + _aJobTicket.techGroup().name() + "[/b] top-level tech [b]" + oldTech.displayName() + "[/b] (" + oldTechGroupLevel.levelName() + ")";
				}
				// This stays empty when the assignee matches none of the roles checked below.
				String escalatedToStr = "";
				if (MDSUtils.eoEqualsEo(escalationTech, _techGroup().manager()) == false) {
					// Only one of these three checks applies. If the company check is chosen and
					// the assignee is not the company manager, the location-group and backup
					// checks are not tried.
					if (_aJobTicket.hasCompany() && aPreference.companyManagerPrecedence()) {
						if (MDSUtils.eoEqualsEo(escalationTech, _aJobTicket.location().company().manager()))
							escalatedToStr = "[b]" + escalationTech.displayName() + "[/b], the Company manager";
					} else if (_aJobTicket.hasLocationGroup() && _techGroup().useLocationGroupMgrBoolean()) {
						if (MDSUtils.eoEqualsEo(escalationTech, _aJobTicket.location().locationgroup().manager()))
							escalatedToStr = "[b]" + escalationTech.displayName() + "[/b], the Location Group Manager";
					} else if (MDSUtils.eoEqualsEo(escalationTech, _techGroup().manager().backupTech())) {
						escalatedToStr = "[b]" + escalationTech.displayName() + "[/b], backup for group manager [b]" + _techGroup().manager().displayName() + "[/b]";
					}
				} else {
					escalatedToStr = "[b]" + escalationTech.displayName() + "[/b], the Tech Group manager";
				}
				explanation = "Escalated from " + escalatedFromStr + " to " + escalatedToStr + ".";
				_aJobTicket.setSendGroupMgrEmail(0);
				_aJobTicket.setSendLevelTechEmail(0);
			} else {
				// Any level below the top level moves to nextLevel(). Whether a tech is picked
				// there depends on the new level's auto-assign setting.
				_aJobTicket.setOldTechGrouplevel(_aJobTicket.techGroupLevel());
				_aJobTicket.setTechGroupLevel(_techGroupLevel().nextLevel());
				if (_aJobTicket.techGroupLevel().isAutoAssignLevelTech()) {
					ObjectWrapper assignmentExplanation = new ObjectWrapper();
					// The handler fills assignmentExplanation. Its text is appended to the entry
					// at line 119.
					ticketAssignmentHandler.assignToGroupLevelTechOrManager(assignmentExplanation, true);
					escalationTech = _aJobTicket.clientTech();
					String escalatedFromStr;
					if (oldTech == null) {
						escalatedFromStr = "[b]" + oldResponsiblePartyStr + "[/b]";
					} else {
						escalatedFromStr = "[b]" + _aJobTicket.techGroup().name() + "[/b] " + oldTechGroupLevel.levelName() + " tech [b]" + oldTech.displayName() + "[/b]";
					}
					String escalatedToStr = "[b]" + _aJobTicket.techGroupLevel().levelName() + "[/b]. " + assignmentExplanation;
					explanation = "Escalated from " + escalatedFromStr + " to " + escalatedToStr + ".";
				} else {
					// With auto-assign off the ticket stays at the new level with no tech, so it
					// is waiting for the whole level.
					_aJobTicket.setClientTech(null);
					if (oldTech == null) {
						explanation = "Escalated from [b]" + oldResponsiblePartyStr + "[/b] to [b]" + _aJobTicket.techGroupLevel().levelName() + "[/b]. ";
					} else {
						explanation = "Escalated from [b]" + _aJobTicket.techGroup().name() + "[/b] " + oldTechGroupLevel.levelName() + " tech [b]" + oldTech.displayName() + "[/b] to [b]" + _aJobTicket.techGroupLevel().levelName() + "[/b]. ";
					}
					explanation += "Auto assignment was disabled for this group.";
					// Writing the comparison this way treats a null setting as "not ignored".
					if (new Integer(1).equals( _aJobTicket.techGroupLevel().ignoreLocationAndDepartment() )) {
						explanation += "<br><br>" + _locationLabel + " and " + _departmentLabel + " filters are disabled for this tech group level.";
					}
				}
			}
			// This runs after reassignment, so notifications go to the new responsible party's
			// email techs and not to the old ones.
			for (Tech aTech : _aJobTicket.responsibleParty().emailTechs()) {
				APNDeviceManager.sharedManager().sendEscalatedTicketNotificationForUser(aTech, _aJobTicket, null);						
			}
			createHistoryEntry(_ec, _aJobTicket, "Escalated to " + _aJobTicket.responsibleParty().name(), explanation, _executor, new NSTimestamp());
			// The email flags follow the settings of the level the ticket ends at, not the level
			// it left.
			TechGroupLevel currentLevel = _techGroupLevel();
			_aJobTicket.setSendClientEmail(currentLevel.sendClientEmail());
			_aJobTicket.setSendTechEmail(currentLevel.sendTechEmail());
			_aJobTicket.setSendLevelTechEmail(currentLevel.sendLevelTechEmail());
			_aJobTicket.setSendGroupMgrEmail(currentLevel.sendGroupMgrEmail());
		}
		return;
	}

	public String deescalateTicket() {
		return "";
	}
	
	/**
	 * Create a new tech escalation history entry with the given entry text,
	 * detail text, entry date and client or tech user.
	 * @param ec the editing context
	 * @param jobTicket the job ticket
	 * @param note the title text of the entry
	 * @param detail optional additional details
	 * @param user the tech or client recorded on the entry
	 * @param date entry date
	 */
	public static void createHistoryEntry(EOEditingContext ec, JobTicket jobTicket, String note, String detail, HelpdeskUser user, NSTimestamp date) {
		HistoryEntry aHistoryEntry = new HistoryEntry();
		ec.insertObject(aHistoryEntry);
		aHistoryEntry.setEntryText(note);
		aHistoryEntry.setDate(date);
		aHistoryEntry.setType(HistoryEntry.TECH_ESCALATION);
		aHistoryEntry.setDetailText(detail);
		// A user that is neither a Tech nor a Client, or a null user, leaves the entry with no
		// author.
		if (user != null && user instanceof Tech) {
			aHistoryEntry.setTech((Tech)user);
		} else if (user != null && user instanceof Client) {
			aHistoryEntry.setClient((Client)user);
		}
		ec.insertObject(aHistoryEntry);
		// The entry is linked on both sides so the ticket's history relationship includes it.
		aHistoryEntry.addObjectToBothSidesOfRelationshipWithKey(jobTicket, "jobticket");
	}
	
	/**
	 * @return The lead tech of the problem type assigned to the ticket.
	 */
	private Tech _leadTech() {
		return _aJobTicket.problemtype().client();
	}
	
	/**
	 * @return The manager of the location group assigned to the ticket's location, or null if none is assigned.
	 */
	private Tech _locationGroupManager() {
		return _hasLocationGroup() ? _aJobTicket.location().locationgroup().manager() : null;
	}
	
	/**
	 * @return The manager of the tech group assigned to the ticket's problem type, or null if none is set.
	 */
	private Tech _techGroupManager() {
		return _hasTechGroup() ? _aJobTicket.problemtype().techgroup().manager() : null;
	}
	
	/**
	 * @return 'true' if the ticket's problem type is assigned to a Tech Group, 'false' otherwise.
	 */
	private boolean _hasTechGroup() {
		return (_aJobTicket.problemtype() != null) && (_aJobTicket.problemtype().techgroup() != null);
	}
	
	/**
	 * @return 'true' if the ticket's location is assigned to a Location Group, 'false' otherwise.
	 */
	private boolean _hasLocationGroup() {
		return (_aJobTicket.location() != null) && (_aJobTicket.location().locationgroup() != null);
	}
	
	/**
	 * @return 'true' if the location assigned to the ticket is assigned to a company, 'false' otherwise.
	 */
	private boolean _hasCompany() {
		return (_aJobTicket.location() != null) && (_aJobTicket.location().company() != null);
	}
	
	/**
	 * @return The Tech Group Level associated with this JobTicket.
	 */
	private TechGroupLevel _techGroupLevel() {
		return _aJobTicket.techGroupLevel();
	}
	
	/**
	 * @return The Tech Group associated with this JobTicket.
	 */
	private TechGroup _techGroup() {
		return _aJobTicket.techGroup();
	}

	private TechGroupLevel _nextLevel() {
		if ((_techGroupLevel() == null) || (_techGroup() == null))
			return null;
		
		TechGroupLevel nextLevel;
		try { nextLevel = (TechGroupLevel)_techGroup().visibleSortedTechGroupLevels().objectAtIndex(_techGroupLevel().level().intValue() + 1); }
		catch (Exception ex) { _logger.info("no level available to escalate"); nextLevel = null; }
		return nextLevel;
	}
	
}
