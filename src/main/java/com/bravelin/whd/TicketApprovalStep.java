/*
 * Holds one step of a ticket's approval as a stored record, with every persistent value read and
 * written by key through storedValueForKey and takeStoredValueForKey. The step's status stays null
 * while pending and is otherwise one of three status codes, and isApproved counts an override as
 * approval. hasError and errorMessage both read the stored error code, and both treat the
 * insufficient-CAB-members code as an error only while the step's vote count is below the CAB
 * minimum. Whether the step has one approver or a CAB comes from the linked ApprovalProcessStep's
 * approver type. singleApproverVote, denialExplanation and approverName read the first client vote
 * only for single-approver steps.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSTimestamp;

import org.apache.log4j.Logger;

/**
 * This represents a step of the ticket approval process.
 * 
 */

public class TicketApprovalStep extends MDSGenericRecord {

    /**
     * Shared by all instances and created once when the class loads.
     */
    protected static Logger _logger = LoggerUtils.getLogger(TicketApprovalStep.class);

    /**
     * Approval status values.
     */
    public static final int _DENIED = 0;

    /**
     * _DENIED is 0, so a pending step must keep a null status rather than zero, because isPending
     * tests only for null.
     */
    public static final int _APPROVED = 1;

    /**
     * Counts as approved in isApproved, and statusString adds the name of overrideTech for this
     * status.
     */
    public static final int _OVERRIDDEN = 2;

    /**
     * Error codes, each of which has a message in errorMessage().
     */
    public static final int _NO_CLIENT_APPROVER = 1;

    public static final int _NO_CAB_MEMBERS = 2;

    public static final int _NO_LOCATION_APPROVER_ROLE = 3;

    public static final int _NO_TICKET_LOCATION = 4;

    public static final int _NO_DEPARTMENT_APPROVER_ROLE = 5;

    public static final int _NO_TICKET_DEPARTMENT = 6;

    /**
     * Unlike the other codes, this one counts as an error only while the vote count is under the
     * CAB minimum, as checked in hasError.
     */
    public static final int _INSUFFICIENT_NUMBER_OF_CAB_MEMBERS = 7;

    // ===========================================================================
    // Public Accessors (KVC)
    // ===========================================================================

    /**
     * @return A descriptive error message based on the error code.
     */
    public String errorMessage() {
        // errorCode is unboxed without a null check, so call this only when an error code is
        // stored, for example after hasError returns true.
        switch (errorCode().intValue()) {
            case _NO_CLIENT_APPROVER:
                return "Approval Step has no Client Approver defined";
            case _NO_CAB_MEMBERS:
                return "Approval Step CAB has no Members assigned";
            case _NO_LOCATION_APPROVER_ROLE:
                return "Location is missing the Approver Role for this approval step";
            case _NO_TICKET_LOCATION:
                return "Ticket has no Location or Location has no Approver Roles defined";
            case _NO_DEPARTMENT_APPROVER_ROLE:
                return "Department is missing the Approver Role for this approval step";
            case _NO_TICKET_DEPARTMENT:
                return "Ticket has no Department or Department has no Approver Roles defined";
            case _INSUFFICIENT_NUMBER_OF_CAB_MEMBERS:
                // Example: 2 votes and a CAB minimum of 3 gives the message with (2) and (3),
                // while 3 or more votes gives null, which matches hasError returning false.
                int clientApproverCount = clientApproverCount();
                int minApprovers = requiredApproverCount();
                if (clientApproverCount < minApprovers) {
                    return "Approval Step has fewer Client Approvers (" + clientApproverCount
                            + ") than the minimum needed to approve the ticket (" + minApprovers + ").";
                }
                return null;
            // Codes outside 1 to 7 give no message, yet hasError still reports them as errors.
            default:
                return null;
        }
    }

    /**
     * @return The minimum number of approvers required by the CAB, or 0 if
     * none is set.
     */
    private int requiredApproverCount() {
        // Follows the process step to its CAB, and a missing minimum counts as 0, so the count
        // check then passes with any number of votes.
        Number minimumApprovers = approvalProcessStep().cab().minimumApprovers();
        return minimumApprovers == null ? 0 : minimumApprovers.intValue();
    }

    /**
     * @return The number of client approvers.
     */
    private int clientApproverCount() {
        // Counts the vote records attached to this step, and a null relationship counts as 0.
        NSArray clientVotes = ticketApprovalStepClientVotes();
        return clientVotes == null ? 0 : clientVotes.count();
    }

    /**
     * @return True if this has an error
     */
    public boolean hasError() {
        Number errorCode = errorCode();
        if (errorCode == null) {
            return false;
        } else if (errorCode.intValue() == _INSUFFICIENT_NUMBER_OF_CAB_MEMBERS) {
            // Example: with a minimum of 2, one vote gives true and two votes give false, so this
            // error clears as votes are added, without changing the stored code.
            int clientApproverCount = clientApproverCount();
            int minApprovers = requiredApproverCount();
            return clientApproverCount < minApprovers;
        }
        // Any other stored code, known or not, is an error.
        return true;
    }

    public NSTimestamp creationDate() {
        return (NSTimestamp) storedValueForKey("creationDate");
    }

    public void setCreationDate(NSTimestamp value) {
        takeStoredValueForKey(value, "creationDate");
    }

    public NSTimestamp approvalDate() {
        return (NSTimestamp) storedValueForKey("approvalDate");
    }

    public void setApprovalDate(NSTimestamp value) {
        takeStoredValueForKey(value, "approvalDate");
    }

    /**
     * Null means the step is still pending, and the three status codes above are the only values
     * the other methods recognize.
     */
    public Number status() {
        return (Number) storedValueForKey("status");
    }

    public void setStatus(Number value) {
        takeStoredValueForKey(value, "status");
    }

    public ApprovalProcessStep approvalProcessStep() {
        return (ApprovalProcessStep) storedValueForKey("approvalProcessStep");
    }

    public void setApprovalProcessStep(ApprovalProcessStep value) {
        takeStoredValueForKey(value, "approvalProcessStep");
    }

    public TicketApproval ticketApproval() {
        return (TicketApproval) storedValueForKey("ticketApproval");
    }

    public void setTicketApproval(TicketApproval value) {
        takeStoredValueForKey(value, "ticketApproval");
    }

    public NSArray<TicketApprovalStepClientVote> ticketApprovalStepClientVotes() {
        // The stored value is cast to the generic type without a check, so the elements must be
        // TicketApprovalStepClientVote objects.
        return (NSArray) storedValueForKey("ticketApprovalStepClientVotes");
    }

    public void setTicketApprovalStepClientVotes(NSMutableArray value) {
        takeStoredValueForKey(value, "ticketApprovalStepClientVotes");
    }

    public void addToTicketApprovalStepClientVotes(TicketApprovalStepClientVote object) {
        // The stored array is changed in place, so it must be mutable, and willChange is called
        // before each change to report it.
        NSMutableArray array = (NSMutableArray) ticketApprovalStepClientVotes();
        willChange();
        array.addObject(object);
    }

    public void removeFromTicketApprovalStepClientVotes(TicketApprovalStepClientVote object) {
        NSMutableArray array = (NSMutableArray) ticketApprovalStepClientVotes();
        willChange();
        array.removeObject(object);
    }

    /**
     * @return The singular approver.  If this is not a single approver or
     * if there is no vote, null will be returned.
     */
    public TicketApprovalStepClientVote singleApproverVote() {
        // Only the first vote is used, and a CAB step returns null even when it has votes.
        if (singleApprover() && !ticketApprovalStepClientVotes().isEmpty()) {
            return ticketApprovalStepClientVotes().objectAtIndex(0);
        }
        return null;
    }

    public Number errorCode() {
        return (Number) storedValueForKey("errorCode");
    }

    public void setErrorCode(Number value) {
        takeStoredValueForKey(value, "errorCode");
    }

    /**
     * @return True if this approval is for a single approver.
     * Approver type 2 is a CAB vote; all other types have a single approver.
     */
    public boolean singleApprover() {
        // Unknown approver types fall to the default case and count as single, so only
        // CAB_APPROVER gives false.
        switch (approvalProcessStep().approverType().intValue()) {
            case ApprovalProcessStep.CLIENT_APPROVER:
                return true;
            case ApprovalProcessStep.CAB_APPROVER:
                return false;
            case ApprovalProcessStep.LOCATION_APPROVER:
                return true;
            case ApprovalProcessStep.DEPARTMENT_APPROVER:
                return true;
            default:
                return true;
        }
    }

    public boolean isApproved() {
        // Integer.equals returns false for a null status, so a pending step is neither approved
        // nor denied.
        return new Integer(_APPROVED).equals(status()) || new Integer(_OVERRIDDEN).equals(status());
    }

    public boolean isDenied() {
        return new Integer(_DENIED).equals(status());
    }

    public boolean isPending() {
        return status() == null;
    }

    public Number stepNumber() {
        // Gives null when no process step is linked.
        if (approvalProcessStep() != null) {
            return approvalProcessStep().stepNumber();
        }
        return null;
    }

    /**
     * @return A string representation of the current approval status.
     */
    public String statusString() {
        // A null status and an unrecognized value both read "Pending".
        if (status() != null) {
            switch (status().intValue()) {
                case TicketApprovalStep._APPROVED:
                    return "Approved";
                case TicketApprovalStep._DENIED:
                    return "Denied";
                case TicketApprovalStep._OVERRIDDEN:
                    return "Overridden by " + overrideTech().firstInitialAndLastName();
                default:
                    return "Pending";
            }
        }
        return "Pending";
    }

    /**
     * @return The explanation of the single approver's vote, or null if there
     * is none.  For a CAB this just says CAB Vote.
     */
    public String denialExplanation() {
        // CAB steps return fixed text and never read the individual votes.
        if (singleApprover()) {
            // A single-approver step with no vote yet gives null.
            if (!ticketApprovalStepClientVotes().isEmpty()) {
                TicketApprovalStepClientVote aVote = ticketApprovalStepClientVotes().objectAtIndex(0);
                if (aVote != null) {
                    return aVote.explanation();
                }
                return null;
            }
            return null;
        }
        return "CAB Vote";
    }

    /**
     * @return The name of the client that responded or the CAB.
     */
    public String approverName() {
        if (singleApprover()) {
            if (!ticketApprovalStepClientVotes().isEmpty()) {
                TicketApprovalStepClientVote aVote = ticketApprovalStepClientVotes().objectAtIndex(0);
                if (aVote != null) {
                    return aVote.client().displayName();
                }
                return null;
            }
            return null;
        }
        // Reached only for CAB steps, because the single-approver branch above returns in every
        // case.
        if (!singleApprover()) {
            // Gives the CAB's name, or null when the process step has no CAB.
            return approvalProcessStep().cab() != null ? approvalProcessStep().cab().name() : null;
        }
        return null;
    }

    /**
     * Read by statusString when the status is _OVERRIDDEN.
     */
    public Tech overrideTech() {
        return (Tech) storedValueForKey("overrideTech");
    }

    public void setOverrideTech(Tech value) {
        takeStoredValueForKey(value, "overrideTech");
    }

} // End TicketApprovalStep
