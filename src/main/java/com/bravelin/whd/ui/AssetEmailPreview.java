/*
 * Renders the tech alert email for an asset into a string so it can be shown as a preview. The
 * asset comes from the asset binding, cached on first read, or from setAsset.
 * assetAlertTechMessageString builds a separate AssetAlertTechMessage page in a fresh context,
 * initializes it with the asset's preference and a resource manager, sets the asset, and returns
 * the generated response content.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.EmbeddableResourcesManager;
import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Asset;
import com.bravelin.whd.AssetAlertTechMessage;
import com.brimemex.appserver.WOApplication;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class AssetEmailPreview extends ERXComponent {
  /**
   * Logger for the class
   */
  protected static Logger _logger = LoggerUtils.getLogger(AssetEmailPreview.class);
  
  /* bindings keys */
  public static final String _ASSET_KEY = "asset";
  
  /* end bindings keys */
  private Asset _asset;
  
  /**
   * Public constructor
   * @param context the context
   */
  public AssetEmailPreview(WOContext context) {
    super(context);
  }
  
  /**
   * With automatic synchronization off, the asset is pulled on demand through valueForBinding in
   * asset() rather than pushed into _asset.
   */
  public boolean synchronizesVariablesWithBindings() {
    return false;
  }
  
  @Override
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    super.appendToResponse(aResponse,aContext);
  }
  
  @Override
  public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
    super.takeValuesFromRequest(aRequest,aContext);
  }
  
  public Asset asset() {
    // Cached after the first non-null read, so later binding changes are not seen unless setAsset
    // replaces the value; a null result is re-read on each call.
    if (_asset == null) {
      _asset = (Asset)valueForBinding(_ASSET_KEY);
    }
    
    return _asset;
  }
  
  public void setAsset(Asset asset) {
    _asset = asset;
  }
  
  public String assetAlertTechMessageString() {
    return _contentStringForAssetMessageComponent("AssetAlertTechMessage",asset());
  }
  
  private String _contentStringForAssetMessageComponent(String componentName, Asset asset) {
    // A synthetic GET request gives the email template its own context, kept apart from the
    // request currently being handled.
    WOContext context = new WOContext(new WORequest("GET","/","HTTP/1.0",null,null,null));
    AssetAlertTechMessage emailTemplate = (AssetAlertTechMessage)(WOApplication.application().pageWithName(componentName,context));
    emailTemplate.init(asset.preference(),new EmbeddableResourcesManager("/helpdesk","helpdesk",false),null,null);
    emailTemplate.takeValueForKey(asset,"asset");
    
    return emailTemplate.generateResponse().contentString();
  }
}
