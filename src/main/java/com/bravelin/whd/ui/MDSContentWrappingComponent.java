/*
 * Base class for components that wrap template content. componentContentString renders the wrapped
 * child template into a separate WOResponse and returns its text, or an empty string when there is
 * no child template or it is the empty group. While the content renders, the context's current
 * component is switched to the parent and then restored.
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
    String contentStr = "";
    final WOContext wocontext = context();
    // The component the context is rendering at this moment; its child template is the content
    // placed inside it.
    final WOComponent wocomponent = wocontext.component(); 
    WOElement woelement = wocomponent._childTemplate();
    if (woelement != null && woelement != WODynamicGroup.EmptyGroup()) {
      // The wrapped content's bindings belong to the parent, so the context must point at the
      // parent while the content renders.
      wocontext._setCurrentComponent(wocomponent.parent());
      // A separate response captures the content as text instead of writing it into the page being
      // built.
      WOResponse woresponse = new WOResponse();
      woelement.appendToResponse(woresponse, wocontext);
      contentStr = woresponse.contentString();
      // Restores the wrapper as current component, so elements rendered after this call resolve
      // against it again.
      wocontext._setCurrentComponent(wocomponent);
    }
    return contentStr;
  }

} // End of MDSContentWrappingComponent class declaration
