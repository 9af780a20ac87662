package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSComparator;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSTimestamp;
import com.brimemex.foundation.NSValidation;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * One reply to a survey. It is tied to a job ticket, client and tech, and owns one
 * SurveyQuestionResponse per question.
 */
public class SurveyResponse extends MDSGenericRecord {
  /** logging support */
  protected static Logger _logger = LoggerUtils.getLogger(SurveyResponse.class);


  /** default constructor */
  public SurveyResponse() {
    super();
  }

  //
  // Object method overrides
  //

  public void validateForSave() throws NSValidation.ValidationException {
    super.validateForSave();
  }

  public static class SurveyResponseTicketComparator extends NSComparator {
    /**
     * Orders responses by their job ticket id. Throws when either argument is not a SurveyResponse
     * or has no job ticket.
     */
    public int compare(Object object1, Object object2) throws ComparisonException {
      if (!(object1 instanceof SurveyResponse && object2 instanceof SurveyResponse))
        throw new ComparisonException("Attempt to compare non-SurveyResponse objects");

      if (object1 == null || object2 == null)
        throw new ComparisonException("Attempt to compare a null SurveyResponse object");

      JobTicket ticket1 = ((SurveyResponse) object1).jobTicket();
      JobTicket ticket2 = ((SurveyResponse) object2).jobTicket();

      if (ticket1 == null || ticket2 == null)
        throw new ComparisonException("Attempt to compare a SurveyResponse object with a null jobTicket");

      Integer ticketId1 = (Integer) ticket1.jobTicketId();
      Integer ticketId2 = (Integer) ticket2.jobTicketId();

      return ticketId1.compareTo(ticketId2);
    }
  }

  // Attribute value accessors

  public Number deleted() {
    Number deleted = (Number) storedValueForKey("deleted");
    // A null deleted value reads as 0.
    return deleted == null ? new Integer(0) : deleted;
  }

  public void setDeleted(Number value) {
    takeStoredValueForKey(value, "deleted");
  }

  // Relationship accessors

  public Client client() {
    return (Client) storedValueForKey("client");
  }

  public void setClient(Client value) {
    takeStoredValueForKey(value, "client");
  }

  public Tech tech() {
    return (Tech) storedValueForKey("tech");
  }

  public void setTech(Tech value) {
    takeStoredValueForKey(value, "tech");
  }

  /** returns the ticket associated with this response */
  public JobTicket jobTicket() {
    return (JobTicket) storedValueForKey("jobTicket");
  }

  public void setJobTicket(JobTicket value) {
    takeStoredValueForKey(value, "jobTicket");
  }

  public Survey survey() {
    return (Survey) storedValueForKey("survey");
  }

  public void setSurvey(Survey value) {
    takeStoredValueForKey(value, "survey");
  }

  public NSTimestamp responseDate() {
    return (NSTimestamp) storedValueForKey("responseDate");
  }

  public void setResponseDate(NSTimestamp value) {
    takeStoredValueForKey(value, "responseDate");
  }

  /**
   * Used to provide the invitationDate value for the *first* invitation that was sent out.
   */
  public NSTimestamp emailInvitationDate() {
    return (NSTimestamp) storedValueForKey("emailInvitationDate");
  }

  public void setEmailInvitationDate(NSTimestamp value) {
    takeStoredValueForKey(value, "emailInvitationDate");
  }

  /**
   * Returns the date on which the latest invitation was sent to receive survey feedback.
   * It uses the latestInvitationDate if it has been set; if it hasn't been set, then it
   * uses the data from emailInvitationDate(), which will indicate the date of only the
   * first invitation.
   */
  public NSTimestamp latestInvitationDate() {
    NSTimestamp latestInvitationDate = (NSTimestamp) storedValueForKey("latestInvitationDate");

    // With no latest date stored, the first invitation date is used instead, and that may also be
    // null.
    if (latestInvitationDate == null)
      latestInvitationDate = emailInvitationDate();

    return latestInvitationDate;
  }

  public void setLatestInvitationDate(NSTimestamp value) {
    takeStoredValueForKey(value, "latestInvitationDate");
  }

  /**
   *  Holds a count of how many invitations were sent out. Returns zero if no count
   * has been stored.
   */
  public Number invitationCount() {
    Number invitationCount = (Number) storedValueForKey("invitationCount");
    // A null count reads as 0, so the first incrementInvitationCount() stores 1.
    return invitationCount == null ? new Integer(0) : invitationCount;
  }

  public void setInvitationCount(Number value) {
    takeStoredValueForKey(value, "invitationCount");
  }

  public void incrementInvitationCount() {
    setInvitationCount(invitationCount().intValue() + 1);
  }

  /**
   * Creates a set of blank SurveyQuestionResponse objects and associates them with this
   * SurveyResponse. These blank SurveyQuestionResponses will correspond to the
   * SurveyQuestions that belong to this SurveyResponse's Survey.
   * The array created by this method will be ordered according to the displayOrder attribute
   * of the corresponding SurveyQuestion objects.
   * If this SurveyResponse HAS questionResponses associated with it, then the ordered array
   * containing them will simply be returned.
   */
  public NSArray generateSurveyQuestionResponses() {
    // Existing responses count only if their question is present and not deleted. If every
    // existing response points to a deleted question, a new blank set is generated and replaces
    // the relationship.
    NSArray surveyQuestionResponses = orderedSurveyQuestionResponses();

    // Only add a set of blank responses if none are present already
    if (surveyQuestionResponses == null || surveyQuestionResponses.count() == 0) {
      // With no survey, nothing is inserted and the empty or null array is returned as it was.
      if (survey() != null) {
        NSMutableArray newSurveyQuestionResponses = new NSMutableArray();

        Enumeration surveyQuestionsEnum = survey().createOrderedSurveyQuestionsArray().objectEnumerator();
        while (surveyQuestionsEnum.hasMoreElements()) {
          SurveyQuestion aSurveyQuestion = (SurveyQuestion) surveyQuestionsEnum.nextElement();
          SurveyQuestionResponse aQuestionResponse = new SurveyQuestionResponse();
          // Insert this object into the same EC that this SurveyResponse is sitting in
          editingContext().insertObject(aQuestionResponse);
          aQuestionResponse.setSurveyQuestion(aSurveyQuestion);
          aQuestionResponse.setSurveyResponse(this);
          newSurveyQuestionResponses.addObject(aQuestionResponse);
        }

        surveyQuestionResponses = newSurveyQuestionResponses;

        // notify the EC of the change before replacing the relationship
        willChange();
        // Replaces the whole relationship with the new blank set.
        setSurveyQuestionResponses(surveyQuestionResponses);
      }
    }

    return surveyQuestionResponses;
  }

  /**
   * Returns an unordered array of the SurveyQuestionResponse objects that are associated with
   * this SurveyResponse.
   * This method returns an array, which may very well be empty (or null). If you want to make
   * sure that at least one array is present (which may hold empty responses), additional 
   * logic must be implemented outside of this method.
   */
  public NSArray surveyQuestionResponses() {
    NSArray array = (NSArray) storedValueForKey("surveyQuestionResponses");

    return array;
  }

  /**
   * Returns the SurveyQuestionResponses for this SurveyResponse ordered according to the
   * displayOrder attribute of their corresponding SurveyQuestion objects. If there is no
   * SurveyQuestion object associated with one or more of the SurveyQuestionResponse objects,
   * or that SurveyQuestion is deleted, then those SurveyQuestionResponse objects will be
   * excluded from the array returned by this method (they will be present in the array
   * returned by surveyQuestionResponses()).
   * This method returns an array, which may very well be empty (or null). If you want to make
   * sure that at least one array is present (which may hold empty responses), additional 
   * logic must be implemented outside of this method.
   */
  public NSMutableArray orderedSurveyQuestionResponses() {
    // Returns null when the relationship is null. Responses without a question are already
    // filtered out here, so the comparator's null-question exception cannot arise from them.
    NSMutableArray orderedSurveyQuestionResponses =
        filterQuestionResponsesWithDeletedQuestionsFromArray(surveyQuestionResponses());

    // Sort the response questions by display order
    if (orderedSurveyQuestionResponses != null)
      try {
        orderedSurveyQuestionResponses.sortUsingComparator(new SurveyQuestionResponse.SurveyQuestionResponseComparator());
      } catch (Exception e) {
        // If sorting fails, the filtered array is still returned, in its unsorted order.
        _logger.error("Caught exception while attempting to sort survey question responses.", e);
      }

    return orderedSurveyQuestionResponses;
  }

  /**
   * Searches the unfiltered relationship, so responses to deleted questions can match too.
   * Matching uses Number.equals, so an Integer 3 does not match a Long 3. The first match wins,
   * and null is returned when questionNumber is null or nothing matches.
   */
  public SurveyQuestionResponse responseToQuestionNumber(Number questionNumber) {
    SurveyQuestionResponse responseToQuestionNumber = null;

    if (questionNumber != null && surveyQuestionResponses() != null) {
      SurveyQuestionResponse aResponse;
      Enumeration objEnum = surveyQuestionResponses().objectEnumerator();
      while (objEnum.hasMoreElements()) {
        aResponse = (SurveyQuestionResponse) objEnum.nextElement();
        if (aResponse.surveyQuestion() != null && questionNumber.equals(aResponse.surveyQuestion().displayOrder())) {
          responseToQuestionNumber = aResponse;
          break;
        }
      }
    }

    return responseToQuestionNumber;
  }

  /**
   * Takes an array of question responses as the parameter, removes any question responses
   * that have null attached objects as surveyQuestion attributes or that correspond to
   * deleted surveyQuestions, and returns a mutable array containing what's left.
   */
  public NSMutableArray filterQuestionResponsesWithDeletedQuestionsFromArray(NSArray surveyQuestionResponses) {
    // A null input gives null rather than an empty array. Kept responses stay in their input
    // order.
    NSMutableArray filteredQuestionResponses = null;

    if (surveyQuestionResponses != null) {
      filteredQuestionResponses = new NSMutableArray();
      Enumeration quesRespEnum = surveyQuestionResponses.objectEnumerator();
      while (quesRespEnum.hasMoreElements()) {
        SurveyQuestionResponse aSurveyQuestionResponse = (SurveyQuestionResponse) quesRespEnum.nextElement();
        SurveyQuestion aSurveyQuestion = aSurveyQuestionResponse.surveyQuestion();

        if (aSurveyQuestion != null && !aSurveyQuestion.isDeleted()) {
          filteredQuestionResponses.addObject(aSurveyQuestionResponse);
        }
      }
    }

    return filteredQuestionResponses;
  }

  /**
   * Sets the surveyQuestionResponses made to this survey to the value provided. Note that
   * NO CHECK is done to ensure that the array provided isn't null or doesn't have elements.
   */
  public void setSurveyQuestionResponses(NSArray value) {
    takeStoredValueForKey(value, "surveyQuestionResponses");
  }

  public void addToSurveyQuestionResponses(SurveyQuestionResponse object) {
    includeObjectIntoPropertyWithKey(object, "surveyQuestionResponses");
  }

  public void removeFromSurveyQuestionResponses(SurveyQuestionResponse object) {
    excludeObjectFromPropertyWithKey(object, "surveyQuestionResponses");
  }
}
