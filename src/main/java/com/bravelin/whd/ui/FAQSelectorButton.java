/*
 * Renders a button that, when its action fires, opens an FAQ search popup set up with the form
 * name, text element name and problem type taken from this component's bindings. Bindings are not
 * synchronized, so each accessor reads its binding when called, and the action passes the three
 * current values into the popup.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.ProblemType;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class FAQSelectorButton
	extends ERXComponent {
	
    protected static Logger _logger = LoggerUtils.getLogger(FAQSelectorButton.class);

    private static final String _FORM_NAME_KEY = "formName";
    private static final String _TEXT_ELEMENT_NAME_KEY = "textElementName";
    private static final String _PROBLEM_TYPE_KEY = "problemType";
    
	
	/**
	 * Public constructor
	 * @param context the session's context
	 */
	public FAQSelectorButton(WOContext context) {
		super(context);
	}
	
	
	/**
	 * 'synchronizesVariablesWithBindings()' overridden to return false;
	 * bindings are read on demand.
	 */
	@Override
	public boolean synchronizesVariablesWithBindings() {
		// With false, no instance fields receive binding values automatically, so the binding
		// accessors below read each value when they are called.
		return false;
	}
	

    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
       super.appendToResponse(aResponse, aContext);
	}  
	  
	
    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    
    public String formName() {
    	return (String)valueForBinding(_FORM_NAME_KEY);
    }
    
    
    public String textElementName() {
    	return (String)valueForBinding(_TEXT_ELEMENT_NAME_KEY);
    }
    
    
    public ProblemType problemType() {
    	return (ProblemType)valueForBinding(_PROBLEM_TYPE_KEY);
    }
    
    
    /**
     * Calls init with the current binding values before returning the page, so the popup is
     * configured before it renders.
     */
    public WOComponent showFaqPopupWindow() {
      FaqSearchPopup nextPage = (FaqSearchPopup)pageWithName("FaqSearchPopup");
      nextPage.init(formName(), textElementName(), problemType());
      return nextPage;
    }

}
