/*
 * Persisted approval record for a job ticket, read and written through key-value storage and
 * linked to a job ticket, an approval process, a client approver, a creating tech and a to-many
 * set of ticket approval steps. Its state predicates are worked out from those steps on each call:
 * a step status of 0 means denied and a null status means unanswered. A non-null approval date
 * marks the approval as finalized and overrides the step checks in isApproved. isPending and
 * isDenied combine the same predicates.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.eof.ERXQ;

import org.apache.log4j.Logger;

public class TicketApproval extends MDSGenericRecord
{
	protected static Logger _logger = LoggerUtils.getLogger(TicketApproval.class);
	
	public Number id()
	{
		return (Number)storedValueForKey("id");
	}
	
	//========================================================================================
	
	public NSTimestamp creationDate()
  {
    return (NSTimestamp)storedValueForKey("creationDate");
  }

  public void setCreationDate(NSTimestamp value)
  {
    takeStoredValueForKey(value, "creationDate");
  }
  
	//========================================================================================
	
	public NSTimestamp approvalDate()
  {
    return (NSTimestamp)storedValueForKey("approvalDate");
  }

  public void setApprovalDate(NSTimestamp value)
  {
    takeStoredValueForKey(value, "approvalDate");
  }
	
	//========================================================================================
  
	public Number status()
  {
    return (Number)storedValueForKey("status");
  }

  public void setStatus(Number value)
  {
    takeStoredValueForKey(value, "status");
  }
	
	//========================================================================================
  
	/** Returns the jobTicket */
	public JobTicket jobTicket()
  {
    return (JobTicket)storedValueForKey("jobTicket");
  }

	/** Sets the jobTicket to the new value */
  public void setJobTicket(JobTicket value)
  {
    takeStoredValueForKey(value, "jobTicket");
  }
	
	//========================================================================================
  
	public ApprovalProcess approvalProcess()
  {
    return (ApprovalProcess)storedValueForKey("approvalProcess");
  }

  public void setApprovalProcess(ApprovalProcess value)
  {
    takeStoredValueForKey(value, "approvalProcess");
  }
	
	//========================================================================================
  
  /** Returns the clientApprover */
	public Client clientApprover()
  {
    return (Client)storedValueForKey("clientApprover");
  }

  /** Sets the clientApprover to the new value */
  public void setClientApprover(Client value)
  {
    takeStoredValueForKey(value,"clientApprover");
  }
	
	//========================================================================================
  
	/** Return the techCreator */
	public Tech techCreator()
  {
    return (Tech)storedValueForKey("techCreator");
  }

	/** Sets the techCreator to the new value */
  public void setTechCreator(Tech value)
  {
    takeStoredValueForKey(value, "techCreator");
  }
	
	//========================================================================================
  
	public NSArray<TicketApprovalStep> ticketApprovalSteps()
  {
    return (NSArray) storedValueForKey("ticketApprovalSteps");
  }

	public NSArray sortedTicketApprovalSteps()
  {
    // Steps are ordered ascending by the step number of the process step each one is linked to, so
    // the result follows the process order rather than the stored relationship order.
    EOSortOrdering stepOrder = EOSortOrdering.sortOrderingWithKey("approvalProcessStep.stepNumber", EOSortOrdering.CompareAscending);
    NSMutableArray orderings = new NSMutableArray(stepOrder);
    orderings.addObject(stepOrder);
    return EOSortOrdering.sortedArrayUsingKeyOrderArray(ticketApprovalSteps(), orderings);
  }
  public void setTicketApprovalSteps(NSMutableArray value)
  {
    takeStoredValueForKey(value, "ticketApprovalSteps");
  }

  public void addToTicketApprovalSteps(TicketApprovalStep object)
  {
    // The stored relationship must really be an NSMutableArray for this cast to succeed.
    // willChange is called before the mutation so the editing context records the change.
    NSMutableArray array = (NSMutableArray)ticketApprovalSteps();
    willChange();
    array.addObject(object);
  }

  public void removeFromTicketApprovalSteps(TicketApprovalStep object)
  {
    NSMutableArray array = (NSMutableArray)ticketApprovalSteps();
    willChange();
    array.removeObject(object);
  }
  
  //========================================================================================
  
  public Number error()
  {
    return (Number)storedValueForKey("error");
  }
  
  public void setError(Number value)
  {
    this.takeStoredValueForKey(value, "error");
  }
  
  //========================================================================================
  
  public String errorMessage()
  {
    return (String)storedValueForKey("errorMessage");
  }
  
  public void setErrorMessage(String value)
  {
    this.takeStoredValueForKey(value, "errorMessage");
  }
	
	//========================================================================================
  
	public boolean hasError()
  {
    // This looks only at errorCode on the steps, not at this record's own error or errorMessage
    // attributes.
    return ERXQ.filtered(ticketApprovalSteps(), ERXQ.isNotNull("errorCode")).count() > 0;
  }

	public boolean allStepsApproved()
  {
    // Any non-null status other than 0 counts as approved. For statuses [1, 2, null], one step
    // matches, so the result is false. With no steps the count is 0 and the result is true.
    return ERXQ.filtered(ticketApprovalSteps(), ERXQ.or(ERXQ.equals("status",new Integer(0)),ERXQ.isNull("status"))).count() <= 0;
  }

	public boolean allStepsHaveStatus()
  {
    // This is also true when there are no steps, so it relies on allStepsCreated to reject an
    // approval that has not produced its steps yet.
    return ERXQ.filtered(ticketApprovalSteps(), ERXQ.isNull("status")).count() == 0;
  }

	public boolean anyStepDenied()
  {
    return ERXQ.filtered(ticketApprovalSteps(), ERXQ.equals("status",new Integer(0))).count() > 0;
  }
	
	public boolean allStepsCreated()
  {
    // The process's step count is compared with the number of ticket steps whose linked process
    // step has deleted equal to 0. For example, a process with 3 steps and a ticket with 3 steps,
    // one linked to a deleted process step, gives 3 against 2, which is false.
    return approvalProcess().approvalProcessSteps().count() == ERXQ.filtered(ticketApprovalSteps(), ERXQ.equals("approvalProcessStep.deleted", new Integer(0))).count();
  }
  
	/** Approved once finalized, or once every step exists, has a status and none is denied */
	public boolean isApproved()
  {
    // A finalized approval short-circuits and skips the step checks entirely. Otherwise all three
    // step predicates must hold.
    return this.approvalWasFinalized() || (allStepsCreated() && allStepsHaveStatus() && allStepsApproved());
  }
  
  
  /** A TicketApproval counts as finalized once its approval date is set. */
  public boolean approvalWasFinalized()
  {
    return this.approvalDate() != null;
  }
  
  //========================================================================================
  
  public Number highestStep()
  {
    // The last entry of the process's ascending step list has the largest step number. A process
    // with no steps gives null.
    ApprovalProcessStep highestStep = this.approvalProcess().sortedAppovalProcessSteps().lastObject();
    if(highestStep != null)
    {
      return highestStep.stepNumber();
    }
    return null;
  }
	
	public String uniqueId()
  {
    // The key combines the job ticket's id with this record's id, so a job ticket must be set
    // before this is called.
    return "APPROVAL_" + this.jobTicket().jobTicketId().toString() + "_" + this.id();
  }
  
    // A deleted approval is never pending; otherwise it is pending while it is still being approved or not.
  	public boolean isPending()
  	{
  		// Pending only while not finalized and no step is denied, and either a step is still
  		// missing or a created step is still without a status.
  		return !this.isDeleted() && !this.approvalWasFinalized() && !this.isDenied() && (!this.allStepsCreated() || !this.allStepsHaveStatus());
  	}
  
    // Being denied can also be its own status
  	public boolean isDenied()
    {
  		// This currently depends only on the step statuses. It ignores approvalDate and the
  		// deleted flag.
  		return this.anyStepDenied();
    }
  
  	public Number deleted()
    {
      return (Number)storedValueForKey("deleted");
    }

    public void setDeleted(Number value)
    {
      takeStoredValueForKey(value, "deleted");
    }

    public boolean isDeleted()
    {
    	// Equality is tested against an Integer 1, so a null deleted value or any other value
    	// means not deleted.
    	return new Integer(1).equals(this.deleted());
    }
  
  
  
}
