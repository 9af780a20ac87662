/*
 * Preference-panel component for editing the subscriber's list of custom links. addLink puts a new
 * descriptor, with a default URL and icon, into the list at once so it gets an id, and opens it
 * for editing. cancelAddLink takes it out again. saveLink and removeLink commit the editing
 * context that belongs to the subscriber plugin preference. Which row is open is found by
 * comparing aLinkDescriptor with linkDescriptorToEdit by reference.
 */
package com.bravelin.whd.discovery.custom;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSPlugInComponent;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.eocontrol.EOEditingContext;

import org.apache.log4j.Logger;

public class CustomLinksPrefPanelExtensions extends MDSPlugInComponent
{
  private static Logger _logger = LoggerUtils.getLogger(CustomLinksPrefPanelExtensions.class);            

  public LinkDescriptor aLinkDescriptor;
  /**
   * The descriptor open for editing, or null when none is; isEditingNew is true while that
   * descriptor was just created by addLink and not yet saved.
   */
  public LinkDescriptor linkDescriptorToEdit;
  public boolean isEditingNew;
  public int iconIdx;

  public CustomLinksPrefPanelExtensions(WOContext context)
  {
    super(context);
  }
  
  public boolean synchronizesVariablesWithBindings()
  {
    return false;
  }
  
  public CustomLinksDiscoveryEngine.CustomLinksSubscriberProperties perSubscriberProperties()
  {
    return (CustomLinksDiscoveryEngine.CustomLinksSubscriberProperties)valueForBinding("perSubscriberProperties");
  }

  public boolean isEditMode()
  {
    // Any binding value other than Boolean.FALSE, including an unbound null, counts as edit mode.
    return !Boolean.FALSE.equals(valueForBinding("isEditMode"));
  }
  
  public String iconImagePath()
  {
    return "/helpdesk/tools/button" + iconIdx + ".gif";
  }

  public WOComponent addLink()
  {
    isEditingNew = true;
    LinkDescriptor descriptor = new LinkDescriptor();
    descriptor.setUrl("http://localhost/<ip_address>");
    descriptor.setIconIndex(new Integer(0));
    // The link is added before editing starts, so an abandoned new link must be removed through
    // cancelAddLink.
    perSubscriberProperties().addToLinkDescriptors(descriptor);
    linkDescriptorToEdit = descriptor;
        
    return null;
  }

  public WOComponent cancelAddLink()
  {
    perSubscriberProperties().removeFromLinkDescriptors(linkDescriptorToEdit);
    linkDescriptorToEdit = null;
    isEditingNew = false;
    return null;
  }

  public WOComponent removeLink()
  {
    perSubscriberProperties().removeFromLinkDescriptors(aLinkDescriptor);
    // Removal is committed immediately, whereas an added link is committed only by saveLink.
    ec().saveChanges();
    
    return null;
  }

  public boolean isLinkDescriptorBeingEdited()
  {
    return linkDescriptorToEdit == aLinkDescriptor;
  }
  
  public WOComponent editLink()
  {
    // Opening another row while a new link is unsaved discards that new link first.
    if (isEditingNew)
      cancelAddLink();
    
    linkDescriptorToEdit = aLinkDescriptor;
    
    return null;
  }

  public WOComponent saveLink()
  {
    ec().saveChanges();
    isEditingNew = false;
    linkDescriptorToEdit = null;
    
    return null;
  }
  
  private EOEditingContext ec()
  {
    return perSubscriberProperties().subscriberPluginPreference().editingContext();
  }
}
