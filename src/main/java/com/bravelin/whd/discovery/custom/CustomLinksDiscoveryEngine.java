/*
 * Builds per-asset tool buttons from URL templates that a subscriber defines. Subscriber
 * properties hold the list of link descriptors and hand out increasing ids. Per-tech properties
 * keep which descriptor ids are enabled. To render buttons for an asset or a bare IP address,
 * asset fields are mapped to tag names and every tag in each enabled descriptor's URL is replaced.
 * A descriptor whose replacement throws IllegalArgumentException gets no button. Both property
 * classes read through a plugin preference after willRead and mark mutations with willChange.
 */
package com.bravelin.whd.discovery.custom;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TagReplacementUtils;
import com.bravelin.whd.Asset;
import com.bravelin.whd.SubscriberPluginPreference;
import com.bravelin.whd.Tech;
import com.bravelin.whd.discovery.DiscoveryEngine;
import com.bravelin.whd.discovery.DiscoveryRegistry;
import com.bravelin.whd.discovery.NonSynchronizingDiscoveryEngine;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.util.Collection;

import org.apache.log4j.Logger;

public class CustomLinksDiscoveryEngine extends NonSynchronizingDiscoveryEngine
{
  private static Logger _logger = LoggerUtils.getLogger(CustomLinksDiscoveryEngine.class);            

  public static class CustomLinksTechProperties extends PerTechProperties
  {
    public CustomLinksTechProperties(
          Tech aTech, 
          CustomLinksSubscriberProperties subscriberProps, 
          DiscoveryRegistry.DiscoveryDescriptor descriptor) 
    {
      super(aTech, subscriberProps, descriptor);
    }

    private static String _helpDesc = "\n" +
          "(Requires browser to support vnc:// URLs)";
    
    public NSArray nativeToolButtonsForAsset(Asset asset)
    {
      NSMutableDictionary tagValues = new NSMutableDictionary();
      // A blank or null field is stored as NullValue, since an NSMutableDictionary cannot hold
      // null. validButtonsForAssetValues turns NullValue back into null before replacing the tag.
      tagValues.setObjectForKey(MDSUtils.isEmptyOrNullString(asset.networkAddressOrName()) ? NSKeyValueCoding.NullValue : asset.networkAddressOrName(), IP_ADDRESS_TAG);
      tagValues.setObjectForKey(MDSUtils.isEmptyOrNullString(asset.macAddress()) ? NSKeyValueCoding.NullValue : asset.macAddress(), MAC_ADDRESS_TAG);
      tagValues.setObjectForKey(MDSUtils.isEmptyOrNullString(asset.assetNumber()) ? NSKeyValueCoding.NullValue : asset.assetNumber(), ASSET_NUMBER_TAG);
      tagValues.setObjectForKey(MDSUtils.isEmptyOrNullString(asset.serialNumber()) ? NSKeyValueCoding.NullValue : asset.serialNumber(), SERIAL_NUMBER_TAG);
      // The emptiness test is on networkName() but the stored value is networkNameOrAddress(). A
      // blank network name therefore yields NullValue even when an address exists.
      tagValues.setObjectForKey(MDSUtils.isEmptyOrNullString(asset.networkName()) ? NSKeyValueCoding.NullValue : asset.networkNameOrAddress(), NETWORK_NAME_TAG);

      return validButtonsForAssetValues(enabledLinkDescriptors(), tagValues);
    }

    public NSArray nativeToolButtonsForIpAddress(String ipAddress)
    {
      NSMutableDictionary tagValues = new NSMutableDictionary();
      tagValues.setObjectForKey(ipAddress == null ? NSKeyValueCoding.NullValue : ipAddress, IP_ADDRESS_TAG);
      // The other tags get empty strings rather than NullValue, so replaceTag receives "" for them
      // instead of null.
      tagValues.setObjectForKey("", MAC_ADDRESS_TAG);
      tagValues.setObjectForKey("", ASSET_NUMBER_TAG);
      tagValues.setObjectForKey("", SERIAL_NUMBER_TAG);
      tagValues.setObjectForKey("", NETWORK_NAME_TAG);

      return validButtonsForAssetValues(enabledLinkDescriptors(), tagValues);
    }

    /**
     * @param   tagValuesDict    a dictionary that has, as its keys the tags
     *      within the url that are candidates for replacement, and the value
     *      is the actual for the replacement
     */
    private NSArray validButtonsForAssetValues(NSArray linkDescriptors, NSDictionary tagValuesDict)
    {
      NSMutableArray buttons = new NSMutableArray();
      
      // Each descriptor's URL is rewritten one tag at a time, in whatever order allKeys returns.
      for (LinkDescriptor aDescriptor : (Collection<LinkDescriptor>)linkDescriptors) {
        String url = aDescriptor.url();
        boolean isValidAssetForButton = true;
        
        try {
          for (String tag : (Collection<String>)tagValuesDict.allKeys()) {
            Object value = tagValuesDict.objectForKey(tag);
            if (value == NSKeyValueCoding.NullValue)
              value = null;

            url = TagReplacementUtils.replaceTag(url, tag, value == null ? null : value.toString(), true);
          }
        } catch (IllegalArgumentException e) {
          isValidAssetForButton = false;
        }

        if (isValidAssetForButton) {
          // The named target makes links that open a new window share one browser window, while
          // "_self" replaces the current page.
          String target = aDescriptor.openInNewWindow() ? "WHDAssetTool" : "_self";
          buttons.addObject(new NativeToolButton(aDescriptor.iconUrl(), aDescriptor.toolName(), url, target));
        }
      }

      return buttons;
    }

    /**
     * When an array is stored, the stored array itself is returned, so add and remove mutate it in
     * place and mark it changed; add also stores it, for when none was stored. When none is stored,
     * a fresh array is returned without being stored, unlike linkDescriptors().
     */
    public NSMutableArray enabledToolIds()
    {
      pluginPreference().willRead();
      NSMutableArray value = (NSMutableArray)pluginPreference().argForKey("enabledToolIds");
      
      if (value == null) {
        value = new NSMutableArray();
      }
      
      return value;
    }

    public void addToEnabledToolIds(Number value)
    {
      NSMutableArray toolIds = enabledToolIds();
      
      // A duplicate id is ignored. Storing the array persists it in the case where enabledToolIds
      // returned a fresh, unstored one.
      if (!toolIds.containsObject(value)) {
        toolIds.addObject(value);
        pluginPreference().willChange();
        pluginPreference().setArgForKey(toolIds, "enabledToolIds");
      }
    }

    public void removeFromEnabledToolIds(Number value)
    {
      NSMutableArray toolIds = enabledToolIds();
      
      // No setArgForKey is needed: when nothing is stored, the fresh array is empty, so
      // containsObject is false and nothing changes.
      if (toolIds.containsObject(value)) {
        toolIds.removeObject(value);
        pluginPreference().willChange();
      }
    }

    public void setEnabledToolIds(NSArray toolIds)
    {
      pluginPreference().willChange();
      // Storing a mutable clone keeps the NSMutableArray cast in enabledToolIds valid and stops
      // later add/remove from changing the caller's array. Passing null clears the setting.
      pluginPreference().setArgForKey(toolIds == null ? null : toolIds.mutableClone(), "enabledToolIds");
    }

    public NSArray enabledLinkDescriptors()
    {
      NSMutableArray enabledDescriptors = new NSMutableArray();
      NSArray enabledToolIds = enabledToolIds();
      Collection<LinkDescriptor> linkDescriptors = 
            ((CustomLinksSubscriberProperties)subscriberProperties()).linkDescriptors();
      
      for (LinkDescriptor aDescriptor : linkDescriptors) {
        // Ids are compared through equals against an Integer, so enabled ids are expected as
        // Integer values. The result follows the subscriber's descriptor order, not the order of
        // the enabled ids.
        if (enabledToolIds.containsObject(new Integer(aDescriptor.id())))
          enabledDescriptors.addObject(aDescriptor);
      }
      
      return enabledDescriptors;
    }
  }

  public static class CustomLinksSubscriberProperties extends PerSubscriberProperties
  {
    public CustomLinksSubscriberProperties(
          SubscriberPluginPreference aPluginPreference,
          DiscoveryRegistry.DiscoveryDescriptor descriptor)
    {
      super(aPluginPreference, descriptor);
      // Every construction forces the subscriber preference to enabled.
      subscriberPluginPreference().setEnabledBoolean(true);
    }

    public NSMutableArray linkDescriptors()
    {
      subscriberPluginPreference().willRead();
      NSMutableArray value = (NSMutableArray)subscriberPluginPreference().argForKey("linkDescriptors");
      
      // Unlike enabledToolIds, a fresh array is stored here, so addObject on the returned array
      // persists.
      if (value == null) {
        value = new NSMutableArray();
        subscriberPluginPreference().setArgForKey(value, "linkDescriptors");
      }
      
      return value;
    }

    /**
     * Synchronized on this instance, so concurrent callers get distinct ids. With nothing stored
     * the counter starts at 0, so the first id is 1. lastLinkId only grows, so ids of removed
     * descriptors are not handed out again.
     */
    private synchronized int nextLinkId()
    {
      subscriberPluginPreference().willRead();
      Number lastIdNumber = (Number)subscriberPluginPreference().argForKey("lastLinkId");
      
      if (lastIdNumber == null) {
        lastIdNumber = new Integer(0);
      }
      
      int nextLinkId = lastIdNumber.intValue() + 1;
      subscriberPluginPreference().setArgForKey(new Integer(nextLinkId), "lastLinkId");
      subscriberPluginPreference().willChange();
      
      return nextLinkId;
    }

    public void addToLinkDescriptors(LinkDescriptor value)
    {
      // The id is set before adding because LinkDescriptor equality and hashing rely on it.
      value.setId(nextLinkId());
      linkDescriptors().addObject(value);
      subscriberPluginPreference().willChange();
    }

    public void removeFromLinkDescriptors(LinkDescriptor value)
    {
      // removeObject matches by LinkDescriptor.equals, so any descriptor with the same id removes
      // the stored one.
      linkDescriptors().removeObject(value);
      subscriberPluginPreference().willChange();
    }
    
    public NSArray linkDescriptorIds()
    {
      // Collects each descriptor's id through key-value coding on the "id" key.
      return (NSArray)linkDescriptors().valueForKey("id");
    }
  }

  public PerSubscriberProperties perSubscriberProperties(SubscriberPluginPreference aPluginPreference)
  {
    return new CustomLinksSubscriberProperties(aPluginPreference, (DiscoveryRegistry.DiscoveryDescriptor) descriptor());
  }

  public PerTechProperties perTechProperties(Tech aTech, PerSubscriberProperties perSubscriberProperties)
  {
    // The cast requires properties created by perSubscriberProperties of this engine; any other
    // subclass throws ClassCastException.
    return new CustomLinksTechProperties(aTech,
          (CustomLinksSubscriberProperties)perSubscriberProperties, (DiscoveryRegistry.DiscoveryDescriptor) descriptor());
  }
  
  /**
   * Tag names looked for in descriptor URLs and replaced with the matching asset field.
   */
  public final static String IP_ADDRESS_TAG = "ip_address";
  public final static String MAC_ADDRESS_TAG = "mac_address";
  public final static String ASSET_NUMBER_TAG = "asset_number";
  public final static String SERIAL_NUMBER_TAG = "serial_number";
  public final static String NETWORK_NAME_TAG = "network_name";
  
}
