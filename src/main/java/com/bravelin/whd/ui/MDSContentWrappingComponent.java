/*
 * Base component for components that need their wrapped content as a string instead of writing it
 * straight into the page. componentContentString renders the child template into a separate
 * response and returns its text. While it renders, the parent is the current component, so
 * bindings in the content resolve in the parent's scope. The current component is set back
 * afterwards.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WOResponse;
import com.brimemex.appserver._private.WODynamicGroup;

import er.extensions.components.ERXComponent;

/**
 * <b>MDSContentWrappingComponent</b> is the extended super class of components that wraps WOcomponent content. 
 */
public class MDSContentWrappingComponent extends ERXComponent {
  
  //------------------------------------------------------------------------------------------
  //  Internal Exceptions Classes
  //------------------------------------------------------------------------------------------
  public static class ContentNotUsableStringException extends Exception {}
  
  //------------------------------------------------------------------------------------------
  //  Constructors
  //------------------------------------------------------------------------------------------
  public MDSContentWrappingComponent(WOContext aContext) {
    super(aContext); 
  }

  //------------------------------------------------------------------------------------------
  //  Processing
  //------------------------------------------------------------------------------------------
  public String componentContentString() throws ContentNotUsableStringException {
    // Stays empty when there is no child template or only the empty group.
    String contentStr = "";
    final WOContext context = context();
    final WOComponent component = context.component(); 
    WOElement childTemplate = component._childTemplate();
    if (childTemplate != null && childTemplate != WODynamicGroup.EmptyGroup()) {
      // Makes content bindings evaluate against the parent, where the content was written.
      context._setCurrentComponent(component.parent());
      // A separate response keeps the captured content out of the page output.
      WOResponse contentResponse = new WOResponse();
      childTemplate.appendToResponse(contentResponse, context);
      contentStr = contentResponse.contentString();
      // Restores the current component so that later rendering of this component sees itself
      // again.
      context._setCurrentComponent(component);
    }
    return contentStr;
  }

} // End of MDSContentWrappingComponent class declaration
