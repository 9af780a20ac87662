/*
 * Drives a help-desk ticket through a multi-step approval. It creates an approval record for the
 * ticket's problem type and opens one approval step at a time, with a vote record for each
 * approver that step calls for. It then turns votes or overrides into step, approval and ticket
 * status changes. Every method works on the editing context, ticket and user given to the
 * constructor, and none of them saves the context. The flow is createTicketApproval, then
 * createNextTicketApprovalStep, then createTicketApprovalStepClientVotes; each vote or override
 * then goes through updateTicketApprovalStatusWithTicketApprovalStep, which either closes the
 * approval or opens the next step, and updateTicketStatus maps the result onto the ticket's
 * status.
 */
package com.bravelin.util;

import com.bravelin.whd.ApprovalProcess;
import com.bravelin.whd.ApprovalProcessStep;
import com.bravelin.whd.Client;
import com.bravelin.whd.Department;
import com.bravelin.whd.DepartmentApproverTypeDepartment;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Location;
import com.bravelin.whd.LocationApproverTypeLocation;
import com.bravelin.whd.SmtpServer;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TicketApproval;
import com.bravelin.whd.TicketApprovalStep;
import com.bravelin.whd.TicketApprovalStepClientVote;
import com.bravelin.whd.util.EmailMessageController;
import com.bravelin.whd.util.EmailMessageDescriptor;
import com.bravelin.whd.util.TicketApprovalDescriptor;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.eof.ERXQ;

import org.apache.log4j.Logger;

/**
 * Holds the editing context, ticket and acting user for one unit of approval work; every public
 * method reads and changes these shared objects in place.
 */
public class TicketApprovalHandler {

    protected static Logger _logger = LoggerUtils.getLogger(TicketApprovalHandler.class);

    private EOEditingContext _ec;
    private JobTicket _aJobTicket;
    private HelpdeskUser _currentUser;
    private NSMutableDictionary _prevValuesDict;
    private TicketHistoryCreator _historyCreator;

    /**
     * The user may be null, but overrideApprovalStep casts it to Tech without a check, so
     * overriding needs a non-null user that is a Tech, or the cast fails.
     */
    public TicketApprovalHandler(EOEditingContext ec, JobTicket jobTicket, HelpdeskUser currentUser) {
        _ec = ec;
        _aJobTicket = jobTicket;
        _currentUser = currentUser;
    }

    /**
     * Base of the two handler exceptions below; the message is passed straight to Exception.
     */
    public static class TicketApprovalHandlerException extends Exception {

        public TicketApprovalHandlerException(String msgForDialogMessageObj) {
            super(msgForDialogMessageObj);
        }

    }

    public static class TicketApprovalStepClientVoteException extends TicketApprovalHandlerException {

        public TicketApprovalStepClientVoteException(String exceptionMsg) {
            super(exceptionMsg);
        }

    }

    public static class TicketApprovalException extends TicketApprovalHandlerException {

        public TicketApprovalException(String exceptionMsg) {
            super(exceptionMsg);
        }

    }

    /**
     * Starts an approval for the ticket's current problem type. It links a new approval record to
     * the ticket, sets the ticket's waiting status and opens the first step.
     */
    public void createTicketApproval() {
        ApprovalProcess aApprovalProcess = _aJobTicket.problemtype().approvalProcess();
        // A process that exists but has no steps yields no approval record at all, and the
        // ticket's status is left as it was.
        if (aApprovalProcess != null && aApprovalProcess.approvalProcessSteps().count() == 0) {
            return;
        }
        TicketApproval aTicketApproval = new TicketApproval();
        _ec.insertObject(aTicketApproval);
        // Setting both sides makes the new record visible in the ticket's ticketApprovals at once,
        // before anything is saved.
        _aJobTicket.addObjectToBothSidesOfRelationshipWithKey(aTicketApproval, "ticketApprovals");
        aTicketApproval.setCreationDate(new NSTimestamp());
        if (_currentUser != null) {
            aTicketApproval.setTechCreator((Tech) _currentUser);
        }
        aTicketApproval.setApprovalProcess(aApprovalProcess);
        // If the preference has no needs-approval status, the ticket falls back to the open
        // status, and that setter also records the first response date.
        if (_aJobTicket.preference().statusTypeNeedsApproval() != null) {
            _aJobTicket.setStatusTypeWithoutSettingFirstResponseDate(_aJobTicket.preference().statusTypeNeedsApproval());
        } else {
            _aJobTicket.setStatusTypeAndFirstResponseDate(_aJobTicket.preference().statusTypeOpen());
        }
        // Passing null as the current step makes nextApprovalProcessStep return the first sorted
        // process step.
        createNextTicketApprovalStep(aTicketApproval, aApprovalProcess, null);
    }

    /**
     * Creates an approval only when the problem type has a process and the ticket lacks a matching
     * one. For example, after the problem type changes to one with a different process, the loop
     * below finds no match and a new approval is started.
     */
    public void checkForExistingApprovalAndCreateIfNecessary() {
        if (_aJobTicket.problemtype() == null) {
            return;
        }

        if (_aJobTicket.problemtype().approvalProcess() != null && _aJobTicket.filteredTicketApprovals().count() > 0) {
            // This iteration makes sure that the ticket's current approval is for the ticket's problem type.
            boolean approvalMatch = false;
            // Walks the full ticketApprovals list, while the test above counts
            // filteredTicketApprovals. One match anywhere is enough to skip creation.
            for (TicketApproval aTicketApproval : _aJobTicket.ticketApprovals()) {
                if (MDSUtils.eoEqualsEo(_aJobTicket.problemtype().approvalProcess(), aTicketApproval.approvalProcess())) {
                    approvalMatch = true;
                }
            }
            if (!approvalMatch) {
                createTicketApproval();
            }
        } else if (_aJobTicket.problemtype().approvalProcess() != null) {
            createTicketApproval();
        }

    }

    /**
     * Creates one vote record per approver for the step's approver type. When no approvers can be
     * found, it sets an error code on the step instead and creates no votes. An approver type
     * matching no case, or a CAB step with no CAB, leaves the step with neither votes nor an error
     * code.
     */
    public void createTicketApprovalStepClientVotes(TicketApprovalStep aTicketApprovalStep) {
        ApprovalProcessStep aApprovalProcessStep = aTicketApprovalStep.approvalProcessStep();
        switch (aApprovalProcessStep.approverType().intValue()) {
        case ApprovalProcessStep.CLIENT_APPROVER:
            if (aApprovalProcessStep.client() != null) {
                // add single approver
                TicketApprovalStepClientVote aClientApproverVote = new TicketApprovalStepClientVote();
                _ec.insertObject(aClientApproverVote);
                aClientApproverVote.addObjectToBothSidesOfRelationshipWithKey(aApprovalProcessStep.client(), "client");
                aClientApproverVote.addObjectToBothSidesOfRelationshipWithKey(aTicketApprovalStep, "ticketApprovalStep");
            } else {
                aTicketApprovalStep.setErrorCode(TicketApprovalStep._NO_CLIENT_APPROVER);
            }
            break;
        case ApprovalProcessStep.CAB_APPROVER:
            if (aApprovalProcessStep.cab() != null) {
                // add approvers from CAB
                NSArray<Client> cabClients = aApprovalProcessStep.cabClientsForTicket(aTicketApprovalStep.ticketApproval().jobTicket());
                // An empty CAB sets an error and leaves the switch with no votes. A CAB smaller
                // than its minimum still gets its votes: for example, 2 members with a minimum of
                // 3 gives two votes plus the insufficient-members code.
                if (cabClients.count() == 0) {
                    aTicketApprovalStep.setErrorCode(TicketApprovalStep._NO_CAB_MEMBERS);
                    break;
                } else if (cabClients.count() < aApprovalProcessStep.cab().minimumApprovers().intValue()) {
                    aTicketApprovalStep.setErrorCode(TicketApprovalStep._INSUFFICIENT_NUMBER_OF_CAB_MEMBERS);
                }
                for (Client aClient : cabClients) {
                    TicketApprovalStepClientVote aClientApproverVote = new TicketApprovalStepClientVote();
                    _ec.insertObject(aClientApproverVote);
                    aClientApproverVote.addObjectToBothSidesOfRelationshipWithKey(aClient, "client");
                    aClientApproverVote.addObjectToBothSidesOfRelationshipWithKey(aTicketApprovalStep, "ticketApprovalStep");
                }
            }
            break;
        case ApprovalProcessStep.LOCATION_APPROVER:
            Location aLocation = aTicketApprovalStep.ticketApproval().jobTicket().location();
            // Needs a ticket location with at least one approver type. The step's approver type
            // must also be among them; otherwise it sets the missing-role code rather than the
            // missing-location code.
            if (aLocation != null && aLocation.locationApproverTypes().count() > 0) {
                // add approvers from this location where their type matches the type set in the process step
                if (MDSUtils.eoArrayContainsEo(aLocation.locationApproverTypes(), aTicketApprovalStep.approvalProcessStep().locationApproverType())) {
                    for (LocationApproverTypeLocation aLocationApproverTypeLocation : aLocation.locationApproverTypeLocations()) {
                        // Only link rows whose type equals the step's type produce a vote, so the
                        // same client holding another role at this location is skipped.
                        if (aLocationApproverTypeLocation.locationApproverType().equals(aTicketApprovalStep.approvalProcessStep().locationApproverType())) {
                            TicketApprovalStepClientVote aLocationApproverVote = new TicketApprovalStepClientVote();
                            _ec.insertObject(aLocationApproverVote);
                            aLocationApproverVote.addObjectToBothSidesOfRelationshipWithKey(aLocationApproverTypeLocation.client(), "client");
                            aLocationApproverVote.addObjectToBothSidesOfRelationshipWithKey(aTicketApprovalStep, "ticketApprovalStep");
                        }
                    }
                } else {
                    aTicketApprovalStep.setErrorCode(TicketApprovalStep._NO_LOCATION_APPROVER_ROLE);
                }
            } else {
                aTicketApprovalStep.setErrorCode(TicketApprovalStep._NO_TICKET_LOCATION);
            }
            break;
        case ApprovalProcessStep.DEPARTMENT_APPROVER:
            Department aDepartment = aTicketApprovalStep.ticketApproval().jobTicket().department();
            // Same rules as the location case, applied to the ticket's department and its
            // approver-type links.
            if (aDepartment != null && aDepartment.departmentApproverTypes().count() > 0) {
                // add approvers from this department where their type matches the type set in the process step
                if (MDSUtils.eoArrayContainsEo(aDepartment.departmentApproverTypes(), aTicketApprovalStep.approvalProcessStep().departmentApproverType())) {
                    for (DepartmentApproverTypeDepartment aDepartmentApproverTypeDepartment : aDepartment.departmentApproverTypeDepartments()) {
                        if (aDepartmentApproverTypeDepartment.departmentApproverType().equals(aTicketApprovalStep.approvalProcessStep().departmentApproverType())) {
                            TicketApprovalStepClientVote aDepartmentApproverVote = new TicketApprovalStepClientVote();
                            _ec.insertObject(aDepartmentApproverVote);
                            aDepartmentApproverVote.addObjectToBothSidesOfRelationshipWithKey(aDepartmentApproverTypeDepartment.client(), "client");
                            aDepartmentApproverVote.addObjectToBothSidesOfRelationshipWithKey(aTicketApprovalStep, "ticketApprovalStep");
                        }
                    }
                } else {
                    aTicketApprovalStep.setErrorCode(TicketApprovalStep._NO_DEPARTMENT_APPROVER_ROLE);
                }
            } else {
                aTicketApprovalStep.setErrorCode(TicketApprovalStep._NO_TICKET_DEPARTMENT);
            }
            break;
        }
    }

    /**
     * Re-evaluates the vote's step after a vote is cast. A decided step is closed and passed up to
     * the approval and the ticket; an undecided multi-approver step is left open.
     */
    public void updateTicketApprovalStepStatusWithVote(TicketApprovalStepClientVote aVote) {
        TicketApprovalStep aTicketApprovalStep = aVote.ticketApprovalStep();

        // With a single approver, the date and status propagation below run after any vote, even
        // one that is neither yes nor no.
        if (aTicketApprovalStep.singleApprover()) {
            if (aVote.isYes()) {
                aTicketApprovalStep.setStatus(TicketApprovalStep._APPROVED);
            }

            if (aVote.isNo()) {
                aTicketApprovalStep.setStatus(TicketApprovalStep._DENIED);
            }

            aTicketApprovalStep.setApprovalDate(new NSTimestamp());
            updateTicketApprovalStatusWithTicketApprovalStep(aTicketApprovalStep);
            updateTicketStatus();

        } else {
            int minimumApprovers = 0;
            int totalApprovers = 0;

            // Thresholds come from the CAB: its minimum and the count of all its clients.
            if (aTicketApprovalStep.approvalProcessStep().cab() != null) {
                minimumApprovers = aTicketApprovalStep.approvalProcessStep().cab().minimumApprovers().intValue();
                totalApprovers = aTicketApprovalStep.approvalProcessStep().cab().clients().count();
            }

            NSArray yesVotes = ERXQ.filtered(aTicketApprovalStep.ticketApprovalStepClientVotes(), ERXQ.equals("vote", new Integer(TicketApprovalStepClientVote._YES_VOTE)));

            // Example with minimum 3 and 5 clients: the third yes vote approves. Otherwise the
            // step is denied once no votes exceed 5 - 3 = 2, i.e. on the third no, when 3 yes
            // votes can no longer be reached.
            if (yesVotes.count() >= minimumApprovers) {
                aTicketApprovalStep.setStatus(TicketApprovalStep._APPROVED);
            } else {
                NSArray noVotes = ERXQ.filtered(aTicketApprovalStep.ticketApprovalStepClientVotes(), ERXQ.equals("vote", new Integer(TicketApprovalStepClientVote._NO_VOTE)));
                if (noVotes.count() > (totalApprovers - minimumApprovers)) {
                    aTicketApprovalStep.setStatus(TicketApprovalStep._DENIED);
                }
            }

            // A set status means the step is decided. Approvers who never voted get the defer
            // vote, so no open votes remain on a closed step.
            if (aTicketApprovalStep.status() != null) {
                NSArray<TicketApprovalStepClientVote> votesToDefer = ERXQ.filtered(aTicketApprovalStep.ticketApprovalStepClientVotes(), ERXQ.isNull("vote"));
                for (TicketApprovalStepClientVote deferVote : votesToDefer) {
                    deferVote.setVote(TicketApprovalStepClientVote._DEFER_VOTE);
                }

                aTicketApprovalStep.setApprovalDate(new NSTimestamp());
                updateTicketApprovalStatusWithTicketApprovalStep(aTicketApprovalStep);
                updateTicketStatus();
            }
        }

    }

    /**
     * Forces a step through without its votes. It records the overriding tech and a history entry,
     * and clears any error code so that a step with no approvers can still be passed. It then
     * propagates like a normal decision.
     */
    public void overrideApprovalStep(TicketApprovalStep aTicketApprovalStep) {
        aTicketApprovalStep.setStatus(TicketApprovalStep._OVERRIDDEN);
        aTicketApprovalStep.setOverrideTech((Tech) _currentUser);

        // There is no vote yet on some votes when skipping steps - set them to override (defered)
        for (TicketApprovalStepClientVote aVote : aTicketApprovalStep.ticketApprovalStepClientVotes()) {
            if (aVote.vote() == null) {
                aVote.setVote(TicketApprovalStepClientVote._DEFER_VOTE);
                // Deferred votes also get a vote date here, unlike the deferral in
                // updateTicketApprovalStepStatusWithVote.
                aVote.setVoteDate(new NSTimestamp());
            }
        }

        _aJobTicket.createHistoryEntry(_ec, aTicketApprovalStep.approvalProcessStep().name() + " step Overridden", _currentUser);
        aTicketApprovalStep.setApprovalDate(new NSTimestamp());
        aTicketApprovalStep.setErrorCode(null);
        updateTicketApprovalStatusWithTicketApprovalStep(aTicketApprovalStep);
        updateTicketStatus();
    }

    /**
     * Reports a decided step to its approval. A step judged final by isHighestStep closes the
     * approval, with a history entry worded by the approval's isApproved, plus an email. A denied
     * earlier step closes it as denied. An approved earlier step opens the next step, and any
     * other state changes nothing.
     */
    private void updateTicketApprovalStatusWithTicketApprovalStep(TicketApprovalStep aTicketApprovalStep) {
        TicketApproval aTicketApproval = aTicketApprovalStep.ticketApproval();

        // This test comes first, so a denied final step is reported through the approval's overall
        // isApproved rather than by the denied branch below.
        if (isHighestStep(aTicketApprovalStep)) {
            aTicketApproval.setApprovalDate(new NSTimestamp());

            _aJobTicket.createHistoryEntry(_ec, aTicketApproval.isApproved() ? ("Approved: " + aTicketApproval.approvalProcess().name()) : ("Denied: " + aTicketApproval.approvalProcess().name()), _currentUser);
            sendTicketApprovalEmail(aTicketApproval.jobTicket());

        } else if (aTicketApprovalStep.isDenied()) {
            aTicketApproval.setApprovalDate(new NSTimestamp());

            _aJobTicket.createHistoryEntry(_ec, "Denied: " + aTicketApproval.approvalProcess().name(), _currentUser);
            sendTicketApprovalEmail(aTicketApproval.jobTicket());

        } else if (aTicketApprovalStep.isApproved()) {
            createNextTicketApprovalStep(aTicketApproval, aTicketApprovalStep.ticketApproval().approvalProcess(), aTicketApprovalStep);
        }
    }

    /**
     * A missing highestStep counts as final, so such an approval closes after whichever step is
     * decided first.
     */
    private boolean isHighestStep(TicketApprovalStep s) {
        boolean highestStep = false;
        TicketApproval approval = s.ticketApproval();

        if (approval.highestStep() == null) {
            return true;
        }

        if (approval.highestStep().equals(s.stepNumber())) {
            highestStep = true;
        }

        // This check is there in case there has been an approval path change at some point.
        // Since the highestStep will now be lower, we need to check that the times the ticket has been approved (s.stepNumber)
        // is less than the highest step number, but if its greater, we want to negate the step number to compare.
        // Example: ticket has been approved 4 times. Approval path had 5 steps.
        //          approval path changed to now have only 3 steps.
        //          s.stepNumber = 4 and highestStep = 2. So -4 is less than 2 and we try to make another step.
        if (new Integer(1).equals(s.approvalProcessStep().deleted())) {
            // With highestStep 2: stepNumber -1 gives 2 > 1, so the step is not final; stepNumber
            // -2 gives 2 > 2 false, so it is final.
            if (approval.highestStep().intValue() > (s.stepNumber().intValue() * -1)) {
                highestStep = false;
            } else {
                highestStep = true;
            }
        }

        return highestStep;
    }

    /**
     * Any exception while building or sending the message is logged as a warning and swallowed, so
     * the status and history changes already made in the context stand.
     */
    private void sendTicketApprovalEmail(JobTicket jobTicket) {
        try {
            EmailMessageDescriptor descriptor = new TicketApprovalDescriptor(jobTicket.preference(), jobTicket, _currentUser);
            EmailMessageController.sendMessagesForDescriptor(descriptor, SmtpServer.smtpServerForProblemType(jobTicket.problemtype()));
        } catch (Exception e) {
            _logger.warn("Error while attempting to send ticket approval email", e);
        }
    }

    /**
     * Builds the step after currentTicketApprovalStep, or the first step when it is null. The step
     * is linked to its approval before votes are created, because vote creation reads
     * ticketApproval().jobTicket() for CAB, location and department approvers.
     */
    private void createNextTicketApprovalStep(TicketApproval aTicketApproval, ApprovalProcess aApprovalProcess, TicketApprovalStep currentTicketApprovalStep) {
        TicketApprovalStep aTicketApprovalStep = new TicketApprovalStep();
        _ec.insertObject(aTicketApprovalStep);
        aTicketApprovalStep.setApprovalProcessStep(nextApprovalProcessStep(aApprovalProcess, currentTicketApprovalStep));
        aTicketApprovalStep.addObjectToBothSidesOfRelationshipWithKey(aTicketApproval, "ticketApproval");
        aTicketApprovalStep.setCreationDate(new NSTimestamp());
        createTicketApprovalStepClientVotes(aTicketApprovalStep);
    }

    /**
     * Uses the current step's stepNumber as an index into the sorted process steps. A positive n
     * gives index n, the step after the n-th one: n = 2 picks the third sorted step. A negative n
     * gives index |n| - 1: n = -3 picks index 2. An index out of range is caught and logged, and
     * the method returns null.
     */
    private ApprovalProcessStep nextApprovalProcessStep(ApprovalProcess aApprovalProcess, TicketApprovalStep currentTicketApprovalStep) {
        if (currentTicketApprovalStep == null) {
            return aApprovalProcess.sortedAppovalProcessSteps().objectAtIndex(0);
        }

        NSArray approvalProcessSteps = currentTicketApprovalStep.ticketApproval().approvalProcess().sortedAppovalProcessSteps();
        int currentApprovalStepInt = currentTicketApprovalStep.stepNumber().intValue();

        // A step number less than 0 means there has been some change in the approval path.
        if (currentApprovalStepInt < 0) {
            try {
                return (ApprovalProcessStep) approvalProcessSteps.objectAtIndex((currentApprovalStepInt * -1) - 1);
            } catch (Exception ex) {
                _logger.error("Exception returning next approval step: " + ex);
                return null;
            }
        } else {
            try {
                return (ApprovalProcessStep) approvalProcessSteps.objectAtIndex(currentApprovalStepInt);
            } catch (Exception ex) {
                _logger.error("Exception returning approval step at index " + currentApprovalStepInt + ": " + ex);
                return null;
            }

        }
    }

    /**
     * Maps the ticket's overall approval outcome onto its status. Approved and denied each use
     * their configured status, or else the open status, which also records the first response
     * date. A configured status is only set when the ticket is not already in it, and an undecided
     * ticket keeps its status.
     */
    private void updateTicketStatus() {
        _aJobTicket.statustype();
        if (_aJobTicket.isApproved()) {
            if (_aJobTicket.preference().statusTypeApproved() == null) {
                _aJobTicket.setStatusTypeAndFirstResponseDate(_aJobTicket.preference().statusTypeOpen());
            } else if (!_aJobTicket.statustype().equals(_aJobTicket.preference().statusTypeApproved())) {
                _aJobTicket.setStatusTypeWithoutSettingFirstResponseDate(_aJobTicket.preference().statusTypeApproved());
            }
        } else if (_aJobTicket.approvalDenied()) {
            if (_aJobTicket.preference().statusTypeApprovalDenied() == null) {
                _aJobTicket.setStatusTypeAndFirstResponseDate(_aJobTicket.preference().statusTypeOpen());
            } else if (!_aJobTicket.statustype().equals(_aJobTicket.preference().statusTypeApprovalDenied())) {
                _aJobTicket.setStatusTypeWithoutSettingFirstResponseDate(_aJobTicket.preference().statusTypeApprovalDenied());
                // Runs after the new status is set, so the close date is stamped only when the
                // configured denied status is the closed status and no close date exists yet.
                if (_aJobTicket.statustype().equals(_aJobTicket.preference().statusTypeClosed()) && _aJobTicket.closeDate() == null) {
                    _aJobTicket.setCloseDate(new NSTimestamp());
                }
            }
        }
    }

}
