/*
 * Per-tech preference component that walks the subscriber's link ids in aLinkId and shows, for
 * each, its descriptor and whether this tech has it enabled. The tech and subscriber properties
 * are cached from the bindings and cleared at the start of each render. A one-entry cache avoids
 * filtering the link list again for the same id.
 */
package com.bravelin.whd.discovery.custom;

import com.bravelin.util.MDSPlugInComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;

public class CustomLinksTechPrefPanelExtensions extends MDSPlugInComponent
{
  private CustomLinksDiscoveryEngine.CustomLinksTechProperties _perTechProperties;
  private CustomLinksDiscoveryEngine.CustomLinksSubscriberProperties _perSubscriberProperties;
  public Number aLinkId;

  public CustomLinksTechPrefPanelExtensions(WOContext context)
  {
    super(context);
  }
  
  public boolean synchronizesVariablesWithBindings()
  {
    return false;
  }

  @Override
  public void appendToResponse(WOResponse aResponse, WOContext aContext)
  {
    // Clearing both caches makes each render read the bindings afresh; perSubscriberProperties is
    // derived from perTechProperties, so both must go together.
    _perTechProperties = null;  // binding may have changed
    _perSubscriberProperties = null;  // binding may have changed
    super.appendToResponse(aResponse, aContext);
  }
  
  public CustomLinksDiscoveryEngine.CustomLinksTechProperties perTechProperties()
  {
    if (_perTechProperties == null) {
      _perTechProperties = (CustomLinksDiscoveryEngine.CustomLinksTechProperties)valueForBinding("perTechProperties");
    }
    
    return _perTechProperties;
  }

  public CustomLinksDiscoveryEngine.CustomLinksSubscriberProperties perSubscriberProperties()
  {
    if (_perSubscriberProperties == null) {
      _perSubscriberProperties = (CustomLinksDiscoveryEngine.CustomLinksSubscriberProperties)perTechProperties().subscriberProperties();
    }
    
    return _perSubscriberProperties;
  }

  public boolean isEditMode()
  {
    return !Boolean.FALSE.equals(valueForBinding("isEditMode"));
  }
  
  /**
   * Last id looked up and the descriptor found for it.
   */
  private Number prevLinkId = null;
  private LinkDescriptor prevLinkDescriptor = null;

  public LinkDescriptor aLinkDescriptor()
  {
    // The ids are compared by reference, so an equal value held in a different Number object
    // triggers a fresh lookup.
    if (prevLinkId != aLinkId) {
      NSArray matchingLinkIds = EOQualifier.filteredArrayWithQualifier(perSubscriberProperties().linkDescriptors(),
          EOQualifier.qualifierWithQualifierFormat("id = %@", new NSArray(aLinkId)));
      // aLinkId must match a descriptor in the list; with no match, objectAtIndex(0) throws on the
      // empty result.
      prevLinkDescriptor = (LinkDescriptor)matchingLinkIds.objectAtIndex(0);
      prevLinkId = aLinkId;
    }
    
    return prevLinkDescriptor;
  }
  
  public boolean isLinkEnabled()
  {
    return perTechProperties().enabledToolIds().containsObject(aLinkId);
  }
}
