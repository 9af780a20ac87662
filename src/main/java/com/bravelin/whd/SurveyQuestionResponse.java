/*
 * Holds one person's answer to one survey question and renders it as readable text. The answer
 * lives in three stored fields (a free-text answer, a semicolon-wrapped list of checkbox option
 * indexes, and a single selection index), and the linked question's display style decides which of
 * them count. responseString and hasResponse both start by reading surveyQuestion(), so a response
 * must be linked to its question before either is called. The nested comparator sorts responses by
 * their questions' display order.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ui.DisplayStyle;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSComparator;
import com.brimemex.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class SurveyQuestionResponse extends MDSGenericRecord {
  /** logging support */
  protected static Logger _logger = LoggerUtils.getLogger(SurveyQuestionResponse.class);

  /* ------------------------ START OF METHOD to make class comparable ------------------------ */
  public static class SurveyQuestionResponseComparator extends NSComparator {
    /**
     * Orders responses by ascending displayOrder of their linked questions, so a response to
     * question 2 sorts before one to question 5. Non-responses or a response without a question
     * raise ComparisonException instead of being ordered.
     */
    public int compare(Object object1, Object object2) throws ComparisonException {
      if (!(object1 instanceof SurveyQuestionResponse && object2 instanceof SurveyQuestionResponse))
        throw new ComparisonException("Attempt to compare non-SurveyQuestionResponse objects");

      SurveyQuestionResponse questionResponse1 = (SurveyQuestionResponse) object1;
      SurveyQuestionResponse questionResponse2 = (SurveyQuestionResponse) object2;

      if (questionResponse1.surveyQuestion() == null)
        throw new ComparisonException(
            "surveyQuestion attribute of surveyQuestionResponse1 was null");

      if (questionResponse2.surveyQuestion() == null)
        throw new ComparisonException(
            "surveyQuestion attribute of surveyQuestionResponse2 was null");

      Integer displayOrder1 = (Integer) questionResponse1.surveyQuestion().displayOrder();
      Integer displayOrder2 = (Integer) questionResponse2.surveyQuestion().displayOrder();

      return displayOrder1.compareTo(displayOrder2);
    }
  }
  /* ------------------------ END OF METHOD to make class comparable ------------------------ */

  //
  // Attribute value accessors
  //

  public String textResponse() {
    return (String) storedValueForKey("textResponse");
  }

  public void setTextResponse(String value) {
    takeStoredValueForKey(value, "textResponse");
  }

  /** contains a string with all of the selections made by the client */
  public String checkBoxResponse() {
    return (String) storedValueForKey("checkBoxResponse");
  }

  public void setCheckBoxResponse(String value) {
    takeStoredValueForKey(value, "checkBoxResponse");
  }

  /**
   * Every index in the stored list is wrapped in semicolons, which lets removal match whole
   * entries. Adding 3 to a null list gives ";3;", then adding 5 gives ";3;5;". A null value is
   * ignored, and duplicates are not checked, so adding 3 twice gives ";3;3;".
   */
  public void addToCheckBoxResponses(Integer value) {
    if (value != null) {
      String selectionsMade = checkBoxResponse();
      if (selectionsMade == null) {
        selectionsMade = ";";
      }
      selectionsMade = selectionsMade + value + ';';
      setCheckBoxResponse(selectionsMade);
    }
  }

  public void removeFromCheckBoxResponses(Integer value) {
    if (value != null) {
      String selectionsMade = checkBoxResponse();
      if (selectionsMade == null) {
        return;
      }
      // Removes every occurrence of the value wrapped in ';'. For example, removing 2 from ";2;"
      // leaves ";".
      String target = ";" + value + ';';
      // A single replace can miss adjacent repeats because matches share a semicolon. With
      // ";2;2;", one pass yields ";2;", and the second pass yields ";". That is why the loop runs
      // until no match remains.
      while (selectionsMade.indexOf(target) >= 0) {
        selectionsMade = selectionsMade.replace(target, ";");
      }
      setCheckBoxResponse(selectionsMade);
    }
  }

  /**
   * Turns the stored list into Integers in stored order, using the parse flag false. A piece that
   * is not a number makes Integer.parseInt throw.
   */
  public NSArray individualCheckBoxResponses() {
    NSMutableArray checkBoxResponses = new NSMutableArray();
    Enumeration responsesEnum =
        MDSUtils.parseValuesFromSemicolonDelimitedString(checkBoxResponse(), false).objectEnumerator();
    while (responsesEnum.hasMoreElements()) {
      checkBoxResponses.addObject(new Integer(Integer.parseInt((String) responsesEnum.nextElement())));
    }
    return checkBoxResponses;
  }

  /** if this corresponds to a popup surveyQuestion, this attr points to the selection made*/
  public Number selection() {
    return (Number) storedValueForKey("selection");
  }

  public void setSelection(Number value) {
    takeStoredValueForKey(value, "selection");
  }

  /**
   * For popup and radio styles, the selection is an index into answerOptionsArray, which is
   * counted after its leading empty option is dropped. For checkboxes, each stored index is mapped
   * to its option text and the results are joined with "; ". With options "Red;Green" and ";0;1;",
   * the result is "Red; Green". For the text style, the result is the text answer itself.
   */
  public String responseString() {
    String str = "";
    DisplayStyle displayStyle = surveyQuestion().displayStyle();

    if (displayStyle.isPopupType() || displayStyle.isRadioBtnType()) {
      Number selection = selection();

      if (selection != null)
        str = (String) (surveyQuestion().answerOptionsArray()).objectAtIndex(selection.intValue());
    } else {
      if (displayStyle.isCheckBoxType()) {
        // A null list or a lone ";" means that every selection was added and then removed, or that
        // none was ever made.
        if (!(checkBoxResponse() == null || checkBoxResponse().trim().equals(";"))) {


          NSArray responses = individualCheckBoxResponses();
          NSArray options = surveyQuestion().answerOptionsArray();
          NSMutableArray responseStrings = new NSMutableArray();


          Enumeration objEnum = responses.objectEnumerator();
          while (objEnum.hasMoreElements()) {
            Number response = (Number) objEnum.nextElement();
            try {
              responseStrings.addObject(options.objectAtIndex(response.intValue()));
            } catch (Exception e) {
              // selections without a matching option are skipped
            }
          }

          str = responseStrings.componentsJoinedByString("; ");
        }
      } else {
        if (displayStyle.isTextType()) {
          if (textResponse() != null)
            str = textResponse();
        }
      }
    }

    // If an explanation was entered for a non-text question, append it to the str already
    // created from the other fields with a separating dash
    if ((!displayStyle.isTextType()) && !MDSUtils.isEmptyOrNullString(textResponse())) {
      if (!MDSUtils.isEmptyOrNullString(str))
        str += " - ";
      // Example: a popup answered "Yes" with the explanation "late" gives "Yes - late", and with
      // no selection it gives just "late".
      str += textResponse();
    }

    return str;
  }

  /**
   * Starts as true and turns false only when the field that matches the style is unset. For
   * checkboxes, ";" counts as unset. For text, only null counts as unset, so an empty string still
   * counts as a response. A style that is none of the four types always reports true.
   */
  public boolean hasResponse() {
    boolean hasResponse = true;
    DisplayStyle displayStyle = surveyQuestion().displayStyle();

    if ((displayStyle.isPopupType() || displayStyle.isRadioBtnType()) && (selection() == null)) {
      hasResponse = false;
    } else {
      if (displayStyle.isCheckBoxType()
          && (checkBoxResponse() == null || checkBoxResponse().trim().equals(";")))
        hasResponse = false;
      else {
        if (displayStyle.isTextType() && (textResponse() == null))
          hasResponse = false;
      }

    }

    return hasResponse;
  }


  //
  // Relationship accessors
  //

  public SurveyQuestion surveyQuestion() {
    return (SurveyQuestion) storedValueForKey("surveyQuestion");
  }

  public void setSurveyQuestion(SurveyQuestion value) {
    takeStoredValueForKey(value, "surveyQuestion");
  }

  /** simply wraps the surveyQuestion().question() attribute in quotes and returns the string */
  public String surveyQuestionString() {
    SurveyQuestion aSurveyQuestion = surveyQuestion();
    if (aSurveyQuestion == null)
      return "[no question provided]";

    return "\"" + aSurveyQuestion.question() + "\"";
  }


  public SurveyResponse surveyResponse() {
    return (SurveyResponse) storedValueForKey("surveyResponse");
  }

  public void setSurveyResponse(SurveyResponse value) {
    takeStoredValueForKey(value, "surveyResponse");
  }
}
