/*
 * Picks the technician for one job ticket and records why. assignJob checks the ticket's request
 * type, tech group level and that level's auto-assign code. It then hands off to one of several
 * paths: the creator override, the lead tech or a backup, a chain of managers (company, location
 * group, tech group), or a load-balanced pick among the level's techs that escalates through later
 * levels. Each step appends readable text with [b] markers to one shared ObjectWrapper. Unless the
 * ticket lacks a request type, assignJob then stores that text in a tech-assignment HistoryEntry
 * linked to the ticket. The location, department and company labels are resolved once in the
 * constructor and reused in every message.
 */
package com.bravelin.whd.util;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.ObjectWrapper;
import com.bravelin.util.TicketEscalationHandler;
import com.bravelin.whd.Client;
import com.bravelin.whd.Company;
import com.bravelin.whd.DepartmentGroup;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.HistoryEntry;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.LocationGroup;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroupLevel;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSSet;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.foundation.ERXArrayUtilities;

import java.util.Random;

import org.apache.log4j.Logger;

/**
 * Each instance is bound to the single ticket given at construction, and its public methods change
 * that ticket's tech, level and escalation fields in place.
 */
public class TicketAssignmentHandler {

	protected static Logger _logger = LoggerUtils.getLogger(TicketAssignmentHandler.class);

	private EOEditingContext _ec;

	private JobTicket _aJobTicket;

	private String _locationLabel;

	private String _departmentLabel;

	private String _companyLabel;

	/**
	 * Each label falls back to a lowercase English word when the translation dictionary has no
	 * entry, so the messages never contain the text "null".
	 */
	public TicketAssignmentHandler(EOEditingContext ec, JobTicket jobTicket) {
		_ec = ec;
		_aJobTicket = jobTicket;

		_locationLabel = (String) LocalizationUtils.defaultTranslationDictionary().valueForKey("lbl.location");
		if (_locationLabel == null) {
			_locationLabel = "location"; // NO LOCALIZE
		}
		_departmentLabel = (String) LocalizationUtils.defaultTranslationDictionary().valueForKey("lbl.department");
		if (_departmentLabel == null) {
			_departmentLabel = "department"; // NO LOCALIZE
		}
		_companyLabel = (String) LocalizationUtils.defaultTranslationDictionary().valueForKey("lbl.company");
		if (_companyLabel == null) {
			_companyLabel = "company"; // NO LOCALIZE
		}
	}

	/**
	 * Passing true makes every ticket in a tech group with levels take the level-tech path,
	 * whatever the level's auto-assign code. It also records the given user as the actor on the
	 * history entry.
	 */
	public void autoAssignJob(HelpdeskUser user) {
		assignJob(null, user, true /* ignoreAutoAssignDisabled */);
	}

	/**
	 * Honours the level's auto-assign code and records no actor on the history entry.
	 */
	public void assignJob() {
		assignJob(null, null, false /* ignoreAutoAssignDisabled */);
	}

	/**
	 * A null wrapper is replaced by an empty one, so callers that don't want the explanation may
	 * pass null. The history entry is written only after the branches below have set the tech, so
	 * its note names the final assignee.
	 */
	public void assignJob(ObjectWrapper explanationWrapper, HelpdeskUser user, boolean ignoreAutoAssignDisabled) {
		if (explanationWrapper == null) {
			explanationWrapper = new ObjectWrapper<String>(new String(""));
		}

		_logger.info("Assigning ticket " + _aJobTicket.jobTicketId() + " . . ."); // NO LOCALIZE
		// This return comes before any history is written, so a ticket without a request type gets
		// no assignment entry at all.
		if (_aJobTicket.problemtype() == null) {
			_addString(explanationWrapper, "Ticket had no problem type, so was left unassigned. "); // NO LOCALIZE
			return;
		}

		// If we're creating a new ticket, we allow the user
		// creating the ticket to override the assignment
		// if they select the condition in the interface,
		// in which case, we just assign the ticket to them
		if (new Integer(1).equals(_aJobTicket.assignToTechCreator()) && _aJobTicket.isNew()) {
			// The override applies only to an unsaved ticket whose flag equals 1, and it bypasses
			// every group rule. The escalation check and history entry below still run.
			_aJobTicket.setClientTech(_aJobTicket.techLoggedBy());
			_addString(explanationWrapper, "Ticket assignment was overridden by the ticket creator " + _aJobTicket.clientTech().displayName()); // NO LOCALIZE
		}
		/*
		 * If the ticket's problemtype doesn't belong to a tech group, AND there
		 * was no lead tech assigned to the problem type, leave the ticket
		 * unassigned.
		 */
		else if (_aJobTicket.problemtype().techgroup() == null) {
			// The lead tech is the request type's client relationship, as read by _leadTech.
			if (_leadTech() == null) {
				_addString(explanationWrapper, "Request type [b]" + _aJobTicket.problemtype().detailDisplayName() + "[/b] did not belong to a tech group and did not have a lead tech assigned. Ticket was left unassigned."); // NO LOCALIZE
				_aJobTicket.setClientTech(null);
			} else { // A lead tech was assigned to the request type, so assign
						// the ticket to the lead tech or an available backup
				_addString(explanationWrapper, "Request type [b]" + _aJobTicket.problemtype().detailDisplayName() + "[/b] did not belong to a tech group. "); // NO LOCALIZE
				_addString(explanationWrapper, "Ticket was assigned to the request type's lead tech, [b]" + _leadTech().displayName() + "[/b]. "); // NO LOCALIZE
				assignToLeadTechOrBackup(explanationWrapper);
			}
		}
		/*
		 * The request type belongs to a tech group
		 */
		else {
			// This is the ticket's current level. The level-tech path may move the ticket to a
			// later level while it searches.
			TechGroupLevel techGroupLevel = _aJobTicket.techGroupLevel();

			_addString(explanationWrapper, "Request type [b]" + _aJobTicket.problemtype().detailDisplayName() + "[/b] belonged to tech group [b]" + _aJobTicket.problemtype().techgroup().name() + "[/b]. "); // NO LOCALIZE

			// With no level, no tech is set here, so the ticket keeps whatever tech it already
			// held.
			if (techGroupLevel == null) {
				_addString(explanationWrapper, "Tech group has no levels. "); // NO LOCALIZE
			} else if (_autoAssignNone() && !ignoreAutoAssignDisabled) {
				_aJobTicket.setClientTech(null);
				_addString(explanationWrapper, "Auto assignment was disabled for this group. "); // NO LOCALIZE

				// The flag is only reported here. Nothing is assigned while auto-assignment is
				// disabled.
				if (new Integer(1).equals(techGroupLevel.ignoreLocationAndDepartment())) {
					_addString(explanationWrapper, _locationLabel + " and " + _departmentLabel + " filters are disabled for this tech group level."); // NO LOCALIZE
				}
			} else {
				// Auto-assign codes are 1 for level techs, 2 for the group manager (honoured only
				// on level one) and 3 for the lead tech. A code that matches none of these assigns
				// nobody.
				_logger.info("Auto-Assign is enabled for " + techGroupLevel.techGroup().name() + " " + techGroupLevel.levelName()); // NO LOCALIZE

				// Example: a level with code 3, reached through autoAssignJob, still takes the
				// level-tech path, because the ignore flag is tested before the code.
				if (_autoAssignToLevelTech(_aJobTicket.techGroupLevel()) || ignoreAutoAssignDisabled) {
					assignToGroupLevelTechOrManager(explanationWrapper, false);
				} else if (_autoAssignToGroupManager()) {

					// Only the wording changes here. assignToManagerOrBackup makes its own
					// precedence checks.
					if (_locationGroupManagerHasPrecedence()) {
						_addString(explanationWrapper, "All tickets in this group were to be assigned to a manager, with precedence given to the manager of the ticket's " + _locationLabel + " Group. "); // NO LOCALIZE
					} else {
						_addString(explanationWrapper, "All tickets in this group were to be assigned to the group's manager. "); // NO LOCALIZE
					}

					assignToManagerOrBackup(explanationWrapper);

				} else if (_autoAssignToLeadTech()) {
					_addString(explanationWrapper, "All tickets in this group were to be assigned to the request type's lead tech. "); // NO LOCALIZE
					if (_leadTech() != null) {
						_addString(explanationWrapper, "The lead tech for request type [b]" + _aJobTicket.problemtype().detailDisplayName() + "[/b] was [b]" + _leadTech().displayName() + "[/b]. "); // NO LOCALIZE
					}
					assignToLeadTechOrBackup(explanationWrapper);
				}

			}
		}

		// log escalation assignment if ticket was escalated
		if (!MDSUtils.eoEqualsEo(_aJobTicket.oldTechGroupLevel(), _aJobTicket.techGroupLevel()) && _aJobTicket.isEscalated()) {

			// This entry is made only when the level differs from the one saved in
			// oldTechGroupLevel and the escalated flag is set. Both are set only inside
			// assignToGroupLevelTechOrManager.
			TicketEscalationHandler.createHistoryEntry(_aJobTicket.editingContext(), _aJobTicket, "Escalated to " + _aJobTicket.techGroupLevel().levelName(), // NO LOCALIZE
					"Previous levels were unavailable for assignment", // NO LOCALIZE
					null, new NSTimestamp());
		}

		// The short note names the ticket's responsible party after assignment. The full
		// explanation goes into the entry's detail text.
		String note = "Assigned to " + _aJobTicket.responsibleParty().name(); // NO LOCALIZE
		_createAssignmentHistoryEntry(_aJobTicket.editingContext(), note, explanationWrapper.toString(), user, new NSTimestamp());

		_logger.debug("TicketAssignmentHandler.assignJob(): Explanation for ticket assignment: " + explanationWrapper);
	}

	/**
	 * Expects the ticket to have a tech group level, because the level is dereferenced at once.
	 * When isEscalationRequest is true, the original level is not saved and the escalated flag is
	 * not set.
	 */
	public void assignToGroupLevelTechOrManager(ObjectWrapper explanationWrapper, boolean isEscalationRequest) {

		TechGroupLevel level = _aJobTicket.techGroupLevel();
		// Ordinary levels search for a level tech and may escalate. Manager and lead-tech levels
		// go straight to that person in the else branch.
		if (!level.isManagerLevel() && !level.isLeadTechLevel()) // neither the manager
																	// nor the lead tech level
		{

			if (!isEscalationRequest) {
				// keep track of this for comparison at end of assignment - if
				// the levels are different, create an escalation history entry
				_aJobTicket.setOldTechGrouplevel(_aJobTicket.techGroupLevel());
			}

			/*
			 * Find the next available tech in the group, starting with the
			 * ticket's current level
			 */
			Tech selectedTech = null;
			TechGroupLevel levelWithNoAutoAssignment = null;

			// nextLevel always runs one step ahead of level, so the loop can test whether
			// escalation is possible before it moves.
			TechGroupLevel nextLevel = ((level == null) ? null : level.nextLevel());

			// keep iterating as long as no qualified tech was found, no level
			// with auto-assign to level techs turned off was reached and the
			// group has not finished escalating
			while (true) {

				selectedTech = groupLevelTechForLevel(explanationWrapper, level);
				// Example: with levels 1, 2 and 3, and no available tech on level 1, the ticket
				// moves to level 2 and is marked escalated. It stops there if level 2 yields a
				// tech, or if level 3 is missing or hidden.
				if (selectedTech != null || nextLevel == null || nextLevel.isHidden()) {
					break;
				}

				// escalate to next level
				_aJobTicket.setTechGroupLevel(nextLevel);
				// Escalation requests from outside leave the escalated flag alone, so the caller
				// decides how to record it.
				if (!isEscalationRequest) {
					_aJobTicket.setIsEscalated(Boolean.TRUE);
				}
				level = nextLevel;
				nextLevel = ((level == null) ? null : level.nextLevel());

				// Reaching a level whose code is not 1 ends the search. The ticket is left
				// unassigned on that level, and the manager fallback is skipped.
				if (!_autoAssignToLevelTech(level)) {
					levelWithNoAutoAssignment = level;
					selectedTech = null; // just to be sure
					break;
				}
			}

			if (selectedTech != null) {
				_aJobTicket.setClientTech(selectedTech);
				return;
			}

			// The ticket is parked on the stopping level with no tech, so that level's staff can
			// pick it up by hand.
			if (levelWithNoAutoAssignment != null) {
				_aJobTicket.setTechGroupLevel(levelWithNoAutoAssignment);
				_aJobTicket.setClientTech(null);
				return;
			}

			// we've finished processing without a selected tech, or a
			// levelWithNoAutoAssignment, so we end up assigning to the manager
			_logger.info("\t\tNo available techs in group, so assigning to group manager"); // NO LOCALIZE
			// Without escalation, the level goes back to the value in oldTechGroupLevel. After
			// escalation, the ticket moves to the group's manager level before the manager chain
			// runs.
			if (!_aJobTicket.isEscalated()) {
				_aJobTicket.setTechGroupLevel(_aJobTicket.oldTechGroupLevel()); // not escalated, so restore the original level
			} else {
				_logger.info("setting escalation level to manager");
				_aJobTicket.setTechGroupLevel(_aJobTicket.techGroup().managerLevel()); // otherwise set escalation level to manager level
			}
			assignToManagerOrBackup(explanationWrapper);
		} else // we're at the manager or lead tech level, so assign to the manager/lead tech
		{
			Tech selectedTech = null;
			// When the tech group uses location group managers, the location group manager is
			// tried first, then the tech group manager. Otherwise only the tech group manager is
			// tried.
			if (level.isManagerLevel()) {
				if (level.techGroup().useLocationGroupMgrBoolean()) {
					if (_locationGroupForTicket(_aJobTicket) != null) { // use location group manager if there is one,
																		// and there is a location group for this ticket's location
						_addString(explanationWrapper, "Ticket's escalation level was set to [b]" + _locationLabel + " Group Manager[/b] and ticket's " + _locationLabel + " belonged to " + _locationLabel + " Group [b]" + _locationGroupForTicket(_aJobTicket).name()); // NO LOCALIZE
						// Whenever the returned tech differs from the manager, the explanation
						// below reports that a backup was chosen.
						selectedTech = (_locationGroupManager() == null) ? null : _locationGroupManager().thisTechOrFirstAvailableBackup();
						if (selectedTech == null) { // fall back to the tech group manager
							selectedTech = (_techGroupManager() == null) ? null : _techGroupManager().thisTechOrFirstAvailableBackup();

							if (selectedTech == null) {
								_addString(explanationWrapper, ", but this " + _locationLabel + " Group had no manager, and the tech group had no manager. Ticket was left unassigned. "); // NO LOCALIZE
							} else {
								_addString(explanationWrapper, ", but this " + _locationLabel + " Group had no manager. Ticket was assigned to Tech Group manager [b]" + _techGroupManager().displayName() + "[/b]. "); // NO LOCALIZE
								if (!selectedTech.equals(_techGroupManager())) {
									_addString(explanationWrapper, _techGroupManager().firstName() + " was not available, so ticket was reassigned to backup tech [b]" + selectedTech.displayName() + "[/b]. "); // NO LOCALIZE
								}
							}
						} else {
							_addString(explanationWrapper, ". Ticket was assigned to " + _locationLabel + " Group manager [b]" + selectedTech.displayName() + "[/b]. "); // NO LOCALIZE
							if (!selectedTech.equals(_locationGroupManager())) {
								_addString(explanationWrapper, _locationGroupManager().firstName() + " was not available, so ticket was reassigned to backup tech [b]" + selectedTech.displayName() + "[/b]. "); // NO LOCALIZE
							}
						}
					} else {
						selectedTech = (_techGroupManager() == null) ? null : _techGroupManager().thisTechOrFirstAvailableBackup();

						_addString(explanationWrapper, "Ticket's escalation level was set to [b]" + _locationLabel + " Group Manager[/b] but ticket's " + _locationLabel + " did not belong to a " + _locationLabel + " Group. "); // NO LOCALIZE
						if (selectedTech == null) {
							_addString(explanationWrapper, "The Tech Group had no manager, either, so the ticket was left unassigned. "); // NO LOCALIZE
						} else {
							_addString(explanationWrapper, "Ticket was assigned to Tech Group manager [b]" + selectedTech.displayName() + "[/b]. "); // NO LOCALIZE
							if (!selectedTech.equals(_techGroupManager())) {
								_addString(explanationWrapper, _techGroupManager().firstName() + " was not available, so ticket was reassigned to backup tech [b]" + selectedTech.displayName() + "[/b]. "); // NO LOCALIZE
							}
						}
					}
				} else {
					selectedTech = (_techGroupManager() == null) ? null : _techGroupManager().thisTechOrFirstAvailableBackup();

					if (selectedTech == null) {
						_addString(explanationWrapper, "Ticket's escalation level was set to [b]Tech Group Manager[/b], but the group had no manager. Ticket was left unassigned. "); // NO LOCALIZE
					} else {
						_addString(explanationWrapper, "Ticket's escalation level was set to [b]Tech Group Manager[/b], so ticket was assigned to group manager [b]" + selectedTech.displayName() + "[/b]. "); // NO LOCALIZE
						if (!selectedTech.equals(_techGroupManager())) {
							_addString(explanationWrapper, _techGroupManager().firstName() + " was not available, so ticket was reassigned to backup tech [b]" + selectedTech.displayName() + "[/b]. "); // NO LOCALIZE
						}
					}
				}

				// This runs even when no manager was found, so the ticket's tech is cleared in
				// that case.
				_aJobTicket.setClientTech(selectedTech);

			} else if (level.isLeadTechLevel()) {

				// A missing lead tech yields null, and the ticket's tech is cleared at the end of
				// this branch.
				selectedTech = (_leadTech() == null) ? null : _leadTech().thisTechOrFirstAvailableBackup();

				if (selectedTech == null) {
					_addString(explanationWrapper, "Ticket's escalation level was set to [b]Lead Tech[/b], but no lead tech was assigned to the request type. Ticket was left unassigned. "); // NO LOCALIZE
				} else {
					_addString(explanationWrapper, "Ticket's escalation level was set to [b]Lead Tech[/b], so ticket was assigned to the request type's lead tech, [b]" + selectedTech.displayName() + "[/b]. "); // NO LOCALIZE
					if (!selectedTech.equals(_leadTech())) {
						_addString(explanationWrapper, _leadTech().firstName() + " was not available, so ticket was reassigned to backup tech [b]" + selectedTech.displayName() + "[/b]. "); // NO LOCALIZE
					}
				}

				_aJobTicket.setClientTech(selectedTech);
			}
		}
	}

	/**
	 * Narrows the level's techs by the ticket's location group, company and department group, then
	 * by availability. It picks randomly among those with the fewest open jobs. It returns null
	 * without touching the ticket's tech, so callers decide what to do next. Explanations build up
	 * as it goes.
	 */
	public Tech groupLevelTechForLevel(ObjectWrapper explanationWrapper, TechGroupLevel techGroupLevel) {

		NSArray techArray = techGroupLevel.techs();
		String levelName = techGroupLevel.shortLevelName();
		// The check ignores case. "Tier 2" becomes "Tier 2 Level", while "Level 1" stays as it is.
		if (levelName.toLowerCase().indexOf("level") == -1) {
			levelName += " Level";
		}

		TechGroupLevel nextLevel = techGroupLevel.nextLevel();

		if (techArray == null || techArray.count() == 0) {
			_addString(explanationWrapper, "No techs were included in " + levelName + " of this group. "); // NO LOCALIZE

			return null;
		}

		NSArray techsBeforeFiltering = techArray;
		NSArray filteredTechs = techArray;
		NSMutableArray explanations = new NSMutableArray();
		NSMutableArray applicableFilters = new NSMutableArray();
		String ignoringLocationsString = null;

		// A flag of 1 skips all the location, department and company filtering, but the
		// availability filter below still applies.
		if (new Integer(1).equals(techGroupLevel.ignoreLocationAndDepartment())) {
			ignoringLocationsString = "<br><br>" + techGroupLevel.techGroup().name() + " " + levelName + " is <strong>ignoring</strong> " + _locationLabel + " and " + _departmentLabel + " filters"; // NO LOCALIZE
		}

		else {

			DepartmentGroup departmentGroup = _departmentGroupForTicket(_aJobTicket);
			LocationGroup locationGroup = _locationGroupForTicket(_aJobTicket);
			Company company = _companyForTicket(_aJobTicket);

			// A ticket with none of the three groupings may go only to techs who themselves have
			// no locations, departments or companies.
			if (locationGroup == null && departmentGroup == null && company == null) {
				filteredTechs = _techsWithoutLocationsOrDepartmentsOrCompanies(techArray);

				_logger.debug("  filteredTechs after filtering for techs not in a " + _locationLabel + " Group or " + _departmentLabel + " Group: " + filteredTechs.valueForKey("fullName")); // NO LOCALIZE

				String pronoun = ((techArray.count() - filteredTechs.count()) == 1) ? "he/she" : "they"; // NO LOCALIZE
				applicableFilters.addObject("no " + _locationLabel + " Group nor " + _departmentLabel + " Group nor " + _companyLabel); // NO LOCALIZE
				techArray = filteredTechs;
			}
			else // there was a location group, department group or company
			{

				NSArray<Tech> locationTechArray = new NSArray<Tech>();
				// A location group with no clients is treated as absent, so it neither filters
				// techs nor shows up in the explanation.
				if (locationGroup != null && locationGroup.clients().count() > 0) {
					_logger.debug("  techArray before filtering location Group: " + techArray.valueForKey("fullName")); // NO LOCALIZE

					filteredTechs = _techsMatchingLocationGroup(techArray, locationGroup);

					_logger.debug("  filteredTechs after filtering for location group: " + filteredTechs.valueForKey("fullName")); // NO LOCALIZE

					applicableFilters.addObject(_locationLabel + " Group [b]" + locationGroup.name() + "[/b]"); // NO LOCALIZE
					locationTechArray = filteredTechs;
				}

				NSArray<Tech> companyTechArray = new NSArray<Tech>();
				// Like the location filter, this runs against the unfiltered level list, not
				// against the location result.
				if (company != null && company.techs().count() > 0) {
					_logger.debug("  techArray before filtering company: " + techArray.valueForKey("fullName")); // NO LOCALIZE

					filteredTechs = _techsMatchingCompany(techArray, company);

					_logger.debug("  filteredTechs after filtering for company: " + filteredTechs.valueForKey("fullName")); // NO LOCALIZE

					applicableFilters.addObject(_companyLabel + " [b]" + company.companyName() + "[/b]"); // NO LOCALIZE
					companyTechArray = filteredTechs;
				}

				// A tech stays eligible if they matched either the location group or the company.
				// The department-group filter below then narrows that combined list, and
				// duplicates are dropped. When neither filter applies, every tech stays.
				if (applicableFilters.count() > 0) {
					// Example: level techs A, B and C, with the location group matching A and the
					// company matching C, gives A and C. B drops out.
					techArray = ERXArrayUtilities.arrayByAddingObjectsFromArrayWithoutDuplicates(locationTechArray, companyTechArray);
				}

				// The department filter intersects whatever list is current, so it narrows the
				// location and company union when that applied.
				if (departmentGroup != null && departmentGroup.techs().count() > 0) {

					filteredTechs = _techsMatchingDepartmentGroup(techArray, departmentGroup);

					_logger.debug("  Techs after filtering for department group: " + filteredTechs.count()); // NO LOCALIZE

					applicableFilters.addObject(_departmentLabel + " Group [b]" + departmentGroup.groupName() + "[/b]"); // NO LOCALIZE
					techArray = filteredTechs;
				}
			}
		}

		if (techArray.count() > 0) {

			// Now only the filtered techs remain; filter them for availability,
			// then pick among those with the fewest open tickets

			int filtersCount = applicableFilters.count();
			final int MAX_TECHS_TO_SHOW_IN_LIST = 5;
			// When many techs match, at most five names are listed in the explanation.
			explanations.addObject(levelName + " tech" + ((techArray.count() == 1) ? "" : "s") + // NO LOCALIZE
					" " + ((filtersCount > 0) ? (("belonging to " + MDSUtils.arrayToPrettyCommaSeparatedList(applicableFilters)) + " ") : "") + // NO LOCALIZE
					((techArray.count() == 1) ? ("was [b]" + ((Tech) techArray.objectAtIndex(0)).displayName()) + "[/b]" : ("were " + MDSUtils.arrayToPrettyCommaSeparatedList((NSArray) techArray.valueForKey("firstInitialAndLastNameBolded"), MAX_TECHS_TO_SHOW_IN_LIST))) + ". "); // NO LOCALIZE

			if (ignoringLocationsString != null) {
				explanations.addObject(ignoringLocationsString);
			}

			// Filter out unavailable techs
			filteredTechs = _availableTechs(techArray);
			_logger.debug("  Techs after filtering for availability: " + filteredTechs.count()); // NO LOCALIZE
			// Techs dropped by the availability filter are named in the explanation as
			// unavailable.
			_addFilteredTechsExplanation(explanations, techArray, filteredTechs, "unavailable"); // NO LOCALIZE
			techArray = filteredTechs;

			if (techArray.count() == 0) {
				_addString(explanationWrapper, "No techs qualified for the ticket. "); // NO LOCALIZE
			}

		} else {
			// This is reached when the location, company or department filters leave no techs.
			explanations.addObject("After filtering for " + levelName + " techs belonging to " + MDSUtils.arrayToPrettyCommaSeparatedList(applicableFilters) + ", no techs were eligible. "); // NO LOCALIZE
		}

		if (explanations.count() > 0) {
			// The collected explanations start after a blank line, separate from the text that
			// came before.
			_addString(explanationWrapper, "\n\n" + explanations.componentsJoinedByString(" ")); // NO LOCALIZE
		}

		// An empty list returns before the load-balancing step, which needs at least one tech.
		if (techArray.count() == 0) {
			return null;
		}
		_logger.debug("  Techs before selecting for least open jobs: " + techArray.count()); // NO LOCALIZE

		// assign the ticket to a tech with the least number of open jobs
		NSArray openJobsCounts = (NSArray) techArray.valueForKey("openJobsCount"); // NO LOCALIZE
		_logger.debug("  openJobsCounts = " + openJobsCounts);
		// The key-value coding operator @min.intValue returns the smallest open-job count in the
		// array.
		Number minNumJobs = (Number) openJobsCounts.valueForKey("@min.intValue"); // NO LOCALIZE
		_logger.debug("  minNumJobs = " + minNumJobs);

		// Maps each tech to its count, so allKeysForObject finds every tech that ties for the
		// minimum. Example: counts A=3, B=1, C=1 give a minimum of 1, and B or C is then chosen at
		// random.
		NSMutableDictionary openJobsCountsKeyedByTech = new NSMutableDictionary(openJobsCounts, techArray);

		techArray = openJobsCountsKeyedByTech.allKeysForObject(minNumJobs);
		Tech selectedTech = (Tech) techArray.objectAtIndex(new Random().nextInt(techArray.count()));
		_logger.info("\tAssigned ticket " + _aJobTicket.jobTicketId() + " to tech: " + selectedTech.fullName() + " (load balancing)"); // NO LOCALIZE
		// The extra sentence appears only when there was a tie, because a single candidate is
		// already named in the list above.
		if (techArray.count() > 1) { // remind the end user that we chose from among the list
			_addString(explanationWrapper, "\n\nAssigned ticket to [b]" + selectedTech.displayName() + "[/b]. "); // NO LOCALIZE
		}
		return selectedTech;
	}

	/*************************************************************
	 * Various static methods for filtering techs
	 **************************************************************/

	private static void _addString(ObjectWrapper wrapper, String str) {
		// Null wrapper text is treated as empty and a null addition is ignored, so the explanation
		// only ever grows.
		String oldStr = (wrapper.toString() == null) ? "" : wrapper.toString(); // NO LOCALIZE
		wrapper.setObject(oldStr + ((str == null) ? "" : str)); // NO LOCALIZE
	}

	private static void _addFilteredTechsExplanation(NSMutableArray explanations, NSArray originalTechs, NSArray filteredTechs, String explanation) {
		// Names only the techs the filter removed, found as the set difference between the list
		// before and after filtering.
		if (filteredTechs.count() < originalTechs.count()) { // some techs were left out
			NSArray filteredOutTechs = new NSSet(originalTechs).setBySubtractingSet(new NSSet(filteredTechs)).allObjects();
			NSArray techNames = (NSArray) filteredOutTechs.valueForKey("firstInitialAndLastNameBolded"); // NO LOCALIZE
			String techNamesStr = MDSUtils.arrayToPrettyCommaSeparatedList(techNames);
			explanations.addObject(techNamesStr + " " + ((techNames.count() == 1) ? "was" : "were") + // NO LOCALIZE
					" " + explanation + ". "); // NO LOCALIZE
		}
	}

	private static NSArray _availableTechs(NSArray techs) {
		// Keeps only the techs whose isAvailable value equals Boolean.TRUE.
		return EOQualifier.filteredArrayWithQualifier(techs, EOQualifier.qualifierWithQualifierFormat("isAvailable = %@", new NSArray(Boolean.TRUE))); // NO LOCALIZE
	}

	private static NSArray _techsMatchingLocationGroup(NSArray<Tech> techs, LocationGroup group) {
		// A null group leaves the list unchanged. Otherwise it keeps only the techs that also
		// appear in the group's clients.
		return ((group == null) ? techs : ERXArrayUtilities.intersectingElements(techs, group.clients()));
	}

	private static NSArray _techsMatchingCompany(NSArray techs, Company company) {
		return ((company == null) ? techs : ERXArrayUtilities.intersectingElements(techs, company.techs()));
	}

	private static NSArray _techsMatchingDepartmentGroup(NSArray techs, DepartmentGroup group) {
		return ((group == null) ? techs : ERXArrayUtilities.intersectingElements(techs, group.techs()));
	}

	private static NSArray _techsWithoutLocationsOrDepartmentsOrCompanies(NSArray<Tech> techs) {

		// Matches techs whose location, department and company relationships are all empty.
		return EOQualifier.filteredArrayWithQualifier(techs, EOQualifier.qualifierWithQualifierFormat("(locations.count = 0) and (departments.count = 0) and (companies.count = 0)", null)); // NO LOCALIZE
	}

	/**
	 * The actor is stored as a tech or a client depending on its runtime type. A null user, or any
	 * other kind, leaves both unset.
	 */
	private void _createAssignmentHistoryEntry(EOEditingContext ec, String note, String detail, HelpdeskUser user, NSTimestamp date) {
		HistoryEntry aHistoryEntry = new HistoryEntry();
		ec.insertObject(aHistoryEntry);

		aHistoryEntry.setEntryText(note);
		aHistoryEntry.setDate(date);
		aHistoryEntry.setType(HistoryEntry.TECH_ASSIGNMENT);
		aHistoryEntry.setDetailText(detail);

		if (user != null && user instanceof Tech) {
			aHistoryEntry.setTech((Tech) user);
		} else if (user != null && user instanceof Client) {
			aHistoryEntry.setClient((Client) user);
		}
		ec.insertObject(aHistoryEntry);
		// Linking both sides makes the ticket's own relationship list include the new entry, not
		// just the entry's pointer to the ticket.
		aHistoryEntry.addObjectToBothSidesOfRelationshipWithKey(_aJobTicket, "jobticket"); // NO LOCALIZE
	}

	/**
	 * Uses a fresh wrapper whose text is simply discarded, for callers that need no explanation.
	 */
	public void assignToLeadTechOrBackup() {
		assignToLeadTechOrBackup(new ObjectWrapper());
	}

	/**
	 * A missing lead tech clears the ticket's tech rather than keeping the old one.
	 */
	public void assignToLeadTechOrBackup(ObjectWrapper explanationWrapper) {
		if (_leadTech() == null) {
			_addString(explanationWrapper, "Problem type [b]" + _aJobTicket.problemtype().detailDisplayName() + "[/b] had no lead tech. Ticket was left unassigned."); // NO LOCALIZE
			_aJobTicket.setClientTech(null);
		} else {
			_aJobTicket.setClientTech(_leadTech().thisTechOrFirstAvailableBackup());

			if (!_aJobTicket.clientTech().equals(_aJobTicket.leadTech())) {
				_addString(explanationWrapper, _leadTech().firstName() + " was not available, so ticket was reassigned to backup tech [b]" + _aJobTicket.clientTech().displayName() + "[/b]. "); // NO LOCALIZE
			}
		}
	}

	public void assignToManagerOrBackup() {
		assignToManagerOrBackup(new ObjectWrapper());
	}

	/**
	 * Managers are tried in a fixed order: company manager, then location group manager, then tech
	 * group manager. The company manager counts only when companies are enabled, the ticket's
	 * location has a company, company precedence is set and that company has a manager.
	 */
	public void assignToManagerOrBackup(ObjectWrapper explanationWrapper) {
		if (_preference().useCompaniesBoolean() && _hasCompany() && _companyManagerHasPrecedence() && _companyManager() != null) {
			_aJobTicket.setClientTech(_companyManager().thisTechOrFirstAvailableBackup());

			_addString(explanationWrapper, "Ticket was assigned to " + _companyLabel + " manager [b]" + _companyManager().displayName() + "[/b]. "); // NO LOCALIZE
			if (!_aJobTicket.clientTech().equals(_companyManager())) {
				_addString(explanationWrapper, _companyManager().firstName() + " was not available, so ticket was reassigned to backup tech [b]" + _aJobTicket.clientTech().displayName() + "[/b]. "); // NO LOCALIZE
			}

		} else if (_hasLocationGroup() && _locationGroupManagerHasPrecedence() && _locationGroupManager() != null) {
			_aJobTicket.setClientTech(_locationGroupManager().thisTechOrFirstAvailableBackup());

			_addString(explanationWrapper, "Ticket was assigned to " + _locationLabel + " Group manager [b]" + _locationGroupManager().displayName() + "[/b]. "); // NO LOCALIZE
			if (!_aJobTicket.clientTech().equals(_locationGroupManager())) {
				_addString(explanationWrapper, _locationGroupManager().firstName() + " was not available, so ticket was reassigned to backup tech [b]" + _aJobTicket.clientTech().displayName() + "[/b]. "); // NO LOCALIZE
			}
		} else {

			// This explains why the location group manager was skipped even though that setting
			// was on.
			if (_locationGroupManagerHasPrecedence()) {
				_addString(explanationWrapper, "Ticket's " + _locationLabel + " did not have a group manager. "); // NO LOCALIZE
			}

			if (_techGroupManager() == null) {
				// The ticket's tech is left unchanged in this case. The new exception is there
				// only to record the stack trace in the log.
				_logger.error("Attempt to assign to tech group manager, but manager is null.", new Exception("STACK TRACE")); // NO LOCALIZE
			} else {
				_aJobTicket.setClientTech(_techGroupManager().thisTechOrFirstAvailableBackup());

				_addString(explanationWrapper, "Ticket was assigned to tech group manager [b]" + _techGroupManager().displayName() + "[/b]. "); // NO LOCALIZE
				if (!_aJobTicket.clientTech().equals(_techGroupManager())) {
					_addString(explanationWrapper, _techGroupManager().firstName() + " was not available, so ticket was reassigned to backup tech [b]" + _aJobTicket.clientTech().displayName() + "[/b]. "); // NO LOCALIZE
				}
			}
		}
	}

	private Tech _leadTech() {
		// The request type's client relationship serves as its lead tech.
		return _aJobTicket.problemtype().client();
	}

	private boolean _autoAssignNone() {
		// Code 0 means auto-assignment is disabled for this level.
		return (_aJobTicket.techGroupLevel() != null) && (new Integer(0).equals(_aJobTicket.techGroupLevel().autoAssign()));
	}

	private boolean _autoAssignToLevelTech(TechGroupLevel techGroupLevel) {
		return (techGroupLevel != null) && (new Integer(1).equals(techGroupLevel.autoAssign()));
	}

	private boolean _autoAssignToGroupManager() {
		// Code 2 counts only on the group's first level. On other levels it matches no path in
		// assignJob.
		return (_aJobTicket.techGroupLevel() != null) && _aJobTicket.techGroupLevel().isLevelOne() && (new Integer(2).equals(_aJobTicket.techGroupLevel().autoAssign()));
	}

	private boolean _autoAssignToLeadTech() {
		// Code 3 sends tickets to the request type's lead tech.
		return (_aJobTicket.techGroupLevel() != null) && (new Integer(3).equals(_aJobTicket.techGroupLevel().autoAssign()));
	}

	private Tech _locationGroupManager() {
		return (_hasLocationGroup()) ? _aJobTicket.location().locationgroup().manager() : null;
	}

	private Tech _techGroupManager() {
		return (_hasTechGroup()) ? _aJobTicket.problemtype().techgroup().manager() : null;
	}

	private boolean _hasTechGroup() {
		return (_aJobTicket.problemtype() != null && _aJobTicket.problemtype().techgroup() != null);
	}

	private boolean _hasLocationGroup() {
		return (_aJobTicket.location() != null && _aJobTicket.location().locationgroup() != null);
	}

	private boolean _hasCompany() {
		return (_aJobTicket.location() != null && _aJobTicket.location().company() != null);
	}

	private Tech _companyManager() {
		return (_hasCompany()) ? _aJobTicket.location().company().manager() : null;
	}

	private boolean _locationGroupManagerHasPrecedence() {
		// This and the company check both need the tech group's location-manager setting, and they
		// split on companyManagerPrecedence, so at most one of them is true.
		return _hasTechGroup() && _aJobTicket.problemtype().techgroup().useLocationGroupMgrBoolean() && !_preference().companyManagerPrecedence();
	}

	private boolean _companyManagerHasPrecedence() {
		return _hasTechGroup() && _aJobTicket.problemtype().techgroup().useLocationGroupMgrBoolean() && _preference().companyManagerPrecedence();
	}

	private static LocationGroup _locationGroupForTicket(JobTicket jobTicket) {
		LocationGroup locationGroup = null;
		// Unlike the department and company lookups, this does not depend on a preference switch.
		if (jobTicket.location() != null && jobTicket.location().locationgroup() != null) {
			locationGroup = jobTicket.location().locationgroup();
		}
		return locationGroup;
	}

	private static DepartmentGroup _departmentGroupForTicket(JobTicket jobTicket) {
		DepartmentGroup departmentGroup = null;
		// Returns null unless the departments preference is on, so the department filter has no
		// effect when departments are disabled.
		if (jobTicket.preference().useDepartmentsBoolean() && jobTicket.department() != null && jobTicket.department().departmentGroup() != null) {
			departmentGroup = jobTicket.department().departmentGroup();
		}
		return departmentGroup;
	}

	private static Company _companyForTicket(JobTicket jobTicket) {
		Company company = null;
		// Returns null unless the companies preference is on, so the company filter is then
		// skipped.
		if (jobTicket.preference().useCompaniesBoolean() && jobTicket.location() != null && jobTicket.location().company() != null) {
			company = jobTicket.location().company();
		}
		return company;
	}

	private Preference _preference() {
		return _aJobTicket.preference();
	}

}
