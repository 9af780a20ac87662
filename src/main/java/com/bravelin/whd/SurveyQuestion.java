package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ui.DisplayStyle;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSComparator;
import com.brimemex.foundation.NSMutableArray;

import org.apache.log4j.Logger;

/**
 * Survey question record whose attributes are read and written through stored keys. The deleted
 * flag counts as set only when it holds 1.
 */
public class SurveyQuestion extends MDSGenericRecord {
    /** logging support */
    protected static Logger _logger = LoggerUtils.getLogger(SurveyQuestion.class);

    public static final String DEFAULT_EXPLANATION_LBL = "Please explain:";


    /* ------------------------ START OF METHOD to make class comparable ------------------------ */
    public static class SurveyQuestionComparator extends NSComparator {
        /**
         * Orders questions by displayOrder, ascending. A question with no displayOrder sorts ahead
         * of any that has one, and two missing orders compare equal, so orders null, 1, 3 stay in
         * that sequence.
         */
        public int compare(Object object1, Object object2) throws ComparisonException {

            // instanceof is false for null, so a null argument is rejected here as well.
            if (!(object1 instanceof SurveyQuestion && object2 instanceof SurveyQuestion))
                throw new ComparisonException("Attempt to compare non-SurveyQuestion objects");

            Integer displayOrder1 = (object1 == null) ? null : (Integer)((SurveyQuestion)object1).displayOrder();
            Integer displayOrder2 = (object2 == null) ? null : (Integer)((SurveyQuestion)object2).displayOrder();

            if (displayOrder1 != null && displayOrder2 != null) {
                return displayOrder1.compareTo(displayOrder2);
            } else { // one of them must be null
                if (displayOrder1 == null && displayOrder2 == null) {
                    return 0;
                } else {
                    if (displayOrder1 == null)
                        return -1; // null one comes first
                    else
                        return 1; // null is always less than non-null - just the way it is!
                }
            }
        }
    }
    /* ------------------------ END OF METHOD to make class comparable ------------------------ */

    /** default constructor */
    public SurveyQuestion() {
        super();

        // Stays true from construction until validateForSave clears it.
        _isNew = true;
    }

    private boolean _isNew = false;

    public boolean isNew() {
        return _isNew;
    }

    public void setIsNew(boolean newIsNew) {
        _isNew = newIsNew;
    }

    public void awakeFromInsertion(EOEditingContext ec) {
        super.awakeFromInsertion(ec);
        // A newly inserted question starts explicitly not deleted and is treated as new until its
        // first save.
        setDeleted(new Integer(0));
        setIsNew(true);
    }

    public void validateForSave() {
        super.validateForSave();
        // Only a null question is replaced with "Undefined"; an empty string is kept as it is.
        if (question() == null)
            setQuestion("Undefined");

        // Cleared only after super.validateForSave() returns; if that throws, the question stays
        // new.
        setIsNew(false);
    }

    /** creates a clone of the current object and returns the clone. Can be used to
      * create a survey question with the same values without having to set each
      * property on the new SurveyQuestion to the same values as the current one
      */
    public SurveyQuestion cloneQuestion() {
        // Returns null if copying throws. The exception is logged, not rethrown, so callers must
        // check for null.
        SurveyQuestion clone = null;

        try {
            clone = new SurveyQuestion();
            MDSUtils.copyAttributesAndRelationshipsFromEntityToNewEntity(this, clone);
        } catch (Exception e) {
            _logger.error("Exception while attempting to clone a SurveyQuestion:", e);
        }

        return clone;
    }

    /** same as cloneQuestion(), except that the clone object is created without any
      * of the relationship attributes copied over (only attributes are copied)
      */
    public SurveyQuestion cloneQuestionNoRelationships() {
        // Returns null if copying throws, just as cloneQuestion does.
        SurveyQuestion clone = null;

        try {
            clone = new SurveyQuestion();
            MDSUtils.copyAttributesFromEntityToNewEntity(this, clone);
        } catch (Exception e) {
            _logger.error("Exception while attempting to clone a SurveyQuestion:", e);
        }

        return clone;
    }

    // Attribute value accessors

    public Number deleted() {
        return (Number) storedValueForKey("deleted");
    }

    public void setDeleted(Number value) {
        takeStoredValueForKey(value, "deleted");
    }

    /** returns bool indicating whether or not the question is deleted
      */
    public boolean isDeleted() {
        // Only an Integer 1 counts as deleted. Null, 0 and other values all read as not deleted.
        return new Integer(1).equals(deleted());
    }


    public String question() {
        String question = (String) storedValueForKey("question");

        return question;
    }

    public String questionWithNumber() {
        // For example, order 3 gives "(3) How was service?".
        return "(" + displayOrder() + ") " + question();
    }


    public void setQuestion(String value) {
        takeStoredValueForKey(value, "question");
    }

    public String explanationLbl() {
        return (String) storedValueForKey("explanationLbl");
    }

    public void setExplanationLbl(String value) {
        takeStoredValueForKey(value, "explanationLbl");
    }

    public Number answerType() {
        Number answerType = (Number) storedValueForKey("answerType");

        // A null answerType reads as TEXT's stored value, so an unset question behaves as a text
        // question.
        return answerType == null ? DisplayStyle.TEXT.storableValue : answerType;
    }

    public void setAnswerType(Number value) {
        takeStoredValueForKey(value, "answerType");
    }


    private DisplayStyle _displayStyle = null;
    /** Just a convenience method that calls DisplayStyle.styleForStoredValue(answerType())
      * and returns the result
      */
    public DisplayStyle displayStyle() {
        // Computed once and cached. A later setAnswerType call does not refresh the cache; only
        // setDisplayStyle updates both.
        if (_displayStyle == null) {
            _displayStyle = DisplayStyle.styleForStoredValue(answerType());
        }
        return _displayStyle;
    }


    /**
     * value must not be null, because its storableValue is read below.
     */
    public void setDisplayStyle(DisplayStyle value) {
      _displayStyle = value;

        // a text answer gets no separate explanation box
        if (_displayStyle == DisplayStyle.TEXT)
            setAddExplanationBox(0);

        // now set the **stored** display style to what was passed in
        setAnswerType(_displayStyle.storableValue);
    }

    public String answerOptions() {
        return (String) storedValueForKey("answerOptions");
    }

    /** parses the semicolon delimited string returned by answerOptions() into
      * an array, dropping a leading empty option, and returns the array
      */
    public NSMutableArray answerOptionsArray() {
        // Selection and checkbox values in SurveyQuestionResponse are indexes into this array,
        // counted after the leading empty option is dropped.
        NSMutableArray answerOptionsArray = MDSUtils.parseValuesFromSemicolonDelimitedString(answerOptions(), true);

        if (answerOptionsArray != null && answerOptionsArray.count() > 0) {
            String firstOption = (String) answerOptionsArray.objectAtIndex(0);
            if (firstOption != null && firstOption.equals("")) {
               answerOptionsArray.removeObjectAtIndex(0);
            }
        }

        return answerOptionsArray;
    }

    public void setAnswerOptions(String value) {
        takeStoredValueForKey(value, "answerOptions");
    }

    public Number numberOfColumnsForAnswer() {
        return (Number) storedValueForKey("numberOfColumnsForAnswer");
    }

    public void setNumberOfColumnsForAnswer(Number value) {
        takeStoredValueForKey(value, "numberOfColumnsForAnswer");
    }

    public Number addExplanationBox() {
        return (Number) storedValueForKey("addExplanationBox");
    }

    /** returns bool indicating whether or not an explanation box is added
      */
    public boolean addExplanationBoxBoolean() {
        // Same test as needsAnswerExplanation(): only a stored 1 means yes, and null means no.
        return new Integer(1).equals(addExplanationBox());
    }

    public void setAddExplanationBox(Number value) {
        takeStoredValueForKey(value, "addExplanationBox");
    }

    public boolean needsAnswerExplanation() {
        return new Integer(1).equals(addExplanationBox());
    }

    /**
     *  Returns the stored boolean value for whether a response is required as a Number.
     * If not set, returns null.
     */
    public Number requiresResponse() {
        return (Number) storedValueForKey("requiresResponse");
    }

    public Number requiredStatus() {
        // A null or any value other than 1 maps to VIEW.
        if (new Integer(1).equals(requiresResponse())) {
            return Permission.REQUIRED;
        } else {
            return Permission.VIEW;
        }
    }

    /** returns bool indicating whether or not answer is required
      */
    public boolean requiresResponseBoolean() {
        return new Integer(1).equals(requiresResponse());
    }

    public void setRequiresResponse(Number value) {
        takeStoredValueForKey(value, "requiresResponse");
    }

    public Number displayOrder() {
        return (Number) storedValueForKey("displayOrder");
    }

    public void setDisplayOrder(Number value) {
        takeStoredValueForKey(value, "displayOrder");
    }

    // Relationship accessors

    public Survey survey() {
        return (Survey) storedValueForKey("survey");
    }

    public void setSurvey(Survey value) {
        takeStoredValueForKey(value, "survey");
    }

    /** returns "QUESTION_" followed by the display order */
    public String uniqueId() {
        // Derived from displayOrder, so order 3 gives "QUESTION_3" and a null order gives
        // "QUESTION_null".
        return "QUESTION_" + displayOrder();
    }
}
