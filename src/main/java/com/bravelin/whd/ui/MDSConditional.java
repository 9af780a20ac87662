/*
 * Conditional component that reads its "condition", "negate" and "lateBinding" bindings during
 * appendToResponse and stores them in fields that the accessors return to the template.
 * booleanForConditionObject turns any value into a truth value: a string by emptiness, a Boolean
 * by its value, a number by comparison with Integer zero, and anything else by non-null. With
 * lateBinding true, form values are pushed during invokeAction instead of takeValuesFromRequest.
 * Because the fields are filled only while rendering, request handling on the same instance uses
 * the lateBinding value from the last render.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;

import org.apache.log4j.Logger;

public class MDSConditional extends MDSDynamicBindingsComponent {
  
  //------------------------------------------------------------------------------------------
  //  Class Attributes
  //------------------------------------------------------------------------------------------
  protected static Logger _logger = LoggerUtils.getLogger(MDSConditional.class);

  //------------------------------------------------------------------------------------------
  //  Instances Attributes
  //------------------------------------------------------------------------------------------
  private Object condition;
  private Object negate;
  private Boolean lateBinding;

  //------------------------------------------------------------------------------------------
  //  Constructor
  //------------------------------------------------------------------------------------------
  public MDSConditional(WOContext aContext) {
    super(aContext);
  }

  //------------------------------------------------------------------------------------------
  //  Overridden Methods
  //------------------------------------------------------------------------------------------
  @Override
  public boolean synchronizesVariablesWithBindings() {
    return false;
  }

  public Object condition() {
    return condition;
  }

  public Object negate() {
    return negate;
  }
  
  public boolean lateBinding() {
    return Boolean.TRUE.equals(lateBinding);
  }

  @Override
  public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
    // With late binding, this phase is skipped and the values are taken in invokeAction instead.
    if (!lateBinding()) super.takeValuesFromRequest(aRequest, aContext);
  }
  
  @Override
  public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
    // Form values are pushed just before the action is invoked, in the same request.
    if (lateBinding()) super.takeValuesFromRequest(aRequest, aContext);
    return super.invokeAction(aRequest, aContext);
  }
  
  @Override
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    condition = valueForBinding("condition");
    negate = valueForBinding("negate");
    // A non-Boolean binding value throws ClassCastException; null leaves late binding off, because
    // lateBinding() only accepts Boolean.TRUE.
    lateBinding = (Boolean)valueForBinding("lateBinding");
    super.appendToResponse(aResponse, aContext);
  }

  //------------------------------------------------------------------------------------------
  //  Properties KVC
  //------------------------------------------------------------------------------------------
  public boolean booleanForConditionObject(Object condition) {
    boolean aCondition = false;
    if (condition instanceof String) {
      // A string is true unless MDSUtils.isEmptyOrNullString reports it empty or null.
      aCondition = (!MDSUtils.isEmptyOrNullString((String)condition));
    } 
    else if (condition instanceof Boolean) {
      aCondition = ((condition == null) ? false : ((Boolean)condition).booleanValue());
    } 
    else if (condition instanceof Number) {
      // Only a value equal to Integer zero is false. Integer.equals rejects other Number types, so
      // Long 0L or Double 0.0 evaluate to true.
      aCondition = ((condition == null) ? false : (!new Integer(0).equals(condition)));
    }
    else {
      // Null reaches this branch, because instanceof is false for null, and gives false; any other
      // non-null object gives true.
      aCondition = (condition != null);
    }
    return aCondition;
  }
  
  public boolean conditionEvaluation() {
    return booleanForConditionObject(condition());
  }
  
  public boolean negateEvaluation() {
    return booleanForConditionObject(negate());
  }
  
} // End of MDSConditional class declaration
